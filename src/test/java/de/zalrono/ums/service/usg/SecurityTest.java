/*
 * Checks that the gateway refuses a wrong Basic password, and limits the fixed UMS account to UMS
 * destinations on STOMP. It also checks that it accepts management websockets only from a
 * registered UMS identity.
 */
package de.zalrono.ums.service.usg;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import de.zalrono.ums.service.usg.usginterface.messages.MessageSubType;

import java.net.http.WebSocketHandshakeException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Uses the shared gateway of GatewayTestBase.
 */
class SecurityTest extends GatewayTestBase {

    @Test
    void wrongPasswordIsUnauthorized() throws Exception {
        assertThat(usgGet("/server-status", "test-ums-user", "wrong").statusCode()).isEqualTo(401);
    }

    @Test
    void umsUserMaySendToUmsDestinationsOnly() throws Exception {
        try (TestStomp ums = TestStomp.connect(port, "test-ums-user", "password")) {
            // A send to a UMS destination must be answered on the STATUS endpoint with no error
            // frame.
            ums.send("/ums/status", null, MessageSubType.STATUS, "{}");
            assertThat(ums.next(MessageSubType.STATUS.getEndpoint())).isNotNull();
            assertThat(ums.errors).isEmpty();

            // A send to a thin client destination must instead bring an error frame within 10
            // seconds.
            ums.send("/thinclient/command", "test-ums-user", MessageSubType.COMMAND, "{}");
            assertThat(ums.errors.poll(10, TimeUnit.SECONDS)).isNotNull();
        }
    }

    @Test
    void managementWebsocketOnlyForRegisteredUms() throws Exception {
        // The registered UMS id completes the handshake and is closed at once; a certificate for
        // an unknown id fails the handshake itself.
        TestUms.connect(wsUri("/icg/management/ws-connect"), TestPki.sslContext(UMS_ID, true)).close();
        assertThatThrownBy(() -> TestUms.connect(wsUri("/icg/management/ws-connect"), TestPki.sslContext("unknown-ums", true)))
                .hasCauseInstanceOf(WebSocketHandshakeException.class);
    }
}
