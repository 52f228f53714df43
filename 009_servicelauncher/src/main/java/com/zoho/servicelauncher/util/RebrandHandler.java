/*
 * Rewrites an installed server's configuration for an on-premise deployment, in a fixed sequence
 * driven by main. IAM setup and the client-portal templates come first, then the YAML service
 * config, the wrapper service entries and optional logo assets. Key/value edits across three
 * properties files follow. Last come the instance settings held by the OPConfJson singleton, saved
 * once at the end. Every step writes through Util, OPUtils or java.nio.file, and all copy
 * locations derive from SERVER_HOME. Nothing is shared between steps except the files on disk and
 * that singleton.
 */
package com.zoho.servicelauncher.util;

import static com.zoho.servicelauncher.util.OPConstants.CONF_PROPS;
import static com.zoho.servicelauncher.util.OPConstants.IS_ZOHO_PRODUCT;
import static com.zoho.servicelauncher.util.OPConstants.SERVER_HOME;
import static com.zoho.servicelauncher.util.OPConstants.SUPPORT_EMAIL;
import static com.zoho.servicelauncher.util.OPConstants.SYS_PROP;
import static com.zoho.servicelauncher.util.OPConstants.TRIMMED_PRODUCT_NAME;
import static com.zoho.servicelauncher.util.OPConstants.WRAPPER_CONF;
import static com.zoho.servicelauncher.util.OPConstants.ZC_PROPERTIES;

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

import com.zoho.servicelauncher.util.OPConstants.IAMServices;

/**
 * Only static helpers and one logger; nothing is instantiated, and cross-method state lives only
 * in the files each step writes.
 */
public class RebrandHandler {
	
	private static final Logger LOGGER = Logger.getLogger(RebrandHandler.class.getName());

	/**
	 * Runs the five stages in the order shown and stops at the first exception, leaving files
	 * already written in their changed state; nothing here rolls them back. The host name is
	 * resolved once and passed to the final stage, which builds the instance URL from it.
	 */
	public static void main(String[] args) throws Exception {
		handleIAMChanges();
		handleRebrandingChanges();
		handleOnPremisePropertyChanges();
		handlePropertyChanges();
		handleOPJsonBeanChanges(Util.getHostName(false, true));
	}

	/**
	 * Public so it can also run on its own. The Util steps run in the order shown, starting with
	 * org users for the super-admin email. The template copy at the end throws if any of its ten
	 * source or target paths is missing.
	 */
	public static void handleIAMChanges() throws Exception {
		Util.addDefaultUsersInOrgXml(Util.getSuperAdminEmail());
		Util.addSmsEntry();
		Util.addAppInAppAccounts();
		Util.updateOauthDetails();
		replaceIAMClientPortalTemplates();
	}

	/**
	 * If any step throws, the END marker is never logged, so the log shows where a run stopped.
	 */
	private static void handleRebrandingChanges() throws Exception {

		LOGGER.log(Level.INFO, "RebrandHandler ** Changes START");
		opConfYmlChanges(Util.getProductName());
		Util.workEngineConfChanges();

		// On Windows the home path is wrapped in double quotes so a path containing spaces stays
		// one value; other systems get it unquoted. Both -D wrapper entries below receive this
		// form.
		String serverHome = OPConstants.OSType.isWindows() ? "\"" + SERVER_HOME + "\"" : SERVER_HOME;

		// Display name and description take the product name, while the service name uses
		// TRIMMED_PRODUCT_NAME instead.
		Util.updateConf(WRAPPER_CONF, "wrapper.ntservice.name", TRIMMED_PRODUCT_NAME);
		Util.updateConf(WRAPPER_CONF, "wrapper.ntservice.displayname", Util.getProductName());
		Util.updateConf(WRAPPER_CONF, "wrapper.ntservice.description", Util.getProductName());
		Util.updateConf(WRAPPER_CONF, "wrapper.java.additional.1=-Dcatalina.home", serverHome);
		Util.updateConf(WRAPPER_CONF, "wrapper.java.additional.2=-Dserver.home", serverHome);

		// When the imported flag is false, the three ZC_PROPERTIES branding keys point at the
		// alternate favicon and logos, and the matching image files are copied into the IAM
		// webapp.
		if(!IS_ZOHO_PRODUCT){
			Util.updateKeyValuePair(ZC_PROPERTIES, "favIcon", "/images/MEcreator-favicon.ico");
			Util.updateKeyValuePair(ZC_PROPERTIES, "creatorLogo", "MEcreator-logo.svg");
			Util.updateKeyValuePair(ZC_PROPERTIES, "creatorLogoLive", "MEcreator-logo-live.svg");
			handleMELogoChanges();
		}
		LOGGER.log(Level.INFO, "RebrandHandler ** Changes END");
	}

	/**
	 * Loads OP_CONF_YAML into nested maps, edits the AAA server entry in place, replaces the
	 * creator service entry with a fresh one, then writes the whole map back. A second map of
	 * OAuth scopes and mobile clients is built from scratch, never read from disk, and written to
	 * OAUTH_CONF_YAML. With the raw casts, a missing AAA entry or system.configurations block ends
	 * in a NullPointerException before anything is written. A non-map value in either place ends
	 * in a ClassCastException.
	 */
	public static void opConfYmlChanges(String productName) throws Exception {
		Map iamConfMap = Util.readConfYamlFile(OPConstants.OP_CONF_YAML);
		Map aaaServerMap = (Map) iamConfMap.get(IAMServices.AAA_SERVER.getOPConfServiceName());
		Map sysConfMap = (Map) aaaServerMap.get("system.configurations");
		Map zcMap = new HashMap();
		Map<String, Object> zcSysConf = new HashMap<>();
		// The url and cookie domain are set to empty strings rather than removed, so both keys
		// remain present in the written YAML.
		aaaServerMap.put("url", "");
		sysConfMap.put("partner.name", productName);
		sysConfMap.put("partneraccount.defaultname", productName);
		sysConfMap.put("send.iam3.mail.templates", productName);
		sysConfMap.put("iam.context.path", "iam");
		sysConfMap.put("support.emailid", SUPPORT_EMAIL);
		// Five address keys take the super-admin email, which is fetched through Util once per
		// key.
		sysConfMap.put("abuse.emailid", Util.getSuperAdminEmail());
		sysConfMap.put("alert.picker", Util.getSuperAdminEmail());
		sysConfMap.put("notify.email", Util.getSuperAdminEmail());
		sysConfMap.put("replyto.emailid", Util.getSuperAdminEmail());
		sysConfMap.put("admin.emailid", Util.getSuperAdminEmail());
		sysConfMap.put("ipinfo.enabled", "false");
		sysConfMap.put("iam.cookie.domain", "");

		// The creator entry is later put over the old one whole, so any settings it held before
		// are dropped. Only url and this one system configuration remain.
		zcSysConf.put("iam3.http.method.restriction", "0");
		zcMap.put("url", "");
		zcMap.put("system.configurations", zcSysConf);

		Map oauthScope = new HashMap<>();
		Map oauthMobile = new HashMap<>();
		Map profile = new HashMap<>();
		Map IOSApp = new HashMap<>();
		Map Android = new HashMap<>();

		profile.put("type", 2);
		profile.put("operations", "Read,Create,Update,Delete");
		profile.put("READ", "read user profile data");
		profile.put("CREATE", "to add user profile data");
		profile.put("UPDATE", "update user profile data");
		profile.put("CREATE-UPDATE", "description");
		profile.put("DELETE", "delete user profile data");
		profile.put("WRITE", "description");
		profile.put("ALL", "to some");

		// Both mobile clients share the redirect URI from Util and differ only in package_name,
		// app_type and client_id.
		IOSApp.put("serviceName", "ZohoCreator");
		IOSApp.put("mobileAppName", "ZohoCreator");
		IOSApp.put("package_name", "com.zoho.creator.a");
		IOSApp.put("client_type", 1);
		IOSApp.put("app_type", 0);
		IOSApp.put("url_scheme", Util.getRedirectUri());
		IOSApp.put("client_id", "client.creatorapp");

		Android.put("serviceName", "ZohoCreator");
		Android.put("mobileAppName", "ZohoCreator");
		Android.put("package_name", "com.zoho.creator.android");
		Android.put("client_type", 1);
		Android.put("app_type", 1);
		Android.put("url_scheme", Util.getRedirectUri());
		Android.put("client_id", "client.creatorandroid");

		Map aaaMap = new HashMap<>();
		Map zohocreator = new HashMap<>();

		// The scope and mobile maps are attached before they are filled. Because the parent holds
		// references, the later puts still reach the written YAML.
		aaaMap.put("oauthscopes", oauthScope);
		aaaMap.put("oauthmobileapp", oauthMobile);

		oauthScope.put("profile", profile);
		oauthMobile.put("iosapp", IOSApp);
		oauthMobile.put("androidapp", Android);

		// This service's scope table goes only into the OAuth map, not into OP_CONF_YAML.
		addZCScopes(zohocreator);

		iamConfMap.put(IAMServices.ZOHO_CREATOR.getOPConfServiceName(), zcMap);

		Map<String, Object> iamOauthConfMap = new HashMap<>();
		iamOauthConfMap.put(IAMServices.AAA_SERVER.getOPConfServiceName(), aaaMap);
		iamOauthConfMap.put(IAMServices.ZOHO_CREATOR.getOPConfServiceName(), zohocreator);

		// The main file is written before the OAuth file. If the second write fails, the first has
		// already changed.
		Util.writeIntoConfYamlFile(iamConfMap, OPConstants.OP_CONF_YAML);
		Util.writeIntoConfYamlFile(iamOauthConfMap, OPConstants.OAUTH_CONF_YAML);
	}

	/**
	 * Adds a seven-entry oauthscopes table to the given map, changing it in place. Five entries
	 * carry descriptions for all seven operation keys, whatever their operations string lists.
	 * Bulk and connection carry descriptions only for the operations they list: bulk lists
	 * Read,Create and defines only READ and CREATE.
	 */
	private static void addZCScopes(Map zcMap) {
		Map zcScopes = new HashMap<>();
		Map form = new HashMap<>();
		Map report = new HashMap<>();
		Map formMeta = new HashMap<>();
		Map appMeta = new HashMap<>();
		Map dashboard = new HashMap<>();
		Map bulk = new HashMap<>();
		Map connection = new HashMap<>();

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

		// Map.put replaces any oauthscopes value the caller's map already held.
		zcMap.put("oauthscopes", zcScopes);
	}

	/**
	 * Edits three property files through Util in a fixed order: CONF_PROPS, then SYS_PROP, then
	 * ZC_PROPERTIES, with the ZC_PROPERTIES removals after its updates.
	 */
	private static void handlePropertyChanges() {

		Util.updateKeyValuePair(CONF_PROPS, "password.strength.threshold", "50");
		Util.updateKeyValuePair(CONF_PROPS, "nodatatype.throw.exception", "false");
	    Util.updateKeyValuePair(CONF_PROPS, "com.adventnet.mfw.bean.BeanProxy", "com.adventnet.mfw.bean.BeanProxy");
		Util.updateKeyValuePair(CONF_PROPS, "app.home", SERVER_HOME);
		Util.updateKeyValuePair(CONF_PROPS, "server.home", SERVER_HOME);
		Util.updateKeyValuePair(CONF_PROPS, "LocalMetaData", "com.zoho.creator.onpremise.util.CreatorOPMetaDataInfo");
		Util.updateKeyValuePair(CONF_PROPS, "com.adventnet.db.persistence.metadata.util.TableListProvider", "com.zoho.creator.meta.ZCreatorTableListProvider");
		Util.updateKeyValuePair(CONF_PROPS, "connect.protocol", "https");

		// The service name comes from the same IAMServices AAA entry that keys the YAML edited in
		// opConfYmlChanges.
		Util.updateKeyValuePair(SYS_PROP, "service.name", IAMServices.AAA_SERVER.getServiceName());
		Util.updateKeyValuePair(SYS_PROP, "accounts.setup.class", "com.zoho.accounts.onprem.util.OnPremiseAccountsSetup");
		Util.updateKeyValuePair(SYS_PROP, "accounts.query.set.distinct", "true");
		Util.updateKeyValuePair(SYS_PROP, "javax.net.ssl.keyStorePassword", "<KEYSTORE_PASSWORD>");
		Util.updateKeyValuePair(SYS_PROP, "zcl.on.premise.setup", "true");

		Util.removeKey(SYS_PROP, "disable.isc.signature");

		Util.updateKeyValuePair(ZC_PROPERTIES, "creatorsuffixdomainname", "");
		Util.updateKeyValuePair(ZC_PROPERTIES, "isCreator5Server", "true");
		Util.updateKeyValuePair(ZC_PROPERTIES, "enableAccessStats", "false");
		// Stores the JVM's default time-zone ID, e.g. Europe/London, so the value depends on the
		// host running this step.
		Util.updateKeyValuePair(ZC_PROPERTIES, "timeZone", TimeZone.getDefault().getID());
		Util.updateKeyValuePair(ZC_PROPERTIES, "productName", Util.getProductName());
		Util.updateKeyValuePair(ZC_PROPERTIES, "fullProductName", Util.getFullProductName());
		Util.updateKeyValuePair(ZC_PROPERTIES, "on-premise", "true");
		Util.updateKeyValuePair(ZC_PROPERTIES, "isEnableEmailData", "false");
		// Match the configured country name to its ISO code, falling back to the default locale
		String countryCode = Arrays.stream(Locale.getISOCountries())
				.map(s -> new Locale("", s))
				.filter(l -> l.getDisplayCountry().equalsIgnoreCase(InstallTxt.getProp("user.country")))
				.findFirst()
				.map(Locale::getCountry)
				.orElse(Locale.getDefault()
				.getCountry());
		// Locale.getISOCountries yields two-letter codes. Each becomes a locale whose display
		// name, in the JVM's default display language, is compared with user.country ignoring
		// case; "india" matches and yields IN. If nothing matches, including a null property,
		// since equalsIgnoreCase returns false for null, the default locale's country is used, and
		// that can be an empty string.
		Util.updateKeyValuePair(ZC_PROPERTIES, "countryCode", countryCode);
		Util.updateKeyValuePair(ZC_PROPERTIES, "iamurl", "iam");
		Util.updateKeyValuePair(ZC_PROPERTIES, "zohoIntranetMailId", "dummy@mail.com");
		Util.updateKeyValuePair(ZC_PROPERTIES, "adventnetWebmasterMailId", "dummy@mail.com");
		Util.updateKeyValuePair(ZC_PROPERTIES, "pricingTrackingMailId", "dummy@mail.com");
		Util.updateKeyValuePair(ZC_PROPERTIES, "communityManager", "dummy@mail.com");
		Util.updateKeyValuePair(ZC_PROPERTIES, "EmaildataNotificationEmailIDList", "dummy@mail.com");

		// Unlike the fixed literals around it, mailApiEmail gets the super-admin address.
		Util.updateKeyValuePair(ZC_PROPERTIES, "mailApiEmail", Util.getSuperAdminEmail());
		Util.updateKeyValuePair(ZC_PROPERTIES, "productMailId", "dummy@mail.com");
		Util.updateKeyValuePair(ZC_PROPERTIES, "errorMailId", "dummy@mail.com");
		Util.updateKeyValuePair(ZC_PROPERTIES, "transmail_authtoken", "NONE");
		Util.updateKeyValuePair(ZC_PROPERTIES, "techsoupNotificationEmail", "");


		Util.updateKeyValuePair(ZC_PROPERTIES, "apikey", "dummyapikey");
		
		Util.updateKeyValuePair(ZC_PROPERTIES, "supportEmailId", OPConstants.SUPPORT_EMAIL);
		Util.updateKeyValuePair(ZC_PROPERTIES, "UsageLimitReplyTo", OPConstants.SALES_EMAIL);

		Util.updateKeyValuePair(ZC_PROPERTIES, "reviewCreatorAppMailId", "abc@zylker.com");
		Util.updateKeyValuePair(ZC_PROPERTIES, "platformMailId", "abc@zylker.com");
		Util.updateKeyValuePair(ZC_PROPERTIES, "platformErrorMailId", "abc@zylker.com");
		Util.updateKeyValuePair(ZC_PROPERTIES, "platformReviewMailId", "abc@zylker.com");
		
		Util.updateKeyValuePair(ZC_PROPERTIES, "bookingsEMMailId", "abc@zylker.com");
		Util.updateKeyValuePair(ZC_PROPERTIES, "partnerSupportMailId", "abc@zylker.com");
		Util.updateKeyValuePair(ZC_PROPERTIES, "bookingsNoReplyMailId", "abc@zylker.com");

		Util.updateKeyValuePair(ZC_PROPERTIES, "reviewMarketPlaceMailId", "abc@zylker.com");

		Util.updateKeyValuePair(ZC_PROPERTIES, "internalSupportMailId", "abc@zylker.com");
		
		Util.updateKeyValuePair(ZC_PROPERTIES, "macserverurl", "dummyvalue");

		Util.updateKeyValuePair(ZC_PROPERTIES, "fbBannerEmailIds", "abc@zylker.com");
        Util.updateKeyValuePair(ZC_PROPERTIES, "abuseCcEmailAddr", "abc@zylker.com");
        // Read as a regular expression, ^$ matches only the empty string.
        Util.updateKeyValuePair(ZC_PROPERTIES, "abuseKeyWord", "^$");
		
		
		Util.updateKeyValuePair(ZC_PROPERTIES, "creatorDomainKey", "");
		Util.updateKeyValuePair(ZC_PROPERTIES, "ultimateUserTrackingId", "");
		Util.updateKeyValuePair(ZC_PROPERTIES, "integrationZohoAdminOneUrl", "");
		
		Util.updateKeyValuePair(ZC_PROPERTIES, "enableMandatoryMarketingForm", "");

		Util.removeKey(ZC_PROPERTIES, "creator.serverteam.email");
		Util.removeKey(ZC_PROPERTIES, "servermonitoring.cluster.stats.tracking.email");
		Util.removeKey(ZC_PROPERTIES, "enableShareMigrationConsole");

		Util.removeKey(ZC_PROPERTIES, "creator.inactiveThresholdDays");
		Util.removeKey(ZC_PROPERTIES, "creator.deletionThresholdDays"); 
        Util.removeKey(ZC_PROPERTIES, "creator.reminderOneEmailThresholdDays");
        Util.removeKey(ZC_PROPERTIES, "creator.reminderTwoEmailThresholdDays");
        Util.removeKey(ZC_PROPERTIES, "creator.finalReminderEmailThresholdDays");
		Util.removeKey(ZC_PROPERTIES, "bookings.inactiveThresholdDays");
		Util.removeKey(ZC_PROPERTIES, "bookings.deletionThresholdDays"); 
        Util.removeKey(ZC_PROPERTIES, "bookings.reminderOneEmailThresholdDays");
        Util.removeKey(ZC_PROPERTIES, "bookings.reminderTwoEmailThresholdDays");
        Util.removeKey(ZC_PROPERTIES, "bookings.finalReminderEmailThresholdDays");
        
        Util.removeKey(ZC_PROPERTIES, "accountDeletionSupportEmail");
        Util.removeKey(ZC_PROPERTIES, "accountDeletionSupportAddress");
        Util.removeKey(ZC_PROPERTIES, "accountDeletionSupportPhoneNumber"); 
        Util.removeKey(ZC_PROPERTIES, "instrument.exclude.uris");
        
        Util.removeKey(ZC_PROPERTIES, "growthTrackingMailId");
        Util.removeKey(ZC_PROPERTIES, "reviewCreatorAppMailId");
        Util.removeKey(ZC_PROPERTIES, "platformMailId");
        Util.removeKey(ZC_PROPERTIES, "platformErrorMailId");
        Util.removeKey(ZC_PROPERTIES, "platformReviewMailId");
        Util.removeKey(ZC_PROPERTIES, "bookingsEMMailId");
        Util.removeKey(ZC_PROPERTIES, "partnerSupportMailId");
        Util.removeKey(ZC_PROPERTIES, "bookingsNoReplyMailId");
        
        Util.removeKey(ZC_PROPERTIES, "creatorPlatformDomain");
        Util.removeKey(ZC_PROPERTIES, "cnameCreatorPlatformDomainName");
        Util.removeKey(ZC_PROPERTIES, "isPlatformServer");
        Util.removeKey(ZC_PROPERTIES, "bookingssubdomain");
        Util.removeKey(ZC_PROPERTIES, "bookingsDeveloperScopeId");
        Util.removeKey(ZC_PROPERTIES, "antifraud.recruit.internal.accesskey");

		Util.updateKeyValuePair(ZC_PROPERTIES, "creatorpublicserversuffix", "");
		Util.removeKey(ZC_PROPERTIES, "CNStratusCDNDomain");

		Util.removeKey(ZC_PROPERTIES, "previewEngineServiceId");
		Util.removeKey(ZC_PROPERTIES, "previewEngineCallbackTopic");
	}
	
	/**
	 * Public and given the host name so it can run apart from main. The port is read from the
	 * OPConfJson singleton, and one URL built from host and port is passed to both the creator and
	 * IAM settings. save is called once, after every configure step.
	 */
	public static void handleOPJsonBeanChanges(String hostName) throws Exception {
		LOGGER.log(Level.INFO,"OPConfBean changes start");
		String port = OPConfJson.getInstance().getInstancePort();
		String url = Util.getCreatorUrl(true, hostName, true, port);
		OPUtils.configureInstanceInfo(hostName, port, OPConstants.SERVER_HOME);
		OPUtils.configureCreatorUrl(url);
		OPUtils.configureIAMUrl(url);
		OPUtils.configureScheduler(true);
		OPUtils.configureFileStorageDirectory(OPConstants.SERVER_HOME);
		OPUtils.configureFormCache(false);
		OPUtils.configureProductVersion();
		OPConfJson.getInstance().save();
		LOGGER.log(Level.INFO,"OPConfBean changes end");
	}
	
	/**
	 * Sets two ZC_PROPERTIES keys. handlePropertyChanges, which main runs next, touches neither
	 * key, so swapping the two calls leaves these values unchanged.
	 */
	private static void handleOnPremisePropertyChanges() {
		Util.updateKeyValuePair(ZC_PROPERTIES, "enableSandboxForOnpremise", "false");
		Util.updateKeyValuePair(ZC_PROPERTIES, "integrationZohoMapsUrl", "maps.zoho.com");
	}

	/**
	 * Copies three files from SERVER_HOME/images into the IAM webapp. The PNG logo goes into both
	 * the images and v2/components/images folders, and the SVG logo into the v2 folder only.
	 * Target folders must already exist, since Files.copy does not create them.
	 */
	private static void handleMELogoChanges() throws IOException {
		String opImagePath = SERVER_HOME + File.separator + "images" + File.separator;
        String iamWebapps = SERVER_HOME + File.separator + "webapps" + File.separator + "iam" + File.separator;
		String iamImagePath = iamWebapps + "images"+  File.separator;
		String iamV2ImagePath = iamWebapps + "v2"+ File.separator+"components"+File.separator+"images" + File.separator;
		LOGGER.log(Level.INFO,"ME Logo changes start");
		String fileName = "product-logo.png";
		copyFile(opImagePath+fileName, iamImagePath+fileName);
		copyFile(opImagePath+fileName, iamV2ImagePath+fileName);

		fileName = "newZoho_logo.svg";
		copyFile(opImagePath+fileName, iamV2ImagePath+fileName);
		LOGGER.log(Level.INFO,"ME Logo changes End");
	}

	/**
	 * Replaces any existing target, then logs both paths through the {0} and {1} message
	 * placeholders. A missing source or target directory raises an IOException before the log
	 * call, so each logged line marks a finished copy.
	 */
	private static void copyFile(String fromPath, String toPath) throws IOException {
		Path from = Paths.get(fromPath);
    	Path toPathOne = Paths.get(toPath);
		Files.copy(from, toPathOne, StandardCopyOption.REPLACE_EXISTING);
		LOGGER.log(Level.INFO, "File Copy and Replace :: copied from {0} to {1}", new Object[]{fromPath, toPath});
	}

	/**
	 * Copies five client-portal .tpl templates from classes/template/clientportal over the
	 * same-named files under WEB-INF/conf/Accounts/data/system/screen, in both the iam and
	 * iamportal webapps: ten copies in all. The loop finishes one webapp before the next, so a
	 * failure can leave iam updated while iamportal is not.
	 */
	private static void replaceIAMClientPortalTemplates() throws Exception{
		String customTemplatePath = SERVER_HOME+File.separator+"classes"+File.separator+"template"+File.separator+"clientportal"+File.separator;
		String[] iamPaths =  {SERVER_HOME+File.separator+"webapps"+File.separator+"iam"+File.separator,SERVER_HOME+File.separator+"webapps"+File.separator+"iamportal"+File.separator};
		String existingTemplatePath = ("WEB-INF"+File.separator+"conf"+File.separator+"Accounts"+File.separator+"data"+File.separator+"system"+File.separator+"screen"+File.separator);
		String[] templateNames = {"za_signin", "za_add_password", "za_forgotpwd", "za_reset_password","reset_password_mail"}; 
		String templateExtension = ".tpl";
		
		for(String iamPath :iamPaths){
			for(String templateName: templateNames){
				copyFile(customTemplatePath+templateName+templateExtension,iamPath+existingTemplatePath+templateName+templateExtension);
			}
		}
	}

}
