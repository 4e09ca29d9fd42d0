/*
 * Spring service for log files. Zipping, date filtering, listing and streaming are all passed to
 * the LogFileRepository. Its own logic is the download path check: a requested name is resolved
 * against the configured log directory and refused unless it lies strictly inside that directory.
 */
package de.zalrono.ums.service.usg.usginterface.service.impl;

import de.zalrono.ums.service.usg.usginterface.repository.LogFileRepository;
import de.zalrono.ums.service.usg.usginterface.service.FileService;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class FileServiceImpl implements FileService {
	private static final Logger LOGGER = LoggerFactory.getLogger(FileServiceImpl.class);
	@Value("${logging.file.path}")
	private String logFilePath;
	@Value("${upload.location}")
	private String tempFileUploadLocation;
	@Value("${filetransfer.location}")
	private String fileTransferLocation;

	private LogFileRepository logFileRepository;

	@Autowired
	public FileServiceImpl(LogFileRepository logFileRepository) {
		this.logFileRepository = logFileRepository;
	}

	@Override
	public String createZippedLogFiles(Long range) {
		LOGGER.trace("Create zipped log file within the range from NOW to \'{}\'milli seconds.", range);
		return logFileRepository.createZippedLogFiles(range);
	}

	@Override
	public int fetchFromLogFilesLocation(OutputStream outputStream, String fileName) {
		String filePath = logFilePath + File.separator + fileName;
		// Both paths are made absolute and normalized, so .. segments are resolved before
		// comparing. Path.startsWith compares whole name elements, so a sibling directory whose
		// name only begins with the log directory's name does not pass.
		Path basePath = Paths.get(logFilePath + File.separator).toAbsolutePath().normalize();
		Path targetPath = Paths.get(filePath).toAbsolutePath().normalize();
		// Example: with log directory /var/log/app, the name ../secret normalizes to
		// /var/log/secret and is refused. An empty name resolves to the directory itself and is
		// refused by the equals check.
		if (fileName == null || !targetPath.startsWith(basePath) || targetPath.equals(basePath)) {
			throw new IllegalArgumentException("Invalid log file name: " + fileName);
		}
		LOGGER.trace("Read file to download from server on file path: \'{}\'", filePath);
		return logFileRepository.fetch(outputStream, filePath, fileName);

	}

	@Override
	public List<File> filterLogFilesBasedOnDate(File logFileLocation, Long range) {
		LOGGER.trace("Filter log files on location \'{}\' within the range from NOW to \'{}\'milli seconds.", logFileLocation, range);
		return logFileRepository.filterLogFilesBasedOnDate(logFileLocation, range);
	}

	@Override
	public List<File> getAllLogFiles(File logFileLocation) {
		return logFileRepository.getAllLogFiles(logFileLocation);
	}
}
