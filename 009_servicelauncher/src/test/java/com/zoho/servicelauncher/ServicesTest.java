/*
 * Starts the launcher services through the starter in a child JVM via TestHome, then checks the
 * console output and the files the services leave behind. Each test builds a fresh home under
 * JUnit's temp folder and edits its config where the case needs it. It then reads exitCode and
 * output from the same TestHome after run returns.
 */
package com.zoho.servicelauncher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServicesTest {

    /**
     * OPUtilityService is passed first; the Redis test passes only that service.
     */
    static final String STARTER = "com.adventnet.mfw.Starter";
    static final String[] SERVICES = {"com.zoho.servicelauncher.OPUtilityService", "com.zoho.servicelauncher.BIService"};

    @TempDir
    Path tmp;

    @Test
    void startAndStop() throws Exception {
        TestHome h = new TestHome(tmp).run("", STARTER, SERVICES);
        assertEquals(0, h.exitCode, h.output);
        assertTrue(h.output.contains("isStarted() = true"));
        assertTrue(h.output.contains("Cache invalidation policy registered: db"));
        assertTrue(h.output.contains("Sheet2App initialized"));
        assertTrue(h.output.contains("No valid licence is present"));
        assertTrue(h.output.contains("Stopped com.zoho.servicelauncher.OPUtilityService"));
        String js = h.read("webapps/ROOT/app/onpremise/js/temp.js");
        // temp.js must be generated with the up flag, the creator URL and the product name.
        assertTrue(js.contains("window.isCreatorUp='true'") && js.contains("window.creatorUrl='https://op.test:8443'"), js);
        assertTrue(js.contains("window.product='AppCreator'"));
    }

    @Test
    void missingFilesFailStart() throws Exception {
        TestHome h = new TestHome(tmp);
        // Removing the cache configuration must fail the start with its own message.
        Files.delete(h.path("conf/appcreator/cache-conf.xml"));
        assertNotEquals(0, h.run("", STARTER, SERVICES).exitCode);
        assertTrue(h.output.contains("Cache conf not found"));
        // TestHome always uses parent/home, so a second home needs its own parent folder, here
        // nojs.
        h = new TestHome(Files.createDirectories(tmp.resolve("nojs")));
        Files.delete(h.path("webapps/ROOT/app/onpremise/js"));
        assertNotEquals(0, h.run("", STARTER, SERVICES).exitCode);
        assertFalse(h.output.contains("isStarted() = true"));
    }

    @Test
    void redisCachePolicies() throws Exception {
        // Switching none to redis points the cache at a port nobody listens on, so the first run
        // must fail. A redis-server on that port then lets the run succeed.
        int port = TestHome.freePort();
        TestHome h = new TestHome(tmp);
        Files.writeString(h.path("conf/CreatorOPConf.json"), h.read("conf/CreatorOPConf.json").replace("\"none\"", "\"redis\""));
        h.write("conf/configuration.properties", "redis-server=127.0.0.1\nredis-port=" + port + "\n");
        assertNotEquals(0, h.run("", STARTER, SERVICES[0]).exitCode);
        // redis-server must be on the PATH; --save "" turns off snapshots for this throwaway
        // instance.
        Process redis = new ProcessBuilder("redis-server", "--port", "" + port, "--bind", "127.0.0.1", "--save", "").start();
        try {
            // Half a second for redis-server to start accepting connections.
            Thread.sleep(500);
            assertEquals(0, h.run("", STARTER, SERVICES[0]).exitCode, h.output);
            assertTrue(h.output.contains("registered: fg_redis") && h.output.contains("registered: redis"));
        } finally {
            redis.destroy();
        }
    }

    @Test
    void standaloneIAMSkipsCacheAndSheet2App() throws Exception {
        TestHome h = new TestHome(tmp);
        // The replace matches only this exact text with no spaces; if the JSON were formatted
        // differently, nothing would change.
        Files.writeString(h.path("conf/CreatorOPConf.json"), h.read("conf/CreatorOPConf.json")
                .replace("\"isMultipleAppServer\":false,\"isStandalone\":false", "\"isMultipleAppServer\":true,\"isStandalone\":true"));
        // The cache config is deleted to show that a standalone start does not need it.
        Files.delete(h.path("conf/appcreator/cache-conf.xml"));
        assertEquals(0, h.run("", STARTER, SERVICES).exitCode, h.output);
        assertFalse(h.output.contains("Sheet2App initialized"));
        assertTrue(h.output.contains("No valid licence is present"));
    }
}
