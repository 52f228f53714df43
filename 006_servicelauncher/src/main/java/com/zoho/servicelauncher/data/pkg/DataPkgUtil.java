/*
 * Carries out the file steps of packaging: writing a placeholder install.txt, copying license
 * files from lib to logs and back, and deleting logs, install.txt, the database tmp folder and
 * webapps ROOT. Public methods wrap failures in DataPkgException. Deletion runs through a
 * recursive deleteFiles that skips files by name and can also remove the directories it empties.
 */
package com.zoho.servicelauncher.data.pkg;

import com.zoho.servicelauncher.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataPkgUtil {

    private static final Logger LOGGER = Logger.getLogger(DataPkgUtil.class.getName());    
 

    /**
     * Creates or truncates install.txt and writes it in Java properties format. A prodName of ME
     * selects one set of name and contact values and any other value selects the other set. A null
     * prodName throws inside the try, so it surfaces as DataPkgException. The stream is closed in
     * finally even when writing fails.
     */
    public static void createDummyInstallTxt(String prodName) throws DataPkgException {

        OutputStream output = null;

        try {
            File f = new File(DataPackageConstants.INSTALL_TXT_LOCATION);
            if (!f.exists()) {
                f.createNewFile();
            }
            output = new FileOutputStream(f);
            //set the properties value
            Properties INSTALL_TXT_PROPS = new Properties();
            INSTALL_TXT_PROPS.setProperty("creator.https.port", "8443");//HTTPS PORT NUMBER Over NO GUI
            INSTALL_TXT_PROPS.setProperty("product.name", prodName.equals("ME") ? "AppCreator" : "Zoho Creator");
            INSTALL_TXT_PROPS.setProperty("static.user.name", "admin");
            INSTALL_TXT_PROPS.setProperty("static.org.name", "ZCOP");
            INSTALL_TXT_PROPS.setProperty("support.emailid", prodName.equals("ME") ? "support@product-one.example" : "support@product-two.example");
            INSTALL_TXT_PROPS.setProperty("sales.emailid", prodName.equals("ME") ? "sales@product-one.example" : "sales@product-two.example");
            INSTALL_TXT_PROPS.setProperty("contact.number", prodName.equals("ME") ? "+1 555 010 0100" : "+1 555 010 0199");
            INSTALL_TXT_PROPS.setProperty("user.emailid", "temp@temp.com");
            INSTALL_TXT_PROPS.setProperty("product.edition", "PROFESSIONAL");
            // store writes a timestamp comment line before the entries, even when the comment is
            // null.
            INSTALL_TXT_PROPS.store(output, null);

        } catch (Exception e) {
            throw new DataPkgException("Exception occured while creating dummy install.txt ", e);
        } finally {
            DataPackageConstants.close(output);
        }

    }

    public static void bkupLicfiles() throws DataPkgException {
        try {
            String fromDir = DataPackageConstants.LIC_FROM_DIR;
            String toDir = DataPackageConstants.LIC_TO_DIR;
            // The first failed copy skips the remaining names and is rethrown as DataPkgException.
            for (String licFile : DataPackageConstants.LIC_FILES) {
                Util.copyFile(fromDir + licFile, toDir + licFile);
            }
        } catch (Exception e) {
            throw new DataPkgException("Exception occured while copying license files ", e);
        }

    }
    
    /**
     * Does the reverse of bkupLicfiles by copying the saved files from logs back to lib. It then
     * deletes the file in lib named by ADVENTNET_LIC_FILE.
     */
    public static void resetLicFiles() throws DataPkgException {
        try {
            String fromDir = DataPackageConstants.LIC_TO_DIR;
            String toDir = DataPackageConstants.LIC_FROM_DIR;
            for (String licFile : DataPackageConstants.LIC_FILES) {
                Util.copyFile(fromDir + licFile, toDir + licFile);
            }
            Util.deleteFile(DataPackageConstants.SL_HOME+"lib"+File.separator+ DataPackageConstants.ADVENTNET_LIC_FILE);
            
        } catch (Exception e) {
            throw new DataPkgException("Exception occured while copying license files ", e);
        }
    }

    /**
     * Empties the logs folder but keeps the folder itself, its subfolders and any file named
     * dummy.txt. It then removes a subfolder literally named Not defined.
     */
    public static void deleteLogFiles() throws DataPkgException {
        deleteFiles(new File(DataPackageConstants.LOGS_DIR), "dummy.txt");
        deleteFolder(DataPackageConstants.SL_HOME + "logs" + File.separator + "Not defined");
    }

    public static void deleteOtherFiles() throws DataPkgException {
        deleteFiles(new File(DataPackageConstants.INSTALL_TXT_LOCATION));
        deleteDBFiles();
        deleteFolder(DataPackageConstants.SL_HOME + File.separator + "webapps" + File.separator + "ROOT");

    }
    
    public static void deleteDBFiles() throws DataPkgException 
    {
        deleteFolder(DataPackageConstants.DB_HOME + "tmp");
    }

    /**
     * Does nothing unless the path exists. Otherwise it empties the folder recursively, subfolders
     * included, and then deletes the folder itself.
     */
    private static void deleteFolder(String fileLocation) throws DataPkgException {
        File f = new File(fileLocation);
        if(f.exists())
        {
        	LOGGER.log(Level.INFO, "Deleting the complete folder {0}", fileLocation); 
            deleteFiles(f, true);
            f.delete();
        }
    }

    private static void deleteFiles(File f ,String... excludeFiles) throws DataPkgException 
    {
        deleteFiles(f , false , excludeFiles);
    }
    
    /**
     * A file whose simple name matches an excluded name is kept at any depth, and any other file
     * is deleted. A directory has each child handled the same way, and it is deleted only when
     * deleteFolder is true. For example, logs holding a.log, dummy.txt and an empty sub directory
     * ends with dummy.txt and sub. A failed delete throws inside the try, so it comes out wrapped
     * twice.
     */
    private static void deleteFiles(File f, boolean deleteFolder, String... excludeFiles) throws DataPkgException {
        try {
            if (f.isDirectory() == false) {
                for (String excludeFile : excludeFiles) {
                    if (f.getName().equals(excludeFile)) {
                        return;
                    }
                }
            }
            else
            {
            	LOGGER.log(Level.INFO, "Deleting the files under the folder {0}  and excluding the file {1}", new Object[]{f.getAbsolutePath(),Arrays.asList(excludeFiles)});
            	// listFiles returns null for a directory that cannot be read; the loop then raises
            	// NullPointerException, which the catch wraps.
            	for (File c : f.listFiles()) 
            	{
            		deleteFiles(c, deleteFolder, excludeFiles);
            	}
            	if(!deleteFolder)
            	{
            		return;
            	}
            }
            if (f.delete()) {
                return;
            }
            throw new DataPkgException(new FileNotFoundException("Failed to delete file: " + f));

        } catch (Exception e) {
            throw new DataPkgException("Exception occured while deleting file ", e);
        }

    }

}
