/*
 * Drives the gateway's WS1 REST endpoints over TLS as the UMS user and checks the effects in two
 * places: on the Ws1StandInServer, which records devices, samples, actions and profiles, and on
 * the STOMP session of a connected UMS. Before every test, configure posts a working configuration
 * that points all WS1 URLs at the one shared server, so enrollment and command calls reach it. A
 * command reaches the UMS as a ws1-command message that carries only a download URL, and
 * nextCommand follows that URL back through the gateway to read the WS1Command. The server is
 * static and shared by all tests, so each test uses its own udid and action uuid to keep their
 * records apart.
 */
package de.zalrono.ums.service.usg;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1Command;
import de.zalrono.ums.service.usg.usginterface.messages.MessageSubType;
import de.zalrono.ums.service.usg.usginterface.utils.JsonUtils;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ws1.Ws1StandInServer;

/**
 * WS1 jobs (W1-W5) against the WS1 stand-in; this test plays the UMS.
 */
class Ws1Test extends GatewayTestBase {

    /**
     * One mapper reads every response body and STOMP payload as a tree.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The user name for both the REST calls and the STOMP connects, always paired with "password".
     */
    private static final String UMS = "test-ums-user";
    private static final Ws1StandInServer WS1;

    static {
        try {
            // Port 0 lets the operating system pick a free port, and url() then reports the real
            // address. client-1/secret-1 are the credentials this server accepts, which is why
            // configuration("wrong") fails against it.
            WS1 = new Ws1StandInServer(0, "client-1", "secret-1");
        } catch (Exception e) {
            // A static initializer cannot throw the constructor's checked exceptions, so they are
            // wrapped and loading the class fails instead.
            throw new IllegalStateException(e);
        }
    }

    private HttpResponse<String> post(String path, String json) throws Exception {
        // Every POST authenticates as the UMS with TestPki's TLS context and returns the body as a
        // string. The status is not checked here, so tests can assert on refusals.
        return client(TestPki.sslContext()).send(usgRequest(path, UMS, "password").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String configuration(Ws1StandInServer ws1, String clientId, String secret) {
        // The JSON is built by concatenation with no escaping, so ids and secrets must not contain
        // quotes. The device gateway, yats and awcm URLs all point at the same server, and
        // originApplicationId app-1 is the application id that the DSM_SYNC message below is
        // addressed to.
        return "{\"ws1Activated\":true,\"deviceGatewayUrl\":\"" + ws1.url() + "\",\"yatsUrl\":\"" + ws1.url() + "\",\"clientId\":\"" + clientId + "\","
                + "\"clientSecret\":\"" + secret + "\",\"awcmUrl\":\"" + ws1.url() + "\",\"originApplicationId\":\"app-1\"}";
    }

    private static String configuration(String secret) {
        // Only the secret varies, against the shared server and client-1.
        return configuration(WS1, "client-1", secret);
    }

    /** The WS1 flag of the status that the UMS gets; only a UMS with these features gets one. */
    private static String ws1Connected(TestStomp ums) throws Exception {
        // An empty status request; the answer is read from the "status" queue. Because asText is
        // used, a status without the flag yields "" rather than failing.
        ums.send("/ums/status", null, MessageSubType.STATUS, "{}");
        return MAPPER.readTree(ums.next("status").json()).path("ws1Connected").asText();
    }

    private String enroll(String udid) throws Exception {
        // The udid doubles as the device name. The call must answer 200, and the WS1 uuid is read
        // from the body.
        HttpResponse<String> enrolled = post("/ws1/enroll", "{\"udid\":\"" + udid + "\",\"device_name\":\"" + udid + "\",\"ownership_type\":\"CORPORATE_DEDICATED\"}");
        assertThat(enrolled.statusCode()).isEqualTo(200);
        return MAPPER.readTree(enrolled.body()).path("uuid").asText();
    }

    private static JsonNode reboot(String actionUuid) throws Exception {
        // A REBOOT admin action with zero delay and the given uuid, in the form that addAction
        // queues on the server.
        return MAPPER.readTree("{\"uuid\":\"" + actionUuid + "\",\"resource_uuid\":\"res-1\",\"action_category\":\"ADMIN_ACTION\","
                + "\"action\":\"REBOOT\",\"context\":\"DEVICE\",\"properties\":{\"delay\":\"0\"}}");
    }

    /** The WS1 command behind the next ws1-command that the UMS gets, fetched as the UMS. */
    private WS1Command nextCommand(TestStomp ums) throws Exception {
        // The message does not carry the command itself, only tempFileDownloadUrl.
        String url = MAPPER.readTree(ums.next("ws1-command").json()).path("tempFileDownloadUrl").asText();
        // usgRequest takes paths relative to USG, as in post("/ws1/enroll"), so the USG prefix is
        // cut off. For example, a URL path of USG + "/x/y" becomes "/x/y".
        String path = URI.create(url).getPath().substring(USG.length());
        // The download uses the same UMS credentials and TLS context as the REST calls.
        byte[] bytes = client(TestPki.sslContext()).send(usgRequest(path, UMS, "password").GET().build(), HttpResponse.BodyHandlers.ofByteArray()).body();
        return JsonUtils.byteArrayToObject(bytes, WS1Command.class);
    }

    @BeforeEach
    void configure() throws Exception {
        // Runs before each test, so the gateway points at the shared server with the right secret
        // even after an earlier test posted a wrong one. The answer is not checked.
        post("/ws1/config", configuration("secret-1"));
    }

    @Test
    void configurationConnectsAndAWrongSecretIsRefused() throws Exception {
        try (TestStomp ums = TestStomp.connect(port, UMS, "password")) {
            // The UMS declares these features; per ws1Connected's rule, only such a UMS receives a
            // status at all.
            ums.send("/ums/configuration", null, MessageSubType.CONFIGURATION,
                    "{\"umsSupportedFeatures\":[\"IGNORE_UNKOWN_JSON_PROPERTIES\",\"UPLOAD_USERS_VIA_REST\",\"LIMIT_MAX_ICG_CONNECTIONS\"]}");
            // With a wrong secret the config call answers connected false, and the next status
            // reports the flag as "false".
            assertThat(post("/ws1/config", configuration("wrong")).body()).isEqualTo("{\"connected\":false}");
            assertThat(ws1Connected(ums)).isEqualTo("false");
            // Posting the right secret again brings both the answer and the status flag back to
            // true.
            assertThat(post("/ws1/config", configuration("secret-1")).body()).isEqualTo("{\"connected\":true}");
            assertThat(ws1Connected(ums)).isEqualTo("true");
        }
        // The connection test is run after the STOMP session has closed. A wrong secret yields 401
        // with AUTHENTICATION_ERROR in the body.
        HttpResponse<String> tested = post("/ws1/configtestconnection", configuration("wrong"));
        assertThat(tested.statusCode()).isEqualTo(401);
        assertThat(tested.body()).contains("AUTHENTICATION_ERROR");
        // A second server with other credentials, closed when the try ends. The connection test
        // succeeds against the server and credentials named in the posted body.
        try (Ws1StandInServer other = new Ws1StandInServer(0, "client-2", "secret-2")) {
            assertThat(post("/ws1/configtestconnection", configuration(other, "client-2", "secret-2")).statusCode()).isEqualTo(200);
        }
        // Enrolling must still answer 200 after the failed test and after testing against the
        // now-closed second server.
        enroll("udid-1");
    }

    @Test
    void devicesAreEnrolledDescribedAndUnenrolled() throws Exception {
        String uuid = enroll("udid-2");
        assertThat(WS1.device(uuid).path("udid").asText()).isEqualTo("udid-2");

        // One entry pairs the device uuid with thin client details. The answer names the uuid with
        // an OK, and the server records the sample under that uuid.
        HttpResponse<String> details = post("/ws1/device/details", "{\"detailsAndUuids\":[{\"uuid\":\"" + uuid
                + "\",\"thinClientDetailsDto\":{\"device_type\":\"thinclient\"}}]}");
        assertThat(details.body()).contains(uuid, "OK");
        assertThat(WS1.samples(uuid).path("device_type").asText()).isEqualTo("thinclient");

        // The unenroll body is the bare uuid, not JSON. Afterwards the server no longer knows the
        // device.
        assertThat(post("/ws1/unenroll", uuid).statusCode()).isEqualTo(200);
        assertThat(WS1.device(uuid)).isNull();
    }

    @Test
    void pendingActionsBecomeCommandsForTheUms() throws Exception {
        String uuid = enroll("udid-3");
        // The action is queued on the server before the UMS connects; it stays pending until the
        // commands call below fetches it.
        WS1.addAction(uuid, reboot("action-3"));
        try (TestStomp ums = TestStomp.connect(port, UMS, "password")) {
            // Asking for the device's commands turns the pending action into a ws1-command for the
            // UMS. Once the action is handed over, the server marks it IN_PROGRESS.
            assertThat(post("/ws1/commands", "{\"deviceUuids\":[\"" + uuid + "\"]}").statusCode()).isEqualTo(200);
            WS1Command command = nextCommand(ums);
            assertThat(command.getCommandUUID()).isEqualTo("action-3");
            assertThat(command.getCommandType().name()).isEqualTo("REBOOT");
            assertThat(WS1.actionState("action-3")).isEqualTo("IN_PROGRESS");
        }
        // The execution status is posted after the UMS has disconnected, and PROCESSED is passed
        // on to the server's action.
        assertThat(post("/ws1/executionstatus", "{\"uuid\":\"" + uuid + "\",\"command_uuid\":\"action-3\",\"status\":\"PROCESSED\"}").statusCode()).isEqualTo(200);
        assertThat(WS1.actionState("action-3")).isEqualTo("PROCESSED");

        // A device profile with one settings payload. The profile call must return its uuid and
        // its setting key; access_token "t" is arbitrary.
        WS1.addProfile(MAPPER.readTree("{\"name\":\"ssh\",\"uuid\":\"profile-3\",\"unique_key\":\"key-3\",\"version\":1,\"configuration_type\":\"device\","
                + "\"payloads\":[{\"PayloadType\":\"settings\",\"PayloadName\":\"ssh\",\"network.ssh_server.enabled\":\"True\"}]}"));
        HttpResponse<String> profiles = post("/ws1/profile", "{\"deviceUuid\":\"" + uuid + "\",\"requestDto\":{\"profile_uuids\":[\"profile-3\"],\"access_token\":\"t\"}}");
        assertThat(profiles.statusCode()).isEqualTo(200);
        assertThat(profiles.body()).contains("profile-3", "network.ssh_server.enabled");
    }

    @Test
    void dsmSyncMessageRunsTheCommandFlow() throws Exception {
        String uuid = enroll("udid-4");
        WS1.addAction(uuid, reboot("action-4"));
        try (TestStomp ums = TestStomp.connect(port, UMS, "password")) {
            // The message is queued on the server addressed to usg-gateway-1 and app-1. Its
            // payload is a JSON string nested inside the JSON, hence the escaped quotes, holding a
            // DSM_SYNC for the device. Picking it up must lead to the same command delivery as
            // /ws1/commands.
            WS1.addMessage(MAPPER.readTree("{\"messageid\":\"m-4\",\"type\":1,\"originuuid\":\"ws1\",\"destinationuuid\":\"usg-gateway-1\","
                    + "\"destinationapplicationid\":\"app-1\",\"payload\":\"{\\\"Command\\\":\\\"DSM_SYNC\\\",\\\"Devices\\\":[\\\"" + uuid + "\\\"]}\"}"));
            assertThat(nextCommand(ums).getCommandUUID()).isEqualTo("action-4");
        }
    }

    @Test
    void testEndpointsAnswer() throws Exception {
        try (TestStomp ums = TestStomp.connect(port, UMS, "password")) {
            // device-5 was never enrolled, yet the sync command is built from the posted uuid
            // alone.
            assertThat(post("/ws1/testSyncCommand", "{\"device_uuid\":\"device-5\"}").statusCode()).isEqualTo(200);
            WS1Command sync = nextCommand(ums);
            assertThat(sync.getCommandType().name()).isEqualTo("DEVICE_SYNC");
            assertThat(sync.getDeviceUuid()).isEqualTo("device-5");
        }
        // The test profile call answers with a fixed profile that includes a touchscreen setting,
        // with no UMS connected.
        assertThat(post("/ws1/testprofile", "{\"deviceUuid\":\"device-5\"}").body()).contains("touchscreen");
    }
}
