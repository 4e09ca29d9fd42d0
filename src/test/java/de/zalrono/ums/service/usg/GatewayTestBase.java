/*
 * Starts one gateway for all subclasses on a random HTTPS port, and gives them the helpers that
 * build URIs, HTTP clients and Basic headers for it. Property overrides point the gateway at the
 * TestPki keystore, truststore and a file-based HSQLDB under TestPki.DIR, and shorten the timers
 * that tests wait on. Tests that need a gateway of their own, such as the IT classes, start one
 * with SpringApplication and reuse args and port, without going through the shared context.
 */
package de.zalrono.ums.service.usg;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Starts the whole gateway once for all tests (one context: its caches are JVM-wide), over HTTPS
 * with the certificates of {@link TestPki}, under the profile with the fixed test accounts.
 */
@SpringBootTest(classes = UsgGatewayApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("continuous_integration")
public abstract class GatewayTestBase {

    /**
     * Path prefix of the USG servlet, used by usgRequest and by the IT classes.
     */
    public static final String USG = UsgGatewayApplication.USG_SERVLET_PATH;
    /** The UMS process id that the fixed test accounts register. */
    public static final String UMS_ID = "test-ums-user";

    /**
     * Set once the shared server is started; uri and wsUri depend on it, while the static helpers
     * work for any gateway.
     */
    @LocalServerPort
    protected int port;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        // These overrides apply only to the shared context; gateways started by tests get the same
        // kind of settings through args.
        registry.add("spring.ssl.bundle.jks.usg.keystore.location", () -> "file:" + TestPki.DIR.resolve("keystore.p12"));
        registry.add("spring.ssl.bundle.jks.usg.truststore.location", () -> "file:" + TestPki.DIR.resolve("truststore.p12"));
        // A file database, so its contents stay on disk under TestPki.DIR between gateway runs.
        registry.add("icg.db.jdbc.url", () -> "jdbc:hsqldb:file:" + TestPki.DIR.resolve("db/usg"));
        // Short settings so tests wait briefly: the disconnect delay bounds how long a device
        // stays connected after the UMS leaves, and the other two govern how often connection
        // states and log messages reach the UMS.
        registry.add("usg.module.management.device-disconnect-delay-after-ums-disconnect", () -> "2");
        registry.add("igel.device-interface.tcconnectionstate.timer-delay", () -> "1");
        registry.add("igel.unifiedlogging.enabled", () -> "true");
        registry.add("igel.unifiedlogging.logmessage-send-interval", () -> "1");
        registry.add("setup.config.ws1.enabled", () -> "true");
    }

    /** The arguments of a gateway that a test starts itself: the test certificates, its own database. */
    static String[] args(String profile, String database, String... more) {
        // Fixed arguments come first and extras are appended; server.port=0 lets the server pick a
        // free port, read back by port(), and each database name gets its own directory, for
        // example "restart-db" becomes TestPki.DIR/restart-db/usg.
        return Stream.concat(Stream.of("--spring.profiles.active=" + profile, "--server.port=0",
                "--spring.ssl.bundle.jks.usg.keystore.location=file:" + TestPki.DIR.resolve("keystore.p12"),
                "--spring.ssl.bundle.jks.usg.truststore.location=file:" + TestPki.DIR.resolve("truststore.p12"),
                "--icg.db.jdbc.url=jdbc:hsqldb:file:" + TestPki.DIR.resolve(database + "/usg")), Stream.of(more)).toArray(String[]::new);
    }

    /** The port of a gateway that a test started itself. */
    static int port(ConfigurableApplicationContext gateway) {
        // The environment holds local.server.port only once the web server has started; without it
        // parseInt fails.
        return Integer.parseInt(gateway.getEnvironment().getProperty("local.server.port"));
    }

    protected URI uri(String path) {
        return URI.create("https://localhost:" + port + path);
    }

    protected URI wsUri(String path) {
        return URI.create("wss://localhost:" + port + path);
    }

    /**
     * A new client per call; the SSLContext decides which client certificate is presented and
     * which server certificates are trusted, and connecting may take up to 10 seconds.
     */
    protected static HttpClient client(SSLContext sslContext) {
        return HttpClient.newBuilder().sslContext(sslContext).connectTimeout(Duration.ofSeconds(10)).build();
    }

    protected static String basic(String user, String password) {
        // For example, basic("a", "b") encodes "a:b" and gives "Basic YTpi".
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** A request to the USG servlet as the given user. */
    protected HttpRequest.Builder usgRequest(String path, String user, String password) {
        // The path is placed after the USG prefix, and each request may take up to 30 seconds.
        return HttpRequest.newBuilder(uri(USG + path)).header("Authorization", basic(user, password)).timeout(Duration.ofSeconds(30));
    }

    protected HttpResponse<String> usgGet(String path, String user, String password) throws Exception {
        // Uses a context with no client certificate, so only the Basic credentials identify the
        // caller.
        return client(TestPki.sslContext()).send(usgRequest(path, user, password).GET().build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A GET with a client certificate. */
    protected HttpResponse<String> get(SSLContext identity, String path) throws Exception {
        // Allows 90 seconds, longer than the other helpers, for calls such as the connector poll.
        return client(identity).send(HttpRequest.newBuilder(uri(path)).timeout(Duration.ofSeconds(90)).GET().build(),
                HttpResponse.BodyHandlers.ofString());
    }
}
