// Stand-in for the app's properties holder: ZCProperties is
// <server.home>/conf/appcreator/zohocreator.properties, read once; the root dir is <server.home>/webapps/ROOT.
package com.zoho.creator.config.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PropertiesUtil {

    private static final String SERVER_HOME = System.getProperty("server.home", "..");

    public static Map<String, String> ZCProperties = new HashMap<>();

    static {
        File file = new File(SERVER_HOME, "conf" + File.separator + "appcreator" + File.separator + "zohocreator.properties");
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (Exception e) {
            Logger.getLogger(PropertiesUtil.class.getName()).log(Level.WARNING, "Cannot read {0}", file);
        }
        for (String key : props.stringPropertyNames()) {
            ZCProperties.put(key, props.getProperty(key));
        }
    }

    public static String getRootDir() {
        return SERVER_HOME + File.separator + "webapps" + File.separator + "ROOT";
    }
}
