/*
 * Each test builds its own homes under one temporary folder, runs one launcher entry point in a
 * separate java process and reads back the files it wrote. home() copies the resources, adds the
 * folders the jobs write into and puts a recorder named xdg-open in a shared fakebin folder.
 * start() runs the given class from <home>/bin with server.home set, fakebin first on PATH and all
 * output in <home>/run.log; exit() and run() wait for it. Only PopulateDiff runs in the test JVM.
 */
package com.zoho.servicelauncher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.servicelauncher.diffTool.PopulateDiff;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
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
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/**
 * Runs each job of 007 in a child JVM on a copy of src/test/resources/home, from its bin folder.
 */
class JobsTest {
    /**
     * Folders the jobs write into; the nojs home deletes the js folder to make the host's start
     * fail.
     */
    private static final String[] DIRS = {"bin", "webapps/ROOT/app/onpremise/js", "webapps/iam/images", "webapps/iam/v2/components/images",
            "webapps/iamportal/WEB-INF/conf/Accounts/data/system/screen"};
    /**
     * Class names go straight onto the java command line; STARTER is given SERVICE as its
     * argument.
     */
    private static final String STARTER = "com.adventnet.mfw.Starter";
    private static final String SERVICE = "com.zoho.servicelauncher.BIService";
    private static final String REBRAND = "com.zoho.servicelauncher.util.RebrandHandler";
    private static final String PORT = "com.zoho.servicelauncher.util.ChangeHostPort";

    /**
     * A fresh folder for each test method, holding its homes, fakebin and the PopulateDiff trees.
     */
    @TempDir
    Path tmp;

    private Path home(String name) throws IOException {
        Path home = tmp.resolve(name);
        FileUtils.copyDirectory(new File("src/test/resources/home"), home.toFile());
        for (String dir : DIRS) {
            Files.createDirectories(home.resolve(dir));
        }
        // A recorder in place of xdg-open: it writes its working folder and arguments.
        Path fakeBin = Files.createDirectories(tmp.resolve("fakebin"));
        Path opener = fakeBin.resolve("xdg-open");
        // Every home of one test shares fakebin, so the script is written once.
        if (!Files.exists(opener)) {
            // The child runs from bin, so ../xdg-open.log lands in the home folder, one log per
            // home.
            Files.writeString(opener, "#!/bin/sh\necho \"$PWD $*\" > ../xdg-open.log\n");
            opener.toFile().setExecutable(true);
        }
        return home;
    }

    private Process start(Path home, String... args) throws IOException {
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + home));
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(home.resolve("bin").toFile()).redirectErrorStream(true)
                .redirectOutput(home.resolve("run.log").toFile());
        // With fakebin first on PATH, the child finds the recorder before any real xdg-open.
        pb.environment().put("PATH", tmp.resolve("fakebin") + File.pathSeparator + System.getenv("PATH"));
        return pb.start();
    }

    private static int exit(Process p) throws InterruptedException {
        // Fails the test if the child is still running after 120 seconds, then returns its exit
        // code.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), "child JVM did not end");
        return p.exitValue();
    }

    private int run(Path home, String... args) throws Exception {
        return exit(start(home, args));
    }

    private static Properties props(Path file) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file.toFile())) {
            // Properties.load undoes escapes such as \:, so values compare in their plain form.
            props.load(in);
        }
        return props;
    }

    private static String zc(Path home, String key) throws IOException {
        // Returns null when the key is absent; the rebrand test relies on this for platformMailId.
        return props(home.resolve("conf/appcreator/zohocreator.properties")).getProperty(key);
    }

    private Path rebranded(String name) throws Exception {
        Path home = home(name);
        // The full rebrand; the hostname and port tests start from this state.
        assertEquals(0, run(home, REBRAND, "setup"));
        return home;
    }

    private static void setInstallPort(Path home, int port) throws IOException {
        Path installTxt = home.resolve("conf/install.txt");
        // Replaces every number after creator.https.port=; a file without that key is left
        // unchanged.
        Files.writeString(installTxt, Files.readString(installTxt).replaceAll("creator.https.port=\\d+", "creator.https.port=" + port));
    }

    private static int freePort() throws IOException {
        // Port 0 lets the OS pick a port, and closing the socket frees it for the child.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void coldStartWritesKeysStatusAndOpensBrowser() throws Exception {
        Path home = home("cold");
        // This home has no keys, no Persistence/initialized marker, and both the template and the
        // js folder, so the keys are made.
        assertEquals(0, run(home, STARTER, SERVICE));
        byte[] key = Files.readAllBytes(home.resolve("conf/MasterKey"));
        byte[] iv = Files.readAllBytes(home.resolve("conf/MasterIv"));
        // The key and IV files must be 32 and 16 bytes long, and the copies under conf/appcreator
        // must match them byte for byte.
        assertEquals(32, key.length);
        assertEquals(16, iv.length);
        assertArrayEquals(key, Files.readAllBytes(home.resolve("conf/appcreator/MasterKey")));
        assertArrayEquals(iv, Files.readAllBytes(home.resolve("conf/appcreator/MasterIv")));
        assertEquals("window.isCreatorUp='true';\nwindow.creatorUrl='https://zc.test:8443';\n",
                Files.readString(home.resolve("webapps/ROOT/app/onpremise/js/temp.js")));
        // The recorder saw bin as its working folder and ../LaunchBrowser.html as its only
        // argument.
        assertEquals(home.resolve("bin") + " ../LaunchBrowser.html\n", Files.readString(home.resolve("xdg-open.log")));
    }

    @Test
    void keysAreMadeOnlyOnAColdStartWithTemplatesAndNoKeys() throws Exception {
        Path existing = home("existing");
        Files.write(existing.resolve("conf/appcreator/MasterKey"), new byte[] {1, 2, 3});
        Path warm = home("warm");
        Files.createDirectories(warm.resolve("conf/Persistence"));
        Files.createFile(warm.resolve("conf/Persistence/initialized"));
        Path noTemplate = home("notemplate");
        Files.delete(noTemplate.resolve("classes/template/clientportal/za_signin.tpl"));
        Path noJs = home("nojs");
        Files.delete(noJs.resolve("webapps/ROOT/app/onpremise/js"));
        // Each home differs from a cold start in one way. All four children start before any is
        // awaited, so they run at the same time on separate homes.
        Process[] runs = {start(existing, STARTER, SERVICE), start(warm, STARTER, SERVICE), start(noTemplate, STARTER, SERVICE),
                start(noJs, STARTER, SERVICE)};
        assertEquals(0, exit(runs[0]));
        // An existing appcreator MasterKey is left as it was, and no conf/MasterKey is made.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(existing.resolve("conf/appcreator/MasterKey")));
        assertFalse(Files.exists(existing.resolve("conf/MasterKey")));
        assertEquals(0, exit(runs[1]));
        assertFalse(Files.exists(warm.resolve("conf/MasterKey")));
        // A warm start makes no keys but still runs the migrations, which log this marker.
        assertTrue(Files.readString(warm.resolve("run.log")).contains("runCreatorDependantMigrations END"));
        assertEquals(0, exit(runs[2]));
        assertFalse(Files.exists(noTemplate.resolve("conf/MasterKey")));
        // create() cannot write temp.js: the host's start fails.
        assertNotEquals(0, exit(runs[3]));
        assertFalse(Files.exists(noJs.resolve("conf/MasterKey")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void rebrandSetsUpHomeForTheInstallHostAndPort() throws Exception {
        Path home = rebranded("rebrand");
        Map<String, Object> yml = new Yaml().load(Files.readString(home.resolve("conf/onpremise_configurations.yml")));
        assertEquals("https://zc.test:8443/iam", ((Map<String, Object>) yml.get("aaaserver")).get("url"));
        assertEquals("https://zc.test:8443/iam", ((Map<String, Object>) yml.get("zohocreator")).get("url"));
        Map<String, Object> oauth = new Yaml().load(Files.readString(home.resolve("conf/oauth_configurations.yml")));
        assertEquals(7, ((Map<String, Object>) ((Map<String, Object>) oauth.get("zohocreator")).get("oauthscopes")).size());
        assertEquals("zc.test:8443", zc(home, "creatorservername"));
        assertEquals("IN", zc(home, "countryCode"));
        assertNull(zc(home, "platformMailId"));
        assertEquals("8443", props(home.resolve("conf/configuration.properties")).getProperty("creator.static.use.serverport"));
        assertEquals("<KEYSTORE_PASSWORD>", props(home.resolve("conf/system_properties.conf")).getProperty("javax.net.ssl.keyStorePassword"));
        assertTrue(Files.readString(home.resolve("conf/wrapper_linux.conf")).contains("wrapper.java.additional.2=-Dserver.home=" + home));
        assertTrue(Files.readString(home.resolve("conf/Accounts/rest/rest-properties.yml")).contains("https://zc.test:8443/accounts/resource"));
        assertTrue(Files.readString(home.resolve("conf/Accounts/data/system/org.xml")).contains("screen_name=\"admin\""));
        assertTrue(Files.readString(home.resolve("conf/Accounts/data/system/app-accounts.xml")).contains("config_value=\"https://zc.test:8443/iam\""));
        assertTrue(Files.readString(home.resolve("webapps/iam/WEB-INF/security-properties.xml")).contains("value=\"https://localhost:8443/iam\""));
        // The reset password screen template is copied into the iamportal screen folder, one of
        // DIRS.
        assertEquals("<p>reset_password_mail</p>\n",
                Files.readString(home.resolve("webapps/iamportal/WEB-INF/conf/Accounts/data/system/screen/reset_password_mail.tpl")));
        assertTrue(Files.exists(home.resolve("webapps/iam/images/product-logo.png")));
        assertTrue(Files.exists(home.resolve("webapps/iam/v2/components/images/newZoho_logo.svg")));
        // A missing template stops the run before anything else is rewritten.
        Path broken = home("broken");
        Files.delete(broken.resolve("classes/template/clientportal/reset_password_mail.tpl"));
        assertNotEquals(0, run(broken, REBRAND, "setup"));
        // The aaaserver url is still empty, as in the copied resources, so nothing was rewritten.
        assertEquals("", ((Map<String, Object>) new Yaml().<Map<String, Object>>load(
                Files.readString(broken.resolve("conf/onpremise_configurations.yml"))).get("aaaserver")).get("url"));
    }

    @Test
    void hostnameChangesHostAndDropsPort443() throws Exception {
        Path home = rebranded("hostname");
        // With "false" after the host, the port is left out of the servername and the URLs, and
        // the serverport property is emptied.
        assertEquals(0, run(home, REBRAND, "hostname", "zc2.test", "false"));
        assertEquals("zc2.test", zc(home, "creatorservername"));
        assertEquals("", props(home.resolve("conf/configuration.properties")).getProperty("creator.static.use.serverport"));
        assertTrue(Files.readString(home.resolve("conf/onpremise_configurations.yml")).contains("url: https://zc2.test/iam"));
        byte[] before = Files.readAllBytes(home.resolve("conf/appcreator/zohocreator.properties"));
        // Three arguments here make the run fail, and zohocreator.properties must stay the same
        // byte for byte.
        assertNotEquals(0, run(home, REBRAND, "hostname", "zc3.test", "true", "iam.test"));
        assertArrayEquals(before, Files.readAllBytes(home.resolve("conf/appcreator/zohocreator.properties")));
        // With the installed port at 443 and five arguments, the port is again left out and
        // opIAMServerPortNeeded becomes false.
        setInstallPort(home, 443);
        assertEquals(0, run(home, REBRAND, "hostname", "zc.test", "true", "", "true", ""));
        assertEquals("zc.test", zc(home, "creatorservername"));
        assertEquals("false", zc(home, "opIAMServerPortNeeded"));
        assertTrue(Files.readString(home.resolve("conf/onpremise_configurations.yml")).contains("url: https://zc.test/iam"));
        // Before a full run the YAML has no zohocreator section.
        assertNotEquals(0, run(home("fresh"), REBRAND, "hostname", "zc2.test", "false"));
    }

    @Test
    void changeHostPortMovesServerToAFreePort() throws Exception {
        Path home = rebranded("port");
        // Moves the installed port to a free one so that the child does not take the server as
        // running.
        setInstallPort(home, freePort());
        int port = freePort();
        // bindLoopback may return null, and try-with-resources skips close for a null resource.
        try (ServerSocket db = bindLoopback(37788)) {
            assertEquals(0, run(home, PORT, String.valueOf(port)));
        }
        assertTrue(Files.readString(home.resolve("conf/server.xml")).contains("port=\"" + port + "\""));
        assertEquals(String.valueOf(port), props(home.resolve("conf/install.txt")).getProperty("creator.https.port"));
        assertEquals("zc.test:" + port, zc(home, "creatorservername"));
        assertTrue(Files.readString(home.resolve("webapps/iam/WEB-INF/security-properties.xml")).contains("https://localhost:" + port + "/iam"));
        // With 37788 taken, the database port in database_params.conf is expected to become 37798.
        assertTrue(Files.readString(home.resolve("conf/database_params.conf")).contains(":37798/"));
    }

    private static ServerSocket bindLoopback(int port) {
        try {
            // Binds with a backlog of 1 on the loopback address, which is enough to make the port
            // look taken.
            return new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            return null; // already held by another process: the child still sees it taken
        }
    }

    @Test
    void changeHostPortRefusesBadArgumentsBusyPortsAndARunningServer() throws Exception {
        Path home = rebranded("portbad");
        // Sets a free installed port first, so the first three refusals come from the arguments
        // and not from a running-server check.
        setInstallPort(home, freePort());
        byte[] before = Files.readAllBytes(home.resolve("conf/appcreator/zohocreator.properties"));
        try (ServerSocket busy = new ServerSocket(0)) {
            // A non-numeric port, a taken port and three arguments each exit with 1.
            assertEquals(1, run(home, PORT, "abc"));
            assertEquals(1, run(home, PORT, String.valueOf(busy.getLocalPort())));
            assertEquals(1, run(home, PORT, "9443", "true", "x"));
            // With the installed port held, the server looks to be running, and the child exits 0
            // without changes.
            setInstallPort(home, busy.getLocalPort());
            assertEquals(0, run(home, PORT, String.valueOf(freePort())));
        }
        // server.xml keeps 8443 and the properties are unchanged, so none of the four runs wrote
        // anything.
        assertTrue(Files.readString(home.resolve("conf/server.xml")).contains("port=\"8443\""));
        assertArrayEquals(before, Files.readAllBytes(home.resolve("conf/appcreator/zohocreator.properties")));
    }

    @Test
    void launchBrowserOpensThePageFromBin() throws Exception {
        Path home = home("launch");
        assertEquals(0, run(home, "com.zoho.servicelauncher.util.LaunchBrowser"));
        Path log = home.resolve("xdg-open.log");
        // The recorder may write after the child exits, so this polls up to 50 times at 100 ms.
        for (int i = 0; i < 50 && !Files.exists(log); i++) {
            Thread.sleep(100);
        }
        assertEquals(home.resolve("bin") + " ../LaunchBrowser.html\n", Files.readString(log));
    }

    @Test
    void populateDiffFillsTheTemplate() throws Exception {
        Path core = tmp.resolve("core");
        Path template = core.resolve("product_package/on_premise/conf/diffTemplate.json");
        Files.createDirectories(template.getParent());
        String entries = "{\"filesList\":[{\"type\":\"prop\",\"filename\":\"a.properties\",\"path\":\"conf/\"},"
                + "{\"type\":\"yml\",\"filename\":\"a.yml\",\"path\":\"conf/\"},{\"type\":\"xml\",\"filename\":\"a.xml\",\"path\":\"conf/\"},"
                + "{\"type\":\"txt\",\"filename\":\"a.txt\",\"path\":\"conf/\"}]}";
        Files.writeString(template, entries);
        // Both trees use the same file names. The properties change k and swap gone for added, and
        // the YAML changes a.b and appends y to c. The XML changes one port attribute, and the txt
        // files match.
        write(tmp.resolve("old/conf"), "k=1\ngone=x\n", "a: {b: 1, c: [x]}\n", "<s><c port=\"80\"/></s>");
        write(tmp.resolve("new/conf"), "k=2\nadded=y\n", "a: {b: 2, c: [x, y]}\n", "<s><c port=\"81\"/></s>");
        String newPath = tmp.resolve("new") + "/";
        String oldPath = tmp.resolve("old") + "/";
        PopulateDiff.main(new String[] {newPath, oldPath, core + "/"});
        JSONArray files = (JSONArray) ((JSONObject) new JSONParser().parse(Files.readString(template))).get("filesList");
        JSONObject prop = (JSONObject) ((JSONObject) files.get(0)).get("diff");
        JSONObject k = (JSONObject) ((JSONObject) prop.get("modified")).get("k");
        assertEquals("1", k.get("old"));
        assertEquals("2", k.get("new"));
        assertEquals("x", ((JSONObject) prop.get("removed")).get("gone"));
        assertEquals("y", ((JSONObject) prop.get("added")).get("added"));
        JSONObject yml = (JSONObject) ((JSONObject) files.get(1)).get("diff");
        assertTrue(((JSONObject) yml.get("modified")).containsKey("a.b"));
        // The appended list item counts as a single added entry.
        assertEquals(1, ((JSONObject) yml.get("added")).size());
        JSONObject xml = (JSONObject) ((JSONObject) files.get(2)).get("diff");
        assertEquals(1, ((JSONObject) xml.get("modified")).size());
        assertNull(((JSONObject) files.get(3)).get("diff"));
        assertTrue(((JSONObject) files.get(3)).containsKey("diff"));
        // A missing old file throws before the template is written.
        Files.writeString(template, entries);
        Files.delete(tmp.resolve("old/conf/a.yml"));
        assertThrows(Exception.class, () -> PopulateDiff.main(new String[] {newPath, oldPath, core + "/"}));
        assertEquals(entries, Files.readString(template));
    }

    /**
     * Writes into dir the four file names the template lists; a.txt always holds t.
     */
    private static void write(Path dir, String prop, String yml, String xml) throws IOException {
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("a.properties"), prop);
        Files.writeString(dir.resolve("a.yml"), yml);
        Files.writeString(dir.resolve("a.xml"), xml);
        Files.writeString(dir.resolve("a.txt"), "t");
    }
}
