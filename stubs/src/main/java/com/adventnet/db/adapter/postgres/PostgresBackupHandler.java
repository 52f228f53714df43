// Stand-in for the database adapter's PostgreSQL backup handler, the base the hosted plug-ins extend.
// No backup flow runs here: isValid accepts the properties, and the 7z archiver is handed on.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.BackupRestoreException;
import com.zoho.toolkit.commons.archive.SevenZip;

import java.util.Properties;

public class PostgresBackupHandler {
    protected SevenZip archiverSevenZip = new SevenZip();

    public boolean isValid(Properties backupProperties) throws BackupRestoreException {
        return true;
    }
}
