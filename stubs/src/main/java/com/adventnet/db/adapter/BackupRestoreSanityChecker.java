// Stand-in for the framework's backup/restore sanity-check plug-in contract: the host calls
// checkBackup after a backup and checkRestore after a restore (no backup or restore flow runs here).
package com.adventnet.db.adapter;

public interface BackupRestoreSanityChecker {
    boolean checkBackup(BackupResult backupResult);

    boolean checkRestore(RestoreResult restoreResult);
}
