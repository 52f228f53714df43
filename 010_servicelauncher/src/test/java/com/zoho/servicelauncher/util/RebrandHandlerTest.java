/*
 * Runs RebrandHandler.main once, inside this JVM, on a fresh home. That home's keystore holds a
 * key pair for CN=other under alias tomcat, and the JVM trust store points at an empty PKCS12
 * file. Both tests then only inspect what that single run left behind.
 * rebrandWritesUrlsSettingsAndHome checks the rewritten configuration files.
 * certificateForTheHostReplacesTheOtherOnce checks that the keystore now matches the host, that
 * the new certificate was added to the trust store, and that a second certificate step changes
 * nothing.
 */
package com.zoho.servicelauncher.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zoho.creator.cert.CertificateUtil;
import com.zoho.servicelauncher.TestHome;

/**
 * RebrandHandler.main in this JVM on a fresh home whose keystore holds a certificate for CN=other.
 */
class RebrandHandlerTest {

    private static TestHome h;
    /**
     * Lives beside the home rather than inside it, so TestHome's copy never touches it.
     */
    private static Path trustStore;
    /**
     * The host name the rebrand is expected to have used, read after main returns.
     */
    private static String host;

    @BeforeAll
    static void rebrand() throws Exception {
        h = new TestHome(Paths.get("target/RebrandHandlerTest"));
        // Both the store and the key use the password changeit, which the tests below reuse.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "tomcat", "-keyalg", "RSA",
                "-dname", "CN=other", "-keystore", h.path("conf/server.keystore").toString(), "-storetype", "PKCS12",
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        trustStore = h.home.resolveSibling("truststore.p12");
        KeyStore empty = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty keystore that can then be stored.
        empty.load(null, null);
        try (FileOutputStream out = new FileOutputStream(trustStore.toFile())) {
            empty.store(out, "changeit".toCharArray());
        }
        // Both properties are set for the whole test JVM before main runs.
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("server.home", h.home.toString());

        RebrandHandler.main(new String[0]);
        host = Util.getHostName(false, true);
    }

    @Test
    void rebrandWritesUrlsSettingsAndHome() throws Exception {
        // Both URLs are expected to be https on port 8443 at the detected host.
        String url = "https://" + host + ":8443";
        JSONObject conf = new JSONObject(h.read("conf/CreatorOPConf.json"));
        assertEquals(url, conf.getJSONObject("hostInfo").getString("creatorUrl"));
        assertEquals(url, conf.getJSONObject("hostInfo").getString("iamUrl"));
        JSONObject serverInfo = conf.getJSONObject("serverInfo");
        // The scheduler server id must equal this server's own id.
        assertEquals(serverInfo.getInt("serverId"), conf.getInt("schedulerServerId"));
        assertEquals(h.home.toString(), serverInfo.getString("fileStorageDir"));
        assertEquals("6.1.2", conf.getString("productVersion"));
        // The data key is stored in Base64 and must decode to 32 bytes.
        assertEquals(32, Base64.getDecoder().decode(serverInfo.getString("dek")).length);

        Map<String, Object> yml = Util.readConfYamlFile(h.path("conf/onpremise_configurations.yml").toString());
        assertEquals(url, ((Map<?, ?>) yml.get("zohocreator")).get("url"));
        assertEquals(url + "/iam", ((Map<?, ?>) yml.get("aaaserver")).get("url"));
        Map<String, Object> oauth = Util.readConfYamlFile(h.path("conf/oauth_configurations.yml").toString());
        assertEquals(9, ((Map<?, ?>) ((Map<?, ?>) oauth.get("zohocreator")).get("oauthscopes")).size());

        assertEquals(h.home.toString(), Util.readPropertiesFile(h.path("conf/configuration.properties").toString()).getProperty("app.home"));
        // The trailing newline ensures the value ends at the home path and is not a prefix of a
        // longer path.
        assertTrue(h.read("conf/wrapper_linux.conf").contains("wrapper.java.additional.2=-Dserver.home=" + h.home + "\n"));
        Properties zc = Util.readPropertiesFile(h.path("conf/appcreator/zohocreator.properties").toString());
        assertEquals("IN", zc.getProperty("countryCode"));
        assertEquals("maps.zoho.in", zc.getProperty("integrationZohoMapsUrl"));
        assertTrue(Files.exists(h.path("webapps/iam/v2/components/images/newZoho_logo.svg")));
    }

    @Test
    void certificateForTheHostReplacesTheOtherOnce() throws Exception {
        String keystore = h.path("conf/server.keystore").toString();
        assertTrue(CertificateUtil.isHostnameMatchedByCert(host, keystore, "changeit", "tomcat", "PKCS12"));
        Certificate cert = CertificateUtil.loadKeystore(keystore, "changeit".toCharArray(), "PKCS12").getCertificate("tomcat");
        // getCertificateAlias returns null when the certificate is not in the store, so this
        // confirms the new certificate was added to the trust store.
        assertTrue(CertificateUtil.loadKeystore(trustStore.toString(), "changeit".toCharArray(), "PKCS12").getCertificateAlias(cert) != null);

        byte[] before = Files.readAllBytes(h.path("conf/server.keystore"));
        RebrandHandler.handleServerCertificateChanges(host);
        // With the host already matched, a second call must leave the keystore byte for byte the
        // same.
        assertArrayEquals(before, Files.readAllBytes(h.path("conf/server.keystore")));
    }
}
