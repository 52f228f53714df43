/*
 * Runs BIService through the Starter in a child JVM on a fresh copy of the test home for each
 * test, with lock files and conf files laid out beforehand. The assertions then read out.log and
 * the resulting files to check what the create and start steps did. A stub checkSite.sh records
 * the arguments it gets in site.txt, and the tests poll for that file to see whether the browser
 * script was started.
 */
package com.zoho.servicelauncher;

import static com.zoho.servicelauncher.TestHome.props;
import static com.zoho.servicelauncher.TestHome.read;
import static com.zoho.servicelauncher.TestHome.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BIServiceTest {

	static final String STARTER = "com.adventnet.mfw.Starter";
	static final String SERVICE = "com.zoho.servicelauncher.BIService";

	/**
	 * JUnit gives each test its own empty directory, so files made by one test never reach
	 * another.
	 */
	@TempDir
	Path home;

	/**
	 * Writes the stub script that takes the place of bin/checkSite.sh; it runs from bin, so
	 * ../site.txt lands in home.
	 */
	void copyHomeWithCheckSite() throws Exception {
		TestHome.copy(home);
		Path script = home.resolve("bin/checkSite.sh");
		Files.writeString(script, "#!/bin/sh\necho \"$@\" > ../site.txt\n");
		// Marks the stub executable; this uses POSIX permissions and fails on file systems without
		// them.
		Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwxr-xr-x"));
	}

	/**
	 * Polls every 100 ms, at most 50 times (about 5 seconds), because the script may write
	 * site.txt after the run has returned; gives null if it never appears.
	 */
	String waitForSite() throws Exception {
		for (int i = 0; i < 50 && !Files.exists(home.resolve("site.txt")); i++) {
			Thread.sleep(100);
		}
		return Files.exists(home.resolve("site.txt")) ? read(home, "site.txt") : null;
	}

	@Test
	void createAndStartHandleEveryLockAndLaunchTheBrowserScript() throws Exception {
		copyHomeWithCheckSite();
		// Every lock the start is expected to handle is present, so this single run covers all of
		// them.
		for (String lock : new String[] { "doOEMMerge.lck", "bin/updatemanagerissue.lck", "quicksetupjira.lock" }) {
			Files.createFile(home.resolve(lock));
		}
		Files.writeString(home.resolve("conf/security-privatekey.xml"), "<properties><property name=\"k\" value=\"new\"/></properties>");
		Files.writeString(home.resolve("conf/system_properties.conf"), "ha.enabled=true\n");
		// The log is passed as the message so a failed run shows the child's output.
		assertEquals(0, run(home, STARTER, SERVICE), read(home, "out.log"));
		String log = read(home, "out.log");
		assertTrue(log.contains("isStarted() = true"), log);
		assertTrue(log.contains("Stopped " + SERVICE), log);

		assertTrue(Files.isDirectory(home.resolve("shared")));
		Properties app = props(home.resolve("conf/app.properties"));
		assertEquals("yes", app.getProperty("oem.key"));
		assertEquals("2", app.getProperty("TABLAYER"));
		// ha.enabled=true in system_properties.conf is expected to lead to both HA log lines.
		assertTrue(log.contains("[HA] Going to update serverpath") && log.contains("[HA] Resetting"), log);
		assertEquals("localhost:28443", app.getProperty("server.url"));
		assertEquals("true", app.getProperty("hide.header.tab"));
		assertEquals("yes", props(home.resolve("conf/domain/zadomain.properties")).getProperty("OEM_KEY"));
		assertEquals(".base{}\n.oem{}\n", read(home, "webapps/iam/static/iam3login.css"));
		// The handled lock files and updateProperties.txt must be gone after the run.
		assertFalse(Files.exists(home.resolve("doOEMMerge.lck")));
		assertFalse(Files.exists(home.resolve("bin/updatemanagerissue.lck")));
		assertFalse(Files.exists(home.resolve("conf/updateProperties.txt")));
		assertTrue(read(home, "conf/wrapper.conf").contains("wrapper.java.additional.2=-Dbar=2"), read(home, "conf/wrapper.conf"));
		assertEquals("<web-app/>\n", read(home, "webapps/ROOT/WEB-INF/web.xml"));
		// The ROOT webapp copies are compared with their sources, so they must match byte for
		// byte.
		assertEquals(read(home, "conf/security-privatekey.xml"), read(home, "webapps/ROOT/WEB-INF/conf/security-privatekey.xml"));
		assertEquals(read(home, "webapps/security-properties.xml"), read(home, "webapps/ROOT/WEB-INF/security-properties.xml"));
		// The stub saw the arguments "28443 0".
		assertEquals("28443 0\n", waitForSite());
	}

	@Test
	void prePackagingStartsWithoutTheBrowserScript() throws Exception {
		copyHomeWithCheckSite();
		// With prepackage.lock the webapp is still laid out, but no site.txt appears within the
		// 5-second poll.
		Files.createFile(home.resolve("bin/prepackage.lock"));
		assertEquals(0, run(home, STARTER, SERVICE), read(home, "out.log"));
		assertTrue(Files.exists(home.resolve("webapps/ROOT/WEB-INF/web.xml")));
		assertEquals(null, waitForSite());
	}

	@Test
	void missingSecurityPropertiesFailsCreateAfterTheUpdate() throws Exception {
		copyHomeWithCheckSite();
		// The update lock is present while security-properties.xml is missing, so the update step
		// runs before create fails.
		Files.createFile(home.resolve("bin/updatemanagerissue.lck"));
		Files.delete(home.resolve("webapps/security-properties.xml"));
		assertNotEquals(0, run(home, STARTER, SERVICE));
		assertTrue(read(home, "out.log").contains("NoSuchFileException"), read(home, "out.log"));
		// The lock was already consumed and wrapper.conf already updated before the failure, so
		// the earlier steps are not undone.
		assertFalse(Files.exists(home.resolve("bin/updatemanagerissue.lck")));
		assertTrue(read(home, "conf/wrapper.conf").contains("-Dbar=2"));
	}
}
