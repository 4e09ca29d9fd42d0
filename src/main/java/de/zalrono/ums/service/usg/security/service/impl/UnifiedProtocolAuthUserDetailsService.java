package de.zalrono.ums.service.usg.security.service.impl;

import de.zalrono.ums.service.usg.security.authentication.UnifiedProtocolDeviceAuthority;
import de.zalrono.ums.service.usg.security.authentication.UnifiedProtocolUmsAuthority;
import de.zalrono.ums.service.usg.security.authentication.UserDetailsImpl;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.asn1.x509.Extension;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.AuthenticationUserDetailsService;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.util.StringUtils;

/**
 * User details service for using with the UnifiedProtocol authentication provider.
 * This service grants the authorities depending on the content of the certificate.
 * If the certificate contains a {@link Extension#subjectKeyIdentifier} {@link UnifiedProtocolUmsAuthority} is granted.
 * If the certificate does not contain a {@link Extension#subjectKeyIdentifier}
 * {@link UnifiedProtocolDeviceAuthority} is granted.
 */
@Slf4j
public class UnifiedProtocolAuthUserDetailsService implements AuthenticationUserDetailsService<PreAuthenticatedAuthenticationToken> {

	/**
	 * Checks that the token carries a name and a certificate and
	 * grants the authorities depending on the content of the certificate.
	 * If the cert contains a subjectKeyIdentifier {@link UnifiedProtocolUmsAuthority} is granted
	 * If the cert does not contain a subjectKeyIdentifier {@link UnifiedProtocolDeviceAuthority} is granted
	 *
	 * @param token Contains a certificate in the field "credentials"
	 * @return {@link UserDetails} of the given certificate
	 * with a granted authorities {@link UnifiedProtocolUmsAuthority} or {@link UnifiedProtocolDeviceAuthority} depending on certificate content
	 */
	@Override
	public UserDetails loadUserDetails(PreAuthenticatedAuthenticationToken token) throws UsernameNotFoundException {
		// A null token or an empty name is rejected. A name made only of whitespace still passes
		// this check.
		if (token == null || token.getName().equals("")) {
			log.debug("Client certificate without CN (username) received");
			throw new UsernameNotFoundException("Invalid username");
		}

		// This check also fails when the credentials are null.
		if (!(token.getCredentials() instanceof X509Certificate cert)) {
			log.debug("Credentials are not a certificate");
			throw new UsernameNotFoundException("Invalid certificate");
		}

		// Returns the DER-encoded extension value, or null when the certificate has no subject key
		// identifier.
		byte[] subjectKeyIdentifierRawData = cert.getExtensionValue(Extension.subjectKeyIdentifier.getId());
		// The bytes are decoded as UTF-8 only to test for any non-whitespace content, so any
		// non-blank value grants the UMS authority.
		if (subjectKeyIdentifierRawData != null && StringUtils.hasText(new String(subjectKeyIdentifierRawData, StandardCharsets.UTF_8))) {
			List<GrantedAuthority> authorities = AuthorityUtils.createAuthorityList(new String[]{UnifiedProtocolUmsAuthority.instance.getAuthority()});
			// No password is set, because the identity comes from the certificate.
			return new UserDetailsImpl(new HashSet<>(authorities), token.getName(), null, true);
		}
		// Reached when the extension is missing or its value is blank.
		List<GrantedAuthority> authorities = AuthorityUtils.createAuthorityList(new String[]{UnifiedProtocolDeviceAuthority.instance.getAuthority()});
		return new UserDetailsImpl(new HashSet<>(authorities), token.getName(), null, true);
	}
}
