package de.zalrono.ums.service.usg.usginterface.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Marker class to get all the beans from the using packages added.
 * */
@Configuration
@ComponentScan("de.zalrono.ums.service.usg.usginterface")
public class WS1ConnectorConfig {
}
