/*
 * Test helper that gives each caller a fresh copy of the test server home under target, ready for
 * a child JVM, and reads its files as text or through XPath.
 */
package com.zoho.servicelauncher.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;

/**
 * A fresh copy of the test server home, with app.home pointing at it and a bin folder to start from.
 */
public final class TestHome {

    public static String copy(String name) throws IOException {
        File home = new File("target", name).getAbsoluteFile();
        FileUtils.deleteDirectory(home);
        FileUtils.copyDirectory(new File("src/test/resources/home"), home);
        // Child JVMs started by the tests use <home>/bin as their working directory, so it must
        // exist.
        new File(home, "bin").mkdirs();
        // Appends, not overwrites, an app.home line naming this copy to the existing
        // configuration.properties. Unlike the 003 helper, it does not set server.home.
        FileUtils.writeStringToFile(new File(home, "conf/configuration.properties"), "app.home=" + home + "\n", StandardCharsets.UTF_8, true);
        return home.getPath();
    }

    public static String read(String file) throws IOException {
        return Files.readString(Paths.get(file));
    }

    public static String xpath(String file, String expression) throws Exception {
        return XPathFactory.newInstance().newXPath().evaluate(expression,
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)));
    }
}
