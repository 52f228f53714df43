/*
 * Extends the Postgres backup handler by refusing dump backups unless configuration allows them,
 * and by building password-protected 7-Zip archives for full archives and appends. isValid runs
 * before any zipping and delegates to the parent only when the dump check passes. zip and
 * appendInZip both set up a SevenZipCompress builder, read the thread count from app resources and
 * hand the built request to archiverSevenZip.
 */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.BackupErrors;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.mfw.ConsoleOut;
import com.zoho.conf.Configuration;
import com.zoho.sas.container.AppResources;
import com.zoho.toolkit.commons.archive.BaseDirInclusion;
import com.zoho.toolkit.commons.archive.SevenZip;
import com.zoho.toolkit.commons.archive.SevenZipCompress;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * handler class for postgresql backups
 */
public class ZRPostgresBackupHandler extends PostgresBackupHandler
{
	private static final Logger LOGGER = Logger.getLogger(ZRPostgresBackupHandler.class.getName());

	@Override
	public boolean isValid(Properties backupProperties) throws BackupRestoreException
	{
		boolean isDumpBackup = backupProperties.getProperty("backup.content.type").equals("dump");

		// The configuration default is "true", so dump backups are rejected unless
		// zrop.disable.dump.backup is explicitly set to false. Non-dump content types always fall
		// through to the parent's checks.
		if (isDumpBackup && Configuration.getBoolean("zrop.disable.dump.backup", "true")) // No I18N
		{
			LOGGER.severe("DUMP BACKUP DISABLED");
			ConsoleOut.println("\n\033[1;31mDUMP Backup disabled. Please contact our support for further assistance.\033[0m"); // No I18N
			return false;
		}
		return super.isValid(backupProperties);
	}

	protected void zip(File zipFolder, String zipFileName, File contentDirectory, boolean includeContentDirectoryToo, boolean includeFilesInContentDirectory, List<String> includeFileList, List<String> excludeFileList, String archivePassword, String encAlgo) throws BackupRestoreException
	{
		BaseDirInclusion baseDirInclusion;

		// includeContentDirectoryToo takes precedence: if both flags are true the whole base
		// directory goes in (ENTIRE), not just its files.
		if(includeContentDirectoryToo)
		{
			baseDirInclusion = BaseDirInclusion.ENTIRE;
		}
		else if(includeFilesInContentDirectory)
		{
			baseDirInclusion = BaseDirInclusion.ONLY_FILES;
		}
		else
		{
			baseDirInclusion = BaseDirInclusion.SELECTIVE;
		}

		try
		{
			SevenZipCompress.Builder compress = SevenZip.compressBuilder()
									.archiveFile(zipFolder.toPath().toAbsolutePath().resolve(zipFileName))
									.baseDirInclusion(baseDirInclusion)
									.validateExtension(false);
			
			// With no content directory, entries are resolved against the parent of the output
			// folder.
			compress.baseDirectory(contentDirectory != null ? contentDirectory.toPath() : zipFolder.toPath().getParent());
			
			// Null include or exclude lists become empty lists so the builder always receives a
			// list.
			compress.entriesToInclude(includeFileList != null ? includeFileList : new ArrayList<>());
			compress.entriesToExclude(excludeFileList != null ? excludeFileList : new ArrayList<>());
			// The value -1 is passed through unchanged when backUp.set.noOfThread is not
			// configured.
			int noOfThreads = AppResources.getInteger("backUp.set.noOfThread", -1);
			compress.noOfThreads(noOfThreads);

			compress.password(archivePassword.toCharArray());
			archiverSevenZip.compress(compress.build());
		}
		catch (Exception e)
		{
			// Any failure while building or compressing surfaces as PROBLEM_WHILE_ZIPPING with the
			// cause attached.
			throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_ZIPPING, e);
		}
	}

	/**
	 * Adds the listed entries to an existing archive, resolving them against the archive's own
	 * directory with SELECTIVE inclusion.
	 */
	protected void appendInZip(String zipFilePath, List<String> includeFileList, String archivePassword, String encAlgo) throws BackupRestoreException
	{
		try
		{
			SevenZipCompress.Builder compress = SevenZip.compressBuilder()
						.archiveFile(Paths.get(zipFilePath))
									.baseDirectory(Paths.get(zipFilePath).getParent())
									.baseDirInclusion(BaseDirInclusion.SELECTIVE)
									.password(archivePassword.toCharArray())
									.validateExtension(false);
			compress.entriesToInclude(includeFileList != null ? includeFileList: new ArrayList<>());
			int noOfThreads = AppResources.getInteger("backUp.set.noOfThread", -1);
			compress.noOfThreads(noOfThreads);
			archiverSevenZip.compress(compress.build());
		}
		catch (Exception e)
		{
			throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_ZIPPING, e);
		}
	}
}
