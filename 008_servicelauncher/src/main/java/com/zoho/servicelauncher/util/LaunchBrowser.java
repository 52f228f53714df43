/*
 * Runs the checkSite.sh script from the server's bin directory, passing an OS code, the configured
 * host name, the HTTPS port from install.txt and the server URL. The URL joins the configured
 * connect protocol with the creator server name. Failures are logged, not thrown.
 */
package com.zoho.servicelauncher.util;

import com.zoho.conf.Configuration;
import com.zoho.creator.config.util.PropertiesUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LaunchBrowser {
    private static final Logger LOGGER = Logger.getLogger(LaunchBrowser.class.getName());
    
    
    public static void main(String[] args) {
        String osName = System.getProperty("os.name");
        LOGGER.info("###LaunchBrowser osName###  : "+osName);
        launchWebBrowser(osName);
    }
    
    
    public static void launchWebBrowser(String osName){
        try{
            
            // Stays -1 for any OS other than Linux (0) and Mac OS X (1), and the script receives
            // it unchanged.
            int operatingSystem = -1;
            String scriptPath = "."+File.separator+"checkSite.sh";
            String homeDir = System.getProperty("server.home"); 
            String homeDirPath = new File(homeDir).getAbsolutePath();
            String binPath = homeDirPath + File.separator + "bin" + File.separator;
            
            String hostName = PropertiesUtil.ZCProperties.get("opHostName");
            String serverURL = Configuration.getString("connect.protocol")+"://"+ PropertiesUtil.ZCProperties.get("creatorservername");
            
            String space = " ";
            String command = "";
            String httpsPort = InstallTxt.getProp("creator.https.port");
            if (osName.equals("Linux")){
                operatingSystem = 0;
            }else if (osName.equals("Mac OS X")){
                operatingSystem = 1;
            }
            
            command = scriptPath+space+operatingSystem+space+hostName+space+httpsPort+space+serverURL;
            if(!command.trim().equals("")){
                // The working directory is set to bin so that the relative script path resolves
                // there.
                Runtime.getRuntime().exec(command, null, new File(binPath));   
                LOGGER.info("###Launched Url with command###  : "+command);
            }  
            
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Problem in launching browser", ex);
        }
    } 
}
