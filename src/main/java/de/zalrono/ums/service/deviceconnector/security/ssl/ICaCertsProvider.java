/*
 * Supplies X.509 certificates; the startup listener adds the CA ones to the truststore.
 */
package de.zalrono.ums.service.deviceconnector.security.ssl;

import java.security.cert.X509Certificate;
import java.util.List;

public interface ICaCertsProvider {
    List<X509Certificate> getCACerts();
}
