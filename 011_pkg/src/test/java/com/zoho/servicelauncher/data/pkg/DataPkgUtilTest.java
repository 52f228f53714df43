/*
 * Runs DataPackage's PRE_PKG and POST_PKG steps and DataPkgUtil.waitForReportsInitialization in
 * child JVMs, over homes inside JUnit temp folders. preThenPostPackage prepares two homes and runs
 * POST_PKG on both at the same time, one with os.name set to Mac OS X, then checks the folders and
 * war files each leaves. main gives the child JVM an entry point that only waits.
 */
package com.zoho.servicelauncher.data.pkg;

import static org.junit.jupiter.api.Assertions.*;

import com.zoho.servicelauncher.TestHome;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataPkgUtilTest {
    /**
     * The class whose main the child JVMs run, with the step and product code as arguments.
     */
    private static final String MAIN = DataPackage.class.getName();

    @Test
    void preThenPostPackage(@TempDir Path tmp) throws Exception {
        TestHome h = new TestHome(tmp);
        // A second, independent home under tmp/mac, used for the Mac OS X run.
        TestHome mac = new TestHome(tmp.resolve("mac"));
        h.run(MAIN, "PRE_PKG", "ZR");
        String install = h.read("conf/install.txt");
        // PRE_PKG keeps existing keys in install.txt and adds the port and organisation entries.
        assertTrue(install.contains("extra.key=kept") && install.contains("reports.https.port=8443")
                && install.contains("static.org.name=ZROP"), install);
        assertTrue(Files.exists(h.file("logs/product.dat")));
        mac.run(MAIN, "PRE_PKG", "ZR");

        // os.name is overridden as a JVM option. start does not wait, so this POST_PKG runs
        // alongside the one for h on the next line.
        Process macPost = mac.start(List.of("-Dos.name=Mac OS X"), MAIN, "POST_PKG", "ZR");
        h.run(MAIN, "POST_PKG", "ZR");
        assertEquals(0, macPost.waitFor());

        // The non-Mac POST_PKG removes install.txt while the Mac run keeps it.
        assertFalse(Files.exists(h.file("conf/install.txt")), h.output);
        assertTrue(Files.exists(mac.file("conf/install.txt")));
        // Logs move into prepackagelogs, but product.dat ends up in lib rather than there.
        assertTrue(Files.exists(h.file("prepackagelogs/a.log")));
        assertFalse(Files.exists(h.file("prepackagelogs/product.dat")));
        assertTrue(Files.exists(h.file("lib/product.dat")));
        assertFalse(Files.exists(h.file("lib/AdventNetLicense.xml")));
        assertFalse(Files.exists(h.file("logs/a.log")));
        assertTrue(Files.exists(h.file("logs/dummy.txt")));
        assertFalse(Files.exists(h.file("pgsql/tmp")));
        assertFalse(Files.exists(h.file("webapps/ROOT")));
        assertFalse(Files.exists(h.file("is_12/projects/ZohoReports/images")));
        assertFalse(Files.exists(h.file("importeddata")));
        assertFalse(Files.exists(h.file("webapps/iam")));
        assertFalse(Files.exists(h.file("webapps/mc")));
        // The iam and mc folders are replaced by war archives, each holding WEB-INF/web.xml.
        try (ZipFile war = new ZipFile(h.file("webapps/iam.war").toFile())) {
            assertNotNull(war.getEntry("WEB-INF/web.xml"));
        }
        try (ZipFile war = new ZipFile(h.file("webapps/mc.war").toFile())) {
            assertNotNull(war.getEntry("WEB-INF/web.xml"));
        }
    }

    /** Child JVM entry: the wait ends the JVM itself. */
    public static void main(String[] args) throws Exception {
        // waitEndsOnceInitialized expects this call to end the JVM with exit code 0.
        DataPkgUtil.waitForReportsInitialization();
    }

    @Test
    void waitEndsOnceInitialized(@TempDir Path tmp) throws Exception {
        TestHome h = new TestHome(tmp);
        // Both lock files exist before the child starts, so its first check finds
        // initialized.lock.
        Files.createFile(h.file("bin/initialized.lock"));
        Files.createFile(h.file("bin/prepackage.lock"));
        // An exit code of 0, with both locks gone afterwards, shows the wait ended and cleaned up.
        assertEquals(0, h.run(DataPkgUtilTest.class.getName()), h.output);
        assertFalse(Files.exists(h.file("bin/initialized.lock")));
        assertFalse(Files.exists(h.file("bin/prepackage.lock")));
    }
}
