/*
 * Command-line entry point: the first argument picks a packaging handler and the second, a product
 * name, is passed to its handle method. Any exception is logged at SEVERE instead of being
 * rethrown.
 */
package com.zoho.servicelauncher.data.pkg;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DataPackage 
{
    enum Task
    {
        PRE_PKG,PKG,POST_PKG

    }
    private static Logger logger = Logger.getLogger(DataPackage.class.getName());
    
    public static void main(String[] args)throws Exception
    {
        try
        {
            // getHandler runs first, so an unknown task name fails before args[1] is read.
            DataPkgHandler handler = getHandler(args);
            handler.handle(args[1]);
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }
    
    private static DataPkgHandler getHandler(String[] args)throws DataPkgException
    {
        // The match is exact and case-sensitive against the enum constant names. Only PRE_PKG and
        // POST_PKG map to handlers, so PKG, null or any other value reaches the throw.
        if(args[0] != null && args[0].equals(Task.PRE_PKG.toString()))
        {
            return new PreDataPkgHandler();
        }
        else if(args[0] != null && args[0].equals(Task.POST_PKG.toString()))
        {
            return new PostDataPkgHandler();
        }
        throw new DataPkgException(new IllegalArgumentException("Invalid Argument passed;\n Usage: java DataPackage [PRE_PKG/POST_PKG]"));
    }
    
    
}
