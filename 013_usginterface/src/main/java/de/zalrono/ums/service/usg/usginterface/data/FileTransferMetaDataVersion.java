package de.zalrono.ums.service.usg.usginterface.data;

public enum FileTransferMetaDataVersion {
    /**
     * The only version; its text "1" is what gets stored in the version field.
     */
    VERSION_1("1");

    private String versionText;

    FileTransferMetaDataVersion(String versionText) {
        this.versionText = versionText;
    }

    public String getVersionText() {
        return versionText;
    }
}
