/*
 * Restores a single-database Postgres backup into the server tree, and does nothing in
 * multi-database mode. Unless the IS_MULTIDB property is set to something other than true,
 * checkRestore first registers two modules and orders them, then extracts the backup archive into
 * server.home/migrationBackup. After that it copies logos and dashboard images from that folder
 * into the web apps, runs conf file migration with fixed build values, and copies two message keys
 * into the IAM language files. Every path is built from server.home once, when the object is
 * created, and checkBackup accepts every backup unchecked.
 */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.BackupRestoreSanityChecker;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.adapter.RestoreResult;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.zoho.framework.utils.archive.ZipUtils;
import com.zoho.servicelauncher.tools.conffileupdater.ConfFileChanges;
import com.zoho.servicelauncher.util.Util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.MimetypesFileTypeMap;
import javax.imageio.ImageIO;

public class ZRPostgresRestoreSanityChecker implements BackupRestoreSanityChecker
{
    private static final Logger LOGGER = Logger.getLogger(ZRPostgresRestoreSanityChecker.class.getName()); 

    /**
     * Boolean.parseBoolean is true only for "true" in any case, and an unset property defaults to
     * "true", so the restore steps run only when IS_MULTIDB is set to some other value such as
     * "false".
     */
    private boolean is_multidb = Boolean.parseBoolean(System.getProperty("IS_MULTIDB", "true"));

    /**
     * Read once per instance; if server.home is unset, string concatenation makes every derived
     * path start with "null".
     */
    String serverHome = System.getProperty("server.home");
    private String root = serverHome + File.separator + "webapps" + File.separator + "ROOT" + File.separator;
    String destDirToExtract = serverHome + File.separator + "migrationBackup";

    /**
     * Source folder for logos inside the extracted archive; logoImgPath, serverImgPath and the two
     * IAM paths below are where they are written.
     */
    private String logoImagePath = destDirToExtract + File.separator + "logoImages" + File.separator;
    private String logoImgPath = root + "themes" + File.separator + "common" + File.separator + "images" + File.separator;
    private String serverImgPath = root + "serverimages" + File.separator;
    private String iamLogoPath = serverHome + File.separator + "webapps" + File.separator + "iam" + File.separator +"images" + File.separator + "zlogo.png";
    /**
     * Unlike the folder paths above, this one has no trailing separator, because copyDirectory
     * adds its own.
     */
    private String dashboardImgePath= root + "zrop"+File.separator+"images"+File.separator+"dashboardimages";
    private String iamBrandImgpath = serverHome + File.separator + "brand" + File.separator + "webapps" + File.separator + "iam" + File.separator + "images" + File.separator + "zlogo.png";
    private String langDir = serverHome + File.separator + "lib" + File.separator + "iam" + File.separator + "resources";
    
    //conf files
    private String iamMessFile = serverHome + File.separator + "migrationBackup" + File.separator + "confFiles" + File.separator + "MessageResources_en.properties";

    /**
     * These two are copied to the top of server home by performrestoreOfEarFiles.
     */
    private String masterIV = serverHome + File.separator + "migrationBackup" + File.separator + "earFiles" + File.separator + "masterIV";
    private String masterKey = serverHome + File.separator + "migrationBackup" + File.separator + "earFiles" + File.separator + "masterKey";

    String propFileName = serverHome + File.separator + "conf" + File.separator + "updateProperties.txt";

    @Override
    public boolean checkBackup(BackupResult backupResult)
    {
        return true;
    }

    @Override
    public boolean checkRestore(RestoreResult restoreResult)
    {
        // Multi-database mode returns success before any module, extraction or file step runs.
        if(is_multidb)
        {
            return true;
        }
        
        // Modules are added first, and a failure here or in the extraction throws and aborts the
        // restore. The later steps only log their errors, so this method still returns true.
        ConsoleOut.println("Adding Modules");
        addModule("Accounts", 85);
        addModule("BI", 80);

        // Extraction must come before the copy steps, since they all read from migrationBackup.
        unzipBackup(restoreResult);

        performRestoreOfLogo();
        performRestoreOfDashboardImages();
        performRestoreOfConfFiles();

        //update changes to all the lang property files in lib/iam/resources folder
        doLangFileChanges();
        
        LOGGER.info("DB restored successfully");
        ConsoleOut.println("DB restored successfully");
        
        return true;
    }

 
    /**
     * Registers the module with PersistenceInitializer, then loads its Module row by MODULENAME
     * and stores the given MODULEORDER, so Accounts gets 85 and BI gets 80.
     */
    private void addModule(String moduleName, int moduleOrder)
    {
        LOGGER.info("Adding " + moduleName + " Module");
        SchemaBrowserUtil.setReady(true);
        try
        {
            PersistenceInitializer.addModule(moduleName);
            DataObject dataObject = DataAccess.get("Module", new Criteria(Column.getColumn("Module","MODULENAME"),moduleName,Criteria.EQUAL));
            // Takes the first Module row in the result for this name and rewrites only its
            // MODULEORDER.
            Row row = dataObject.getRow("Module");
            row.set("MODULEORDER", new Integer(moduleOrder));
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
            LOGGER.info("Restore files Started");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // The new exception carries only the module name, not the cause; the stack trace above
            // is the only record of it, and checkRestore does not catch it.
            throw new RuntimeException("Problem while restoring "+ moduleName +" information");
        }
    }

    private void unzipBackup(RestoreResult restoreResult)
    {
        // The archive path is the backup folder and file name joined with the platform separator.
        String backupFilePath = restoreResult.getBackupFolder()+File.separator+restoreResult.getBackupFile();
        LOGGER.log(Level.INFO,"About to perform unzip of backupfile : "+backupFilePath);
        try
        {
            File destDirFile = new File(destDirToExtract);
            if(!destDirFile.exists())
            {
                // mkdir creates only the last directory, so server home must already exist.
                destDirFile.mkdir();
            }
            ZipUtils.unZip(backupFilePath, destDirToExtract);     
        }
        catch (Exception e)
        {
            // Extraction failure stops the restore, so no later step works on a stale or missing
            // migrationBackup.
            LOGGER.log(Level.SEVERE,"Could not extract backupfile : "+backupFilePath+". Reason : "+e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("Could not extract backupfile : "+backupFilePath, e);
        }    
        LOGGER.info("Successfully unzipsped backupfile in : "+serverHome);
    }

    /**
     * Both files sit in one try, so if copying masterIV fails, masterKey is not attempted.
     */
    private void performrestoreOfEarFiles()
    {
        try
        {
            copyFile(masterIV, serverHome + File.separator + "masterIV");
            copyFile(masterKey, serverHome + File.separator + "masterKey");            
        }
        catch (IOException e)
        {
            LOGGER.log(Level.INFO, "Problem while copying EAR files");
            e.printStackTrace();
        }
    }

    /**
     * Sends fixed values to the conf file migration: previous build 3500, version 3.5.0, and
     * patchversion set to the migrationBackup folder name, plus server home.
     */
    private void performRestoreOfConfFiles()
    {
        try
        {
            Properties updateProps = new Properties();
            updateProps.setProperty("context","SERVER");
            updateProps.setProperty("patchversion","migrationBackup");
            updateProps.setProperty("PreviousBuildNumber","3500");
            updateProps.setProperty("mode","true");
            updateProps.setProperty("version","3.5.0");
            updateProps.setProperty("home",serverHome);
            doConfFileChanges(updateProps);
        }
        catch(Exception e)
        {
            // doConfFileChanges catches its own migration errors, so this catch only sees failures
            // outside that call.
            LOGGER.log(Level.SEVERE, "!!!!!!!!!!!!!!Error in updating conf file");
            e.printStackTrace();
        }
    }
 
    private void doConfFileChanges(Properties prop)
    {
        LOGGER.log(Level.INFO, "About to perform conf file migration.  Props used " + prop);
        // Falls back to 3500 when the key is absent; a non-numeric value makes parseInt throw
        // inside the try below, where it is logged.
        String oldBuildNumber = prop.getProperty("PreviousBuildNumber","3500");
        String rootDir = System.getProperty("user.dir");
        // user.dir is JVM-wide. It points one level above the working directory only while
        // ConfFileChanges runs, and the finally block puts it back even when the update fails.
        System.setProperty("user.dir", rootDir + File.separator + "..");
        ConfFileChanges confChanges = new ConfFileChanges();
        LOGGER.log(Level.INFO, "build no" + oldBuildNumber);
        try
        {
            confChanges.updateChanges(Integer.parseInt(oldBuildNumber), prop);
            LOGGER.log(Level.INFO, "Successfully performed conf file migration");
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "!!!!!!!!!!!!!!Error in updating conf file");
            e.printStackTrace();
        }
        finally
        {
            System.setProperty("user.dir", rootDir);
        }
    }

    /**
     * Reads two keys from the backed-up English message file and writes each value into every
     * MessageResources_ file under lib/iam/resources.
     */
    private void doLangFileChanges()
    {
        try
        {
            LOGGER.log(Level.INFO, "About to update IAM Languages files");
            Properties messProps = Util.readPropertiesFile(iamMessFile);
            String title = messProps.getProperty("IAM.HOME.WELCOMEPAGE.TITLE1");
            String orText = messProps.getProperty("IAM.OR");
            Util.writeIntoIAMLangFileGroup(langDir, "MessageResources_", "IAM.HOME.WELCOMEPAGE.TITLE1", title);
            Util.writeIntoIAMLangFileGroup(langDir, "MessageResources_", "IAM.OR", orText);
            LOGGER.log(Level.INFO, "Successfully updated IAM Languages files");
        }
        catch (Exception e)
        {
            LOGGER.log(Level.INFO, "Problem while updating IAM Languages files");
            e.printStackTrace();
        }
    }

    /**
     * Rebrandzdblogo.png is written three times: as PNG, as JPG, and as zdblogo.jpg.
     */
    private void performRestoreOfLogo()
    {
        LOGGER.info("About to restore logo");
        // copyImgFile logs its own read and write errors, so one missing source does not stop the
        // later copies; this catch only sees a failed stream close.
        try
        {
            copyImgFile(new File(logoImagePath + "Rebrandzdblogo.png"), new File(logoImgPath + "Rebrandzdblogo.png"), "PNG");
            copyImgFile(new File(logoImagePath + "Rebrandzdblogo.png"), new File(logoImgPath + "Rebrandzdblogo.jpg"),"JPG");
            copyImgFile(new File(logoImagePath + "Rebrandzdblogo.png"), new File(logoImgPath + "zdblogo.jpg"),"jpg");
            copyImgFile(new File(logoImagePath + "prodlogo.png"), new File(logoImgPath + "prodlogo.png"), "PNG");
            copyImgFile(new File(logoImagePath + "prodlogo.png"), new File(logoImgPath + "prodlogo.jpg"),"JPG");
            copyImgFile(new File(logoImagePath + "poweredbylogoforOP.gif"), new File(serverImgPath + "poweredbylogoforOP.gif"), "GIF");
            copyImgFile(new File(logoImagePath + "zlogo.png"), new File(iamLogoPath), "PNG");
            
            // The same zlogo.png also goes into the brand copy of the IAM images.
            copyImgFile(new File(logoImagePath + "zlogo.png"), new File(iamBrandImgpath), "PNG");   
        }
        catch (IOException e)
        {
            LOGGER.info("Exception while copying file.. ");
            e.printStackTrace();
        }
        // Logged even when some copies failed, since those failures are only logged inside
        // copyImgFile.
        LOGGER.info("Successfully restored logo");
    }

    private void performRestoreOfDashboardImages()
    {
        LOGGER.info("About to restore dashboardimages");
        copyDirectory(destDirToExtract + File.separator + "dashboardimages", dashboardImgePath);
        LOGGER.info("Successfully restored dashboardimages");
    }
    
    /**
     * Copies only the top-level entries of srcDir and does nothing when srcDir is not a directory.
     */
    private void copyDirectory(String srcDir, String destDir)
    {
        LOGGER.info(srcDir);
        File fsrc = new File(srcDir);
        File fdest = new File(destDir);
        if (fsrc.isDirectory())
        {
            if (!fdest.exists())
                fdest.mkdir();
            
            for (File singleFile : fsrc.listFiles())
            {
                // The type is guessed from the file name and cut at the slash, for example
                // "image/gif" gives "image"; an unknown extension maps to
                // "application/octet-stream" and so is copied byte for byte.
                String type = new MimetypesFileTypeMap().getContentType(singleFile).split("/")[0];
                String srcFileName = singleFile.getName();
                // Text after the last dot, for example "chart.png" gives "png"; a name with no dot
                // gives the whole name, because lastIndexOf returns -1.
                String fileFormat = srcFileName.substring(srcFileName.lastIndexOf(".")+1);
                LOGGER.info("src file name   " + srcFileName + " ff  " + fileFormat);
                File SrcFile = new File(srcDir + File.separator + srcFileName);
                File destFile = new File(destDir + File.separator + srcFileName);
                try
                {
                    if (type.equalsIgnoreCase("image"))
                    {
                        copyImgFile(SrcFile, destFile, fileFormat);
                    }
                    else
                    {
                        copyFile(srcDir + File.separator + srcFileName, destDir + File.separator + srcFileName);
                    }
                }
                catch (IOException e)
                {
                       // A failure on one file is logged and the loop goes on to the next.
                       e.printStackTrace();
                }
            }
        }                
    }
    
    /**
     * Decodes the source and re-encodes it in fileFormat, so a PNG source can become a JPG file.
     * Errors are logged rather than thrown, and only close() can throw to the caller.
     */
    private void copyImgFile(File srcFile, File destFile, String fileFormat) throws IOException
    {                        
        FileInputStream srcStream = null;
        try
        {
        	srcStream = new FileInputStream(srcFile);
        	BufferedImage image = ImageIO.read(srcStream);
        	// ImageIO.read gives null for a file it cannot decode, and write gives false when no
        	// writer takes the image (an alpha PNG as JPG); both are failures.
        	if (image == null || !ImageIO.write(image, fileFormat, destFile))
        	{
        		throw new IOException("No " + fileFormat + " image could be written from " + srcFile.getName());
        	}
        	LOGGER.log(Level.INFO, "FILE COPIED FROM " + srcFile.getPath() + " TO " + destFile.getPath());
        }
        catch (IOException ex)
        {
            LOGGER.log(Level.INFO, "FILE COPIED FROM " + srcFile.getName() + " TO " + destFile.getName() + "  FAILED");
            ex.printStackTrace();
        }
        finally
        {
            if (srcStream != null)
            {
                srcStream.close();
            }
        }
    }
    
    /**
     * Files.copy without REPLACE_EXISTING fails if the target exists, so the target is deleted
     * first, but only when the source exists. With no source, the old target stays and Files.copy
     * throws.
     */
    private void copyFile(String src, String dest) throws IOException
    {
        if(new File(src).exists()) {
            new File(dest).delete();
        }
        Path source = Paths.get(src);
        Path target = Paths.get(dest);
        Files.copy(source,target);
        LOGGER.info("FileName copied:: "+src);
    }
}
