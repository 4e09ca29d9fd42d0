package de.zalrono.ums.service.usg.usginterface.service;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

/**
 * Dates are boxed Long values; createZippedLogFiles returns a file name of the kind
 * fetchFromLogFilesLocation takes.
 */
public interface FileService {

	/**
	 * 
	 * generate zip file for all log files based on date after
	 * 
	 * @param date of filter
	 * @return name of created file
	 */
	String createZippedLogFiles(Long date);

	/**
	 * 
	 * @param outputStream to fetch with
	 * @param fileName     the file name
	 * @return response status
	 */
	int fetchFromLogFilesLocation(OutputStream outputStream, String fileName);

	/**
	 * 
	 * filter log files based on date
	 * 
	 * @param logDirectory
	 * @param date
	 * @return matched log files
	 */
	List<File> filterLogFilesBasedOnDate(File logDirectory, Long date);

	/**
	 * 
	 * @param logDirectory
	 * 
	 * @return all log files
	 */
	List<File> getAllLogFiles(File logDirectory);

}
