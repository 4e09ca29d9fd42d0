/*
 * Integration tests against the gateway set up by GatewayTestBase. The tests act as UMS and
 * devices through TestStomp sessions and send plain HTTPS requests with Basic credentials. Each
 * test opens its sessions in try-with-resources, so they are closed even when an assertion fails.
 * Several tests start an HTTP request asynchronously and only then send the UMS answer over STOMP,
 * because the request completes only after that answer. The gateway's configuration, users and
 * stored files are shared across tests, so the test that lowers the connection limit raises it
 * again in finally.
 */
package de.zalrono.ums.service.usg;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.zalrono.ums.service.usg.usginterface.messages.MessageSubType;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Jobs of the USG interface (U1-U10): this test plays the UMS and the devices over STOMP and REST.
 */
class UsgInterfaceTest extends GatewayTestBase {

    /**
     * All users log in with the shared PASSWORD; OTHER_DEVICE stays unconnected in the relay test
     * and is not a permitted user of the temp file.
     */
    private static final String UMS = "test-ums-user";
    private static final String DEVICE = "test-tc-user";
    private static final String OTHER_DEVICE = "test-tc-user-only-connection";
    private static final String PASSWORD = "password";
    /**
     * Feature list sent with each configuration message; tests append the limit field to it.
     */
    private static final String FEATURES = "\"umsSupportedFeatures\":[\"IGNORE_UNKOWN_JSON_PROPERTIES\",\"UPLOAD_USERS_VIA_REST\",\"LIMIT_MAX_ICG_CONNECTIONS\"]";

    @Autowired
    private SessionRegistry sessionRegistry;

    private TestStomp stomp(String user) throws Exception {
        return TestStomp.connect(port, user, PASSWORD);
    }

    private HttpResponse<String> send(HttpRequest request) throws Exception {
        // The client trusts the test CA and presents no certificate, so authentication depends
        // only on the request headers.
        return client(TestPki.sslContext()).send(request, HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<byte[]> download(String path, String user) throws Exception {
        // A GET with the user's Basic credentials; the body is kept as bytes so that zip archives
        // stay intact.
        return client(TestPki.sslContext()).send(usgRequest(path, user, PASSWORD).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** A multipart form with one part "file". */
    private HttpRequest.Builder upload(String path, String content) {
        String boundary = "usg-test-boundary";
        // The body is built by hand: one part, then the closing boundary ending in --, with CRLF
        // line ends as multipart requires.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"test.txt\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
        // Always sent as the UMS user.
        return usgRequest(path, UMS, PASSWORD).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body));
    }

    private static void await(Supplier<Boolean> condition) throws InterruptedException {
        // Polls every 200 ms for up to 15 s, then asserts once more, so a condition that never
        // became true fails the test.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.get() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertThat(condition.get()).isTrue();
    }

    private int status(String user, String password) {
        try {
            // Wraps checked exceptions so that the method fits inside a Supplier lambda for await.
            return usgGet("/server-status", user, password).statusCode();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void commandsAreRelayedBetweenUmsAndDevice() throws Exception {
        // The UMS addresses the device by its user name as recipient.
        try (TestStomp ums = stomp(UMS); TestStomp device = stomp(DEVICE)) {
            ums.send("/ums/command", DEVICE, MessageSubType.COMMAND, "{\"commandId\":\"c-1\",\"commandName\":\"reboot\"}");
            // The device receives it under the endpoint command and is matched by the command id
            // c-1.
            assertThat(device.next("command", "c-1")).isNotNull();
            device.send("/thinclient/command", UMS, MessageSubType.COMMAND, "{\"commandId\":\"c-1\",\"commandName\":\"reboot\",\"jsonData\":\"done\"}");
            assertThat(ums.next("command", "done")).isNotNull();

            ums.send("/ums/command", OTHER_DEVICE, MessageSubType.COMMAND, "{\"commandId\":\"c-2\",\"commandName\":\"reboot\"}");
            // A command to a recipient without a session comes back to the UMS as
            // command-icg-canceled, with the reason in response.
            assertThat(ums.next("command-icg-canceled", "c-2").json()).contains("\"response\":\"Client not connected\"");

            ums.close();
            // Waits for the disconnect, then 1 s more, so the gateway has seen the UMS leave
            // before the device sends.
            await(() -> !ums.isConnected());
            Thread.sleep(1000);
            device.send("/thinclient/command", UMS, MessageSubType.COMMAND, "{\"commandId\":\"c-3\",\"commandName\":\"reboot\"}");
            // With no UMS connected, the device gets an error notification instead of a relay.
            assertThat(device.next("error", "no UMS connected")).isNotNull();
        }
    }

    @Test
    void configurationSetsTheLimitReportedInTheStatus() throws Exception {
        try (TestStomp ums = stomp(UMS)) {
            // Configuration is sent before status, so the status reply carries the limit of 50
            // just set.
            ums.send("/ums/configuration", null, MessageSubType.CONFIGURATION, "{" + FEATURES + ",\"maxIcgConnectionsLimit\":50}");
            ums.send("/ums/status", null, MessageSubType.STATUS, "{}");
            // Waits for the status that contains limitMaxConnections and skips any other status.
            JsonNode status = new ObjectMapper().readTree(ums.next("status", "\"limitMaxConnections\"").json());
            assertThat(status.path("limitMaxConnections").asInt()).isEqualTo(50);
            assertThat(status.path("processId").asText()).isEqualTo("usg-gateway-1");
        }
    }

    @Test
    void userAdministrationChangesWhoCanLogIn() throws Exception {
        try (TestStomp ums = stomp(UMS); TestStomp device = stomp(DEVICE)) {
            ums.send("/ums/user", null, MessageSubType.USER_ADMIN, "{\"commandId\":\"UPLOAD_USERS\",\"userCredentialsAuthorities\":"
                    + "[{\"userName\":\"uploaded-tc\",\"password\":\"secret\",\"authoritiesAsString\":[\"ROLE_THIN_CLIENT\",\"ROLE_CONFIRMED_USER\"]}]}");
            // Logins are checked over /server-status: 200 once the upload has taken effect, and
            // 401 after the removal.
            await(() -> status("uploaded-tc", "secret") == 200);
            ums.send("/ums/user", null, MessageSubType.USER_ADMIN, "{\"commandId\":\"REMOVE_USERS\",\"usernames\":[\"uploaded-tc\"]}");
            await(() -> status("uploaded-tc", "secret") == 401);

            // LOGOUT_USERS must end the device's STOMP session, which shows through isConnected.
            ums.send("/ums/user", null, MessageSubType.USER_ADMIN, "{\"commandId\":\"LOGOUT_USERS\",\"userNames\":[\"" + DEVICE + "\"]}");
            await(() -> !device.isConnected());
        }
    }

    @Test
    void logoutEndsTheSessionsOfTheSender() throws Exception {
        String user = "test-tc-user-open-close-connection";
        // Logs in over plain HTTP first and keeps that session cookie for the check after the
        // logout.
        HttpResponse<String> loggedIn = usgGet("/server-status", user, PASSWORD);
        // Keeps only the name=value part before the first ";".
        String cookie = loggedIn.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        try (TestStomp ums = stomp(UMS); TestStomp device = stomp(user)) {
            assertThat(sessionsOf(user)).isPositive();
            // A logout from the device's STOMP session must end all sessions of that user,
            // including the HTTP one.
            device.send("/thinclient/logout", "usg-user", MessageSubType.LOGOUT, "{}");
            await(() -> sessionsOf(user) == 0);
        }
        HttpRequest withCookie = HttpRequest.newBuilder(uri(USG + "/server-status")).header("Cookie", cookie).GET().build();
        // The old cookie must no longer yield the status body, whose startUpTime appears only when
        // authenticated.
        assertThat(send(withCookie).body()).doesNotContain("startUpTime");
    }

    private long sessionsOf(String user) {
        // Sums the non-expired sessions (false) over every principal whose UserDetails user name
        // matches.
        return sessionRegistry.getAllPrincipals().stream().filter(principal -> principal instanceof UserDetails details && details.getUsername().equals(user))
                .mapToLong(principal -> sessionRegistry.getAllSessions(principal, false).size()).sum();
    }

    @Test
    void filesAreTransferredWithTheUmsPermission() throws Exception {
        try (TestStomp ums = stomp(UMS)) {
            // Uploads as UMS with an MD5 header; the list then maps id ft-1 to that hash.
            assertThat(send(upload("/filetransfer/upload/ft-1", "file content").header("Md5-File-hash", "md5-1").build()).statusCode()).isEqualTo(201);
            assertThat(usgGet("/filetransfer/list", UMS, PASSWORD).body()).contains("\"ft-1\":\"md5-1\"");

            // allow_file gives DEVICE access to ft-1; the 500 ms pause lets the gateway apply it
            // before the download.
            ums.send("/ums/file", null, MessageSubType.FILE, "{\"fileDtoId\":\"allow_file\",\"user\":\"" + DEVICE + "\",\"fileId\":\"ft-1\"}");
            Thread.sleep(500);
            assertThat(download("/filetransfer/download/ft-1", DEVICE).body()).asString(StandardCharsets.UTF_8).isEqualTo("file content");

            // Started asynchronously, because this download completes only after the UMS answers
            // the permission check below.
            CompletableFuture<HttpResponse<byte[]>> asked = client(TestPki.sslContext())
                    .sendAsync(usgRequest("/filetransfer/download/ft-1", DEVICE, PASSWORD).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
            answerPermissionCheck(ums, DEVICE, true);
            assertThat(asked.get(20, TimeUnit.SECONDS).body()).asString(StandardCharsets.UTF_8).isEqualTo("file content");

            // A delete by the device also waits for a permission check; a refusal gives 403.
            CompletableFuture<HttpResponse<String>> refused = client(TestPki.sslContext())
                    .sendAsync(usgRequest("/filetransfer/delete/ft-1", DEVICE, PASSWORD).DELETE().build(), HttpResponse.BodyHandlers.ofString());
            answerPermissionCheck(ums, DEVICE, false);
            assertThat(refused.get(20, TimeUnit.SECONDS).statusCode()).isEqualTo(403);
            // The UMS deletes without any check, and afterwards a download gets 404.
            assertThat(send(usgRequest("/filetransfer/delete/ft-1", UMS, PASSWORD).DELETE().build()).statusCode()).isEqualTo(200);
            assertThat(download("/filetransfer/download/ft-1", DEVICE).statusCode()).isEqualTo(404);
        }
    }

    /** Answers the UMS's next file_permission_check for the user on file ft-1. */
    private static void answerPermissionCheck(TestStomp ums, String user, boolean allowed) throws Exception {
        String check = ums.next("file", "file_permission_check").json();
        // The greedy leading .* captures the last "id" value: for {"id":"a","x":{"id":"b"}} the
        // result is b.
        String id = check.replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        ums.send("/ums/file", null, MessageSubType.FILE, "{\"fileDtoId\":\"file_permission_check\",\"id\":\"" + id
                + "\",\"user\":\"" + user + "\",\"fileId\":\"ft-1\",\"allowed\":" + allowed + "}");
    }

    @Test
    void tempFilesAreForPermittedUsersOnly() throws Exception {
        // permitted-users is a JSON array of user names, so only DEVICE may download.
        HttpResponse<String> uploaded = send(upload("/tempfile/upload", "temp content").header("permitted-users", "[\"" + DEVICE + "\"]").build());
        assertThat(uploaded.statusCode()).isEqualTo(201);
        // Location is absolute; its path without the USG prefix is the form the helpers expect.
        String path = URI.create(uploaded.headers().firstValue("Location").orElseThrow()).getPath().substring(USG.length());
        assertThat(path).startsWith("/tempfile/download/");
        assertThat(download(path, DEVICE).body()).asString(StandardCharsets.UTF_8).isEqualTo("temp content");
        assertThat(download(path, OTHER_DEVICE).statusCode()).isEqualTo(403);
    }

    @Test
    void logFilesAreZipped() throws Exception {
        // Downloads index 0 as UMS and collects the zip entry names to check that usg.log is among
        // them.
        HttpResponse<byte[]> zip = download("/logfile/download/0", UMS);
        assertThat(zip.statusCode()).isEqualTo(200);
        List<String> names = new ArrayList<>();
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
            for (ZipEntry entry = entries.getNextEntry(); entry != null; entry = entries.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        assertThat(names).contains("usg.log");

        // Places a second usg.log under logs/old, relative to the working directory; with two
        // files of that name the download must give 404, and the file is removed in finally.
        Path sameName = Files.createDirectories(Path.of("logs", "old")).resolve("usg.log");
        Files.writeString(sameName, "older log");
        try {
            assertThat(download("/logfile/download/0", UMS).statusCode()).isEqualTo(404);
        } finally {
            Files.delete(sameName);
        }
    }

    @Test
    void healthEndpointsAnswer() throws Exception {
        assertThat(usgGet("/server-status", UMS, PASSWORD).body()).contains("startUpTime");
        assertThat(usgGet("/check-status", UMS, PASSWORD).body()).contains("\"status\"");
        // The supported features must include at least these two.
        assertThat(usgGet("/supportedfeatures", UMS, PASSWORD).body()).contains("CLIENT_AUTH", "WS1_CONNECT");
    }

    @Test
    void umsFirstAuthenticationTradesTheOneTimePasswordForCredentials() throws Exception {
        // The one-time password serves as both Basic user and password, and is also sent in the
        // oneTimePassword header.
        String otp = "test-ums-one-time-password-1";
        HttpResponse<String> credentials = send(usgRequest("/first-authentication-ums", otp, otp)
                .header("oneTimePassword", otp).header("providedUmsUserName", "ums-7").GET().build());
        assertThat(credentials.statusCode()).isEqualTo(200);
        // Pulls the issued password out of the JSON body with a regex.
        String password = credentials.body().replaceAll(".*\"password\":\"([^\"]+)\".*", "$1");
        assertThat(credentials.body()).contains("\"userName\":\"ums-7\"", "\"usgId\":\"usg-gateway-1\"");
        assertThat(status("ums-7", password)).isEqualTo(200);
        // The one-time password stops working once it has been used.
        assertThat(status(otp, otp)).isEqualTo(401);
    }

    @Test
    void deviceFirstAuthenticationIsAnsweredByTheUms() throws Exception {
        try (TestStomp ums = stomp(UMS)) {
            // Sent asynchronously, because the response waits for the UMS, which must first read
            // the first-auth notification.
            CompletableFuture<HttpResponse<String>> answered = client(TestPki.sslContext()).sendAsync(usgRequest("/first-authentication-tc", "tcotp", "tcotp")
                    .header("oneTimePassword", "tcotp").header("providedDeviceId", "device-8").GET().build(), HttpResponse.BodyHandlers.ofString());
            assertThat(ums.next("first-auth", "device-8")).isNotNull();
            // The answer refers to the waiting request through its oneTimePassword, tcotp.
            ums.send("/ums/first-auth-response", "usg-user", MessageSubType.FIRST_AUTH_RESPONSE,
                    "{\"userName\":\"tc-8\",\"password\":\"pw-8\",\"authoritiesAsString\":[],\"oneTimePassword\":\"tcotp\"}");
            assertThat(answered.get(20, TimeUnit.SECONDS).body()).contains("\"userName\":\"tc-8\"", "\"password\":\"pw-8\"");
            assertThat(status("tc-8", "pw-8")).isEqualTo(200);

            // This one-time password is answered with 400 directly, without any UMS answer.
            String otp = "test-tc-one-time-password-1";
            assertThat(send(usgRequest("/first-authentication-tc", otp, otp).header("oneTimePassword", otp)
                    .header("providedDeviceId", "device-8b").GET().build()).statusCode()).isEqualTo(400);
        }
    }

    @Test
    void portForwardingIsInitializedAndRelayed() throws Exception {
        try (TestStomp ums = stomp(UMS); TestStomp device = stomp(DEVICE)) {
            // The UMS initializes a TCP tunnel for DEVICE with token tok-9, and the device
            // receives a portforwarding command that contains the token.
            HttpResponse<String> initialized = send(usgRequest("/initialize-portforwarding", UMS, PASSWORD).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("{\"protocol\":\"tcp\",\"token\":\"tok-9\",\"unitId\":\"" + DEVICE + "\"}")).build());
            assertThat(initialized.statusCode()).isEqualTo(200);
            assertThat(device.next("command", "portforwarding").json()).contains("tok-9");
        }
        // Both ends join the tunnel by token and ROLE: HOST for the device, CLIENT for the UMS.
        String tunnel = USG + "/portforwarding?TOKEN=tok-9&ROLE=";
        // Raw mode offers no subprotocol and collects frames whole, with Basic credentials in the
        // handshake.
        try (TestDevice host = TestDevice.connect(wsUri(tunnel + "HOST"), TestPki.sslContext(), true, basic(DEVICE, PASSWORD));
             TestDevice client = TestDevice.connect(wsUri(tunnel + "CLIENT"), TestPki.sslContext(), true, basic(UMS, PASSWORD))) {
            // Bytes pass through unchanged in both directions.
            client.sendRaw("to-host".getBytes(StandardCharsets.UTF_8));
            assertThat(host.frames.poll(10, TimeUnit.SECONDS)).asString(StandardCharsets.UTF_8).isEqualTo("to-host");
            host.sendRaw("to-client".getBytes(StandardCharsets.UTF_8));
            assertThat(client.frames.poll(10, TimeUnit.SECONDS)).asString(StandardCharsets.UTF_8).isEqualTo("to-client");
        }
    }

    @Test
    void devicesPastTheLimitAreRefused() throws Exception {
        try (TestStomp ums = stomp(UMS)) {
            // With a limit of 1 the first device fits, and the second handshake is answered 200
            // instead of an upgrade.
            ums.send("/ums/configuration", null, MessageSubType.CONFIGURATION, "{" + FEATURES + ",\"maxIcgConnectionsLimit\":1}");
            try (TestStomp device = stomp(DEVICE)) {
                assertThatThrownBy(() -> stomp(OTHER_DEVICE)).hasStackTraceContaining("[200] did not permit the HTTP upgrade");
            } finally {
                // The limit goes back to 1000 in finally, so later tests can still connect.
                ums.send("/ums/configuration", null, MessageSubType.CONFIGURATION, "{" + FEATURES + ",\"maxIcgConnectionsLimit\":1000}");
            }
        }
    }
}
