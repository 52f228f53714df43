// Stand-in for the Sheet2App component: it keeps the paths and names it is given, and init() checks
// that the properties folder exists (it fails when it is missing).
package com.zoho.sheet2app.external.creator;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.logging.Logger;

public class SheetAppAsCreatorComponent {

    private static final Logger LOGGER = Logger.getLogger(SheetAppAsCreatorComponent.class.getName());
    private static String propertiesPath;
    private static String asposeLicensePath;
    private static String zlabsPath;
    private static String csrfParamName;
    private static String csrfCookieName;
    private static String clientResourcesPath;

    public static void setPropertiesPath(String path) {
        propertiesPath = path;
    }

    public static void setAsposeLicensePath(String path) {
        asposeLicensePath = path;
    }

    public static void setZlabsPath(String path) {
        zlabsPath = path;
    }

    public static void setCsrfParamName(String name) {
        csrfParamName = name;
    }

    public static void setCsrfCookieName(String name) {
        csrfCookieName = name;
    }

    public static void setClientResourcesPath(String path) {
        clientResourcesPath = path;
    }

    public static void init() throws Exception {
        if (propertiesPath == null || !new File(propertiesPath).isDirectory()) {
            throw new FileNotFoundException("Sheet2App properties folder not found: " + propertiesPath);
        }
        LOGGER.info("Sheet2App initialized with properties from " + propertiesPath);
    }

    public static void create(SheetAppConfiguration config) throws Exception {
        setPropertiesPath(config.getPropertiesPath());
        setAsposeLicensePath(config.getAsposeLicensePath());
        setClientResourcesPath(config.getClientResourcesPath());
        setCsrfCookieName(config.getCsrfCookieName());
        setCsrfParamName(config.getCsrfParamName());
        init();
    }
}
