/*
 * Drives MASUtil, OPConfJson and HostConfValidator inside the test JVM against one temporary home
 * that is built once for the whole class. The @BeforeAll step points server.home at that home,
 * marks the in-memory configuration as multiple-app-server, sets the share as file storage and
 * saves. The OPConfJson singleton is shared by every test here, so the confVersion and storage
 * directory one test leaves behind are seen by the next. That is why the unreachable-share test
 * puts the share back in a finally block.
 */
package com.zoho.servicelauncher.mas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.servicelauncher.TestHome;
import com.zoho.servicelauncher.util.HostConfValidator;
import com.zoho.servicelauncher.util.OPConfJson;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MASUtil, OPConfJson and HostConfValidator in this JVM, on one home bound at class load. */
class MASUtilTest {

    @TempDir
    static Path tmp;
    static TestHome h;
    static Path share;

    @BeforeAll
    static void home() throws Exception {
        h = new TestHome(tmp);
        h.warm();
        share = Files.createDirectories(tmp.resolve("share"));
        // Set before any MASUtil or OPConfJson call below, so that they work on the temporary
        // home.
        System.setProperty("server.home", h.home.toString());
        // The order matters: the multiple-app-server flag and the storage directory are set in
        // memory first, then saveJson writes them out.
        OPConfJson.getInstance().setIsMultipleAppServer(true);
        MASUtil.configureFileStorageDirectory(share.toString());
        MASUtil.saveJson();
    }

    @Test
    void pushPullAndUpdateChecks() throws Exception {
        // After this push, both the shared file and the local singleton report confVersion 2, and
        // checkForUpdates finds nothing newer.
        MASUtil.sync(true, true);
        JSONObject shared = (JSONObject) new JSONParser().parse(new FileReader(share.resolve("conf/CreatorOPConf.json").toFile()));
        // The shared copy's serverInfo is published empty, even though the local one holds this
        // server's storage directory.
        assertTrue(((JSONObject) shared.get("serverInfo")).isEmpty());
        assertEquals("Linux", shared.get("OSType"));
        // json-simple parses integers as Long, hence 2L here against the int from getConfVersion
        // on the next line.
        assertEquals(2L, shared.get("confVersion"));
        assertEquals(2, OPConfJson.getInstance().getConfVersion());
        assertFalse(MASUtil.checkForUpdates(false));

        OPConfJson sharedJson = OPConfJson.getSharedConfJson();
        // This raises the shared version to 3 while the local one stays at 2, so checkForUpdates
        // turns true. The pull with sync(false, true) then brings the local version to 3 and
        // copies the MasterKey file into conf/appcreator.
        sharedJson.incrementConfVersion();
        sharedJson.save();
        assertTrue(MASUtil.checkForUpdates(false));
        MASUtil.sync(false, true);
        assertEquals(3, OPConfJson.getInstance().getConfVersion());
        assertEquals(share.toString(), OPConfJson.getInstance().getFileStorageDirectory());
        assertEquals("MasterKey", h.read("conf/appcreator/MasterKey"));

        // Local 4 against shared 3: a local version above the shared one does not count as an
        // update.
        OPConfJson.getInstance().incrementConfVersion();
        assertFalse(MASUtil.checkForUpdates(false));
        assertFalse(MASUtil.isIncompatible());
        sharedJson = OPConfJson.getSharedConfJson();
        // Only the shared productVersion changes here, and that alone makes isIncompatible report
        // true.
        sharedJson.setProductVersion("7.0.0");
        sharedJson.save();
        assertTrue(MASUtil.isIncompatible());
    }

    @Test
    void unreachableShareAndMissingKeys() throws Exception {
        OPConfJson json = OPConfJson.getInstance();
        // With storage pointing at a folder that does not exist, checkForUpdates throws
        // FileNotFoundException and reverseSyncAndConfigure returns false.
        json.setFileStorageDirectory(tmp.resolve("gone").toString());
        try {
            assertThrows(FileNotFoundException.class, () -> MASUtil.checkForUpdates(false));
            assertFalse(MASUtil.reverseSyncAndConfigure(true));
        } finally {
            json.setFileStorageDirectory(share.toString());
        }
        // The regex removes the "cacheType" key together with its value, up to and including the
        // next comma; for example "cacheType":"db", disappears. getAsBean on that copy must then
        // throw.
        h.write("conf/broken/conf/CreatorOPConf.json", h.read("conf/CreatorOPConf.json").replaceAll("\"cacheType\"[^,]*,", ""));
        assertThrows(RuntimeException.class, () -> OPConfJson.getAsBean(h.path("conf/broken").toString()));
    }

    @Test
    void standaloneCreatorAfterStandaloneIAMGetsCreatorModules() throws Exception {
        // The module.xml starts with only Accounts. Afterwards it holds appcreator and no
        // Accounts, so the file is rewritten rather than appended to.
        h.write("conf/module.xml", "<modules><Module modulename=\"Accounts\" moduleorder=\"80\"/></modules>");
        MASUtil.configureStandaloneCreator(true);
        assertTrue(h.read("conf/module.xml").contains("modulename=\"appcreator\""));
        assertFalse(h.read("conf/module.xml").contains("Accounts"));
    }

    @Test
    void hostConfBoundaries() {
        // The port limits as asserted: 443, 1025 and 65534 pass, while 1024, 65535 and an empty
        // string are invalid. The two-argument call with "80", "80" is not invalid.
        assertFalse(HostConfValidator.invalidPort(false, "443"));
        assertTrue(HostConfValidator.invalidPort(false, "1024"));
        assertFalse(HostConfValidator.invalidPort(false, "1025"));
        assertFalse(HostConfValidator.invalidPort(false, "65534"));
        assertTrue(HostConfValidator.invalidPort(false, "65535"));
        assertFalse(HostConfValidator.invalidPort(false, "80", "80"));
        assertTrue(HostConfValidator.invalidPort(false, ""));
        // Only the https URL with an explicit non-443 port is accepted. An explicit 443, a
        // trailing slash, an empty port after the colon and plain http are all rejected.
        assertFalse(HostConfValidator.isInvalidURL("https://a.test:8443"));
        assertTrue(HostConfValidator.isInvalidURL("https://a.test:443"));
        assertTrue(HostConfValidator.isInvalidURL("https://a.test/"));
        assertTrue(HostConfValidator.isInvalidURL("https://a.test:"));
        assertTrue(HostConfValidator.isInvalidURL("http://a.test"));
        // Both 80 and 70000, which is above 65535, are reported unavailable.
        assertTrue(HostConfValidator.isPortUnavailable("80", true, true));
        assertTrue(HostConfValidator.isPortUnavailable("70000", true, true));
    }
}
