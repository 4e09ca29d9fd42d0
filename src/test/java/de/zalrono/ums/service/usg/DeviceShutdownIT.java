/*
 * Starts a gateway of its own on a separate database, connects a UMS and then a device, and closes
 * the application context while both are still open, expecting the device's websocket to end with
 * close status 4444. The UMS is never closed, so that status can only come from the shutdown.
 */
package de.zalrono.ums.service.usg;

import static org.assertj.core.api.Assertions.assertThat;

import de.zalrono.libs.icg.data.UsgManagementCommand;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * D10 at shutdown, in a JVM of its own (the caches are JVM-wide): a connected device gets the
 * device connector's shutdown close status while the application shuts down.
 */
class DeviceShutdownIT {

    @Test
    void connectedDeviceGetsTheShutdownStatus() throws Exception {
        ConfigurableApplicationContext gateway = SpringApplication.run(UsgGatewayApplication.class,
                GatewayTestBase.args("continuous_integration", "shutdown-db"));
        String base = "wss://localhost:" + GatewayTestBase.port(gateway);
        // The UMS stays connected: the device is closed by the shutdown, not by the UMS leaving.
        TestUms ums = TestUms.connect(URI.create(base + "/icg/management/ws-connect"), TestPki.sslContext(GatewayTestBase.UMS_ID, true));
        // The first GETREVOKEDCERTFINGERPRINTS shows the management connection is live, and the
        // one-second pause before the device connects avoids the 503 answered while the revocation
        // list loads.
        assertThat(ums.await(UsgManagementCommand.GETREVOKEDCERTFINGERPRINTS, 10)).isNotNull();
        Thread.sleep(1000);
        TestDevice device = TestDevice.connect(URI.create(base + "/device/ws-connect"), TestPki.sslContext("unit-d10", false));
        // Closing the context shuts the gateway down while the device is still connected.
        gateway.close();
        assertThat(device.closed.get(15, TimeUnit.SECONDS)).isEqualTo(4444);
    }
}
