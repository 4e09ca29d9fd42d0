/*
 * Decides whether a user may proceed given UMS connectivity. With the deny setting off, everyone
 * passes. Otherwise UMS users always pass, and thin-client users pass only while at least one UMS
 * user is connected. User details come from the inherited getUserDetails lookup.
 */
package de.zalrono.ums.service.usg.usginterface.service.impl;

import de.zalrono.ums.service.usg.security.authentication.ThinClientAuthority;
import de.zalrono.ums.service.usg.security.authentication.UmsAuthority;
import de.zalrono.ums.service.usg.security.service.UserAdminService;
import de.zalrono.ums.service.usg.usginterface.service.ConnectionService;
import de.zalrono.ums.service.usg.usginterface.service.UmsConnectionCheckService;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;

@Service
@Scope("singleton")
public class UmsConnectionCheckServiceImpl extends AbstractConnectionService implements UmsConnectionCheckService {

	private final ConnectionService connectionService;

	/**
	 * Defaults to true, so thin clients are denied while no UMS is connected unless the property
	 * turns this off.
	 */
	@Value("${deny.thinclients.no.ums.connected:true}")
	private boolean denyThinClientsIfNoUmsIsConnected;

	@Autowired
	public UmsConnectionCheckServiceImpl(UserAdminService userAdminService, ConnectionService connectionService) {
		super(userAdminService);
		this.connectionService = connectionService;
	}

	@Override
	public boolean isUmsConnected(String userName) {
		if (!this.denyThinClientsIfNoUmsIsConnected) {
			return true;
		}
		// An unknown user, or one with neither a thin-client nor a UMS authority, gets false.
		Optional<UserDetails> userDetailsOptional = getUserDetails(userName);
		if (userDetailsOptional.isPresent()) {
			// Returns at the first authority that matches. A thin-client authority with no UMS
			// connected does not end the loop, so a UMS authority later in the list still grants
			// access.
			for (GrantedAuthority authority : userDetailsOptional.get().getAuthorities()) {
				if (ThinClientAuthority.class.isInstance(authority)
						&& !connectionService.getAllConnectedUmsUserNames().isEmpty()) {
					return true;
				}
				if (UmsAuthority.class.isInstance(authority)) {
					return true;
				}
			}
		}
		return false;
	}

}
