/*
 * Binds igel.device-interface.services settings and resolves the connector process id once at
 * startup. The startup hook reads a properties file at the configured path and takes the value
 * under a configurable key. It falls back to the configured default when the file is missing,
 * unreadable or fails to load, or when the key is absent. Only that hook writes the cached id.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.config;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "igel.device-interface.services")
public class ServiceBaseConfig {

    private String dbSetupOptionsFilePath = "";

    private String rmhostUuidPropKey = "rmhost.uuid";

    private String fallbackConnectorProcessId = "connector123";

    /**
     * Null until loadConnectorProcessId runs; changing the path, key or fallback after startup
     * does not refresh it.
     */
    private String connectorProcessId;

    private static final Log log = LogFactory.getLog(ServiceBaseConfig.class);

    /**
     * The connector process id is loaded initially and kept in memory.
     */
    @PostConstruct
    private void loadConnectorProcessId() {
        String result = null;

        File optionsFile = new File(dbSetupOptionsFilePath);
        // A missing or unreadable file is not treated as an error: result stays null and the
        // fallback id is used.
        if (optionsFile.exists() && optionsFile.canRead()) {
            try (var in = new FileInputStream(optionsFile)) {

                var properties = new Properties();
                properties.load(in);

                result = properties.getProperty(rmhostUuidPropKey);
            }
            catch (IOException e) {
                // A read failure is only logged, so startup continues; the fallback applies unless
                // the key was already read before the failure.
                log.error("Could not load process id from properties file!", e);
            }
        }

        // Only null triggers the fallback, so a key present with an empty value is kept as is.
        connectorProcessId = result != null ? result : fallbackConnectorProcessId;
        log.debug("Connector process id = " + connectorProcessId);
    }

    public String getDbSetupOptionsFilePath() {
        return dbSetupOptionsFilePath;
    }

    public void setDbSetupOptionsFilePath(String dbSetupOptionsFilePath) {
        this.dbSetupOptionsFilePath = dbSetupOptionsFilePath;
    }

    public String getRmhostUuidPropKey() {
        return rmhostUuidPropKey;
    }

    public void setRmhostUuidPropKey(String rmhostUuidPropKey) {
        this.rmhostUuidPropKey = rmhostUuidPropKey;
    }

    public String getFallbackConnectorProcessId() {
        return fallbackConnectorProcessId;
    }

    public void setFallbackConnectorProcessId(String fallbackConnectorProcessId) {
        this.fallbackConnectorProcessId = fallbackConnectorProcessId;
    }

    public String getConnectorProcessId() {
        return connectorProcessId;
    }

}
