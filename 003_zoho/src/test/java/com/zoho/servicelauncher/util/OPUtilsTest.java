/*
 * Tests that OPUtils setters reach the server's config files and the saved CreatorOPConf.json,
 * each test calling an OPUtils method and then reading the result back from disk through
 * Util.readPropertiesFile, TestHome.xpath or the parsed JSON. All tests share one copied home, set
 * once per class, and the single OPConfJson.getInstance() object, so settings made by one test
 * stay in place for the others. OPConfJson.save() has to run before the JSON file is read, since
 * the configure calls alone are not asserted to write it.
 */
package com.zoho.servicelauncher.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OPUtilsTest {

    /**
     * Set once in copyHome and shared by every test of the class; needed to find
     * CreatorOPConf.json through getCreatorOpConfPath.
     */
    static String home;

    @BeforeAll
    static void copyHome() throws Exception {
        // Replaces target/OPUtilsTest with a fresh copy of the test home and points server.home at
        // it, before any OPUtils call reads paths.
        home = TestHome.copy("OPUtilsTest");
    }

    @Test
    void dbTypeIsFoundByItsLowerCaseName() {
        // The lower-case name "mssql" resolves to the same handler as MSSQL, while the upper-case
        // "PGSQL" is rejected with IllegalArgumentException.
        assertSame(OPConstants.DBType.getDBType("mssql").getHandler(), OPConstants.DBType.MSSQL.getHandler());
        assertThrows(IllegalArgumentException.class, () -> OPConstants.DBType.getDBType("PGSQL"));
    }

    @Test
    void instanceInfoStorageAndVersionReachFilesAndSavedJson() throws Exception {
        // Host, port and home are expected to be joined with '#' into the allServers entry "1",
        // for example "creator.example.test#9443#" followed by the home path.
        OPUtils.configureInstanceInfo("creator.example.test", "9443", home);
        OPUtils.configureFileStorageDirectory("/data/store/");
        OPUtils.configureProductVersion();
        // Writes the in-memory OPConfJson to disk; without it the JSON assertions below would read
        // the copied file unchanged.
        OPConfJson.getInstance().save();

        assertEquals("9443", TestHome.xpath(OPConstants.SERVER_XML, "//Connector[@SSLEnabled='true']/@port"));
        assertEquals("9443", Util.readPropertiesFile(OPConstants.INSTALL_TXT).getProperty("creator.https.port"));
        // The trailing slash of "/data/store/" does not double up: zcfsFilePath gets
        // "/data/store/zcfs", and fileStorageDir below keeps "/data/store" with the slash dropped.
        assertEquals("/data/store/zcfs", Util.readPropertiesFile(OPConstants.ZC_PROPERTIES).getProperty("zcfsFilePath"));
        JSONObject json = new JSONObject(TestHome.read(OPConstants.getCreatorOpConfPath(home)));
        assertEquals("creator.example.test#9443#" + home, json.getJSONObject("allServers").getString("1"));
        assertEquals("/data/store", json.getJSONObject("serverInfo").getString("fileStorageDir"));
        assertEquals("6.1.2", json.getString("productVersion"));
    }

    @Test
    void creatorUrlReachesPropertiesXmlsAndYaml() throws Exception {
        // One URL is split several ways: host and port "apps.example.test:9443" for the server
        // name and CDN domain, host alone for creatordomains, port alone for the static server
        // port, and the full URL in the two XML files and the YAML.
        OPUtils.configureCreatorUrl("https://apps.example.test:9443");

        Properties zc = Util.readPropertiesFile(OPConstants.ZC_PROPERTIES);
        assertEquals("apps.example.test:9443", zc.getProperty("creatorservername"));
        assertEquals("apps.example.test", zc.getProperty("creatordomains"));
        assertEquals("apps.example.test:9443", zc.getProperty("stratusCDNDomain"));
        Properties conf = Util.readPropertiesFile(OPConstants.CONF_PROPS);
        assertEquals("9443", conf.getProperty("creator.static.use.serverport"));
        assertEquals("apps.example.test:9443", conf.getProperty("sheet2app.creator.internal.domain"));
        assertEquals("https://apps.example.test:9443", TestHome.xpath(OPConstants.OAUTH_XML, "//IAMOAuthClient[@CLIENT_DOMAIN='System']/@HOME_PAGE_URL"));
        assertEquals("https://apps.example.test:9443", TestHome.xpath(OPConstants.APP_ACCOUNT_XML, "//IAMApp[@APP_NAME='ZohoCreator']/@DEFAULT_SUB_DOMAIN"));
        // The YAML is read as a raw Map, so the zohocreator section is cast before its url key is
        // looked up.
        assertEquals("https://apps.example.test:9443", ((Map) Util.readConfYamlFile(OPConstants.OP_CONF_YAML).get("zohocreator")).get("url"));
    }

    @Test
    void iamUrlLosesItsContextAndTheIamServerCallsItselfOnLocalhost() throws Exception {
        // The given URL carries the "/iam" context; the stored IAM URL and api.domain drop it,
        // while the YAML aaaserver url keeps it.
        OPUtils.configureIAMUrl("https://iam.example.test/iam");

        assertEquals("https://iam.example.test", OPConfJson.getInstance().getIAMUrl());
        Map aaa = (Map) Util.readConfYamlFile(OPConstants.OP_CONF_YAML).get("aaaserver");
        assertEquals("https://iam.example.test/iam", aaa.get("url"));
        // Only the host name is expected as the trusted domain pattern, without scheme or context.
        assertEquals("iam.example.test", ((Map) aaa.get("system.configurations")).get("trusted.domain.pattern"));
        assertEquals("https://iam.example.test", TestHome.xpath(OPConstants.APP_ACCOUNT_XML, "//IAMAppConfiguration[@config_name='api.domain']/@config_value"));
        // The internal server URL is built on localhost with the instance port held by OPConfJson,
        // not on the IAM host given above.
        String internal = "https://localhost:" + OPConfJson.getInstance().getInstancePort() + "/iam";
        // The same internal-server property is expected in all three security properties files.
        for (String file : new String[]{OPConstants.CREATOR_SECURITY_PROPERTIES_XML, OPConstants.IAM_SECURITY_PROPERTIES_XML, OPConstants.IAM_PORTAL_SECURITY_PROPERTIES_XML}) {
            assertEquals(internal, TestHome.xpath(file, "//property[@name='com.adventnet.iam.internal.server']/@value"));
        }
    }

    @Test
    void redisCacheAndServerSettings() throws Exception {
        OPUtils.configureCache(OPConstants.CacheType.REDIS);
        // Host, port, two nulls and true; the final true shows up as redis-ssl and sslEnabled, and
        // the null password leaves redis-password out of configuration.properties.
        OPUtils.configureRedis("localhost", 6379, null, null, true);
        OPConfJson.getInstance().save();

        // With REDIS, forms gets fg_redis, apps gets redis with custom="true", and users stays on
        // db.
        assertEquals("fg_redis", TestHome.xpath(OPConstants.CACHE_CONF_XML, "//cache[@name='forms']/@invalidation-policy"));
        assertEquals("redis", TestHome.xpath(OPConstants.CACHE_CONF_XML, "//cache[@name='apps']/@invalidation-policy"));
        assertEquals("true", TestHome.xpath(OPConstants.CACHE_CONF_XML, "//cache[@name='apps']/@custom"));
        assertEquals("db", TestHome.xpath(OPConstants.CACHE_CONF_XML, "//cache[@name='users']/@invalidation-policy"));
        // XPath string evaluation of a missing attribute gives an empty string, so this asserts
        // that users has no custom attribute.
        assertEquals("", TestHome.xpath(OPConstants.CACHE_CONF_XML, "//cache[@name='users']/@custom"));
        assertEquals("true", Util.readPropertiesFile(OPConstants.ZCL_SHARDS_PROPERTIES).getProperty("load.shards"));
        assertEquals(OPConstants.REDIS_CACHE_FACTORY, Util.readPropertiesFile(OPConstants.ZC_PROPERTIES).getProperty("cacheFactory"));
        Properties conf = Util.readPropertiesFile(OPConstants.CONF_PROPS);
        assertEquals("true", conf.getProperty("redis-ssl"));
        assertEquals("6379", conf.getProperty("redis-port"));
        assertNull(conf.getProperty("redis-password"));
        JSONObject json = new JSONObject(TestHome.read(OPConstants.getCreatorOpConfPath(home)));
        assertTrue(json.getJSONObject("redisConf").getBoolean("sslEnabled"));
        assertEquals("redis", json.getString("cacheType"));

        // Undoes the Redis server settings: redis-server is removed from configuration.properties
        // and OPConfJson no longer reports Redis as configured.
        OPUtils.clearRedisServerConfiguration();
        assertNull(Util.readPropertiesFile(OPConstants.CONF_PROPS).getProperty("redis-server"));
        assertFalse(OPConfJson.getInstance().redisConfigured());
    }

    @Test
    void schedulerOffOnTheSchedulerServerClearsItsId() {
        // Switching the scheduler off both disables the engine and clears the scheduler server
        // setting; switching it on marks this instance as the scheduler server.
        OPUtils.configureScheduler(false);
        assertFalse(OPUtils.isScheduleEngineEnabled());
        assertFalse(OPConfJson.getInstance().isSchedulerServerConfigured());

        OPUtils.configureScheduler(true);
        assertTrue(OPUtils.isScheduleEngineEnabled());
        assertTrue(OPConfJson.getInstance().isSchedulerServer());
    }
}
