/*
 * Offers WS1 command and profile endpoints for integration runs. Spring creates the controller
 * only when setup.config.ws1.enabled is set to a value other than false and the
 * continuous_integration or local_integration profile is active. Three endpoints hand their
 * request to WS1CommandExecutionService and return a response with no body: 200 when the call
 * returns and 500 when it throws any exception. The fourth ignores its request and returns a fixed
 * mapped profile built by createTestProfile.
 */
package de.zalrono.ums.service.usg.usginterface.controller.rest.ws1;

import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1Command;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1CommandDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.profiles.WS1MappedProfileDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.profiles.WS1MappedProfileListDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.profiles.WS1ProfileInstances;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.profiles.WS1ProfileParameter;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.profiles.WS1UuidAndProfileRequestDto;
import de.zalrono.ums.service.usg.usginterface.service.WS1CommandExecutionService;
import de.zalrono.ums.service.usg.usginterface.service.WS1Service;
import de.zalrono.ums.service.usg.usginterface.ws1.WS1CommandHandler;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ConditionalOnProperty(prefix = "setup.config", name = "ws1.enabled")
@Profile({"continuous_integration", "local_integration"})
public class WS1TestController {
  private final WS1Service service;
  private final WS1CommandHandler ws1CommandHandler;
  private WS1CommandExecutionService ws1CommandExecutionService;


  @Autowired
  public WS1TestController(final WS1Service service, final WS1CommandHandler ws1CommandHandler, WS1CommandExecutionService ws1CommandExecutionService) {
    this.service = service;
    this.ws1CommandHandler = ws1CommandHandler;
    this.ws1CommandExecutionService = ws1CommandExecutionService;
  }

  // Only the device UUID from the posted WS1Command is used, and no other field of the request is
  // read. The declared WS1CommandDto body is never filled.
  @PostMapping(path = "/ws1/testSyncCommand", consumes = MediaType
      .APPLICATION_JSON_VALUE, produces = MediaType
      .APPLICATION_JSON_VALUE)
  public ResponseEntity<WS1CommandDto> testSyncCommand(@RequestBody final WS1Command ws1CommandDto){
    try {
      ws1CommandExecutionService.executeSyncCommand(ws1CommandDto.getDeviceUuid());
    } catch (Exception e) {
      return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }
    return new ResponseEntity<>(HttpStatus.OK);

  }

  @PostMapping(path = "/ws1/testProfileCommand", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType
      .APPLICATION_JSON_VALUE)
  public ResponseEntity<WS1CommandDto> testProfileCommand(@RequestBody final WS1Command ws1CommandDto){
    try {
      // The whole WS1Command object is passed on here, rather than just its device UUID as in
      // testSyncCommand.
      ws1CommandExecutionService.executeDefinedCommand(ws1CommandDto);
    } catch (Exception e) {
      return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }
    return new ResponseEntity<>(HttpStatus.OK);

  }

  @PostMapping(path = "/ws1/commandexec4device", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType
      .APPLICATION_JSON_VALUE)
  public ResponseEntity<String> commandexec4device(@RequestBody final String deviceUuid){
    try {
      ws1CommandExecutionService.executeCommand(deviceUuid);
    } catch (Exception e) {
      return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }
    return new ResponseEntity<>(HttpStatus.OK);

  }


  @PostMapping(path = "/ws1/testprofile",
      consumes = MediaType.APPLICATION_JSON_VALUE, produces =
      MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<WS1MappedProfileListDto> testprofile(@RequestBody final WS1UuidAndProfileRequestDto dto){
    // The request DTO is never read, so every call gets the same single profile.
    return new ResponseEntity<>(createTestProfile(), HttpStatus.OK);
  }



  // Builds one profile whose parameters come in two shapes. The first is a flat static list of
  // key, value and number triples. The second is a set of instance groups, each pairing a key
  // template ending in % with its own parameters. A new object graph is built on each call.
  private WS1MappedProfileListDto createTestProfile() {

    WS1MappedProfileDto dto1 = new WS1MappedProfileDto();

    // These are fixed identifiers, so repeated calls return equal uuid, name, version and
    // uniqueKey values.
    dto1.setUuid("9afd2009-35f3-4f0f-9836-d96fa3a4c7c4");
    dto1.setName("touchscreen");
    dto1.setVersion(2);
    dto1.setUniqueKey("CBC4BD3A-7E91-4640-B3E4-711210341546");

    // Arrays.asList gives a fixed-size list, so adding or removing parameters later throws
    // UnsupportedOperationException. The third argument is 0 for every touchcalib% and scardgui%
    // entry and -1 for the three network.ssh_server entries.
    List<WS1ProfileParameter> staticParameterList = Arrays.asList(
        new WS1ProfileParameter("sessions.touchcalib%.startmenu", "False", 0),
        new WS1ProfileParameter("sessions.touchcalib%.startmenu_system", "True", 0),
        new WS1ProfileParameter("sessions.touchcalib%.applaunch", "False", 0),
        new WS1ProfileParameter("sessions.touchcalib%.applaunch_system", "True", 0),
        new WS1ProfileParameter("sessions.touchcalib%.desktop", "False", 0),
        new WS1ProfileParameter("sessions.touchcalib%.pulldown", "False", 0),
        new WS1ProfileParameter("sessions.touchcalib%.quick_start", "False", 0),
        new WS1ProfileParameter("sessions.touchcalib%.menu_path", "", 0),
        new WS1ProfileParameter("sessions.touchcalib%.applaunch_path", "", 0),
        new WS1ProfileParameter("sessions.touchcalib%.desktop_path", "", 0),
        new WS1ProfileParameter("sessions.touchcalib%.pwprotected", "none", 0),

        new WS1ProfileParameter("sessions.scardgui%.startmenu", "False", 0),
        new WS1ProfileParameter("sessions.scardgui%.startmenu_system", "True", 0),
        new WS1ProfileParameter("sessions.scardgui%.applaunch", "False", 0),
        new WS1ProfileParameter("sessions.scardgui%.applaunch_system", "True", 0),
        new WS1ProfileParameter("sessions.scardgui%.desktop", "False", 0),
        new WS1ProfileParameter("sessions.scardgui%.pulldown", "False", 0),
        new WS1ProfileParameter("sessions.scardgui%.quick_start", "False", 0),
        new WS1ProfileParameter("sessions.scardgui%.menu_path", "", 0),
        new WS1ProfileParameter("sessions.scardgui%.applaunch_path", "", 0),
        new WS1ProfileParameter("sessions.scardgui%.desktop_path", "", 0),
        new WS1ProfileParameter("sessions.scardgui%.pwprotected", "user0", 0),
        new WS1ProfileParameter("network.ssh_server.enabled", "True", -1),
        new WS1ProfileParameter("network.ssh_server.port", "80", -1),
        new WS1ProfileParameter("network.ssh_server.permit_empty_passwords", "True", -1)
    );
    dto1.setStaticParameterList(staticParameterList);

    // instance1 and instance2 share the key template sessions.vdm_client%. They differ in their
    // name values and in the third argument: 0 for instance1 and 1 for instance2.
    WS1ProfileInstances instance1 = new WS1ProfileInstances("sessions.vdm_client%", Arrays.asList(
        new WS1ProfileParameter("sessions.vdm_client%.name", "Session 1", 0),
        new WS1ProfileParameter("sessions.vdm_client%.applaunch", "false", 0)
    ));


    WS1ProfileInstances instance2 = new WS1ProfileInstances("sessions.vdm_client%", Arrays.asList(
        new WS1ProfileParameter("sessions.vdm_client%.name", "Session 2", 1),
        new WS1ProfileParameter("sessions.vdm_client%.applaunch", "false", 1)
    ));

    // The ssh access% and appaccess% groups each occur once, and their parameters carry 0 as the
    // third argument, like the first vdm_client instance.
    WS1ProfileInstances instance3 = new WS1ProfileInstances("network.ssh_server.access%", Arrays.asList(
        new WS1ProfileParameter("network.ssh_server.access%.user", "user", 0),
        new WS1ProfileParameter("network.ssh_server.access%.deny", "false", 0)

    ));

    WS1ProfileInstances instance4 = new WS1ProfileInstances("network.ssh_server.appaccess%", Arrays.asList(
        new WS1ProfileParameter("network.ssh_server.appaccess%.enabled", "true", 0),
        new WS1ProfileParameter("network.ssh_server.appaccess%.cmdline", "shell", 0)

    ));


    // The list keeps the order instance1 to instance4, with the two vdm_client groups first.
    dto1.setInstanceParameterList(Arrays.asList(instance1, instance2, instance3, instance4));

    // Collections.singletonList makes an immutable list holding exactly this one profile.
    return new WS1MappedProfileListDto(Collections.singletonList(dto1));
  }
}
