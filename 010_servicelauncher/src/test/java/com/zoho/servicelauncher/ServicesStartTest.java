/*
 * Checks that the launcher class, run in a child JVM with OPUtilityService and BIService as its
 * arguments, starts, reports, writes its status page and key files, and stops. Each test builds
 * its own home under target, so the tests share no files. start always puts the caller's options
 * ahead of the two service class names.
 */
package com.zoho.servicelauncher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * OPUtilityService and BIService started by the Starter stand-in in a child JVM from <home>/bin.
 */
class ServicesStartTest {

    /**
     * TestHome.run treats only the leading -D arguments as JVM options, so the options must come
     * first. For example, ("-Da=1") gives the arguments "-Da=1", then OPUtilityService's name,
     * then BIService's name.
     */
    private static TestHome.Run start(TestHome h, String... options) throws Exception {
        String[] args = new String[options.length + 2];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = OPUtilityService.class.getName();
        args[options.length + 1] = BIService.class.getName();
        return h.run("com.adventnet.mfw.Starter", args);
    }

    @Test
    void startsWritesStatusAndKeysThenStops() throws Exception {
        TestHome h = new TestHome(Paths.get("target/ServicesStartTest-start"));
        TestHome.Run run = start(h);

        assertEquals(0, run.exit(), run.output());
        assertTrue(run.output().contains("isStarted() = true"), run.output());
        assertTrue(run.output().contains("Allowed built-ins: 48"), run.output());
        assertTrue(run.output().contains("No valid licence is present"), run.output());
        assertTrue(run.output().contains("Stopped com.zoho.servicelauncher.OPUtilityService"), run.output());
        // The status page reports Creator as not up after a start with no valid licence.
        assertTrue(h.read("webapps/ROOT/app/onpremise/js/temp.js").contains("window.isCreatorUp='false';"));
        // The key files are checked by size only: a 32-byte master key and a 16-byte IV.
        assertEquals(32, Files.size(h.path("conf/MasterKey")));
        assertEquals(16, Files.size(h.path("conf/MasterIv")));
    }

    @Test
    void multipleAppServerWritesNoStatusPage() throws Exception {
        TestHome h = new TestHome(Paths.get("target/ServicesStartTest-mas"));
        // This is a plain text replace, so the JSON must hold exactly this spacing or the flag
        // stays false.
        h.replace("conf/CreatorOPConf.json", "\"isMultipleAppServer\": false", "\"isMultipleAppServer\": true");
        TestHome.Run run = start(h);

        assertEquals(0, run.exit(), run.output());
        assertFalse(Files.exists(h.path("webapps/ROOT/app/onpremise/js/temp.js")));
    }

    @Test
    void unknownKekProviderFails() throws Exception {
        TestHome h = new TestHome(Paths.get("target/ServicesStartTest-fail"));
        // Passed as a JVM system property because it starts with -D.
        TestHome.Run run = start(h, "-Dear.key.provider=no.such.KekProvider");
        assertNotEquals(0, run.exit());
        assertTrue(run.output().contains("no.such.KekProvider"), run.output());
        // The failure happens before the status page is written, so no temp.js is left behind.
        assertFalse(Files.exists(h.path("webapps/ROOT/app/onpremise/js/temp.js")));
    }
}
