/*
 * Writes a placeholder install.txt, then copies the license files from lib to logs for later
 * restore.
 */
package com.zoho.servicelauncher.data.pkg;

public class PreDataPkgHandler implements DataPkgHandler
{   
    @Override
    public void handle(String prodName) throws DataPkgException 
    {
        DataPkgUtil.createDummyInstallTxt(prodName);
        DataPkgUtil.bkupLicfiles();
    }
}
