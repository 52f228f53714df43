// Stand-in for the framework's backup result handed to BackupRestoreSanityChecker.checkBackup:
// carries nothing, no caller reads it.
package com.adventnet.db.adapter;

public class BackupResult {
}
