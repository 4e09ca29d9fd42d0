package de.zalrono.ums.service.usg.usginterface.repository.impl;

/**
 * Defines the content and content mapper version of the TempFileMetaData
 */
public enum TempFileMetaDataVersion {

	/**
	 * The only version, with text "1"; the repository uses the same-named enum from the data
	 * package instead.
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
