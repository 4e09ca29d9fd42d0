package de.zalrono.ums.service.usg.usginterface.repository;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

/**
 * Repository to retrieve files or file content from the chosen file system.
 */
public interface LogFileRepository {

	/**
	 * Fetches a logfile and copies its data to the given output stream
	 * 
	 * @param outputStream OutputStream to write the given filedata to
	 * @param filePath File path location
	 * @param fileId name of the file to read
	 * 
	 * @return amount of successfully transmitted bytes
	 */
	int fetch(OutputStream outputStream, String filePath, String fileId);

	/**
	 * This method searches the log file location for all files in the given time range and zips them into one
	 * zip.
	 * 
	 * @param timeRangeInMilli
	 * @return name of the zip file, or null if none was created
	 */
	String createZippedLogFiles(Long timeRangeInMilli);

	/**
	 * Returns the access log files in the given location that fall into the given time range.
	 */
	List<File> filterAccessLogFilesBasedOnDate(File logFileLocation, Long timeRangeInMilli);

	/**
	 * Returns the standard log files in the given location that fall into the given time range.
	 */
	List<File> filterLogFilesBasedOnDate(File logFileLocation, Long timeRangeInMilli);

	/**
	 * This method searches for all files in the given log-directory and its subdir_elements.
	 * 
	 * @param logFileLocation
	 * @return
	 */
	List<File> getAllLogFiles(File logFileLocation);

}
