/*
 * Generates a 2048-bit RSA key pair and stores it for the server and its ColDB directory by
 * overriding hooks of DefaultKeyPairGenerator. A new pair is required only while bin/isc_key.lock
 * exists, and postProcess deletes that file. Keys are hex-encoded. The private key goes into the
 * value attribute of the first property element of two security-privatekey.xml files, and the
 * public key goes into configuration.properties as internalrequest.publickey.
 */
package com.zoho.servicelauncher.util;

import com.zoho.onprem.fw.functions.ThrowableFunction;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.onprem.fw.util.keygen.DefaultKeyPairGenerator;
import com.zoho.onprem.fw.util.keygen.KeyPairAlgorithm;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ISCKeyGenerator extends DefaultKeyPairGenerator {

	private static final Logger LOGGER = Logger.getLogger(ISCKeyGenerator.class.getName());
	public static final Path ISC_LOCK_FILE_PATH = PCUtil.getServerHome().resolve("bin").resolve("isc_key.lock");

	protected ISCKeyGenerator() {
		super(KeyPairAlgorithm.RSA, 2048);
	}

	/**
	 * Holder idiom: the Instance class and its single generator are initialised on the first call,
	 * and JVM class initialisation makes that construction happen only once across threads.
	 */
	public static ISCKeyGenerator getInstance() {
		return Instance.INSTANCE;
	}

	/**
	 * Same file as the first entry of filesToUpdateKey; BIService copies it into the web app.
	 */
	public static Path getPrivateKeyPath() {
		return Paths.get(PCUtil.getServerHome().toString(), "conf", "security-privatekey.xml");
	}

	@Override
	protected boolean isNewKeyGenRequired() {
		// A pair is regenerated only while the lock file exists, so a failed delete in postProcess
		// causes a new pair on the next run.
		return ISC_LOCK_FILE_PATH.toFile().exists();
	}

	@Override
	protected void setPrivateKey(String privateKey) {
		// Files are updated in list order: server home first, then ColDB.
		filesToUpdateKey()
				.forEach(filePath -> CodeBlockExecutor.runAsUnchecked(() -> updateSecurityKey(privateKey, filePath.toString())));
		LOGGER.info("[ISC] Updated the private key in the files");
	}

	@Override
	protected void setPublicKey(String publicKey) {
		Path serverHome = PCUtil.getServerHome();
		updatePublicKey(serverHome, publicKey);
		LOGGER.log(Level.INFO, "[ISC] Updated public key in Analytics");

		updatePublicKey(serverHome.resolve("ColDB"), publicKey);
		LOGGER.log(Level.INFO, "[ISC] Updated public key in ColDB");
	}

	// Encodes the key bytes as a lowercase hex string
	@Override
	protected ThrowableFunction<Key, String> getKeyEncoder() {
		return key -> {
			StringBuilder hexString = new StringBuilder();
			for (byte b : key.getEncoded()) {
				// Each byte gives two characters, for example 10 gives "0a" and -1 gives "ff",
				// because %x formats a negative byte as its unsigned value.
				hexString.append(String.format("%02x", b));
			}
			return hexString.toString();
		};
	}

	private void updatePublicKey(Path homePath, String publicKey) {
		Path configFilePath = homePath.resolve("conf").resolve("configuration.properties");
		Properties confProps = Util.readPropertiesFile(configFilePath.toString());
		confProps.setProperty("internalrequest.publickey", publicKey);
		Util.writeIntoPropertyFile(configFilePath.toString(), confProps, false);
	}

	private void updateSecurityKey(String key, String filePath) throws Exception {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// External entities, XInclude and entity expansion are switched off before the key file is
		// parsed.
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docFactory.setXIncludeAware(false);
		docFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		Document doc = docBuilder.parse(filePath);
		// Only the first property element is changed; a file with no property element or no value
		// attribute fails here with a NullPointerException.
		Node propertyNode = doc.getElementsByTagName("property").item(0);
		NamedNodeMap attr = propertyNode.getAttributes();
		Node nodeAttr = attr.getNamedItem("value");
		nodeAttr.setTextContent(key);
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(doc);
		// The result is written back to the same path, replacing the file that was parsed.
		StreamResult result = new StreamResult(new File(filePath));
		transformer.transform(source, result);
	}

	@Override
	protected List<Path> filesToUpdateKey() {
		List<Path> filePaths = new ArrayList<>(Collections.emptyList());
		filePaths.add(PCUtil.getServerHome().resolve("conf").resolve("security-privatekey.xml"));
		filePaths.add(PCUtil.getServerHome().resolve("ColDB").resolve("conf").resolve("security-privatekey.xml"));
		return filePaths;
	}

	@Override
	protected void postProcess() {
		File iscLockFile = ISC_LOCK_FILE_PATH.toFile();
		if (iscLockFile.exists()) {
			// The result of the delete is only logged, not acted on.
			boolean result = iscLockFile.delete();
			LOGGER.info("Deleted the ISC lock file: " + result);
		}
	}

	private static class Instance {

		private static final ISCKeyGenerator INSTANCE = new ISCKeyGenerator();

	}
}
