// Stand-in for the framework's PCUtil: the server home from the SERVER_HOME environment variable,
// else the server.home system property.
package com.zoho.onprem.fw.pc.util;

import java.nio.file.Path;
import java.nio.file.Paths;

public class PCUtil {
    public static Path getServerHome() {
        String home = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
        return Paths.get(home);
    }
}
