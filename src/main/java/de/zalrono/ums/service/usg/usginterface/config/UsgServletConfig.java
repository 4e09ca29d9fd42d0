/*
 * Enables binding of configuration-properties classes and running of @Scheduled methods, and scans
 * the usginterface package tree for components.
 */
package de.zalrono.ums.service.usg.usginterface.config;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableConfigurationProperties @EnableScheduling @ComponentScan(value = {"de.zalrono.ums.service.usg.usginterface" })
public class UsgServletConfig
{

}
