/*
 * Names the compression algorithms a device can request, each tied to the lowercase name used on
 * the wire.
 */
package de.zalrono.ums.unifiedprotocol.data.utils;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.Optional;

public enum CompressionAlg {
	GZIP("gzip"),
	NONE("none");

	public final String algorithmName;

	CompressionAlg(String algorithmName) {
		this.algorithmName = algorithmName;
	}

	/**
	 * Jackson writes the constant as its lowercase name, for example "gzip".
	 */
	@JsonValue
	public String getAlgorithmName() {
		return this.algorithmName;
	}

	/**
	 * Matching is exact and case-sensitive; an empty Optional is returned when nothing matches.
	 */
	public static Optional<CompressionAlg> get(String protocolAlg) {
		return Arrays.stream(CompressionAlg.values()).filter(alg -> alg.getAlgorithmName().equals(protocolAlg)).findFirst();
	}
}
