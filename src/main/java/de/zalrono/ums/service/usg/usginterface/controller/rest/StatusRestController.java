/*
 * Serves two read-only health endpoints. One returns the injected server status object as is, and
 * the other asks the health service for a fresh check result on every call. Neither endpoint
 * touches the cache or permission services of the base class.
 */
package de.zalrono.ums.service.usg.usginterface.controller.rest;

import de.zalrono.ums.service.usg.usginterface.dto.rest.CheckStatusDto;
import de.zalrono.ums.service.usg.usginterface.dto.rest.ServerStatusDto;
import de.zalrono.ums.service.usg.usginterface.service.ServerHealthService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class StatusRestController extends AbstractRestController {

    private ServerStatusDto serverStatusDto;
    private ServerHealthService serverHealthService;

    @Autowired
    public StatusRestController(ServerStatusDto serverStatusDto, ServerHealthService serverHealthService) {
        // Both base services are left null, so only createResponseHeaders from the base class can
        // be used here.
        super(null, null);
        this.serverStatusDto = serverStatusDto;
        this.serverHealthService = serverHealthService;
    }

    @RequestMapping(method = RequestMethod.GET, path = {"/server-status"})
    ResponseEntity<ServerStatusDto> status() {
        // The same injected instance is returned on every call, so its current field values are
        // what clients see.
        return new ResponseEntity<>(serverStatusDto, HttpStatus.OK);
    }

    @RequestMapping(method = RequestMethod.GET, path = {"/check-status"})
    ResponseEntity<CheckStatusDto> check() {
        return new ResponseEntity<>(serverHealthService.getCheckStatus(), HttpStatus.OK);
    }
}
