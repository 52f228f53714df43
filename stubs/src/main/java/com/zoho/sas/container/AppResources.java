// Stand-in for the container's application resources: a key is read from the system properties,
// else from <server home>/conf/app.properties.
package com.zoho.sas.container;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class AppResources {
    private static String lookup(String key) {
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        String home = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(home, "conf" + File.separator + "app.properties"))) {
            props.load(in);
        } catch (Exception e) {
            return null;
        }
        return props.getProperty(key);
    }

    public static boolean getBoolean(String key) {
        return Boolean.parseBoolean(lookup(key));
    }

    public static String getProperty(String key) {
        return lookup(key);
    }

    public static int getInteger(String key, int defaultValue) {
        String value = lookup(key);
        return value != null ? Integer.parseInt(value.trim()) : defaultValue;
    }

    public static String getProperty(String key, String defaultValue) {
        String value = lookup(key);
        return value != null ? value : defaultValue;
    }
}
