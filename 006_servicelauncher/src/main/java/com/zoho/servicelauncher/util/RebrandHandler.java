/*
 * Rewrites the installed server's configuration under the server.home directory: the IAM YAML
 * file, the creator and system properties files, both wrapper service files, the REST connectors
 * YAML and, in one branch, logo images. main takes one of two paths: a host name change that
 * rewrites the creator properties and then the IAM YAML, or a full pass that runs the IAM,
 * rebranding, property and domain steps in that order. Each YAML step reads the whole file through
 * Util, edits the nested maps and writes the whole file back, so later steps see earlier writes.
 * handleIAMDomainChanges needs the "zohocreator" section that opConfYmlChanges creates, so that
 * method must have run before, in this run or an earlier one.
 */
package com.zoho.servicelauncher.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Unchecked warnings are suppressed because every YAML section is handled as a raw Map. All
 * members are static and share the paths built from server_home when the class loads.
 */
@SuppressWarnings("unchecked")
public class RebrandHandler {

	private static final Logger LOGGER = Logger.getLogger(RebrandHandler.class.getName());
	/**
	 * Read once when the class loads. If the server.home property is unset, Paths.get receives
	 * null and class loading fails with an exception. normalize drops "." and ".." segments, so
	 * "/opt/app/./bin/.." becomes "/opt/app".
	 */
	private static String server_home = Paths.get(System.getProperty("server.home")).normalize().toString();
	/**
	 * Ends with a separator, so WRAPPER_CONF_FILE can append "conf" directly.
	 */
	private static final String ZC_HOME = server_home + File.separator;
	private static final String IAM_HOME = server_home + File.separator;
	private static final String IAM_OPCONF_YAML = server_home + File.separator + "conf" + File.separator + "onpremise_configurations.yml";
	private static final String REST_PROPS_YAML = server_home + File.separator + "conf" + File.separator + "Accounts" + File.separator + "rest" + File.separator + "rest-properties.yml";
	private static final String CONF_PROPS = server_home + File.separator + "conf" + File.separator + "configuration.properties";
	public static final String ZCPROPERTIES = server_home + File.separator + "conf" + File.separator + "appcreator" + File.separator + "zohocreator.properties";
	private static final String ZCDEVPROPERTIES = server_home + File.separator + "conf" + File.separator + "appcreator" + File.separator + "zohocreator_dev.properties";
	private static final String PGSQL_EXT_CONF = server_home + File.separator + "pgsql" + File.separator + "ext_conf" + File.separator + "00framework_ext.conf";
	private static final String PG_HBA = server_home + File.separator + "pgsql" + File.separator + "data" + File.separator + "pg_hba.conf";
	public static final String SYS_PROP = server_home + File.separator +"conf"+ File.separator +"system_properties.conf";
	private static final String IAM_SECURITY_UNAUTH=server_home + File.separator + "webapps" + File.separator + "iam" + File.separator + "WEB-INF" + File.separator + "security-unauth.xml";
	private static final String OSNAME = System.getProperty("os.name");
	/**
	 * The file name depends only on whether os.name starts with "Windows".
	 */
	private static final String ZDBWRAPPERCONF = server_home + File.separator + "conf" + File.separator + (OSNAME.startsWith("Windows") ? "wrapper.conf" : "wrapper_linux.conf");

	/**
	 * Relative path, so it resolves against the process's working directory, not server_home.
	 */
	private static final String OP_PWCHANGE_MAIL_TPL = ".." + File.separator + "op_files" + File.separator + "password_change_notification_mail.tpl";
	private static final String IAM_PWCHANGE_MAIL_TPL = IAM_HOME + File.separator + "conf" + File.separator + "Accounts" + File.separator + "data" + File.separator + "system" + File.separator + "screen" + File.separator + "password_change_notification_mail.tpl";
	private static final String SECURITY_IMPORT = server_home + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF"
			+ File.separator + "securityxmls" + File.separator + "security-import.xml";
	/**
	 * handleRebrandingChanges updates both wrapper files on every OS, not only the one that
	 * matches the running platform.
	 */
	private static final String WRAPPER_CONF_FILE = ZC_HOME + "conf"+File.separator+"wrapper.conf";
	private static final String WRAPPER_LINUX_CONF_FILE = ZC_HOME + "conf"+File.separator+"wrapper_linux.conf";


	/**
	 * An exception from any step propagates out of main and skips every later step. For example,
	 * ["hostname","h1"] uses h1 for both steps, ["hostname","h1","h2"] gives IAM h2, and
	 * ["hostname","h1",""] or a fourth argument falls back to h1.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length >= 2 && args[0].equals("hostname")) {
			String creatorHostName = args[1];
			// The IAM host differs only when there are exactly three arguments and the third is
			// non-empty.
			String iamHostName = (args.length == 3 && !args[2].equals("")) ? args[2] : args[1];
			// The creator properties are written first, so the IAM step that follows builds its
			// creator URL from them.
			handleCreatorDomainChanges(creatorHostName);
			handleIAMDomainChanges(iamHostName);
		}
		else {
			// opConfYmlChanges, called in the rebranding step, must come before
			// handleDomainChanges, because the IAM domain step reads the "zohocreator" section
			// that it writes.
			handleIAMChanges();
			handleRebrandingChanges();
			handlePropertyChanges();
			handleDomainChanges(Util.getHostName(false));
		}
	}

	/**
	 * Proceeds changes which are needed for IAM
	 * @throws Exception
	 */
	public static void handleIAMChanges() throws Exception {
		// The four Util calls run in this fixed order, and a failure in one stops the ones after
		// it.
		Util.addDefaultUsersInOrgXml(Util.getSuperAdminEmail());
		Util.addSmsEntry();
		Util.addAppInAppAccounts();
		Util.updateOauthDetails();
	}

	/**
	 * Proceeds rebranding-related changes
	 * @throws Exception  Exeption
	 */
	private static void handleRebrandingChanges() throws Exception {
		LOGGER.log(Level.INFO, "RebrandHandler ** Changes START");
		opConfYmlChanges(Util.getProductName());
		Util.workEngineConfChanges();
		// Only wrapper.conf gets the path wrapped in double quotes. For example, /opt/app becomes
		// "/opt/app" with quotes, while wrapper_linux.conf gets the bare path.
		String win_server_home = '"'+server_home+'"';
		Util.updateWrapperConf(WRAPPER_CONF_FILE, "wrapper.ntservice.name", Util.TRIMMED_PRODUCT_NAME);
		Util.updateWrapperConf(WRAPPER_CONF_FILE, "wrapper.ntservice.displayname", Util.getProductName());
		Util.updateWrapperConf(WRAPPER_CONF_FILE, "wrapper.ntservice.description", Util.getProductName());
		Util.updateWrapperConf(WRAPPER_LINUX_CONF_FILE, "wrapper.ntservice.name", Util.TRIMMED_PRODUCT_NAME);
		Util.updateWrapperConf(WRAPPER_LINUX_CONF_FILE, "wrapper.ntservice.displayname", Util.getProductName());
		Util.updateWrapperConf(WRAPPER_LINUX_CONF_FILE, "wrapper.ntservice.description", Util.getProductName());
		Util.updateWrapperConf(WRAPPER_CONF_FILE, "wrapper.java.additional.1=-Dcatalina.home", win_server_home);
		Util.updateWrapperConf(WRAPPER_CONF_FILE, "wrapper.java.additional.2=-Dserver.home", win_server_home);
		Util.updateWrapperConf(WRAPPER_LINUX_CONF_FILE, "wrapper.java.additional.1=-Dcatalina.home", server_home);
		Util.updateWrapperConf(WRAPPER_LINUX_CONF_FILE, "wrapper.java.additional.2=-Dserver.home", server_home);
		// The three property keys and the logo copies are applied only when Util.IS_ZOHO_PRODUCT
		// is false. A failed copy throws before the END log line.
		if(!Util.IS_ZOHO_PRODUCT) {
			Util.updateKeyValuePair(ZCPROPERTIES, "favIcon", "/images/MEcreator-favicon.ico");
			Util.updateKeyValuePair(ZCPROPERTIES, "creatorLogo", "MEcreator-logo.svg");
			Util.updateKeyValuePair(ZCPROPERTIES, "creatorLogoLive", "MEcreator-logo-live.svg");
			handleMELogoChanges();
		}
		LOGGER.log(Level.INFO, "RebrandHandler ** Changes END");
	}
	
	/**
	 * Merges the given entries into aaaserver -> system.configurations. putAll overwrites matching
	 * keys and keeps all others. A file without an "aaaserver" section fails with
	 * NullPointerException on the next line.
	 */
	public static void writeIntoOPConfYml(Map map) throws Exception {
		Map iamConfMap = Util.readConfYamlFile(IAM_OPCONF_YAML);
		Map aaaServerMap = (Map) iamConfMap.get("aaaserver");
		Map sysConfMap = (Map) aaaServerMap.get("system.configurations");
		sysConfMap.putAll(map);
		Util.writeIntoConfYamlFile(iamConfMap, IAM_OPCONF_YAML);
	}
	
	/**
	 * Both URLs are built from the creator.https.port install property. The method then sets fixed
	 * and admin-email values in system.configurations, and replaces the oauthscopes,
	 * oauthmobileapp and top-level zohocreator sections wholesale rather than merging them.
	 */
	public static void opConfYmlChanges(String productName) throws Exception { 
		String iamUrl = Util.getIAMUrl(true, true, false, InstallTxt.getProp("creator.https.port"));
		String creatorUrl = Util.getCreatorUrl(true, true, false, InstallTxt.getProp("creator.https.port"));
		Map iamConfMap = Util.readConfYamlFile(IAM_OPCONF_YAML);
		Map aaaServerMap = (Map) iamConfMap.get("aaaserver");
		Map sysConfMap = (Map) aaaServerMap.get("system.configurations");
		Map zcMap = new HashMap();
		aaaServerMap.put("url", iamUrl);
		sysConfMap.put("partner.name",productName);
		sysConfMap.put("partneraccount.defaultname",productName);
		sysConfMap.put("send.iam3.mail.templates", productName);
		sysConfMap.put("iam.context.path", "iam");
		// handleIAMDomainChanges overwrites this key, and both URL keys below, whenever a domain
		// is applied.
		sysConfMap.put("trusted.domain.pattern", Util.getHostName(false));
		sysConfMap.put("iam.server.url", iamUrl);
		sysConfMap.put("contacts.server.url", iamUrl);
		sysConfMap.put("support.emailid", Util.SUPPORT_EMAIL);
		sysConfMap.put("abuse.emailid", Util.getSuperAdminEmail());
		sysConfMap.put("alert.picker", Util.getSuperAdminEmail());
		sysConfMap.put("notify.email", Util.getSuperAdminEmail());
		sysConfMap.put("replyto.emailid", Util.getSuperAdminEmail());
		sysConfMap.put("admin.emailid", Util.getSuperAdminEmail());
		zcMap.put("url", creatorUrl);
		//For OAuth
		Map oauthScope = new HashMap();
		Map oauthMobile = new HashMap();
		Map profile = new HashMap();
		Map IOSApp = new HashMap();
		Map Android = new HashMap();
		profile.put("type", 2);
		profile.put("operations", "Read,Create,Update,Delete");
		profile.put("READ", "read user profile data");
		profile.put("CREATE", "to add user profile data");
		profile.put("UPDATE", "update user profile data");
		profile.put("CREATE-UPDATE", "description");
		profile.put("DELETE", "delete user profile data");
		profile.put("WRITE", "description");
		profile.put("ALL", "to some");
		IOSApp.put("serviceName","ZohoCreator");
		IOSApp.put("mobileAppName", "ZohoCreator");
		IOSApp.put("package_name","com.zoho.creator.a");
		IOSApp.put("client_type",1);
		IOSApp.put("app_type",0);
		IOSApp.put("url_scheme", Util.getRedirectUri());
		IOSApp.put("client_id", "client.creatorapp");
		Android.put("serviceName","ZohoCreator");
		Android.put("mobileAppName", "ZohoCreator");
		Android.put("package_name","com.zoho.creator.android");
		Android.put("client_type",1);
		Android.put("app_type",1);
		Android.put("url_scheme", Util.getRedirectUri());
		Android.put("client_id", "client.creatorandroid");
		// The scope and mobile-app maps are attached here while still empty. They are filled
		// afterwards through the same references, so the filled contents are what get written at
		// the end.
		aaaServerMap.put("oauthscopes", oauthScope);
		aaaServerMap.put("oauthmobileapp", oauthMobile);
		oauthScope.put("profile",profile);
		oauthMobile.put("iosapp",IOSApp);
		oauthMobile.put("androidapp",Android);
		// addZCScopes adds the oauthscopes entry to zcMap before zcMap joins the YAML tree.
		addZCScopes(zcMap);
		iamConfMap.put("zohocreator", zcMap);
		Util.writeIntoConfYamlFile(iamConfMap, IAM_OPCONF_YAML);
	}
	/**
	 * Builds seven scope entries, each with type 2 and an "operations" string. bulk and connection
	 * carry descriptions only for the operations they list, while the other five carry
	 * descriptions for all seven operation names.
	 */
	private static void addZCScopes(Map zcMap) {
		Map zcScopes = new HashMap();
		Map form = new HashMap();
		Map report = new HashMap();
		Map formMeta = new HashMap();
		Map appMeta = new HashMap();
		Map dashboard = new HashMap();
		Map bulk = new HashMap();
		Map connection = new HashMap();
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
		bulk.put("type", 2);
		bulk.put("operations", "Read,Create");
		bulk.put("READ", "bulk - READ");
		bulk.put("CREATE", "bulk - CREATE");
		connection.put("type", 2);
		connection.put("operations", "Read,Create,Update");
		connection.put("READ", "connection - READ");
		connection.put("CREATE", "connection - CREATE");
		connection.put("UPDATE", "connection - UPDATE");
		zcScopes.put("form", form);
		zcScopes.put("report", report);
		zcScopes.put("meta.form", formMeta);
		zcScopes.put("meta.application", appMeta);
		zcScopes.put("dashboard", dashboard);
		zcScopes.put("bulk", bulk);
		zcScopes.put("connection", connection);
		zcMap.put("oauthscopes", zcScopes);
	}
	/**
	 * Proceeds property related files changes
	 * @throws Exception Exception
	 */
	private static void handlePropertyChanges() throws Exception {
		// This port value is the same one written to opServerPort below and used for the IAM and
		// creator URLs in opConfYmlChanges.
		Util.updateKeyValuePair(CONF_PROPS, "creator.static.use.serverport", InstallTxt.getProp("creator.https.port"));
		Util.updateKeyValuePair(CONF_PROPS, "nodatatype.throw.exception", "false");
		Util.updateKeyValuePair(CONF_PROPS, "com.adventnet.mfw.bean.BeanProxy", "com.adventnet.mfw.bean.BeanProxy");
		Util.updateKeyValuePair(CONF_PROPS, "app.home", server_home);
		Util.updateKeyValuePair(CONF_PROPS, "server.home", server_home);
		Util.updateKeyValuePair(SYS_PROP, "service.name", "AaaServer");
		Util.updateKeyValuePair(SYS_PROP,"disable.isc.signature","true");
		Util.updateKeyValuePair(SYS_PROP,"accounts.setup.class","com.zoho.accounts.onpremise.OnPremiseAccountsSetup");
		Util.updateKeyValuePair(SYS_PROP,"accounts.query.set.distinct","true");
		Util.updateKeyValuePair(SYS_PROP,"javax.net.ssl.keyStorePassword","<KEYSTORE_PASSWORD>");
		Util.updateKeyValuePair(ZCPROPERTIES, "cacheFactory", "com.zoho.creator.cache.OnPremiseCacheFactory");
		Util.updateKeyValuePair(ZCPROPERTIES, "creatorsuffixdomainname", "");
		Util.updateKeyValuePair(ZCPROPERTIES, "isCreator5Server", "true");
		Util.updateKeyValuePair(ZCPROPERTIES, "enableAccessStats", "false");
		// These values come from the JVM defaults at run time. For example, a JVM in UTC writes
		// "UTC", and a default locale without a country writes an empty countryCode.
		Util.updateKeyValuePair(ZCPROPERTIES, "timeZone", TimeZone.getDefault().getID());
		Util.updateKeyValuePair(ZCPROPERTIES, "productName", Util.getProductName());
		Util.updateKeyValuePair(ZCPROPERTIES, "fullProductName", Util.getFullProductName());
		Util.updateKeyValuePair(ZCPROPERTIES, "on-premise", "true");
		Util.updateKeyValuePair(ZCPROPERTIES, "isEnableEmailData", "false");
		Util.updateKeyValuePair(ZCPROPERTIES, "countryCode", Locale.getDefault().getCountry());
		Util.updateKeyValuePair(ZCPROPERTIES, "iamurl", "iam");
		Util.updateKeyValuePair(ZCPROPERTIES, "zohoIntranetMailId", "dummy@mail.com");
		Util.updateKeyValuePair(ZCPROPERTIES, "adventnetWebmasterMailId", "dummy@mail.com");
		Util.updateKeyValuePair(ZCPROPERTIES, "pricingTrackingMailId", "dummy@mail.com");
		Util.updateKeyValuePair(ZCPROPERTIES, "communityManager", "dummy@mail.com");
		Util.updateKeyValuePair(ZCPROPERTIES, "EmaildataNotificationEmailIDList", "dummy@mail.com");
		Util.updateKeyValuePair(ZCPROPERTIES, "mailApiEmail", "dummy@mail.com");
		Util.updateKeyValuePair(ZCPROPERTIES, "productMailId", "dummy@mail.com");
		Util.updateKeyValuePair(ZCPROPERTIES, "errorMailId", "dummy@mail.com");
		Util.updateKeyValuePair(ZCPROPERTIES, "transmail_authtoken", "NONE");
		Util.updateKeyValuePair(ZCPROPERTIES, "techsoupNotificationEmail", "");
		Util.updateKeyValuePair(ZCPROPERTIES, "apikey", "dummyapikey");
		Util.updateKeyValuePair(ZCPROPERTIES, "supportEmailId", Util.SUPPORT_EMAIL);
		Util.updateKeyValuePair(ZCPROPERTIES, "UsageLimitReplyTo", Util.SALES_EMAIL);
		Util.updateKeyValuePair(ZCPROPERTIES, "reviewCreatorAppMailId", "abc@sample.example");
		Util.updateKeyValuePair(ZCPROPERTIES, "platformMailId", "abc@sample.example");
		Util.updateKeyValuePair(ZCPROPERTIES, "platformErrorMailId", "abc@sample.example");
		Util.updateKeyValuePair(ZCPROPERTIES, "platformReviewMailId", "abc@sample.example");
		Util.updateKeyValuePair(ZCPROPERTIES, "bookingsEMMailId", "abc@sample.example");
		Util.updateKeyValuePair(ZCPROPERTIES, "partnerSupportMailId", "abc@sample.example");
		Util.updateKeyValuePair(ZCPROPERTIES, "bookingsNoReplyMailId", "abc@sample.example");
		Util.updateKeyValuePair(ZCPROPERTIES, "reviewMarketPlaceMailId", "abc@sample.example");
		Util.updateKeyValuePair(ZCPROPERTIES, "internalSupportMailId", "abc@sample.example");
		Util.updateKeyValuePair(ZCPROPERTIES, "macserverurl", "dummyvalue");
		Util.updateKeyValuePair(ZCPROPERTIES, "fbBannerEmailIds", "abc@sample.example");
		Util.updateKeyValuePair(ZCPROPERTIES, "abuseCcEmailAddr", "abc@sample.example");
		Util.updateKeyValuePair(ZCPROPERTIES, "abuseKeyWord", "^$");
		Util.updateKeyValuePair(ZCPROPERTIES, "opServerPort", InstallTxt.getProp("creator.https.port"));
		Util.updateKeyValuePair(ZCPROPERTIES, "zcfsFilePath", server_home+File.separator+"zcfs");
		Util.updateKeyValuePair(ZCPROPERTIES, "stratusCDNDomain",Util.getCreatorUrl(false,true,false));
		Util.updateKeyValuePair(ZCPROPERTIES, "creatorDomainKey", "");
		Util.updateKeyValuePair(ZCPROPERTIES, "ultimateUserTrackingId", "");
		Util.updateKeyValuePair(ZCPROPERTIES, "integrationZohoAdminOneUrl", "");
		Util.updateKeyValuePair(ZCPROPERTIES, "enableMandatoryMarketingForm", "");
		Util.updateKeyValuePair(ZCPROPERTIES, "externalCache.ProgressiveFetchCacheStorage", "");
		// These two keys are deleted rather than blanked, unlike the empty-string updates around
		// them.
		Util.removeKey(ZCPROPERTIES, "creator.serverteam.email");
		Util.removeKey(ZCPROPERTIES, "servermonitoring.cluster.stats.tracking.email");
		Util.updateKeyValuePair(ZCPROPERTIES, "creatorpublicserversuffix", "");
		Map restProps = Util.readConfYamlFile(REST_PROPS_YAML);
		Map connectorMap = (Map) restProps.get("connectors");
		connectorMap.put("accounts", "https://"+Util.getHostName(true)+"/accounts/resource");
		Util.writeIntoConfYamlFile(restProps, REST_PROPS_YAML);
	}

	/**
	 * @param domainName  Domain Name
	 * @throws Exception Exception
	 */
	public static void handleDomainChanges(String domainName) throws Exception {
		// Creator first, then IAM: the IAM step reads creator state that the creator step writes.
		handleCreatorDomainChanges(domainName);
		handleIAMDomainChanges(domainName);
	}
	
	/**
	 * Eight keys get the same URL from getCreatorUrl(false, true, domainName, true), computed
	 * afresh on each call, and three keys get the bare domainName.
	 * sheet2app.creator.internal.domain goes to configuration.properties, not to the creator
	 * properties file.
	 */
	public static void handleCreatorDomainChanges(String domainName) {
		// updating zohocreator.properties file
		Util.updateKeyValuePair(ZCPROPERTIES, "creatorservername", Util.getCreatorUrl(false, true, domainName, true));
		Util.updateKeyValuePair(ZCPROPERTIES, "creatorexportserver", Util.getCreatorUrl(false, true, domainName, true));
		Util.updateKeyValuePair(ZCPROPERTIES, "integrationSheet2AppUrl", Util.getCreatorUrl(false, true, domainName, true));
		Util.updateKeyValuePair(CONF_PROPS, "sheet2app.creator.internal.domain", Util.getCreatorUrl(false, true, domainName, true));
		Util.updateKeyValuePair(ZCPROPERTIES, "creatorappdomainprefix", Util.getCreatorUrl(false, true, domainName, true));
		Util.updateKeyValuePair(ZCPROPERTIES, "creatordomains", domainName);
		Util.updateKeyValuePair(ZCPROPERTIES, "cnameVerificationDomainName", domainName);
		Util.updateKeyValuePair(ZCPROPERTIES, "creatorliveserver", Util.getCreatorUrl(false, true, domainName, true));
		Util.updateKeyValuePair(ZCPROPERTIES, "opHostName", domainName);
		Util.updateKeyValuePair(ZCPROPERTIES, "creatorpublicserverprefix", Util.getCreatorUrl(false, true, domainName, true));
		Util.updateKeyValuePair(ZCPROPERTIES, "creatorlivepublicserverprefix", Util.getCreatorUrl(false, true, domainName, true));
	}
	
	public static void handleIAMDomainChanges(String domainName) throws Exception {
		// Rewrites the three IAM URL keys and the trusted domain pattern for domainName. The rest
		// of the YAML is left as read.
		String iamURL = Util.getIAMUrl(true, true, domainName, true);
		Map iamConfMap = Util.readConfYamlFile(IAM_OPCONF_YAML);
		Map aaaServerMap = (Map) iamConfMap.get("aaaserver");
		// Null when opConfYmlChanges has never written the file, in which case the put below
		// throws NullPointerException.
		Map zcMap = (Map) iamConfMap.get("zohocreator");
		Map sysConfMap = (Map) aaaServerMap.get("system.configurations");
		aaaServerMap.put("url", iamURL);
		sysConfMap.put("iam.server.url", iamURL);
		sysConfMap.put("trusted.domain.pattern", domainName);
		sysConfMap.put("contacts.server.url", iamURL);
		// the Creator URL, on the opHostName that handleCreatorDomainChanges has just written
		zcMap.put("url", Util.getCreatorUrl(true, true, false, InstallTxt.getProp("creator.https.port")));
		Util.writeIntoConfYamlFile(iamConfMap, IAM_OPCONF_YAML);
	}
	
	/**
	 * product-logo.png is copied into both IAM image folders, while Zoho_logo.png is copied only
	 * into the v2 components folder. All sources come from server_home/images.
	 */
	private static void handleMELogoChanges() throws IOException {
		String opImagePath = server_home + File.separator + "images" + File.separator;
		String iamWebapps = server_home + File.separator + "webapps" + File.separator + "iam" + File.separator;
		String iamImagePath = iamWebapps + "images" + File.separator;
		String iamV2ImagePath = iamWebapps + "v2" + File.separator + "components" + File.separator + "images" + File.separator;
		String fileName = "product-logo.png";
		copyLogo(opImagePath + fileName, iamImagePath + fileName);
		copyLogo(opImagePath + fileName, iamV2ImagePath + fileName);
		
		fileName = "Zoho_logo.png";
		copyLogo(opImagePath + fileName, iamV2ImagePath + fileName);
	}

	/**
	 * REPLACE_EXISTING overwrites an existing target. A missing source file or target folder
	 * raises NoSuchFileException, which reaches handleRebrandingChanges and stops the rest of that
	 * step. The log message fills {0} and {1} from the array in order.
	 */
	private static void copyLogo(String fromPath, String toPath) throws IOException {
		Path from = Paths.get(fromPath);
	    Path toPathOne = Paths.get(toPath);
	    Files.copy(from, toPathOne, StandardCopyOption.REPLACE_EXISTING);
	    LOGGER.log(Level.INFO, "Logo Changes :: copied from {0} to {1}", new Object[] { fromPath, toPath });
	}

}
