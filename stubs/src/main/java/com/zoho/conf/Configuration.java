// Stand-in for the framework's configuration lookup: a system property, else the key in
// <server.home>/conf/configuration.properties (server.home defaults to "..", the bin folder's parent).
package com.zoho.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class Configuration {

    public static String getString(String key) {
        return getString(key, null);
    }

    public static boolean getBoolean(String key, String defaultValue) {
        return Boolean.parseBoolean(getString(key, defaultValue));
    }

    public static String getString(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        File file = new File(System.getProperty("server.home", ".."), "conf" + File.separator + "configuration.properties");
        Properties props = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        return props.getProperty(key, defaultValue);
    }
}
