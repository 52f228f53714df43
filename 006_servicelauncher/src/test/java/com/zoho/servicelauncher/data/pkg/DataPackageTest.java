/*
 * Runs DataPackage's main in a child JVM on a fresh home and checks which files each task creates,
 * moves or deletes. The first test runs PRE_PKG and then POST_PKG on the same copy, so the second
 * step works on the first step's output. The second test checks that a wrong task or a missing
 * argument leaves the home as it was.
 */
package com.zoho.servicelauncher.data.pkg;

import static org.junit.jupiter.api.Assertions.*;

import com.zoho.servicelauncher.TestHome;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataPackageTest {
    private static final String MAIN = DataPackage.class.getName();

    @Test
    void preThenPostPackage(@TempDir Path tmp) throws Exception {
        TestHome h = new TestHome(tmp);
        // After PRE_PKG, install.txt must hold the listed keys and no machine.name line, and
        // logs/product.dat must exist.
        h.run(MAIN, "PRE_PKG", "ME");
        String install = h.read("conf/install.txt");
        assertTrue(install.contains("creator.https.port=8443") && install.contains("static.org.name=ZCOP")
                && install.contains("product.name=AppCreator"), install);
        assertFalse(install.contains("machine.name"), install);
        assertTrue(Files.exists(h.file("logs/product.dat")));

        // POST_PKG must move the log tree into prepackagelogs without product.dat and keep
        // logs/dummy.txt and the emptied logs/sub. It must also remove install.txt, pgsql/tmp and
        // webapps/ROOT.
        h.run(MAIN, "POST_PKG", "ME");
        assertTrue(Files.exists(h.file("prepackagelogs/a.log")));
        assertTrue(Files.exists(h.file("prepackagelogs/sub/b.log")));
        assertFalse(Files.exists(h.file("prepackagelogs/product.dat")));
        assertTrue(Files.exists(h.file("lib/product.dat")));
        assertFalse(Files.exists(h.file("lib/AdventNetLicense.xml")), h.output);
        assertFalse(Files.exists(h.file("logs/a.log")));
        assertFalse(Files.exists(h.file("logs/sub/b.log")));
        assertTrue(Files.exists(h.file("logs/dummy.txt")));
        assertTrue(Files.isDirectory(h.file("logs/sub")));
        assertFalse(Files.exists(h.file("conf/install.txt")));
        assertFalse(Files.exists(h.file("pgsql/tmp")));
        assertFalse(Files.exists(h.file("webapps/ROOT")));
    }

    @Test
    void otherTaskChangesNothing(@TempDir Path tmp) throws Exception {
        TestHome h = new TestHome(tmp);
        String before = h.read("conf/install.txt");
        h.run(MAIN, "PKG", "ME");
        assertTrue(h.output.contains("Invalid Argument passed"), h.output);
        // The right task with no second argument must write nothing either.
        h.run(MAIN, "PRE_PKG");
        assertEquals(before, h.read("conf/install.txt"));
        assertFalse(Files.exists(h.file("logs/product.dat")));
    }
}
