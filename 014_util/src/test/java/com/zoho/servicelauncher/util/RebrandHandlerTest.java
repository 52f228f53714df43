/*
 * Checks the RebrandHandler program in a child JVM, and calls several Util property, XML and
 * folder helpers directly. Every rebranding run needs pgsql/lib to exist first, because without it
 * the run ends with exit 1 before zadomain.properties is written. One test runs the program twice
 * to prove that no XML entry is added twice and that the admin password is changed on the second
 * pass. The helper test traces the merge, replace and add-once rules of the property and XML
 * writers.
 */
package com.zoho.servicelauncher.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

class RebrandHandlerTest {
	static final String MAIN = "com.zoho.servicelauncher.util.RebrandHandler";

	@Test
	void postInstallRunRewritesEveryFile(@TempDir Path tmp) throws Exception {
		TestHome h = new TestHome(tmp);
		// libreadline.so.6 is placed in this folder; without the folder the run exits 1, as
		// missingLibreadlineSourceEndsTheRun shows.
		Files.createDirectories(h.dir.resolve("pgsql/lib"));
		assertEquals(0, h.run(MAIN), h.out);
		// IAM org, app, configurations, security files, libreadline, css, op_common.js (five-digit port replaced)
		String org = h.read("conf/Accounts/data/system/analytics-org.xml");
		assertTrue(org.contains("account_name=\"ZROPORG\"") && org.contains("admin@localhost") && org.contains("password=\"admin\""), org);
		String apps = h.read("conf/Accounts/data/system/app-accounts.xml");
		assertTrue(apps.contains("APP_CODE=\"ZROP\"") && apps.contains("plus.character.allowed.domain.regex"), apps);
		Map yml = new Yaml().load(h.read("conf/onpremise_configurations.yml"));
		Map sys = (Map) ((Map) yml.get("aaaserver")).get("system.configurations");
		// Exactly fourteen block.mfa.mode.* keys must end up in system.configurations.
		assertEquals(14, sys.keySet().stream().filter(k -> k.toString().startsWith("block.mfa.mode.")).count());
		assertEquals("support@localhost", sys.get("support.emailid"));
		// The zrop section is left as an empty map.
		assertEquals(Map.of(), yml.get("zrop"));
		String sec = h.read("webapps/ROOT/WEB-INF/security-properties.xml");
		// Entries naming antivirus are removed, while those marked keep remain.
		assertTrue(!sec.contains("antivirus") && sec.contains("keep"), sec);
		assertTrue(h.read("webapps/iam/WEB-INF/security-unauth.xml").contains("threshold=\"100\""));
		assertTrue(Files.exists(h.dir.resolve("pgsql/lib/libreadline.so.6")));
		assertTrue(h.read("webapps/iam/v2/components/css/accountsstyle.css").contains(".op{}"));
		// The five-digit port in the fixture is replaced by 9443.
		assertEquals("var port = ':9443';", h.read("op_files/op_common.js").trim());
		// product name in zadomain, yml, build info and wrapper
		assertEquals("My Reports", h.props("conf/domain/zadomain.properties").getProperty("PRODUCT_NAME"));
		assertEquals("My Reports", sys.get("partner.name"));
		assertTrue(sys.get("iam.helplink").toString().contains("product-b"));
		assertEquals("My Reports", h.props("conf/build_info.properties").getProperty("PRODUCT_NAME"));
		Properties wrapper = h.props("conf/wrapper_linux.conf");
		// The service name has no spaces, while the display name below keeps them.
		assertEquals("MyReportsServer", wrapper.getProperty("wrapper.ntservice.name"));
		assertEquals("My Reports Server", h.props("conf/wrapper.conf").getProperty("wrapper.ntservice.displayname"));
		// app.properties mail keys, lock file
		assertEquals("support@localhost", h.props("conf/app.properties").getProperty("mail.smtp.from"));
		assertTrue(Files.exists(h.dir.resolve("aplugin.lock")));
		// pg_hba md5, ext conf settings
		assertTrue(h.read("pgsql/data/pg_hba.conf").contains("  md5"));
		assertEquals("512MB", h.props("pgsql/ext_conf/00framework_ext.conf").getProperty("shared_buffers"));
		// certificate and key readable by the owner only
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(h.dir.resolve("pgsql/sslcerts/root.key"))));
		// system and configuration properties
		assertEquals("AaaServer", h.props("conf/system_properties.conf").getProperty("service.name"));
		assertEquals("true", h.props("conf/configuration.properties").getProperty("ignore.tinyint.validation"));
		// import size and persistence settings
		assertTrue(h.read("webapps/ROOT/WEB-INF/securityxmls/security-import.xml").contains("max-size=\"1000000\""));
		String pers = h.read("conf/Persistence/persistence-configurations.xml");
		assertTrue(pers.contains("name=\"StartDBServer\" value=\"true\"") && pers.contains("value=\"1800\""), pers);
	}

	@Test
	void secondRunAddsNothingTwiceAndResetsPasswords(@TempDir Path tmp) throws Exception {
		TestHome h = new TestHome(tmp);
		Files.createDirectories(h.dir.resolve("pgsql/lib"));
		assertEquals(0, h.run(MAIN), h.out);
		assertEquals(0, h.run(MAIN), h.out);
		String org = h.read("conf/Accounts/data/system/analytics-org.xml");
		// With limit -1, split keeps trailing empty strings, so parts minus one equals the number
		// of matches, e.g. "aXb" split on X gives two parts, one match.
		assertEquals(1, org.split("ZROPORG", -1).length - 1);
		// The second run replaces the default admin password.
		assertFalse(org.contains("password=\"admin\""), org);
		assertEquals(1, h.read("conf/Accounts/data/system/app-accounts.xml").split("APP_CODE=\"ZROP\"", -1).length - 1);
	}

	@Test
	void missingCommonJsExits11BeforeRebranding(@TempDir Path tmp) throws Exception {
		TestHome h = new TestHome(tmp);
		Files.createDirectories(h.dir.resolve("pgsql/lib"));
		Files.delete(h.dir.resolve("op_files/op_common.js"));
		// Exit 11 is checked before any rebranding, so zadomain.properties stays empty.
		assertEquals(11, h.run(MAIN), h.out);
		assertEquals("", h.read("conf/domain/zadomain.properties"));
	}

	@Test
	void missingLibreadlineSourceEndsTheRun(@TempDir Path tmp) throws Exception {
		TestHome h = new TestHome(tmp);
		assertEquals(1, h.run(MAIN), h.out);
		assertEquals("", h.read("conf/domain/zadomain.properties"));
	}

	@Test
	void utilPropertyAndXmlRules(@TempDir Path tmp) throws Exception {
		Path f = tmp.resolve("a.properties"), g = tmp.resolve("b.properties"), x = tmp.resolve("a.xml");
		Files.writeString(f, "a=1\nb=1\n");
		Properties p = new Properties();
		p.setProperty("b", "2");
		// With false the existing keys survive, so a stays 1 while b is updated.
		Util.writeIntoPropertyFile(f.toString(), p, false);
		assertEquals("1", Util.readPropertiesFile(f.toString()).getProperty("a"));
		// With true the file is rewritten to hold only the given properties.
		Util.writeIntoPropertyFile(f.toString(), p, true);
		assertEquals(Map.of("b", "2"), Util.readPropertiesFile(f.toString()));
		// Writing to a file that does not exist creates nothing.
		Util.writeIntoPropertyFile(g.toString(), p, false);
		assertFalse(Files.exists(g));
		Files.writeString(g, "b=3\nc=3\n");
		// Values from g win: f held only b=2, so it ends with b=3 and the added c=3.
		Util.mergePropertyFiles(f.toString(), g.toString());
		assertEquals(Map.of("b", "3", "c", "3"), Util.readPropertiesFile(f.toString()));
		Files.writeString(x, "<p><e name=\"k\" value=\"1\"/></p>");
		String[] keys = {"name", "value"};
		Util.addPropInXMLFile(x.toString(), "p", "e", keys, new String[] {"n", "2"});
		// A second add with the same name n is ignored, so its value stays 2.
		Util.addPropInXMLFile(x.toString(), "p", "e", keys, new String[] {"n", "3"});
		Util.updatePropInXMLFile(x.toString(), "e", "name", "k", "value", "5");
		// An update whose name matches no element adds nothing, so no 6 appears.
		Util.updatePropInXMLFile(x.toString(), "e", "name", "none", "value", "6");
		String xml = Files.readString(x);
		// Two elements remain: the original k and the added n.
		assertEquals(2, xml.split("<e ", -1).length - 1, xml);
		assertTrue(xml.contains("name=\"n\" value=\"2\"") && xml.contains("name=\"k\" value=\"5\"") && !xml.contains("6"), xml);
		// a folder copy that fails (the target's parent is a file) reaches the caller
		Files.writeString(Files.createDirectories(tmp.resolve("src")).resolve("s.txt"), "s");
		// The target's parent f is a regular file, so the copy fails and the IOException reaches
		// the caller.
		assertThrows(IOException.class, () -> Util.copyFolder(tmp.resolve("src").toString(), f.resolve("sub").toString()));
	}
}
