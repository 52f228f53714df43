/*
 * Opens the product's launch page in the desktop browser and writes whether the server is up into
 * a JavaScript file used by the on-premise pages. launchWebBrowser builds an open command for the
 * operating system and runs it from the server's bin directory. updateServerstatus overwrites
 * temp.js with window variables.
 */
package com.zoho.servicelauncher.util;

import com.zoho.conf.Configuration;
import com.zoho.creator.config.util.PropertiesUtil;

import java.io.File;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LaunchBrowser {

    private static final Logger LOGGER = Logger.getLogger(LaunchBrowser.class.getName());

    public static void main(String[] args) {
        String osName = System.getProperty("os.name");
        LOGGER.info("###LaunchBrowser osName###  : " + osName);
        launchWebBrowser(osName);
    }

    public static void launchWebBrowser(String osName) {
        try {
            int operatingSystem = -1;
            String filePath = ".." + File.separator + "LaunchBrowser.html";
            String homeDir = System.getProperty("server.home");
            // The server.home property must be set. A null value throws here, and the catch below
            // logs it.
            String homeDirPath = new File(homeDir).getAbsolutePath();
            String binPath = homeDirPath + File.separator + "bin" + File.separator;
            PropertiesUtil.ZCProperties.get("opHostName");
            String serverURL = Configuration.getString("connect.protocol") + "://" + PropertiesUtil.ZCProperties.get("creatorservername");
            String command = "";
            InstallTxt.getProp("creator.https.port");

            // os.name is matched exactly. Only Linux and Mac OS X get a command, so on any other
            // system command stays empty and nothing is run.
            if (osName.equals("Linux")) {
                operatingSystem = 0;
                command = "xdg-open " + filePath;
            } else if (osName.equals("Mac OS X")) {
                operatingSystem = 1;
                command = "open " + filePath;
            }

            if (!command.trim().equals("")) {
                // The command runs with bin as its working directory, so the relative
                // ../LaunchBrowser.html resolves to LaunchBrowser.html directly under server home.
                // Failures are logged by the catch and not rethrown.
                Runtime.getRuntime().exec(command, null, new File(binPath));
                LOGGER.info("###Launched Url with command###  : " + command);
            }

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Problem in launching browser", ex);
        }
    }

    public static void updateServerstatus(boolean isServerStarted) throws Exception {
        String tempJs = PropertiesUtil.getRootDir() + File.separator + "app" + File.separator + "onpremise" + File.separator + "js" + File.separator + "temp.js";
        // PrintWriter truncates any existing temp.js, so the file holds only the latest state.
        // true also adds window.creatorUrl with an https prefix, while false writes only
        // window.isCreatorUp='false'. Errors propagate to the caller.
        try (PrintWriter printWriter = new PrintWriter(tempJs)) {
            String replaceString = "window.isCreatorUp='" + isServerStarted + "';\n";
            if (isServerStarted) {
                replaceString = replaceString + "window.creatorUrl='https://" + PropertiesUtil.ZCProperties.get("creatorservername") + "';\n";
            }
            printWriter.print(replaceString);
            LOGGER.info("###Write property to temp js file, isServerStarted : " + isServerStarted);
        }
    }

}
