/*
 * Gives file-backed repositories two helpers that turn I/O failures into error log lines instead
 * of exceptions: one streams a file into a caller's stream, the other deletes a path.
 */
package de.zalrono.ums.service.usg.usginterface.repository.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and deletes files of the file system.
 */
public abstract class AbstractFileRepository {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractFileRepository.class);

	/**
	 * Copies the file at filePath (the full path) to the stream; fileName is only logged. Returns
	 * the number of bytes written, or -1 when the file could not be read.
	 */
	protected int fetch(OutputStream outputStream, String filePath, String fileName) {
		try {
			// If reading fails partway, the bytes already copied stay in outputStream although -1
			// is returned. Only IOException is caught, so an invalid path string reaches the
			// caller as InvalidPathException.
			return (int) Files.copy(Path.of(filePath), outputStream);
		} catch (IOException e) {
			LOGGER.error("Could not read file '{}': {}", fileName, e.getLocalizedMessage());
			return -1;
		}
	}

	protected void deleteFileFromFileSystem(String path) {
		try {
			// A missing file is not an error; other failures, such as a non-empty directory, are
			// only logged, and callers cannot tell them from success.
			Files.deleteIfExists(Path.of(path));
		} catch (IOException e) {
			LOGGER.error("Could not delete file '{}': {}", path, e.getLocalizedMessage());
		}
	}
}
