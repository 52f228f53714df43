// Stand-in for the high-availability helper: HA is enabled only when the system property ha.enabled
// is true (conf/system_properties.conf); updateServerPathInUpdatePropertiesFile sets the "home" key of the file to the canonical server home.
package com.adventnet.zoho.db.onpremise.ha;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class OPHAUtil {
    public static boolean isHAEnabled() {
        return Boolean.parseBoolean(System.getProperty("ha.enabled"));
    }

    public static void updateServerPathInUpdatePropertiesFile(String fileName) throws Exception {
        String home = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
        String line = "home=" + new File(home).getCanonicalPath().replace("\\", "\\\\");
        Path file = Paths.get(fileName);
        List<String> lines = new ArrayList<>();
        boolean found = false;
        for (String l : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (l.trim().startsWith("home=") || l.trim().startsWith("home ") || l.trim().startsWith("home:")) {
                l = line;
                found = true;
            }
            lines.add(l);
        }
        if (!found) {
            lines.add(line);
        }
        Files.write(file, lines, StandardCharsets.UTF_8);
    }
}
