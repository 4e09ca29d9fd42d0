package de.zalrono.ums.service.usg.usginterface.data;

/**
 * {@link FileTransferMetaDataVersion} defines the versions of the stored file transfer meta data.
 */
public enum FileTransferMetaDataVersion {
    /**
     * The only version; its text "1" is what gets stored in the version field.
     */
    VERSION_1("1");

    /**
     * Text form of the version, "1" for VERSION_1.
     */
    private String versionText;

    FileTransferMetaDataVersion(String versionText) {
        this.versionText = versionText;
    }

    public String getVersionText() {
        return versionText;
    }
}
