package de.zalrono.ums.service.usg.usginterface.data;

/**
 * Defines the content and content mapper version of the TempFileMetaData
 */
public enum TempFileMetaDataVersion {
    /**
     * The only version; its text "1" is what gets stored in the version field.
     */
    VERSION_1("1");

    private String versionText;

    TempFileMetaDataVersion(String versionText) {
        this.versionText = versionText;
    }

    public String getVersionText() {
        return versionText;
    }
}
