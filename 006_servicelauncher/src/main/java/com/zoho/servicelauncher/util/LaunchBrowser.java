/*
 * Starts the checkSite.sh script from server.home/bin, passing the HTTPS port read from
 * install.txt and a code for the operating system, and logs the command or any failure.
 */
package com.zoho.servicelauncher.util;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LaunchBrowser
{
    private static final Logger LOGGER = Logger.getLogger(LaunchBrowser.class.getName());
    public static void main(String[] args)
    {
        String osName = System.getProperty("os.name");//NO I18N
        LOGGER.info("###LaunchBrowser osName###  : "+osName); //no i18n
        launchWebBrowser(osName);
    }

    public static void launchWebBrowser(String osName)
    {
        try
        {
            // 0 for Linux, 1 for Mac OS X, -1 for any other os.name.
            int operatingSystem = -1 ;
            String scriptPath = "."+File.separator+"checkSite.sh"; //No i18N
            String homeDir = System.getProperty("server.home"); //No i18N
            // Throws NullPointerException when server.home is unset; the catch below logs it and
            // nothing runs.
            String homeDirPath = new File(homeDir).getAbsolutePath();
            String binPath = homeDirPath+File.separator+"bin"+File.separator;
            String command = "";
            String httpsPort = InstallTxt.getProp("creator.https.port"); // No i18N
            if (httpsPort == null) {
                httpsPort = InstallTxt.getProp("reports.https.port"); // No i18N
            }
            if (osName.equals("Linux")){
                operatingSystem = 0 ;
            }
            else if (osName.equals("Mac OS X")){
                operatingSystem = 1;
            }
            // E.g. "./checkSite.sh 8443 0"; the port is creator.https.port, else reports.https.port
            // (null when neither is set).
            command = scriptPath+" "+httpsPort+" "+operatingSystem;
            if(!command.trim().equals("")){
                // exec splits the command on whitespace and runs it with bin as the working
                // directory and the inherited environment; it does not wait for the script to
                // finish.
                Runtime.getRuntime().exec(command,null,new File(binPath));
                LOGGER.info("###Launched Url with command###  : "+command); //no i18n
            }
        }
        catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Problem in launching browser", ex); //no i18n
        }
    }
}
