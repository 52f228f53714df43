/*
 * Checks the METask program in a child JVM. With "true" as its argument the run deletes
 * bin/preBundler.sh and .bat; with "false" it keeps them. Either way a successful run overlays the
 * brand files: zadomain.properties gains BRAND=yes, doOEMMerge.lck appears and the edition becomes
 * Standard. The run fails with exit 1 and no overlay when the argument is missing, the brand
 * folder is missing or the backup archive cannot be unzipped.
 */
package com.zoho.servicelauncher.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class METaskTest {
	static final String MAIN = "com.zoho.servicelauncher.util.METask";

	/**
	 * With done false the expected edition is the fixture's Professional and there is no lock file
	 * and no BRAND line.
	 */
	static void assertOverlaid(TestHome h, boolean done) throws Exception {
		assertEquals(done, h.read("conf/domain/zadomain.properties").contains("BRAND=yes"));
		assertEquals(done, Files.exists(h.dir.resolve("doOEMMerge.lck")));
		assertEquals(done ? "Standard" : "Professional", h.props("conf/install.txt").getProperty("product.edition"));
		// The https port in install.txt must stay 38443 whether or not the overlay happened.
		assertEquals("38443", h.props("conf/install.txt").getProperty("reports.https.port"));
	}

	@Test
	void installerRunRemovesScriptsAndOverlaysBrand(@TempDir Path tmp) throws Exception {
		TestHome h = new TestHome(tmp);
		assertEquals(0, h.run(MAIN, "true"), h.out);
		assertFalse(Files.exists(h.dir.resolve("bin/preBundler.sh")) || Files.exists(h.dir.resolve("bin/preBundler.bat")));
		assertOverlaid(h, true);
	}

	@Test
	void otherRunKeepsScripts(@TempDir Path tmp) throws Exception {
		TestHome h = new TestHome(tmp);
		assertEquals(0, h.run(MAIN, "false"), h.out);
		assertTrue(Files.exists(h.dir.resolve("bin/preBundler.sh")) && Files.exists(h.dir.resolve("bin/preBundler.bat")));
		assertOverlaid(h, true);
	}

	@Test
	void missingBrandOrArgumentStopsTheTask(@TempDir Path tmp) throws Exception {
		TestHome h = new TestHome(tmp);
		assertEquals(1, h.run(MAIN), h.out);
		// Deleted bottom-up, because Files.delete fails on a folder that is not empty.
		Files.delete(h.dir.resolve("brand/conf/domain/zadomain.properties"));
		Files.delete(h.dir.resolve("brand/conf/domain"));
		Files.delete(h.dir.resolve("brand/conf"));
		Files.delete(h.dir.resolve("brand"));
		assertEquals(1, h.run(MAIN, "false"), h.out);
		assertTrue(h.out.contains("NoSuchFileException"), h.out);
		assertOverlaid(h, false);
	}

	@Test
	void unreadablePrePkgArchiveStopsTheTask(@TempDir Path tmp) throws Exception {
		TestHome h = new TestHome(tmp);
		Files.createDirectories(h.dir.resolve("Backup"));
		// A file that is not a valid archive makes the unzip step throw.
		Files.writeString(h.dir.resolve("Backup/PrePkgBackup.ezip"), "not an archive");
		assertEquals(1, h.run(MAIN, "true"), h.out);
		// The step's message and the unzip stack trace both reach the output.
		assertTrue(h.out.contains("PrePkg Data Zip to be copied to pgsql/data") && h.out.contains("at com.zoho.framework.utils.archive.SevenZipUtils.unZip"), h.out);
		assertTrue(Files.exists(h.dir.resolve("bin/preBundler.sh")));
		assertOverlaid(h, false);
		// After the failed unzip, pgsql/data still holds exactly one entry.
		try (var files = Files.list(h.dir.resolve("pgsql/data"))) {
			assertEquals(1, files.count());
		}
	}
}
