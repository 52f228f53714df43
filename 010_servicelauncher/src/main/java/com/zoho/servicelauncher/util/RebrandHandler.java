/*
 * Prepares an on-premise installation for first start by rewriting its configuration in place.
 * main runs seven static handlers in a fixed order, covering IAM entries, the two YAML conf files,
 * wrapper and property files, the saved installation settings, and the server's TLS certificate.
 * The handlers share nothing in memory; each reads its inputs from Util, OPConstants, InstallTxt
 * or OPConfJson and writes its results back to files or static settings. An exception thrown out
 * of any handler stops main before the later handlers run.
 */
package com.zoho.servicelauncher.util;

import com.zoho.creator.cert.CertificateUtil;
import com.zoho.creator.configuration.InstallationSettings;
import com.zoho.creator.configuration.handler.filestorage.folder.FolderFileStorageConfigurer;
import com.zoho.creator.configuration.info.InstanceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Holds only static steps and a logger and keeps no instance state, so the public handlers can
 * also be called on their own, outside main.
 */
public class RebrandHandler {

	private static final Logger LOGGER = Logger.getLogger(RebrandHandler.class.getName());

	/**
	 * The two host-name-dependent steps each call Util.getHostName(false, true) separately.
	 * handleOnPremiseMapPropertyChanges runs after handlePropertyChanges, and both write to
	 * ZC_PROPERTIES.
	 */
	public static void main(String[] args) throws Exception {
		
		// Call all the handler methods
        handleIAMChanges();
        handleRebrandingChanges();
        handleServerHomeChanges();
        handlePropertyChanges();
        handleOPJsonBeanChanges(Util.getHostName(false, true));
        handleOnPremiseMapPropertyChanges();
        handleServerCertificateChanges(Util.getHostName(false,true));
	}

	/**
	 * Replaces the server's key entry with a new self-signed certificate only when the certificate
	 * already in the keystore does not match hostName. If it matches, the method changes nothing.
	 */
	public static void handleServerCertificateChanges(String hostName) throws Exception {
		String keystorePath = OPConstants.getServerKeystorePath();
		// The keystorePass attribute from server.xml is used both to open the keystore and to
		// protect the new private key entry.
		char[] keystorePassword = Util.initializeAttributeValuesFromServerXML("keystorePass").toCharArray();
		// The existing private-key alias is looked up first so that the check and the replacement
		// below both use the same entry name.
		String privateKeyEntryAlias = Util.initializeKeystorePrivateKeyEntryAlias(keystorePath,keystorePassword);

		boolean isValidCertInKeystore = CertificateUtil.isHostnameMatchedByCert(hostName,keystorePath,new String(keystorePassword),privateKeyEntryAlias, KeyStore.getDefaultType());
		if(!isValidCertInKeystore) {
			//Below method regenerate a self signed certificate
			// and imports it to serverKeyStore && Java TrustStore

			KeyPair keyPair = CertificateUtil.generateKeyPair(2048);
			// Builds a fresh 2048-bit key pair and a certificate issued to hostName and signed by
			// that same key.
			X509Certificate x509Cert = CertificateUtil.generateSelfSignedCert(hostName, keyPair);

			// Open the existing keystore
			KeyStore serverKeystore = CertificateUtil.loadKeystore(keystorePath, keystorePassword, KeyStore.getDefaultType());


			// Create a new entry with key pair and certificate chain
			serverKeystore.setKeyEntry(privateKeyEntryAlias, keyPair.getPrivate(), keystorePassword, new Certificate[]{x509Cert});

			// Save the updated keystore
			try (FileOutputStream fos = new FileOutputStream(keystorePath)) {
				// store rewrites the whole keystore at keystorePath. The trust-store import on the
				// following lines runs only if store succeeded. Any failure in either is logged at
				// SEVERE and not rethrown, so the method returns normally.
				serverKeystore.store(fos, keystorePassword);
				LOGGER.log(Level.INFO,"SelfSigned SSL Certificate Imported Successfully In Server's Keystore");
				CertificateUtil.importCertChainToTrustStore(new Certificate[]{x509Cert});
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Exception While Importing Generated SelfSigned SSL Certificate:: ",e);
			}
		}
		
	}
	
	/**
	 * Updates the default IAM user entries with the super admin email, then calls Util to add the
	 * app entry and update the OAuth details, in that order. The first failure propagates to main.
	 */
	public static void handleIAMChanges() throws Exception {
		// Update the default user entries in the IAM service
		Util.updateDefaultUserEntries(Util.getSuperAdminEmail());
		Util.addAppInAppAccounts();
		Util.updateOauthDetails();
	}
	
	
	/**
	 * Applies the branding: rewrites the YAML confs through opConfYmlChanges, applies the
	 * work-engine conf changes, renames the wrapper service, and copies logo files only when the
	 * OPConstants product flag is false.
	 */
	private static void handleRebrandingChanges() throws Exception {
		
		
			LOGGER.log(Level.INFO, "RebrandHandler ** Changes START");
			
			 // Update the 'op_conf.yml' file with necessary changes
			opConfYmlChanges(Util.getProductName());
			
			// Update different configuration files using the updateConf method
			Util.workEngineConfChanges();
			// The service name uses the trimmed product name, while the display name and
			// description use the full product name.
			Util.updateConf(OPConstants.WRAPPER_CONF, "wrapper.ntservice.name", OPConstants.TRIMMED_PRODUCT_NAME);
			Util.updateConf(OPConstants.WRAPPER_CONF, "wrapper.ntservice.displayname", Util.getProductName());
			Util.updateConf(OPConstants.WRAPPER_CONF, "wrapper.ntservice.description", Util.getProductName());
			
			// Check if the product is not a Zoho product
			if (!OPConstants.IS_ZOHO_PRODUCT) {
				// If not a Zoho product, perform the logo changes
				handleMELogoChanges();
			}
			LOGGER.log(Level.INFO, "RebrandHandler ** Changes END");
		
	}
	
	
	/**
	 * Loads OP_CONF_YAML, edits the aaa server section in place, replaces the creator section, and
	 * builds a separate OAuth map from scratch. Both maps are then written, the main conf first
	 * and the OAuth conf second.
	 */
	public static void opConfYmlChanges(String productName) throws Exception {
		// Read the op_conf.yml file
		Map iamConfMap = Util.readConfYamlFile(OPConstants.OP_CONF_YAML);
		// Get the aaa_server section of iamConfMap
		Map aaaServerMap = (Map) iamConfMap.get(OPConstants.IAMServices.AAA_SERVER.getOPConfServiceName());
		// Both the aaa server section and its system.configurations map must already exist in the
		// file. If either is missing, a later get or put throws NullPointerException before
		// anything is written.
		Map sysConfMap = (Map) aaaServerMap.get("system.configurations");

		// Create new Maps for additional configuration data
		Map zcMap = new HashMap();
		// zcSysConf becomes the system.configurations of the creator section, so its two keys
		// never land in the aaa server section.
		Map<String,Object> zcSysConf = new HashMap();

		// Set the value of the key "url" in the aaa_server section
		aaaServerMap.put("url", "");
		// productName fills the partner name, the default partner account name and the
		// mail-template setting.
		sysConfMap.put("partner.name",productName);
		sysConfMap.put("partneraccount.defaultname",productName);
		sysConfMap.put("send.iam3.mail.templates", productName);
		sysConfMap.put("iam.context.path", "iam");
		sysConfMap.put("support.emailid", OPConstants.SUPPORT_EMAIL);
		// Util.getSuperAdminEmail is called once for each of the five address keys rather than
		// cached.
		sysConfMap.put("abuse.emailid", Util.getSuperAdminEmail());
		sysConfMap.put("alert.picker", Util.getSuperAdminEmail());
		sysConfMap.put("notify.email", Util.getSuperAdminEmail());
		sysConfMap.put("replyto.emailid", Util.getSuperAdminEmail());
		sysConfMap.put("admin.emailid", Util.getSuperAdminEmail());
		sysConfMap.put("ipinfo.enabled","false");
		sysConfMap.put("iam.cookie.domain", "");
		sysConfMap.put("enable.ear", "true");
		// The year is stored as an Integer taken from the current date when this runs, not as a
		// string.
		sysConfMap.put("iam.copyright.year", LocalDate.now().getYear());
		sysConfMap.put("clientportal.enable.announcement", "true");
		sysConfMap.put("portal.home.page.new.photo.url", "true");
		sysConfMap.put("enable.new.reauth.modes", "true");
		sysConfMap.put("enable.ear.encryption.for.adt", "true");
		zcSysConf.put("iam3.http.method.restriction", "0");
		zcSysConf.put("default.portal.zarid","User");
        sysConfMap.put("exclude.adduser.domain.check", Boolean.TRUE);
        sysConfMap.put("enabled.groupmembers.thresholdcheck", Boolean.FALSE);
        // Integer.MAX_VALUE puts the limit at 2147483647, the largest int.
        sysConfMap.put("max.org.users.update", Integer.MAX_VALUE);



		// Add key-value pair to the zcMap
		zcMap.put("url", "");
		zcMap.put("system.configurations",zcSysConf);


		// Create additional Maps for OAuth-related data
		Map oauthScope = new HashMap();
		Map oauthMobile = new HashMap();
		Map profile = new HashMap();
		Map IOSApp = new HashMap();
		Map Android = new HashMap();

		// Set values in the profile Map
		profile.put("type", 2);
		// The operations string lists the allowed operations, and each upper-case key holds the
		// description text for one operation.
		profile.put("operations", "Read,Create,Update,Delete");
		profile.put("READ", "read user profile data");
		profile.put("CREATE", "to add user profile data");
		profile.put("UPDATE", "update user profile data");
		profile.put("CREATE-UPDATE", "description");
		profile.put("DELETE", "delete user profile data");
		profile.put("WRITE", "description");
		profile.put("ALL", "to some");

		// Set values in the IOSApp Map
		IOSApp.put("serviceName", "ZohoCreator");
		IOSApp.put("mobileAppName", "ZohoCreator");
		IOSApp.put("package_name", "com.zoho.creator.a");
		IOSApp.put("client_type", 1);
		IOSApp.put("app_type", 0);
		IOSApp.put("url_scheme",Util.getRedirectUri());
		IOSApp.put("client_id","<IOS_CLIENT_ID>");

		// Set values in the Android Map
		Android.put("serviceName", "ZohoCreator");
		Android.put("mobileAppName", "ZohoCreator");
		Android.put("package_name", "com.zoho.creator.android");
		Android.put("client_type", 1);
		Android.put("app_type", 1);
		Android.put("url_scheme", Util.getRedirectUri());
		Android.put("client_id","<ANDROID_CLIENT_ID>");


		// Create additional Maps for OAuth-related data written to the OAuth conf file
		Map aaaMap = new HashMap();
		Map zohocreator = new HashMap();

		// The maps are linked by reference, so the scope and mobile-app maps can be attached
		// before or after they are filled with the same result.
		aaaMap.put("oauthscopes", oauthScope);
		aaaMap.put("oauthmobileapp", oauthMobile);
		oauthScope.put("profile", profile);
		oauthMobile.put("iosapp", IOSApp);
		oauthMobile.put("androidapp", Android);
		// The creator's scopes go into the zohocreator map, which is written only to the OAuth
		// conf file.
		addZCScopes(zohocreator);
		// aaaMap is passed to Util.addLDAPClient before being placed in the OAuth conf, so
		// whatever that call adds is written along with the scopes.
		Util.addLDAPClient(aaaMap);

		// Add the zcMap under the Zoho Creator service section
		iamConfMap.put(OPConstants.IAMServices.ZOHO_CREATOR.getOPConfServiceName(), zcMap);

		Map<String,Object> iamOauthConfMap = new HashMap<>();
		// The OAuth conf map holds just two sections, aaa server and creator, built entirely in
		// this method.
		iamOauthConfMap.put(OPConstants.IAMServices.AAA_SERVER.getOPConfServiceName(),aaaMap);
		iamOauthConfMap.put(OPConstants.IAMServices.ZOHO_CREATOR.getOPConfServiceName(), zohocreator);


		// The main conf is written before the OAuth conf. If the second write fails, the first one
		// has already happened.
		Util.writeIntoConfYamlFile(iamConfMap, OPConstants.OP_CONF_YAML);
		Util.writeIntoConfYamlFile(iamOauthConfMap, OPConstants.OAUTH_CONF_YAML);
	}
	
	/**
	 * Puts a map of nine named scopes under "oauthscopes" in the given map. The caller passes the
	 * creator's OAuth map, despite the parameter name.
	 */
	private static void addZCScopes(Map zcMap){
		Map zcScopes = new HashMap();
		Map form = new HashMap();
		Map report = new HashMap();
		Map formMeta = new HashMap();
		Map appMeta = new HashMap();
		Map dashboard = new HashMap();
		Map bulk = new HashMap();
		Map connection = new HashMap();
		Map customApi = new HashMap();
		Map aiSkill = new HashMap();
		
		// Every scope uses type 2. Form, report and the two meta scopes carry description keys for
		// all seven operations, even where operations lists fewer.
		form.put("type", 2);
		form.put("operations", "Create");
		form.put("READ", "form - READ");
		form.put("CREATE", "form - CREATE");
		form.put("UPDATE", "form - UPDATE");
		form.put("CREATE-UPDATE", "form - CREATE-UPDATE");
		form.put("DELETE", "form - DELETE");
		form.put("WRITE", "form - WRITE");
		form.put("ALL", "form - ALL");
		report.put("type", 2);
		report.put("operations", "Read,Create,Update,Delete");
		report.put("READ", "report - READ");
		report.put("CREATE", "report - CREATE");
		report.put("UPDATE", "report - UPDATE");
		report.put("CREATE-UPDATE", "report - CREATE-UPDATE");
		report.put("DELETE", "report - DELETE");
		report.put("WRITE", "report - WRITE");
		report.put("ALL", "report - ALL");
		formMeta.put("type", 2);
		formMeta.put("operations", "Read");
		formMeta.put("READ", "form meta - READ");
		formMeta.put("CREATE", "form meta - CREATE");
		formMeta.put("UPDATE", "form meta - UPDATE");
		formMeta.put("CREATE-UPDATE", "form meta - CREATE-UPDATE");
		formMeta.put("DELETE", "form meta - DELETE");
		formMeta.put("WRITE", "form meta - WRITE");
		formMeta.put("ALL", "form meta - ALL");
		appMeta.put("type", 2);
		appMeta.put("operations", "Read");
		appMeta.put("READ", "application meta - READ");
		appMeta.put("CREATE", "application meta - CREATE");
		appMeta.put("UPDATE", "application meta - UPDATE");
		appMeta.put("CREATE-UPDATE", "application meta - CREATE-UPDATE");
		appMeta.put("DELETE", "application meta - DELETE");
		appMeta.put("WRITE", "application meta - WRITE");
		appMeta.put("ALL", "application meta - ALL");
		dashboard.put("type", 2);
		dashboard.put("operations", "Read");
		dashboard.put("READ", "dashboard - READ");
		dashboard.put("CREATE", "dashboard - CREATE");
		dashboard.put("UPDATE", "dashboard - UPDATE");
		dashboard.put("CREATE-UPDATE", "dashboard - CREATE-UPDATE");
		dashboard.put("DELETE", "dashboard - DELETE");
		dashboard.put("WRITE", "dashboard - WRITE");
		dashboard.put("ALL", "dashboard - ALL");
		// Bulk defines only READ and CREATE descriptions, and connection (below) defines four,
		// with no CREATE-UPDATE, WRITE or ALL keys.
		bulk.put("type", 2);
		bulk.put("operations", "Read,Create");
		bulk.put("READ", "bulk - READ");
		bulk.put("CREATE", "bulk - CREATE");
		connection.put("type", 2);
		connection.put("operations", "Read,Create,Update,Delete");
		connection.put("READ", "connection - READ");
		connection.put("CREATE", "connection - CREATE");
		connection.put("UPDATE", "connection - UPDATE");
		connection.put("DELETE", "connection - DELETE");

		// The customapi.execute and aiskill.execute scopes use the "custom" operation with a
		// single CUSTOM description instead of the standard operation keys.
		customApi.put("type", 2);
		customApi.put("operations", "custom");
		customApi.put("CUSTOM", "customApi Oauth scope");

		aiSkill.put("type", 2);
		aiSkill.put("operations", "custom");
		aiSkill.put("CUSTOM", "aiSkill Oauth scope");


		zcScopes.put("form", form);
		zcScopes.put("report", report);
		zcScopes.put("meta.form", formMeta);
		zcScopes.put("meta.application", appMeta);
		zcScopes.put("dashboard", dashboard);
		zcScopes.put("bulk", bulk);
		zcScopes.put("connection", connection);
		zcScopes.put("customapi.execute", customApi);
		zcScopes.put("aiskill.execute",aiSkill);
		
		zcMap.put("oauthscopes", zcScopes);
	}
	
	/**
	 * Writes app.home and server.home into CONF_PROPS, then points the wrapper's catalina.home and
	 * server.home JVM options at the same directory.
	 */
	public static void handleServerHomeChanges() throws IOException {
		// Create a Properties object to store key-value pairs
		Properties confProps = new Properties();

		// Set the app.home and server.home properties to the SERVER_HOME value
		confProps.put("app.home", OPConstants.SERVER_HOME);
		confProps.put("server.home", OPConstants.SERVER_HOME);

		// Write the confProps to the conf properties file
		Util.writeIntoPropertyFile(OPConstants.CONF_PROPS, confProps);

		// Determine the appropriate SERVER_HOME value based on the operating system type
		String serverHome = OPConstants.OSType.isWindows() ?
				"\"" + OPConstants.SERVER_HOME + "\"" :
				OPConstants.SERVER_HOME;

		// Update the wrapper conf file with the new SERVER_HOME value for specific JVM options
		Util.updateConf(OPConstants.WRAPPER_CONF, "wrapper.java.additional.1=-Dcatalina.home", serverHome);
		// On Windows the value is wrapped in double quotes, so a home such as C:\Program Files\App
		// becomes "C:\Program Files\App" and stays one argument despite the space. Other systems
		// get the path unquoted.
		Util.updateConf(OPConstants.WRAPPER_CONF, "wrapper.java.additional.2=-Dserver.home", serverHome);

	}
	
	
	private static void handlePropertyChanges() throws IOException {
		// Update system.properties file
		Util.updateKeyValuePair(OPConstants.SYS_PROP, "service.name", OPConstants.IAMServices.AAA_SERVER.getServiceName());
		Util.updateKeyValuePair(OPConstants.SYS_PROP, "accounts.setup.class", "com.zoho.accounts.onprem.util.OnPremiseAccountsSetup");
		Util.updateKeyValuePair(OPConstants.SYS_PROP, "accounts.query.set.distinct", "true");
		// Sets the keystore password key in system.properties to the literal value given here.
		Util.updateKeyValuePair(OPConstants.SYS_PROP, "javax.net.ssl.keyStorePassword", "<KEYSTORE_PASSWORD>");
		Util.updateKeyValuePair(OPConstants.SYS_PROP, "zcl.on.premise.setup", "true");
		// disable.isc.signature is removed from system.properties rather than set to a value.
		Util.removeKey(OPConstants.SYS_PROP, "disable.isc.signature");

		Properties zcProps = new Properties();
		// The time zone comes from the JVM default, for example an ID such as Asia/Kolkata, and
		// not from the installer input.
		String timeZoneID = TimeZone.getDefault().getID();
		zcProps.put("timeZone", timeZoneID);

		// Matches the installer's user.country text against each ISO country's display name,
		// ignoring case. With an English default locale, "germany" matches "Germany" and yields
		// "DE". If nothing matches, the JVM default locale's country is used.
		String countryCode = Arrays.stream(Locale.getISOCountries()).map(s -> new Locale("", s)).filter(l -> l.getDisplayCountry().equalsIgnoreCase(InstallTxt.getProp("user.country"))).findFirst().map(Locale::getCountry).orElse(Locale.getDefault().getCountry());

		zcProps.put("countryCode", countryCode);
		// zcProps holds exactly two keys, timeZone and countryCode.
		Util.writeIntoPropertyFile(OPConstants.ZC_PROPERTIES, zcProps);

	}

	/**
	 * Records instance, URL, scheduler, storage, cache, version and encryption settings in
	 * InstallationSettings, then persists them with a single save call at the end.
	 */
	public static void handleOPJsonBeanChanges(String hostName) throws Exception {
		LOGGER.log(Level.INFO, "OPConfBean changes start");

		// The port comes from the OPConfJson singleton and feeds both the InstanceInfo and the URL
		// built by Util.getCreatorUrl.
		String port = OPConfJson.getInstance().getInstancePort();
		String url = Util.getCreatorUrl(true,hostName,true,port);
		// The creator URL and the IAM URL are configured with the same value.
		InstallationSettings.configureInstanceInfo(new InstanceInfo(hostName,port,OPConstants.SERVER_HOME));

		InstallationSettings.configureCreatorUrl(url);
		InstallationSettings.configureIAMUrl(url);
		InstallationSettings.configureScheduler(true);        //scheduler
		OPConstants.CreatorFileStorageType creatorFileStorageType = OPConstants.CreatorFileStorageType.LOCAL;
		// The folder storage configurer is rooted at SERVER_HOME and set on the LOCAL constant
		// itself, which is then passed to configureCreatorFileStorage.
		creatorFileStorageType.setCreatorFileStorage(new FolderFileStorageConfigurer(OPConstants.SERVER_HOME));
		InstallationSettings.configureCreatorFileStorage(creatorFileStorageType);
		InstallationSettings.configureFormCache(OPConstants.CacheType.NONE);
		InstallationSettings.configureProductVersion();
		InstallationSettings.generateCypherForScriptEncryption();
		// The DEK is the Base64 text of the bytes returned by getRandomCypher, stored after the
		// script-encryption cypher has been generated.
		InstallationSettings.configureDEK(Base64.getEncoder().encodeToString(InstallationSettings.getRandomCypher()));
		// save runs after every configure call, so everything set above is included.
		InstallationSettings.save();
		LOGGER.log(Level.INFO, "OPConfBean changes end");

	}

	/**
	 * Resolves the country code the same way handlePropertyChanges does, maps it to a region
	 * through Util, and writes the matching maps host into ZC_PROPERTIES.
	 */
	private static void handleOnPremiseMapPropertyChanges() {
		// Get the stream of all ISO country codes
		Stream<String> isoCountriesStream = Arrays.stream(Locale.getISOCountries());

		// Create locales from the country codes
		Stream<Locale> localesStream = isoCountriesStream.map(s -> new Locale("", s));

		// Get the user's country from InstallTxt
		String userCountry = InstallTxt.getProp("user.country");

		// Find the locale that matches the user's country
		Optional<Locale> matchingLocale = localesStream
				.filter(l -> l.getDisplayCountry().equalsIgnoreCase(userCountry))
				.findFirst();

		// Get the country code from the matching locale or use the default locale's country code
		String countryCode = matchingLocale
				.map(Locale::getCountry)
				.orElse(Locale.getDefault().getCountry());
		// Regions IN, EU and AE each get their own host, and any other region gets maps.zoho.com.
		// getRegionFromCountryCode may be called up to three times for the same code.
		if (Util.getRegionFromCountryCode(countryCode).equals("IN")) {
			Util.updateKeyValuePair(OPConstants.ZC_PROPERTIES, "integrationZohoMapsUrl", "maps.zoho.in");
		} else if (Util.getRegionFromCountryCode(countryCode).equals("EU")) {
			Util.updateKeyValuePair(OPConstants.ZC_PROPERTIES, "integrationZohoMapsUrl", "maps.zoho.eu");
		} else if (Util.getRegionFromCountryCode(countryCode).equals("AE")) {
			Util.updateKeyValuePair(OPConstants.ZC_PROPERTIES, "integrationZohoMapsUrl", "maps.zoho.ae");
		} else {
			Util.updateKeyValuePair(OPConstants.ZC_PROPERTIES, "integrationZohoMapsUrl", "maps.zoho.com");
		}
	}
	
	/**
	 * Copies the installation's logo files from SERVER_HOME/images into the IAM webapp's image
	 * folders.
	 */
	private static void handleMELogoChanges() throws IOException {
		
		// Every path is built with File.separator and ends with one, so file names are appended
		// directly.
		String opImagePath = OPConstants.SERVER_HOME + File.separator + "images" +File.separator;
		String iamWebapps = OPConstants.SERVER_HOME +File.separator + "webapps" + File.separator + "iam" + File.separator;
		String iamImagePath = iamWebapps + "images"  + File.separator;
		String iamV2ImagePath = iamWebapps + "v2" + File.separator + "components" + File.separator + "images" + File.separator;
		
		LOGGER.log(Level.INFO, "ME Logo changes start");
		
		// Handle product-logo.png
		String fileName = "product-logo.png";
		// product-logo.png goes to both the older images folder and the v2 components images
		// folder.
		Util.copyFile(opImagePath + fileName, iamImagePath + fileName);
		Util.copyFile(opImagePath + fileName, iamV2ImagePath + fileName);
		
		// Handle newZoho_logo.svg
		fileName = "newZoho_logo.svg";
		// newZoho_logo.svg is copied only into the v2 components images folder.
		Util.copyFile(opImagePath + fileName, iamV2ImagePath + fileName);
		
		LOGGER.log(Level.INFO, "ME Logo changes End");
	}
}
