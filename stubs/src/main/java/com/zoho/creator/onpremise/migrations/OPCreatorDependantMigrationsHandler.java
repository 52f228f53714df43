// Stand-in for the on-premise migrations handler: there are no migrations here, each call only logs.
package com.zoho.creator.onpremise.migrations;

import java.util.logging.Logger;

public class OPCreatorDependantMigrationsHandler {
    private static final Logger LOGGER = Logger.getLogger(OPCreatorDependantMigrationsHandler.class.getName());

    public void runDependantMigrations() throws Exception {
        LOGGER.info("Dependant migrations run (stand-in, none to run)");
    }

    public static void addZMapsApiKey() {
        LOGGER.info("Maps API key migration run (stand-in, no key added)");
    }
}
