/*
 * Finishes packaging: after a fixed 30-second wait, the logs folder is copied into prepackagelogs.
 * License files are then restored, and the logs and other generated files are deleted.
 */
package com.zoho.servicelauncher.data.pkg;

import com.zoho.servicelauncher.util.FolderCopy;

import java.io.File;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PostDataPkgHandler implements DataPkgHandler
{
    private static Logger logger = Logger.getLogger(PostDataPkgHandler.class.getName());
    
    @Override
    public void handle(String prodName) throws DataPkgException 
    {
        try 
        {
            // An interrupt only cuts the wait short and is logged, and the steps below still run.
            Thread.sleep(30000);
        }
        catch (InterruptedException ex) 
        {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        try 
        {
            // A failed copy is thrown before any license file is restored or any file deleted.
            FolderCopy.copyDir(DataPackageConstants.LOGS_DIR, DataPackageConstants.SL_HOME +"prepackagelogs"+ File.separator, true , Arrays.asList(new String[]{".xml",".lck",".dat"}));
        }
        catch (Exception e)
        {
            throw new DataPkgException(e);
        }

        DataPkgUtil.resetLicFiles();
        DataPkgUtil.deleteLogFiles();
        DataPkgUtil.deleteOtherFiles();
    }
}
