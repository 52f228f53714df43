/*
 * Runs ChangeHostPort's main in a child JVM on a copied home and checks that the chosen HTTPS port
 * and the ports derived from it reach every property, XML, YAML, JSON and JS file, and that ISC
 * keys are regenerated while the lock is present. The arguments pick the form: one port, a port
 * plus "silent", or the installer form with "true" and up to five more ports. Other tests cover
 * the gates: no arguments or a busy port in the interactive form ends with exit code 1, a server
 * already on install.txt's port skips the run, and the silent form moves past a busy port.
 */
package com.zoho.servicelauncher.util;

import static com.zoho.servicelauncher.TestHome.props;
import static com.zoho.servicelauncher.TestHome.read;
import static com.zoho.servicelauncher.TestHome.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.servicelauncher.TestHome;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.yaml.snakeyaml.Yaml;

class ChangeHostPortTest {

	/**
	 * Run by name in the child JVM, so the test needs no compile-time link to the class.
	 */
	static final String MAIN = "com.zoho.servicelauncher.util.ChangeHostPort";

	@TempDir
	Path home;

	/**
	 * Binds port 0 to let the OS choose a port and closes the socket on return, so the port is
	 * only likely to be free when the child uses it.
	 */
	static String freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return String.valueOf(s.getLocalPort());
		}
	}

	/**
	 * Reads an attribute of the index-th element with that tag, in document order; a missing
	 * element ends in a NullPointerException.
	 */
	String attr(String file, String tag, int index, String name) throws Exception {
		Element e = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(home.resolve(file).toFile())
				.getElementsByTagName(tag).item(index);
		return e.getAttribute(name);
	}

	@Test
	void silentRunWritesPortEverywhereAndNewKeysWhileLocked() throws Exception {
		TestHome.copy(home);
		// The lock asks for new ISC keys, and the run must remove it, as checked further down.
		Files.createFile(home.resolve("bin/isc_key.lock"));
		String p = freePort();
		assertEquals(0, run(home, MAIN, p, "silent"), read(home, "out.log"));

		Properties ports = props(home.resolve("conf/port.properties"));
		assertEquals(p, ports.getProperty("reports.https.port"));
		assertEquals(p, ports.getProperty("iam.https.port"));
		assertEquals(p, props(home.resolve("conf/install.txt")).getProperty("reports.https.port"));
		assertEquals(p, attr("conf/server.xml", "Connector", 0, "port"));
		// The HTTP connector keeps the http port from port.properties, but its redirectPort
		// follows the new HTTPS port.
		assertEquals(ports.getProperty("reports.http.port"), attr("conf/server.xml", "Connector", 1, "port"));
		assertEquals(p, attr("conf/server.xml", "Connector", 1, "redirectPort"));
		assertEquals(ports.getProperty("coldb.controller.https.port"), attr("ColDB/conf/server.xml", "Connector", 0, "port"));
		assertTrue(read(home, "ColDB/conf/PC/GRPC/grpc_config.json").contains("\"port\": " + ports.getProperty("coldb.controller.grpc.port")));
		assertTrue(read(home, "conf/PC/GRPC/grpc_config.json").contains("\"port\": " + ports.getProperty("analytics.grpc.port")));
		// External URLs use the canonical name of the local host, while the IAM server URL below
		// uses localhost.
		String url = "https://" + InetAddress.getLocalHost().getCanonicalHostName() + ":" + p;
		Map<String, Map<String, Object>> yaml = new Yaml().load(read(home, "conf/onpremise_configurations.yml"));
		assertEquals(url, yaml.get("zrop").get("url"));
		assertEquals("https://localhost:" + p + "/iam", ((Map) yaml.get("aaaserver").get("system.configurations")).get("iam.server.url"));
		assertEquals("localhost:" + p, props(home.resolve("conf/app.properties")).getProperty("server.url"));
		assertTrue(read(home, "conf/install.js").contains("var reportsHttpsUrl = '" + url + "';"));
		assertEquals("var port = ':" + p + "';\n", read(home, "op_files/op_common.js"));
		assertEquals(url, props(home.resolve("conf/domain/zadomain.properties")).getProperty("SERVER_ALIAS_URL"));
		// Compared against home.toRealPath(), so the font path written must be the resolved
		// absolute path and not the TempDir path as given.
		assertEquals(home.toRealPath().resolve("webapps/ROOT/themes/common/fonts/Arial.ttf").toString(),
				props(home.resolve("conf/pdffontstyles.properties")).getProperty("arial"));
		// ISC keys: one private key in the three XML files, one public key in both configurations.
		String privateKey = attr("conf/security-privatekey.xml", "property", 0, "value");
		// The private key is stored as lower-case hex, at least 1000 characters long.
		assertTrue(privateKey.matches("[0-9a-f]{1000,}"));
		assertEquals(privateKey, attr("ColDB/conf/security-privatekey.xml", "property", 0, "value"));
		assertEquals(privateKey, attr("webapps/ROOT/WEB-INF/conf/security-privatekey.xml", "property", 0, "value"));
		String publicKey = props(home.resolve("conf/configuration.properties")).getProperty("internalrequest.publickey");
		// The public key is hex as well, at least 500 characters long, and must be identical in
		// the two configurations.
		assertTrue(publicKey.matches("[0-9a-f]{500,}"));
		assertEquals(publicKey, props(home.resolve("ColDB/conf/configuration.properties")).getProperty("internalrequest.publickey"));
		// The lock is removed once the keys are written, so a later run keeps them.
		assertFalse(Files.exists(home.resolve("bin/isc_key.lock")));

		// One-argument form, no lock: a second five-digit port replaces the first in op_common.js; keys stay.
		String p2 = freePort();
		assertEquals(0, run(home, MAIN, p2), read(home, "out.log"));
		// op_common.js must hold only the new port, with no trace of the first one.
		assertEquals("var port = ':" + p2 + "';\n", read(home, "op_files/op_common.js"));
		assertEquals(p2, props(home.resolve("conf/port.properties")).getProperty("reports.https.port"));
		assertEquals(privateKey, attr("conf/security-privatekey.xml", "property", 0, "value"));
	}

	@Test
	void installerRunWithSevenArgumentsWritesDbPortAndSecurityProperties() throws Exception {
		TestHome.copy(home);
		// Six separate free ports, so each assertion below can tell which argument reached which
		// key.
		String https = freePort(), http = freePort(), db = freePort(), ctrl = freePort(), ctrlGrpc = freePort(), anaGrpc = freePort();
		// Argument order: https port, "true", http, db, controller https, controller gRPC,
		// analytics gRPC.
		assertEquals(0, run(home, MAIN, https, "true", http, db, ctrl, ctrlGrpc, anaGrpc), read(home, "out.log"));

		Properties ports = props(home.resolve("conf/port.properties"));
		assertEquals(https, ports.getProperty("reports.https.port"));
		assertEquals(http, ports.getProperty("iam.http.port"));
		assertEquals(db, ports.getProperty("db.port"));
		assertEquals(ctrl, ports.getProperty("coldb.controller.https.port"));
		assertEquals(ctrlGrpc, ports.getProperty("coldb.controller.grpc.port"));
		assertEquals(anaGrpc, ports.getProperty("analytics.grpc.port"));
		// The whole file is expected to be a single url line holding the db port.
		assertEquals("url=jdbc:postgresql://localhost:" + db + "/zrdb\n", read(home, "conf/database_params.conf"));
		String rootSec = read(home, "webapps/ROOT/WEB-INF/security-properties.xml");
		assertTrue(rootSec.contains("value=\"http://localhost:" + http + "/iam\""), rootSec);
		assertTrue(rootSec.contains("com.adventnet.iam.security.ISCAuthImpl"), rootSec);
		assertTrue(rootSec.contains("name=\"waf.temp.dir\""), rootSec);
		assertTrue(read(home, "webapps/iam/WEB-INF/security-properties.xml").contains("value=\"http://localhost:" + http + "/iam\""));
		// Index 1 is the second property element of the developerconsole file.
		assertEquals("ZROP", attr("webapps/developerconsole/WEB-INF/security-properties.xml", "property", 1, "value"));
		assertEquals("localhost:" + http + "/iam", props(home.resolve("conf/app.properties")).getProperty("zdb.domain.login.iamserver"));
	}

	@Test
	void gatesEndOrSkipTheRunAndLeavePortsAlone() throws Exception {
		TestHome.copy(home);
		String before = read(home, "conf/port.properties");
		// No arguments at all ends with exit code 1.
		assertEquals(1, run(home, MAIN));
		// The socket stays bound for the whole block, so its port is busy for every run inside it.
		try (ServerSocket busy = new ServerSocket(0)) {
			// Interactive form with a busy port ends with 1.
			assertEquals(1, run(home, MAIN, String.valueOf(busy.getLocalPort())));
			assertEquals(before, read(home, "conf/port.properties"));
			// A server listening on install.txt's port: nothing is changed.
			Files.writeString(home.resolve("conf/install.txt"), "reports.https.port=" + busy.getLocalPort() + "\n");
			assertEquals(0, run(home, MAIN, freePort(), "silent"));
			assertTrue(read(home, "out.log").contains("Server seems to be running"));
			assertEquals(before, read(home, "conf/port.properties"));
			assertEquals("var port = ':8443';\n", read(home, "op_files/op_common.js"));
			// Installer form reusing the stored port while it is busy: the prompt is shown and 'n' ends with 1.
			Files.writeString(home.resolve("conf/install.txt"), "reports.https.port=1\n");
			// The appended line sets reports.https.port a second time; Properties.load keeps the
			// last value, so the stored port is the busy one.
			Files.writeString(home.resolve("conf/port.properties"), before + "\nreports.https.port=" + busy.getLocalPort() + "\n");
			Files.writeString(home.resolve("in.txt"), "n\n");
			// "-1" with "true" asks the installer form to reuse the stored port; in.txt answers
			// the prompt with 'n', giving exit code 1.
			assertEquals(1, run(home, MAIN, "-1", "true"));
			assertTrue(read(home, "out.log").contains("Would you like to enter another port? [y/n]"), read(home, "out.log"));
			// Removed so that later runs get no redirected input.
			Files.delete(home.resolve("in.txt"));
		}
		// Silent form with no port left in range ends with 1.
		assertEquals(1, run(home, MAIN, "70000", "silent"));
		// Silent form with a busy port moves on in steps of 10.
		try (ServerSocket busy = new ServerSocket(0)) {
			// install.txt again names port 1 and not the busy port, so the run goes past the
			// running-server check.
			Files.writeString(home.resolve("conf/install.txt"), "reports.https.port=1\n");
			int p = busy.getLocalPort();
			assertEquals(0, run(home, MAIN, String.valueOf(p), "silent"));
			assertNotEquals(String.valueOf(p), props(home.resolve("conf/port.properties")).getProperty("reports.https.port"));
			// The chosen port differs from the busy one by a multiple of 10; for example, busy
			// 40000 gives 40010 if that one is free.
			assertEquals(0, (Integer.parseInt(props(home.resolve("conf/port.properties")).getProperty("reports.https.port")) - p) % 10);
		}
	}
}
