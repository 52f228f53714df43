// Stand-in for the high-availability utilities: HA is enabled only when the system property
// ha.enabled is true (conf/system_properties.conf); its tasks only log.
package com.zoho.creator.onpremise.ha;

import java.util.logging.Logger;

public class AppCreatorHAUtil {
    private static final Logger LOGGER = Logger.getLogger(AppCreatorHAUtil.class.getName());

    public static boolean isHAEnabled() {
        return Boolean.parseBoolean(System.getProperty("ha.enabled"));
    }

    public static void sendEmailNotification(String type) {
        LOGGER.info("HA notification " + type + " (stand-in, not sent)");
    }

    public static void enableHATask() {
        LOGGER.info("HA task enabled (stand-in)");
    }

    public static void loadHAProps() {
        LOGGER.info("HA properties loaded (stand-in)");
    }

    public static void pushFilesToStandby() {
        LOGGER.info("HA files pushed to standby (stand-in, no standby)");
    }
}
