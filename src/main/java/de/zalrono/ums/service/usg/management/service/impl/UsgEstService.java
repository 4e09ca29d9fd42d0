/*
 * Relays the three EST requests (CA certificates, enrollment and re-enrollment) as management
 * commands and turns each reply into an HTTP response. Each public method only builds its command
 * and hands it to getEstResponse. getEstResponse waits on the current session, parses the JSON
 * wrapper and copies its status code and data into a ResponseEntity. An empty reply, a failed
 * execution or unparsable JSON each become a 500 response with an error text, not an exception.
 */
package de.zalrono.ums.service.usg.management.service.impl;

import de.zalrono.libs.icg.data.UsgManagementCommand;
import de.zalrono.libs.icg.data.dto.UsgGenericWrapperDto;
import de.zalrono.libs.icg.data.dto.UsgManagementCommandDto;
import de.zalrono.ums.service.usg.management.service.IUsgEstService;
import de.zalrono.ums.service.usg.management.websocket.ManagementCommandExecutionException;
import de.zalrono.ums.service.usg.management.websocket.UsgManagementSessionHelper;
import de.zalrono.ums.unifiedprotocol.data.utils.CommandPayloadJSONUtil;
import de.zalrono.ums.unifiedprotocol.data.utils.PayloadJsonParserException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class UsgEstService implements IUsgEstService {

    private final UsgManagementSessionHelper managementSessionHelper;

    @Autowired
    public UsgEstService(UsgManagementSessionHelper managementSessionHelper) {
        this.managementSessionHelper = managementSessionHelper;
    }

    @Override
    public ResponseEntity<String> getCaCerts() {
        // The CA certificate request carries no payload and no credentials.
        UsgManagementCommandDto managementCommandDto = UsgManagementCommandDto.builder()
                .createCommand(UsgManagementCommand.ESTGETCACERTS)
                .build();

        return getEstResponse(managementCommandDto);
    }

    @Override
    public ResponseEntity<String> simpleEnroll(String authenticationHeader, String signedCertificate) {

        // Enrollment is the only request that sends the auth header, alongside the signed request.
        // The credentials are not checked here.
        UsgManagementCommandDto managementCommandDto = UsgManagementCommandDto.builder()
                .createCommand(UsgManagementCommand.ESTENROLL)
                .attachJsonPayload(UsgGenericWrapperDto.builder()
                        .authHeader(authenticationHeader)
                        .requestData(signedCertificate)
                        .build())
                .build();

        return getEstResponse(managementCommandDto);
    }

    @Override
    public ResponseEntity<String> simpleReEnroll(String signedCertificate) {

        // Re-enrollment sends only the request data, with no auth header.
        UsgManagementCommandDto managementCommandDto = UsgManagementCommandDto.builder()
                .createCommand(UsgManagementCommand.ESTREENROLL)
                .attachJsonPayload(UsgGenericWrapperDto.builder()
                        .requestData(signedCertificate)
                        .build())
                .build();

        return getEstResponse(managementCommandDto);
    }

    private ResponseEntity<String> getEstResponse(UsgManagementCommandDto managementCommandDto) {
        try {
            // The session is looked up afresh on every call, so each request goes to whichever
            // management session the helper returns at that moment.
            byte[] responseBytes = this.managementSessionHelper.sendManagementCommandAndWaitForResponse(
                    this.managementSessionHelper.findManagementSession(),
                    managementCommandDto
            );

            // A null or zero-length reply becomes a 500 with a fixed text instead of being passed
            // to the JSON parser.
            if (responseBytes == null || responseBytes.length <= 0) {
                String errorMsg = "Did not receive response for management command!";
                log.error("{} (management command: {}, id: {})",
                        errorMsg, managementCommandDto.getCommand(), managementCommandDto.getId());
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorMsg);
            }

            UsgGenericWrapperDto responseDto = CommandPayloadJSONUtil.getJSONtoClass(responseBytes, UsgGenericWrapperDto.class);
            // The remote status passes through unchanged; for example, a reply with "400" gives a
            // 400 response with the remote data as its body. A non-numeric status throws
            // NumberFormatException, which the catch below does not cover.
            return ResponseEntity.status(Integer.parseInt(responseDto.getResponseStatusCode())).body(responseDto.getResponseData());
        } catch (ManagementCommandExecutionException | PayloadJsonParserException e) {
            log.error("Management command execution failed! (management command: {}, id: {})",
                    managementCommandDto.getCommand(), managementCommandDto.getId(), e);
            // The exception message becomes the body of the 500 response.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }
}
