/*
 * Uploads a multipart file to a first gateway instance, closes it, then starts a second one with
 * the same arguments and so the same database, and downloads the file there. Between start and
 * download, the UMS must send an allow_file message over STOMP, since only then is the download
 * tried.
 */
package de.zalrono.ums.service.usg;

import static org.assertj.core.api.Assertions.assertThat;

import de.zalrono.ums.service.usg.usginterface.messages.MessageSubType;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Runs in a JVM of its own (the caches are JVM-wide): a transferred file is still there after the
 * program is stopped and started again on the same database.
 */
class FileTransferRestartIT {

    /**
     * Shared by both runs, so the second gateway opens the database directory "restart-db" written
     * by the first.
     */
    private static final String[] ARGS = GatewayTestBase.args("continuous_integration", "restart-db");

    /**
     * Request to the USG servlet with Basic credentials of the fixed test account; unlike
     * usgRequest, no timeout is set.
     */
    private static HttpRequest.Builder request(int port, String path) {
        return HttpRequest.newBuilder(URI.create("https://localhost:" + port + GatewayTestBase.USG + path))
                .header("Authorization", GatewayTestBase.basic("test-ums-user", "password"));
    }

    @Test
    void transferredFileSurvivesARestart() throws Exception {
        HttpClient client = HttpClient.newBuilder().sslContext(TestPki.sslContext()).build();
        String boundary = "restart-boundary";
        // Hand-built multipart body with CRLF line ends and a closing boundary followed by "--";
        // the boundary must match the one named in the Content-Type header.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f.txt\"\r\n\r\nkept bytes\r\n--" + boundary + "--\r\n";
        try (ConfigurableApplicationContext first = SpringApplication.run(UsgGatewayApplication.class, ARGS)) {
            int port = GatewayTestBase.port(first);
            // The upload carries an Md5-File-hash header and must be answered with 201.
            HttpResponse<String> uploaded = client.send(request(port, "/filetransfer/upload/ft-restart")
                    .header("Md5-File-hash", "md5-r").header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
            // Leaving this try closes the first context, so the file can only come back from what
            // was stored.
            assertThat(uploaded.statusCode()).isEqualTo(201);
        }
        try (ConfigurableApplicationContext second = SpringApplication.run(UsgGatewayApplication.class, ARGS)) {
            int port = GatewayTestBase.port(second);
            try (TestStomp ums = TestStomp.connect(port, "test-ums-user", "password")) {
                // The STOMP send has no reply, so the 500 ms sleep gives the gateway time to
                // process the allow_file message before the download.
                ums.send("/ums/file", null, MessageSubType.FILE, "{\"fileDtoId\":\"allow_file\",\"user\":\"test-ums-user\",\"fileId\":\"ft-restart\"}");
                Thread.sleep(500);
                HttpResponse<String> downloaded = client.send(request(port, "/filetransfer/download/ft-restart").GET().build(),
                        HttpResponse.BodyHandlers.ofString());
                // The download must return exactly the part content, without the multipart
                // framing.
                assertThat(downloaded.body()).isEqualTo("kept bytes");
            }
        }
    }
}
