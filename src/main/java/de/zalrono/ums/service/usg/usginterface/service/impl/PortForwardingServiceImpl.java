/*
 * Passes a thin-client port-forwarding start message to the gateway service unchanged, together
 * with its headers and principal.
 */
package de.zalrono.ums.service.usg.usginterface.service.impl;

import de.zalrono.ums.service.usg.usginterface.messages.UsgStompHeaders;
import de.zalrono.ums.service.usg.usginterface.service.GatewayService;
import de.zalrono.ums.service.usg.usginterface.service.PortForwardingService;

import java.security.Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PortForwardingServiceImpl implements PortForwardingService {

    private static Logger LOGGER = LoggerFactory.getLogger(PortForwardingServiceImpl.class);

    private GatewayService gatewayService;

    @Autowired
    public PortForwardingServiceImpl(GatewayService gatewayService) {
        this.gatewayService = gatewayService;
    }

    /**
     * The message bytes are neither parsed nor validated here. Any checks on them must happen
     * before this call or in the gateway service.
     */
    @Override
    public void initTCPortForwarding(UsgStompHeaders usgStompHeaders, byte[] messageBytes, Principal principal) {
        gatewayService.sendMessageToThinClient(usgStompHeaders, messageBytes, principal);
    }
}
