package de.zalrono.ums.service.usg;

import de.zalrono.ums.service.deviceconnector.deviceinterface.server.ApplicationShutdownListener;
import de.zalrono.ums.service.deviceconnector.integration.config.DeviceConnectorIntegrationConfig;
import de.zalrono.ums.service.deviceconnector.integration.config.DeviceConnectorServletConfig;
import de.zalrono.ums.service.usg.connector.config.UsgConnectorInterfaceConfig;
import de.zalrono.ums.service.usg.management.config.UsgManagementInterfaceConfig;
import de.zalrono.ums.service.usg.usginterface.DeviceRemoveServiceRegistry;
import de.zalrono.ums.service.usg.usginterface.authentication.CertificateRevocationRefreshServiceRegistry;
import de.zalrono.ums.service.usg.usginterface.config.UsgServletConfig;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.session.SessionRegistryImpl;
import org.springframework.security.web.session.HttpSessionEventPublisher;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.FrameworkServlet;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.HandlerMapping;

/**
 * Starts the gateway. The root context holds the connector, the management interface, the
 * security (auto-configuration of 011) and the registries; the device connector and the USG
 * interface each run in a DispatcherServlet with a context of their own.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@Import({UsgConnectorInterfaceConfig.class, UsgManagementInterfaceConfig.class, GatewaySecurityConfig.class})
public class UsgGatewayApplication {

    // This is also the prefix of the USG security chain's matcher, so changing it moves both the
    // servlet mapping and its security.
    public static final String USG_SERVLET_PATH = "/de/zalrono/ums/service/usg/usginterface/service";
    // Serves as the servlet name, the filter's servlet-name binding, the context attribute and the
    // bean name used at shutdown; all of these must match.
    public static final String DEVICE_CONNECTOR_SERVLET = "deviceConnectorServlet";

    public static void main(String[] args) {
        SpringApplication.run(UsgGatewayApplication.class, args);
    }

    @Bean
    public SessionRegistry sessionRegistry() {
        // SessionRegistryImpl learns that a session has ended through the
        // HttpSessionEventPublisher below.
        return new SessionRegistryImpl();
    }

    @Bean
    public HttpSessionEventPublisher httpSessionEventPublisher() {
        return new HttpSessionEventPublisher();
    }

    @Bean
    public DeviceRemoveServiceRegistry deviceRemoveServiceRegistry() {
        return new DeviceRemoveServiceRegistry();
    }

    @Bean
    public CertificateRevocationRefreshServiceRegistry certificateRevocationRefreshServiceRegistry() {
        return new CertificateRevocationRefreshServiceRegistry();
    }

    /**
     * Devices reach /device/..., the UMS /connector/...; what this servlet's own mappings do not
     * serve (/icg/..., /error) is served by the root's mappings, which its own shadow by name.
     */
    @Bean
    public ServletRegistrationBean<DispatcherServlet> deviceConnectorServlet() {
        DispatcherServlet servlet = new DispatcherServlet(servletContext(DeviceConnectorServletConfig.class)) {
            @Override
            protected HandlerExecutionChain getHandler(HttpServletRequest request) throws Exception {
                HandlerExecutionChain handler = super.getHandler(request);
                if (handler == null) {
                    // The child's own mappings are tried first. Only when none of them matches are
                    // the root's mappings collected and sorted by their order, and the first
                    // non-null handler wins; for example, a root /error mapping then serves /error
                    // here.
                    List<HandlerMapping> rootMappings = new ArrayList<>(
                            getWebApplicationContext().getParent().getBeansOfType(HandlerMapping.class).values());
                    AnnotationAwareOrderComparator.sort(rootMappings);
                    for (HandlerMapping mapping : rootMappings) {
                        handler = mapping.getHandler(request);
                        if (handler != null) {
                            break;
                        }
                    }
                }
                // Stays null when no mapping anywhere matched, which leaves DispatcherServlet to
                // give its normal no-handler response.
                return handler;
            }
        };
        ServletRegistrationBean<DispatcherServlet> registration = new ServletRegistrationBean<>(servlet, "/*");
        registration.setName(DEVICE_CONNECTOR_SERVLET);
        // Initializes the servlet and its child context at startup rather than at the first
        // request.
        registration.setLoadOnStartup(1);
        return registration;
    }

    @Bean
    public ServletRegistrationBean<DispatcherServlet> usgServlet(MultipartConfigElement multipartConfigElement) {
        ServletRegistrationBean<DispatcherServlet> registration = new ServletRegistrationBean<>(
                new DispatcherServlet(servletContext(UsgServletConfig.class)), USG_SERVLET_PATH + "/*");
        registration.setName("usgServlet");
        registration.setLoadOnStartup(1);
        registration.setMultipartConfig(multipartConfigElement);
        return registration;
    }

    /**
     * The device connector's context closes only after the connectors have stopped, so its
     * shutdown listener is also run when the root context closes, while devices can still be told.
     */
    @EventListener
    public void closeDeviceWebsockets(ContextClosedEvent event) {
        // Child contexts also pass their close events to the root. The null-parent test reacts
        // only to the root's own close, so this bridge runs once.
        if (event.getApplicationContext().getParent() == null) {
            // The registration is fetched by its bean name, which is the name of the
            // deviceConnectorServlet method.
            ServletRegistrationBean<?> deviceConnector = event.getApplicationContext().getBean(DEVICE_CONNECTOR_SERVLET, ServletRegistrationBean.class);
            ((FrameworkServlet) deviceConnector.getServlet()).getWebApplicationContext().getBean(ApplicationShutdownListener.class).onApplicationEvent(event);
        }
    }

    /** The security of the device connector lives in its own context. */
    @Bean
    public FilterRegistrationBean<DelegatingFilterProxy> deviceConnectorSecurityFilter() {
        // The proxy looks up the bean by name in the context stored under the servlet-context
        // attribute FrameworkServlet.SERVLET_CONTEXT_PREFIX plus the servlet name, which is where
        // that DispatcherServlet publishes its child context.
        DelegatingFilterProxy filter = new DelegatingFilterProxy(DeviceConnectorIntegrationConfig.DEVICE_CONNECTOR_SECURITY_FILTER);
        filter.setContextAttribute(FrameworkServlet.SERVLET_CONTEXT_PREFIX + DEVICE_CONNECTOR_SERVLET);
        FilterRegistrationBean<DelegatingFilterProxy> registration = new FilterRegistrationBean<>(filter);
        // The filter is bound by servlet name rather than by URL, so it sees only requests
        // dispatched to the device connector servlet; the chain's own matcher then narrows them to
        // /device and /connector.
        registration.addServletNames(DEVICE_CONNECTOR_SERVLET);
        return registration;
    }

    private static AnnotationConfigWebApplicationContext servletContext(Class<?> configClass) {
        // The context is left unrefreshed; the DispatcherServlet sets its parent and refreshes it
        // during init.
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        context.register(configClass);
        return context;
    }
}
