package com.zoho.servicelauncher.util;

import static com.zoho.servicelauncher.TestHome.props;
import static com.zoho.servicelauncher.TestHome.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.servicelauncher.TestHome;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class ISCKeyGeneratorTest {

	@TempDir
	static Path home;

	String privateKeyIn(String file) throws Exception {
		return ((Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(home.resolve(file).toFile())
				.getElementsByTagName("property").item(0)).getAttribute("value");
	}

	@Test
	void setKeyWritesOneKeyPairOnlyWhileLocked() throws Exception {
		TestHome.copy(home);
		System.setProperty("server.home", home.toString());
		String before = read(home, "conf/security-privatekey.xml");
		ISCKeyGenerator.getInstance().setKey();
		assertEquals(before, read(home, "conf/security-privatekey.xml"));
		assertEquals("old", props(home.resolve("ColDB/conf/configuration.properties")).getProperty("internalrequest.publickey"));

		Files.createFile(home.resolve("bin/isc_key.lock"));
		ISCKeyGenerator.getInstance().setKey();
		String privateHex = privateKeyIn("conf/security-privatekey.xml");
		assertEquals(privateHex, privateKeyIn("ColDB/conf/security-privatekey.xml"));
		assertEquals("old", privateKeyIn("webapps/ROOT/WEB-INF/conf/security-privatekey.xml"));
		String publicHex = props(home.resolve("conf/configuration.properties")).getProperty("internalrequest.publickey");
		assertEquals(publicHex, props(home.resolve("ColDB/conf/configuration.properties")).getProperty("internalrequest.publickey"));
		assertFalse(Files.exists(home.resolve("bin/isc_key.lock")));

		KeyFactory rsa = KeyFactory.getInstance("RSA");
		PrivateKey privateKey = rsa.generatePrivate(new PKCS8EncodedKeySpec(HexFormat.of().parseHex(privateHex)));
		PublicKey publicKey = rsa.generatePublic(new X509EncodedKeySpec(HexFormat.of().parseHex(publicHex)));
		Signature sign = Signature.getInstance("SHA256withRSA");
		sign.initSign(privateKey);
		sign.update(new byte[] { 1, 2, 3 });
		byte[] signature = sign.sign();
		sign.initVerify(publicKey);
		sign.update(new byte[] { 1, 2, 3 });
		assertTrue(sign.verify(signature));
		assertEquals(home.resolve("conf/security-privatekey.xml"), ISCKeyGenerator.getPrivateKeyPath());
	}
}
