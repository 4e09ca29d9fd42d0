/*
 * Returns the injected description of supported gateway features unchanged on every GET request.
 */
package de.zalrono.ums.service.usg.usginterface.controller.rest;

import de.zalrono.ums.service.usg.usginterface.dto.rest.SupportedUSGFeaturesDto;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class SupportedUSGFeaturesController {

    private SupportedUSGFeaturesDto supportedUSGFeaturesDto;

    @Autowired
    public SupportedUSGFeaturesController(SupportedUSGFeaturesDto supportedUSGFeaturesDto) {
        this.supportedUSGFeaturesDto = supportedUSGFeaturesDto;
    }

    @RequestMapping(method = RequestMethod.GET, path = {"/supportedfeatures"})
    public ResponseEntity<SupportedUSGFeaturesDto> getSupportedUSGFeatures() {
        // No per-request computation happens here. The reply always reflects the current state of
        // the shared DTO instance, with status 200.
        return new ResponseEntity<>(supportedUSGFeaturesDto, HttpStatus.OK);
    }
}
