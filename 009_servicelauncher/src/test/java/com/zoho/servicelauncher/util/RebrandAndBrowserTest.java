/*
 * Runs RebrandHandler and LaunchBrowser through TestHome against fresh temporary homes.
 * rebrandHome seeds the five client-portal templates, the target screen and image folders, and two
 * images. The tests check a complete rebrand and that a missing template stops the run before
 * CreatorOPConf.json or zohocreator.properties change. They also check that LaunchBrowser runs
 * xdg-open from the bin folder with the page path.
 */
package com.zoho.servicelauncher.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.servicelauncher.TestHome;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RebrandAndBrowserTest {

    /**
     * Each template file's content is its own name, so a copied file can be told apart from the
     * others.
     */
    static final String[] TEMPLATES = {"za_signin", "za_add_password", "za_forgotpwd", "za_reset_password", "reset_password_mail"};
    static final String SCREEN = "/WEB-INF/conf/Accounts/data/system/screen/";

    @TempDir
    Path tmp;

    TestHome rebrandHome() throws Exception {
        TestHome h = new TestHome(tmp);
        for (String t : TEMPLATES) {
            h.write("classes/template/clientportal/" + t + ".tpl", t);
        }
        // The destination folders are created up front, for both the iam and iamportal webapps and
        // both image folders.
        for (String dir : new String[] {"webapps/iam" + SCREEN, "webapps/iamportal" + SCREEN, "webapps/iam/images", "webapps/iam/v2/components/images"}) {
            Files.createDirectories(h.path(dir));
        }
        h.write("images/product-logo.png", "png");
        h.write("images/newZoho_logo.svg", "svg");
        return h;
    }

    @Test
    void rebrand() throws Exception {
        TestHome h = rebrandHome();
        // The productVersion in the conf must be taken from this update_conf.xml, which gives
        // 6.1.0.
        h.write("conf/update_conf.xml", "<update><property name=\"ProductVersion\" value=\"6.1.0\"/></update>");
        assertEquals(0, h.run("", "com.zoho.servicelauncher.util.RebrandHandler").exitCode, h.output);
        JSONObject c = h.conf();
        assertTrue(c.getJSONObject("hostInfo").getString("creatorUrl").matches("https://.+:8443"));
        assertEquals(h.home.toString(), c.getJSONObject("serverInfo").getString("fileStorageDir"));
        assertEquals("6.1.0", c.getString("productVersion"));
        // The wrapper config must pass the home as -Dserver.home.
        assertTrue(h.read("conf/wrapper_linux.conf").contains("wrapper.java.additional.2=-Dserver.home=" + h.home));
        assertEquals("za_signin", h.read("webapps/iamportal" + SCREEN + "za_signin.tpl"));
        assertTrue(h.read("conf/Accounts/data/system/org.xml").contains("account_name=\"ZCOP\""));
        assertTrue(h.read("conf/oauth_configurations.yml").contains("meta.application"));
        assertTrue(h.read("conf/appcreator/zohocreator.properties").contains("countryCode=IN"));
        assertEquals("svg", h.read("webapps/iam/v2/components/images/newZoho_logo.svg"));
    }

    @Test
    void rebrandStopsAtMissingTemplate() throws Exception {
        TestHome h = rebrandHome();
        // With only za_forgotpwd.tpl missing, the handler must fail, and isCreator5Server must not
        // yet be in zohocreator.properties.
        Files.delete(h.path("classes/template/clientportal/za_forgotpwd.tpl"));
        String before = h.read("conf/CreatorOPConf.json");
        assertNotEquals(0, h.run("", "com.zoho.servicelauncher.util.RebrandHandler").exitCode);
        assertEquals(before, h.read("conf/CreatorOPConf.json"));
        assertFalse(h.read("conf/appcreator/zohocreator.properties").contains("isCreator5Server"));
    }

    @Test
    void launchBrowser() throws Exception {
        TestHome h = new TestHome(tmp);
        Path fake = Files.createDirectories(tmp.resolve("fakebin")).resolve("xdg-open");
        // The fake xdg-open records its working folder and arguments in tmp/opened. Its folder
        // goes first on PATH, so it is found before any real one.
        Files.writeString(fake, "#!/bin/sh\necho \"$PWD $@\" > " + tmp.resolve("opened") + "\n");
        Files.setPosixFilePermissions(fake, PosixFilePermissions.fromString("rwxr-xr-x"));
        String path = fake.getParent() + ":" + System.getenv("PATH");
        h.runEnv("", "com.zoho.servicelauncher.util.LaunchBrowser", new String[] {"PATH", path});
        // Polls up to 50 times at 100 ms, about five seconds, because the script may finish after
        // the launcher process has returned.
        for (int i = 0; i < 50 && !Files.exists(tmp.resolve("opened")); i++) {
            Thread.sleep(100);
        }
        // The browser must be started from home/bin with the relative path ../LaunchBrowser.html.
        assertEquals(h.path("bin") + " ../LaunchBrowser.html", Files.readString(tmp.resolve("opened")).trim());
    }
}
