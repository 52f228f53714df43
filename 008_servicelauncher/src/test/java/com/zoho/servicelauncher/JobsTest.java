/*
 * Exercises the service launcher's command-line jobs end to end in child JVMs. Each test copies
 * the resource home into a JUnit temp folder with home(), starts a JVM through start() or run()
 * with the test's own class path and -Dserver.home, and then inspects the files the job left
 * behind. Child output goes to run.log in that home, and a recording checkSite.sh writes
 * checkSite.log so launched() can see where the site check ran and with what arguments. Several
 * homes can be started together and awaited later with exit(). rebranded() prepares the home that
 * the hostname and port jobs work on.
 */
package com.zoho.servicelauncher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/**
 * Runs each job of 008 in a child JVM on a copy of src/test/resources/home, from its bin folder.
 */
class JobsTest {
    /**
     * bin becomes the child's working directory; the other three folders are where the rebrand
     * test expects the copied logos and sign-in template.
     */
    private static final String[] DIRS = {"bin", "webapps/iam/images", "webapps/iam/v2/components/images",
            "webapps/iamportal/WEB-INF/conf/Accounts/data/system/screen"};
    /**
     * Locales whose IAM resource bundles must all carry the AWS instance id as the password after
     * an AWS cold start.
     */
    private static final String[] LOCALES = {"ar", "de", "en", "es", "fr", "ja", "pt", "zh"};
    /**
     * Main classes for the child: STARTER gets SERVICE as its argument, while REBRAND and PORT are
     * run directly with their job arguments.
     */
    private static final String STARTER = "com.adventnet.mfw.Starter";
    private static final String SERVICE = "com.zoho.servicelauncher.BIService";
    private static final String REBRAND = "com.zoho.servicelauncher.util.RebrandHandler";
    private static final String PORT = "com.zoho.servicelauncher.util.ChangeHostPort";

    /**
     * JUnit gives each test its own folder and deletes it afterwards, so homes never leak between
     * tests.
     */
    @TempDir
    Path tmp;

    /**
     * Builds a fresh home under tmp/name; distinct names let one test keep several homes side by
     * side, as the key and AWS tests do.
     */
    private Path home(String name) throws IOException {
        Path home = tmp.resolve(name);
        FileUtils.copyDirectory(new File("src/test/resources/home"), home.toFile());
        for (String dir : DIRS) {
            Files.createDirectories(home.resolve(dir));
        }
        // A recorder in place of checkSite.sh: it writes its working folder and arguments.
        Path script = home.resolve("bin/checkSite.sh");
        // The script runs from bin, so ../ puts the log in the home root; $PWD records its folder,
        // e.g. <home>/bin, followed by its arguments.
        Files.writeString(script, "#!/bin/sh\necho \"$PWD $*\" > ../checkSite.log\n");
        // Without the execute bit the script could not be run by its path.
        script.toFile().setExecutable(true);
        return home;
    }

    /**
     * Uses the same java binary and class path as the test. Anything in args before the main
     * class, such as -Duser.country=IN, becomes a system property. stdout and stderr are merged
     * into run.log, which the warm-start check reads.
     */
    private Process start(Path home, String... args) throws IOException {
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + home));
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd).directory(home.resolve("bin").toFile()).redirectErrorStream(true)
                .redirectOutput(home.resolve("run.log").toFile()).start();
    }

    /**
     * A child still running after 120 seconds fails the assertion instead of hanging the test;
     * exitValue is only reached once the process has ended.
     */
    private static int exit(Process p) throws InterruptedException {
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), "child JVM did not end");
        return p.exitValue();
    }

    /**
     * Starts and waits in one call, for tests whose runs must not overlap.
     */
    private int run(Path home, String... args) throws Exception {
        return exit(start(home, args));
    }

    /**
     * Loads the file fresh on each call, so every assertion sees it as the child left it.
     */
    private static Properties props(Path file) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file.toFile())) {
            props.load(in);
        }
        return props;
    }

    private static String zc(Path home, String key) throws IOException {
        return props(home.resolve("conf/appcreator/zohocreator.properties")).getProperty(key);
    }

    /**
     * Reads the sign-in hint for one locale, which shows the admin credentials, e.g. "Sign in with
     * admin/admin".
     */
    private static String credentials(Path home, String locale) throws IOException {
        return props(home.resolve("lib/iam/iam/resources/I18NResources_" + locale + ".properties"))
                .getProperty("IAM.NEW.SIGNIN.CREATOR.INFO.CREDENTIALS");
    }

    /**
     * Polls up to 50 times at 100 ms, about 5 seconds, giving the script time to write. If the
     * file never appears, readString throws and the test errors.
     */
    private static String launched(Path home) throws Exception {
        Path log = home.resolve("checkSite.log");
        for (int i = 0; i < 50 && !Files.exists(log); i++) {
            Thread.sleep(100);
        }
        return Files.readString(log);
    }

    /**
     * Runs the rebrand setup job on a new home with user.country=IN, which the rebrand test later
     * finds as countryCode.
     */
    private Path rebranded(String name) throws Exception {
        Path home = home(name);
        assertEquals(0, run(home, "-Duser.country=IN", REBRAND, "setup"));
        return home;
    }

    /**
     * Rewrites every creator.https.port=<digits> entry in install.txt, e.g. 8443 becomes 443; a
     * file without that entry is written back unchanged.
     */
    private static void setInstallPort(Path home, int port) throws IOException {
        Path installTxt = home.resolve("conf/install.txt");
        Files.writeString(installTxt, Files.readString(installTxt).replaceAll("creator.https.port=\\d+", "creator.https.port=" + port));
    }

    /**
     * Asks the OS for an ephemeral port and releases it on return, so the port is only likely to
     * be free when the child binds it.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void coldStartWritesKeysAndRunsCheckSite() throws Exception {
        Path home = home("cold");
        // A cold start must leave a 32-byte MasterKey and a 16-byte MasterIv in conf, with
        // identical copies under conf/appcreator. It must also run checkSite from bin with 0,
        // zc.test, 8443 and the site URL, and keep the default admin/admin hint.
        assertEquals(0, run(home, STARTER, SERVICE));
        byte[] key = Files.readAllBytes(home.resolve("conf/MasterKey"));
        assertEquals(32, key.length);
        assertEquals(16, Files.readAllBytes(home.resolve("conf/MasterIv")).length);
        assertArrayEquals(key, Files.readAllBytes(home.resolve("conf/appcreator/MasterKey")));
        assertArrayEquals(Files.readAllBytes(home.resolve("conf/MasterIv")), Files.readAllBytes(home.resolve("conf/appcreator/MasterIv")));
        assertEquals(home.resolve("bin") + " 0 zc.test 8443 https://zc.test:8443\n", launched(home));
        assertEquals("Sign in with admin/admin", credentials(home, "en"));
    }

    @Test
    void keysAreMadeOnlyOnAColdStartWithTemplatesAndNoKeys() throws Exception {
        // Three homes each break one condition: a key already in conf/appcreator, a
        // Persistence/initialized marker, or a missing sign-in template. They all start in
        // parallel, and none may create conf/MasterKey.
        Path existing = home("existing");
        Files.write(existing.resolve("conf/appcreator/MasterKey"), new byte[] {1, 2, 3});
        Path warm = home("warm");
        Files.createDirectories(warm.resolve("conf/Persistence"));
        Files.createFile(warm.resolve("conf/Persistence/initialized"));
        Path noTemplate = home("notemplate");
        Files.delete(noTemplate.resolve("classes/template/clientportal/za_signin.tpl"));
        Process[] runs = {start(existing, STARTER, SERVICE), start(warm, STARTER, SERVICE), start(noTemplate, STARTER, SERVICE)};
        assertEquals(0, exit(runs[0]));
        // The existing three key bytes must survive untouched.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(existing.resolve("conf/appcreator/MasterKey")));
        assertFalse(Files.exists(existing.resolve("conf/MasterKey")));
        assertEquals(0, exit(runs[1]));
        assertFalse(Files.exists(warm.resolve("conf/MasterKey")));
        // The warm home still runs through to the migrations step, shown by the end marker in its
        // run log.
        assertTrue(Files.readString(warm.resolve("run.log")).contains("runCreatorDependantMigrations END"));
        assertEquals(0, exit(runs[2]));
        assertFalse(Files.exists(noTemplate.resolve("conf/MasterKey")));
    }

    @Test
    void awsColdStartSetsTheInstanceIdAsAdminPassword() throws Exception {
        // Serves i-0abc at the instance-id path on a loopback ephemeral port; aws.instanceid.url
        // points the child at it.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/latest/meta-data/instance-id", exchange -> {
            byte[] body = "i-0abc".getBytes();
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "-Daws.instanceid.url=http://127.0.0.1:" + server.getAddress().getPort() + "/latest/meta-data/instance-id";
            Path aws = home("aws");
            Path down = home("down");
            // The second home gets a released free port that nothing listens on, so its metadata
            // request gets no answer.
            Process[] runs = {start(aws, "-DhostedIn=AWS", url, STARTER, SERVICE),
                    start(down, "-DhostedIn=AWS", "-Daws.instanceid.url=http://127.0.0.1:" + freePort() + "/", STARTER, SERVICE)};
            assertEquals(0, exit(runs[0]));
            for (String locale : LOCALES) {
                assertEquals("Sign in with admin/i-0abc", credentials(aws, locale));
            }
            assertTrue(Files.exists(aws.resolve("conf/MasterKey")));
            // Without an answer the change is only logged and the start goes on.
            assertEquals(0, exit(runs[1]));
            assertEquals("Sign in with admin/admin", credentials(down, "en"));
            assertTrue(Files.exists(down.resolve("conf/MasterKey")));
        } finally {
            // Stopping in finally ends the server even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void rebrandSetsUpHomeForTheInstallHostAndPort() throws Exception {
        Path home = rebranded("rebrand");
        Map<String, Object> yml = new Yaml().load(Files.readString(home.resolve("conf/onpremise_configurations.yml")));
        assertEquals("https://zc.test:8443/iam", ((Map<String, Object>) yml.get("aaaserver")).get("url"));
        assertEquals("https://zc.test:8443/iam", ((Map<String, Object>) yml.get("zohocreator")).get("url"));
        assertEquals("zc.test:8443", zc(home, "creatorservername"));
        assertEquals("IN", zc(home, "countryCode"));
        // The key must be present but empty, because getProperty returns null rather than "" when
        // a key is absent.
        assertEquals("", zc(home, "externalCache.ProgressiveFetchCacheStorage"));
        Properties conf = props(home.resolve("conf/configuration.properties"));
        assertEquals("zc.test", conf.getProperty("bindaddress"));
        assertEquals("8443", conf.getProperty("creator.static.use.serverport"));
        assertTrue(Files.readString(home.resolve("conf/Accounts/rest/rest-properties.yml")).contains("https://zc.test:8443/accounts/resource"));
        assertTrue(Files.readString(home.resolve("webapps/iam/WEB-INF/security-properties.xml")).contains("value=\"https://zc.test:8443/iam\""));
        assertTrue(Files.exists(home.resolve("webapps/iamportal/WEB-INF/conf/Accounts/data/system/screen/za_signin.tpl")));
        assertTrue(Files.exists(home.resolve("webapps/iam/images/product-logo.png")));
        assertTrue(Files.exists(home.resolve("webapps/iam/v2/components/images/Zoho_logo.png")));
        // A missing logo stops the run with an exit other than 0.
        Path broken = home("broken");
        Files.delete(broken.resolve("images/Zoho_logo.png"));
        assertNotEquals(0, run(broken, REBRAND, "setup"));
    }

    @Test
    void hostnameChangesHostAndDropsPort443() throws Exception {
        Path home = rebranded("hostname");
        // With false as the second argument, hostname moves the server name to zc2.test and
        // empties the static server port.
        assertEquals(0, run(home, REBRAND, "hostname", "zc2.test", "false"));
        assertEquals("zc2.test", zc(home, "creatorservername"));
        assertEquals("", props(home.resolve("conf/configuration.properties")).getProperty("creator.static.use.serverport"));
        byte[] before = Files.readAllBytes(home.resolve("conf/appcreator/zohocreator.properties"));
        // An extra argument after true makes the job fail, and the properties must stay byte for
        // byte as they were.
        assertNotEquals(0, run(home, REBRAND, "hostname", "zc3.test", "true", "iam.test"));
        assertArrayEquals(before, Files.readAllBytes(home.resolve("conf/appcreator/zohocreator.properties")));
        setInstallPort(home, 443);
        assertEquals(0, run(home, REBRAND, "hostname", "zc.test", "true", "", "true", ""));
        assertEquals("zc.test", zc(home, "creatorservername"));
        assertTrue(Files.readString(home.resolve("conf/onpremise_configurations.yml")).contains("url: https://zc.test/iam"));
        // A home that never ran setup is refused.
        assertNotEquals(0, run(home("fresh"), REBRAND, "hostname", "zc2.test", "false"));
    }

    @Test
    void changeHostPortMovesServerToAFreePort() throws Exception {
        Path home = rebranded("port");
        // A free install port means nothing is found listening on the current server port.
        setInstallPort(home, freePort());
        int port = freePort();
        // With loopback port 37788 held during the run, the database parameters are expected to
        // end up with :37798/.
        try (ServerSocket db = bindLoopback(37788)) {
            assertEquals(0, run(home, PORT, String.valueOf(port)));
        }
        // The new port must reach server.xml, install.txt, the server name and the IAM security
        // URL.
        assertTrue(Files.readString(home.resolve("conf/server.xml")).contains("port=\"" + port + "\""));
        assertEquals(String.valueOf(port), props(home.resolve("conf/install.txt")).getProperty("creator.https.port"));
        assertEquals("zc.test:" + port, zc(home, "creatorservername"));
        assertTrue(Files.readString(home.resolve("webapps/iam/WEB-INF/security-properties.xml")).contains("https://zc.test:" + port + "/iam"));
        assertTrue(Files.readString(home.resolve("conf/database_params.conf")).contains(":37798/"));
    }

    /**
     * Returns null when the port is already bound; try-with-resources skips closing a null
     * resource, so the caller's block still runs.
     */
    private static ServerSocket bindLoopback(int port) {
        try {
            return new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            return null; // already held by another process: the child still sees it taken
        }
    }

    @Test
    void changeHostPortRefusesBadArgumentsBusyPortsAndARunningServer() throws Exception {
        Path home = rebranded("portbad");
        setInstallPort(home, freePort());
        byte[] before = Files.readAllBytes(home.resolve("conf/appcreator/zohocreator.properties"));
        try (ServerSocket busy = new ServerSocket(0)) {
            // Each refusal exits with 1: a non-numeric port, a port already in use, and an extra
            // argument after the second.
            assertEquals(1, run(home, PORT, "abc"));
            assertEquals(1, run(home, PORT, String.valueOf(busy.getLocalPort())));
            assertEquals(1, run(home, PORT, "9443", "true", "x"));
            // With the install port busy, the job exits 0 but changes nothing, so server.xml keeps
            // 8443 and the properties bytes still match.
            setInstallPort(home, busy.getLocalPort());
            assertEquals(0, run(home, PORT, String.valueOf(freePort())));
        }
        assertTrue(Files.readString(home.resolve("conf/server.xml")).contains("port=\"8443\""));
        assertArrayEquals(before, Files.readAllBytes(home.resolve("conf/appcreator/zohocreator.properties")));
    }

    @Test
    void launchBrowserRunsCheckSiteFromBin() throws Exception {
        Path home = home("launch");
        // LaunchBrowser must make the same checkSite call as the cold start, from bin.
        assertEquals(0, run(home, "com.zoho.servicelauncher.util.LaunchBrowser"));
        assertEquals(home.resolve("bin") + " 0 zc.test 8443 https://zc.test:8443\n", launched(home));
    }
}
