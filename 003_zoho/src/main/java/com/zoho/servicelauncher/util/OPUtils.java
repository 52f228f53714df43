/*
 * Applies installation settings by writing each value into the shared OPConfJson singleton and
 * into the product's properties, XML and YAML files through Util helpers, then logging the change.
 * Several methods chain. configureCreatorUrl runs updateCreatorUrl and, on a single app server,
 * configureStaticServerUrl. configureIAMUrl runs updateIAMUrl, which ends in
 * updateIAMInternalURLInSecurityXml. configureCache ends in configureFormCache.
 * isScheduleEngineEnabled and getPropFromDBParams read values back from the written files.
 */
package com.zoho.servicelauncher.util;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OPUtils {

    private static final Logger LOGGER = Logger.getLogger(OPUtils.class.getName());

    public static void configureProductVersion(){
        // The version is taken from the update conf XML and stored in the shared config unchanged;
        // nothing is written back to a file here.
        String version = Util.getAttrValueFromXML(OPConstants.UPDATE_CONF_XML, "property", "name", "ProductVersion", "value");
        OPConfJson.getInstance().setProductVersion(version);
        LOGGER.log(Level.INFO, "Updated product version as {0} in CreatorOPConf", new Object[] { version });
    }

    public static void configureFileStorageDirectory(String storageDir){
        // Trailing separators are stripped first so that appending File.separator plus zcfs below
        // does not double the separator, e.g. "/data/" becomes "/data" and zcfsFilePath becomes
        // "/data/zcfs".
        storageDir = Util.removeSuffixSeparatorsInFilePath(storageDir);
        OPConfJson.getInstance().setFileStorageDirectory(storageDir);
        Util.updateKeyValuePair(OPConstants.ZC_PROPERTIES, "zcfsFilePath", storageDir + File.separator + "zcfs");
        LOGGER.log(Level.INFO, "Updated Storage Directory to {0}", new Object[]{storageDir});
    }

    public static void configureInstanceInfo(String host, String port, String dir){
        LOGGER.log(Level.INFO, "Configuring Instance info :: Host:{0} Port:{1} Installation_Dir:{2} ",new Object[]{host, port, dir });
        OPConfJson opJson = OPConfJson.getInstance();
        // Only the port reaches the server XML Connector and install.txt; host and dir are kept
        // only in the shared config through updateInstanceInfo.
        Util.updatePropInXMLFile(OPConstants.SERVER_XML, "Connector", "SSLEnabled", "true", "port", port);
        Util.updateKeyValuePair(OPConstants.INSTALL_TXT, "creator.https.port", port);
        // updateInstanceInfo returns the previous instance info, so the log can show the old and
        // new values side by side.
        String oldInstanceInfo = opJson.updateInstanceInfo(host, port, dir);
        LOGGER.log(Level.INFO, " InstanceInfo Updated :: oldInstanceInfo - {0}, newInstanceInfo - {1}", new Object[]{oldInstanceInfo, opJson.getInstanceInfo()});
    }

    public static void configureCreatorUrl(String url) throws IOException {
        OPConfJson.getInstance().setCreatorUrl(url);
        updateCreatorUrl(url);
        // With multiple app servers the static server URL is left as it is; on a single server it
        // follows the creator URL.
        if(!OPConfJson.getInstance().isMultipleAppServer()) {
            configureStaticServerUrl(url, false);
        }
        LOGGER.log(Level.INFO, "Configured Creator URL:{0}", new Object[]{url});
    }

    public static void configureIAMUrl(String url) throws IOException {
        if(url.endsWith("/iam")){
            url = url.substring(0, url.length()-4);
        }
        OPConfJson.getInstance().setIAMUrl(url);
        updateIAMUrl(url, false);
        LOGGER.log(Level.INFO, "Configured IAM URL:{0}", new Object[]{url});
    }

    public static void updateISCPrivateKey(String iscKey){
        String privateKeyPath = OPConstants.getSecurityPrivateKeyPath(OPConstants.SERVER_HOME);
        Util.updatePropInXMLFile(privateKeyPath, "property", "name", "internalrequest.privatekey", "value", iscKey);
        LOGGER.log(Level.INFO, "Configured ISC key in :{0}", privateKeyPath);
    }

    public static void configureStaticServerUrl(String url, boolean useCreatorUrl) {
        // When useCreatorUrl is true the url argument is ignored and the creator URL already in
        // the shared config is used.
        if(useCreatorUrl){
            url = OPConfJson.getInstance().getCreatorUrl();
        }
        String staticUrl = url.startsWith("https://") ? url.replace("https://","") : url;
        OPConfJson.getInstance().setStaticServerUrl(url);
        Util.updateKeyValuePair(OPConstants.ZC_PROPERTIES, "stratusCDNDomain", staticUrl);
        LOGGER.log(Level.INFO, "Configured Static Server URL:{0}", new Object[]{url});
    }

    public static void configureCache(OPConstants.CacheType cacheType) throws Exception{
        // The type is stored before the XML is edited, and the log below reads it back from the
        // shared config.
        OPConfJson.getInstance().setCacheType(cacheType);

        Document doc = Util.readXMLFile(OPConstants.CACHE_CONF_XML);
        Element elem = doc.getDocumentElement();
        NodeList cacheList = elem.getElementsByTagName("cache");
        int cacheListLength = cacheList.getLength();
        boolean isFGRedis;
        String fineGrainedGranularity = "fine-grained";
        for (int i = 0; i < cacheListLength; i++) {
            Element cache = (Element) cacheList.item(i);
            // Only cache elements marked custom-invalidation="true" are changed; all others keep
            // their existing attributes.
            if(cache.getAttribute("custom-invalidation").equals("true")) {
                // Fine-grained caches under REDIS get the special fg_redis policy. For example,
                // REDIS with granularity "fine-grained" gives fg_redis, while REDIS with any other
                // granularity, or any non-REDIS type, gives cacheType.getValue().
                isFGRedis =  fineGrainedGranularity.equals(cache.getAttribute("granularity")) && cacheType == OPConstants.CacheType.REDIS;
                cache.setAttribute("invalidation-policy", isFGRedis ? "fg_redis" : cacheType.getValue());
                cache.setAttribute("custom", "true");
            }
        }

        // The whole edited document is written back once, after every matching element has been
        // updated.
        Util.writeIntoXMLFile(doc, OPConstants.CACHE_CONF_XML);

        LOGGER.log(Level.INFO,"Cache configuration changed to {0} in cache-conf.xml",new Object[]{OPConfJson.getInstance().getCacheType().getValue()});

        // Form cache is switched on only for REDIS and off for every other cache type.
        configureFormCache(cacheType == OPConstants.CacheType.REDIS);
    }

    /**
     * Host is reset to an empty string and port to 0 in the shared config, and both keys are
     * removed from the conf properties file.
     */
    public static void clearRedisServerConfiguration(){
        OPConfJson.getInstance().setRedisHostName("");
        OPConfJson.getInstance().setRedisPort(0);
        Util.removeKey(OPConstants.CONF_PROPS, "redis-server");
        Util.removeKey(OPConstants.CONF_PROPS, "redis-port");
        LOGGER.log(Level.INFO, "Redis Disabled");
    }

    public static void configureFormCache(boolean enable){
        // A single flag drives two files: the cache factory class in ZC properties and load.shards
        // ("true" or "false") in the shard properties.
        Util.updateKeyValuePair(OPConstants.ZC_PROPERTIES, "cacheFactory", (enable) ? "com.zoho.creator.edc.CloudCacheFactory" : "com.zoho.creator.cache.OnPremiseCacheFactory");
        Util.updateKeyValuePair(OPConstants.ZCL_SHARDS_PROPERTIES, "load.shards", String.valueOf(enable));
        LOGGER.log(Level.INFO, "Cache configuration update :: Form Cache :: enabled={0}",new Object[]{enable});
    }

    public static void configureRedis(String serverIP, int port, String username, String password, boolean sslEnabled) {
        OPConfJson.getInstance().setRedisHostName(serverIP);
        OPConfJson.getInstance().setRedisPort(port);
        OPConfJson.getInstance().setRedisSslEnabled(sslEnabled);
        Util.updateKeyValuePair(OPConstants.CONF_PROPS, "redis-server", serverIP);
        Util.updateKeyValuePair(OPConstants.CONF_PROPS, "redis-port", String.valueOf(port));
        Util.updateKeyValuePair(OPConstants.CONF_PROPS, "redis-ssl", String.valueOf(sslEnabled));

        // Credentials are stored only when both username and password are non-null; otherwise any
        // previously stored credentials stay as they were.
        if(password != null && username != null) {
            OPConfJson.getInstance().setRedisPassword(password);
            Util.updateKeyValuePair(OPConstants.CONF_PROPS, "redis-password", password);
            OPConfJson.getInstance().setRedisUserName(username);
            Util.updateKeyValuePair(OPConstants.CONF_PROPS, "redis-username", username);
        }
        LOGGER.log(Level.INFO, "Updated redis host configuration to Host:{0}, Port:{1}",
                new Object[]{serverIP, port});
    }

    /**
     * serverId 0 denotes an external database, and a serverId equal to this server's own id
     * denotes the database bundled with this installation.
     */
    public static void configureDB(int serverId, String host, String port, String username, String password, OPConstants.DBType dbType,String remoteIPs) throws Exception{
        OPConfJson opJson = OPConfJson.getInstance();
        // The old type is read before setDBType overwrites it, because the comparison below
        // chooses between switching handlers and updating in place.
        OPConstants.DBType oldDBType = opJson.getDBType();
        boolean isExternal = (serverId == 0);
        boolean useThisInstallationPgsql = (serverId == opJson.getServerId());
        opJson.setDBServerId(serverId);
        opJson.setDBHost(host);
        opJson.setDBPort(port);
        opJson.setDBUserName(username);
        opJson.setDBPassword(password);
        opJson.setDBType(dbType);

        // startDBbyMickey ends up true only when the database is on this installation; both the
        // external case and another server's database leave it false.
        boolean startDBbyMickey = false;
        
        if(isExternal){
            startDBbyMickey = false;
        }
        else if(useThisInstallationPgsql){
            startDBbyMickey = true;
        }
        else{
            startDBbyMickey = false;
        }
        // The new type's handler writes connection params and product conf before any revert or
        // configure step, using the DB name already held in the shared config.
        dbType.getHandler().updateDBParamsConf(host, port, OPConfJson.getInstance().getDBName(), username, password);
        dbType.getHandler().updateProductConf(startDBbyMickey);

        // On a type change the old handler reverts its setup and the new one configures from
        // scratch; with the same type only update() runs.
        if(oldDBType != opJson.getDBType()) {
            oldDBType.getHandler().revert();
            opJson.getDBType().getHandler().configure();
        }
        else {
            opJson.getDBType().getHandler().update();
        }
        // The password is logged only through Util.getMaskedString, never in plain form.
        LOGGER.log(Level.INFO, "Updated DB configurations host/IP:{0} port:{1} username:{2} password:{3} dbType:{4}",
                new Object[]{host, port, username, Util.getMaskedString(password, 1, 1), opJson.getDBType().getValue()});
    }

    public static void configureScheduler(boolean useAsScheduler){
        OPConfJson opJson = OPConfJson.getInstance();
        // This server's own id becomes the scheduler id, and ignore.scheduler is written as false.
        if(useAsScheduler){
            opJson.setSchedulerServerId(opJson.getServerId());
            Util.updateKeyValuePair(OPConstants.SYS_PROP, "ignore.scheduler", "false");
            LOGGER.log(Level.INFO, "Configured this server to be used for scheduler operations : {0}", new Object[]{opJson.getSchedulerServerInfo()});
        }
        else {
            Util.updateKeyValuePair(OPConstants.SYS_PROP, "ignore.scheduler", "true");
            LOGGER.log(Level.INFO, "Disabled Schedule Engine");
            // The scheduler id is cleared to 0 only if this server currently holds it; when
            // another server is the scheduler, its assignment is kept.
            if(opJson.isSchedulerServer()) {
                opJson.setSchedulerServerId(0);
                LOGGER.log(Level.INFO, "Removed this server to be used for Scheduler operations : {0}", new Object[]{opJson.getInstanceInfo()});
            }
            else {
                LOGGER.log(Level.INFO, "Ignored Scheduler service in : {0}", new Object[]{opJson.getInstanceInfo()});
            }
        }
    }

    public static boolean isScheduleEngineEnabled(){
        String prop = null;
        try {
            prop = Util.readPropertiesFile(OPConstants.SYS_PROP).getProperty("ignore.scheduler");
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE,"Exception while checking if schedule engine is enabled :: ",e);
        }
        // The engine counts as enabled when the key is missing, when the file read failed (prop
        // stays null), or when the value is not "true" ignoring case. For example, "TRUE" disables
        // it and "yes" enables it.
        return prop == null || !Boolean.parseBoolean(prop);
    }

    public static String getPropFromDBParams(String key) throws IOException{
        Properties dbParams = Util.readPropertiesFile(OPConstants.DB_PARAMS_CONF);
        // Only "port", "username" and "password" are recognised; any other key falls through to
        // null.
        switch (key){
            case "port":
                String url = dbParams.getProperty("url");
                return url.substring(url.lastIndexOf(":") + 1, url.lastIndexOf("/"));
            case "username":
                return dbParams.getProperty("username");
            case "password":
                return dbParams.getProperty("password");
        }
        return null;
    }

    private static void updateCreatorUrl(String url) throws IOException {
        // Only an https scheme is removed; the port stays, so every server-name key gets values
        // like "host:8443".
        String urlWithoutProtocol = url.replace("https://", "");
        String host = Util.getHostFromURL(url, false);
        String port = Util.getPortFromURL(url);

        Util.updateKeyValuePair(OPConstants.ZC_PROPERTIES, "creatorservername", urlWithoutProtocol);
        Util.updateKeyValuePair(OPConstants.ZC_PROPERTIES, "creatorexportserver", urlWithoutProtocol);
        Util.updateKeyValuePair(OPConstants.CONF_PROPS, "sheet2app.creator.internal.domain", urlWithoutProtocol);
        Util.updateKeyValuePair(OPConstants.ZC_PROPERTIES, "creatorappdomainprefix", urlWithoutProtocol);
        Util.updateKeyValuePair(OPConstants.ZC_PROPERTIES, "creatordomains", host);
        Util.updateKeyValuePair(OPConstants.ZC_PROPERTIES, "cnameVerificationDomainName", host);
        Util.updateKeyValuePair(OPConstants.ZC_PROPERTIES, "creatorliveserver", urlWithoutProtocol);
        Util.updateKeyValuePair(OPConstants.ZC_PROPERTIES, "creatorpublicserverprefix", urlWithoutProtocol);
        Util.updateKeyValuePair(OPConstants.ZC_PROPERTIES, "creatorlivepublicserverprefix", urlWithoutProtocol);
        Util.updatePropInXMLFile(OPConstants.OAUTH_XML, "IAMOAuthClient", "CLIENT_DOMAIN", "System", "HOME_PAGE_URL", url);
        Util.updatePropInXMLFile(OPConstants.APP_ACCOUNT_XML, "IAMApp", "APP_NAME", "ZohoCreator", "DEFAULT_SUB_DOMAIN", url);
        // An empty string is written when the URL carries no explicit port.
        Util.updateKeyValuePair(OPConstants.CONF_PROPS, "creator.static.use.serverport", port == null ? "" : port);

        // The YAML must already hold a zohocreator mapping; only its url entry is replaced before
        // the whole file is written back.
        Map iamConfMap = Util.readConfYamlFile(OPConstants.OP_CONF_YAML);
        Map zcMap = (Map)iamConfMap.get("zohocreator");
        zcMap.put("url", url);
        Util.writeIntoConfYamlFile(iamConfMap, OPConstants.OP_CONF_YAML);
    }

    private static void updateIAMUrl(String url, boolean isRootIAM) throws IOException {
        String urlWithContext;
        // configureIAMUrl always passes false here, so the "/iam" context is appended for the
        // server URL entries.
        if(isRootIAM){
            urlWithContext = url;
        } else {
            urlWithContext = url + "/iam";
        }

        Map iamConfMap = Util.readConfYamlFile(OPConstants.OP_CONF_YAML);
        Map aaaServerMap = (Map)iamConfMap.get(OPConstants.IAMServices.AAA_SERVER.getOPConfServiceName());
        Map sysConfMap = (Map)aaaServerMap.get("system.configurations");
        aaaServerMap.put("url", urlWithContext);
        sysConfMap.put("iam.server.url", urlWithContext);
        // The trusted domain pattern uses only the host of the URL without context, unlike the
        // three URL entries around it.
        sysConfMap.put("trusted.domain.pattern", Util.getHostFromURL(url, false));
        sysConfMap.put("contacts.server.url", urlWithContext);
        Util.writeIntoConfYamlFile(iamConfMap, OPConstants.OP_CONF_YAML);

        Util.updatePropInXMLFile(OPConstants.APP_ACCOUNT_XML, "IAMAppConfiguration", "config_name", "api.domain", "config_value", url);
        updateIAMInternalURLInSecurityXml(urlWithContext);
    }

    public static void updateIAMInternalURLInSecurityXml(String url){
        // When this server is the IAM server, the passed URL is replaced by a localhost URL on
        // this instance's port, and that same value goes into all three security XML files.
        if(OPConfJson.getInstance().isIAMServer()){
            url = Util.getIAMUrl(true, "localhost", true, false, OPConfJson.getInstance().getInstancePort());
        }
        Util.updatePropInXMLFile(OPConstants.CREATOR_SECURITY_PROPERTIES_XML, "property", "name", "com.adventnet.iam.internal.server", "value", url);
        Util.updatePropInXMLFile(OPConstants.IAM_SECURITY_PROPERTIES_XML, "property", "name", "com.adventnet.iam.internal.server", "value", url);
        Util.updatePropInXMLFile(OPConstants.IAM_PORTAL_SECURITY_PROPERTIES_XML, "property", "name", "com.adventnet.iam.internal.server", "value", url);
    }
}
