/*
 * Declares a GET endpoint that returns raw bytes for a unit id taken from the path, with the
 * request headers passed in as a map.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.controller;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.ResponseBody;

public interface IUmsDiscoveryController {

    @GetMapping("/device/ums/discovery/{unitId}")
    @ResponseBody
    ResponseEntity<byte[]> getUmsDiscovery(@RequestHeader Map<String, String> headers, @PathVariable("unitId") String unitId);

}
