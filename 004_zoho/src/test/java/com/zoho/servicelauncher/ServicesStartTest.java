/*
 * Starts OPUtilityService and BIService through com.adventnet.mfw.Starter in a child JVM running
 * from <home>/bin, then checks the exit code, the merged output and files left in the home. Each
 * test copies its own home, then edits conf files before start to steer what the services do.
 */
package com.zoho.servicelauncher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import com.zoho.servicelauncher.util.TestHome;

/**
 * OPUtilityService and BIService started by the Starter stand-in in a child JVM from <home>/bin.
 */
class ServicesStartTest {

    @Test
    void coldStartMakesKeysAndStatusPageThenStops() throws Exception {
        String home = TestHome.copy("ServicesStartTest-cold");
        Run run = start(home);

        // The child's full output is passed as the failure message, so a failed start shows its
        // log.
        assertEquals(0, run.exit, run.output);
        assertTrue(run.output.contains("isStarted() = true"), run.output);
        assertTrue(run.output.contains("No valid licence is present"), run.output);
        assertTrue(run.output.contains("Stopped com.zoho.servicelauncher.OPUtilityService"), run.output);
        // The status page script written on a cold start reports the creator as not up.
        assertTrue(TestHome.read(home + "/webapps/ROOT/app/onpremise/js/temp.js").contains("window.isCreatorUp='false';"));
        byte[] key = Files.readAllBytes(new File(home, "conf/MasterKey").toPath());
        byte[] iv = Files.readAllBytes(new File(home, "conf/MasterIv").toPath());
        // A cold start is expected to write a 32-byte MasterKey and a 16-byte MasterIv into conf.
        assertEquals(32, key.length);
        assertEquals(16, iv.length);

        // A second start on the same home must succeed and keep the MasterKey it found instead of
        // making a new one.
        assertEquals(0, start(home).exit);
        assertArrayEquals(key, Files.readAllBytes(new File(home, "conf/MasterKey").toPath()));

        // An encryption setup error fails the start.
        FileUtils.writeStringToFile(new File(home, "conf/configuration.properties"), "ear.key.provider=\n", StandardCharsets.UTF_8, true);
        run = start(home);
        assertTrue(run.exit != 0 && !run.output.contains("isStarted() = true"), run.output);
    }

    @Test
    void redisCacheRegistersItsPolicies() throws Exception {
        String home = TestHome.copy("ServicesStartTest-redis");
        File json = new File(home, "conf/CreatorOPConf.json");
        // A plain text replace on "\"cacheType\": \"db\"", so it only works while the copied JSON
        // has exactly that spacing.
        FileUtils.writeStringToFile(json, FileUtils.readFileToString(json, StandardCharsets.UTF_8).replace("\"cacheType\": \"db\"", "\"cacheType\": \"redis\""), StandardCharsets.UTF_8);
        File conf = new File(home, "conf/configuration.properties");
        // Appended to the existing configuration.properties, keeping the app.home line written by
        // TestHome.copy.
        FileUtils.writeStringToFile(conf, "redis-server=localhost\nredis-port=6379\n", StandardCharsets.UTF_8, true);
        Run run = start(home);
        assertEquals(0, run.exit, run.output);
        assertTrue(run.output.contains("policy registered: fg_redis"), run.output);
    }

    record Run(int exit, String output) {
    }

    static Run start(String home) throws Exception {
        // Same Java and class path as the test JVM, server.home on the copy, headless AWT, working
        // directory <home>/bin, stderr merged into stdout.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dserver.home=" + home, "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "com.adventnet.mfw.Starter",
                OPUtilityService.class.getName(), BIService.class.getName())
                .directory(new File(home, "bin")).redirectErrorStream(true).start();
        // Reads all output before waiting, so the child cannot block on a full output pipe; the
        // read ends when the child closes its output.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Fails with the output collected so far if the child has not ended within 60 seconds;
        // exitValue is only read after this succeeds.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), output);
        return new Run(process.exitValue(), output);
    }
}
