/*
 * Collects the service's log files and packs them into a zip that a caller can then fetch by name.
 * Standard logs come from the logging.file.path directory and access logs from the Tomcat access
 * log directory. Both are walked recursively and selected by name pattern and, when a positive
 * time range is given, by the date UsgServerUtils extracts from each file. Generated zips are
 * written into the standard log directory, and every zip found there, subdirectories included, is
 * deleted at startup and before each new zip is built, so old archives do not pile up. Reading a
 * file back is delegated to AbstractFileRepository.fetch.
 */
package de.zalrono.ums.service.usg.usginterface.repository.impl;

import de.zalrono.ums.service.usg.security.properties.USGProperties;
import de.zalrono.ums.service.usg.usginterface.constants.DefaultValues;
import de.zalrono.ums.service.usg.usginterface.repository.LogFileRepository;
import de.zalrono.ums.service.usg.usginterface.utils.UsgServerUtils;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

@Repository
public class LogFileRepositoryImpl extends AbstractFileRepository implements LogFileRepository {

	private final static Logger LOGGER = LoggerFactory.getLogger(LogFileRepositoryImpl.class);

	/**
	 * Directory of the standard logs, which is also where generated zips are written and stale
	 * ones removed.
	 */
	@Value("${logging.file.path}")
	private String logFilePath;

	/**
	 * Access logs are read from this separate directory and only added to the zip.
	 */
	@Value("${server.tomcat.accesslog.directory}")
	private String tomcatLogPath;
	
	private USGProperties usgProperties;

	@Autowired
	public LogFileRepositoryImpl(USGProperties usgProperties) {
		this.usgProperties = usgProperties;
	}

	/**
	 * Runs once after injection, so zips left from a previous run are removed before any request
	 * arrives.
	 */
	@PostConstruct
	public void onStartUp() {
		LOGGER.info("Used log file location: '{}'", logFilePath);
		deleteAllZipFilesInLogFileLocation(logFilePath);
	}

	@Override
	public int fetch(OutputStream outputStream, String filePath, String fileName) {
		return super.fetch(outputStream, filePath, fileName);
	}

	@Override
	public String createZippedLogFiles(Long timeRangeInMilli) {

		deleteAllZipFilesInLogFileLocation(logFilePath);
		String usgId = usgProperties.getUsgId();
		String now = String.valueOf(System.currentTimeMillis());
		// For example, usgId usg1 at millisecond 123 gives usg1-123.zip inside the log directory.
		final String zipFilePath = logFilePath + File.separator + usgId + "-" + now + ".zip";
		String result = null;
		final String logFileLocationPath = logFilePath;

		if (logFileLocationPath != null) {
			final File logFileLocation = new File(logFileLocationPath);
			// if the file location exists and is not empty retrieve all the files and write them to a .zip file
			if (logFileLocation.listFiles() != null && logFileLocation.listFiles().length > 0) {
				// Standard logs are filtered first and access logs from tomcatLogPath are
				// appended, so in the zip the access logs follow the standard logs.
				final List<File> logFiles = filterLogFilesBasedOnDate(logFileLocation, timeRangeInMilli);
				final File accessLogFileLocation = new File(tomcatLogPath);
				final List<File> accessFiles = filterAccessLogFilesBasedOnDate(accessLogFileLocation, timeRangeInMilli);

				if (!accessFiles.isEmpty()) {
					logFiles.addAll(accessFiles);
				}
				// When no file matches, no zip is written and null is returned.
				if (!logFiles.isEmpty()) {
					writeLogZip(logFiles, zipFilePath);
					final File zipFile = new File(zipFilePath);
					// Only the bare file name is returned; null when the file was not produced,
					// since writeLogZip deletes a zip that it could not finish.
					result = zipFile.exists() && zipFile.isFile() ? zipFile.getName() : null;
				}
			}
		}
		return result;
	}

	private void writeLogZip(final List<File> logFiles, final String zipFilePath) {
		try {
			// One buffer is reused for all entries, and each entry takes the bare file name, so
			// the folder structure is flattened.
			byte[] buffer = new byte[DefaultValues.STREAM_BUFFER];
			// Resources close in reverse order, so the ZipOutputStream finishes the archive before
			// the FileOutputStream closes.
			try (FileOutputStream fos = new FileOutputStream(zipFilePath);
					ZipOutputStream zos = new ZipOutputStream(fos)) {
				for (final File file : logFiles) {
					final ZipEntry ze = new ZipEntry(file.getName());
					zos.putNextEntry(ze);
					try (FileInputStream fis = new FileInputStream(file.getAbsolutePath())) {
						int len;
						while ((len = fis.read(buffer)) > 0) {
							zos.write(buffer, 0, len);
						}
					}
				}
				LOGGER.debug("Zipped log files successfully in file: '{}'", zipFilePath);
			}
		} catch (Exception e) {
			LOGGER.error("Failed to create zip in file: '{}'", zipFilePath, e);
			// A partly written zip is no answer
			deleteFileFromFileSystem(zipFilePath);
		}
	}

	@Override
	public List<File> filterAccessLogFilesBasedOnDate(final File logFileLocation, final Long timeRangeInMilli) {
		return filterLogFilesBasedOnDate(logFileLocation, timeRangeInMilli, LogFileType.ACCESS_LOG);
	}

	@Override
	public List<File> filterLogFilesBasedOnDate(final File logFileLocation, final Long timeRangeInMilli) {
		return filterLogFilesBasedOnDate(logFileLocation, timeRangeInMilli, LogFileType.STANDARD_LOG);
	}

	public List<File> filterLogFilesBasedOnDate(final File logFileLocation, final Long timeRangeInMilli,
			final LogFileType logFileType) {
		final List<File> result = new ArrayList<>();

		// A null range selects nothing, while zero or a negative range drops the date filter and
		// keeps every file that matches the type's name pattern.
		if (timeRangeInMilli != null) {
			if (timeRangeInMilli <= 0) {
				result.addAll(noFilterLogs(logFileLocation, logFileType));
			} else {
				for (final File file : getAllLogFiles(logFileLocation)) {
					// Example: a range of 3600000 ms keeps files whose extracted time is at most
					// one hour old; comparePoint is recomputed for each file from the current
					// clock.
					final Long comparePoint = System.currentTimeMillis() - timeRangeInMilli;

					// A range larger than the current epoch time gives a negative point, and then
					// no file is added, not even the four fixed logs.
					if (comparePoint >= 0) {
						checkAddToList(file, comparePoint, logFileType, result);
					}
				}

			}
		}
		return result;
	}

	/**
	 * Files with these four names are taken whenever they match the standard pattern, whatever
	 * their age.
	 */
	private boolean checkForRequestedLogs(File file) {
		return file.getName().equals("usg.log") || file.getName().equals("usg-err.log")
				|| file.getName().equals("communication.log") || file.getName().equals("device-auth.log");
	}

	private void checkAddToList(File file, long comparePoint, LogFileType logFileType, List<File> fileList) {
		boolean logFileNameMatches = UsgServerUtils.matchLogPattern(file);
		boolean accessLogFileNameMatches = UsgServerUtils.matchAccessLogPattern(file);

		// Both patterns are evaluated up front, but each case uses only the one for its type.
		switch (logFileType) {
		case ACCESS_LOG: {
			if (accessLogFileNameMatches) {
				addLogFileToList(file, comparePoint, fileList);
			}
			break;
		}
		case STANDARD_LOG: {
			if (logFileNameMatches) {
				// required log files should be added in any circumstance, not only if they are relevant in timespan
				if (checkForRequestedLogs(file)) {
					fileList.add(file);
				}

				addLogFileToList(file, comparePoint, fileList);

			}
			break;
		}
		case ALL_LOGS: {
			// Any file that matches either pattern is taken with no date check.
			if (!UsgServerUtils.matchAccessLogPattern(file) && !UsgServerUtils.matchLogPattern(file)) {
				return;
			}

			if (checkForRequestedLogs(file)) {
				fileList.add(file);
			}

			fileList.add(file);

			break;
		}
		default:
			break;
		}
	}

	private void addLogFileToList(File file, Long comparePoint, List<File> fileList) {
		final Long logFileCreationTimeAsLong = UsgServerUtils.extractDateAsLongFromFile(file);
		// A non-positive extracted value drops the file, whatever comparePoint is.
		if (logFileCreationTimeAsLong > 0 && logFileCreationTimeAsLong >= comparePoint) {
			fileList.add(file);
		}
	}

	private List<File> noFilterLogs(final File logFileLocation, final LogFileType logFileType) {
		final List<File> result = new ArrayList<>();
		for (final File file : allFilesInLogFolder(logFileLocation)) {
			switch (logFileType) {
			case ACCESS_LOG:
				if (UsgServerUtils.matchAccessLogPattern(file)) {
					result.add(file);
				}
				break;
			case STANDARD_LOG:
				if (UsgServerUtils.matchLogPattern(file)) {
					result.add(file);
				}
				break;
			case ALL_LOGS:
				if (UsgServerUtils.matchAccessLogPattern(file) || UsgServerUtils.matchLogPattern(file)) {
					result.add(file);
				}
				break;
			default:
				break;
			}
		}
		return result;
	}

	/**
	 * Chooses which name pattern selects files: access log, standard log, or either of them.
	 */
	public enum LogFileType {
		ACCESS_LOG, STANDARD_LOG, ALL_LOGS
	}

	private List<File> allFilesInLogFolder(final File logFileLocation) {
		return getAllLogFiles(logFileLocation);
	}

	private List<File> filterAllZipFiles(final String logFileLocation) {
		final File location = new File(logFileLocation);
		// listFiles is null for a missing path or a non-directory, which gives an empty list.
		if (location.listFiles() != null) {
			return getAllLogFiles(location).stream().filter(file -> file.getName().endsWith(".zip"))
					.collect(Collectors.toList());
		} else {
			LOGGER.warn("Log file location was null!");
			return Collections.emptyList();
		}
	}

	/**
	 * The search walks subdirectories too, so zips anywhere below the location are deleted.
	 */
	private void deleteAllZipFilesInLogFileLocation(final String logFileLocation) {
		final List<File> zipFilesToDelete = filterAllZipFiles(logFileLocation);
		zipFilesToDelete.forEach(file -> deleteFileFromFileSystem(file.getPath()));
	}

	/**
	 * This method searches for all files in the given log-directory and its subdir_elements.
	 * 
	 * @param logFileLocation
	 * @return
	 */
	@Override
	public List<File> getAllLogFiles(final File logFileLocation) {
		// listFiles returns directories as well, since they drive the recursion, so they have to
		// be removed here.
		final List<File> allFiles = listFiles(logFileLocation);
		// Filter out all dir_elements
		return allFiles.stream().filter(file -> !file.isDirectory()).collect(Collectors.toList());
	}

	// Recurses into subdirectories, as log files may be spread over several folders
	private List<File> listFiles(final File directory) {
		// Initialize list to avoid NullpointerExceptions
		final List<File> resultList = new ArrayList<>();
		final File[] fList = directory.listFiles();
		if (fList == null) {
			// missing or unreadable directory
			return resultList;
		}

		// Entries of this level come before those of its subdirectories, and the recursion follows
		// every subdirectory with no depth limit.
		resultList.addAll(Arrays.asList(fList));
		for (final File file : fList) {
			if (file.isDirectory()) {
				resultList.addAll(listFiles(file));
			}
		}
		return resultList;
	}

}
