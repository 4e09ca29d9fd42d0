/*
 * Holds the address, port, SSL flag and servlet context of a domain service instance, starting
 * from constructor defaults that setters may replace, and joins them into a base URL whenever one
 * is requested.
 */
package de.zalrono.ums.service.deviceconnector.base.config;

public class DomainServiceInstanceProperties implements IDomainServiceConfig {

    private String address;
    private String port;
    private boolean ssl;
    private String servletContext;

    public DomainServiceInstanceProperties(String defaultAddress, String defaultPort, boolean defaultSsl, String defaultServletContext) {
        this.address = defaultAddress;
        this.port = defaultPort;
        this.ssl = defaultSsl;
        this.servletContext = defaultServletContext;
    }

    @Override
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    @Override
    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    @Override
    public String getServletContext() {
        return servletContext;
    }

    public void setServletContext(String servletContext) {
        this.servletContext = servletContext;
    }

    @Override
    public String getDomainServiceBasePath() {
        String protocol = "http://";
        if (ssl) {
            protocol = "https://";
        }
        String fullAddress = address;
        // A null or empty port is left out entirely, so the URL never ends the host part with a
        // bare colon.
        if (port != null && !port.isEmpty()) {
            fullAddress = address + ":" + port;
        }

        if (servletContext != null) {
            String separator = "";
            // A context already starting with "/" gets no extra slash, so "/x" and "x" give the
            // same URL.
            if (!servletContext.startsWith("/")) {
                separator = "/";
            }
            fullAddress = fullAddress + separator + servletContext;
        }
        return protocol + fullAddress;
    }
}
