/*
 * Parses PEM text that holds one or more X.509 certificates and picks the end-entity certificate:
 * one that is not a CA and is not the issuer of any certificate in the chain. The public getLeaf
 * calls parsePemChain, then passes the list to the collection overload. Every parse or selection
 * failure surfaces as ClientCertificateParsingException, and parse errors are logged first.
 * getCnList and extractCN produce a readable CN list for debug logging.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.util;

import de.zalrono.ums.service.deviceconnector.deviceinterface.exception.ClientCertificateParsingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PemCertChainUtil {

    private static final String CERT_TYPE = "X.509";

    private PemCertChainUtil() {
    }

    public static X509Certificate getLeaf(String pem) {
        List<X509Certificate> pemEntryList = parsePemChain(pem);
        return getLeaf(pemEntryList);
    }

    private static List<X509Certificate> parsePemChain(String pem) {
        // CertificateFactory reads every certificate in the stream, so a concatenated PEM chain
        // yields one entry per block; PEM is ASCII, so UTF-8 bytes are exact.
        try (ByteArrayInputStream input = new ByteArrayInputStream(pem.getBytes(StandardCharsets.UTF_8))) {
            CertificateFactory cf = CertificateFactory.getInstance(CERT_TYPE);
            Collection<? extends Certificate> certs = cf.generateCertificates(input);
            // Text with no certificate takes the same CertificateException path as malformed text,
            // so callers see one exception type.
            if (certs.isEmpty()) {
                throw new CertificateException("No certificates found in PEM string");
            }
            // The cast holds because the factory was created for X.509, and toList returns an
            // unmodifiable list.
            return certs.stream()
                    .map(c -> (X509Certificate) c)
                    .toList();
        } catch (CertificateException e) {
            log.error("Failed to parse client certificate: invalid certificate format", e);
            throw new ClientCertificateParsingException("Invalid client certificate", e);
        } catch (IOException e) {
            log.error("Failed to read client certificate input stream", e);
            throw new ClientCertificateParsingException("IO error while reading client certificate", e);
        }
    }

    /* Returns the end-entity certificate of the chain: the first certificate that is not the
    issuer of any certificate in the chain and is not a CA certificate. */
    private static X509Certificate getLeaf(Collection<X509Certificate> certs) {
        // Only a direct call can reach this branch, because the public getLeaf's parser already
        // throws on an empty result.
        if (certs.isEmpty()) {
            throw new ClientCertificateParsingException("No client certificate!");
        } else {
            // The guard skips building the CN list when debug logging is off.
            if (log.isDebugEnabled()) {
                log.debug("Certificate CN List: {}", getCnList(certs));
            }

            // Example: leaf A issued by B, plus intermediate B issued by C, gives issuers {B, C}.
            // B is dropped and A is kept, in any input order.
            Set<X500Principal> issuers = certs.stream()
                    .map(X509Certificate::getIssuerX500Principal)
                    .collect(Collectors.toSet());

            // A basic constraints value of -1 marks a non-CA certificate. If no certificate
            // qualifies, the chain cannot be parsed; a lone self-signed certificate is its own
            // issuer, so it never qualifies.
            X509Certificate leaf = certs.stream()
                    .filter(c -> !issuers.contains(c.getSubjectX500Principal()) && c.getBasicConstraints() == -1)
                    .findFirst()
                    .orElseThrow(() -> new ClientCertificateParsingException("No end-entity client certificate!"));
            log.debug("Certificate CN: {}", leaf.getSubjectX500Principal().getName());
            return leaf;
        }
    }

    public static String getCnList(Collection<X509Certificate> certs) {
        // CNs are joined in chain order, for example "device -> intermediate"; certificates whose
        // subject has no CN are left out, not shown as blanks.
        return certs.stream()
                .map(PemCertChainUtil::extractCN)
                .filter(cn -> cn != null && !cn.isBlank())
                .collect(Collectors.joining(" -> "));
    }


    private static String extractCN(X509Certificate cert) {
        try {
            X500Principal subject = cert.getSubjectX500Principal();
            // LdapName indexes RDNs from the rightmost one, so with two CNs, as in CN=a,CN=b, the
            // loop returns b.
            LdapName ldapName = new LdapName(subject.getName(X500Principal.RFC2253));

            for (Rdn rdn : ldapName.getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return rdn.getValue().toString();
                }
            }

            return null;

        } catch (InvalidNameException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

}
