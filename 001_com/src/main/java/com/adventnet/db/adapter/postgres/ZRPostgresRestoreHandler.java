/*
 * Overrides two Postgres restore checks so that a backup is accepted only when it matches the
 * running product, and lets zrop.force.restore bypass both. isBackupCompatible extracts
 * build_info.properties and app.properties from the backup into a temporary directory. It then
 * compares their build number, product name and is.op.oem values with the installation's, and
 * always deletes the directory afterwards. isCompatibleVersion works on files already extracted to
 * the temp backup directory. It prefers a VersionHandler named in version.conf and otherwise
 * compares the AllVersions value against the versions from Patch/specs.xml.
 */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.VersionHandler;
import com.adventnet.zoho.db.onpremise.server.util.ZROPFileUtil;
import com.adventnet.zoho.db.onpremise.tools.ZROPSupportUtil;
import com.zoho.conf.Configuration;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZRPostgresRestoreHandler extends PostgresRestoreHandler
{

	private static final Logger LOGGER = Logger.getLogger(ZRPostgresRestoreHandler.class.getName());

	/**
	 * Returns true without opening the archive when force restore is on. Otherwise any extraction
	 * or read failure returns false.
	 */
	protected boolean isBackupCompatible(String fullBackupZipFileName, BackupRestoreConfigurations.RESET_MICKEY resetMickeyType, String password) throws BackupRestoreException
	{
		boolean isCompatible = false;
		if(Configuration.getBoolean("zrop.force.restore", "false")){
			return true;
		}
		else{
			// The path is relative, so "tmp" resolves against the process working directory.
			File tmpDir = new File("tmp"); // No i18n
			String buildInfoFile =  "BackupSanity"+File.separator+"conf"+File.separator+"build_info.properties";
			String backupAppProp =  "BackupSanity"+File.separator+"conf"+File.separator+"app.properties";
			String currentAppProp = System.getProperty("server.home")+File.separator+"conf"+File.separator+"app.properties";
			try {
				try{
					// Only the two properties files are extracted, keeping their BackupSanity/conf
					// paths under tmp.
					unZip(new File(fullBackupZipFileName), tmpDir, Arrays.asList(buildInfoFile, backupAppProp), null, password);
				}
				catch (Exception e){
					LOGGER.log(Level.SEVERE, "Problem while unzipping. Error Trace: ",e);
					return isCompatible;
				}
				String currentBuildNo = ZROPSupportUtil.getProductInfo().getProperty("BUILDNUMBER").trim();
				String currentProductName = ZROPSupportUtil.getProductInfo().getProperty("PRODUCT_NAME").trim();
				Boolean iscurrentBuildoem = Boolean.parseBoolean(ZROPSupportUtil.getProductInfo(currentAppProp).getProperty("is.op.oem"));
				String backupBuildNo = ZROPSupportUtil.getProductInfo(tmpDir+File.separator+buildInfoFile).getProperty("BUILDNUMBER").trim();
				String backupProductName = ZROPSupportUtil.getProductInfo(tmpDir+File.separator+buildInfoFile).getProperty("PRODUCT_NAME").trim();
				Boolean isbackupBuildoem = Boolean.parseBoolean(ZROPSupportUtil.getProductInfo(tmpDir+File.separator+backupAppProp).getProperty("is.op.oem"));
				LOGGER.info("Current build: "+currentBuildNo);
				LOGGER.info("Backup ZIP build: "+backupBuildNo);
				// All three must match. For example, build 5000 against a backup of build 4999 is
				// incompatible even if the product name and OEM flag agree. The Boolean objects
				// come from autoboxing a parsed boolean, which yields the shared TRUE or FALSE
				// instances, so == compares their values.
				isCompatible = currentBuildNo.equals(backupBuildNo) && (currentProductName.equals(backupProductName))  && (iscurrentBuildoem == isbackupBuildoem);
				if(!isCompatible){
					ConsoleOut.println("\n\n\033[1;31mIncompatible Backup File.\033[0m");
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "[RESTORE]Exception while checking build compatability. Exception: ",e);
				return isCompatible;
			}
			finally
			{
				// Runs on every exit path, including the early return after a failed unzip.
				ZROPFileUtil.deleteDirectory(tmpDir);
			}
			return isCompatible;
		}
	}

	/**
	 * This reads files already extracted to the temp backup directory. An exception returns false.
	 */
	protected boolean isCompatibleVersion(String zipFilePath, Properties backupRestoreProps, String archivePassword)
	{
		if(Configuration.getBoolean("zrop.force.restore", "false"))
		{
			return true;
		}
		boolean isCompatible = true;
		try
		{
			//read  backuprestore conf
			File backupRestoreConfFile = new File(getTempBackupDirectory(), "backuprestore.conf");
			// The file's entries are merged into the caller's Properties object, so the caller
			// sees them after this returns.
			if( backupRestoreConfFile.exists() )
			{
				backupRestoreProps.putAll(FileUtils.readPropertyFile(backupRestoreConfFile));
			}

			//Using version.conf for dump db product compatibility
			File versionConfFile = new File(getTempBackupDirectory(), "version.conf"); // No I18N						
			if( versionConfFile.exists()){
				Properties props = FileUtils.readPropertyFile(versionConfFile);
				String handlerClass = props.getProperty("handler"); //No I18N
				LOGGER.log(Level.INFO, "RestoreDB handler class ::: {0}", handlerClass);
				// The class named by the "handler" key is loaded through the context class loader
				// and must be a VersionHandler. Its isCompatible result on the "version" value
				// decides the outcome.
				Class<? extends VersionHandler> handlerType = Thread.currentThread().getContextClassLoader().loadClass(handlerClass).asSubclass(VersionHandler.class);
				VersionHandler handler = handlerType.newInstance();

				String version = props.getProperty("version");
				LOGGER.log(Level.INFO, "RestoreDB zip version ::: {0}", version);
				isCompatible = handler.isCompatible(version);
			}
			else
			{
				LOGGER.info("version.conf file does not exist. Hence compatible check done "
						+ "using spec.xml property.");
				// If specs.xml is absent, allVersionsFromPatchDir stays null.
				File specsFile = new File(SERVER_HOME + "/Patch/specs.xml");  //No I18N
				String allVersionsFromPatchDir = null;
				if( specsFile.exists())
				{
					allVersionsFromPatchDir = getAllVersions(specsFile); 
				}

				LOGGER.info("Checking compatibility with spec.xml");
				String allVersionsFromZip = backupRestoreProps.getProperty("AllVersions");

				// Compatible when both sides are null, when one is "" and the other null, or when
				// both are non-null and equal. For example, zip "" with patch "" passes through
				// the last clause. Zip "1,2" with a null patch value fails and prints both values.
				if( ( (allVersionsFromZip == null && allVersionsFromPatchDir == null) || 
						( ("").equals(allVersionsFromZip) && allVersionsFromPatchDir == null) || 
						( allVersionsFromZip == null && ("").equals(allVersionsFromPatchDir) ) ||
						( (allVersionsFromZip != null && allVersionsFromPatchDir != null) && (allVersionsFromZip.equals(allVersionsFromPatchDir)) ) ) )
				{
					isCompatible = true;
				}
				else
				{
					ConsoleOut.println("This backup file ["+zipFilePath+"] and the current version of the product are not compatible.");
					ConsoleOut.println("Versions from zip file  ::: "+allVersionsFromZip);
					ConsoleOut.println("Versions from patch dir ::: "+allVersionsFromPatchDir);
					isCompatible = false;
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while checking compatible version for dump backup restoration. Trace: ",e);
			// Any exception, such as a missing handler class, makes the method report
			// incompatibility instead of propagating.
			isCompatible = false;
		}
		LOGGER.log(Level.INFO, "isCompatible returns :::: {0}", isCompatible);
		return isCompatible;		
	}
}
