package de.zalrono.ums.service.usg.usginterface.repository;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Repository to store and fetch files submitted to USG for distribution.
 */
public interface TempFileRepository {

	/**
	 * Stores an InputStream containing a file to a file of unique name, which is returned as a String
	 *
	 * @param inStream the InputStream containing the file data
	 * @param fileSize the size of the file
	 * @param permittedUsers a list of users which are allowed to acces the file
	 * @return String containing the unique filename
	 */
	String store(InputStream inStream, long fileSize, List<String> permittedUsers);

	/**
	 * Fetches a file from cache and copies its data to the given output stream
	 *
	 * @param out OutputStream to write the given filedata to
	 * @param filePath File path location
	 * @param uuid id of the file to read
	 * @return number of successfully transmitted bytes
	 */
	int fetch(OutputStream out, String filePath, String uuid);

	/**
	 * @param filePath path of the file to look for
	 * @return true if the file is found
	 */
	boolean fileExists(String filePath);

	/**
	 * Checks if the given user is allowed to access the given file
	 *
	 * @param fileId UUID of the file
	 * @param username username for which the permission is to be checked
	 * @return true if the user is allowed to access the file
	 */
	boolean isPermittedToDownload(String fileId, String username);

}
