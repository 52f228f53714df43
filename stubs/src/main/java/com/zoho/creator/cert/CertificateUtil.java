// Stand-in for the product's certificate helper, with the JDK and BouncyCastle: reads keystores,
// checks whether a certificate names a host (CN or DNS subject alternative name), makes RSA key
// pairs and self-signed X.509 v3 certificates (CN and DNS SAN = host, SHA256withRSA), and imports
// certificates into the trust store of javax.net.ssl.trustStore (else the JDK's cacerts) with
// javax.net.ssl.trustStorePassword (else "changeit").
package com.zoho.creator.cert;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CertificateUtil {

    public static boolean isHostnameMatchedByCert(String hostName, String keystorePath, String keystorePassword, String alias, String keystoreType) throws Exception {
        X509Certificate cert = (X509Certificate) loadKeystore(keystorePath, keystorePassword.toCharArray(), keystoreType).getCertificate(alias);
        if (cert == null) {
            return false;
        }
        for (RDN rdn : new JcaX509CertificateHolder(cert).getSubject().getRDNs(BCStyle.CN)) {
            if (hostName.equalsIgnoreCase(IETFUtils.valueToString(rdn.getFirst().getValue()))) {
                return true;
            }
        }
        Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
        if (altNames != null) {
            for (List<?> altName : altNames) {
                if (Integer.valueOf(GeneralName.dNSName).equals(altName.get(0)) && hostName.equalsIgnoreCase((String) altName.get(1))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static KeyPair generateKeyPair(int keySize) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(keySize, new SecureRandom());
        return generator.generateKeyPair();
    }

    public static X509Certificate generateSelfSignedCert(String hostName, KeyPair keyPair) throws Exception {
        X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, hostName).build();
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, new BigInteger(64, new SecureRandom()),
                new Date(now - TimeUnit.MINUTES.toMillis(5)), new Date(now + TimeUnit.DAYS.toMillis(365)), subject, keyPair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, hostName)));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    }

    public static KeyStore loadKeystore(String keystorePath, char[] password, String keystoreType) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(keystoreType);
        try (InputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, password);
        }
        return keyStore;
    }

    /**
     * Each certificate goes in as a trusted entry named after its subject.
     */
    public static void importCertChainToTrustStore(Certificate[] chain) throws Exception {
        File trustStore = new File(System.getProperty("javax.net.ssl.trustStore", System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts"));
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance(trustStore, password);
        for (Certificate cert : chain) {
            keyStore.setCertificateEntry(((X509Certificate) cert).getSubjectX500Principal().getName().toLowerCase(), cert);
        }
        try (OutputStream out = new FileOutputStream(trustStore)) {
            keyStore.store(out, password);
        }
    }
}
