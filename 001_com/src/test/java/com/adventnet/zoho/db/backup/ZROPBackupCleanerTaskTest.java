/*
 * Tests ZROPBackupCleanerTask against the BackupDetails table and a temp backup folder. Each test
 * creates empty zip files and adds one full, successful, uncleaned row per file with
 * BACKUP_ENDTIME set some days back. It then runs executeTask and checks which files are gone and
 * which rows have BACKUP_ZIP_CLEANED set. backup.directory and backup.retain.days are passed as
 * system properties, set in setUp and cleared in tearDown. Rows outlive a test, so setUp first
 * marks every uncleaned row as cleaned, leaving only the current test's rows as candidates.
 */
package com.adventnet.zoho.db.backup;

import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.util.Iterator;

import static org.junit.jupiter.api.Assertions.*;

class ZROPBackupCleanerTaskTest {
    /**
     * Milliseconds per day, computed in long. In addBackup, daysAgo * DAY widens the int to long,
     * so 30 days (2,592,000,000 ms) cannot overflow int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @TempDir
    Path backupDir;

    @BeforeEach
    void setUp() throws Exception {
        System.setProperty("backup.directory", backupDir.toString());
        System.setProperty("backup.retain.days", "7");
        // rows left by an earlier test are marked cleaned, so the task leaves them alone
        DataObject old = DataAccess.get("BackupDetails", new Criteria(Column.getColumn("BackupDetails", "BACKUP_ZIP_CLEANED"), false, Criteria.EQUAL));
        for (Iterator<Row> it = old.getRows("BackupDetails"); it.hasNext(); ) {
            Row row = it.next();
            row.set("BACKUP_ZIP_CLEANED", true);
            old.updateRow(row);
        }
        DataAccess.update(old);
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("backup.directory");
        System.clearProperty("backup.retain.days");
    }

    private void addBackup(String zipName, int daysAgo) throws Exception {
        // createNewFile returns false if the file already exists, so each zip name can be used
        // only once per test folder.
        assertTrue(new File(backupDir.toFile(), zipName).createNewFile());
        Row row = new Row("BackupDetails");
        row.set("BACKUP_ZIPNAME", zipName);
        row.set("BACKUP_STATUS", BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED.getValue());
        row.set("BACKUP_ZIP_CLEANED", false);
        row.set("BACKUP_TYPE", BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP);
        row.set("BACKUP_ENDTIME", System.currentTimeMillis() - daysAgo * DAY);
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        DataAccess.add(dataObject);
    }

    private boolean cleaned(String zipName) throws Exception {
        // getRow takes the first matching row, and rows persist across tests. Zip names must
        // therefore stay unique across the whole class, as d30, d20, d1, o30 and o20 are.
        Row row = DataAccess.get("BackupDetails", new Criteria(Column.getColumn("BackupDetails", "BACKUP_ZIPNAME"), zipName, Criteria.EQUAL)).getRow("BackupDetails");
        return (Boolean) row.get("BACKUP_ZIP_CLEANED");
    }

    @Test
    void deletesFullBackupsPastRetentionAndMarksThemCleaned() throws Exception {
        // With 7 days retained, the 30- and 20-day backups lose their files and are marked
        // cleaned, while the 1-day backup is left untouched.
        addBackup("d30.ezip", 30);
        addBackup("d20.ezip", 20);
        addBackup("d1.ezip", 1);

        new ZROPBackupCleanerTask().executeTask(new TaskContext());

        assertFalse(new File(backupDir.toFile(), "d30.ezip").exists());
        assertFalse(new File(backupDir.toFile(), "d20.ezip").exists());
        assertTrue(new File(backupDir.toFile(), "d1.ezip").exists());
        assertTrue(cleaned("d30.ezip"));
        assertTrue(cleaned("d20.ezip"));
        assertFalse(cleaned("d1.ezip"));
    }

    @Test
    void keepsNewestWhenNoneIsRecentAndMinusOneCleansNothing() throws Exception {
        addBackup("o30.ezip", 30);
        addBackup("o20.ezip", 20);
        System.setProperty("backup.retain.days", "-1");
        new ZROPBackupCleanerTask().executeTask(new TaskContext());
        assertTrue(new File(backupDir.toFile(), "o30.ezip").exists());
        assertFalse(cleaned("o30.ezip"));

        System.setProperty("backup.retain.days", "7");
        new ZROPBackupCleanerTask().executeTask(new TaskContext());
        assertFalse(new File(backupDir.toFile(), "o30.ezip").exists());
        assertTrue(cleaned("o30.ezip"));
        assertTrue(new File(backupDir.toFile(), "o20.ezip").exists());
        assertFalse(cleaned("o20.ezip"));
    }

    @Test
    void failureIsRethrownAsRuntimeException() {
        // A non-numeric retention must make executeTask fail. assertThrows also passes for
        // subclasses of RuntimeException such as NumberFormatException.
        System.setProperty("backup.retain.days", "seven");
        assertThrows(RuntimeException.class, () -> new ZROPBackupCleanerTask().executeTask(new TaskContext()));
    }
}
