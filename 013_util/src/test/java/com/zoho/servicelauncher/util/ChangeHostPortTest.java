/*
 * Checks the ChangeHostPort program end to end: each test copies the test server home through
 * TestHome, runs the program's main in a child JVM with the arguments under test, and then
 * compares its exit code, its output and the files it rewrote. freePort supplies ports the
 * operating system picked as free. assertPort checks that every rewritten file agrees with the
 * https port and with the other ports stored in conf/port.properties.
 */
package com.zoho.servicelauncher.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

class ChangeHostPortTest {
	static final String MAIN = "com.zoho.servicelauncher.util.ChangeHostPort";
	/**
	 * Resolved once in the test JVM; the expected URLs use it, so the child process must resolve
	 * the same host name.
	 */
	static final String HOST = Util.getHostName();

	/**
	 * Binding port 0 lets the OS choose the port; the socket is closed before returning, so the
	 * program under test can bind that port.
	 */
	static String freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return String.valueOf(s.getLocalPort());
		}
	}

	/** Checks every file against port.properties after a run that set the https port p. */
	static void assertPort(TestHome h, String p) throws Exception {
		Properties ports = h.props("conf/port.properties");
		// The http port is read back from port.properties rather than passed in, because a silent
		// run only sets the https port.
		String http = ports.getProperty("reports.http.port");
		assertEquals(p, ports.getProperty("reports.https.port"));
		assertEquals(p, ports.getProperty("iam.https.port"));
		assertEquals(p, h.props("conf/install.txt").getProperty("reports.https.port"));
		// Canonical form: the program must write the fonts path with symlinks in the temporary
		// folder resolved, or this comparison fails.
		String fonts = new File(h.dir.toFile(), "webapps/ROOT/v1/themes/common/fonts").getCanonicalPath();
		assertEquals(fonts + File.separator + "Arial.ttf", h.props("conf/pdffontstyles.properties").getProperty("font1"));
		// ColDB's server.xml follows the controller port stored in port.properties, not p.
		assertTrue(h.read("ColDB/conf/server.xml").contains("port=\"" + ports.getProperty("coldb.controller.https.port") + "\""));
		Map yml = new Yaml().load(h.read("conf/onpremise_configurations.yml"));
		Map aaa = (Map) yml.get("aaaserver"), zrop = (Map) yml.get("zrop");
		assertEquals("https://" + HOST + ":" + p, zrop.get("url"));
		assertEquals(new File(h.dir.toFile(), "lib/iam/resources").getCanonicalPath(), ((Map) zrop.get("templates")).get("i18nfiles"));
		assertEquals("https://" + HOST + ":" + p + "/iam", aaa.get("url"));
		// The IAM server URL uses localhost, while the aaaserver url above uses the resolved host
		// name.
		assertEquals("https://localhost:" + p + "/iam", ((Map) aaa.get("system.configurations")).get("iam.server.url"));
		// The whole install.js must equal this single line, with the http URL on localhost and the
		// https URL on the host name.
		assertEquals("var reportsHttpUrl = 'http://localhost:" + http + "';var reportsHttpsUrl = 'https://" + HOST + ":" + p
				+ "';", h.read("conf/install.js"));
		Properties app = h.props("conf/app.properties");
		assertEquals("localhost:" + p, app.getProperty("server.url"));
		assertEquals("https://" + HOST + ":" + p + "/", app.getProperty("zapp.cloud.url"));
		String server = h.read("conf/server.xml");
		// Both connectors must move: the https one onto p, and the http one must redirect to p;
		// the file text is the failure message.
		assertTrue(server.contains("<Connector port=\"" + p + "\"/>") && server.contains("port=\"" + http + "\" redirectPort=\"" + p + "\""), server);
		assertEquals("var port = ':" + p + "';", h.read("op_files/op_common.js").trim());
		assertEquals("https://" + HOST + ":" + p, h.props("conf/domain/zadomain.properties").getProperty("SERVER_ALIAS_URL"));
	}

	@Test
	void silentRunTwiceMovesEveryFile(@TempDir Path tmp) throws Exception {
		TestHome h = new TestHome(tmp);
		String p = freePort();
		// h.out is passed as the message, so a failure shows the child's console output.
		assertEquals(0, h.run(MAIN, p, "silent"), h.out);
		assertPort(h, p);
		// the second run starts from the port the first one wrote (five digits when ephemeral)
		String q = freePort();
		assertEquals(0, h.run(MAIN, q, "silent"), h.out);
		assertPort(h, q);
	}

	@Test
	void installerLongFormTakesEveryPort(@TempDir Path tmp) throws Exception {
		TestHome h = new TestHome(tmp);
		// Argument order is https, installer flag, http, db, controller, as the assertions below
		// map them.
		String p = freePort(), http = freePort(), db = freePort(), ctrl = freePort();
		assertEquals(0, h.run(MAIN, p, "true", http, db, ctrl), h.out);
		assertPort(h, p);
		Properties ports = h.props("conf/port.properties");
		assertEquals(http, ports.getProperty("reports.http.port"));
		assertEquals(ctrl, ports.getProperty("coldb.controller.https.port"));
		assertEquals(db, ports.getProperty("db.port"));
		assertEquals("url=jdbc:postgresql://localhost:" + db + "/db", h.read("conf/database_params.conf").trim());
		String iam = "value=\"http://localhost:" + http + "/iam\"";
		String root = h.read("webapps/ROOT/WEB-INF/security-properties.xml");
		assertTrue(root.contains(iam) && root.contains("name=\"disable.service.url.throttles\" value=\"true\""), root);
		assertTrue(h.read("webapps/iam/WEB-INF/security-properties.xml").contains(iam));
		assertEquals("localhost:" + http + "/iam", h.props("conf/app.properties").getProperty("zdb.domain.login.iamserver"));
	}

	@Test
	void portRules(@TempDir Path tmp) throws Exception {
		TestHome h = new TestHome(tmp);
		String before = h.read("conf/port.properties");
		// No argument at all exits 1.
		assertEquals(1, h.run(MAIN), h.out);
		// A port that is not numeric exits 1.
		assertEquals(1, h.run(MAIN, "84a3"), h.out);
		// The socket stays bound for the whole block, so port b is in use for every run inside it.
		try (ServerSocket busy = new ServerSocket(0)) {
			int b = busy.getLocalPort();
			// Without "silent", a busy port fails the run and port.properties is left byte for
			// byte as it was.
			assertEquals(1, h.run(MAIN, String.valueOf(b)), h.out);
			assertEquals(before, h.read("conf/port.properties"));
			// In silent mode a busy port is moved up by ten instead, e.g. b = 50000 is stored as
			// 50010.
			assertEquals(0, h.run(MAIN, String.valueOf(b), "silent"), h.out);
			assertEquals(b + 10, Integer.parseInt(h.props("conf/port.properties").getProperty("reports.https.port")));
			// installer with the stored port busy: the prompt is shown and 'n' ends the run
			Util.updateKeyValuePair(h.dir.resolve("conf/port.properties").toString(), "reports.https.port", String.valueOf(b));
			// Answers the prompt with no, which makes the run exit 1.
			h.in = "n\n";
			assertEquals(1, h.run(MAIN, "-1", "true"), h.out);
			assertTrue(h.out.contains("HTTPs Port " + b + " is occupied currently.  Would you like to enter another port? [y/n]"), h.out);
		}
		// Once the socket is closed, "-1" keeps the stored port and copies it into install.txt.
		String stored = h.props("conf/port.properties").getProperty("reports.https.port");
		assertEquals(0, h.run(MAIN, "-1"), h.out);
		assertEquals(stored, h.props("conf/install.txt").getProperty("reports.https.port"));
	}

	@Test
	void listeningServerChangesNothing(@TempDir Path tmp) throws Exception {
		TestHome h = new TestHome(tmp);
		try (ServerSocket server = new ServerSocket(0)) {
			// install.txt now names a port that something is listening on.
			Files.writeString(h.dir.resolve("conf/install.txt"), "reports.https.port=" + server.getLocalPort() + "\n");
			String before = h.read("conf/port.properties");
			// The run still exits 0, yet leaves port.properties and the fonts file at their
			// fixture values.
			assertEquals(0, h.run(MAIN, freePort(), "silent"), h.out);
			assertTrue(h.out.contains("Server seems to be running"), h.out);
			assertEquals(before, h.read("conf/port.properties"));
			assertEquals("font1=/x/Arial.ttf", h.read("conf/pdffontstyles.properties").trim());
		}
	}
}
