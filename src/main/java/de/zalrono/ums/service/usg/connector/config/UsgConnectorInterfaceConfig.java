/*
 * Spring configuration that turns on Spring MVC and scans for beans under the package of the
 * UsgConnectorInterface marker type, which covers every connector class shown.
 */
package de.zalrono.ums.service.usg.connector.config;

import de.zalrono.ums.service.usg.connector.UsgConnectorInterface;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@Configuration
@EnableWebMvc
@ComponentScan(basePackageClasses = UsgConnectorInterface.class)
public class UsgConnectorInterfaceConfig {
}
