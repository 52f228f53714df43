/*
 * Runs CreatorHostConfModifier, ChangeHostPort and the HostConfPanel, the last through
 * HostConfPanelDriver on a private Xvfb display, against fresh temporary homes. The checks cover
 * hostInfo in CreatorOPConf.json, zohocreator.properties, onpremise_configurations.yml, server.xml
 * and install.txt. Refused input shows either as exit code 1 or as a printed error followed by a
 * fresh prompt, and in both cases the conf JSON stays byte-identical.
 */
package com.zoho.servicelauncher.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.servicelauncher.TestHome;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostConfTest {

    static final String MODIFIER = "com.zoho.servicelauncher.util.CreatorHostConfModifier";
    static final String CHANGE_PORT = "com.zoho.servicelauncher.util.ChangeHostPort";

    @TempDir
    Path tmp;

    @Test
    void consoleSavesUrl() throws Exception {
        TestHome h = new TestHome(tmp).run("1,https://newhost:9443,Y,4", MODIFIER, "-i", "console");
        assertEquals(0, h.exitCode, h.output);
        assertEquals("https://newhost:9443", h.conf().getJSONObject("hostInfo").getString("iamUrl"));
        // The properties file format escapes ':', so the host and port appear as newhost\:9443.
        assertTrue(h.read("conf/appcreator/zohocreator.properties").contains("creatorservername=newhost\\:9443"));
        assertTrue(h.read("conf/onpremise_configurations.yml").contains("url: https://newhost:9443/iam"));
    }

    @Test
    void consoleRejectsBadUrlAndModifierRefusesBadArgsOrRunningServer() throws Exception {
        TestHome h = new TestHome(tmp);
        String before = h.read("conf/CreatorOPConf.json");
        h.run("1,http://x,https://op.test:8443,Y,4", MODIFIER, "-i", "console");
        assertTrue(h.output.contains("Entered URL Invalid"));
        assertEquals(before, h.read("conf/CreatorOPConf.json"));
        // An unknown -x flag makes the modifier exit 1.
        assertEquals(1, h.run("", MODIFIER, "-x").exitCode);
        // Holding port 8443 makes the modifier treat the server as running and exit 1. This
        // assumes nothing else already holds 8443.
        try (ServerSocket s = new ServerSocket(8443)) {
            assertEquals(1, h.run("4", MODIFIER, "-i", "console").exitCode);
        }
    }

    @Test
    void panelUnderXvfb() throws Exception {
        // A random display number between 100 and 899 makes a clash with another X server less
        // likely.
        String display = ":" + (100 + (int) (Math.random() * 800));
        Process xvfb = new ProcessBuilder("Xvfb", display, "-nolisten", "tcp").start();
        try {
            // Gives Xvfb time to come up before the driver opens its window.
            Thread.sleep(1000);
            TestHome h = new TestHome(tmp);
            // Every 37788 in the conf is replaced with a free port before the panel runs.
            h.write("conf/CreatorOPConf.json", h.read("conf/CreatorOPConf.json").replace("37788", "" + TestHome.freePort()));
            String driver = "com.zoho.servicelauncher.util.HostConfPanelDriver";
            String[] env = {"DISPLAY", display};
            h.runEnv("", driver, env, "http://x", "8443");
            // The option-pane message begins with a newline, so it starts on its own line after
            // the "Error" title.
            assertTrue(h.output.contains("DIALOG Error: \nEntered URL Invalid"), h.output);
            int port = TestHome.freePort();
            h.runEnv("", driver, env, "https://op.test:8443", "" + port);
            assertTrue(h.output.contains("DIALOG Message: Saved!"), h.output);
            assertEquals("https://op.test:" + port, h.conf().getJSONObject("hostInfo").getString("creatorUrl"));
            assertTrue(h.read("conf/server.xml").contains("port=\"" + port + "\""));
        } finally {
            xvfb.destroy();
        }
    }

    @Test
    void changeHostPort() throws Exception {
        int port = TestHome.freePort();
        TestHome h = new TestHome(tmp).run("", CHANGE_PORT, "" + port);
        assertEquals(0, h.exitCode, h.output);
        assertTrue(h.read("conf/server.xml").contains("port=\"" + port + "\""));
        assertTrue(h.read("conf/install.txt").contains("creator.https.port=" + port));
        assertTrue(h.conf().getJSONObject("allServers").getString("1").endsWith("#" + port + "#" + h.home));
        // The JDBC URL must still match localhost:377\d8 after the https port change.
        assertTrue(h.read("conf/database_params.conf").matches("(?s).*url=jdbc:postgresql://localhost:377\\d8/CreatorDB.*"));
        assertEquals("https://op.test:8443", h.conf().getJSONObject("hostInfo").getString("creatorUrl"));
    }

    @Test
    void changeHostPortRefusals() throws Exception {
        TestHome h = new TestHome(tmp);
        String before = h.read("conf/CreatorOPConf.json");
        // A non-numeric port, port 80 and a port already held by the test are all refused.
        assertEquals(1, h.run("", CHANGE_PORT, "abc").exitCode);
        assertEquals(1, h.run("", CHANGE_PORT, "80").exitCode);
        try (ServerSocket s = new ServerSocket(0)) {
            assertEquals(1, h.run("", CHANGE_PORT, "" + s.getLocalPort()).exitCode);
        }
        assertEquals(before, h.read("conf/CreatorOPConf.json"));
        // With no port argument, ChangeHostPort falls into the interactive host menu.
        assertTrue(h.run("4", CHANGE_PORT).output.contains("Creator Host Info Configuration"));
        // After warm, even a plain free-looking port such as 9443 is refused, and server.xml is
        // left without it.
        h.warm();
        assertEquals(1, h.run("", CHANGE_PORT, "9443").exitCode);
        assertFalse(h.read("conf/server.xml").contains("9443"));
    }
}
