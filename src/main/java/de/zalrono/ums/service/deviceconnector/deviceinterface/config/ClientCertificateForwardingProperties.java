/*
 * Binds the igel.client-cert-forwarding settings: whether forwarding is on, which request header
 * carries the forwarded client certificate, and that certificate's encoding as a raw string.
 * getResolvedEncodingType turns the string into a ClientCertEncodingType through
 * ClientCertEncodingType.fromString.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "igel.client-cert-forwarding")
public class ClientCertificateForwardingProperties {

    /**
     * Off unless configured; Spring binds it through setEnabled.
     */
    private boolean enabled = false;

    /**
     * HTTP Header from which the Client certificate will be read
     */
    private String clientCertForwardedHeader = "X-SSL-CERT";

    /**
     * Encoding of the forwarded client certificate, resolved via {@link ClientCertEncodingType}.
     */
    private String encodingType;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getClientCertForwardedHeader() {
        return clientCertForwardedHeader;
    }

    public void setClientCertForwardedHeader(String clientCertForwardedHeader) {
        this.clientCertForwardedHeader = clientCertForwardedHeader;
    }

    public String getEncodingType() {
        return encodingType;
    }

    public void setEncodingType(String encodingType) {
        this.encodingType = encodingType;
    }

    /**
     * Parses the stored string on every call, so a later setEncodingType changes the result;
     * encodingType has no default, so an unset value reaches fromString as null.
     */
    public ClientCertEncodingType getResolvedEncodingType() {
        return ClientCertEncodingType.fromString(encodingType);
    }

}
