// Stand-in for the on-premise notification banner: there is no banner service here, refresh only logs.
package com.zoho.creator.onpremise.banner;

import java.util.logging.Logger;

public class OpNotificationBanner {
    private static final Logger LOGGER = Logger.getLogger(OpNotificationBanner.class.getName());

    public static void refresh() {
        LOGGER.info("Notification banner refreshed (stand-in, no banners)");
    }
}
