/*
 * Exercises the request-and-wait path of UsgManagementSessionHelper over a mocked WebSocket
 * session, with no server running. umsSession makes the mock decode each sent command, ask a reply
 * function for an answer and feed that answer straight back into handleManagementCommand, all
 * inside sendMessage. So an answer reaches the helper before the send call returns, and the waits
 * only pass if such an early answer still releases the caller. sendAndWait runs the blocking call
 * on another thread, which lets the test inject foreign answers or remove the session while a
 * command is pending. The last test runs UsgEstService on the same helper to check how UMS answers
 * become HTTP responses.
 */
package de.zalrono.ums.service.usg.management;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.zalrono.libs.icg.data.UsgManagementCommand;
import de.zalrono.libs.icg.data.constants.UsgManagementCommandStatus;
import de.zalrono.libs.icg.data.dto.UsgGenericWrapperDto;
import de.zalrono.libs.icg.data.dto.UsgManagementCommandDto;
import de.zalrono.libs.icg.data.websocket.UsgManagementCommandMapper;
import de.zalrono.libs.icg.data.websocket.UsgManagementSocketProtocol;
import de.zalrono.ums.service.usg.management.service.IManagementConnectionService;
import de.zalrono.ums.service.usg.management.service.IUsgLocalStoreService;
import de.zalrono.ums.service.usg.management.service.impl.UsgEstService;
import de.zalrono.ums.service.usg.management.websocket.ManagementCommandExecutionException;
import de.zalrono.ums.service.usg.management.websocket.UsgManagementSessionHelper;
import de.zalrono.ums.service.usg.usginterface.IDeviceRemoveService;
import de.zalrono.ums.unifiedprotocol.data.utils.CommandPayloadJSONUtil;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;
import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * Error paths of the management commands that wait for the UMS: a reply that never comes, a reply
 * to no pending command, a command that cannot be sent, and EST calls that the UMS answers with an
 * error.
 */
class ManagementErrorPathsTest {

    /**
     * JUnit creates a new instance for each test, so every test gets its own helper and its own
     * registered sessions. The collaborators are bare mocks.
     */
    private final UsgManagementSessionHelper helper = new UsgManagementSessionHelper(new ObjectMapper(), mock(IManagementConnectionService.class),
            mock(IDeviceRemoveService.class), mock(IUsgLocalStoreService.class));

    private static BinaryMessage message(UsgManagementCommandDto dto) throws Exception {
        // Encodes the DTO into the binary frame the UMS would send.
        return new BinaryMessage(UsgManagementCommandMapper.dtoToByteMessage(dto));
    }

    /** A registered V2 session on which the UMS answers every command with the given reply. */
    private WebSocketSession umsSession(Function<UsgManagementCommandDto, UsgManagementCommandDto> reply) throws Exception {
        // An open session that has accepted protocol V2, which is what the helper checks for a
        // live management session.
        WebSocketSession session = mock(WebSocketSession.class);
        when(session.isOpen()).thenReturn(true);
        when(session.getAcceptedProtocol()).thenReturn(UsgManagementSocketProtocol.ICG_MANAGEMENT_PROTOCOL_V2.getProtocolString());
        doAnswer(invocation -> {
            // Decodes the frame the helper just sent back into a DTO, so the reply function can
            // match on its command.
            byte[] sent = ((BinaryMessage) invocation.getArgument(0)).getPayload().array();
            UsgManagementCommandDto answer = reply.apply(CommandPayloadJSONUtil.getJSONtoClass(sent, UsgManagementCommandDto.class));
            // A null reply means the UMS stays silent and the caller keeps waiting.
            if (answer != null) {
                helper.handleManagementCommand(session, message(answer));
            }
            return null;
        }).when(session).sendMessage(any());
        // Registration is what lets removeSession later end the session and its pending waits.
        helper.registerSession(session);
        return session;
    }

    /** Sends the command on another thread, which waits there for its answer. */
    private CompletableFuture<byte[]> sendAndWait(WebSocketSession session, UsgManagementCommandDto command) {
        // supplyAsync runs on the common pool. The checked exception is wrapped in
        // CompletionException, so the future fails with it as the cause, which the assertions
        // check through withCauseInstanceOf.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return helper.sendManagementCommandAndWaitForResponse(session, command);
            } catch (ManagementCommandExecutionException e) {
                throw new CompletionException(e);
            }
        });
    }

    private static UsgManagementCommandDto answer(UsgManagementCommandDto command, UsgManagementCommandStatus status, String message, Object payload) {
        // The answer copies id and command from the request, which is how the helper matches it to
        // the pending call. Status, message and payload are chosen by the caller.
        UsgManagementCommandDto answer = UsgManagementCommandDto.builder().attachJsonPayload(payload).build();
        answer.setId(command.getId());
        answer.setCommand(command.getCommand());
        answer.setStatus(status);
        answer.setStatusMessage(message);
        return answer;
    }

    @Test
    void awaitedAnswerIsReleasedOnlyByItsOwnIdOrTheSessionsEnd() throws Exception {
        WebSocketSession session = umsSession(command -> null);
        UsgManagementCommandDto command = UsgManagementCommandDto.builder().createCommand(UsgManagementCommand.GETREVOKEDCERTFINGERPRINTS).build();
        CompletableFuture<byte[]> waiting = sendAndWait(session, command);
        // Gives the other thread time to send and start waiting; the check relies on this timing.
        Thread.sleep(300);
        // A second command built the same way, so its answer carries a different id and must not
        // release the waiting call.
        UsgManagementCommandDto stranger = UsgManagementCommandDto.builder().createCommand(UsgManagementCommand.GETREVOKEDCERTFINGERPRINTS).build();
        helper.handleManagementCommand(session, message(answer(stranger, UsgManagementCommandStatus.SUCCESS, null, "")));
        Thread.sleep(300);
        assertThat(waiting).isNotDone();

        // Ending the session must fail the pending wait with ManagementCommandExecutionException
        // within 5 seconds.
        helper.removeSession(session);
        assertThat(waiting).failsWithin(5, TimeUnit.SECONDS).withThrowableOfType(Exception.class)
                .withCauseInstanceOf(ManagementCommandExecutionException.class);
    }

    @Test
    void aCommandThatCannotBeSentIsNotAwaited() throws Exception {
        WebSocketSession session = umsSession(command -> null);
        // This stubbing replaces the earlier doAnswer, so every send throws. The call must fail at
        // once instead of waiting for an answer that can never come; otherwise failsWithin times
        // out.
        doThrow(new IOException("broken pipe")).when(session).sendMessage(any());
        UsgManagementCommandDto command = UsgManagementCommandDto.builder().createCommand(UsgManagementCommand.GETREVOKEDCERTFINGERPRINTS).build();
        CompletableFuture<byte[]> waiting = sendAndWait(session, command);
        assertThat(waiting).failsWithin(5, TimeUnit.SECONDS).withThrowableOfType(Exception.class)
                .withCauseInstanceOf(ManagementCommandExecutionException.class);
        helper.removeSession(session);
    }

    @Test
    void estCallsAnswerWithTheUmsStatusOrAnError() throws Exception {
        // The service sends through the same helper, so its calls go over the mocked session and
        // get answered inside the send, on the test thread.
        UsgEstService est = new UsgEstService(helper);
        WebSocketSession session = umsSession(command -> switch (command.getCommand()) {
            // SUCCESS carrying a wrapper with status 401 and "denied". The service passes these on
            // as the HTTP status and body.
            case ESTGETCACERTS -> answer(command, UsgManagementCommandStatus.SUCCESS, null,
                    UsgGenericWrapperDto.builder().responseStatusCode("401").responseData("denied").build());
            // An ERROR answer becomes a 500 response whose body is the status message "no CA".
            case ESTENROLL -> answer(command, UsgManagementCommandStatus.ERROR, "no CA", "");
            default -> {
                UsgManagementCommandDto empty = answer(command, UsgManagementCommandStatus.SUCCESS, null, "");
                // The default case covers re-enroll here. setPayload replaces the attached JSON
                // with zero bytes, and the service then answers with its fixed "no response" text.
                empty.setPayload(new byte[0]);
                yield empty;
            }
        });

        ResponseEntity<String> caCerts = est.getCaCerts();
        assertThat(caCerts.getStatusCode().value()).isEqualTo(401);
        assertThat(caCerts.getBody()).isEqualTo("denied");
        // "Basic otp" and "csr" are plain strings that the reply function ignores.
        ResponseEntity<String> enrolled = est.simpleEnroll("Basic otp", "csr");
        assertThat(enrolled.getStatusCode().value()).isEqualTo(500);
        assertThat(enrolled.getBody()).isEqualTo("no CA");
        assertThat(est.simpleReEnroll("csr").getBody()).isEqualTo("Did not receive response for management command!");
        helper.removeSession(session);
    }
}
