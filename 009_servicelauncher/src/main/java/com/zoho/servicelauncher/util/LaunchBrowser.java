/*
 * Opens a local HTML page in the desktop browser by running the platform's opener command from the
 * server's bin directory. It also writes a JavaScript file of window globals holding product name,
 * support email, server-up flag and, once started, the Creator URL.
 */
package com.zoho.servicelauncher.util;

import com.zoho.creator.config.util.PropertiesUtil;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LaunchBrowser {

	private static final Logger LOGGER = Logger.getLogger(LaunchBrowser.class.getName());

    public static void main(String[] args) {
        // Get the OS name
        String osName = System.getProperty("os.name");
		LOGGER.info("###LaunchBrowser osName###  : " + osName);
        launchWebBrowser(osName);
    }

    public static void launchWebBrowser(String osName) {
        try {
            int operatingSystem = -1;
            // Relative to bin, since the process runs there, so this resolves to the server home's
            // LaunchBrowser.html.
            String filePath = ".."+ File.separator +"LaunchBrowser.html";
            String binPath = OPConstants.SERVER_HOME + File.separator + "bin" + File.separator;
			String command = "";
    
            // Define the command for each operating system
            if (osName.equals("Linux")) {
                command = "xdg-open " + filePath;
            } else if (osName.equals("Mac OS X")) {
                command = "open " + filePath;
            } 
			
			// With no command or no display, nothing is launched.
			if(command.trim().equals("") || GraphicsEnvironment.isHeadless()){
			}
			else{
            Runtime.getRuntime().exec(command, null,new File(binPath));
			LOGGER.info("###Launched Url with command###  : " + command);
			}
        } catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Problem in launching browser", ex);
        }
    }

	public static void updateServerStatus(boolean isServerStarted) throws Exception {
		String tempJs = PropertiesUtil.getRootDir() + File.separator + "app" + File.separator + "onpremise" + File.separator + "js" + File.separator + "temp.js";
		// PrintWriter truncates any existing temp.js, so each call replaces the previous state.
		try (PrintWriter printWriter = new PrintWriter(tempJs)) {
			String replaceString = "window.product='" + PropertiesUtil.ZCProperties.get("fullProductName") + "';\n" + "window.supportEmail='" + PropertiesUtil.ZCProperties.get("supportEmailId") + "';\n" + "window.isCreatorUp='" + isServerStarted + "';\n";
			// The https URL is added only when the server is up.
			if (isServerStarted) {
				replaceString = replaceString + "window.creatorUrl='https://" + PropertiesUtil.ZCProperties.get("creatorservername") + "';\n";
			}
			printWriter.print(replaceString);
			LOGGER.info("###Write property to temp js file, isServerStarted : " + isServerStarted);
		}
	}
}
