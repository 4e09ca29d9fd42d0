/*
 * Serializable cache entry for a temporary file, holding its id, a version text, an optional
 * creation time and an optional list of users allowed to download it. The file bytes can ride
 * along in the inherited data field. Four constructors cover each combination of with or without
 * the user list and with or without bytes.
 */
package de.zalrono.ums.service.usg.usginterface.data;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;

import lombok.Data;
import lombok.NonNull;

import org.springframework.lang.Nullable;

@Data
public class TempFileMetaData extends CacheData implements Serializable {

    private String version;
    private Timestamp creationTime;
    /**
     * Left null by the two constructors that take no user list.
     */
    private List<String> permittedUsersForDownload;

    /* ======================= */
    /* Constructor             */
    /* ======================= */

    public TempFileMetaData(@NonNull TempFileMetaDataVersion version, @NonNull String fileId,
                            @NonNull List<String> permittedUsersForDownload, @Nullable Timestamp creationTime) {

        // Lombok null-checks the @NonNull arguments and throws NullPointerException; creationTime
        // may be null and is stored as given.
        this.setId(fileId);
        this.version = version.getVersionText();
        this.creationTime = creationTime;
        // The caller's list reference is stored without copying, so later changes to that list
        // show here.
        this.permittedUsersForDownload = permittedUsersForDownload;
    }

    public TempFileMetaData(@NonNull TempFileMetaDataVersion version, @NonNull String fileId,
                            @NonNull List<String> permittedUsersForDownload, @Nullable Timestamp creationTime,
                            byte[] bytes) {

        this.setId(fileId);
        this.version = version.getVersionText();
        this.creationTime = creationTime;
        this.permittedUsersForDownload = permittedUsersForDownload;
        this.setData(bytes);
    }

    /**
     * permittedUsersForDownload and data both stay null with this constructor.
     */
    public TempFileMetaData(@NonNull TempFileMetaDataVersion version, @NonNull String fileId, @Nullable Timestamp creationTime) {


        this.setId(fileId);
        this.version = version.getVersionText();
        this.creationTime = creationTime;
    }

    public TempFileMetaData(@NonNull TempFileMetaDataVersion version, @NonNull String fileId, @Nullable Timestamp creationTime,
                            byte[] bytes) {

        this.setId(fileId);
        this.version = version.getVersionText();
        this.creationTime = creationTime;
        this.setData(bytes);
    }
}
