/*
 * Single-method contract that handles one product name and reports failure as DataPkgException.
 */
package com.zoho.servicelauncher.data.pkg;

public interface DataPkgHandler
{
    void handle(String prodName) throws DataPkgException;
}
