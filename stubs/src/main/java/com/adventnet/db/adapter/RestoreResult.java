// Stand-in for the framework's restore result handed to BackupRestoreSanityChecker.checkRestore:
// the folder and the name of the backup file that was restored.
package com.adventnet.db.adapter;

public class RestoreResult {
    private final String backupFolder;
    private final String backupFile;

    public RestoreResult(String backupFolder, String backupFile) {
        this.backupFolder = backupFolder;
        this.backupFile = backupFile;
    }

    public String getBackupFolder() {
        return backupFolder;
    }

    public String getBackupFile() {
        return backupFile;
    }
}
