/*
 * Calls DataPkgUtil steps in the test JVM on one home shared by the class. A step whose input file
 * is gone must throw DataPkgException and leave its targets untouched.
 */
package com.zoho.servicelauncher.data.pkg;

import static org.junit.jupiter.api.Assertions.*;

import com.zoho.servicelauncher.TestHome;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Direct calls: server.dir is set before DataPackageConstants loads. */
class DataPkgUtilTest {
    @TempDir
    static Path tmp;
    static TestHome h;

    @BeforeAll
    static void home() throws Exception {
        h = new TestHome(tmp);
        System.setProperty("server.dir", h.home.toString());
        assertEquals(h.home + "/", DataPackageConstants.SL_HOME);
    }

    @Test
    void missingFilesStopTheSteps() throws Exception {
        Files.delete(h.file("conf/install.txt"));
        // webapps/ROOT/x still existing shows that the throw comes before any deletion.
        assertThrows(DataPkgException.class, DataPkgUtil::deleteOtherFiles);
        assertTrue(Files.exists(h.file("webapps/ROOT/x")));

        Files.delete(h.file("lib/petinfo.dat"));
        assertThrows(DataPkgException.class, DataPkgUtil::bkupLicfiles);
        assertFalse(Files.exists(h.file("logs/petinfo.dat")));
    }
}
