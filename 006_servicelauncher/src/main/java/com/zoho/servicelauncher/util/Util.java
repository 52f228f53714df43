/*
 * Static helpers for server setup: fixed paths under SERVER_HOME; host names and URLs built from
 * zohocreator.properties, install.txt (through InstallTxt) and the local machine; and
 * read-modify-write routines for properties, YAML, key=value conf and XML files such as org.xml,
 * app-accounts.xml, oauth.xml and server.xml. Each file routine parses the whole file, edits it in
 * memory and rewrites it, with no locking, so two edits of one file must not run at once. Other
 * helpers copy and delete files, fetch a URL, compare versions, mask strings and read a keystore.
 */
package com.zoho.servicelauncher.util;

import com.zoho.net.handshake.HandShakeUtil;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;
import javax.xml.parsers.ParserConfigurationException;
import org.apache.commons.io.FileUtils;
import org.xml.sax.SAXException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.adventnet.iam.User;

import org.apache.commons.io.FileDeleteStrategy;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Helpers of the creator.* line: the members its parts call, in the forms they call them.
 */
public class Util {

	private static final Logger LOGGER = Logger.getLogger(Util.class.getName());
	private static String separator = File.separator;

	/**
	 * Read once at class load: the server.home system property, else the working directory, made
	 * absolute and normalized. Every path constant below is built from it, so the property must be
	 * set before Util is first used.
	 */
	public static final String SERVER_HOME = Paths.get(System.getProperty("server.home", System.getProperty("user.dir"))).toAbsolutePath().normalize().toString();
	private static final String ZC_PROPERTIES = SERVER_HOME + separator + "conf" + separator + "appcreator" + separator + "zohocreator.properties";
	private static final String ZDB_DBPARAMS = SERVER_HOME + separator + "conf" + separator + "database_params.conf";
	private static final String ORGFILEPATH = SERVER_HOME + separator + "conf" + separator + "Accounts" + separator + "data" + separator + "system" + separator + "org.xml";
	private static final String WORK_ENGINE_CONF_XML = SERVER_HOME + separator + "conf" + separator + "WorkEngine" + separator + "conf-files.xml";
	public static final String OAUTH = SERVER_HOME + separator + "conf" + separator + "Accounts" + separator + "data" + separator + "oauth" + separator + "oauth.xml";
	public static final String APPACCOUNTFILEPATH = SERVER_HOME + separator + "conf" + separator + "Accounts" + separator + "data" + separator + "system" + separator + "app-accounts.xml";
	public static final String CREATORSECURITYPROPFILEPATH = SERVER_HOME + separator + "webapps" + separator + "ROOT" + separator + "WEB-INF" + separator + "security-properties.xml";
	public static final String IAMSECURITYPROPFILEPATH = SERVER_HOME + separator + "webapps" + separator + "iam" + separator + "WEB-INF" + separator + "security-properties.xml";
	public static final String IAMPORTALSECURITYPROPFILEPATH = SERVER_HOME + separator + "webapps" + separator + "iamportal" + separator + "WEB-INF" + separator + "security-properties.xml";

	private static final String ZOHOCREATOR = "ZohoCreator";
	/**
	 * Static fields initialize in textual order, so this field must stay above
	 * TRIMMED_PRODUCT_NAME and the two email constants, which read it directly or through
	 * getProductName; placed below them, they would see false.
	 */
	public static final boolean IS_ZOHO_PRODUCT = InstallTxt.getProductName() != null && InstallTxt.getProductName().startsWith("Zoho");
	public static final String SUPPORT_EMAIL = IS_ZOHO_PRODUCT ? "support@vendor-b.example" : "support@vendor-a.example";
	public static final String SALES_EMAIL = IS_ZOHO_PRODUCT ? "sales@vendor-b.example" : "sales@vendor-a.example";
	/**
	 * Trims the chosen product name, then removes every space in it, so a two-word name becomes
	 * one word.
	 */
	public static final String TRIMMED_PRODUCT_NAME = getProductName().trim().replaceAll(" ", "");

	public static String getProductName() {
		return IS_ZOHO_PRODUCT ? "Zoho Creator" : "AppCreator";
	}

	public static String getFullProductName() {
		return InstallTxt.getProductName();
	}

	public static String getRedirectUri() throws Exception {
		return IS_ZOHO_PRODUCT ? "zcreatoronpremiseaccounts://" : "meappcreatoraccounts://";
	}

	public static String getSuperAdminEmail() {
		return InstallTxt.getProp("user.emailid");
	}

	/**
	 * The key from conf/appcreator/zohocreator.properties; null when the file or the key is missing.
	 */
	public static String getZohoCreatorProperty(String key) {
		// The file is read again on each call and nothing is cached, so edits made by
		// updateKeyValuePair show up at once.
		if(!new File(ZC_PROPERTIES).exists()) {
			return null;
		}
		try {
			return readPropertiesFile(ZC_PROPERTIES).getProperty(key);
		}
		catch(IOException e) {
			// A read error is logged and returned as null, the same as a missing key, so callers
			// cannot tell the two apart.
			LOGGER.log(Level.SEVERE, "Unable to read {0}", ZC_PROPERTIES);
			return null;
		}
	}

	/**
	 * opHostName of zohocreator.properties, else machine.name of install.txt, else this machine's name.
	 */
	public static String getHostName(boolean withPort) {
		String hostName = getZohoCreatorProperty("opHostName");
		// Blank values count as missing, so an opHostName of only spaces falls through to the next
		// source.
		if(hostName == null || hostName.trim().isEmpty()) {
			hostName = InstallTxt.getMachineName();
		}
		if(hostName == null || hostName.trim().isEmpty()) {
			hostName = getHostName();
		}
		// The port always comes from creator.https.port of install.txt, whichever source gave the
		// host.
		return withPort ? hostName + ":" + InstallTxt.getProp("creator.https.port") : hostName;
	}

	public static String getHostName() {
		String hostnameStr = "";
		try {
			InetAddress ip = InetAddress.getLocalHost();
			hostnameStr = ip.getCanonicalHostName();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return hostnameStr;
	}

	private static String buildUrl(boolean https, String host, boolean withPort, String port) {
		return (https ? "https://" : "") + host + (withPort ? ":" + port : "");
	}

	/**
	 * [https://]host[:port]/iam; host is localhost when internalServer is set, else getHostName(false).
	 */
	public static String getIAMUrl(boolean https, boolean withPort, boolean internalServer, String port) throws Exception {
		return buildUrl(https, internalServer ? "localhost" : getHostName(false), withPort, port) + "/iam";
	}

	public static String getCreatorUrl(boolean https, boolean withPort, boolean internalServer, String port) throws Exception {
		return buildUrl(https, internalServer ? "localhost" : getHostName(false), withPort, port);
	}

	public static String getCreatorUrl(boolean https, boolean withPort, boolean internalServer) throws Exception {
		return getCreatorUrl(https, withPort, internalServer, InstallTxt.getProp("creator.https.port"));
	}

	public static String getIAMUrl(boolean https, boolean withPort, String host, boolean unused) throws Exception {
		return buildUrl(https, host, withPort, InstallTxt.getProp("creator.https.port")) + "/iam";
	}

	public static String getCreatorUrl(boolean https, boolean withPort, String host, boolean unused) {
		return buildUrl(https, host, withPort, InstallTxt.getProp("creator.https.port"));
	}

	public static void updateKeyValuePair(final String fileName, final String key, final String value) {
		try{
			LOGGER.log(Level.INFO, "About to update " + key + " with value " + value + " in file : " + fileName);
			// Any failure, including a missing file, is logged with its stack trace and is not
			// passed on to the caller.
			Properties prop = readPropertiesFile(fileName);
			prop.setProperty(key , value);
			// prop already holds the whole file, so the merge in writeIntoPropertyFile only reads
			// the file again before storing it.
			writeIntoPropertyFile(fileName, prop);
			LOGGER.log(Level.INFO, "Successfully updated " + key + " with value " + value + " in file : " + fileName);
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while updating " + key + " with value " + value + " in file : " + fileName);
			e.printStackTrace();
		}
	}

	public static void removeKey(String fileName, String key) {
		LOGGER.log(Level.INFO, "About to remove key : {0} from file : {1}", new Object[] {key, fileName});
		try {
			Properties properties = readPropertiesFile(fileName);
			properties.remove(key);
			// Stored directly instead of through writeIntoPropertyFile, whose merge with the
			// file's current contents would bring the removed key back.
			try (FileOutputStream out = new FileOutputStream(fileName)) {
				properties.store(out, null);
			}
			LOGGER.log(Level.INFO, "Successfully removed key : {0} from file : {1}", new Object[] {key, fileName});
		}
		catch(IOException e) {
			LOGGER.log(Level.SEVERE, "Exception while removing key : {0} from file : {1}", new Object[] {key, fileName});
		}
	}

	public static Properties readPropertiesFile(final String file) throws IOException {
		Properties properties = new Properties();
		try (FileInputStream fileInput = new FileInputStream(file)) {
			properties.load(fileInput);
		}
		return properties;
	}

	/**
	 * Merges prop into the existing file's properties and rewrites the file.
	 */
	public static void writeIntoPropertyFile(final String fileName, final Properties prop) throws IOException {
		Properties properties = readPropertiesFile(fileName);
		// Keys found only in the file stay as they are; keys in prop overwrite the file's values.
		properties.putAll(prop);
		try (FileOutputStream out = new FileOutputStream(fileName)) {
			// store rewrites the whole file in Properties' own order, with a date comment line
			// first; comments and blank lines of the old file are not kept.
			properties.store(out, null);
		}
	}

	public static Map<String, Object> readConfYamlFile(final String fileName) throws IOException {
		try (FileInputStream fis = new FileInputStream(fileName)) {
			// SnakeYAML builds plain Java maps and lists; an empty file gives null.
			return new Yaml().load(fis);
		}
	}

	@SuppressWarnings("rawtypes")
	public static void writeIntoConfYamlFile(final Map ymlMap, final String fileName) throws IOException {
		LOGGER.log(Level.INFO, "About to update props in the {0} file ", fileName);
		DumperOptions dumperOptions = new DumperOptions();
		// BLOCK style writes nested maps as indented lines instead of inline {...} flow.
		dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		Yaml yaml = new Yaml(dumperOptions);
		String yamlStr = yaml.dump(ymlMap);
		try (FileOutputStream fos = new FileOutputStream(fileName)) {
			// The UTF-8 encoding is explicit, so the output does not depend on the platform
			// charset.
			fos.write(yamlStr.getBytes("UTF-8"));
		}
		LOGGER.log(Level.INFO, "Successfuly updated props in the {0} file ", fileName);
	}

	/**
	 * Replaces each uncommented line holding "paramName=" (spaces allowed before the '=') with
	 * paramName=paramValue.
	 */
	public static void updateConf(final String fileName, final String paramName, final String paramValue) throws IOException {
		LOGGER.log(Level.INFO, "updateConf - " + fileName + " : " + paramName + " : " + paramValue);
		// Pattern.quote makes any dots in the name literal. find searches anywhere in the line,
		// and the whole matching line, including any text before the name, is replaced. Example:
		// name "port", value 9090, line "port = 80" becomes "port=9090".
		Pattern p = Pattern.compile(Pattern.quote(paramName) + " *=");
		StringBuffer buffer = new StringBuffer();
		try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (!line.trim().startsWith("#") && p.matcher(line).find()) {
					line = paramName+"="+paramValue;
				}
				// Every line is written with "\n" whatever line ending the file used, and a file
				// without a final newline gains one.
				buffer.append(line+"\n");
			}
		}
		try (FileOutputStream fos = new FileOutputStream(fileName)) {
			// getBytes uses the platform default charset.
			fos.write(buffer.toString().getBytes());
		}
	}

	public static void updateWrapperConf(final String fileName, final String paramName, final String paramValue) throws Exception {
		updateConf(fileName, paramName, paramValue);
	}

	public static void updateDBParams(String dbPort) throws Exception {
		// A run of exactly five digits between ':' and '/' is replaced: with dbPort 5433,
		// "host:33356/db" becomes "host:5433/db". Four- or six-digit ports do not match and stay
		// as they are.
		Util.findAndReplaceInFile(ZDB_DBPARAMS, ":\\d{5}/", ":"+ dbPort +"/");
	}

	public static void findAndReplaceInFile(final String fileName, final String findKey, final String replaceWith){
		LOGGER.log(Level.INFO, "About to replace : " + findKey + " with : " + replaceWith + " in file : " + fileName);
		File file = new File(fileName);
		// A missing file ends the whole JVM with status 11, as does any exception below, so this
		// method never returns after a failure.
		if(!file.exists()) {
			LOGGER.log(Level.INFO,"Specified File Not Found :: " + fileName + ". Hence exiting.");
			System.exit(11);
		}
		StringBuffer buffer = new StringBuffer();
		BufferedReader rembr = null;
		BufferedWriter rembw = null;
		try {
			rembr = new BufferedReader(new FileReader(file));
			String str = "";
			while ((str = rembr.readLine()) != null) {
				// Each line is trimmed before matching, so every line of the rewritten file loses
				// its indentation, matched or not.
				str = str.trim();
				// findKey is a regular expression and is compiled again for each line.
				Pattern p = Pattern.compile(findKey);
				Matcher m = p.matcher(str);
				if (m.find()) {
					// The replacement is literal: a "$" or "\\" in a password is written as it is.
					str = m.replaceAll(Matcher.quoteReplacement(replaceWith));
				}
				buffer.append(str+"\n");
			}
			// The file is opened for writing only after all of it has been read into buffer,
			// because FileWriter truncates the file when it opens it.
			rembw = new BufferedWriter(new FileWriter(file));
			rembw.write(buffer.toString());
			LOGGER.log(Level.INFO, "Successfully replaced : " + findKey + " with : " + replaceWith + " in file : " + fileName);
		}
		catch (Exception ex ) {
			LOGGER.log(Level.INFO,"Exception while replacing : " + findKey + " with :" + replaceWith + " in file : " + fileName);
			ex.printStackTrace();
			System.exit(11);
		}
		finally {
			try{
				if(rembr != null) {
					rembr.close();
				}
				if(rembw != null) {
					rembw.close();
				}
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}
	}

	public static void updatePropInXMLFile(final String filepath, final String tagName, final String keyAttrib, final String key, final String valAttrib, final String value) {
		try{
			LOGGER.log(Level.INFO, "About to update " + key + " with value " + value + " in tag " + tagName + " of file : " + filepath);
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(filepath);
			NodeList nList = doc.getElementsByTagName(tagName);
			for (int temp = 0 ; temp < nList.getLength() ; temp++){
				Element e = (Element)nList.item(temp);
				String attrib = e.getAttribute(keyAttrib);
				// Every element with the matching key is updated, not only the first; a key that
				// is not present adds nothing.
				if (attrib.equals(key)){
					String val = e.getAttribute(valAttrib);
					if(!val.equals(value)){
						e.setAttribute(valAttrib,value);
					}
					else{
						LOGGER.log(Level.INFO,"Value already in sync");
					}
				}
			}
			// The file is rewritten even when no value changed.
			writeXml(doc, filepath);
			LOGGER.log(Level.INFO, "Successfully updated " + key + " with value " + value + " in tag " + tagName + " of file : " + filepath);
		 }
		 catch (Exception pce) {
			 LOGGER.log(Level.SEVERE, "Exception while updating " + key + " with value " + value + " in tag " + tagName + " of file : " + filepath);
			 pce.printStackTrace();
		}
	}

	/**
	 * Sets the port of the first Connector of server.xml.
	 */
	public static void updateServerXml(final String file, final String httpsPort) throws Exception {
		LOGGER.log(Level.INFO, "About to update port as " + httpsPort + " in file : " + file);
		// The file must hold a Connector with a port attribute; otherwise item(0) or getNamedItem
		// returns null and the next call throws.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		Node connectorStr = doc.getElementsByTagName("Connector").item(0);
		NamedNodeMap attr = connectorStr.getAttributes();
		Node nodeAttr = attr.getNamedItem("port");
		// Only the first Connector in document order changes, whatever its protocol; the new port
		// text is trimmed.
		nodeAttr.setTextContent(httpsPort.trim());
		writeXml(doc, file);
		LOGGER.log(Level.INFO, "Successfully updated port as " + httpsPort + " in file : " + file);
	}

	private static void writeXml(Document doc, String filepath) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// The default Transformer adds no indentation and writes in its default UTF-8 encoding.
		transformer.transform(new DOMSource(doc), new StreamResult(new File(filepath)));
	}

	private static void writeIAMXml(Document doc, String filepath) throws Exception {
		// The writer and the declared ENCODING are both ISO-8859-1, so the declaration in the file
		// matches its bytes.
		try (OutputStreamWriter streamWriter = new OutputStreamWriter(new FileOutputStream(new File(filepath)), "ISO-8859-1")) {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT,"yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
			transformer.transform(new DOMSource(doc), new StreamResult(streamWriter));
		}
	}

	private static boolean hasElement(Document doc, String tagName, String attrib, String value) {
		NodeList nList = doc.getElementsByTagName(tagName);
		for (int i = 0; i < nList.getLength(); i++) {
			// A null value matches nothing. An element without attrib reads as "", which matches
			// only an empty value.
			if (value != null && value.equals(((Element) nList.item(i)).getAttribute(attrib))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the org of static.org.name with its admin user to org.xml, unless that org is already there.
	 */
	public static void addDefaultUsersInOrgXml(final String adminEmail) throws Exception {
		// static.org.name serves both as the duplicate check and as the new account's name.
		String orgName = InstallTxt.getProp("static.org.name");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(ORGFILEPATH));
		if (hasElement(doc, "IAMAccount", "account_name", orgName)) {
			LOGGER.log(Level.INFO, "Org {0} already present in file : {1}", new Object[]{orgName, ORGFILEPATH});
			return;
		}
		LOGGER.log(Level.INFO, "About to add default users in file : {0}", ORGFILEPATH);
		Element iamAccount = doc.createElement("IAMAccount");
		iamAccount.setAttribute("account_name", orgName);
		iamAccount.setAttribute("account_type", "PARTNER");
		Element iamUser = doc.createElement("IAMUser");
		iamUser.setAttribute("first_name", "Admin");
		iamUser.setAttribute("user_role", "2");
		// Country and language come from the JVM default locale, with the country lowercased: a US
		// English locale gives "us" and "en". The timezone is the default zone's ID.
		iamUser.setAttribute("country_code", Locale.getDefault().getCountry().toLowerCase());
		iamUser.setAttribute("language_code", Locale.getDefault().getLanguage());
		iamUser.setAttribute("timezone", TimeZone.getDefault().getID());
		Element iamUserScreenName = doc.createElement("IAMUserScreenName");
		iamUserScreenName.setAttribute("screen_name", InstallTxt.getProp("static.user.name"));
		iamUserScreenName.setAttribute("is_login_name", "true");
		iamUser.appendChild(iamUserScreenName);
		Element iamUserEmail = doc.createElement("IAMUserEmail");
		iamUserEmail.setAttribute("email_id", adminEmail);
		iamUserEmail.setAttribute("is_verified", "true");
		iamUserEmail.setAttribute("is_primary", "true");
		iamUser.appendChild(iamUserEmail);
		Element iamUserPassword = doc.createElement("IAMUserPassword");
		iamUserPassword.setAttribute("password", "admin");
		iamUserPassword.setAttribute("is_one_time_password", "true");
		iamUser.appendChild(iamUserPassword);
		iamAccount.appendChild(iamUser);
		// The account is appended under the first IAMAccounts element, which org.xml must already
		// have; without one, item(0) is null and this throws before anything is written.
		doc.getElementsByTagName("IAMAccounts").item(0).appendChild(iamAccount);
		writeIAMXml(doc, ORGFILEPATH);
		LOGGER.log(Level.INFO, "Successfully added default users in file : {0}", ORGFILEPATH);
	}

	/**
	 * Adds the app to app-accounts.xml, unless it is already there.
	 */
	public static void addAppInAppAccounts() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(APPACCOUNTFILEPATH);
		// The check keys on APP_CODE only, so an entry already present is left as it is, even if
		// its DEFAULT_SUB_DOMAIN differs.
		if (hasElement(doc, "IAMApp", "APP_CODE", ZOHOCREATOR)) {
			return;
		}
		Element iamApp = doc.createElement("IAMApp");
		iamApp.setAttribute("APP_CODE", ZOHOCREATOR);
		iamApp.setAttribute("APP_NAME", ZOHOCREATOR);
		iamApp.setAttribute("AUTO_REGISTRATION", "1");
		iamApp.setAttribute("DEFAULT_SUB_DOMAIN", getCreatorUrl(true, getHostName(false), true, InstallTxt.getProp("creator.https.port")));
		iamApp.setAttribute("ENABLE_SSTICKET", "1");
		iamApp.setAttribute("LISTING_ENABLED", "1");
		// The file must have an IAMApps element; the first one receives the new app.
		doc.getElementsByTagName("IAMApps").item(0).appendChild(iamApp);
		writeIAMXml(doc, APPACCOUNTFILEPATH);
		LOGGER.log(Level.INFO, "Successfully added app {0} in file : {1}", new Object[]{ZOHOCREATOR, APPACCOUNTFILEPATH});
	}

	public static String getCreatorUrl(boolean https, String host, boolean portNeeded, String port) {
		return buildUrl(https, host, portNeeded, port);
	}

	/**
	 * [https://]host[:port]/iam; rootIAM leaves out the /iam context.
	 */
	public static String getIAMUrl(boolean https, String host, boolean portNeeded, boolean rootIAM, String port) {
		return buildUrl(https, host, portNeeded, port) + (rootIAM ? "" : "/iam");
	}

	public static void updateOauthDetails() throws Exception {
		// Sets HOME_PAGE_URL on each IAMOAuthClient whose CLIENT_DOMAIN is "System";
		// updatePropInXMLFile only logs failures.
		updatePropInXMLFile(OAUTH, "IAMOAuthClient", "CLIENT_DOMAIN", "System", "HOME_PAGE_URL", getCreatorUrl(true, getHostName(false), true, InstallTxt.getProp("creator.https.port")));
	}

	/**
	 * Sets adminEmail on the admin user (static.user.name) of org.xml; without that user, adds the org as addDefaultUsersInOrgXml does.
	 */
	public static void updateDefaultUserEntries(final String adminEmail) throws Exception {
		Document doc = readXMLFile(ORGFILEPATH);
		NodeList screenNames = doc.getElementsByTagName("IAMUserScreenName");
		for (int i = 0; i < screenNames.getLength(); i++) {
			Element screenName = (Element) screenNames.item(i);
			// Only the first matching screen name counts. Its parent is taken as the user, that
			// user's first IAMUserEmail gets the new address, the file is written and the method
			// returns.
			if (screenName.getAttribute("screen_name").equals(InstallTxt.getProp("static.user.name"))) {
				((Element) ((Element) screenName.getParentNode()).getElementsByTagName("IAMUserEmail").item(0)).setAttribute("email_id", adminEmail);
				writeIAMXml(doc, ORGFILEPATH);
				LOGGER.log(Level.INFO, "Updated admin email in file : {0}", ORGFILEPATH);
				return;
			}
		}
		// When no user matched, addDefaultUsersInOrgXml parses the file again and adds the
		// account, unless an IAMAccount named static.org.name already exists, in which case
		// nothing is written.
		addDefaultUsersInOrgXml(adminEmail);
	}

	/**
	 * Adds the LDAP client to the given aaaserver OAuth map, under "oauthclients" beside the clients already there.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static void addLDAPClient(Map oauthMap) throws Exception {
		// computeIfAbsent reuses an existing oauthclients map or puts a new one into oauthMap, so
		// the caller's map is changed in place and must be mutable.
		Map clients = (Map) oauthMap.computeIfAbsent("oauthclients", k -> new HashMap());
		Map ldapClient = new HashMap();
		ldapClient.put("serviceName", "AaaServer");
		ldapClient.put("client_name", "LDAP");
		ldapClient.put("client_type", 2);
		// An existing ldapclient entry is replaced whole, not merged.
		clients.put("ldapclient", ldapClient);
	}

	/**
	 * The 27 member codes; the lookup is case-sensitive, so only upper-case codes match.
	 */
	private static final List<String> EU_COUNTRY_CODES = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE");

	/**
	 * "EU" for a member state of the European Union, else the code itself ("IN", "AE", "US", ...).
	 */
	public static String getRegionFromCountryCode(String countryCode) {
		// Example: "DE" gives "EU", while "de" and "IN" come back unchanged; null is not in the
		// list, so null is returned.
		return EU_COUNTRY_CODES.contains(countryCode) ? "EU" : countryCode;
	}

	public static void addSmsEntry() throws Exception {
		LOGGER.log(Level.INFO, "No SMS provider entry to add");
	}

	public static void workEngineConfChanges() throws Exception {
		// Parsing still throws for a missing or malformed file, so a call does confirm that the
		// file is readable XML.
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(WORK_ENGINE_CONF_XML));
		LOGGER.log(Level.INFO, "Read {0}; no changes to make", WORK_ENGINE_CONF_XML);
	}

	public static void copyFile(final String source, final String destination) throws IOException {
		Path srcPath = Paths.get(source);
		Path desPath = Paths.get(destination);
		// REPLACE_EXISTING overwrites the destination; its parent folder must already exist, which
		// copyFileToDir takes care of.
		Files.copy(srcPath, desPath, StandardCopyOption.REPLACE_EXISTING);
		LOGGER.log(Level.INFO,"FILE COPIED FROM " + source + " TO " + destination);
	}

	public static void deleteFile(final String file) throws IOException {
		// A missing file is only logged as a warning, not thrown.
		if(new File(file).exists()){
			Path deleteFilePath = Paths.get(file);
			try{
				Files.delete(deleteFilePath);
				LOGGER.log(Level.INFO,"FILE DELETED : {0}",file);
			}
			catch (Exception e){
				// This runs when Files.delete fails, for example on a non-empty directory;
				// commons-io FORCE deletion removes a directory with all its contents. If this
				// also fails, its IOException goes to the caller.
				FileDeleteStrategy.FORCE.delete(deleteFilePath.toFile());
				LOGGER.log(Level.INFO,"FAILED TO DELETE THE FILE : {0} hence forcefully deleted the file ", file);
			}
		}
		else{
			LOGGER.log(Level.WARNING,"File doesn't exist to delete : "+ file);
		}
	}

	/**
	 * The body of a GET on url; a status other than 200 throws.
	 */
	public static String getHTTPResponseAsString(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// The ten-second connect and read timeouts stop a silent server from blocking the call
		// indefinitely.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		// getInputStream already throws for statuses of 400 and above; the check below also
		// rejects other non-200 answers, such as 204.
		try (InputStream in = connection.getInputStream()) {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("GET " + url + " returned " + connection.getResponseCode());
			}
			// The body is decoded as UTF-8, whatever charset the response declares.
			return new String(in.readAllBytes(), "UTF-8");
		} finally {
			// disconnect runs on every path, after try-with-resources has closed the stream.
			connection.disconnect();
		}
	}

	/**
	 * The user of org.xml whose screen name is static.user.name of install.txt.
	 */
	public static User getAdminUser() throws Exception {
		String userName = InstallTxt.getProp("static.user.name");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(ORGFILEPATH));
		NodeList screenNames = doc.getElementsByTagName("IAMUserScreenName");
		for (int i = 0; i < screenNames.getLength(); i++) {
			Element screenName = (Element) screenNames.item(i);
			if (screenName.getAttribute("screen_name").equals(userName)) {
				// The first IAMUserEmail under the user's element is used; a user without one is
				// returned with a null email.
				Element email = (Element) ((Element) screenName.getParentNode()).getElementsByTagName("IAMUserEmail").item(0);
				return new User(userName, email == null ? null : email.getAttribute("email_id"));
			}
		}
		// Unlike updateDefaultUserEntries, a missing admin is an error here, not a cue to add one.
		throw new Exception("Admin user " + userName + " not found in " + ORGFILEPATH);
	}

	/**
	 * True when the server answers on the https port of install.txt; logged when isLogNeeded.
	 */
	public static boolean isServiceRunning(boolean isLogNeeded) {
		boolean running = HandShakeUtil.isServerListening();
		// Logs at SEVERE only when the server answers and the caller asked for logging; the result
		// is returned either way.
		if (running && isLogNeeded) {
			LOGGER.log(Level.SEVERE, "Service seems to be running. Please shutdown the service and try again.");
		}
		return running;
	}

	/**
	 * A warm start is any start after the first cold start, which leaves conf/MasterKey behind.
	 */
	public static boolean isWarmStart() {
		return new File(SERVER_HOME + separator + "conf" + separator + "MasterKey").exists();
	}

	/**
	 * Adds logs/server_setup/<fileName>.log under SERVER_HOME to the root logger.
	 */
	public static void initLog(String fileName) throws Exception {
		File logDir = new File(SERVER_HOME + separator + "logs" + separator + "server_setup");
		logDir.mkdirs();
		// The true argument opens the log in append mode, so the records of earlier runs stay in
		// the file.
		FileHandler handler = new FileHandler(logDir.getPath() + separator + fileName + ".log", true);
		handler.setFormatter(new SimpleFormatter());
		// The handler goes on the root logger, so every logger in the process writes through it;
		// each call adds one more handler.
		Logger.getLogger("").addHandler(handler);
	}

	public static void stopServer(int status) {
		// Ends the JVM at once; registered shutdown hooks still run.
		System.exit(status);
	}

	public static String getHostName(boolean withPort, boolean canonical) throws Exception {
		// Unlike getHostName(), a failed lookup here throws UnknownHostException instead of giving
		// ""; canonical asks for the fully qualified name.
		InetAddress ip = InetAddress.getLocalHost();
		String hostName = canonical ? ip.getCanonicalHostName() : ip.getHostName();
		return withPort ? hostName + ":" + InstallTxt.getProp("creator.https.port") : hostName;
	}

	/**
	 * The host of the URL, with its scheme when withScheme: "https://a.b:8443/x" gives "a.b" or "https://a.b".
	 */
	public static String getHostFromURL(String url, boolean withScheme) {
		int schemeEnd = url.indexOf("://");
		String rest = schemeEnd < 0 ? url : url.substring(schemeEnd + 3);
		// The host ends at the first ':' or '/', so "a.b:8443/x" and "a.b/x" both give "a.b". A
		// URL with no scheme gives the bare host even when withScheme is set.
		String host = rest.split("[:/]", 2)[0];
		return withScheme && schemeEnd >= 0 ? url.substring(0, schemeEnd + 3) + host : host;
	}

	/**
	 * The port of the URL, "" when it ends with ':', null when it names none.
	 */
	public static String getPortFromURL(String url) {
		int schemeEnd = url.indexOf("://");
		String rest = schemeEnd < 0 ? url : url.substring(schemeEnd + 3);
		String hostAndPort = rest.split("/", 2)[0];
		int colon = hostAndPort.indexOf(':');
		return colon < 0 ? null : hostAndPort.substring(colon + 1);
	}

	/**
	 * Keeps the first visibleStart and last visibleEnd characters and masks the rest with '*'.
	 */
	public static String getMaskedString(String str, int visibleStart, int visibleEnd) {
		if (str == null) {
			return null;
		}
		// A string no longer than the two visible parts together is masked in full: ("abc", 2, 2)
		// gives "***", so no character shows.
		if (str.length() <= visibleStart + visibleEnd) {
			return "*".repeat(str.length());
		}
		// Example: ("abcdefgh", 2, 2) keeps "ab" and "gh" and masks 8 - 2 - 2 = 4 characters,
		// giving "ab****gh".
		return str.substring(0, visibleStart) + "*".repeat(str.length() - visibleStart - visibleEnd) + str.substring(str.length() - visibleEnd);
	}

	/**
	 * Compares dotted versions part by part as numbers ("10.0.2" > "10.0.10" is false); a missing part counts as 0.
	 */
	public static int compareProductVersion(String version1, String version2) {
		String[] parts1 = version1.split("\\.");
		String[] parts2 = version2.split("\\.");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			// The shorter version is padded with "0", so "10.0" and "10.0.0" compare as equal.
			String p1 = i < parts1.length ? parts1[i].trim() : "0";
			String p2 = i < parts2.length ? parts2[i].trim() : "0";
			int r;
			try {
				// Numeric parts compare as numbers: for "10.0.2" against "10.0.10" the third parts
				// give 2 < 10, so the result is negative.
				r = Long.compare(Long.parseLong(p1), Long.parseLong(p2));
			} catch (NumberFormatException e) {
				// A part that is not a whole number, such as "1a", falls back to String compareTo,
				// which can return any int, so callers should test only the sign.
				r = p1.compareTo(p2);
			}
			if (r != 0) {
				return r;
			}
		}
		return 0;
	}

	/**
	 * False for a null or blank path; otherwise whether a folder (isDir) or a file is there.
	 */
	public static boolean isFileExisting(boolean isDir, String path) {
		if (path == null || path.isBlank()) {
			return false;
		}
		File file = new File(path);
		// A path that exists but is of the other kind gives false, for example a folder when isDir
		// is false.
		return isDir ? file.isDirectory() : file.isFile();
	}

	/**
	 * Copies the contents of sourceFolder into destinationFolder; false when the copy fails.
	 */
	public static boolean copyFolder(final String sourceFolder, final String destinationFolder) throws Exception {
		LOGGER.log(Level.INFO,"About to copy contents inside folder from " + sourceFolder + " to " + destinationFolder);
		File sourceLocation = new File(sourceFolder);
		try {
			// A missing source is only logged, and the method still returns true.
			if (sourceLocation.exists()) {
				// commons-io creates destinationFolder when needed and merges into it, overwriting
				// files of the same name.
				FileUtils.copyDirectory(sourceLocation, new File(destinationFolder));
			} else {
				LOGGER.log(Level.INFO, "Source directory : " + sourceFolder + " is not available.");
			}
		}
		catch(IOException e) {
			LOGGER.log(Level.SEVERE, "Exception while copying folder " + sourceFolder, e);
			return false;
		}
		LOGGER.log(Level.INFO, "Successfully copied contents inside folder from " + sourceFolder + " to " + destinationFolder);
		return true;
	}

	/**
	 * Copies the file to destinationFile, making its parent folders first.
	 */
	public static void copyFileToDir(final String source, final String destinationFile) throws IOException {
		File dest = new File(destinationFile);
		// getParentFile is null for a bare file name, which is then copied into the working
		// directory.
		if (dest.getParentFile() != null) {
			dest.getParentFile().mkdirs();
		}
		copyFile(source, destinationFile);
	}

	/**
	 * As copyFile(source, destination); every caller passes false for isDir.
	 */
	public static void copyFile(final String source, final String destination, boolean isDir) throws IOException {
		if (isDir) {
			FileUtils.copyDirectory(new File(source), new File(destination));
		} else {
			copyFile(source, destination);
		}
	}

	public static String removeSuffixSeparatorsInFilePath(String path) {
		if (path == null) {
			return null;
		}
		// Strips trailing '/' and platform separators but keeps at least one character, so "/"
		// stays "/" and "a//" becomes "a".
		while (path.length() > 1 && (path.endsWith("/") || path.endsWith(separator))) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	public static Document readXMLFile(String filePath) throws ParserConfigurationException, IOException, SAXException {
		// The factory is not namespace-aware, so tag names are matched exactly as written, prefix
		// included.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filePath));
	}

	public static void writeIntoXMLFile(Document doc, String filePath) throws IOException {
		try {
			writeXml(doc, filePath);
		} catch (Exception e) {
			// Any transform failure is wrapped as an IOException, keeping the cause.
			throw new IOException("Unable to write " + filePath, e);
		}
	}

	/**
	 * The valAttrib of the first tagName element whose keyAttrib is key; null when there is none or the file is unreadable.
	 */
	public static String getAttrValueFromXML(String filePath, String tagName, String keyAttrib, String key, String valAttrib) {
		try {
			NodeList nList = readXMLFile(filePath).getElementsByTagName(tagName);
			for (int i = 0; i < nList.getLength(); i++) {
				Element e = (Element) nList.item(i);
				// Calling equals on key copes with any attribute value. A null key throws, and
				// like any parse failure ends in the logged null below. A matching element without
				// valAttrib gives "", not null.
				if (key.equals(e.getAttribute(keyAttrib))) {
					return e.getAttribute(valAttrib);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while reading " + key + " from file : " + filePath, e);
		}
		return null;
	}

	/**
	 * Under the first parentTag element, sets attrs on the childTag element whose keyAttrib is key, adding it when missing.
	 */
	public static void updateXMLElement(String filePath, String parentTag, String childTag, String keyAttrib, String key, HashMap<String, String> attrs) throws ParserConfigurationException, IOException, SAXException {
		updateXMLElement(filePath, parentTag, childTag, keyAttrib, Arrays.asList(key), attrs);
	}

	/**
	 * As above for each key; a null attrs removes those elements instead.
	 */
	public static void updateXMLElement(String filePath, String parentTag, String childTag, String keyAttrib, List<String> keys, Map<String, String> attrs) throws ParserConfigurationException, IOException, SAXException {
		Document doc = readXMLFile(filePath);
		// Only the first parentTag element is used; if there is none, parent is null and the
		// lookup below throws.
		Element parent = (Element) doc.getElementsByTagName(parentTag).item(0);
		for (String key : keys) {
			Element found = null;
			// getElementsByTagName searches all descendants of parent, not only its direct
			// children. The list is fetched again for each key, so a repeated key finds the
			// element added for its first occurrence.
			NodeList children = parent.getElementsByTagName(childTag);
			for (int i = 0; i < children.getLength(); i++) {
				if (key.equals(((Element) children.item(i)).getAttribute(keyAttrib))) {
					found = (Element) children.item(i);
					break;
				}
			}
			if (attrs == null) {
				if (found != null) {
					// Removal goes through the element's own parent, which may sit deeper than
					// parent.
					found.getParentNode().removeChild(found);
				}
				continue;
			}
			// A new element starts with only keyAttrib set and is appended as the last child of
			// parent.
			if (found == null) {
				found = doc.createElement(childTag);
				found.setAttribute(keyAttrib, key);
				parent.appendChild(found);
			}
			for (Map.Entry<String, String> attr : attrs.entrySet()) {
				// Attributes in attrs are set or overwritten; attributes not listed keep their
				// values.
				found.setAttribute(attr.getKey(), attr.getValue());
			}
		}
		// The file is rewritten once, after all keys are handled, through the default transformer.
		writeIntoXMLFile(doc, filePath);
		LOGGER.log(Level.INFO, "Updated {0} elements {1} in file : {2}", new Object[]{childTag, keys, filePath});
	}

	/**
	 * Appends content after a line break, so the text starts on a line of its own; a missing file is only logged.
	 */
	public static void appendLinesToFile(final String file, final String content) {
		LOGGER.log(Level.INFO, "About to append content : " + content + " in file : " + file);
		if (!new File(file).exists()) {
			LOGGER.log(Level.SEVERE, "File does not exist : " + file + ". Hence quitting");
			return;
		}
		try (FileOutputStream fos = new FileOutputStream(file, true)) {
			// Since the line break comes first, the file has no trailing newline after this
			// append; the text is encoded in the platform default charset.
			fos.write(("\n" + content).getBytes());
			LOGGER.log(Level.INFO, "Successfully appended content in file : " + file);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Exception while appending content in file : " + file + " Reason : " + e.getMessage());
		}
	}

	/**
	 * True where no display can be shown: not Windows or Mac and no DISPLAY set. AWT is not asked.
	 */
	public static boolean isHeadlessEnvironment() {
		String osName = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
		String display = System.getenv("DISPLAY");
		// Example: "Linux" with DISPLAY unset or empty counts as headless, while a Windows or Mac
		// OS name never does.
		return !osName.contains("windows") && !osName.startsWith("mac") && (display == null || display.isEmpty());
	}

	/**
	 * The attribute of the SSL Connector (SSLEnabled="true") in conf/server.xml; null when it or the file is missing.
	 */
	public static String initializeAttributeValuesFromServerXML(String attribute) {
		String value = getAttrValueFromXML(SERVER_HOME + separator + "conf" + separator + "server.xml", "Connector", "SSLEnabled", "true", attribute);
		// An empty attribute value counts as missing, so callers only ever see null or a non-empty
		// value.
		return value == null || value.isEmpty() ? null : value;
	}

	/**
	 * The file name of the SSL Connector's keystoreFile, e.g. "server.keystore"; null when none is set.
	 */
	public static String initializeServerKeystoreName() {
		String keystoreFile = initializeAttributeValuesFromServerXML("keystoreFile");
		// Only the last path element is kept, whether the attribute holds a relative or an
		// absolute path.
		return keystoreFile == null ? null : new File(keystoreFile).getName();
	}

	/**
	 * The alias of the keystore's first private key entry; null when the path or password is null or the store cannot be read.
	 */
	public static String initializeKeystorePrivateKeyEntryAlias(String keystorePath, char[] keystorePassword) {
		if (keystorePath == null || keystorePassword == null) {
			return null;
		}
		try {
			// KeyStore.getInstance(File, char[]) detects the store type from the file's contents
			// and loads it with the password in one step.
			KeyStore keyStore = KeyStore.getInstance(new File(keystorePath), keystorePassword);
			// Aliases come in the order the store enumerates them, and that order decides which is
			// first; certificate-only entries are skipped.
			for (String alias : Collections.list(keyStore.aliases())) {
				if (keyStore.isKeyEntry(alias)) {
					return alias;
				}
			}
		} catch (Exception e) {
			// A wrong password, an unknown format or an unreadable file is logged and gives null.
			LOGGER.log(Level.SEVERE, "Exception while reading the keystore : " + keystorePath, e);
		}
		return null;
	}
}
