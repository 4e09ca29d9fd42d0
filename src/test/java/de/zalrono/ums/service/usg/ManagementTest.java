/*
 * Checks the management interface through the UMS websocket and HTTPS calls made with the UMS
 * certificate: that a reported UMS version is written to a file, that the connection state lists
 * the connected UMS only while it is connected, and that a job status is true only the first time
 * it is asked.
 */
package de.zalrono.ums.service.usg;

import static org.assertj.core.api.Assertions.assertThat;

import de.zalrono.libs.icg.data.UsgManagementCommand;
import de.zalrono.libs.icg.data.dto.UmsVersionDto;
import de.zalrono.libs.icg.data.dto.UsgManagementCommandDto;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

/**
 * Jobs of the management interface (M1-M3).
 */
class ManagementTest extends GatewayTestBase {

    private static final String MANAGEMENT = "/icg/management/ws-connect";

    @Test
    void umsVersionIsStored() throws Exception {
        // The file is expected in the parent of the working directory, and it is deleted first so
        // the wait below can't pass on a file from an earlier run.
        Path versionFile = Path.of(System.getProperty("user.dir")).getParent().resolve("last_connected_ums_version");
        Files.deleteIfExists(versionFile);
        try (TestUms ums = TestUms.connect(wsUri(MANAGEMENT), TestPki.sslContext(UMS_ID, true))) {
            ums.send(UsgManagementCommandDto.builder().createCommand(UsgManagementCommand.SENDUMSVERSION)
                    .attachJsonPayload(new UmsVersionDto("12.07.100")).build());
            // Polls every 100 ms for up to 10 seconds; the assertion after the loop reports the
            // content if the file is late or differs.
            long end = System.currentTimeMillis() + 10_000;
            while (!Files.exists(versionFile) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertThat(versionFile).hasContent("12.07.100");
        }
    }

    @Test
    void connectionStateListsTheConnectedUms() throws Exception {
        SSLContext identity = TestPki.sslContext(UMS_ID, true);
        // A substring match, so it depends on the field order and on no whitespace in the JSON the
        // gateway writes.
        String connected = "\"processId\":\"" + UMS_ID + "\",\"os11State\":\"DISCONNECTED\",\"os12State\":\"CONNECTED\"";
        try (TestUms ums = TestUms.connect(wsUri(MANAGEMENT), identity)) {
            assertThat(get(identity, "/icg/management/connectionstate").body()).contains(connected);
        }
        // Gives the gateway 500 ms to drop the closed UMS before the listing is read again.
        Thread.sleep(500);
        assertThat(get(identity, "/icg/management/connectionstate").body()).doesNotContain(connected);
    }

    @Test
    void jobStatusIsTrueOnlyTheFirstTime() throws Exception {
        // One request object is sent twice with the same jobId: the first call must answer "true"
        // and the repeat "false".
        HttpRequest request = HttpRequest.newBuilder(uri("/icg/management/jobstatus")).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"jobId\":\"job-1\",\"plannedExecutionTime\":1797000000000,\"umsProcessId\":\"" + UMS_ID + "\"}"))
                .build();
        SSLContext identity = TestPki.sslContext(UMS_ID, true);
        assertThat(client(identity).send(request, HttpResponse.BodyHandlers.ofString()).body()).isEqualTo("true");
        assertThat(client(identity).send(request, HttpResponse.BodyHandlers.ofString()).body()).isEqualTo("false");
    }
}
