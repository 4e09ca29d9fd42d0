/*
 * Unchecked exception for failures while parsing a client certificate, optionally wrapping the
 * underlying cause.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.exception;

public class ClientCertificateParsingException extends RuntimeException {
	public ClientCertificateParsingException(String message, Throwable cause) {
		super(message, cause);
	}

	public ClientCertificateParsingException(String message) {
		super(message);
	}

}
