/*
 * Receives WS1 configuration over two JSON POST endpoints. Spring creates the controller only when
 * the property setup.config.ws1.enabled is set to a value other than false. The update endpoint
 * passes the posted configuration first to WS1Service and then to the push-notification service.
 * It then copies the returned success flag into both the response body and the status service. The
 * test endpoint only asks WS1Service to evaluate the configuration, and maps its result flag to an
 * HTTP status.
 */
package de.zalrono.ums.service.usg.usginterface.controller.rest.ws1;

import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1ConfigurationDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1ConfigurationTestStatusDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1ConfigurationUploadResponseDto;
import de.zalrono.ums.service.usg.usginterface.service.WS1PushNotificationService;
import de.zalrono.ums.service.usg.usginterface.service.WS1Service;
import de.zalrono.ums.service.usg.usginterface.service.impl.StatusServiceImpl;
import de.zalrono.ums.service.usg.usginterface.ws1.WS1Connector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ConditionalOnProperty(prefix = "setup.config", name = "ws1.enabled")
public class WS1ConfigController {
  private final WS1Service          ws1Service;
  private final WS1Connector        ws1Connector;
  private final StatusServiceImpl   statusServiceImpl;
  private final WS1PushNotificationService pushNotificationService;

  @Autowired
  public WS1ConfigController(final WS1Service ws1Service, final WS1Connector ws1Connector, final StatusServiceImpl statusServiceImpl,
      WS1PushNotificationService pushNotificationService) {
    this.ws1Service = ws1Service;
    this.ws1Connector = ws1Connector;
    this.statusServiceImpl = statusServiceImpl;
    this.pushNotificationService = pushNotificationService;
  }


  /**
   * Applies a new WS1 configuration and reports whether the connection came up; the outcome is
   * carried in the body's connected flag and in the status that the UMS gets.
   */
  @PostMapping(path = "/ws1/config", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<WS1ConfigurationUploadResponseDto> updateWS1Connection(@RequestBody final
                                                                                   WS1ConfigurationDto ws1ConfigurationDto) {
    final WS1ConfigurationUploadResponseDto responseDto = new WS1ConfigurationUploadResponseDto();

    // The push-notification service is initialised with the same configuration afterwards, whether
    // or not this call reported success.
    boolean success = ws1Service.initWS1Service(ws1ConfigurationDto);
    pushNotificationService.initPushNotificationService(ws1ConfigurationDto);

    responseDto.setConnected(success);
    // The status service gets the same flag as the body, so after a failed attempt it holds false
    // until a later update succeeds.
    statusServiceImpl.setWS1Connected(success);
    // The HTTP status is 200 on both branches, so only the body tells a failed connection apart
    // from a working one.
    if (success) {
      return new ResponseEntity<>(responseDto, HttpStatus.OK);
    } else {
      return new ResponseEntity<>(responseDto, HttpStatus.OK);
    }
  }


  /**
   * This endpoint touches neither the push-notification service nor the status service. The DTO
   * from testWS1Service is returned as the body either way, with 200 when isResult is true and 401
   * otherwise.
   */
  @PostMapping(path = "/ws1/configtestconnection", consumes = MediaType.APPLICATION_JSON_VALUE, produces =
      MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<WS1ConfigurationTestStatusDto> testWS1Connection(
      @RequestBody final
          WS1ConfigurationDto ws1ConfigurationDto) {

    WS1ConfigurationTestStatusDto testStatusDto = ws1Service.testWS1Service(ws1ConfigurationDto);

    if (testStatusDto.isResult()) {
      return new ResponseEntity<>(testStatusDto, HttpStatus.OK);
    } else {
      return new ResponseEntity<>(testStatusDto, HttpStatus.UNAUTHORIZED);
    }
  }

}
