/*
 * Applies installation settings by writing each value both to the shared OPConfJson singleton and
 * to the config files that read it. Those files are properties files, server and product XML
 * files, a YAML conf file and the PostgreSQL conf files, all changed through Util helpers. The
 * public configure methods are the entry points, and private helpers do the multi-file updates.
 * configureCreatorUrl can chain into configureStaticServerUrl, and configureCache ends by calling
 * configureFormCache. configureDB may first open remote database access, then rewrites the DB
 * params file and the product config XML. Several methods rely on singleton state set elsewhere,
 * such as this server's id, the multiple-app-server flag and the stored creator URL.
 */
package com.zoho.servicelauncher.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stateless holder of static methods; the only state they share is the OPConfJson singleton and
 * the files on disk.
 */
public class OPUtils {
    
    private static final Logger LOGGER = Logger.getLogger(OPUtils.class.getName());
    
    public static void configureProductVersion() {
        // Takes the value attribute of the property element whose name is ProductVersion; only the
        // singleton is updated, and no file is written.
        String version = Util.getAttrValueFromXML(OPConstants.UPDATE_CONF_XML, "property", "name", "ProductVersion", "value");
        OPConfJson.getInstance().setProductVersion(version);
        LOGGER.log(Level.INFO, "Updated product version as {0} in CreatorOPConf", version);
    }
    
    public static void configureFileStorageDirectory(String storageDir) {
        // Trailing separators are stripped so that appending the separator and "zcfs" gives
        // exactly one separator, e.g. "/data/" becomes "/data" and then "/data/zcfs" where the
        // separator is '/'.
        storageDir = Util.removeSuffixSeparatorsInFilePath(storageDir);
        OPConfJson.getInstance().setFileStorageDirectory(storageDir);
        Util.updateKeyValuePair(OPConstants.ZC_PROPERTIES, "zcfsFilePath", storageDir + File.separator + "zcfs");
        LOGGER.log(Level.INFO, "Updated Storage Directory to {0}", storageDir);
    }
    
    public static void configureInstanceInfo(String host, String port, String dir) {
        LOGGER.log(Level.INFO, "Configuring Instance info :: Host:{0} Port:{1} Installation_Dir:{2} ", new Object[]{host, port, dir});
        OPConfJson opJson = OPConfJson.getInstance();
        // The same port goes to the Connector element with SSLEnabled="true" in the server XML and
        // to the https port key in the install text file, so the two stay in step.
        Util.updatePropInXMLFile(OPConstants.SERVER_XML, "Connector", "SSLEnabled", "true", "port", port);
        Util.updateKeyValuePair(OPConstants.INSTALL_TXT, "creator.https.port", port);
        // updateInstanceInfo returns the previous info, which is used only for the log line below.
        String oldInstanceInfo = opJson.updateInstanceInfo(host, port, dir);
        LOGGER.log(Level.INFO, " InstanceInfo Updated :: oldInstanceInfo - {0}, newInstanceInfo - {1}", new Object[]{oldInstanceInfo, opJson.getInstanceInfo()});
    }

    public static void configureCreatorUrl(String url) throws IOException {
        // The singleton is set before the files, so configureStaticServerUrl could also read this
        // URL back through its useCreatorUrl branch.
        OPConfJson.getInstance().setCreatorUrl(url);
        updateCreatorUrl(url);
        // With a single app server, the static URL follows the creator URL; with multiple app
        // servers, it is left as it was.
        if (!OPConfJson.getInstance().isMultipleAppServer()) {
            configureStaticServerUrl(url, false);
        }
        LOGGER.log(Level.INFO, "Configured Creator URL:{0}", url);
    }

    public static void configureIAMUrl(String url) throws IOException {
        // A URL ending in "/iam" loses those four characters, so the bare base is stored;
        // updateIAMUrl adds the context back where it is needed.
        if (url.endsWith("/iam")) {
            url = url.substring(0, url.length()-4);
        }
        OPConfJson.getInstance().setIAMUrl(url);
        updateIAMUrl(url, false);
        LOGGER.log(Level.INFO, "Configured IAM URL:{0}", url);
    }
    
    public static void updateISCPrivateKey(String iscKey) {
        String privateKeyPath = OPConstants.getSecurityPrivateKeyPath(OPConstants.SERVER_HOME);
        // Writes the key as the value of the internalrequest.privatekey property; only the file
        // path is logged, never the key.
        Util.updatePropInXMLFile(privateKeyPath, "property", "name", "internalrequest.privatekey", "value", iscKey);
        LOGGER.log(Level.INFO, "Configured ISC key in :{0}", privateKeyPath);
    }
    
    public static void configureStaticServerUrl(String url, boolean useCreatorUrl) {
        // When useCreatorUrl is true, the url argument is ignored, so callers may pass anything,
        // including null.
        if (useCreatorUrl) {
            // Use the configured creator URL as the static server URL
            url = OPConfJson.getInstance().getCreatorUrl();
        }
        String staticUrl = url.startsWith("https://") ? url.replace("https://", "") : url;
        OPConfJson.getInstance().setStaticServerUrl(url);
        Util.updateKeyValuePair(OPConstants.ZC_PROPERTIES, "stratusCDNDomain", staticUrl);
        LOGGER.log(Level.INFO, "Configured Static Server URL:{0}", url);
    }

    /**
     * Stores the cache type, rewrites the invalidation policy of each custom-invalidation cache in
     * the cache conf XML, and then turns form caching on only for REDIS.
     */
    public static void configureCache(OPConstants.CacheType cacheType) throws Exception {
        OPConfJson.getInstance().setCacheType(cacheType);
        Document doc = Util.readXMLFile(OPConstants.CACHE_CONF_XML);
        Element elem = doc.getDocumentElement();
        NodeList cacheList = elem.getElementsByTagName("cache");
        int cacheListLength = cacheList.getLength();
        String fg_granularity = "fine-grained";
        for (int i = 0; i < cacheListLength; i++) {
            Element cache = (Element) cacheList.item(i);
            // Setting Cache invalidation Policy to local / redis based on Cache-Type
            if (cache.getAttribute("custom-invalidation").equals("true")) {
                // Only fine-grained caches under REDIS get "fg_redis"; every other matching cache
                // gets the cache type's own value, e.g. a coarse cache under REDIS gets REDIS's
                // value.
                boolean isFGRedis = fg_granularity.equals(cache.getAttribute("granularity")) && cacheType == OPConstants.CacheType.REDIS; 
                cache.setAttribute("invalidation-policy", (isFGRedis ? "fg_redis" : cacheType.getValue()));
                cache.setAttribute("custom", "true");
            }
        }
        Util.writeIntoXMLFile(doc, OPConstants.CACHE_CONF_XML);
        LOGGER.log(Level.INFO, "Cache configuration changed to {0} in cache-conf.xml", OPConfJson.getInstance().getCacheType().getValue());
        // Runs after the XML is written, so a failure while writing the XML leaves the form cache
        // settings as they were.
        configureFormCache( cacheType == OPConstants.CacheType.REDIS);         
    }

    public static void clearRedisServerConfiguration() {
        // Resets host to empty and port to 0 in the singleton and removes the two keys from the
        // conf properties.
        OPConfJson.getInstance().setRedisHostName("");
        OPConfJson.getInstance().setRedisPort(0);
        Util.removeKey(OPConstants.CONF_PROPS, "redis-server");
        Util.removeKey(OPConstants.CONF_PROPS, "redis-port");
        LOGGER.log(Level.INFO, "Redis Disabled");
    }

    public static void configureFormCache(boolean enable) {
        // The flag picks one of two cache factory class names and also sets load.shards to the
        // same "true" or "false" string.
        Util.updateKeyValuePair(OPConstants.ZC_PROPERTIES, "cacheFactory", 
                                        enable ? "com.zoho.creator.edc.CloudCacheFactory" : "com.zoho.creator.cache.OnPremiseCacheFactory");
        Util.updateKeyValuePair(OPConstants.ZCL_SHARDS_PROPERTIES, "load.shards", String.valueOf(enable));
        LOGGER.log(Level.INFO, "Cache configuration update :: Form Cache :: enabled={0}", enable);        
    }

    public static void configureRedis(String serverIP, int port, String username, String password) {
        OPConfJson.getInstance().setRedisHostName(serverIP);
        OPConfJson.getInstance().setRedisPort(port);
        Util.updateKeyValuePair(OPConstants.CONF_PROPS, "redis-server", serverIP);
        Util.updateKeyValuePair(OPConstants.CONF_PROPS, "redis-port", String.valueOf(port));
        // Credentials are written only when both are non-null; otherwise any existing
        // redis-username and redis-password entries stay as they were.
        if (password != null && username != null) {
            OPConfJson.getInstance().setRedisPassword(password);
            Util.updateKeyValuePair(OPConstants.CONF_PROPS, "redis-password", password);
            OPConfJson.getInstance().setRedisUserName(username);
            Util.updateKeyValuePair(OPConstants.CONF_PROPS, "redis-username", username);
        }
        LOGGER.log(Level.INFO, "Updated redis host configuration to Host:{0}, Port:{1}", new Object[]{serverIP, port});
    }

    /**
     *
     * @param serverId server id of the server in which the DB can be used, it is
     * zero (0) means external DB
     * @param host host of the server
     * @param port port of the server
     * @param username db username of the server
     * @param password db password of the server
     * @param dbType type of the DB used in the sever
     * @param remoteIPs Comma separated list of IPs of other app servers if
     * exists
     * @throws Exception
     */
    public static void configureDB(int serverId, String host, String port, String username, String password, OPConstants.DBType dbType, String remoteIPs) throws Exception {
        OPConfJson opJson = OPConfJson.getInstance();
        // A serverId of 0 means an external DB, which takes precedence over the equality check on
        // the next line.
        boolean isExternal = serverId == 0;
        boolean useThisInstallationPgsql = serverId == opJson.getServerId();
        opJson.setDBServerId(serverId);
        opJson.setDBHost(host);
        opJson.setDBPort(port);
        opJson.setDBUserName(username);
        opJson.setDBPassword(password);
        opJson.setDBType(dbType);
        // Resolves to true only when the DB is not external and its server id equals this
        // installation's id; e.g. serverId 2 on server 2 gives true, and 0 gives false.
        boolean startDBbyMickey = isExternal ? false : useThisInstallationPgsql;
        
        // Remote access is opened only when this installation hosts the DB, several app servers
        // exist and an IP list was given; an empty string still reaches acceptRemoteCon.
        if (startDBbyMickey && opJson.isMultipleAppServer() && remoteIPs != null) {
            acceptRemoteCon(remoteIPs);
        }
        
        // Values are read back from the singleton just after being set, so the files match what
        // the singleton holds.
        updateDBParamsConf(opJson.getDBType(), opJson.getDBUserName(), opJson.getDBPassword(), opJson.getDBHost(), opJson.getDBPort());
        updateDBConfInProductConfigXML(startDBbyMickey, opJson.getDBType().getValue());
        // The password is masked through Util.getMaskedString before logging.
        LOGGER.log(Level.INFO, "Updated DB configurations host/IP:{0} port:{1} username:{2} password:{3} dbType:{4}", new Object[]{host, port, username, Util.getMaskedString(password, 1, 1), opJson.getDBType().getValue()});
    }
    public static void configureScheduler(boolean useAsScheduler) {
        OPConfJson opJson = OPConfJson.getInstance();
        // Enabling records this server as the scheduler server and sets ignore.scheduler to false.
        if (useAsScheduler) {
            opJson.setSchedulerServerId(opJson.getServerId());
            Util.updateKeyValuePair(OPConstants.SYS_PROP, "ignore.scheduler", "false");
            LOGGER.log(Level.INFO, "Configured this server to be used for scheduler operations : {0}", opJson.getSchedulerServerInfo());
        } else {
            Util.updateKeyValuePair(OPConstants.SYS_PROP, "ignore.scheduler", "true");
            LOGGER.log(Level.INFO, "Disabled Schedule Engine");
            // When disabling, the scheduler server id is cleared to 0 only if this server was the
            // scheduler; otherwise the id set by another server is kept.
            if (opJson.isSchedulerServer()) {
                opJson.setSchedulerServerId(0);
                LOGGER.log(Level.INFO, "Removed this server to be used for Scheduler operations : {0}", opJson.getInstanceInfo());
            } else {
                LOGGER.log(Level.INFO, "Ignored Scheduler service in : {0}", opJson.getInstanceInfo());
            }
        }
    }
    /**
     * Returns true when ignore.scheduler is absent, unreadable, or anything other than "true" in
     * any case; e.g. "TRUE" disables, and an IOException enables.
     */
    public static boolean isScheduleEngineEnabled() {
        String prop = null;
        try {
            prop = Util.readPropertiesFile(OPConstants.SYS_PROP).getProperty("ignore.scheduler");
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception while checking if schedule engine is enabled :: ", e);
        }
        return prop == null || !Boolean.parseBoolean(prop);
    }

    public static String getPropFromDBParams(String key) throws IOException {
        Properties dbParams = Util.readPropertiesFile(OPConstants.DB_PARAMS_CONF);
        switch (key) {
            case "username":
                return dbParams.getProperty("username");
            case "password":
                return dbParams.getProperty("password");
            case "port":
                String url = dbParams.getProperty("url");
                return url.substring(url.lastIndexOf(":") + 1, url.lastIndexOf("/"));
            // Keys other than username, password and port give null.
            default:
                return null;
        }
    }

    private static void updateCreatorUrl(String url) throws IOException {
        String urlWithoutProtocol = url.replace("https://", "");
        String host = Util.getHostFromURL(url, false);
        String port = Util.getPortFromURL(url);
        Util.updateKeyValuePair(OPConstants.ZC_PROPERTIES, "creatorservername", urlWithoutProtocol);
        Util.updateKeyValuePair(OPConstants.ZC_PROPERTIES, "creatorexportserver", urlWithoutProtocol);
        Util.updateKeyValuePair(OPConstants.ZC_PROPERTIES, "integrationSheet2AppUrl", urlWithoutProtocol);
        Util.updateKeyValuePair(OPConstants.CONF_PROPS, "sheet2app.creator.internal.domain", urlWithoutProtocol);
        Util.updateKeyValuePair(OPConstants.ZC_PROPERTIES, "creatorappdomainprefix", urlWithoutProtocol);
        Util.updateKeyValuePair(OPConstants.ZC_PROPERTIES, "creatordomains", host);
        Util.updateKeyValuePair(OPConstants.ZC_PROPERTIES, "cnameVerificationDomainName", host);
        Util.updateKeyValuePair(OPConstants.ZC_PROPERTIES, "creatorliveserver", urlWithoutProtocol);
        Util.updateKeyValuePair(OPConstants.ZC_PROPERTIES, "creatorpublicserverprefix", urlWithoutProtocol);
        Util.updateKeyValuePair(OPConstants.ZC_PROPERTIES, "creatorlivepublicserverprefix", urlWithoutProtocol);
        Util.updatePropInXMLFile(OPConstants.OAUTH_XML, "IAMOAuthClient", "CLIENT_DOMAIN", "System", "HOME_PAGE_URL", url);
        Util.updatePropInXMLFile(OPConstants.APP_ACCOUNT_XML, "IAMApp", "APP_NAME", "ZohoCreator", "DEFAULT_SUB_DOMAIN", url);
        // keep it empty if port is null
        Util.updateKeyValuePair(OPConstants.CONF_PROPS, "creator.static.use.serverport", port == null ? "" : port);
        // need to set only the creator url
        Map iamConfMap = Util.readConfYamlFile(OPConstants.OP_CONF_YAML);
        Map zcMap = (Map) iamConfMap.get("zohocreator");
        zcMap.put("url", url);
        Util.writeIntoConfYamlFile(iamConfMap, OPConstants.OP_CONF_YAML);
    }

    private static void updateIAMUrl(String url, boolean isRootIAM) throws IOException {
        // for all IAMS url contains /iam, but not for root IAM
        String urlWithContext;
        // The only caller here passes false, so the URL written to the YAML and security files
        // gets "/iam" appended, e.g. base + "/iam".
        if(isRootIAM) {
            urlWithContext = url;
        } else {
            urlWithContext = url+"/iam";
        }
        // For AAA server IAM url it should contains context like /iam
        Map iamConfMap = Util.readConfYamlFile(OPConstants.OP_CONF_YAML);
        Map aaaServerMap = (Map) iamConfMap.get(OPConstants.IAMServices.AAA_SERVER.getOPConfServiceName());
        Map sysConfMap = (Map) aaaServerMap.get("system.configurations");
        aaaServerMap.put("url", urlWithContext);
        sysConfMap.put("iam.server.url", urlWithContext);
        // The trusted domain pattern is the host of the bare URL, not of the one with the context.
        sysConfMap.put("trusted.domain.pattern", Util.getHostFromURL(url, false));
        sysConfMap.put("contacts.server.url", urlWithContext);
        Util.writeIntoConfYamlFile(iamConfMap, OPConstants.OP_CONF_YAML);
        // api.domain receives the URL without the /iam context.
        Util.updatePropInXMLFile(OPConstants.APP_ACCOUNT_XML, "IAMAppConfiguration", "config_name", "api.domain", "config_value", url);
        updateIAMInternalURLInSecurityXml(urlWithContext);
    }

    /**
     * Update the internal IAM server URL in the security properties XML files.
     *
     * @param url input url
     */
    public static void updateIAMInternalURLInSecurityXml(String url) {
        
        // When this installation is the IAM server, the given url is replaced by a localhost URL
        // on this instance's port, so internal calls stay on this machine.
        if(OPConfJson.getInstance().isIAMServer()) {
            url = Util.getIAMUrl(true, "localhost", true, false, OPConfJson.getInstance().getInstancePort());
        }
        // The same property is set in all three security XML files.
        Util.updatePropInXMLFile(OPConstants.CREATOR_SECURITY_PROPERTIES_XML, "property", "name", "com.adventnet.iam.internal.server", "value", url);
        Util.updatePropInXMLFile(OPConstants.IAM_SECURITY_PROPERTIES_XML, "property", "name", "com.adventnet.iam.internal.server", "value", url);
        Util.updatePropInXMLFile(OPConstants.IAM_PORTAL_SECURITY_PROPERTIES_XML, "property", "name", "com.adventnet.iam.internal.server", "value", url);
    }

    private static void updateDBParamsConf(OPConstants.DBType dbType, String user, String pass, String host, String port) {
        String patternPrefix = "^(";
        // Together with the prefix, this makes a whole-line pattern, so "username = old" is
        // rewritten as "username=new".
        String patternSuffix = "\\s*=\\s*)(.*)$";
        Util.findAndReplaceInFile(OPConstants.DB_PARAMS_CONF, patternPrefix + "drivername" + patternSuffix, "drivername=" + dbType.getDriverName());
        Util.findAndReplaceInFile(OPConstants.DB_PARAMS_CONF, patternPrefix + "username" + patternSuffix, "username=" + user);
        Util.findAndReplaceInFile(OPConstants.DB_PARAMS_CONF, patternPrefix + "password" + patternSuffix, "password=" + pass);
        Util.findAndReplaceInFile(OPConstants.DB_PARAMS_CONF, patternPrefix + "url" + patternSuffix, "url=" + dbType.getJdbcURL(host, port));
        // The exceptionsorterclassname line is replaced with an empty string.
        Util.findAndReplaceInFile(OPConstants.DB_PARAMS_CONF, patternPrefix + "exceptionsorterclassname" + patternSuffix, "");
        LOGGER.log(Level.INFO, "Updated DB Conf File");
    }

    /**
     * Existing StartDBServer, DSAdapter and DBName entries are updated in place, and any that are
     * missing are appended; DSAdapter and DBName both receive dbType.
     */
    private static void updateDBConfInProductConfigXML(boolean startDB, String dbType) throws Exception {
        Document doc = Util.readXMLFile(OPConstants.PRODUCT_CONFIG_XML);
        // Marks the document standalone before it is written back.
        doc.setXmlStandalone(true); 
        NodeList nodeList= doc.getElementsByTagName("configuration");
        boolean startDBServerExists = false, dSAdapterExists = false, dBNameExists = false;
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element configuration = (Element) nodeList.item(i);
            String configurationName = configuration.getAttribute("name");
            switch (configurationName) {
                case "StartDBServer":
                    startDBServerExists = true;
                    configuration.setAttribute("value", String.valueOf(startDB));
                    break;
                case "DSAdapter":
                    dSAdapterExists = true;
                    configuration.setAttribute("value", dbType);
                    break;
                case "DBName":
                    dBNameExists = true;
                    configuration.setAttribute("value", dbType);
                    break;
            }
        }
        if(!startDBServerExists){
            appendConfigurationElement(doc, "StartDBServer", String.valueOf(startDB));
        }
        if(!dSAdapterExists){
            appendConfigurationElement(doc, "DSAdapter", dbType);
        }
        if(!dBNameExists){
            appendConfigurationElement(doc, "DBName", dbType);
        }
        Util.writeIntoXMLFile(doc, OPConstants.PRODUCT_CONFIG_XML);
        LOGGER.log(Level.INFO, "Updated Product Conf with StartDBServer:{0}, DSAdapter:{1}", new Object[]{String.valueOf(startDB), dbType});
    }
    /**
     * Adds to the first extended-configurations element, so the product config XML must contain at
     * least one.
     */
    private static void appendConfigurationElement(Document doc, String name, String value) {
        Element element = doc.createElement( "configuration" );
        element.setAttribute("name", name);
        element.setAttribute("value", value);
        doc.getElementsByTagName("extended-configurations").item(0).appendChild(element);
    }
    /**
     * Accepts remote connections to DB in pg_hba.conf and set up listen
     * addresses in postgresql.conf
     *
     * @param listOfRemoteIPs Comma separated list of IPs of other app servers
     * (if exists)
     * @throws Exception
     */
    private static void acceptRemoteCon(String listOfRemoteIPs) throws Exception {
        String template = "host    CreatorDB             creator              {0}                       md5\n";
        StringBuilder content;
        // With no IPs, two rules allow any IPv4 and any IPv6 client; otherwise there is one /32
        // rule per comma-separated entry, e.g. two entries give two lines.
        if (listOfRemoteIPs == null || listOfRemoteIPs.isEmpty()) {
            content = new StringBuilder(MessageFormat.format(template, "0.0.0.0/0") + MessageFormat.format(template, "::/0"));
        } else {
            content = new StringBuilder();
            String[] serversIPs = listOfRemoteIPs.split(",");
            for (String ip : serversIPs) {
                // Entries are not trimmed, so any spaces after commas stay in the rule.
                ip = ip + "/32";
                content.append(MessageFormat.format(template, ip));
            }
        }
        Path pghbaPath = Paths.get(OPConstants.PG_HBA_CONF);
        boolean isRemoteConnAccepted = false;
        // The append is skipped when a line already allows all IPv4 clients for this database and
        // user.
        String regex = "host(\\s*)CreatorDB(\\s*)creator(\\s*)0.0.0.0\\/0(\\s*)md5";
        List<String> allLines = Files.readAllLines(pghbaPath);
        for (String str : allLines) {
            if (str.matches(regex)) {
                isRemoteConnAccepted = true;
                break;
            }
        }
        // The pg_hba append and the listen_addresses change happen together, so a repeated call
        // does not add duplicate rules.
        if (!isRemoteConnAccepted) {
            Files.write(pghbaPath, content.toString().getBytes(), StandardOpenOption.APPEND);
            Properties postgresProp = Util.readPropertiesFile(OPConstants.PG_CONF);
            // An existing listen_addresses key is rewritten in place; otherwise the setting is
            // appended to the end of the file.
            if (postgresProp.get("listen_addresses") != null) {
                Util.updateConf(OPConstants.PG_CONF, "listen_addresses", "'*'");
            } else {
                String listenAddress = "listen_addresses = '*'";
                Files.write(Paths.get(OPConstants.PG_CONF), listenAddress.getBytes(), StandardOpenOption.APPEND);
            }
        }
        LOGGER.log(Level.INFO, "Accepting remote connection for Database in server {0}", OPConstants.SERVER_HOME);
    }
}
