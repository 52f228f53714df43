/*
 * Runs LaunchBrowser in a child JVM with a checkSite.sh that records its arguments. The child must
 * pass the HTTPS port from install.txt, followed by 0.
 */
package com.zoho.servicelauncher.util;

import static org.junit.jupiter.api.Assertions.*;

import com.zoho.servicelauncher.TestHome;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LaunchBrowserTest {

    private static String launch(TestHome h) throws Exception {
        Path args = h.file("bin/args.txt");
        Files.deleteIfExists(args);
        h.run(List.of("-Dos.name=Linux"), LaunchBrowser.class.getName());
        // The script can finish after the child exits, so this polls up to 100 times at 100 ms,
        // then waits once more so that echo has finished writing.
        for (int i = 0; i < 100 && !Files.exists(args); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(100);
        return Files.readString(args).trim();
    }

    @Test
    void runsCheckSiteWithPortAndOs(@TempDir Path tmp) throws Exception {
        TestHome h = new TestHome(tmp);
        Path script = h.file("bin/checkSite.sh");
        Files.writeString(script, "#!/bin/sh\necho \"$@\" > args.txt\n");
        script.toFile().setExecutable(true);
        assertEquals("8443 0", launch(h));

        // With only reports.https.port in install.txt, the port comes from that key.
        Files.writeString(h.file("conf/install.txt"), "reports.https.port=9443\n");
        assertEquals("9443 0", launch(h));
    }
}
