/*
 * Serializable cache entry tying a file id to a version text and an MD5 hash, optionally carrying
 * the file bytes in the inherited data field.
 */
package de.zalrono.ums.service.usg.usginterface.data;

import java.io.Serializable;

import lombok.Data;
import lombok.NonNull;

@Data
public class FileTransferMetaData extends CacheData implements Serializable {

    private String version;
    private String md5FileHash;

    public FileTransferMetaData(@NonNull FileTransferMetaDataVersion version, @NonNull String fileId, @NonNull String md5FileHash) {

        this.setId(fileId);
        this.version = version.getVersionText();
        this.md5FileHash = md5FileHash;
    }

    public FileTransferMetaData(@NonNull FileTransferMetaDataVersion version, @NonNull String fileId, @NonNull String md5FileHash, byte[] data) {

        this.setId(fileId);
        this.version = version.getVersionText();
        this.md5FileHash = md5FileHash;
        this.setData(data);
    }
}
