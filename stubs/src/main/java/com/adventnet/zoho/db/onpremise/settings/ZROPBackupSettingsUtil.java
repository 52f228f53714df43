// Stand-in for the on-premise backup settings: the days full backups are kept, from the system
// property backup.retain.days, -1 (cleanup off) when unset.
package com.adventnet.zoho.db.onpremise.settings;

public class ZROPBackupSettingsUtil {
    public static long getBackupRetainDays() {
        return Long.parseLong(System.getProperty("backup.retain.days", "-1").trim());
    }
}
