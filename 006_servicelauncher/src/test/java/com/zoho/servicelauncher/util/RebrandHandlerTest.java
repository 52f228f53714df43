/*
 * Runs RebrandHandler's main in a child JVM. With no arguments it rewrites the YAML, XML, wrapper
 * and properties files of a fresh home for host op.test and port 8443. With "hostname" plus two
 * names it changes the hosts on a home already rebranded. The test first checks that "hostname"
 * fails on a home that has never had the full run.
 */
package com.zoho.servicelauncher.util;

import static org.junit.jupiter.api.Assertions.*;

import com.zoho.servicelauncher.TestHome;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

class RebrandHandlerTest {
    private static final String MAIN = RebrandHandler.class.getName();

    /**
     * Parses the YAML into nested maps with SnakeYAML.
     */
    private static Map<String, Object> yaml(TestHome h) throws Exception {
        return new Yaml().load(h.read("conf/onpremise_configurations.yml"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void fullRunThenHostname(@TempDir Path tmp) throws Exception {
        // A separate home under tmp/early, so the failing run does not touch tmp/home.
        assertNotEquals(0, new TestHome(tmp.resolve("early")).run(MAIN, "hostname", "a.test", "b.test"));
        TestHome h = new TestHome(tmp);

        assertEquals(0, h.run(MAIN), h.output);
        Map<String, Object> conf = yaml(h);
        Map<String, Object> aaa = (Map<String, Object>) conf.get("aaaserver");
        assertEquals("https://op.test:8443/iam", aaa.get("url"));
        assertEquals("op.test", ((Map<String, Object>) aaa.get("system.configurations")).get("trusted.domain.pattern"));
        Map<String, Object> zc = (Map<String, Object>) conf.get("zohocreator");
        assertEquals("https://op.test:8443", zc.get("url"));
        assertEquals(7, ((Map<String, Object>) zc.get("oauthscopes")).size());
        assertTrue(h.read("conf/Accounts/data/system/org.xml").contains("account_name=\"ZCOP\""));
        assertTrue(h.read("conf/Accounts/data/system/app-accounts.xml").contains("DEFAULT_SUB_DOMAIN=\"https://op.test:8443\""));
        assertTrue(h.read("conf/Accounts/data/oauth/oauth.xml").contains("HOME_PAGE_URL=\"https://op.test:8443\""));
        assertTrue(h.read("conf/wrapper_linux.conf").contains("\nwrapper.ntservice.name=ZohoCreator\n"));
        // The old service name line is kept, commented out with #.
        assertTrue(h.read("conf/wrapper_linux.conf").contains("#wrapper.ntservice.name=old"));
        assertTrue(h.read("conf/wrapper_linux.conf").contains("wrapper.java.additional.2=-Dserver.home=" + h.home));
        // Properties files store a colon as \:, hence the escaped form.
        assertTrue(h.read("conf/appcreator/zohocreator.properties").contains("creatorservername=op.test\\:8443"));
        assertTrue(h.read("conf/Accounts/rest/rest-properties.yml").contains("https://op.test:8443/accounts/resource"));

        // The first name goes to the creator URL and servername, the second to the aaaserver URL,
        // and port 8443 stays.
        assertEquals(0, h.run(MAIN, "hostname", "a.test", "b.test"), h.output);
        assertTrue(h.read("conf/appcreator/zohocreator.properties").contains("creatorservername=a.test\\:8443"));
        assertEquals("https://b.test:8443/iam", ((Map<String, Object>) yaml(h).get("aaaserver")).get("url"));
        assertEquals("https://a.test:8443", ((Map<String, Object>) yaml(h).get("zohocreator")).get("url"));
    }
}
