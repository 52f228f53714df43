/*
 * Holds the key/value pairs of conf/install.txt, under the server.home system property, in one
 * shared Properties object. The file is read on class initialisation and again on each loadProps
 * call, and typed lookups read from that object.
 */
package com.zoho.servicelauncher.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * conf/install.txt under server.home, loaded when the class is initialised and again by loadProps().
 */
public class InstallTxt {
    private static final Logger LOGGER = Logger.getLogger(InstallTxt.class.getName());
    private static Properties installTxt = new Properties();
    static {
        loadProps();
    }
    public static void loadProps() {
        // Cleared first so that keys removed from the file disappear; a missing file leaves the
        // set empty, and the getters then return null, false or their defaults.
        installTxt.clear();
        File f = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "install.txt");
        if (f.exists()) {
            try (FileInputStream in = new FileInputStream(f)) {
                installTxt.load(in);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "{0}", e.getMessage());
            }
        } else {
            LOGGER.log(Level.WARNING, "install.txt is not available {0}", f.getAbsolutePath());
        }
    }
    public enum Edition {personal, professional}
    public enum Plan {evaluation, free}

    public static String getProp(String key){
        return installTxt.getProperty(key);
    }
    public static Edition getEdition() {
        Edition toReturn = Edition.professional;
        try {
            // Case is ignored, e.g. "Personal" gives personal. A missing key throws
            // NullPointerException here and an unknown name throws IllegalArgumentException; both
            // fall back to professional.
            toReturn = Edition.valueOf(getProp("product.edition").toLowerCase());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "install.txt contains an invalid edition {0}", getProp("product.edition"));
        }
        return toReturn;
    }

    public static Plan getPlan() {
        // Falls back to evaluation in the same way.
        Plan toReturn = Plan.evaluation;
        try {
            toReturn = Plan.valueOf(getProp("product.plan").toLowerCase());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "install.txt contains an invalid plan {0}", getProp("product.plan"));
        }
        return toReturn;
    }
    public static String getProductName(){
        return getProp("product.name");
    }
    public static String getMachineName(){
        return getProp("machine.name");
    }
    public static boolean isOpOEM(){
        // Case-sensitive: only the exact value "true" counts.
        return "true".equals(getProp("is.op.oem"));
    }
}
