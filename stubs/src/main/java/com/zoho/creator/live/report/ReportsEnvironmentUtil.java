// Stand-in for the report engine's environment: the deletion scheduler is only recorded as started,
// no reports are deleted here.
package com.zoho.creator.live.report;

import java.util.logging.Logger;

public class ReportsEnvironmentUtil {

    private static final Logger LOGGER = Logger.getLogger(ReportsEnvironmentUtil.class.getName());
    private static boolean deletionSchedulerStarted;

    public static void initDeletionScheduler() {
        deletionSchedulerStarted = true;
        LOGGER.info("Report deletion scheduler initialized");
    }
}
