// Stand-in for the licence server: there is no licence here, so it always refuses. It logs that no
// valid licence is present, schedules nothing and grants nothing; no key is made for it.
package com.zoho.creator.license;

import java.util.logging.Logger;

public class LicenseImpl {

    private static final Logger LOGGER = Logger.getLogger(LicenseImpl.class.getName());
    private static final LicenseImpl INSTANCE = new LicenseImpl();

    public static LicenseImpl getInstance() {
        return INSTANCE;
    }

    public void initLicenseScheduler() {
        LOGGER.severe("No valid licence is present: licence scheduler refused");
    }
}
