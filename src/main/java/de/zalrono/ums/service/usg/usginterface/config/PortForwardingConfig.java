/*
 * Registers the PortForwardingService bean as a PortForwardingServiceImpl built over the gateway
 * service. The field is injected before Spring calls the bean method, and injection is required by
 * default, so startup fails if no GatewayService bean exists.
 */
package de.zalrono.ums.service.usg.usginterface.config;

import de.zalrono.ums.service.usg.usginterface.service.GatewayService;
import de.zalrono.ums.service.usg.usginterface.service.PortForwardingService;
import de.zalrono.ums.service.usg.usginterface.service.impl.PortForwardingServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PortForwardingConfig
{

	@Autowired
	private GatewayService gatewayService;

	@Bean
	public PortForwardingService portForwardingService()
	{
		return new PortForwardingServiceImpl(gatewayService);
	}
}
