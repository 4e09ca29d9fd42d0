/*
 * Spring configuration that turns on Spring MVC and registers every component found in
 * UsgManagementInterface's package and its subpackages.
 */
package de.zalrono.ums.service.usg.management.config;

import de.zalrono.ums.service.usg.management.UsgManagementInterface;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@Configuration
@EnableWebMvc
@ComponentScan(basePackageClasses = UsgManagementInterface.class)
public class UsgManagementInterfaceConfig {
}
