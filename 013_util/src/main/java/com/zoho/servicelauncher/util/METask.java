/*
 * Runs the post-install steps. When called with "true", it extracts the backup archive into
 * pgsql/data if it exists and deletes both preBundler scripts. In every mode it then copies the
 * brand folder over the install root, creates the OEM lock file when InstallTxt reports an OEM
 * build, and sets product.edition to Standard when trimmed.build.name is set. Any exception prints
 * the trace and exits with status 1.
 */
package com.zoho.servicelauncher.util;

import com.zoho.framework.utils.archive.SevenZipUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

public class METask {
    private static final Logger LOGGER = Logger.getLogger(METask.class.getName());

    private static String separator = File.separator;
    static String source = ".." + separator + "brand";
    static String dest = "..";
    static String lockFileOEM = ".." + separator + "doOEMMerge.lck";
    static String installTxt = ".."+File.separator+"conf"+File.separator+"install.txt";

    public static void main(String[] args) {
        // args[0] is required; with no arguments the resulting exception is thrown outside
        // performTask's try block.
        performTask(args[0]);
    }
    public static void performTask(String isInstallShield) {
        try{
            if("true".equals(isInstallShield)){
                File source = new File(".."+separator+"Backup"+separator+"PrePkgBackup.ezip");
                if(source.exists()){
                    File destination = new File(".."+separator+"pgsql"+separator+"data");
                    LOGGER.log(Level.INFO, "--------- PrePkg Data Zip to be copied to pgsql/data----------");
                    SevenZipUtils.unZip(source, destination, null, null,"pukcaBgkPerP");
                }
                File preBundlerBash = new File(".."+separator+"bin"+separator+"preBundler.sh");
                File preBundlerBat = new File(".."+separator+"bin"+separator+"preBundler.bat");
                if(preBundlerBash.exists()) {
                    preBundlerBash.delete();
                }
                if(preBundlerBat.exists()) {
                    preBundlerBat.delete();
                }
            }
            copyFolder(new File(source), new File(dest));
            if(InstallTxt.isOpOEM()) {
                File f = new File(lockFileOEM);
                f.createNewFile();
            }
            // Any non-null trimmed.build.name, even an empty one, switches the edition.
            if(InstallTxt.getProp("trimmed.build.name")!=null) {
               Util.updateKeyValuePair(installTxt,"product.edition","Standard");
            }
        } catch (Exception e){
            e.printStackTrace();
            System.exit(1);
        }
    }
    /**
     * Copies recursively, replacing destination files of the same name and keeping files that
     * exist only in the destination. mkdir creates one level only, so each parent must already
     * exist; the recursion creates parents before children.
     */
    public static void copyFolder(File sourceFolder, File destinationFolder) throws IOException {

        if (sourceFolder.isDirectory()) {
            if (!destinationFolder.exists()) {
                destinationFolder.mkdir();
                LOGGER.log(Level.INFO, "Directory created :: " + destinationFolder);
            }
            String[] files = sourceFolder.list();
            for (String file : files) {
                File srcFile = new File(sourceFolder, file);
                File destFile = new File(destinationFolder, file);
                copyFolder(srcFile, destFile);
            }
        }
        else {
            Files.copy(sourceFolder.toPath(), destinationFolder.toPath(), StandardCopyOption.REPLACE_EXISTING);
            LOGGER.log(Level.INFO, "File copied :: " + destinationFolder);
        }
    }
}
