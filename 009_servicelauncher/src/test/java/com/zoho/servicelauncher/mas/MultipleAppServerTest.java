/*
 * Runs MultipleAppServer, and the Starter with OPUtilityService, through TestHome.run against
 * fresh temporary homes. Each run's result is judged from its exit code, its output,
 * CreatorOPConf.json, the conf files and the share directory. Each test gets its own @TempDir.
 * firstServer gives the common start: a new home turned into a non-standalone multiple-app-server
 * that stores to a share. A real redis-server is started once for the class on a free loopback
 * port with password "good", so the cache test can see a failed login and then a successful one. A
 * refusal shows as exit code 1 with the conf file left byte-for-byte the same.
 */
package com.zoho.servicelauncher.mas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.servicelauncher.TestHome;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultipleAppServerTest {

    static final String MAS = "com.zoho.servicelauncher.mas.MultipleAppServer";
    /**
     * Running the Starter with OPUtilityService is what puts the first server's CreatorOPConf.json
     * and MasterKey onto the share in these tests.
     */
    static final String STARTER = "com.adventnet.mfw.Starter";
    static int redisPort;
    static Process redis;

    @TempDir
    Path tmp;

    @BeforeAll
    static void startRedis() throws Exception {
        redisPort = TestHome.freePort();
        // Empty --save and --appendonly no keep Redis from writing data files. The password
        // matches the "good" answer used in redisAndCacheItems.
        redis = new ProcessBuilder("redis-server", "--port", "" + redisPort, "--bind", "127.0.0.1", "--requirepass", "good",
                "--save", "", "--appendonly", "no").start();
        // A fixed wait that gives redis-server time to listen before any test connects.
        Thread.sleep(500);
    }

    @AfterAll
    static void stopRedis() {
        redis.destroy();
    }

    /** A home switched to MAS non-standalone before its first cold start, storing to share. */
    TestHome firstServer(Path share) throws Exception {
        // The share must exist before the run, because its path is one of the answers.
        Files.createDirectories(share);
        // The home goes in a "first" subfolder so that a "second" home can sit beside it under the
        // same tmp.
        TestHome h = new TestHome(Files.createDirectories(tmp.resolve("first")));
        return h.run("Y,N,2," + share + ",Y,Y,Y,https://lb.example.test,Y,N,N,Y,N,2,Y,12", MAS);
    }

    @Test
    void coldFirstServer() throws Exception {
        Path share = tmp.resolve("share");
        TestHome h = firstServer(share);
        JSONObject c = h.conf();
        // The exit code is checked after conf() is read, so a failed run still reports its output
        // as the assertion message.
        assertEquals(0, h.exitCode, h.output);
        assertTrue(c.getBoolean("isMultipleAppServer"));
        assertFalse(c.getBoolean("isStandalone"));
        assertEquals(share.toString(), c.getJSONObject("serverInfo").getString("fileStorageDir"));
        assertEquals("https://lb.example.test", c.getJSONObject("hostInfo").getString("iamUrl"));
        assertEquals("db", c.getString("cacheType"));
        // Files are stored under share/zcfs rather than inside the home.
        assertTrue(h.read("conf/appcreator/zohocreator.properties").contains("zcfsFilePath=" + share + "/zcfs"));
        // A non-standalone server keeps both Accounts and Canvas in module.xml.
        assertTrue(h.read("conf/module.xml").contains("Accounts") && h.read("conf/module.xml").contains("Canvas"));
    }

    @Test
    void additionalServerFromPublishedShare() throws Exception {
        Path share = tmp.resolve("share");
        TestHome first = firstServer(share);
        // warm runs before the Starter, and the published shared conf must carry an empty
        // serverInfo.
        first.warm();
        first.run("", STARTER, "com.zoho.servicelauncher.OPUtilityService");
        JSONObject shared = new JSONObject(Files.readString(share.resolve("conf/CreatorOPConf.json")));
        assertEquals(0, shared.getJSONObject("serverInfo").length(), first.output);
        assertTrue(Files.exists(share.resolve("conf/MasterKey")));

        TestHome h = new TestHome(Files.createDirectories(tmp.resolve("second")));
        // A second server joining the published share gets serverId 2. Both ids must then be
        // listed in the shared allServers.
        h.run("Y,Y," + share + ",Y,12", MAS);
        assertEquals(2, h.conf().getJSONObject("serverInfo").getInt("serverId"), h.output);
        shared = new JSONObject(Files.readString(share.resolve("conf/CreatorOPConf.json")));
        assertTrue(shared.getJSONObject("allServers").has("1") && shared.getJSONObject("allServers").has("2"));
        assertEquals("MasterKey", h.read("conf/appcreator/MasterKey"));
        // A joining server drops Accounts from module.xml and sets StartDBServer to false.
        assertFalse(h.read("conf/module.xml").contains("Accounts"));
        assertTrue(h.read("conf/product-config.xml").contains("name=\"StartDBServer\" value=\"false\""));
    }

    @Test
    void oldServerUpgradeCopiesFilesToShare() throws Exception {
        Path share = Files.createDirectories(tmp.resolve("share"));
        // Here the home is warmed before the change, so it plays a server that already holds data.
        // Its zcfs/a.txt, with content "a", must end up on the share.
        TestHome h = new TestHome(tmp);
        h.warm();
        h.run("Y,Y," + share + ",Y,Y,Y,https://lb.example.test,Y,N,Y,2,Y,12", MAS);
        assertEquals("a", Files.readString(share.resolve("zcfs/a.txt")), h.output);
        assertEquals(share.toString(), h.conf().getJSONObject("serverInfo").getString("fileStorageDir"));
        assertTrue(Files.exists(share.resolve("conf/MasterKey")));
    }

    @Test
    void additionalServerWithoutPublishedShareStaysSingle() throws Exception {
        Path share = Files.createDirectories(tmp.resolve("share"));
        // The share exists but nothing was ever published to it. The server stays single, and
        // storage stays inside the home.
        TestHome h = new TestHome(tmp).run("Y,Y," + share + ",Y", MAS);
        assertEquals(0, h.exitCode);
        assertFalse(h.conf().getBoolean("isMultipleAppServer"));
        assertEquals(h.home.toString(), h.conf().getJSONObject("serverInfo").getString("fileStorageDir"));
        assertTrue(h.read("conf/appcreator/zohocreator.properties").contains("zcfsFilePath=" + h.home + "/zcfs"));
    }

    @Test
    void runningServerRefused() throws Exception {
        // Port 0 picks a free port, and the socket holds it open. With install.txt naming that
        // port as the https port, the tool must exit 1 and leave the conf untouched.
        try (ServerSocket s = new ServerSocket(0)) {
            TestHome h = new TestHome(tmp);
            h.write("conf/install.txt", "creator.https.port=" + s.getLocalPort());
            String before = h.read("conf/CreatorOPConf.json");
            assertEquals(1, h.run("Y", MAS).exitCode);
            assertEquals(before, h.read("conf/CreatorOPConf.json"));
        }
    }

    @Test
    void menuItems() throws Exception {
        TestHome h = firstServer(tmp.resolve("share"));
        assertTrue(h.run("1,12", MAS).output.contains("MultipleAppServer - Non Standalone"));
        // Each menu run below starts from the state the previous one left behind.
        h.run("2,https://c2.example.test,Y,12", MAS);
        assertEquals("https://c2.example.test", h.conf().getJSONObject("hostInfo").getString("creatorUrl"));
        assertTrue(h.read("conf/appcreator/zohocreator.properties").contains("creatorservername=c2.example.test"));
        h.run("2,https://c3.example.test,N,Y,https://i3.example.test,12", MAS);
        assertEquals("https://i3.example.test", h.conf().getJSONObject("hostInfo").getString("iamUrl"));
        assertTrue(h.read("conf/onpremise_configurations.yml").contains("url: https://i3.example.test/iam"));
        h.run("3,https://i4.example.test,12", MAS);
        assertTrue(h.read("webapps/iam/WEB-INF/security-properties.xml").contains("https://localhost:8443/iam"));
        h.run("4,Y,https://s.example.test,12", MAS);
        assertTrue(h.read("conf/appcreator/zohocreator.properties").contains("stratusCDNDomain=s.example.test"));
        int port = TestHome.freePort();
        h.run("5,N,h5.example.test,N," + port + ",12", MAS);
        assertTrue(h.read("conf/server.xml").contains("port=\"" + port + "\""));
        // An allServers entry has the form host#port#home, here built from the host and port just
        // entered.
        assertEquals("h5.example.test#" + port + "#" + h.home, h.conf().getJSONObject("allServers").getString("1"));
        // The database password holds $ and a backslash. The file must keep them literally, not
        // treat them as replacement syntax.
        h.run("8,Y,1,db.example.test,5433,u1,p$w\\1,12", MAS);
        assertTrue(h.read("conf/database_params.conf").contains("password=p$w\\1"));
        assertTrue(h.read("conf/database_params.conf").contains("//db.example.test:5433/"));
        assertTrue(h.read("conf/product-config.xml").contains("name=\"StartDBServer\" value=\"false\""));
        Path share2 = Files.createDirectories(tmp.resolve("share2"));
        h.run("9," + share2 + ",Y,12", MAS);
        assertTrue(h.read("conf/appcreator/zohocreator.properties").contains("zcfsFilePath=" + share2 + "/zcfs"));
    }

    @Test
    void redisAndCacheItems() throws Exception {
        TestHome h = firstServer(tmp.resolve("share"));
        String redis = "127.0.0.1," + redisPort + ",default,";
        // The first attempt uses password "bad" and must print "Unable to connect Redis". The
        // repeated attempt with "good" succeeds and switches cacheType to redis.
        h.run("10,Y," + redis + "bad," + redis + "good,12", MAS);
        assertTrue(h.output.contains("Unable to connect Redis"));
        assertEquals("redis", h.conf().getString("cacheType"));
        assertTrue(h.read("conf/configuration.properties").contains("redis-port=" + redisPort));
        assertTrue(h.read("conf/appcreator/cache-conf.xml").contains("fg_redis"));
        assertTrue(h.read("conf/appcreator/zcl-shards.properties").contains("load.shards=true"));
        // Switching back to db must also remove the redis-port line from configuration.properties.
        h.run("7,2,Y,12", MAS);
        assertEquals("db", h.conf().getString("cacheType"));
        assertFalse(h.read("conf/configuration.properties").contains("redis-port"));
    }

    @Test
    void changeModelAndScheduler() throws Exception {
        TestHome h = firstServer(tmp.resolve("share"));
        // Changing to standalone sets both iamServerId and schedulerServerId to 0, writes
        // ignore.scheduler=true and swaps Accounts for appcreator in module.xml.
        h.run("11,1,1,6,Y,12", MAS);
        JSONObject c = h.conf();
        assertTrue(c.getBoolean("isStandalone"));
        assertEquals(0, c.getInt("iamServerId"));
        assertEquals(0, c.getInt("schedulerServerId"));
        assertTrue(h.read("conf/system_properties.conf").contains("ignore.scheduler=true"));
        assertTrue(h.read("conf/module.xml").contains("appcreator"));
        assertFalse(h.read("conf/module.xml").contains("Accounts"));
    }

    @Test
    void reverseSyncPullsShare() throws Exception {
        Path share = tmp.resolve("share");
        TestHome h = firstServer(share);
        h.warm();
        h.run("", STARTER, "com.zoho.servicelauncher.OPUtilityService");
        Path sharedConf = share.resolve("conf/CreatorOPConf.json");
        // The shared file is edited directly, and every occurrence of the load-balancer URL is
        // replaced. The reverse sync must then pull the new creatorUrl into both the conf and
        // zohocreator.properties.
        Files.writeString(sharedConf, Files.readString(sharedConf).replace("https://lb.example.test", "https://pulled.example.test"));
        h.run("11,Y,12", MAS);
        assertEquals("https://pulled.example.test", h.conf().getJSONObject("hostInfo").getString("creatorUrl"), h.output);
        assertTrue(h.read("conf/appcreator/zohocreator.properties").contains("creatorservername=pulled.example.test"));
    }
}
