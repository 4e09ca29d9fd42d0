/*
 * A Spring component that is created only when setup.config.ws1.enabled is set and not "false".
 * The execution service and the status service are injected through its constructor. connect and
 * isConnected both return false for any input.
 */
package de.zalrono.ums.service.usg.usginterface.ws1;

import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1ConfigurationDto;
import de.zalrono.ums.service.usg.usginterface.service.WS1CommandExecutionService;
import de.zalrono.ums.service.usg.usginterface.service.impl.StatusServiceImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(prefix = "setup.config", name = "ws1.enabled")
public class WS1Connector {

    private final static Logger LOGGER = LoggerFactory.getLogger(WS1Connector.class);

    /**
     * Protected and static, so subclasses and classes in this package can read the topic name.
     */
    protected final static String SUBSCRIPTION_TOPIC = "IoTC/IgelThinClient";

    private WS1CommandExecutionService ws1CommandExecutionService;
    private final StatusServiceImpl statusServiceImpl;

    @Autowired
    public WS1Connector(WS1CommandExecutionService ws1CommandExecutionService, StatusServiceImpl statusServiceImpl) {
        this.ws1CommandExecutionService = ws1CommandExecutionService;
        this.statusServiceImpl = statusServiceImpl;
    }

    public boolean connect(WS1ConfigurationDto ws1ConfigurationDto) {
        return false;
    }

    public boolean isConnected() {
        return false;
    }
}
