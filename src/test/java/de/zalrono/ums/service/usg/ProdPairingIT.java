/*
 * Runs a gateway of its own under the prod profile on its own database, with a one-time password
 * set by argument. A UMS pairs with that password, signs in with the account it gets back, and
 * opens its management websocket with that name's certificate. A second gateway on the same
 * database must refuse the same password for a new name.
 */
package de.zalrono.ums.service.usg;

import static org.assertj.core.api.Assertions.assertThat;

import de.zalrono.libs.icg.data.UsgManagementCommand;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Under prod, on an empty database, a UMS pairs once with the one-time password of the setting,
 * opens its management websocket, and the password stays consumed after a restart.
 */
class ProdPairingIT {

    private static final String OTP = "prod-otp-1";
    /**
     * The same arguments for both runs, so the restart sees the database left by the first run.
     */
    private static final String[] ARGS = GatewayTestBase.args("prod", "prod-db", "--usg.ums-one-time-password=" + OTP);

    /**
     * Every call sends the Basic credentials together with the oneTimePassword and
     * providedUmsUserName headers, including the server-status call, where the name is empty.
     */
    private static HttpResponse<String> get(int port, String path, String user, String password, String umsName) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("https://localhost:" + port + GatewayTestBase.USG + path))
                .header("Authorization", GatewayTestBase.basic(user, password))
                .header("oneTimePassword", OTP).header("providedUmsUserName", umsName).GET().build();
        return HttpClient.newBuilder().sslContext(TestPki.sslContext()).build().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void oneTimePasswordPairsOnce() throws Exception {
        try (ConfigurableApplicationContext gateway = SpringApplication.run(UsgGatewayApplication.class, ARGS)) {
            int port = GatewayTestBase.port(gateway);
            // Pairs with the one-time password as both user and password; the answer holds the new
            // account's user name and password.
            HttpResponse<String> paired = get(port, "/first-authentication-ums", OTP, OTP, "prod-ums");
            assertThat(paired.statusCode()).isEqualTo(200);
            assertThat(paired.body()).contains("\"userName\":\"prod-ums\"");
            // Pulls out the password value; if the body has none, replaceAll leaves it unchanged
            // and the login below fails.
            String password = paired.body().replaceAll(".*\"password\":\"([^\"]+)\".*", "$1");
            assertThat(get(port, "/server-status", "prod-ums", password, "").statusCode()).isEqualTo(200);
            URI management = URI.create("wss://localhost:" + port + "/icg/management/ws-connect");
            // The management websocket accepts the name just paired, shown by the first
            // GETREVOKEDCERTFINGERPRINTS arriving; the connection is held open a second longer
            // before it closes.
            try (TestUms ums = TestUms.connect(management, TestPki.sslContext("prod-ums", true))) {
                assertThat(ums.await(UsgManagementCommand.GETREVOKEDCERTFINGERPRINTS, 10)).isNotNull();
                Thread.sleep(1000);
            }
        }
        try (ConfigurableApplicationContext restarted = SpringApplication.run(UsgGatewayApplication.class, ARGS)) {
            // After the restart the same password, offered for a new name, must be answered with
            // 401.
            assertThat(get(GatewayTestBase.port(restarted), "/first-authentication-ums", OTP, OTP, "prod-ums-2").statusCode()).isEqualTo(401);
        }
    }
}
