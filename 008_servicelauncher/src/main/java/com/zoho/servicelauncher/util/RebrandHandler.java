/*
 * Rewrites the configuration of an on-premise install under the directory named by the server.home
 * system property: properties files, YAML files, the service wrapper file, XML entries, and copied
 * images and templates. main takes one of two paths. With "hostname" as its first argument, it
 * only rewrites the Creator and IAM host names and ports. Otherwise it runs the full sequence: IAM
 * setup, rebranding, property updates and domain updates. Every file path is fixed once when the
 * class loads, and several steps write the same keys in the same files, so the last step to run
 * decides the stored value.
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
 * All members are static, and the paths below are built in the static initializer, so server.home
 * must be set before the class is first loaded. A missing property makes Paths.get fail and the
 * class cannot be initialized.
 */
public class RebrandHandler {
    
    private static final Logger LOGGER = Logger.getLogger(RebrandHandler.class.getName());
    
    /**
     * Normalizing removes redundant "." and ".." segments. A server.home of /opt/app/bin/..
     * becomes /opt/app, so every path built from it below is written in that shorter form.
     */
    private static String server_home = Paths.get(System.getProperty("server.home")).normalize().toString();

    private static final String ZC_HOME = server_home + File.separator;
    private static final String IAM_HOME = server_home + File.separator;
    /**
     * IAM_OPCONF_YAML is read and rewritten by writeIntoOPConfYml, opConfYmlChanges and
     * handleIAMDomainChanges. IAM_OAUTH_YAML is only written, by opConfYmlChanges.
     */
    private static final String IAM_OPCONF_YAML = server_home + File.separator + "conf" + File.separator + "onpremise_configurations.yml";
    private static final String IAM_OAUTH_YAML = server_home + File.separator + "conf" + File.separator + "oauth_configurations.yml";
    private static final String REST_PROPS_YAML = server_home + File.separator + "conf" + File.separator + "Accounts" + File.separator + "rest" + File.separator + "rest-properties.yml";

    private static final String CONF_PROPS = server_home + File.separator + "conf" + File.separator + "configuration.properties";
    public static final String ZCPROPERTIES = server_home + File.separator + "conf" + File.separator + "appcreator" + File.separator + "zohocreator.properties";

    private static final String ZCDEVPROPERTIES = server_home + File.separator + "conf" + File.separator + "appcreator" + File.separator + "zohocreator_dev.properties";
    private static final String PGSQL_EXT_CONF  = server_home + File.separator + "pgsql" + File.separator + "ext_conf" + File.separator + "00framework_ext.conf";
    private static final String PG_HBA  = server_home + File.separator + "pgsql" + File.separator + "data" + File.separator + "pg_hba.conf";
    public static final String SYS_PROP = server_home + File.separator + "conf" + File.separator + "system_properties.conf";
    private static final String IAM_SECURITY_UNAUTH = server_home + File.separator + "webapps"+ File.separator +"iam" + File.separator + "WEB-INF" + File.separator + "security-unauth.xml";
    private static final String OSNAME = System.getProperty("os.name");
    /**
     * The check ignores case, so an os.name of "Windows Server" or "Windows 10" counts as Windows
     * and any other name does not.
     */
    private static final boolean IS_WINDOWS_OS = OSNAME.toLowerCase().startsWith("windows");
    private static final String OP_PWCHANGE_MAIL_TPL = ".." + File.separator + "op_files" + File.separator + "password_change_notification_mail.tpl";
    private static final String IAM_PWCHANGE_MAIL_TPL = IAM_HOME + File.separator + "conf" + File.separator + "Accounts" + File.separator + "data" + File.separator + "system" + File.separator + "screen" + File.separator +  "password_change_notification_mail.tpl";
    
    private static final String SECURITY_IMPORT = server_home + File.separator + "webapps"+ File.separator +"ROOT" + File.separator + "WEB-INF" + File.separator + "securityxmls" + File.separator + "security-import.xml";
    
    private static final String WRAPPER_CONF_FILE = ZC_HOME + "conf" + File.separator + "wrapper.conf";
    private static final String WRAPPER_LINUX_CONF_FILE = ZC_HOME + "conf" + File.separator + "wrapper_linux.conf";
    /**
     * Chooses the wrapper file for the running OS: wrapper.conf on Windows and wrapper_linux.conf
     * everywhere else. Only the chosen file is updated by handleRebrandingChanges.
     */
    private static final String WRAPPER_CONF = IS_WINDOWS_OS ? WRAPPER_CONF_FILE : WRAPPER_LINUX_CONF_FILE;
    
    
    /**
     * The first argument picks the mode, so at least one argument is required. In "hostname" mode,
     * exactly 3 or 6 arguments are accepted. In the other mode, the remaining arguments are not
     * read.
     */
    public static void main(String[] args) throws Exception {
        
        if( args[0].equals("hostname")) {
            
            try {
                
                // Three arguments give one host for both servers. Six arguments add the IAM host,
                // the IAM append-port flag and the IAM port. Any other count is rejected before
                // anything is written.
                boolean singleServer    = (args.length == 3),
                        multipleServers = (args.length == 6);
                
                if(!(singleServer || multipleServers)) {
                    throw new Exception("Script arguments Error :: Invalid params :: ");
                }
                
                String  creatorHostName = args[1];
                boolean appendPortForCreator = Boolean.parseBoolean(args[2]);
                // An empty IAM host or an empty IAM port falls back to the Creator value. For
                // example, hostname h1 false "" true "" gives an IAM host of h1, appends the port
                // for IAM, and uses creator.https.port as the IAM port.
                String  iamHostName = ( multipleServers && !args[3].equals("") ) ? args[3] : args[1] ;
                boolean appendPortForIAM  = (multipleServers)? Boolean.parseBoolean(args[4]) : appendPortForCreator;
                boolean isStandaloneIAM = false;
                String creatorPort = InstallTxt.getProp("creator.https.port");
                // Boolean.parseBoolean above yields true only for "true" in any letter case. Any
                // other text, including an empty string, means the port is not appended.
                String iamPort = (multipleServers && !args[5].equals("")) ? args[5] : creatorPort;
                
                // Update the Creator and IAM host names and ports given as script arguments
                handleCreatorDomainChanges(creatorHostName, appendPortForCreator, creatorPort);
                // Creator keys are written before IAM keys. If the IAM step fails, the Creator
                // changes have already been saved to disk.
                handleIAMDomainChanges(iamHostName, appendPortForIAM, isStandaloneIAM, iamPort);
                
            } catch(Exception ex) {
                
                // The exception is logged and then rethrown, so whatever launched the script still
                // sees the failure.
                LOGGER.log( Level.SEVERE, "Error while running changeHostName batch/script :: ", ex );
                throw ex;
            }
            
        } else {
            
            // Order matters here. opConfYmlChanges, inside handleRebrandingChanges, adds the
            // zohocreator section that handleIAMDomainChanges later reads from the same YAML.
            // handleDomainChanges then rewrites the IAM url keys with the 443 rule applied.
            handleIAMChanges();
            
            handleRebrandingChanges();
            
            handleOnPremisePropertyChanges();
            
            handlePropertyChanges();
            
            handleDomainChanges(Util.getHostName(false));
        }
    }
    
    /**
     * Runs the Util steps for the super admin, SMS entry, app accounts and OAuth details, in that
     * order, and then overwrites the IAM screen templates. An exception from any step stops the
     * steps after it.
     */
    public static void handleIAMChanges() throws Exception
    {
        //Super Admin Detail updating
        Util.addDefaultUsersInOrgXml( Util.getSuperAdminEmail());

        Util.addSmsEntry();
        
        Util.addAppInAppAccounts();
        
        Util.updateOauthDetails();
        
        replaceIAMClientPortalTemplates();
    }
    
    /**
     * Updates the IAM YAML files and the work engine configuration, then the service name and home
     * paths in the wrapper file. When Util.IS_ZOHO_PRODUCT is false, it also switches the favicon
     * and logo keys and copies the replacement logo images.
     */
    private static void handleRebrandingChanges() throws Exception {
        
        LOGGER.log(Level.INFO, "RebrandHandler ** Changes START");
            
        opConfYmlChanges( Util.getProductName() );
            
        Util.workEngineConfChanges();

        // On Windows the path is wrapped in double quotes, so C:\App Home is written as "C:\App
        // Home". On other systems it is written unquoted.
        String serverHome = IS_WINDOWS_OS ? '"'+ server_home + '"' : server_home;

        // The service name uses the trimmed product name, while the display name and description
        // use the full product name.
        Util.updateWrapperConf(WRAPPER_CONF,"wrapper.ntservice.name", Util.TRIMMED_PRODUCT_NAME);
        Util.updateWrapperConf(WRAPPER_CONF,"wrapper.ntservice.displayname", Util.getProductName());
        Util.updateWrapperConf(WRAPPER_CONF,"wrapper.ntservice.description", Util.getProductName() );
        Util.updateWrapperConf(WRAPPER_CONF,"wrapper.java.additional.1=-Dcatalina.home", serverHome );
        Util.updateWrapperConf(WRAPPER_CONF,"wrapper.java.additional.2=-Dserver.home", serverHome );

        // Logo keys and image copies are applied only when Util.IS_ZOHO_PRODUCT is false.
        // Otherwise the existing logo settings and images are left as they are.
        if ( !Util.IS_ZOHO_PRODUCT )
        {
            Util.updateKeyValuePair(ZCPROPERTIES,"favIcon", "/images/MEcreator-favicon.ico" );
            Util.updateKeyValuePair(ZCPROPERTIES,"creatorLogo", "MEcreator-logo.svg" );
            Util.updateKeyValuePair(ZCPROPERTIES,"creatorLogoLive", "MEcreator-logo-live.svg" );

            handleMELogoChanges();
        }
        
        LOGGER.log(Level.INFO, "RebrandHandler ** Changes END");
    }

    /**
     * Merges the given entries into aaaserver.system.configurations of the on-premise YAML and
     * writes the whole document back. It expects both nested maps to exist.
     */
    public static void writeIntoOPConfYml(Map map)throws Exception {

        Map iamConfMap          =  Util.readConfYamlFile(IAM_OPCONF_YAML);
        Map aaaServerMap        =  (Map)iamConfMap.get("aaaserver");
        Map sysConfMap          =  (Map) aaaServerMap.get("system.configurations");
        // Entries in map replace existing values with the same key. Keys not present in map keep
        // their current values.
        sysConfMap.putAll(map);
        Util.writeIntoConfYamlFile(iamConfMap, IAM_OPCONF_YAML);
    }
    
    /**
     * Reads the on-premise YAML, which must already contain aaaserver and its
     * system.configurations map. It sets the URL, partner name and email keys, adds a zohocreator
     * section holding the same URL, and writes the file. It then writes the OAuth YAML from two
     * newly built sections.
     */
    public static void opConfYmlChanges(String productName) throws Exception {
        
        // The URL is built for the current host with the port requested unconditionally. When main
        // takes its full path, handleDomainChanges later replaces these url keys with values that
        // drop port 443.
        String iamUrl = Util.getIAMUrl(true, Util.getHostName(false),true,false, InstallTxt.getProp("creator.https.port"));

        Map iamConfMap          =  Util.readConfYamlFile(IAM_OPCONF_YAML);
        Map aaaServerMap        =  (Map)iamConfMap.get("aaaserver");
        Map sysConfMap          =  (Map) aaaServerMap.get("system.configurations");
        Map zcMap               =  new HashMap();
        // The same IAM URL is stored in four places: aaaserver.url, iam.server.url,
        // contacts.server.url and zohocreator.url. handleIAMDomainChanges updates all four
        // together.
        aaaServerMap.put("url", iamUrl);
        sysConfMap.put("partner.name", productName);
        sysConfMap.put("partneraccount.defaultname", productName);
        sysConfMap.put("send.iam3.mail.templates", productName);
        sysConfMap.put("iam.context.path", "iam");
        sysConfMap.put("trusted.domain.pattern", Util.getHostName(false));
        sysConfMap.put("iam.server.url", iamUrl);
        sysConfMap.put("contacts.server.url", iamUrl);
        sysConfMap.put("support.emailid", Util.SUPPORT_EMAIL);
        sysConfMap.put("abuse.emailid", Util.getSuperAdminEmail());
        sysConfMap.put("alert.picker", Util.getSuperAdminEmail());
        sysConfMap.put("notify.email", Util.getSuperAdminEmail());
        sysConfMap.put("replyto.emailid", Util.getSuperAdminEmail());
        sysConfMap.put("admin.emailid", Util.getSuperAdminEmail());
        // The zohocreator map is new, so any zohocreator section already in the file is replaced
        // as a whole by one holding only url.
        zcMap.put("url", iamUrl);

        //aaaserver oauth maps
        Map oauthScope   =  new HashMap();
        Map oauthMobile  =  new HashMap();
        
        //oauthScopes
        Map profile        =  new HashMap();

        //oauthMobile
        Map IOSApp         =  new HashMap();
        Map Android        =  new HashMap();

        //oauthScope's profile values
        profile.put("type", 2);
        profile.put("operations", "Read,Create,Update,Delete");
        profile.put("READ", "read user profile data");
        profile.put("CREATE", "to add user profile data");
        profile.put("UPDATE", "update user profile data");
        profile.put("CREATE-UPDATE", "description");
        profile.put("DELETE", "delete user profile data");
        profile.put("WRITE", "description");
        profile.put("ALL", "to some");
                
        //iOS App values
        IOSApp.put("serviceName", "ZohoCreator");
        IOSApp.put("mobileAppName", "ZohoCreator");
        IOSApp.put("package_name", "com.zoho.creator.a");
        // The two mobile entries differ only in package_name, app_type (0 for iOS, 1 for Android)
        // and client_id. Both share the same url_scheme from Util.getRedirectUri().
        IOSApp.put("client_type", 1);
        IOSApp.put("app_type", 0);
        IOSApp.put("url_scheme",  Util.getRedirectUri());
        IOSApp.put("client_id", "client.creatorapp");
                
        //Android values
        Android.put("serviceName", "ZohoCreator");
        Android.put("mobileAppName", "ZohoCreator");
        Android.put("package_name", "com.zoho.creator.android");
        Android.put("client_type", 1);
        Android.put("app_type", 1);
        Android.put("url_scheme",  Util.getRedirectUri());
        Android.put("client_id", "client.creatorandroid");
                
        //aaaserver section of the oauth yml
        Map aaaMap  =  new HashMap();

        //zohocreator section of the oauth yml
        Map zohoCreator  =  new HashMap();
                
        // The maps are linked before they are filled, which is fine because only references are
        // stored. They are all complete before anything is written.
        aaaMap.put("oauthscopes", oauthScope);
        aaaMap.put("oauthmobileapp", oauthMobile);
                
        oauthScope.put("profile", profile);

        oauthMobile.put("iosapp", IOSApp);
        oauthMobile.put("androidapp", Android);
                
        // Fills the zohocreator OAuth section with its scope definitions before the map is written
        // below.
        addZCScopes(zohoCreator);
                
        // 1. Writing properties to existing maps 
        iamConfMap.put("zohocreator", zcMap);

        // 2. Creating map for oauth
        Map<String, Object> iamOauthConfMap = new HashMap<>();
        iamOauthConfMap.put("aaaserver", aaaMap);
        iamOauthConfMap.put("zohocreator", zohoCreator);

        // 3. Writing to files
        Util.writeIntoConfYamlFile(iamConfMap, IAM_OPCONF_YAML);
        Util.writeIntoConfYamlFile(iamOauthConfMap, IAM_OAUTH_YAML);
    }

    /**
     * Adds an oauthscopes map with seven scopes to the given map. Every scope has type 2 and an
     * operations list. Five scopes carry descriptions for all seven operation keys, while bulk and
     * connection carry descriptions only for the operations they list.
     */
    private static void addZCScopes(Map zcMap)
    {
        Map zcScopes    =  new HashMap();
                 
        //form scope
        Map form         =  new HashMap();
      
        //report scope
        Map report        =  new HashMap();
                 
        //form meta scope
        Map formMeta         =  new HashMap();
                          
        //application meta scope
        Map appMeta        =  new HashMap();

        //dashboard scope
        Map dashboard        =  new HashMap();
 
        //bulk scope
        Map bulk        =  new HashMap();
 
        //connection scope
        Map connection        =  new HashMap();
                 
        //form values
        form.put("type", 2);
        form.put("operations", "Create");
        form.put("READ", "form - READ");
        form.put("CREATE", "form - CREATE");
        form.put("UPDATE", "form - UPDATE");
        form.put("CREATE-UPDATE", "form - CREATE-UPDATE");
        form.put("DELETE", "form - DELETE");
        form.put("WRITE", "form - WRITE");
        form.put("ALL", "form - ALL");
                
        //report values
        report.put("type", 2);
        report.put("operations", "Read,Create,Update,Delete");
        report.put("READ", "report - READ");
        report.put("CREATE", "report - CREATE");
        report.put("UPDATE", "report - UPDATE");
        report.put("CREATE-UPDATE", "report - CREATE-UPDATE");
        report.put("DELETE", "report - DELETE");
        report.put("WRITE", "report - WRITE");
        report.put("ALL", "report - ALL");
                
        //Meta form values
        formMeta.put("type", 2);
        formMeta.put("operations", "Read");
        formMeta.put("READ", "form meta - READ");
        formMeta.put("CREATE", "form meta - CREATE");
        formMeta.put("UPDATE", "form meta - UPDATE");
        formMeta.put("CREATE-UPDATE", "form meta - CREATE-UPDATE");
        formMeta.put("DELETE", "form meta - DELETE");
        formMeta.put("WRITE", "form meta - WRITE");
        formMeta.put("ALL", "form meta - ALL");
                
        //Meta application values
        appMeta.put("type", 2);
        appMeta.put("operations", "Read");
        appMeta.put("READ", "application meta - READ");
        appMeta.put("CREATE", "application meta - CREATE");
        appMeta.put("UPDATE", "application meta - UPDATE");
        appMeta.put("CREATE-UPDATE", "application meta - CREATE-UPDATE");
        appMeta.put("DELETE", "application meta - DELETE");
        appMeta.put("WRITE", "application meta - WRITE");
        appMeta.put("ALL", "application meta - ALL");
                
        //Dashboard values
        dashboard.put("type", 2);
        dashboard.put("operations", "Read");
        dashboard.put("READ", "dashboard - READ");
        dashboard.put("CREATE", "dashboard - CREATE");
        dashboard.put("UPDATE", "dashboard - UPDATE");
        dashboard.put("CREATE-UPDATE", "dashboard - CREATE-UPDATE");
        dashboard.put("DELETE", "dashboard - DELETE");
        dashboard.put("WRITE", "dashboard - WRITE");
        dashboard.put("ALL", "dashboard - ALL");
                        
        //Bulk values
        bulk.put("type", 2);
        bulk.put("operations", "Read,Create");
        bulk.put("READ", "bulk - READ");
        bulk.put("CREATE", "bulk - CREATE");
                        
        //Connection values
        connection.put("type", 2);
        connection.put("operations", "Read,Create,Update");
        connection.put("READ", "connection - READ");
        connection.put("CREATE", "connection - CREATE");
        connection.put("UPDATE", "connection - UPDATE");
                            
        // The keys meta.form and meta.application contain dots as part of the key names. They are
        // entries of this map, not nested maps.
        zcScopes.put("form", form);
        zcScopes.put("report", report);
        zcScopes.put("meta.form", formMeta);
        zcScopes.put("meta.application", appMeta);
        zcScopes.put("dashboard", dashboard);
        zcScopes.put("bulk", bulk);
        zcScopes.put("connection", connection);
                
        // Everything is attached under the key oauthscopes of the caller's map; opConfYmlChanges
        // passes its zohocreator section.
        zcMap.put("oauthscopes", zcScopes);
    }

    /**
     * Writes fixed values into configuration.properties, system_properties.conf and
     * zohocreator.properties, then sets the accounts connector in rest-properties.yml. Values
     * taken from the JVM or from Util are read when this runs.
     */
    private static void handlePropertyChanges() throws Exception {
        
        Util.updateKeyValuePair(CONF_PROPS,"nodatatype.throw.exception", "false");
        Util.updateKeyValuePair(CONF_PROPS,"com.adventnet.mfw.bean.BeanProxy", "com.adventnet.mfw.bean.BeanProxy");
        Util.updateKeyValuePair(CONF_PROPS,  "app.home", server_home);
        Util.updateKeyValuePair(CONF_PROPS,  "server.home", server_home);
        Util.updateKeyValuePair(CONF_PROPS,  "connect.protocol", "https");
        
        Util.updateKeyValuePair(SYS_PROP, "service.name", "AaaServer");
        Util.updateKeyValuePair(SYS_PROP, "disable.isc.signature", "true");
        Util.updateKeyValuePair(SYS_PROP, "accounts.setup.class", "com.zoho.accounts.onpremise.OnPremiseAccountsSetup");
        Util.updateKeyValuePair(SYS_PROP, "accounts.query.set.distinct", "true");
        Util.updateKeyValuePair(SYS_PROP, "javax.net.ssl.keyStorePassword", "<KEYSTORE_PASSWORD>");
        
        Util.updateKeyValuePair(ZCPROPERTIES,  "cacheFactory", "com.zoho.creator.cache.OnPremiseCacheFactory");
        Util.updateKeyValuePair(ZCPROPERTIES, "creatorsuffixdomainname", "");
        Util.updateKeyValuePair(ZCPROPERTIES, "isCreator5Server", "true");
        Util.updateKeyValuePair(ZCPROPERTIES, "enableAccessStats", "false");
        // Takes the JVM default time zone ID at run time. A server running in the Asia/Kolkata
        // zone stores timeZone=Asia/Kolkata.
        Util.updateKeyValuePair(ZCPROPERTIES, "timeZone", TimeZone.getDefault().getID());
        Util.updateKeyValuePair(ZCPROPERTIES, "productName", Util.getProductName());
        Util.updateKeyValuePair(ZCPROPERTIES, "fullProductName", Util.getFullProductName());
        Util.updateKeyValuePair(ZCPROPERTIES, "on-premise", "true");
        Util.updateKeyValuePair(ZCPROPERTIES, "isEnableEmailData", "false");
        // Takes the country of the JVM default locale. A default of en_US stores US, and a locale
        // with no country stores an empty value.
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
        
        Util.updateKeyValuePair(ZCPROPERTIES, "reviewCreatorAppMailId", "user@company.example");
        Util.updateKeyValuePair(ZCPROPERTIES, "platformMailId", "user@company.example");
        Util.updateKeyValuePair(ZCPROPERTIES, "platformErrorMailId", "user@company.example");
        Util.updateKeyValuePair(ZCPROPERTIES, "platformReviewMailId", "user@company.example");
        Util.updateKeyValuePair(ZCPROPERTIES, "bookingsEMMailId", "user@company.example");
        Util.updateKeyValuePair(ZCPROPERTIES, "partnerSupportMailId", "user@company.example");
        Util.updateKeyValuePair(ZCPROPERTIES, "bookingsNoReplyMailId", "user@company.example");
        Util.updateKeyValuePair(ZCPROPERTIES, "reviewMarketPlaceMailId", "user@company.example");
        Util.updateKeyValuePair(ZCPROPERTIES, "internalSupportMailId", "user@company.example");
        Util.updateKeyValuePair(ZCPROPERTIES, "macserverurl", "dummyvalue");
        Util.updateKeyValuePair(ZCPROPERTIES, "fbBannerEmailIds", "user@company.example");
        Util.updateKeyValuePair(ZCPROPERTIES, "abuseCcEmailAddr", "user@company.example");
        Util.updateKeyValuePair(ZCPROPERTIES, "abuseKeyWord", "^$");
        Util.updateKeyValuePair(ZCPROPERTIES, "zcfsFilePath", server_home + File.separator + "zcfs");
        Util.updateKeyValuePair(ZCPROPERTIES, "creatorDomainKey", "");
        Util.updateKeyValuePair(ZCPROPERTIES, "ultimateUserTrackingId", "");
        Util.updateKeyValuePair(ZCPROPERTIES, "integrationZohoAdminOneUrl", "");
        Util.updateKeyValuePair(ZCPROPERTIES, "enableMandatoryMarketingForm", "");
        Util.updateKeyValuePair(ZCPROPERTIES, "externalCache.ProgressiveFetchCacheStorage", "");
        // These two keys are deleted rather than blanked, unlike the empty values written around
        // them.
        Util.removeKey(ZCPROPERTIES, "creator.serverteam.email");
        Util.removeKey(ZCPROPERTIES, "servermonitoring.cluster.stats.tracking.email");
        Util.updateKeyValuePair(ZCPROPERTIES, "creatorpublicserversuffix", "");

        // Rest yml changes
        Map restProps = Util.readConfYamlFile(REST_PROPS_YAML);
        Map connectorMap = (Map) restProps.get("connectors");
        connectorMap.put("accounts", "https://" + Util.getHostName(true) + "/accounts/resource");
        Util.writeIntoConfYamlFile(restProps, REST_PROPS_YAML);
    }
    
    /**
     * Points both Creator and IAM at the same host and at creator.https.port, always requesting
     * the port. Each callee then drops it when the port is 443.
     */
    public static void handleDomainChanges(String  hostName) throws Exception {

        String port = InstallTxt.getProp("creator.https.port");
        handleCreatorDomainChanges(hostName, true, port);
        handleIAMDomainChanges(hostName, true, false, port);
    }

    /**
     * Writes the Creator host and URL into zohocreator.properties, configuration.properties and
     * two XML entries. It must run after Util.OAUTH and Util.APPACCOUNTFILEPATH contain the
     * entries it targets.
     */
    public static void handleCreatorDomainChanges(String hostName, boolean portNeeded, String port)
    {
        // The default https port is never appended
        portNeeded                   = portNeeded && !port.equals("443");

        // The stored flag is the adjusted value. Port 8443 with portNeeded true stores true and
        // later sets creator.static.use.serverport to 8443, while port 443 stores false and an
        // empty serverport.
        Util.updateKeyValuePair(ZCPROPERTIES, "opCreatorServerPortNeeded", String.valueOf(portNeeded));
        String creatorURLWithProtocol = Util.getCreatorUrl(true, hostName, portNeeded, port);
        String creatorURLWithoutProtocol = Util.getCreatorUrl(false, hostName, portNeeded, port);
        
        Util.updateKeyValuePair(ZCPROPERTIES,  "creatorservername", creatorURLWithoutProtocol); // Server name
        Util.updateKeyValuePair(ZCPROPERTIES,  "creatorexportserver", creatorURLWithoutProtocol );
        
        Util.updateKeyValuePair(ZCPROPERTIES, "integrationSheet2AppUrl", creatorURLWithoutProtocol);
        Util.updateKeyValuePair(CONF_PROPS, "sheet2app.creator.internal.domain", creatorURLWithoutProtocol);

        Util.updateKeyValuePair(ZCPROPERTIES, "creatorappdomainprefix", creatorURLWithoutProtocol );
        // Keys that take a bare host get hostName, while server and prefix keys get the URL
        // without protocol, which can include the port.
        Util.updateKeyValuePair(ZCPROPERTIES, "creatordomains", hostName);
        Util.updateKeyValuePair(ZCPROPERTIES, "cnameVerificationDomainName", hostName);
        Util.updateKeyValuePair(ZCPROPERTIES, "creatorliveserver", creatorURLWithoutProtocol); // Live
        Util.updateKeyValuePair(ZCPROPERTIES, "opHostName", hostName);
        Util.updateKeyValuePair(ZCPROPERTIES, "creatorpublicserverprefix", creatorURLWithoutProtocol ); // Public mode
        Util.updateKeyValuePair(ZCPROPERTIES, "creatorlivepublicserverprefix", creatorURLWithoutProtocol ); // Public mode live
        Util.updateKeyValuePair(ZCPROPERTIES, "stratusCDNDomain", creatorURLWithoutProtocol ); // CDN
        
        // HOME_PAGE_URL of the IAMOAuthClient whose CLIENT_DOMAIN is System, and
        // DEFAULT_SUB_DOMAIN of the IAMApp named ZohoCreator, both get the URL with its protocol.
        Util.updatePropInXMLFile(Util.OAUTH, "IAMOAuthClient", "CLIENT_DOMAIN", "System", "HOME_PAGE_URL", creatorURLWithProtocol);
        Util.updatePropInXMLFile(Util.APPACCOUNTFILEPATH, "IAMApp", "APP_NAME", "ZohoCreator", "DEFAULT_SUB_DOMAIN", creatorURLWithProtocol);

        Util.updateKeyValuePair(CONF_PROPS, "creator.static.use.serverport", portNeeded ? port : "");
        Util.updateKeyValuePair(CONF_PROPS, "bindaddress", hostName);
    }
    
    /**
     * Disables the sandbox for on-premise and sets the maps integration URL in
     * zohocreator.properties.
     */
    private static void handleOnPremisePropertyChanges() throws Exception {

        Util.updateKeyValuePair(ZCPROPERTIES, "enableSandboxForOnpremise", "false");
        Util.updateKeyValuePair(ZCPROPERTIES, "integrationZohoMapsUrl", "maps.zoho.com");
    }
    
    /**
     * Applies the same 443 rule as handleCreatorDomainChanges, then writes the IAM host and URL
     * into zohocreator.properties, the on-premise YAML and four XML files.
     */
    public static void handleIAMDomainChanges(String hostName, boolean portNeeded, boolean isStandaloneIAM,String port ) throws Exception {
        
        portNeeded  = portNeeded && !port.equals("443");

        Util.updateKeyValuePair(ZCPROPERTIES, "opIAMServerPortNeeded", String.valueOf(portNeeded));
        Util.updateKeyValuePair(ZCPROPERTIES, "opIAMHostName", hostName);
        
        String iamURL = Util.getIAMUrl(true, hostName, portNeeded, isStandaloneIAM, port);
                
        // The YAML must already have the aaaserver, system.configurations and zohocreator
        // sections. The zohocreator section is added by opConfYmlChanges, so that method must have
        // run on this install first.
        Map iamConfMap          =  Util.readConfYamlFile(IAM_OPCONF_YAML);
        Map aaaServerMap        =  (Map) iamConfMap.get("aaaserver");
        Map zcMap               =  (Map) iamConfMap.get("zohocreator");
        Map sysConfMap          =  (Map) aaaServerMap.get("system.configurations");
                
        aaaServerMap.put("url", iamURL);
        sysConfMap.put("iam.server.url", iamURL);
        sysConfMap.put("trusted.domain.pattern", hostName);
        sysConfMap.put("contacts.server.url", iamURL);
        zcMap.put("url", iamURL);
                
        // The YAML is written before the XML updates. A failure in an XML update leaves the YAML
        // already changed.
        Util.writeIntoConfYamlFile(iamConfMap, IAM_OPCONF_YAML);
                
        // The same URL is written as api.domain in the app account file and as
        // com.adventnet.iam.internal.server in three security property files.
        Util.updatePropInXMLFile(Util.APPACCOUNTFILEPATH, "IAMAppConfiguration", "config_name", "api.domain", "config_value", iamURL);
        Util.updatePropInXMLFile(Util.CREATORSECURITYPROPFILEPATH, "property", "name", "com.adventnet.iam.internal.server", "value", iamURL);
        Util.updatePropInXMLFile(Util.IAMSECURITYPROPFILEPATH, "property", "name", "com.adventnet.iam.internal.server", "value", iamURL);
        Util.updatePropInXMLFile(Util.IAMPORTALSECURITYPROPFILEPATH, "property", "name", "com.adventnet.iam.internal.server", "value", iamURL);
    }
    
    /**
     * Copies the logo images from the server's images directory into the IAM webapp image folders,
     * replacing files that are already there. The source files and the target directories must
     * exist.
     */
    private static void handleMELogoChanges() throws IOException {

        String  opImagePath = server_home + File.separator + "images" + File.separator;
        String iamWebapps = server_home + File.separator + "webapps" + File.separator + "iam" + File.separator;
        String iamImagePath = iamWebapps + "images" + File.separator;
        String iamV2ImagePath = iamWebapps + "v2" + File.separator + "components" + File.separator + "images" + File.separator;

        LOGGER.log(Level.INFO,"ME Logo changes start");
                
        // product-logo.png goes to both the images folder and the v2 images folder.
        String fileName = "product-logo.png";
        copyFile(opImagePath + fileName, iamImagePath + fileName);
        copyFile(opImagePath + fileName, iamV2ImagePath + fileName);

        // Zoho_logo.png goes only to the v2 images folder.
        fileName = "Zoho_logo.png";
        copyFile(opImagePath + fileName, iamV2ImagePath + fileName);

        LOGGER.log(Level.INFO,"ME Logo changes End");
    }

    /**
     * Copies one file, overwriting the target if present. Missing parent directories are not
     * created, so a missing target directory or source file raises an IOException before the log
     * line runs.
     */
    private static void copyFile(String fromPath, String toPath) throws IOException {

        Path from   = Paths.get(fromPath);
        Path toPathOne   = Paths.get(toPath);

        Files.copy(from, toPathOne, StandardCopyOption.REPLACE_EXISTING);

        // The {0} and {1} placeholders are filled from the array by the logging formatter.
        LOGGER.log(Level.INFO, "File Copy and Replace :: copied from {0} to {1}", new Object[]{fromPath, toPath} );
    }

    /**
     * Copies five client portal .tpl files over the matching screen templates in both the iam and
     * iamportal webapps, ten copies in all. The first failed copy stops the loop, and the copies
     * made before it stay in place.
     */
    private static void replaceIAMClientPortalTemplates() throws Exception {

        String customTemplatePath = server_home + File.separator + "classes" + File.separator + "template" + File.separator + "clientportal" + File.separator;
        
        // Each webapp root ends with a separator, so appending existingTemplatePath gives
        // webapps/iam/WEB-INF/conf/Accounts/data/system/screen/ and the same path under iamportal.
        String[] iamPaths = {server_home + File.separator + "webapps" + File.separator + "iam" + File.separator, server_home + File.separator + "webapps" + File.separator + "iamportal" + File.separator};
        String existingTemplatePath = "WEB-INF" + File.separator + "conf" + File.separator + "Accounts" + File.separator + "data" + File.separator + "system" + File.separator + "screen" + File.separator ;
        
        String[] templateNames =  { "za_signin", "za_add_password", "za_forgotpwd", "za_reset_password", "reset_password_mail" };
        String templateExtension = ".tpl";

        // Overwrite the IAM screen templates of each webapp with the client portal ones
        for( String iamPath : iamPaths ) {
            for( String templateName : templateNames ) {
                // Each target keeps the source name, so za_signin.tpl replaces za_signin.tpl in
                // each webapp.
                copyFile(customTemplatePath + templateName + templateExtension, iamPath + existingTemplatePath + templateName + templateExtension);
            }
        }
    }
    
}
