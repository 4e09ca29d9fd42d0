package de.zalrono.ums.service.usg;

import de.zalrono.ums.service.usg.security.service.UserAdminService;
import de.zalrono.ums.service.usg.security.service.impl.UnifiedProtocolAuthUserDetailsService;
import de.zalrono.ums.service.usg.usginterface.authentication.AuthorityRole;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;

import static org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher.withDefaults;

/**
 * Security of the root's paths: the USG interface (HTTP Basic against the user store) and the
 * UMS paths /icg/... (X.509 client certificate). The device connector has its own.
 */
@Configuration
@EnableWebSecurity
public class GatewaySecurityConfig {

    @Bean
    public SecurityFilterChain usgSecurityFilterChain(HttpSecurity http, UserAdminService userAdminService,
            PasswordEncoder passwordEncoder, SessionRegistry sessionRegistry) throws Exception {
        // UserAdminService loads the user, and the injected encoder compares the presented
        // password with the stored, encoded one.
        DaoAuthenticationProvider provider = new DaoAuthenticationProvider(userAdminService);
        provider.setPasswordEncoder(passwordEncoder);
        // A value of -1 for maximumSessions sets no limit per user; the registry only keeps track
        // of the sessions. The denyAll rule comes before anyRequest, so /icg paths under this
        // servlet are refused even to logged-in users.
        return http.securityMatcher(withDefaults().matcher(UsgGatewayApplication.USG_SERVLET_PATH + "/**"))
                .csrf(AbstractHttpConfigurer::disable)
                .authenticationProvider(provider)
                .httpBasic(Customizer.withDefaults())
                // Logins are registered, so that a logout can end their sessions: the session
                // management sees a Basic login as new while the session holds no context yet.
                .securityContext(context -> context.securityContextRepository(new HttpSessionSecurityContextRepository()))
                .sessionManagement(sessions -> sessions.requireExplicitAuthenticationStrategy(false)
                        .maximumSessions(-1).sessionRegistry(sessionRegistry))
                // The root's /icg mappings are seen by this servlet too; they belong to the UMS
                // paths only.
                .authorizeHttpRequests(requests -> requests
                        .requestMatchers(withDefaults().matcher(UsgGatewayApplication.USG_SERVLET_PATH + "/icg/**")).denyAll()
                        .anyRequest().authenticated())
                .build();
    }

    @Bean
    public SecurityFilterChain icgSecurityFilterChain(HttpSecurity http) throws Exception {
        // The X.509 configurer takes the principal from the certificate subject (by default its
        // CN), and UnifiedProtocolAuthUserDetailsService maps that principal to authorities. Only
        // the UMS role passes, and there is no Basic login here.
        return http.securityMatcher(withDefaults().matcher("/icg/**"))
                .csrf(AbstractHttpConfigurer::disable)
                .x509(x509 -> x509.authenticationUserDetailsService(new UnifiedProtocolAuthUserDetailsService()))
                .authorizeHttpRequests(requests -> requests
                        .anyRequest().hasAuthority(AuthorityRole.AUTHORITY_ROLE_UNIFIED_PROTOCOL_UMS_NAME))
                .build();
    }
}
