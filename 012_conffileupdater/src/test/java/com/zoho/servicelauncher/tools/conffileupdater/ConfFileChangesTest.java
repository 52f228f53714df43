/*
 * Copies the resource home into a fresh temp folder for each test and runs ConfFileChanges with
 * previous build 3500. user.dir points at the copy during each test and is restored afterwards.
 * The tests check the exact wrapper.conf result, that a second run changes nothing, which line a
 * retained value comes from, and that an unwritable or missing target file ends in
 * ConfUpgradeException.
 */
package com.zoho.servicelauncher.tools.conffileupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfFileChangesTest {

	@TempDir
	Path home;

	private String userDir;

	@BeforeEach
	void copyHome() throws Exception {
		// A fresh copy per test keeps one test's edits out of the next.
		FileUtils.copyDirectory(new File(getClass().getResource("/home").toURI()), home.toFile());
		// as the callers do: user.dir is the server home while the changes run
		userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", home.toString());
	}

	@AfterEach
	void restoreUserDir() {
		System.setProperty("user.dir", userDir);
	}

	private void update() throws Exception {
		Properties props = new Properties();
		props.setProperty("home", home.toString());
		// Only descriptor updates with build numbers above 3500 take effect.
		new ConfFileChanges().updateChanges(3500, props);
	}

	@Test
	void appliesNewerChangesToWrapperConfOnce() throws Exception {
		update();
		Path conf = home.resolve("conf/wrapper.conf");
		// The expected text uses the platform line separator, as the rewritten file does.
		String n = System.lineSeparator();
		assertEquals("wrapper.java.classpath.1=lib/a.jar" + n
				+ "wrapper.java.classpath.2=lib/b.jar" + n
				+ "wrapper.java.classpath.3=lib/new.jar" + n
				+ "#wrapper.java.classpath.3=lib/c.jar" + n
				+ "wrapper.java.additional.1=-Xmx8g" + n
				+ "wrapper.java.additional.2=-Dfoo=1" + n
				+ "wrapper.java.additional.3=-Dbar=2" + n
				+ "wrapper.java.additional.4=-Dold=yes" + n
				+ "wrapper.ntservice.name=x" + n, Files.readString(conf));
		byte[] once = Files.readAllBytes(conf);
		update();
		// A second run must reproduce the same content, so the changes are not applied twice.
		assertEquals(new String(once), Files.readString(conf));
	}

	@Test
	void retainedValueComesFromTheLiveLineOnly() throws Exception {
		// The backup holds a commented -Xmx2g line and a live -Xmx8g line; only the live value
		// must be carried over.
		Files.writeString(home.resolve("migrationBackup/confFiles/wrapper.conf"), "#wrapper.java.additional.1=-Xmx2g\nwrapper.java.additional.1=-Xmx8g\n");
		Files.writeString(home.resolve("conf/wrapper.conf"), "#wrapper.java.additional.1=-Xmx1g\nwrapper.java.additional.1=-Xmx1g\n");
		update();
		List<String> lines = Files.readAllLines(home.resolve("conf/wrapper.conf"));
		assertTrue(lines.contains("wrapper.java.additional.1=-Xmx8g"), lines.toString());
		// A commented line in the current file stays as it is.
		assertTrue(lines.contains("#wrapper.java.additional.1=-Xmx1g"), lines.toString());
	}

	@Test
	void unwritableTargetFileThrowsConfUpgradeException() throws Exception {
		// a file that can be read but not written, whoever runs the test
		Files.delete(home.resolve("conf/wrapper.conf"));
		// On Linux, /proc/version can be read but not written.
		Files.createSymbolicLink(home.resolve("conf/wrapper.conf"), Paths.get("/proc/version"));
		assertThrows(ConfUpgradeException.class, this::update);
	}

	@Test
	void missingTargetFileThrowsConfUpgradeException() throws Exception {
		Files.delete(home.resolve("conf/wrapper.conf"));
		// A missing target file ends in ConfUpgradeException rather than an I/O exception.
		assertThrows(ConfUpgradeException.class, this::update);
	}
}
