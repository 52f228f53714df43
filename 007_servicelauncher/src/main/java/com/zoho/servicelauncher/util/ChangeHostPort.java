/*
 * Sets the server's HTTPS port from the command line and picks free HTTP and loopback database
 * ports, but only while the server is not listening. main validates the HTTPS argument and writes
 * the chosen ports into server.xml, install.txt and the database parameters through Util. When
 * opHostName is set, it also applies domain changes through RebrandHandler. The availability
 * helpers test a port by binding a socket and closing it, so their answer holds only for that
 * moment, and any failure after the listening check is logged and ends the process with status 1.
 */
package com.zoho.servicelauncher.util;

import com.zoho.net.handshake.HandShakeUtil;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangeHostPort {

    private static final Logger LOGGER = Logger.getLogger(ChangeHostPort.class.getName());
    private static String separator = File.separator;
    /**
     * Both paths are fixed when the class loads, from Util.SERVER_HOME.
     */
    static String INSTALL_TXT = Util.SERVER_HOME + separator + "conf" + separator + "install.txt";
    static String CREATOR_SERVER_FILE_PATH = Util.SERVER_HOME + separator + "conf" + separator + "server.xml";
    static String creatorHttpPort, creatorHttpsPort, creatorDBPort;
    static String defaultDBPort = "37788";

    public static void main(String[] args) {
        try {
            if (!HandShakeUtil.isServerListening()) {
                // One argument means the HTTPS port alone, and two mean the HTTPS port plus an IAM
                // flag. Any other count exits.
                boolean singleServer = args.length == 1;
                boolean multipleServers = args.length == 2;

                if (!singleServer && !multipleServers) {
                    LOGGER.log(Level.INFO, "Port Configuration parameters not given properly.");
                    System.exit(1);
                }

                creatorHttpsPort = args[0];

                // With one argument the server is also treated as the IAM server. With two, only
                // "true" in any letter case turns IAM handling on.
                boolean isIAMServer = !multipleServers || Boolean.parseBoolean(args[1]);

                // Scans upward in steps of 10 from 8080: if 8080 is busy and 8090 is free, the
                // result is "8090".
                creatorHttpPort = checkAndReturnValidPort("8080");
                creatorDBPort = checkAndReturnValidPort(defaultDBPort, InetAddress.getLoopbackAddress());

                // matches() requires the whole string to be digits, so "8443a" or "-1" exit here.
                // "0" passes the pattern but fails the availability check, and a value beyond int
                // range throws in parseInt and reaches the outer catch.
                Pattern pattern = Pattern.compile("[0-9]+"); //check for numeric values
                Matcher matcher = pattern.matcher(creatorHttpsPort);
                boolean validPort = matcher.matches();
                if (!validPort) {
                    LOGGER.log(Level.INFO, "Please enter a valid integer value");
                    System.exit(1);
                }

                // A port above 65535 makes the ServerSocket constructor throw, which
                // checkPortAvailability turns into false, so 70000 is reported as occupied.
                if (!checkPortAvailability(Integer.parseInt(creatorHttpsPort), true)) {
                    LOGGER.log(Level.INFO, "HTTPs Port {0} is occupied currently.  Please try another port", creatorHttpsPort);
                    System.exit(1);
                }
                LOGGER.log(Level.INFO, "CreatorDBPort --> {0}", new Object[]{creatorDBPort});
                // The DB parameters are rewritten only when the default 37788 was taken on
                // loopback and a higher port was chosen.
                if(!creatorDBPort.equals(defaultDBPort)) {
                    Util.updateDBParams(creatorDBPort);
                }
                Util.updateServerXml(CREATOR_SERVER_FILE_PATH, creatorHttpsPort);

                Util.updateKeyValuePair(INSTALL_TXT, "creator.https.port", creatorHttpsPort);
                String opHostName = Util.getZohoCreatorProperty("opHostName");
                if (opHostName != null) {
                    // A missing port-needed property counts as true, both here and for the IAM
                    // property below.
                    String isCreatorPortNeeded = Util.getZohoCreatorProperty("opCreatorServerPortNeeded");
                    String creatorHostName = Util.getHostName(false);
                    RebrandHandler.handleCreatorDomainChanges(creatorHostName, isCreatorPortNeeded == null || Boolean.parseBoolean(isCreatorPortNeeded), creatorHttpsPort);

                    if (isIAMServer) {
                        String iamPortNeeded = Util.getZohoCreatorProperty("opIAMServerPortNeeded");
                        RebrandHandler.handleIAMDomainChanges(Util.getZohoCreatorProperty("opIAMHostName"), iamPortNeeded == null || Boolean.parseBoolean(iamPortNeeded), false, creatorHttpsPort);
                    }
                }
                LOGGER.log(Level.INFO, "Port configuration completed.");
            } else {
                LOGGER.log(Level.INFO, "---------------------------------------------------------------------------------");
                LOGGER.log(Level.INFO, "| Server seems to be running. Please shutdown server and try invoking the script |");
                LOGGER.log(Level.INFO, "---------------------------------------------------------------------------------");
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while configuring port ", e);
            System.exit(1);
        }
    }

    /**
     * Returns false for zero or negative ports without opening a socket. Otherwise it binds on all
     * interfaces, over TCP or UDP by the flag, and treats any exception as unavailable.
     */
    public static boolean checkPortAvailability(int portNum, boolean tcp) {
        if (portNum <= 0) {
            return false;
        }
        boolean isPortAvailable;
        try {
            if (tcp) {
                ServerSocket sock = new ServerSocket(portNum);
                sock.close();
            } else {
                DatagramSocket ds = new DatagramSocket(portNum);
                ds.close();
            }
            isPortAvailable = true;
        } catch (Exception ex) {
            isPortAvailable = false;
        }
        return isPortAvailable;
    }

    public static String checkAndReturnValidPort(String webPort) {
        int portNum = Integer.parseInt(webPort);
        boolean portAvbl = false;
        while (!portAvbl) {
            if (checkPortAvailability(portNum, true)) {
                portAvbl = true;
            } else {
                portNum = portNum + 10;
            }
        }
        return portNum + "";
    }

    /**
     * Uses the same upward scan by 10, but binds with a backlog of 1 on the given address only, so
     * the result reflects availability on that address rather than on all interfaces.
     */
    public static String checkAndReturnValidPort(String webPort, InetAddress inetAddress) {
        int portNum = Integer.parseInt(webPort);
        boolean portAvbl = false;
        while (!portAvbl) {
            try {
                ServerSocket sock = new ServerSocket(portNum,1,inetAddress);
                portAvbl = true;
                sock.close();
            } catch (Exception e) {
                portNum = portNum + 10;
            }
        }
        return portNum + "";
    }
}
