package de.zalrono.ums.service.usg.usginterface.service;

import de.zalrono.ums.service.usg.usginterface.dto.websocket.AllowFileForUserDto;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.FilePermissionCheckDto;

import java.util.Map;

/**
 * checkDownloadPermission covers thin-client-to-UMS transfers, where a UMS admin must first have
 * uploaded a permission; the upload-location map goes from UMS user name to its last uploaded file
 * id.
 */
public interface PermissionService {

	/**
	 * Checks if a user is permitted to download a file
	 * This is used to check if a UMS admin as uploaded a permission
	 * in case of TC -> UMS action
	 * 
	 * @param userName the name of the user
	 * @param fileId the id of the file
	 * 
	 * @return true, if the user is permitted, false if not
	 */
	boolean checkDownloadPermission(String userName, String fileId);
	
	/**
	 * Returns the an entry of the UMS users (Key) which uploaded the last file and that
	 * file's id (Value).
	 * 
	 * @return the information as map
	 */
	Map<String, String> getMetaDataAboutFileTransferUploadLocation();
	
	/**
	 * Giving confirmation, that a file was allowed by the upload service for the given user
	 * 
	 * @param permissionCheckDto
	 */
	void fileWasAllowed(FilePermissionCheckDto permissionCheckDto);
	
	/**
	 * Sets a specific user allowed for the given files
	 * @param dto
	 */
	void setFileAllowedForUser(AllowFileForUserDto dto);
}
