// Stand-in for the task engine's database backup task: only its settings, backup.directory being
// that system property, else <server.home>/Backup.
package com.adventnet.taskengine.backup;

import java.io.File;
import java.util.Properties;

public class DbBackupTask {
    public static Properties getBackupConfigurations() {
        Properties props = new Properties();
        props.setProperty("backup.directory", System.getProperty("backup.directory", System.getProperty("server.home", "..") + File.separator + "Backup"));
        return props;
    }
}
