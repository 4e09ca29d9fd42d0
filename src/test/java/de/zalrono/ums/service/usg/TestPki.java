package de.zalrono.ums.service.usg;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A test CA in a temp folder: the server's key store and trust store, and client identities. A UMS
 * certificate carries a subject key identifier, a device certificate none.
 */
public final class TestPki {

    /**
     * Serves as both the store password and the key password for every PKCS12 store built here.
     */
    public static final String PASSWORD = "changeit";
    /**
     * Incremented before each use, so the first serial is the start time in milliseconds plus one.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    /**
     * Temp directory created once per JVM; keystore.p12 and truststore.p12 are written here.
     */
    public static final Path DIR;
    private static final KeyPair CA_KEY;
    private static final X509Certificate CA;

    static {
        try {
            // The order matters: CA_KEY and CA must be set before the server certificate is
            // signed, because sign reads both for every non-CA certificate.
            DIR = Files.createTempDirectory("usg-test");
            CA_KEY = newKeyPair();
            // Self-signed: with ca set to true, sign uses the subject as issuer and the CA's own
            // key as signer.
            CA = sign("CN=usg-test-ca", CA_KEY, true, false, null);
            KeyPair serverKey = newKeyPair();
            // Passing keyIdentifier true and a DNS name gives the server certificate a subject key
            // identifier and SAN entries for localhost and 127.0.0.1.
            X509Certificate server = sign("CN=localhost", serverKey, false, true, "localhost");
            store(DIR.resolve("keystore.p12"), keyStore(serverKey.getPrivate(), server));
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            // load(null, null) initializes an empty store; entries cannot be added before it.
            trustStore.load(null, null);
            trustStore.setCertificateEntry("ca", CA);
            store(DIR.resolve("truststore.p12"), trustStore);
        } catch (Exception e) {
            // Any failure here makes the class fail to initialize, so every test that touches
            // TestPki fails.
            throw new IllegalStateException(e);
        }
    }

    private TestPki() {
    }

    /** A client identity: its certificate, and an SSL context that presents it and trusts the test CA. */
    public record Identity(SSLContext ssl, X509Certificate certificate) {
        /** The SHA-1 fingerprint in lower-case hex, as revocation lists hold it. */
        public String fingerprint() throws Exception {
            // Hashes the DER encoding; the 20-byte SHA-1 digest becomes 40 hex characters.
            return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()));
        }
    }

    public static Identity identity(String cn, boolean ums) throws Exception {
        KeyPair key = newKeyPair();
        // Always issued by the test CA and valid for one day; ums only controls the subject key
        // identifier.
        X509Certificate certificate = sign("CN=" + cn, key, false, ums, null);
        return new Identity(sslContext(key.getPrivate(), certificate), certificate);
    }

    public static SSLContext sslContext(String cn, boolean ums) throws Exception {
        return identity(cn, ums).ssl();
    }

    /** An SSL context without a client certificate. */
    public static SSLContext sslContext() throws Exception {
        // The nulls take the branch below that gives the key manager factory no key store, so no
        // client certificate is set up.
        return sslContext(null, null);
    }

    public static SSLContext sslContext(PrivateKey key, X509Certificate certificate) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // With key null the factory gets no key store, so this context has no identity of its own
        // to offer.
        keyManagers.init(key == null ? null : keyStore(key, certificate), PASSWORD.toCharArray());
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        // Trusting only the test CA lets the server certificate it signed verify.
        trustStore.setCertificateEntry("ca", CA);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trustStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), new SecureRandom());
        return context;
    }

    public static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public static X509Certificate sign(String subject, KeyPair key, boolean ca, boolean keyIdentifier, String dnsName) throws Exception {
        // Default lifetime is 86,400,000 ms from now, that is 24 hours.
        return sign(subject, key, ca, keyIdentifier, dnsName, new Date(System.currentTimeMillis() + 86_400_000L));
    }

    /** Valid from a minute ago until the given date. */
    public static X509Certificate sign(String subject, KeyPair key, boolean ca, boolean keyIdentifier, String dnsName, Date to) throws Exception {
        // Backdated by 60,000 ms so that a small clock difference does not make a fresh
        // certificate not yet valid.
        Date from = new Date(System.currentTimeMillis() - 60_000);
        // A CA certificate is self-issued; any other certificate names the test CA subject as
        // issuer, which must match the signer chosen below.
        X500Name issuer = new X500Name(ca ? subject : CA.getSubjectX500Principal().getName());
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(SERIAL.incrementAndGet()),
                from, to, new X500Name(subject), key.getPublic());
        // Marked critical, with cA true only for the CA certificate.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (keyIdentifier) {
            builder.addExtension(Extension.subjectKeyIdentifier, false,
                    new JcaX509ExtensionUtils().createSubjectKeyIdentifier(key.getPublic()));
        }
        if (dnsName != null) {
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                new GeneralName(GeneralName.dNSName, dnsName), new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
        }
        // Must agree with the issuer above: the certificate's own key for the self-signed CA, and
        // the CA key otherwise.
        PrivateKey signer = ca ? key.getPrivate() : CA_KEY.getPrivate();
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    private static KeyStore keyStore(PrivateKey key, X509Certificate certificate) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        // The chain is the certificate followed by the CA, so the peer also receives the issuer.
        keyStore.setKeyEntry("key", key, PASSWORD.toCharArray(), new Certificate[] {certificate, CA});
        return keyStore;
    }

    private static void store(Path path, KeyStore keyStore) throws Exception {
        // try-with-resources closes the file even when store throws.
        try (var out = Files.newOutputStream(path)) {
            keyStore.store(out, PASSWORD.toCharArray());
        }
    }
}
