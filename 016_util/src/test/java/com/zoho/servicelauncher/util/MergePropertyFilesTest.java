/*
 * Calls MergePropertyFiles.main in this JVM with the IAM resources folder, a package name and a
 * requirement name, on a copy of the test home. The langFileGroupMerge requirement merges language
 * files: op values override global ones, keys found only in global stay, new language files are
 * created and the locale file is replaced. Any other requirement name changes no file.
 */
package com.zoho.servicelauncher.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MergePropertyFilesTest {

	static Path copyHome(Path tmp) throws Exception {
		FileUtils.copyDirectory(new File("src/test/resources/home"), tmp.toFile());
		return tmp;
	}

	/**
	 * Returned as a Map, so assertEquals against Map.of compares every entry and fails on any
	 * extra key.
	 */
	static Map<Object, Object> props(Path home, String file) throws Exception {
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(home.resolve(file))) { p.load(in); }
		return p;
	}

	@Test
	void langFileGroupMerge(@TempDir Path tmp) throws Exception {
		Path h = copyHome(tmp);
		MergePropertyFiles.main(new String[] {h.resolve("lib/iam/resources").toString(), "pkg", "langFileGroupMerge"});
		String res = "lib/iam/resources/";
		// a takes the op value, while b, present only in the global file, keeps the global value.
		assertEquals(Map.of("a", "op", "b", "global"), props(h, res + "I18NResources_pt_BR.properties"));
		assertEquals(Map.of("a", "fr"), props(h, res + "I18NResources_fr.properties"));
		assertEquals(Map.of("lang", "new"), props(h, "conf/Accounts/IAM/locale/languages_fr.properties"));
		// The br and tw files do not exist in the fixture and are created by the merge.
		assertEquals(Map.of("a", "op", "b", "global"), props(h, res + "I18NResources_br.properties"));
		assertEquals(Map.of("t", "global"), props(h, res + "I18NResources_tw.properties"));
		assertEquals(Map.of("m", "br"), props(h, "conf/localized/messages_br.properties"));
		assertEquals(Map.of("m", "tw"), props(h, "conf/localized/messages_tw.properties"));
	}

	@Test
	void otherRequirementChangesNothing(@TempDir Path tmp) throws Exception {
		Path h = copyHome(tmp);
		MergePropertyFiles.main(new String[] {h.resolve("lib/iam/resources").toString(), "pkg", "other"});
		assertEquals(Map.of("a", "global", "b", "global"), props(h, "lib/iam/resources/I18NResources_pt_BR.properties"));
		assertEquals(Map.of("lang", "old"), props(h, "conf/Accounts/IAM/locale/languages_fr.properties"));
		// With another requirement no new language file appears.
		assertFalse(Files.exists(h.resolve("lib/iam/resources/I18NResources_br.properties")));
	}
}
