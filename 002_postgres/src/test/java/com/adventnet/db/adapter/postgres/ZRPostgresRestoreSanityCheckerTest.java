/*
 * Tests ZRPostgresRestoreSanityChecker against a copy of the /home test resource in a temp folder,
 * with server.home pointing at that copy before each checker is built. With IS_MULTIDB=false,
 * checkRestore of the migration backup must reorder Module rows, place decodable logos and
 * dashboard images, add a wrapper classpath entry and rewrite the IAM message files. A missing
 * backup file must throw before those steps run, while an undecodable logo is skipped and later
 * steps go on. Without IS_MULTIDB, both checks return true and create no migrationBackup folder.
 */
package com.adventnet.db.adapter.postgres;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.adapter.RestoreResult;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZRPostgresRestoreSanityCheckerTest {

	@TempDir
	Path home;

	@BeforeEach
	void copyHome() throws Exception {
		org.apache.commons.io.FileUtils.copyDirectory(new File(getClass().getResource("/home").toURI()), home.toFile());
		// read when the checker is constructed
		System.setProperty("server.home", home.toString());
	}

	@AfterEach
	void clearProperties() {
		System.clearProperty("server.home");
		System.clearProperty("IS_MULTIDB");
	}

	/**
	 * Reads the language's message file fresh from disk on each call, so it sees whatever
	 * checkRestore wrote.
	 */
	private static Properties lang(Path home, String lang) throws Exception {
		return FileUtils.readPropertyFile(home.resolve("lib/iam/resources/MessageResources_" + lang + ".properties").toFile());
	}

	/**
	 * Returns MODULEORDER of the Module row with that name. The tests compare it with an int
	 * literal that boxes to Integer, so a Long value would not be equal.
	 */
	private static Object moduleOrder(String module) throws Exception {
		return DataAccess.get("Module", new Criteria(Column.getColumn("Module", "MODULENAME"), module, Criteria.EQUAL)).getRow("Module").get("MODULEORDER");
	}

	@Test
	void checkRestoreOfMigrationBackup() throws Exception {
		System.setProperty("IS_MULTIDB", "false");
		// m.zip comes from the copied home resource.
		assertTrue(new ZRPostgresRestoreSanityChecker().checkRestore(new RestoreResult(home.toString(), "m.zip")));

		assertEquals(85, moduleOrder("Accounts"));
		assertEquals(80, moduleOrder("BI"));
		// ImageIO.read returns null for bytes no reader can decode, so assertNotNull checks that
		// each file is a real image, not merely present.
		for (String logo : new String[] { "webapps/ROOT/themes/common/images/Rebrandzdblogo.png",
				"webapps/ROOT/themes/common/images/Rebrandzdblogo.jpg", "webapps/ROOT/themes/common/images/zdblogo.jpg",
				"webapps/ROOT/themes/common/images/prodlogo.png", "webapps/ROOT/themes/common/images/prodlogo.jpg",
				"webapps/ROOT/serverimages/poweredbylogoforOP.gif", "webapps/iam/images/zlogo.png",
				"brand/webapps/iam/images/zlogo.png", "webapps/ROOT/zrop/images/dashboardimages/a.png" }) {
			assertNotNull(ImageIO.read(home.resolve(logo).toFile()), logo);
		}
		// notes.txt is not an image, yet it must reach the served dashboardimages folder byte for
		// byte.
		assertArrayEquals(Files.readAllBytes(home.resolve("migrationBackup/dashboardimages/notes.txt")),
				Files.readAllBytes(home.resolve("webapps/ROOT/zrop/images/dashboardimages/notes.txt")));
		assertTrue(Files.readString(home.resolve("conf/wrapper.conf")).contains("wrapper.java.classpath.2=lib/new.jar"));
		for (String lang : new String[] { "en", "de" }) {
			// en and de must end up with the same title and the same IAM.OR value.
			assertEquals("Our Reports", lang(home, lang).getProperty("IAM.HOME.WELCOMEPAGE.TITLE1"));
			assertEquals("OR", lang(home, lang).getProperty("IAM.OR"));
		}
	}

	@Test
	void missingBackupFileAbortsTheLaterSteps() throws Exception {
		System.setProperty("IS_MULTIDB", "false");
		// The missing zip surfaces as a RuntimeException. The checks after it show that the
		// wrapper, the de message file (still oder) and the logos were left unchanged.
		assertThrows(RuntimeException.class, () -> new ZRPostgresRestoreSanityChecker().checkRestore(new RestoreResult(home.toString(), "missing.zip")));

		assertFalse(Files.readString(home.resolve("conf/wrapper.conf")).contains("lib/new.jar"));
		assertEquals("oder", lang(home, "de").getProperty("IAM.OR"));
		assertFalse(Files.exists(home.resolve("webapps/iam/images/zlogo.png")));
	}

	@Test
	void undecodableLogoIsOnlyLoggedAndLaterStepsGoOn() throws Exception {
		System.setProperty("IS_MULTIDB", "false");
		// Builds a zip whose only entry is a .png holding plain text, which ImageIO cannot decode.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(home.resolve("bad.zip")))) {
			zip.putNextEntry(new ZipEntry("logoImages/zlogo.png"));
			zip.write("not an image".getBytes());
		}
		assertTrue(new ZRPostgresRestoreSanityChecker().checkRestore(new RestoreResult(home.toString(), "bad.zip")));

		// The bad logo is not copied, yet the wrapper classpath step still runs.
		assertFalse(Files.exists(home.resolve("webapps/iam/images/zlogo.png")));
		assertTrue(Files.readString(home.resolve("conf/wrapper.conf")).contains("wrapper.java.classpath.2=lib/new.jar"));
	}

	@Test
	void byDefaultBackupAndRestoreChecksPassAndDoNothing() throws Exception {
		// Without IS_MULTIDB, both checks pass and nothing is extracted into migrationBackup.
		ZRPostgresRestoreSanityChecker checker = new ZRPostgresRestoreSanityChecker();
		assertTrue(checker.checkBackup(new BackupResult()));
		assertTrue(checker.checkRestore(new RestoreResult(home.toString(), "m.zip")));
		assertFalse(Files.exists(home.resolve("migrationBackup")));
	}
}
