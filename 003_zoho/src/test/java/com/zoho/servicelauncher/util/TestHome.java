/*
 * Test helper that gives each test class its own copy of the test server home and reads files from
 * it as text or through XPath.
 */
package com.zoho.servicelauncher.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;

/**
 * A fresh copy of the test server home per test class (paths and OPConfJson are fixed per JVM).
 */
final class TestHome {

    static String copy(String name) throws IOException {
        File home = new File("target", name).getAbsoluteFile();
        FileUtils.deleteDirectory(home);
        FileUtils.copyDirectory(new File("src/test/resources/home"), home);
        // Points server.home at the copy so that code resolving paths from it works on this copy
        // rather than on the source resources.
        System.setProperty("server.home", home.getPath());
        return home.getPath();
    }

    static String read(String file) throws IOException {
        return Files.readString(Paths.get(file));
    }

    static String xpath(String file, String expression) throws Exception {
        return XPathFactory.newInstance().newXPath().evaluate(expression,
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)));
    }
}
