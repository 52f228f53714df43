/*
 * Lets an operator change the product URL, IAM URL, server port and DB port, through either a
 * Swing window or an interactive console. main refuses to run while the service is up, and accepts
 * either no arguments (window) or exactly "-i console". It falls back to the console when no
 * display exists, and on a warm start pulls shared configuration updates before either front end
 * opens. saveHostInfo is the write path: it applies the values through OPUtils, saves the
 * OPConfJson singleton to disk and, on a warm start, syncs it back out.
 */
package com.zoho.servicelauncher.util;

import com.zoho.servicelauncher.mas.MASUtil;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class CreatorHostConfModifier {

    private static final Logger LOGGER = Logger.getLogger(CreatorHostConfModifier.class.getName());
    public static final String CREATOR_URL_LABEL = OPConstants.PRODUCT_NAME + " URL";
    public static final String IAM_URL_LABEL = "IAM URL";
    public static final String SERVER_PORT_LABEL = "Server port";
    public static final String DB_PORT_LABEL = "DB port";

    public static void main(String[] args) throws Exception {
        // When Util.isServiceRunning(true) reports the service as running, the program exits with
        // status 1 before reading arguments or changing anything.
        if (Util.isServiceRunning(true)) {
            System.exit(1);
        }
        boolean isUI = args.length == 0;
        // Any other argument list, such as a lone "-i" or "-i gui", matches neither mode and exits
        // with status 1 below.
        boolean isConsole = args.length == 2 && args[0].equals("-i") && args[1].equals("console");
        if (!isUI && !isConsole) {
            LOGGER.log(Level.INFO, "Invalid params. please try again using valid params");
            System.exit(1);
        }
        // A missing display overrides the window choice, so a run with no arguments on a headless
        // machine ends up in console mode.
        if(GraphicsEnvironment.isHeadless()) {
            LOGGER.log(Level.INFO, ":::: Headless environment detected. Invoking Console Mode ::::");
            isUI = false;
        }
        Util.initLog("hostNamePortModifier");
        // This runs before either front end starts, so any shared configuration update is pulled
        // in before values are edited.
        if (Util.isWarmStart()) {
            MASUtil.checkForConfUpdatesAndSync(false);
        }
        if (isUI) {
            launchUIMode();
        } else {
            launchConsoleMode();
        }
    }

    public static void launchUIMode() {
        // The frame is built on the Swing event thread; main returns at once, and EXIT_ON_CLOSE
        // ends the JVM when the window is closed.
        SwingUtilities.invokeLater(() -> {
            try {
                HostConfPanel frame = new HostConfPanel();
                frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
                frame.setVisible(true);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while invoking UI", e);
            }
        });
    }

    public static void launchConsoleMode() {
        try {
            new HostConfConsole().invoke();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while invoking Console", e);
            // The failure is logged and then rethrown unchecked, so a console I/O error ends main
            // with an exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes the four values as entered text. The instance host and directory, and every DB setting
     * except the port, are read from the current configuration, so only the passed values change.
     */
    public static void saveHostInfo(String creatorURL, String iamURL, String serverPort, String dbPort) throws Exception {
        OPConfJson json = OPConfJson.getInstance();
        boolean isMAS = json.isMultipleAppServer();

        OPUtils.configureInstanceInfo(json.getInstanceHost(), serverPort, json.getInstanceDir());
        OPUtils.configureCreatorUrl(creatorURL);

        // A separate IAM URL is kept only in a multiple-app-server setup where it differs from
        // creatorURL. In a single-server setup, an iamURL of "a" is ignored and the IAM URL is set
        // to creatorURL.
        if (isMAS && !iamURL.equals(creatorURL)) {
            OPUtils.configureIAMUrl(iamURL);
        } else {
            OPUtils.configureIAMUrl(creatorURL);
        }

        OPUtils.configureDB(json.getDBServerId(), json.getDBHost(), dbPort, json.getDBUserName(), OPUtils.getPropFromDBParams(
                "password"), json.getDBType(), null);

        // The sync on a warm start runs only after this write to the base path has completed.
        OPConfJson.getInstance().save();
        if (Util.isWarmStart()) {
            MASUtil.sync(true, true);
        }
    }
}
