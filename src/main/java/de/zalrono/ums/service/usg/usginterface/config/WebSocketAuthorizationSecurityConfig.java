/*
 * Sets which inbound STOMP messages a client may send, based on its authorities; Spring checks
 * these rules before messages reach the broker or the application handlers.
 */
package de.zalrono.ums.service.usg.usginterface.config;

import de.zalrono.ums.service.usg.security.authentication.ConsoleAuthority;
import de.zalrono.ums.service.usg.security.authentication.ThinClientAuthority;
import de.zalrono.ums.service.usg.security.authentication.UmsAuthority;

import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.messaging.MessageSecurityMetadataSourceRegistry;
import org.springframework.security.config.annotation.web.socket.AbstractSecurityWebSocketMessageBrokerConfigurer;

/**
 * Configuration class for message security
 */
@Configuration
public class WebSocketAuthorizationSecurityConfig extends AbstractSecurityWebSocketMessageBrokerConfigurer
{

	@Override
	protected void configureInbound(MessageSecurityMetadataSourceRegistry messages)
	{
		// Rules are tried top-down and the first match decides: frames without a destination need
		// login, /app paths need the matching authority, any subscription needs login, and
		// everything else, e.g. a SEND to /topic/x, is denied.
		messages.nullDestMatcher().authenticated().
				simpDestMatchers("/app/ums/**").hasAuthority(UmsAuthority.role.getAuthorityName()).
				simpDestMatchers("/app/thinclient/**").hasAuthority(ThinClientAuthority.role.getAuthorityName()).
				simpDestMatchers("/app/console/**").hasAuthority(ConsoleAuthority.role.getAuthorityName()).
				simpSubscribeDestMatchers("/**").authenticated().anyMessage().denyAll();

	}

	@Override
	protected boolean sameOriginDisabled()
	{
		// no CSRF token is required on inbound STOMP messages
		return true;
	}
}
