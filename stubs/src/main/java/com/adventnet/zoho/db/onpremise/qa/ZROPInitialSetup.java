// Stand-in for the initial-setup helper: the server is pre-packaging while <server home>/bin/prepackage.lock
// exists (the lock the data package tool waits on).
package com.adventnet.zoho.db.onpremise.qa;

import java.io.File;

public class ZROPInitialSetup {
    public static boolean isPrePackaging() {
        String home = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
        return new File(home, "bin" + File.separator + "prepackage.lock").exists();
    }
}
