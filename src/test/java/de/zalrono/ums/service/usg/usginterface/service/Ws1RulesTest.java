/*
 * Checks two WS1 rules. The first test reads a WS1Profile from JSON, maps it with
 * WS1ToUMSProfileMapper and compares the resulting DTO, as JSON text, with the expected static and
 * instance parameter lists. The second test runs WS1AuthenticationService against a local
 * Ws1StandInServer and checks when it reuses the token it got and when it fetches a new one. The
 * two tests share only the ObjectMapper.
 */
package de.zalrono.ums.service.usg.usginterface.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.zalrono.ums.service.usg.usginterface.dto.ws1.profiles.WS1Profile;
import de.zalrono.ums.service.usg.usginterface.service.data.WS1AuthenticationToken;
import de.zalrono.ums.service.usg.usginterface.utils.WS1ToUMSProfileMapper;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

import stubs.ws1.Ws1StandInServer;

/**
 * WS1 rules: how a profile's payloads map to the UMS's static and instance parameters, and when
 * the cached token is used again.
 */
class Ws1RulesTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void profilePayloadsMapToStaticAndInstanceParameters() throws Exception {
        // Accounts% holds a string whose content is a JSON array, hence the escaped quotes, while
        // Users% holds a real JSON array. The expected lists below show that the two forms are
        // mapped differently.
        WS1Profile profile = MAPPER.readValue("{\"uuid\":\"p-1\",\"name\":\"users\",\"version\":2,\"payloads\":["
                + "{\"PayloadType\":\"settings\",\"a\":\"1\",\"Accounts%\":\"[{\\\"User\\\":\\\"u1\\\"},{\\\"User\\\":\\\"u2\\\"}]\"},"
                + "{\"FixInstanceId\":3,\"b\":\"2\",\"Users%\":[{\"Name%\":\"n\"}]}]}", WS1Profile.class);
        // The DTO is turned into a Jackson tree, so the names compared below (instance_id,
        // instanceparameter) are the names the DTO serialises to. Comparing toString output also
        // fixes the order of fields and elements, so reordering them in the DTO or the mapper
        // fails this test.
        JsonNode mapped = MAPPER.valueToTree(WS1ToUMSProfileMapper.createDtoFrom(profile));

        // PayloadType does not appear in either list. The plain fields a and b become static
        // parameters with instance_id -1, b included even though its payload has FixInstanceId 3.
        // The entry inside the Users% array becomes a static parameter carrying instance_id 3.
        assertThat(mapped.path("staticParameterList").toString()).isEqualTo("[{\"name\":\"a\",\"value\":\"1\",\"instance_id\":-1},"
                + "{\"name\":\"b\",\"value\":\"2\",\"instance_id\":-1},{\"name\":\"Name%\",\"value\":\"n\",\"instance_id\":3}]");
        // The Accounts% string, once parsed, has two elements, and each element gives its own
        // entry under the same key: u1 and u2, each with instance_id -1.
        assertThat(mapped.path("instanceParameterList").toString()).isEqualTo("[{\"key\":\"Accounts%\",\"instanceparameter\":"
                + "[{\"name\":\"User\",\"value\":\"u1\",\"instance_id\":-1}]},{\"key\":\"Accounts%\",\"instanceparameter\":"
                + "[{\"name\":\"User\",\"value\":\"u2\",\"instance_id\":-1}]}]");
    }

    @Test
    void tokenIsUsedAgainUntilAMinuteBeforeItExpires() throws Exception {
        WS1AuthenticationService authentication = new WS1AuthenticationService();
        // Port 0 lets the system pick a free port, and url() reads back the port actually bound.
        try (Ws1StandInServer ws1 = new Ws1StandInServer(0, "client-1", "secret-1")) {
            authentication.initAuthenticationService(ws1.url(), "client-1", "secret-1");
            WS1AuthenticationToken first = authentication.getAuthenticationToken();
            // A second call within the token's lifetime returns the very same object, so the
            // setter below changes the token the service has cached.
            assertThat(authentication.getAuthenticationToken()).isSameAs(first);

            // Fifty-nine seconds left falls inside the final minute, so the next call must not
            // reuse this token.
            first.setExpireDateTime(LocalDateTime.now().plusSeconds(59));
            WS1AuthenticationToken renewed = authentication.getAuthenticationToken();
            // The server issues a random access token on every request, so a differing value
            // proves that a new request was made.
            assertThat(renewed.getAccessToken()).isNotEqualTo(first.getAccessToken());
        }
        // After the server is closed, initialising again with a null base URL leaves the service
        // with no token: it gives null rather than the token cached earlier.
        authentication.initAuthenticationService(null, "client-1", "secret-1");
        assertThat(authentication.getAuthenticationToken()).isNull();
    }
}
