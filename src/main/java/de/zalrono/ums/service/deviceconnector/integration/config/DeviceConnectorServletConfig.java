/*
 * Wires the device connector into the UMS process as a Spring MVC configuration. Component scans
 * pull in the device-interface, EST and integration packages but leave out
 * CertificateRevocationService and EstDomainClient. The in-process EST client built here takes the
 * place of EstDomainClient. The bean methods connect device-side interfaces to UMS services: the
 * dispatcher and EST clients forward calls in-process. The device-remove and revocation-refresh
 * services are created only when their registry beans exist, and they register themselves with
 * those registries while being created. A disconnect listener and a two-thread scheduled executor
 * complete the setup.
 */
package de.zalrono.ums.service.deviceconnector.integration.config;

import de.zalrono.ums.service.deviceconnector.deviceinterface.service.ICertificateRevocationService;
import de.zalrono.ums.service.deviceconnector.deviceinterface.service.impl.CertificateRevocationService;
import de.zalrono.ums.service.deviceconnector.deviceinterface.util.WebSocketUtils;
import de.zalrono.ums.service.deviceconnector.dispatcher.client.IDispatcherSenderClient;
import de.zalrono.ums.service.deviceconnector.est.client.IEstDomainClient;
import de.zalrono.ums.service.deviceconnector.est.client.impl.EstDomainClient;
import de.zalrono.ums.service.deviceconnector.integration.client.impl.DispatcherSenderInternalClient;
import de.zalrono.ums.service.deviceconnector.integration.client.impl.EstDomainInternalClient;
import de.zalrono.ums.service.deviceconnector.integration.listener.DeviceDisconnectEventListener;
import de.zalrono.ums.service.deviceconnector.integration.service.impl.CertificateRevocationRefreshService;
import de.zalrono.ums.service.deviceconnector.integration.service.impl.DeviceRemoveService;
import de.zalrono.ums.service.usg.connector.service.IUsgCommandQueue;
import de.zalrono.ums.service.usg.connector.service.IUsgDispatcherService;
import de.zalrono.ums.service.usg.management.service.IUsgEstService;
import de.zalrono.ums.service.usg.security.service.ISecurityLoggingService;
import de.zalrono.ums.service.usg.usginterface.IDeviceRemoveService;
import de.zalrono.ums.service.usg.usginterface.IDeviceRemoveServiceRegistry;
import de.zalrono.ums.service.usg.usginterface.authentication.ICertificateRevocationRefreshService;
import de.zalrono.ums.service.usg.usginterface.authentication.ICertificateRevocationRefreshServiceRegistry;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ComponentScans;
import org.springframework.context.annotation.FilterType;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@EnableWebMvc
@EnableConfigurationProperties
@ComponentScans(value = {
        /* Scan the device-interface module but exclude the CertificateRevocationService */
        @ComponentScan(basePackages = "de.zalrono.ums.service.deviceconnector.deviceinterface",
                excludeFilters = {
                        @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, value = CertificateRevocationService.class)
                }),
        /* Scan the EST package but exclude the client, which is defined below */
        @ComponentScan(basePackages = "de.zalrono.ums.service.deviceconnector.est",
                excludeFilters = {
                        @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, value = EstDomainClient.class)
                }),
        @ComponentScan(value = "de.zalrono.ums.service.deviceconnector.integration")
})
public class DeviceConnectorServletConfig {

    // Gives the device side an IDispatcherSenderClient that calls the USG dispatcher service in
    // the same process.
    @Bean
    public IDispatcherSenderClient dispatcherSenderClient(
            IUsgDispatcherService usgDispatcherService
    ) {
        return new DispatcherSenderInternalClient(usgDispatcherService);
    }

    // This bean is created only when an IDeviceRemoveServiceRegistry bean is present. The registry
    // receives the same instance that is exposed as a bean, so removal requests from the UMS side
    // reach the device sessions handled through WebSocketUtils.
    @Bean
    @ConditionalOnBean(IDeviceRemoveServiceRegistry.class)
    public IDeviceRemoveService deviceRemoveService(
            IDeviceRemoveServiceRegistry deviceRemoveServiceRegistry,
            WebSocketUtils webSocketUtils
    ) {
        IDeviceRemoveService deviceRemoveService = new DeviceRemoveService(
                webSocketUtils
        );
        deviceRemoveServiceRegistry.registerDeviceRemoveService(deviceRemoveService);
        return deviceRemoveService;
    }

    // Follows the same pattern as deviceRemoveService: the service is built only when the registry
    // bean exists, then registered so the registry can trigger a refresh, which re-runs init on
    // the ICertificateRevocationService. The scan above excludes CertificateRevocationService, so
    // this dependency has to come from another bean definition.
    @Bean
    @ConditionalOnBean(ICertificateRevocationRefreshServiceRegistry.class)
    public ICertificateRevocationRefreshService certificateRevocationRefreshService(
            ICertificateRevocationRefreshServiceRegistry certificateRevocationRefreshServiceRegistry,
            ICertificateRevocationService certificateRevocationService
    ) {
        ICertificateRevocationRefreshService refreshService = new CertificateRevocationRefreshService(certificateRevocationService);
        certificateRevocationRefreshServiceRegistry.registerCertificateRevocationService(refreshService);
        return refreshService;
    }

    @Bean
    public IEstDomainClient estDomainClient(
            IUsgEstService usgEstService,
            ISecurityLoggingService securityLoggingService
    ) {
        return new EstDomainInternalClient(usgEstService, securityLoggingService);
    }

    // Registered explicitly so that Spring detects its @EventListener method and clears the queued
    // commands of disconnected devices.
    @Bean
    public DeviceDisconnectEventListener deviceDisconnectEventListener(
            IUsgCommandQueue commandQueue
    ) {
        return new DeviceDisconnectEventListener(commandQueue);
    }

    // The core pool has two threads, so scheduled tasks beyond that wait for a free thread.
    @Bean
    public ScheduledExecutorService schedulerExecutor() {
        return new ScheduledThreadPoolExecutor(2);
    }

}
