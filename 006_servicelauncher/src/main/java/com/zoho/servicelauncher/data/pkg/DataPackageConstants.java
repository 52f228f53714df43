/*
 * Holds install paths, each built from the server.dir system property plus a trailing separator.
 * Also holds the license file names that are backed up and restored, and a helper that closes
 * streams.
 */
package com.zoho.servicelauncher.data.pkg;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataPackageConstants 
{
    
    /**
     * This is read once at class load. If server.dir is unset, string concatenation turns the null
     * into the text null at the start of every path.
     */
    public static final String SL_HOME =  System.getProperty("server.dir") + File.separator;
    public static final String DB_HOME = SL_HOME + "pgsql" + File.separator;
    public static final String LOGS_DIR = SL_HOME + "logs" + File.separator;
    public static final String INSTALL_TXT_LOCATION = SL_HOME + "conf" + File.separator + "install.txt";
    public static final String LIC_FROM_DIR =  SL_HOME + "lib" + File.separator;
    public static final String LIC_TO_DIR =  SL_HOME + "logs" + File.separator;
    public static final String ADVENTNET_LIC_FILE = "AdventNetLicense.xml";
    private static Logger logger = Logger.getLogger(DataPackageConstants.class.getName());
    public static final List<String> LIC_FILES = new ArrayList<String>();
    static
    {
        LIC_FILES.add("StandardEvaluation.xml");
        LIC_FILES.add("product.dat");
        LIC_FILES.add("petinfo.dat");
        
    }
    /**
     * Map.of gives an immutable single-entry map from the lib directory to the logs directory.
     */
    public static final Map<String, String> LIC_DIR_MAP = Map.of(LIC_FROM_DIR, LIC_TO_DIR);
    
    /**
     * Non-null arguments are closed in order. The try wraps the whole loop, so an IOException from
     * one argument ends the loop and is only logged.
     */
    public static void close(Closeable... closebles)
    {
        if(closebles != null)
        {
            try 
            {
                for(Closeable close : closebles)
                {
                    if(close != null)
                    {
                        close.close();
                    }
                }
            }
            catch (IOException ex) 
            {
                logger.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
    }
}
