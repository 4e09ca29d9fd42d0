package de.zalrono.ums.service.usg;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class StartupTest extends GatewayTestBase {

    @Test
    void allThreeContextsServe() throws Exception {
        HttpResponse<String> status = usgGet("/server-status", "test-ums-user", "password");
        assertThat(status.statusCode()).isEqualTo(200);
        assertThat(status.body()).contains("startUpTime");

        HttpResponse<String> connections = get(TestPki.sslContext(UMS_ID, true), "/icg/management/connectionstate");
        assertThat(connections.statusCode()).isEqualTo(200);
        assertThat(connections.body()).startsWith("[");
    }
}
