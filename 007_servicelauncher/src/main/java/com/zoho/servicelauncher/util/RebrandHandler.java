/*
 * Rewrites configuration files under the directory named by the server.home system property to set
 * up an on-premise install. main takes one of two paths: when the first argument is "hostname" it
 * rewrites only the host and port settings for the creator and IAM sides; otherwise it runs IAM
 * setup, branding, property edits and finally domain edits, in that order. Every file path is
 * built once in static fields when the class loads, so server.home must be set before the class is
 * first used. Properties and XML edits go through Util helpers keyed by file path, while YAML
 * files are read into nested maps, changed in memory and written back.
 */
package com.zoho.servicelauncher.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 *This Class is used for Make rebranding related changes
 *
 */

public class RebrandHandler {

	private static final Logger LOGGER = Logger.getLogger(RebrandHandler.class.getName());
	/**
	 * Class loading fails if server.home is unset, because Paths.get rejects a null first
	 * argument; normalize drops redundant segments, so /opt/app/./conf/.. becomes /opt/app.
	 */
	private static String server_home =Paths.get(System.getProperty("server.home")).normalize().toString();
	/**
	 * Both homes end with a separator, so paths built from ZC_HOME such as WRAPPER_CONF_FILE
	 * append the next segment directly.
	 */
	private static final String ZC_HOME = server_home + File.separator;
	private static final String IAM_HOME = server_home+File.separator;
	private static final String IAM_OPCONF_YAML = server_home+File.separator+"conf"+File.separator+"onpremise_configurations.yml";
	private static final String IAM_OAUTH_YAML = server_home+File.separator+"conf"+File.separator+"oauth_configurations.yml";
	private static final String REST_PROPS_YAML = server_home+File.separator+"conf"+File.separator+"Accounts"+File.separator+"rest"+File.separator+"rest-properties.yml";
	private static final String CONF_PROPS = server_home+File.separator+"conf"+File.separator+"configuration.properties";
	public static final String ZCPROPERTIES = server_home+File.separator+"conf"+File.separator+"appcreator"+File.separator+"zohocreator.properties";
	private static final String ZCDEVPROPERTIES = server_home+File.separator+"conf"+File.separator+"appcreator"+File.separator+"zohocreator_dev.properties";
	private static final String PGSQL_EXT_CONF = server_home+File.separator+"pgsql"+File.separator+"ext_conf"+File.separator+"00framework_ext.conf";
	private static final String PG_HBA = server_home+File.separator+"pgsql"+File.separator+"data"+File.separator+"pg_hba.conf";
	public static final String SYS_PROP = server_home+File.separator+"conf"+File.separator+"system_properties.conf";
	private static final String IAM_SECURITY_UNAUTH = server_home+File.separator+"webapps"+File.separator+"iam"+File.separator+"WEB-INF"+File.separator+"security-unauth.xml";
	private static final String OSNAME = System.getProperty("os.name");
	/**
	 * Matches any os.name starting with windows after lowercasing, e.g. "Windows Server 2019".
	 */
	private static final boolean IS_WINDOWS_OS = OSNAME.toLowerCase().startsWith("windows");
	private static final String OP_PWCHANGE_MAIL_TPL = ".."+File.separator+"op_files"+File.separator+"password_change_notification_mail.tpl";
	private static final String IAM_PWCHANGE_MAIL_TPL = IAM_HOME+File.separator+"conf"+File.separator+"Accounts"+File.separator+"data"+File.separator+"system"+File.separator+"screen"+File.separator+"password_change_notification_mail.tpl";
	private static final String SECURITY_IMPORT = server_home+File.separator+"webapps"+File.separator+"ROOT"+File.separator+"WEB-INF"+File.separator+"securityxmls"+File.separator+"security-import.xml";
	private static final String WRAPPER_CONF_FILE = ZC_HOME + "conf" + File.separator + "wrapper.conf";
	private static final String WRAPPER_LINUX_CONF_FILE = ZC_HOME + "conf" + File.separator + "wrapper_linux.conf";
	/**
	 * Fixed at class load: Windows installs edit wrapper.conf, all others edit wrapper_linux.conf.
	 */
	private static final String WRAPPER_CONF = IS_WINDOWS_OS ? WRAPPER_CONF_FILE : WRAPPER_LINUX_CONF_FILE;

	/**
	 * Handle rebranding related changes, or only the hostname changes when
	 * the first argument is "hostname"
	 *
	 * @param args
	 * @return none
	 */
	public static void main(String[] args) throws Exception {
		// Throws ArrayIndexOutOfBoundsException when called with no arguments, since args[0] is
		// read before any length check.
		if(args[0].equals("hostname")) {
			try {
				// Hostname mode accepts exactly 3 arguments (hostname, creator host, append-port
				// flag) or 6 (adding IAM host, IAM append-port flag, IAM port); any other count is
				// rejected below.
				boolean singleServer = args.length == 3;
				boolean multipleServers = args.length == 6;
				if(!singleServer && !multipleServers) {
					throw new Exception("Script arguments Error :: Invalid params :: ");
				}
				String creatorHostName = args[1];
				boolean appendPortForCreator = Boolean.parseBoolean(args[2]);
				// An empty IAM host falls back to the creator host; e.g. hostname h1 true "" false
				// 8443 gives IAM host h1, no IAM port flag and IAM port 8443.
				String iamHostName = (multipleServers && !args[3].equals("")) ? args[3] : args[1];
				// With 3 arguments the IAM side reuses the creator port flag; Boolean.parseBoolean
				// treats anything other than a case-insensitive "true" as false.
				boolean appendPortForIAM = multipleServers ? Boolean.parseBoolean(args[4]) : appendPortForCreator;
				boolean isStandaloneIAM = false;
				String creatorPort = InstallTxt.getProp("creator.https.port");
				// An empty IAM port falls back to creator.https.port from the install properties,
				// the same port the creator side uses.
				String iamPort = (multipleServers && !args[5].equals("")) ? args[5] : creatorPort;
				handleCreatorDomainChanges(creatorHostName,appendPortForCreator,creatorPort);
				handleIAMDomainChanges(iamHostName,appendPortForIAM,isStandaloneIAM,iamPort);
			} catch(Exception e) {
				LOGGER.log(Level.SEVERE, "Error while running changeHostName batch/script :: ", e);
				throw e;
			}
		} else {
			// Full setup order: opConfYmlChanges inside handleRebrandingChanges writes IAM URLs
			// first, and handleDomainChanges runs last so its host and port values overwrite those
			// same YAML keys.
			handleIAMChanges();
			handleRebrandingChanges();
			handleOnPremisePropertyChanges();
			handlePropertyChanges();
			handleDomainChanges(Util.getHostName(false));
		}
	}

	/**
	 * Handle IAM related changes
	 *
	 * @param none
	 * @return none
	 */
	public static void handleIAMChanges() throws Exception {
		// Each Util step runs in sequence; an exception stops the remaining steps, including the
		// template copy.
		Util.addDefaultUsersInOrgXml(Util.getSuperAdminEmail());
		Util.addSmsEntry();
		Util.addAppInAppAccounts();
		Util.updateOauthDetails();
		replaceIAMClientPortalTemplates();
	}

	/**
	 * Handle rebranding related changes
	 *
	 * @param none
	 * @return none
	 */
	private static void handleRebrandingChanges() throws Exception {
		LOGGER.log(Level.INFO, "RebrandHandler ** Changes START");
		// Rewrites the IAM on-premise YAML and creates the separate OAuth YAML before the wrapper
		// edits.
		opConfYmlChanges(Util.getProductName());
		Util.workEngineConfChanges();
		// Wraps the home path in double quotes on Windows only, e.g. C:\Program Files\app becomes
		// "C:\Program Files\app"; other systems get the bare path.
		String server_homeToUse = IS_WINDOWS_OS ? "\"" + server_home + "\"" : server_home;
		Util.updateWrapperConf(WRAPPER_CONF, "wrapper.ntservice.name", Util.TRIMMED_PRODUCT_NAME);
		Util.updateWrapperConf(WRAPPER_CONF, "wrapper.ntservice.displayname", Util.getProductName());
		Util.updateWrapperConf(WRAPPER_CONF, "wrapper.ntservice.description", Util.getProductName());
		// Here the key passed includes the JVM property name after the equals sign, and both the
		// catalina.home and server.home entries receive the same possibly quoted path.
		Util.updateWrapperConf(WRAPPER_CONF, "wrapper.java.additional.1=-Dcatalina.home", server_homeToUse);
		Util.updateWrapperConf(WRAPPER_CONF, "wrapper.java.additional.2=-Dserver.home", server_homeToUse);
		// Only when the product flag in Util is false are the favicon and logo keys pointed at
		// alternate image names and the logo files copied into the IAM webapp.
		if(!Util.IS_ZOHO_PRODUCT){
			Util.updateKeyValuePair(ZCPROPERTIES, "favIcon", "/images/MEcreator-favicon.ico");
			Util.updateKeyValuePair(ZCPROPERTIES, "creatorLogo", "MEcreator-logo.svg");
			Util.updateKeyValuePair(ZCPROPERTIES, "creatorLogoLive", "MEcreator-logo-live.svg");
			handleMELogoChanges();
		}
		LOGGER.log(Level.INFO, "RebrandHandler ** Changes END");
	}

	/**
	 * Merges the given entries into aaaserver, then system.configurations, replacing keys already
	 * there and keeping the rest; if either level is missing the cast yields null and putAll
	 * throws NullPointerException.
	 */
	public static void writeIntoOPConfYml(Map map) throws Exception {
		Map iamConfMap = Util.readConfYamlFile(IAM_OPCONF_YAML);
		Map aaaServerMap = (Map) iamConfMap.get("aaaserver");
		Map sysConfMap = (Map) aaaServerMap.get("system.configurations");
		sysConfMap.putAll(map);
		Util.writeIntoConfYamlFile(iamConfMap,IAM_OPCONF_YAML);
	}

	/**
	 * Handle onpremise yaml related changes
	 *
	 * @param productName
	 * @return none
	 */
	public static void opConfYmlChanges(String productName) throws Exception {
		// The IAM URL is built from the current host name and creator.https.port with the port
		// flags set to true, then stored under several keys below.
		String iamUrl = Util.getIAMUrl(true,Util.getHostName(false),true,false, InstallTxt.getProp("creator.https.port"));
		Map iamConfMap = Util.readConfYamlFile(IAM_OPCONF_YAML);
		Map aaaServerMap = (Map) iamConfMap.get("aaaserver");
		Map sysConfMap = (Map) aaaServerMap.get("system.configurations");
		Map zcMap = new HashMap();
		// Requires aaaserver and its system.configurations map to already exist in the YAML; it
		// sets URLs, partner names and contact addresses in place.
		aaaServerMap.put("url", iamUrl);
		sysConfMap.put("partner.name",productName);
		sysConfMap.put("partneraccount.defaultname",productName);
		sysConfMap.put("send.iam3.mail.templates",productName);
		sysConfMap.put("iam.context.path","iam");
		sysConfMap.put("trusted.domain.pattern", Util.getHostName(false));
		sysConfMap.put("iam.server.url", iamUrl);
		sysConfMap.put("contacts.server.url", iamUrl);
		sysConfMap.put("support.emailid",Util.SUPPORT_EMAIL);
		sysConfMap.put("abuse.emailid",Util.getSuperAdminEmail());
		sysConfMap.put("alert.picker",Util.getSuperAdminEmail());
		sysConfMap.put("notify.email",Util.getSuperAdminEmail());
		sysConfMap.put("replyto.emailid",Util.getSuperAdminEmail());
		sysConfMap.put("admin.emailid",Util.getSuperAdminEmail());
		sysConfMap.put("ipinfo.enabled", "false");
        sysConfMap.put("iam.cookie.domain", "");
		// zcMap holds only the url, and putting it under zohocreator below replaces that whole
		// section, so any other keys previously there are dropped.
		zcMap.put("url", iamUrl);
		// The map written to the OAuth YAML is built here from scratch, not read from the file: a
		// profile scope plus iOS and Android mobile entries that share the redirect URI from Util.
		Map oauthScope = new HashMap();
		Map oauthMobile = new HashMap();
		Map profile = new HashMap();
		Map IOSApp = new HashMap();
		Map Android = new HashMap();
		profile.put("type",2);
		profile.put("operations","Read,Create,Update,Delete");
		profile.put("READ","read user profile data");
		profile.put("CREATE","to add user profile data");
		profile.put("UPDATE","update user profile data");
		profile.put("CREATE-UPDATE","description");
		profile.put("DELETE","delete user profile data");
		profile.put("WRITE","description");
		profile.put("ALL","to some");
		IOSApp.put("serviceName","ZohoCreator");
		IOSApp.put("mobileAppName","ZohoCreator");
		IOSApp.put("package_name","com.zoho.creator.a");
		IOSApp.put("client_type",1);
		IOSApp.put("app_type",0);
		IOSApp.put("url_scheme", Util.getRedirectUri());
		IOSApp.put("client_id", "client.creatorapp");
		Android.put("serviceName","ZohoCreator");
		Android.put("mobileAppName","ZohoCreator");
		Android.put("package_name","com.zoho.creator.android");
		Android.put("client_type",1);
		Android.put("app_type",1);
		Android.put("url_scheme", Util.getRedirectUri());
		Android.put("client_id", "client.creatorandroid");
		Map aaaMap = new HashMap();
		Map zohocreator = new HashMap();
		aaaMap.put("oauthscopes",oauthScope);
		aaaMap.put("oauthmobileapp",oauthMobile);
		oauthScope.put("profile",profile);
		oauthMobile.put("iosapp",IOSApp);
		oauthMobile.put("androidapp",Android);
		// Fills zohocreator with its oauthscopes entry, which goes into the OAuth map, not the
		// on-premise map.
		addZCScopes(zohocreator);
		iamConfMap.put("zohocreator",zcMap);
		Map<String, Object> iamOauthConfMap = new HashMap<>();
		iamOauthConfMap.put("aaaserver",aaaMap);
		iamOauthConfMap.put("zohocreator",zohocreator);
		// The on-premise YAML is written first; if that write throws, the OAuth YAML is not
		// written.
		Util.writeIntoConfYamlFile(iamConfMap,IAM_OPCONF_YAML);
		Util.writeIntoConfYamlFile(iamOauthConfMap,IAM_OAUTH_YAML); //No I18N
	}

	/**
	 * Method to add ZC scopes
	 *
	 * @param Map - zcMap
	 * @return none
	 */
	private static void addZCScopes(Map zcMap){
		// Builds seven scope entries, each with type, the allowed operations list and one
		// description per operation key; bulk and connection carry descriptions only for the
		// operations they list, and the result overwrites any oauthscopes key already in zcMap.
		Map zcScopes = new HashMap();
		Map form = new HashMap();
		Map report = new HashMap();
		Map formMeta = new HashMap();
		Map appMeta = new HashMap();
		Map dashboard = new HashMap();
		Map bulk = new HashMap();
		Map connection = new HashMap();
		form.put("type",2);
		form.put("operations","Create");
		form.put("READ","form - READ");
		form.put("CREATE","form - CREATE");
		form.put("UPDATE","form - UPDATE");
		form.put("CREATE-UPDATE","form - CREATE-UPDATE");
		form.put("DELETE","form - DELETE");
		form.put("WRITE","form - WRITE");
		form.put("ALL","form - ALL");
		report.put("type",2);
		report.put("operations","Read,Create,Update,Delete");
		report.put("READ","report - READ");
		report.put("CREATE","report - CREATE");
		report.put("UPDATE","report - UPDATE");
		report.put("CREATE-UPDATE","report - CREATE-UPDATE");
		report.put("DELETE","report - DELETE");
		report.put("WRITE","report - WRITE");
		report.put("ALL","report - ALL");
		formMeta.put("type",2);
		formMeta.put("operations","Read");
		formMeta.put("READ","form meta - READ");
		formMeta.put("CREATE","form meta - CREATE");
		formMeta.put("UPDATE","form meta - UPDATE");
		formMeta.put("CREATE-UPDATE","form meta - CREATE-UPDATE");
		formMeta.put("DELETE","form meta - DELETE");
		formMeta.put("WRITE","form meta - WRITE");
		formMeta.put("ALL","form meta - ALL");
		appMeta.put("type",2);
		appMeta.put("operations","Read");
		appMeta.put("READ","application meta - READ");
		appMeta.put("CREATE","application meta - CREATE");
		appMeta.put("UPDATE","application meta - UPDATE");
		appMeta.put("CREATE-UPDATE","application meta - CREATE-UPDATE");
		appMeta.put("DELETE","application meta - DELETE");
		appMeta.put("WRITE","application meta - WRITE");
		appMeta.put("ALL","application meta - ALL");
		dashboard.put("type",2);
		dashboard.put("operations","Read");
		dashboard.put("READ","dashboard - READ");
		dashboard.put("CREATE","dashboard - CREATE");
		dashboard.put("UPDATE","dashboard - UPDATE");
		dashboard.put("CREATE-UPDATE","dashboard - CREATE-UPDATE");
		dashboard.put("DELETE","dashboard - DELETE");
		dashboard.put("WRITE","dashboard - WRITE");
		dashboard.put("ALL","dashboard - ALL");
		bulk.put("type",2);
		bulk.put("operations","Read,Create");
		bulk.put("READ","bulk - READ");
		bulk.put("CREATE","bulk - CREATE");
		connection.put("type",2);
		connection.put("operations","Read,Create,Update");
		connection.put("READ","connection - READ");
		connection.put("CREATE","connection - CREATE");
		connection.put("UPDATE","connection - UPDATE");

		zcScopes.put("form",form);
		zcScopes.put("report",report);
		zcScopes.put("meta.form",formMeta);
		zcScopes.put("meta.application",appMeta);
		zcScopes.put("dashboard",dashboard);
		zcScopes.put("bulk",bulk);
		zcScopes.put("connection",connection);
		zcMap.put("oauthscopes",zcScopes);
	}

	/**
	 * Make property related changes
	 *
	 * @param none
	 * @return none
	 */
	private static void handlePropertyChanges() throws Exception {
		// Edits span three files: general settings in configuration.properties, service and SSL
		// settings in system_properties.conf, and product settings in the creator properties file.
		Util.updateKeyValuePair(CONF_PROPS, "password.strength.threshold", "50");
		Util.updateKeyValuePair(CONF_PROPS, "nodatatype.throw.exception", "false");
		Util.updateKeyValuePair(CONF_PROPS, "com.adventnet.mfw.bean.BeanProxy", "com.adventnet.mfw.bean.BeanProxy");
		Util.updateKeyValuePair(CONF_PROPS, "app.home", server_home);
		Util.updateKeyValuePair(CONF_PROPS, "server.home", server_home);
		Util.updateKeyValuePair(CONF_PROPS,"connect.protocol","https");
		Util.updateKeyValuePair(SYS_PROP, "service.name", "AaaServer");
		Util.updateKeyValuePair(SYS_PROP, "disable.isc.signature", "true");
		Util.updateKeyValuePair(SYS_PROP, "accounts.setup.class", "com.zoho.accounts.onpremise.OnPremiseAccountsSetup");
		Util.updateKeyValuePair(SYS_PROP, "accounts.query.set.distinct", "true");
		Util.updateKeyValuePair(SYS_PROP, "javax.net.ssl.keyStorePassword", "<KEYSTORE_PASSWORD>");
		Util.updateKeyValuePair(SYS_PROP,"zcl.on.premise.setup","true");
		Util.updateKeyValuePair(ZCPROPERTIES, "cacheFactory","com.zoho.creator.cache.OnPremiseCacheFactory");
		Util.updateKeyValuePair(ZCPROPERTIES, "creatorsuffixdomainname","");
		Util.updateKeyValuePair(ZCPROPERTIES, "isCreator5Server","true");
		Util.updateKeyValuePair(ZCPROPERTIES, "enableAccessStats","false");
		// Stores the JVM default time zone ID, e.g. Europe/Berlin.
		Util.updateKeyValuePair(ZCPROPERTIES, "timeZone",TimeZone.getDefault().getID());
		Util.updateKeyValuePair(ZCPROPERTIES, "productName", Util.getProductName());
		Util.updateKeyValuePair(ZCPROPERTIES, "fullProductName", Util.getFullProductName());
		Util.updateKeyValuePair(ZCPROPERTIES, "on-premise", "true");
		Util.updateKeyValuePair(ZCPROPERTIES, "isEnableEmailData", "false");
		// Scans every ISO country code, turns each into a Locale, and keeps the first whose
		// display name (in the JVM default locale) equals user.country ignoring case; e.g.
		// "germany" matches Germany and stores DE, while no match or a null property falls back to
		// the default locale's country.
		Util.updateKeyValuePair(ZCPROPERTIES, "countryCode", Arrays.stream(Locale.getISOCountries())
				.map(s->new Locale("",s))
				.filter(l-> l.getDisplayCountry().equalsIgnoreCase(InstallTxt.getProp("user.country")))
				.findFirst().map(Locale::getCountry).orElse(Locale.getDefault().getCountry()));
		Util.updateKeyValuePair(ZCPROPERTIES, "iamurl","iam");
		Util.updateKeyValuePair(ZCPROPERTIES, "zohoIntranetMailId","dummy@mail.com");
		Util.updateKeyValuePair(ZCPROPERTIES, "adventnetWebmasterMailId","dummy@mail.com");
		Util.updateKeyValuePair(ZCPROPERTIES, "pricingTrackingMailId","dummy@mail.com");
		Util.updateKeyValuePair(ZCPROPERTIES, "communityManager","dummy@mail.com");
		Util.updateKeyValuePair(ZCPROPERTIES, "EmaildataNotificationEmailIDList","dummy@mail.com");
		Util.updateKeyValuePair(ZCPROPERTIES, "mailApiEmail","dummy@mail.com");
		Util.updateKeyValuePair(ZCPROPERTIES, "productMailId","dummy@mail.com");
		Util.updateKeyValuePair(ZCPROPERTIES, "errorMailId","dummy@mail.com");
		Util.updateKeyValuePair(ZCPROPERTIES, "transmail_authtoken","NONE");
		Util.updateKeyValuePair(ZCPROPERTIES, "techsoupNotificationEmail","");
		Util.updateKeyValuePair(ZCPROPERTIES, "apikey","dummyapikey");
		Util.updateKeyValuePair(ZCPROPERTIES, "supportEmailId",Util.SUPPORT_EMAIL);
		Util.updateKeyValuePair(ZCPROPERTIES, "UsageLimitReplyTo", Util.SALES_EMAIL);
		Util.updateKeyValuePair(ZCPROPERTIES, "reviewCreatorAppMailId","abc@zylker.com");
		Util.updateKeyValuePair(ZCPROPERTIES, "platformMailId","abc@zylker.com");
		Util.updateKeyValuePair(ZCPROPERTIES, "platformErrorMailId","abc@zylker.com");
		Util.updateKeyValuePair(ZCPROPERTIES, "platformReviewMailId","abc@zylker.com");
		Util.updateKeyValuePair(ZCPROPERTIES, "bookingsEMMailId","abc@zylker.com");
		Util.updateKeyValuePair(ZCPROPERTIES, "partnerSupportMailId","abc@zylker.com");
		Util.updateKeyValuePair(ZCPROPERTIES, "bookingsNoReplyMailId","abc@zylker.com");
		Util.updateKeyValuePair(ZCPROPERTIES, "reviewMarketPlaceMailId", "abc@zylker.com");
		Util.updateKeyValuePair(ZCPROPERTIES, "internalSupportMailId", "abc@zylker.com");
		Util.updateKeyValuePair(ZCPROPERTIES, "macserverurl", "dummyvalue");
		Util.updateKeyValuePair(ZCPROPERTIES, "fbBannerEmailIds","abc@zylker.com"); //No i18N
		Util.updateKeyValuePair(ZCPROPERTIES, "abuseCcEmailAddr","abc@zylker.com");
		// The value ^$ as a regular expression matches only an empty string.
		Util.updateKeyValuePair(ZCPROPERTIES, "abuseKeyWord","^$");
		// The file store directory lives under server home, e.g. /opt/app/zcfs.
		Util.updateKeyValuePair(ZCPROPERTIES, "zcfsFilePath",server_home+File.separator+"zcfs");
		Util.updateKeyValuePair(ZCPROPERTIES, "creatorDomainKey", ""); //No i18N
		Util.updateKeyValuePair(ZCPROPERTIES, "ultimateUserTrackingId", "");
		Util.updateKeyValuePair(ZCPROPERTIES, "integrationZohoAdminOneUrl", "");
		Util.updateKeyValuePair(ZCPROPERTIES, "enableMandatoryMarketingForm", "");
		Util.removeKey(ZCPROPERTIES,"creator.serverteam.email");
		Util.removeKey(ZCPROPERTIES,"servermonitoring.cluster.stats.tracking.email");
		Util.removeKey(ZCPROPERTIES, "enableShareMigrationConsole");
		Util.removeKey(ZCPROPERTIES, "creator.inactiveThresholdDays");
		Util.removeKey(ZCPROPERTIES, "creator.deletionThresholdDays");
		Util.removeKey(ZCPROPERTIES, "creator.reminderOneEmailThresholdDays");
		Util.removeKey(ZCPROPERTIES, "creator.reminderTwoEmailThresholdDays");
		Util.removeKey(ZCPROPERTIES, "creator.finalReminderEmailThresholdDays");
		Util.removeKey(ZCPROPERTIES, "bookings.inactiveThresholdDays");
		Util.removeKey(ZCPROPERTIES, "bookings.deletionThresholdDays");
		Util.removeKey(ZCPROPERTIES, "bookings.reminderOneEmailThresholdDays");
		Util.removeKey(ZCPROPERTIES, "bookings.reminderTwoEmailThresholdDays");
		Util.removeKey(ZCPROPERTIES, "bookings.finalReminderEmailThresholdDays");
		Util.removeKey(ZCPROPERTIES, "accountDeletionSupportEmail");
		Util.removeKey(ZCPROPERTIES, "accountDeletionSupportAddress");
		Util.removeKey(ZCPROPERTIES, "accountDeletionSupportPhoneNumber");
		Util.removeKey(ZCPROPERTIES, "instrument.exclude.uris");
		Util.removeKey(ZCPROPERTIES, "growthTrackingMailId");
		Util.removeKey(ZCPROPERTIES, "reviewCreatorAppMailId"); //No i18N
		Util.removeKey(ZCPROPERTIES, "platformMailId");
		Util.removeKey(ZCPROPERTIES, "platformErrorMailId");
		Util.removeKey(ZCPROPERTIES, "platformReviewMailId");
		Util.removeKey(ZCPROPERTIES, "bookingsEMMailId");
		Util.removeKey(ZCPROPERTIES, "partnerSupportMailId");
		Util.removeKey(ZCPROPERTIES, "bookingsNoReplyMailId");
		Util.removeKey(ZCPROPERTIES, "creatorPlatformDomain"); //No i18N
		Util.removeKey(ZCPROPERTIES, "cnameCreatorPlatformDomainName");
		Util.removeKey(ZCPROPERTIES, "isPlatformServer");
		Util.removeKey(ZCPROPERTIES, "bookingssubdomain");
		Util.removeKey(ZCPROPERTIES, "bookingsDeveloperScopeId");
		Util.removeKey(ZCPROPERTIES, "antifraud.recruit.internal.accesskey");
		Util.updateKeyValuePair(ZCPROPERTIES, "creatorpublicserversuffix", "");
		Util.updateKeyValuePair(ZCPROPERTIES, "enableMicsTracking", "false");

		Map restProps = Util.readConfYamlFile(REST_PROPS_YAML);
		Map connectorMap = (Map) restProps.get("connectors");
		connectorMap.put("accounts", "https://" + Util.getHostName(true) + "/accounts/resource");
		Util.writeIntoConfYamlFile(restProps, REST_PROPS_YAML);

	}
	/**
	 * Make related changes for provided hostname
	 *
	 * @param hostName
	 * @return none
	 */
	public static void handleDomainChanges(String hostName) throws Exception{
		// Always requests a port in the URLs; the two handlers still omit it when the port is 443.
		String port = InstallTxt.getProp("creator.https.port");
		handleCreatorDomainChanges(hostName,true,port);
		handleIAMDomainChanges(hostName,true,false,port);
	}

	public static void handleCreatorDomainChanges(String hostName, boolean portNeeded, String port){
		// The port is kept only when requested and not 443, e.g. true with 8443 stays true, true
		// with 443 becomes false; port must be non-null or equals throws NullPointerException.
		portNeeded = portNeeded && !port.equals("443");
		// Records the final flag so readers of the properties know whether URLs carry a port.
		Util.updateKeyValuePair(ZCPROPERTIES,"opCreatorServerPortNeeded",String.valueOf(portNeeded));
		// Two forms of the same URL are built: most property keys get the one without protocol,
		// while the two XML entries below get the one with protocol.
		String creatorURLWithProtocol = Util.getCreatorUrl(true,hostName,portNeeded,port);
		String creatorURLWithoutProtocol = Util.getCreatorUrl(false,hostName,portNeeded,port);
		Util.updateKeyValuePair(ZCPROPERTIES,"creatorservername",creatorURLWithoutProtocol);
		Util.updateKeyValuePair(ZCPROPERTIES,"creatorexportserver",creatorURLWithoutProtocol);
		Util.updateKeyValuePair(ZCPROPERTIES,"integrationSheet2AppUrl",creatorURLWithoutProtocol);
		Util.updateKeyValuePair(CONF_PROPS,"sheet2app.creator.internal.domain", creatorURLWithoutProtocol);
		Util.updateKeyValuePair(ZCPROPERTIES,"creatorappdomainprefix",creatorURLWithoutProtocol);
		// These three keys get the bare host name, with no URL form or port.
		Util.updateKeyValuePair(ZCPROPERTIES,"creatordomains",hostName);
		Util.updateKeyValuePair(ZCPROPERTIES,"cnameVerificationDomainName",hostName);
		Util.updateKeyValuePair(ZCPROPERTIES,"creatorliveserver",creatorURLWithoutProtocol);
		Util.updateKeyValuePair(ZCPROPERTIES,"opHostName",hostName);
		Util.updateKeyValuePair(ZCPROPERTIES,"creatorpublicserverprefix",creatorURLWithoutProtocol);
		Util.updateKeyValuePair(ZCPROPERTIES,"creatorlivepublicserverprefix",creatorURLWithoutProtocol);
		Util.updateKeyValuePair(ZCPROPERTIES,"stratusCDNDomain",creatorURLWithoutProtocol);
		Util.updatePropInXMLFile(Util.OAUTH,"IAMOAuthClient","CLIENT_DOMAIN","System","HOME_PAGE_URL",creatorURLWithProtocol);
		Util.updatePropInXMLFile(Util.APPACCOUNTFILEPATH,"IAMApp","APP_NAME","ZohoCreator","DEFAULT_SUB_DOMAIN",creatorURLWithProtocol);
		// Stores the port only when it is appended to URLs; otherwise the value is empty.
		Util.updateKeyValuePair(CONF_PROPS,"creator.static.use.serverport", portNeeded?port:"");

	}
	/**
	 * Make onpremise specific property changes
	 *
	 * @param none
	 * @return none
	 */
	private static void handleOnPremisePropertyChanges() throws Exception {
		// Disables the sandbox and fixes the maps integration host for on-premise installs.
		Util.updateKeyValuePair(ZCPROPERTIES,"enableSandboxForOnpremise","false");
		Util.updateKeyValuePair(ZCPROPERTIES,"integrationZohoMapsUrl","maps.zoho.com");
	}
	
	
	/**
	 * Method to  Configure iam related domain changes
	 *
	 * @param hostName
	 * @param portNeeded
	 * @param isStandaloneIAM
	 * @param port
	 * @return none
	 */
	public static void handleIAMDomainChanges(String hostName,boolean portNeeded,boolean isStandaloneIAM,String port) throws Exception {
		// Same port rule as the creator side: 443 or a false flag leaves the port off the URLs.
		portNeeded = portNeeded && !port.equals("443");
		Util.updateKeyValuePair(ZCPROPERTIES,"opIAMServerPortNeeded",String.valueOf(portNeeded));
		Util.updateKeyValuePair(ZCPROPERTIES,"opIAMHostName",hostName);
		String iamURL = Util.getIAMUrl(true,hostName,portNeeded,isStandaloneIAM,port);
		// Internal server URL uses localhost with the same flags and port, so server-side calls
		// stay on this machine while clients use the public host.
		String iamInternalURL = Util.getIAMUrl(true,"localhost",portNeeded,isStandaloneIAM,port);
		
		// Re-reads the YAML so these URL keys overlay what opConfYmlChanges wrote; aaaserver,
		// system.configurations and zohocreator must all exist, so hostname mode relies on an
		// earlier full run having created zohocreator.
		Map iamConfMap = Util.readConfYamlFile(IAM_OPCONF_YAML);
		// aaaserver map
		Map aaaServerMap = (Map) iamConfMap.get("aaaserver");
		// zohocreator
		Map zcMap = (Map) iamConfMap.get("zohocreator");
		// sysConf
		Map sysConfMap = (Map) aaaServerMap.get("system.configurations");
		aaaServerMap.put("url", iamURL);
		sysConfMap.put("iam.server.url", iamURL);
		sysConfMap.put("trusted.domain.pattern", hostName);
		sysConfMap.put("contacts.server.url", iamURL);
		zcMap.put("url", iamURL);
		// The YAML is written before the XML edits, so an XML failure leaves the YAML already
		// updated.
		Util.writeIntoConfYamlFile(iamConfMap,IAM_OPCONF_YAML);

		// The app account file gets the public URL as its api.domain, while the three security
		// property files get the localhost URL.
		Util.updatePropInXMLFile(Util.APPACCOUNTFILEPATH, "IAMAppConfiguration", "config_name", "api.domain", "config_value", iamURL);
		Util.updatePropInXMLFile(Util.CREATORSECURITYPROPFILEPATH, "property", "name", "com.adventnet.iam.internal.server", "value", iamInternalURL);
		Util.updatePropInXMLFile(Util.IAMSECURITYPROPFILEPATH,"property","name","com.adventnet.iam.internal.server","value",iamInternalURL);
		Util.updatePropInXMLFile(Util.IAMPORTALSECURITYPROPFILEPATH,"property","name","com.adventnet.iam.internal.server","value",iamInternalURL);
	}

	/**
	 * Method to  copy ME logo
	 *
	 * @param none
	 * @return none
	 */
	private static void handleMELogoChanges() throws IOException {
		// Source images come from the images folder under server home; product-logo.png goes to
		// both the IAM images folder and its v2 components folder, newZoho_logo.svg only to the v2
		// folder.
		String opImagePath = server_home+File.separator+"images"+File.separator;
		String iamWebapps = server_home+File.separator+"webapps"+File.separator+"iam"+File.separator;
		String iamImagePath = iamWebapps+"images"+File.separator;
		String iamV2ImagePath = iamWebapps+"v2"+File.separator+"components"+File.separator+"images"+File.separator;
		LOGGER.log(Level.INFO, "ME Logo changes start");
		String fileName="product-logo.png";
		copyFile(opImagePath+fileName,iamImagePath+fileName);
		copyFile(opImagePath+fileName,iamV2ImagePath+fileName);
		fileName="newZoho_logo.svg";
		copyFile(opImagePath+fileName,iamV2ImagePath+fileName);
		LOGGER.log(Level.INFO, "ME Logo changes End");
	}

	private static void copyFile(String fromPath,String toPath) throws IOException {
		Path from = Paths.get(fromPath);
		Path toPathOne = Paths.get(toPath);
		// Existing targets are overwritten; a missing source or target directory makes Files.copy
		// throw, and the log line is written only after a successful copy.
		Files.copy(from, toPathOne, StandardCopyOption.REPLACE_EXISTING);
		LOGGER.log(Level.INFO, "File Copy and Replace :: copied from {0} to {1}",new Object[]{fromPath,toPath});
	}

	/**
	 * Copies five custom templates into both the iam and iamportal webapps, 10 copies in all, e.g.
	 * za_signin.tpl lands in webapps/iam/WEB-INF/conf/Accounts/data/system/screen.
	 */
	private static void replaceIAMClientPortalTemplates() throws Exception {
		String customTemplatePath = server_home+File.separator+"classes"+File.separator+"template"+File.separator+"clientportal"+File.separator;
		String[] iamPaths = {server_home+File.separator+"webapps"+File.separator+"iam"+File.separator,server_home+File.separator+"webapps"+File.separator+"iamportal"+File.separator };
		String existingTemplatePath = "WEB-INF"+File.separator+"conf"+File.separator+"Accounts"+File.separator+"data"+File.separator+"system"+File.separator+"screen"+File.separator;
		String[] templateNames = {"za_signin", "za_add_password","za_forgotpwd","za_reset_password","reset_password_mail"};
		String templateExtension = ".tpl";
		// The first failed copy aborts the loop and leaves earlier copies in place.
		for (String iamPath : iamPaths) {
			for (String templateName : templateNames) {
				copyFile(customTemplatePath + templateName + templateExtension,iamPath + existingTemplatePath + templateName + templateExtension);
			}
		}
	}
}
