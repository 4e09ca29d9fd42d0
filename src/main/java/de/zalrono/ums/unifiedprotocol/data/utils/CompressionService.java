/*
 * Compresses and decompresses whole byte arrays through commons-compress streams. It also picks a
 * compression algorithm from a device's offered list by checking it against the supported set.
 * Data is copied in 1024-byte chunks through in-memory streams.
 */
package de.zalrono.ums.unifiedprotocol.data.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

@SuppressWarnings("unused")
public class CompressionService {

	private CompressionService() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Compress data
	 *
	 * @param payload the payload to compress
	 * @param format  the compression format
	 * @return the byte array
	 * @throws CompressorException the compressor exception
	 * @throws IOException         the io exception
	 */
	public static byte[] compressWithFormat(byte[] payload, String format) throws CompressorException, IOException {
		// Create a factory.
		CompressorStreamFactory factory = new CompressorStreamFactory();
		int n = 0;
		// format is handed straight to CompressorStreamFactory, which throws CompressorException
		// for a name it does not know.
		try (ByteArrayInputStream inputStream = new ByteArrayInputStream(payload);
			 ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			 CompressorOutputStream compressorOutputStream = factory.createCompressorOutputStream(format, outputStream)) {
			int BUFFER_SIZE = 1024;
			byte[] buffer = new byte[BUFFER_SIZE];
			while (-1 != (n = inputStream.read(buffer))) {
				compressorOutputStream.write(buffer, 0, n);
			}

			// The compressor stream must be closed before the bytes are read, so that buffered
			// data and the format trailer reach outputStream. Reading earlier would return
			// truncated output.
			compressorOutputStream.close();
			inputStream.close();
			outputStream.close();

			return outputStream.toByteArray();
		}
	}

	public static byte[] decompressWithAutoDetection(byte[] payload) throws CompressorException, IOException {

		// Create a factory.
		int n = 0;
		CompressorStreamFactory factory = new CompressorStreamFactory();
		// The factory detects the format from the leading signature bytes. It throws
		// CompressorException if no known format matches.
		try (ByteArrayInputStream inputStream = new ByteArrayInputStream(payload);
			 CompressorInputStream compressorInputStream = factory.createCompressorInputStream(inputStream);
			 ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			int BUFFER_SIZE = 1024;
			byte[] buffer = new byte[BUFFER_SIZE];
			while (-1 != (n = compressorInputStream.read(buffer))) {
				outputStream.write(buffer, 0, n);
			}

			outputStream.close();
			compressorInputStream.close();
			inputStream.close();
			return outputStream.toByteArray();
		}
	}

	/**
	 * Only GZIP is supported; NONE is deliberately not listed.
	 */
	public static List<CompressionAlg> getSupportedAlgorithms() {
		return Arrays.asList(CompressionAlg.GZIP);
	}

	/**
	 * Joins the names of the supported algorithms with commas and skips NONE, so the current
	 * result is "gzip".
	 */
	public static String getSupportedAlgorithmsAsString() {
		String returnString = "";
		for (CompressionAlg supportedAlgorithm : getSupportedAlgorithms()) {
			if (!supportedAlgorithm.equals(CompressionAlg.NONE)) {
				if (!returnString.isEmpty()) {
					returnString += ",";
				}
				returnString += supportedAlgorithm.getAlgorithmName();
			}
		}
		return returnString;
	}

	/**
	 * The supported list decides the order, not the device's. Names match case-insensitively but
	 * are not trimmed. For example, "none,GZIP" gives GZIP, while " gzip" with a leading space
	 * gives NONE. Null or empty input also gives NONE.
	 */
	public static CompressionAlg getPreferredAlgorithmOfGivenList(String algorithmListFromDevice) {
		if (algorithmListFromDevice != null && !algorithmListFromDevice.isEmpty()) {
			List<CompressionAlg> supportedAlgorithms = getSupportedAlgorithms();
			String[] split = algorithmListFromDevice.split(",");
			for (CompressionAlg supportedAlgorithm : supportedAlgorithms) {
				for (String s : split) {
					if (supportedAlgorithm.getAlgorithmName().equalsIgnoreCase(s)) {
						return supportedAlgorithm;
					}
				}
			}
		}
		return CompressionAlg.NONE;
	}


	/**
	 * Same rules as the comma-separated variant, with each list element taken as one name.
	 */
	public static CompressionAlg getPreferredAlgorithmOfGivenList(List<String> algorithmListFromDevice) {
		if (algorithmListFromDevice != null && !algorithmListFromDevice.isEmpty()) {
			List<CompressionAlg> supportedAlgorithms = getSupportedAlgorithms();
			for (CompressionAlg supportedAlgorithm : supportedAlgorithms) {
				for (String algorithm : algorithmListFromDevice) {
					if (supportedAlgorithm.getAlgorithmName().equalsIgnoreCase(algorithm)) {
						return supportedAlgorithm;
					}
				}
			}
		}
		return CompressionAlg.NONE;
	}

}
