/*
 * Exercises the gateway's device-facing jobs end to end over the shared gateway of
 * GatewayTestBase. The test plays the UMS through a TestUms on the management websocket and
 * through HTTPS calls made with the UMS certificate, and it plays devices through TestDevice
 * websockets that each carry their own unit certificate. Most tests open the UMS first because
 * device connects are answered with 503 while no management websocket is open. They close it again
 * through try-with-resources, so the next test starts without one. Each test uses its own unit id,
 * so queued commands, log messages and connection states left by other tests can't satisfy its
 * assertions.
 */
package de.zalrono.ums.service.usg;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import de.zalrono.libs.icg.data.UsgManagementCommand;
import de.zalrono.libs.icg.data.dto.UsgGenericWrapperDto;
import de.zalrono.libs.icg.data.dto.UsgManagementCommandDto;
import de.zalrono.ums.unifiedprotocol.data.dto.CommandDto;
import de.zalrono.ums.unifiedprotocol.data.dto.CommandState;
import de.zalrono.ums.unifiedprotocol.data.dto.CommandStatus;
import de.zalrono.ums.unifiedprotocol.data.dto.CommandType;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

/**
 * Jobs of the device connector (D1-D10), with this test playing the UMS (management websocket,
 * connector poll) and the devices.
 */
class DeviceConnectorTest extends GatewayTestBase {

    /**
     * Device websocket path, also requested as a plain GET to read the 503 status when no UMS is
     * connected.
     */
    private static final String WS_CONNECT = "/device/ws-connect";
    private static final String MANAGEMENT = "/icg/management/ws-connect";

    /**
     * Every call opens a new management websocket under the registered UMS identity, and the
     * caller must close it, since several tests check what happens once the UMS has left.
     */
    private TestUms ums() throws Exception {
        return TestUms.connect(wsUri(MANAGEMENT), TestPki.sslContext(UMS_ID, true));
    }

    /** Connects, waiting while the revocation list is still being loaded (503). */
    private TestDevice device(SSLContext identity) throws Exception {
        // Retries for up to 15 seconds, but only on ExecutionException, which is how a refused
        // handshake such as the 503 surfaces from TestDevice.connect; any other exception ends the
        // test at once, and after the deadline the last refusal is rethrown.
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            try {
                return TestDevice.connect(wsUri(WS_CONNECT), identity);
            } catch (ExecutionException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                // A 300 ms pause against the 15-second deadline allows roughly 50 attempts.
                Thread.sleep(300);
            }
        }
    }

    /**
     * Builds a new client for the identity on every call, with a 30-second timeout; a null
     * authorization sends no Authorization header at all, which the EST re-enroll call relies on
     * to authenticate by certificate alone.
     */
    private HttpResponse<String> post(SSLContext identity, String path, String contentType, String body, String authorization) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri(path)).timeout(Duration.ofSeconds(30))
                .header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body));
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        return client(identity).send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Answer returned by TestUms handlers; data may be null, as in the 401 answers of the
     * discovery test.
     */
    private static UsgGenericWrapperDto reply(String status, String data) {
        return UsgGenericWrapperDto.builder().responseStatusCode(status).responseData(data).build();
    }

    @Test
    void deviceRequestIsQueuedForTheUmsAndUnknownTypesFail() throws Exception {
        // Resources close in reverse order, so the device is closed before the UMS leaves.
        try (TestUms ums = ums(); TestDevice device = device(TestPki.sslContext("unit-d1", false))) {
            CommandDto request = TestDevice.request("unit-d1", "getsetup", CommandType.DEVICE_UMS_REQUEST);
            device.send(request, "");
            SSLContext umsIdentity = TestPki.sslContext(UMS_ID, true);
            String transfer = "";
            // Polls the connector queue up to five times until a body mentions the request id,
            // because a poll may return other queued entries or none yet; each poll inherits the
            // 90-second timeout of get, and if all five miss, the assertion below fails.
            for (int i = 0; i < 5 && !transfer.contains(request.getId()); i++) {
                transfer = get(umsIdentity, "/icg/connector/getnextcommand").body();
            }
            assertThat(transfer).contains("\"commandWrapperDto\"", request.getId(), "\"unitid\":\"unit-d1\"");

            // A request of type UNKNOWN is not queued for the UMS; the gateway answers the device
            // itself with FAILED and UNKNOWNCOMMAND.
            device.send(TestDevice.request("unit-d1", "getsetup", CommandType.UNKNOWN), "");
            CommandDto answer = device.next();
            assertThat(answer.getStatus()).isEqualTo(CommandStatus.FAILED);
            assertThat(answer.getState()).isEqualTo(CommandState.UNKNOWNCOMMAND);
        }
    }

    @Test
    void commandFromUmsReachesTheConnectedDevice() throws Exception {
        SSLContext umsIdentity = TestPki.sslContext(UMS_ID, true);
        try (TestUms ums = ums(); TestDevice device = device(TestPki.sslContext("unit-d2", false))) {
            // The payload travels Base64-encoded in the JSON, and the device receives the decoded
            // bytes, so "now" must come back unchanged, as checked below.
            String command = "{\"id\":\"c-2\",\"type\":\"u2d_request\",\"command\":\"reboot\",\"unitid\":\"unit-d2\",\"payload\":\""
                    + Base64.getEncoder().encodeToString("now".getBytes(StandardCharsets.UTF_8)) + "\"}";
            // Sent with the UMS certificate and no Authorization header; the body reports both
            // acceptance and whether the target unit is connected.
            HttpResponse<String> sent = post(umsIdentity, "/connector/u2dcommand", "application/json", command, null);
            assertThat(sent.body()).contains("\"success\":true", "\"deviceconnected\":true");
            CommandDto received = device.next();
            assertThat(received.getCommand()).isEqualTo("reboot");
            assertThat(new String(received.getPayload(), StandardCharsets.UTF_8)).isEqualTo("now");

            // Same command for a unit with no open websocket: the answer reports success false and
            // deviceconnected false in the body rather than the command being held for later.
            HttpResponse<String> absent = post(umsIdentity, "/connector/u2dcommand", "application/json",
                    command.replace("unit-d2", "unit-absent"), null);
            assertThat(absent.body()).contains("\"success\":false", "\"deviceconnected\":false");
        }
    }

    @Test
    void revokedCertificatesAreRefused() throws Exception {
        // Keeps the identity object because its fingerprint is what gets revoked below.
        TestPki.Identity identity = TestPki.identity("unit-d3", false);
        try (TestUms ums = ums()) {
            // Goes through device() so the 503 window is waited out, and proves the certificate is
            // accepted before revocation; the connection is closed at once.
            device(identity.ssl()).close();
            // Calls TestDevice.connect directly rather than device(), which would keep retrying
            // the refusal for 15 seconds before rethrowing it.
            assertThatThrownBy(() -> TestDevice.connect(wsUri(WS_CONNECT), TestUms.REVOKED_DEVICE.ssl()))
                    .isInstanceOf(ExecutionException.class);

            // The revocation endpoint takes a JSON array of fingerprints; after its 200, a new
            // connect with the same certificate must already be refused.
            HttpResponse<String> revoked = post(TestPki.sslContext(UMS_ID, true), "/connector/revokecertificate",
                    "application/json", "[\"" + identity.fingerprint() + "\"]", null);
            assertThat(revoked.statusCode()).isEqualTo(200);
            assertThatThrownBy(() -> TestDevice.connect(wsUri(WS_CONNECT), identity.ssl())).isInstanceOf(ExecutionException.class);
        }
    }

    @Test
    void deviceConnectIsUnavailableWithoutManagementWebsocket() throws Exception {
        // No UMS is opened here, but a management websocket closed by an earlier test may not yet
        // be gone, so the status is polled for up to 10 seconds until it turns 503.
        long end = System.currentTimeMillis() + 10_000;
        int status;
        do {
            status = get(TestPki.sslContext("unit-d9", false), WS_CONNECT).statusCode();
        } while (status != 503 && System.currentTimeMillis() < end);
        // After the deadline the last status seen is asserted, so a failure shows which status
        // came back instead.
        assertThat(status).isEqualTo(503);
    }

    @Test
    void discoveryIsAskedOfTheUms() throws Exception {
        try (TestUms ums = ums()) {
            // Answers 200 with "ums-list" in Base64 only when the forwarded Authorization header
            // is "Basic good" and the unit id from the path is unit-d4; any other request gets 401
            // with no data, which the gateway passes on as the HTTP status.
            ums.answer(UsgManagementCommand.UMSDISCOVERY, command -> {
                UsgGenericWrapperDto request = command.getJsonPayloadAsObject(UsgGenericWrapperDto.class);
                return "Basic good".equals(request.getAuthHeader()) && "unit-d4".equals(request.getUnitId())
                        ? reply("200", Base64.getEncoder().encodeToString("ums-list".getBytes(StandardCharsets.UTF_8)))
                        : reply("401", null);
            });
            // A context with no client certificate: discovery must work for devices that have none
            // yet.
            SSLContext noCertificate = TestPki.sslContext();
            // Each request below starts from copy(), because header() adds to the builder it is
            // called on, and without copies the Authorization headers of the requests would pile
            // up on the shared builder.
            HttpRequest.Builder request = HttpRequest.newBuilder(uri("/device/ums/discovery/unit-d4"));
            HttpResponse<String> found = client(noCertificate).send(request.copy().header("Authorization", "Basic good").build(),
                    HttpResponse.BodyHandlers.ofString());
            assertThat(found.statusCode()).isEqualTo(200);
            // The body is the decoded text, so the gateway must have decoded the Base64 answer
            // data.
            assertThat(found.body()).isEqualTo("ums-list");
            assertThat(client(noCertificate).send(request.copy().build(), HttpResponse.BodyHandlers.ofString()).statusCode()).isEqualTo(401);
            assertThat(client(noCertificate).send(request.copy().header("Authorization", "Basic bad").build(),
                    HttpResponse.BodyHandlers.ofString()).statusCode()).isEqualTo(401);
        }
    }

    @Test
    void portForwardingRelaysBothWays() throws Exception {
        // Opening the device side of session pf-1 makes the gateway tell the UMS, whose
        // CREATEPORTFORWARDINGEVENT payload names both the session id and the unit.
        try (TestUms ums = ums();
             TestDevice device = TestDevice.connect(wsUri("/device/portforwarding/pf-1"), TestPki.sslContext("unit-d5", false), true, null)) {
            UsgManagementCommandDto created = ums.await(UsgManagementCommand.CREATEPORTFORWARDINGEVENT, 10);
            assertThat(new String(created.getPayload(), StandardCharsets.UTF_8)).contains("pf-1", "unit-d5");
            // The UMS side joins the same session id with the UMS certificate; raw frames then
            // pass both ways, and a poll that times out yields null and fails the assertion.
            try (TestDevice umsSide = TestDevice.connect(wsUri("/connector/portforwarding/pf-1"), TestPki.sslContext(UMS_ID, true), true, null)) {
                device.sendRaw("to-ums".getBytes(StandardCharsets.UTF_8));
                assertThat(umsSide.frames.poll(10, TimeUnit.SECONDS)).asString(StandardCharsets.UTF_8).isEqualTo("to-ums");
                umsSide.sendRaw("to-device".getBytes(StandardCharsets.UTF_8));
                assertThat(device.frames.poll(10, TimeUnit.SECONDS)).asString(StandardCharsets.UTF_8).isEqualTo("to-device");
            }
            // The UMS side is already closed by the inner try; closing the device side must
            // produce DELETEPORTFORWARDINGEVENT carrying just the session id.
            device.close();
            assertThat(ums.await(UsgManagementCommand.DELETEPORTFORWARDINGEVENT, 10).getPayload()).asString(StandardCharsets.UTF_8).isEqualTo("pf-1");
        }
    }

    @Test
    void estCallsAreRelayedToTheUms() throws Exception {
        try (TestUms ums = ums()) {
            // The ESTENROLL handler echoes the request data and Authorization header, so
            // "cert-for-csr-Basic otp" below proves the gateway forwarded both the body "csr" and
            // the header "Basic otp".
            ums.answer(UsgManagementCommand.ESTGETCACERTS, command -> reply("200", "ca-certs"));
            ums.answer(UsgManagementCommand.ESTENROLL, command -> {
                UsgGenericWrapperDto request = command.getJsonPayloadAsObject(UsgGenericWrapperDto.class);
                return reply("200", "cert-for-" + request.getRequestData() + "-" + request.getAuthHeader());
            });
            ums.answer(UsgManagementCommand.ESTREENROLL, command -> reply("200",
                    "recert-for-" + command.getJsonPayloadAsObject(UsgGenericWrapperDto.class).getRequestData()));

            HttpResponse<String> caCerts = get(TestPki.sslContext(), "/device/.well-known/est/cacerts");
            assertThat(caCerts.body()).isEqualTo("ca-certs");
            // startsWith lets the Content-Type carry parameters after the media type.
            assertThat(caCerts.headers().firstValue("Content-Type")).hasValueSatisfying(type -> assertThat(type).startsWith("application/pkcs7-mime"));
            HttpResponse<String> enrolled = post(TestPki.sslContext(), "/device/.well-known/est/simpleenroll", "application/pkcs10", "csr", "Basic otp");
            assertThat(enrolled.body()).isEqualTo("cert-for-csr-Basic otp");
            assertThat(enrolled.headers().firstValue("Content-Type")).hasValueSatisfying(type -> assertThat(type).startsWith("application/pkcs7-mime"));
            // Re-enroll uses a client certificate and no Authorization header, while the two calls
            // before it use no certificate.
            HttpResponse<String> reenrolled = post(TestPki.sslContext("unit-d6", false), "/device/.well-known/est/simplereenroll",
                    "application/pkcs10", "csr2", null);
            assertThat(reenrolled.body()).isEqualTo("recert-for-csr2");
        }
    }

    @Test
    void connectionStatesReachTheUms() throws Exception {
        try (TestUms ums = ums()) {
            // The device is not in the try so it can be closed while the UMS stays connected to
            // receive the DISCONNECTED update.
            TestDevice device = device(TestPki.sslContext("unit-d7", false));
            // payloadUntil skips updates that don't mention unit-d7, such as ones about units of
            // earlier tests, before the state is checked.
            assertThat(payloadUntil(ums, UsgManagementCommand.UPDATETCCONNECTIONSTATE, "unit-d7")).contains("CONNECTED");
            device.close();
            assertThat(payloadUntil(ums, UsgManagementCommand.UPDATETCCONNECTIONSTATE, "DISCONNECTED")).contains("unit-d7");
        }
    }

    /** The payload of the next command of that kind that contains the text. */
    private static String payloadUntil(TestUms ums, UsgManagementCommand command, String text) throws InterruptedException {
        // Each await waits up to 10 seconds for the next command of that kind; a null from it
        // fails the test instead of looping on, and payloads without the text are discarded.
        String payload = "";
        while (!payload.contains(text)) {
            UsgManagementCommandDto next = ums.await(command, 10);
            assertThat(next).isNotNull();
            payload = new String(next.getPayload(), StandardCharsets.UTF_8);
        }
        return payload;
    }

    @Test
    void deviceCommandsReachUnifiedLogging() throws Exception {
        try (TestUms ums = ums(); TestDevice device = device(TestPki.sslContext("unit-d8", false))) {
            // With unified logging switched on by GatewayTestBase, the device's request must show
            // up in a SENDLOGMESSAGES batch naming the command and the unit.
            device.send(TestDevice.request("unit-d8", "getsetup", CommandType.DEVICE_UMS_REQUEST), "");
            assertThat(payloadUntil(ums, UsgManagementCommand.SENDLOGMESSAGES, "unit-d8"))
                    .contains("Command getsetup received from device unit-d8");
        }
    }

    @Test
    void devicesAreDisconnectedWhenTheUmsIsGone() throws Exception {
        // Declared outside the try so the device outlives the UMS connection.
        TestDevice device;
        try (TestUms ums = ums()) {
            device = device(TestPki.sslContext("unit-d10", false));
        }
        // Once the UMS is gone, the gateway must close the device with status 4444; the 15 seconds
        // cover the disconnect delay set in GatewayTestBase.
        assertThat(device.closed.get(15, TimeUnit.SECONDS)).isEqualTo(4444);
    }
}
