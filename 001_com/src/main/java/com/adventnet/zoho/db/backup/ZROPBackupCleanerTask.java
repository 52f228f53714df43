/*
 * Scheduled task that deletes full-backup archives older than the configured retention period and
 * marks their BackupDetails rows as cleaned. It selects only successful or restored full backups
 * whose archive is not yet cleaned. It checks whether any such backup is still inside the
 * retention window before building the deletion query. Matching archives are deleted from the
 * configured backup directory, and the rows are persisted in one update.
 */
package com.adventnet.zoho.db.backup;

import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.backup.DbBackupTask;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.onpremise.settings.ZROPBackupSettingsUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;

import java.io.File;
import java.util.Calendar;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZROPBackupCleanerTask extends ZRTask
{
	private static final Logger LOGGER = Logger.getLogger(ZROPBackupCleanerTask.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) throws Exception 
	{	
		LOGGER.log(Level.INFO,"Cleanup started for backup task." );

		try 
		{
			// A value of -1 disables cleanup entirely.
			int backupRetainDays = (int) ZROPBackupSettingsUtil.getBackupRetainDays();

			if(backupRetainDays!=-1)
			{
				Calendar cal = Calendar.getInstance();

				// Cutoff is now minus the retention days. For example, 7 days on the 10th gives
				// the 3rd at the same time of day.
				cal.add(Calendar.DAY_OF_MONTH, backupRetainDays*-1);
				long retainDaysInMillis = cal.getTimeInMillis();

				int[] status = new int[]{BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED.getValue(),BackupRestoreConfigurations.BACKUP_STATUS.RESTORED_BACKUP.getValue()};
				Criteria backupDetailsCr = new Criteria(Column.getColumn("BackupDetails", "BACKUP_STATUS"),status,Criteria.IN); // No I18N
				backupDetailsCr = backupDetailsCr.and(new Criteria(Column.getColumn("BackupDetails", "BACKUP_ZIP_CLEANED"),false,Criteria.EQUAL)); // No I18N
				backupDetailsCr = backupDetailsCr.and(new Criteria(Column.getColumn("BackupDetails", "BACKUP_TYPE"), BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP, Criteria.EQUAL));

				// Marks rows whose end time is before the cutoff. Its negation below selects
				// backups still inside the window.
				Criteria cleanupFilesCr = new Criteria(Column.getColumn("BackupDetails", "BACKUP_ENDTIME"),retainDaysInMillis,Criteria.LESS_THAN); // No I18N

				SelectQuery sq = new SelectQueryImpl(Table.getTable("BackupDetails")); // No I18N
				sq.addSelectColumn(Column.getColumn("BackupDetails", "*")); // No I18N
				sq.setCriteria(backupDetailsCr.and(cleanupFilesCr.negate()));

				//Always the latest backup must not be cleared (Latest=Successfully completed and restored backup) in case backup cleaner job not run for long time
				if(DataAccess.get(sq).isEmpty())
				{
					// The sort and range are left on sq, so they also apply to the deletion query
					// built next.
					sq.addSortColumn(new SortColumn(Column.getColumn("BackupDetails", "BACKUP_ENDTIME"), false)); // No I18N
					sq.setRange(new Range(2,-1));
				}

				// The same query object is reused with the opposite time condition, now selecting
				// the expired backups.
				sq.setCriteria(backupDetailsCr.and(cleanupFilesCr));
				DataObject cleanupFilesDO = DataAccess.get(sq);

				if(!cleanupFilesDO.isEmpty())
				{
					Iterator<Row> ite = cleanupFilesDO.getRows("BackupDetails"); // No I18N

					String backupDir = DbBackupTask.getBackupConfigurations().getProperty("backup.directory");

					while(ite.hasNext())
					{							
						Row row = ite.next();

						// Paths are built from backup.directory plus the stored archive name.
						String zipFile = backupDir+ File.separator+row.getString("BACKUP_ZIPNAME");

						ZDBFileUtil.deleteFile(zipFile);
						LOGGER.log(Level.INFO, "ZIP file {0} deleted successfully.", new Object[]{zipFile});

						// Rows are changed in the DataObject one by one and written back together
						// by the single DataAccess.update after the loop.
						row.set("BACKUP_ZIP_CLEANED", true);
						cleanupFilesDO.updateRow(row);
					}

					DataAccess.update(cleanupFilesDO);
				}
				else
				{
					LOGGER.log(Level.INFO,"There are no files to cleanup");
				}

			}
			else
			{
				LOGGER.log(Level.SEVERE,"Cleanup is in disable state for backup task");
			}
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Error while running ZROPBackupCleanerTask. Trace: ", ex);
			// Rethrowing wrapped lets the scheduler see the failure after it has been logged.
			throw new RuntimeException(ex);
		}

		LOGGER.log(Level.INFO,"Cleanup ended for backup task." );
	}
}
