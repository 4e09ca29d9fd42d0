/*
 * Builds, once after injection, the list of features to report: every enum constant, UNKOWN
 * included, except CLIENT_AUTH when client auth is off and WS1_CONNECT when WS1 is disabled in
 * setup.
 */
package de.zalrono.ums.service.usg.usginterface.dto.rest;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Value;

public class SupportedUSGFeaturesDto {

    private List<SupportedUSGFeatures> supportedUSGFeatures;

    @Value("${client.auth.activated}")
    private boolean clientAuthActivated;

    @Value("${setup.config.ws1.enabled}")
    private Boolean ws1EnabledInSetup;

    @PostConstruct
    public void init() {
        // Each filter drops only its own feature. ws1EnabledInSetup is a Boolean and is unboxed
        // only when WS1_CONNECT is tested. The field stays null until this runs.
        supportedUSGFeatures = Stream.of(SupportedUSGFeatures.values())
                .filter(f -> !f.equals(SupportedUSGFeatures.CLIENT_AUTH) || clientAuthActivated)
                .filter(f -> !f.equals(SupportedUSGFeatures.WS1_CONNECT) || ws1EnabledInSetup)
                .collect(Collectors.toList());
    }

    public List<SupportedUSGFeatures> getSupportedUSGFeatures() {
        return supportedUSGFeatures;
    }

}
