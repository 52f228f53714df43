/*
 * Reconfigures an installed server to the HTTPS port given as the first argument, but only when
 * HandShakeUtil.isServerListening reports false. main validates the argument and finds free ports
 * with checkAndReturnValidPort and checkPortAvailability. It then hands the results to Util, which
 * rewrites the three security-properties.xml files, server.xml and install.txt, and also the
 * database settings when the database port had to move. The path fields are built from
 * Util.SERVER_HOME when the class is initialised, and main fills the port fields before any file
 * is written. Argument, port and update failures end the process with exit status 1.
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

/**
 * Changes the specified HTTPS port in the following files:
 *
 * 1. server.xml     ( Tomcat connector port )
 * 2. install.txt    ( For the use of scripts to start the application )
 * 3. security-properties.xml   ( IAM's internal server URL, for ROOT, iam and iamportal )
 *
 * and moves the database port to a free one when the default port is occupied.
 */
public class ChangeHostPort {

    private static final Logger LOGGER = Logger.getLogger(ChangeHostPort.class.getName());
    private static String separator = File.separator;

    static String CREATORSECURITYPROPFILEPATH = Util.SERVER_HOME + separator + "webapps" + separator + "ROOT" + separator + "WEB-INF" + separator + "security-properties.xml";
    static String IAMSECURITYPROPFILEPATH = Util.SERVER_HOME + separator + "webapps" + separator + "iam" + separator + "WEB-INF" + separator + "security-properties.xml";
    static String IAMPORTALSECURITYPROPFILEPATH = Util.SERVER_HOME + separator + "webapps" + separator + "iamportal" + separator + "WEB-INF" + separator + "security-properties.xml";
    static String INSTALL_TXT = Util.SERVER_HOME + separator + "conf" + separator + "install.txt";
    static String CREATORSERVERFILEPATH = Util.SERVER_HOME + separator + "conf" + separator + "server.xml";
    static String CREATORAPPHOME = Util.SERVER_HOME;

    static String INSTALLJS = Util.SERVER_HOME + separator + "conf" + separator + "install.js";

    /**
     * Set by main in this order; creatorDBPort is compared with defaultDBPort to decide whether
     * the database settings change.
     */
    static String creatorHttpPort ;
    static String creatorHttpsPort ;
    static String creatorDBPort ;
    static String defaultDBPort = "37788";

	public static void main(String[] args) {
	    try{
	        if(!HandShakeUtil.isServerListening())
	        {
                boolean validPort ;
                // Without an argument, the usage hint names the .sh script on Linux and Mac OS X
                // and the .bat script for every other os.name.
                if(args.length < 1){
                    String osName = System.getProperty("os.name");
                    if (osName.equals("Linux") || osName.equals("Mac OS X")){
                        LOGGER.log(Level.INFO,"Port Configuration parameters not given properly. \nUsage: sh changeHostPort.sh <port number>");
                    }
                    else{
                        LOGGER.log(Level.INFO,"Port Configuration parameters not given properly. \nUsage: changeHostPort.bat <port number>");
                    }
                    System.exit(1);
                }
                creatorHttpsPort = args[0];
                // Probes from 8080 upward in steps of 10 on all interfaces, e.g. 8080 busy and
                // 8090 free gives "8090".
                creatorHttpPort = checkAndReturnValidPort("8080");
                // The database port is probed only on the loopback address, e.g. 37788 taken and
                // 37798 free gives "37798".
                creatorDBPort = checkAndReturnValidPort(defaultDBPort,InetAddress.getLoopbackAddress()); //No I18N

                // Accepts digits only; an empty argument also matches, and parseInt below then
                // throws, which the catch turns into exit status 1.
                Pattern p = Pattern.compile("[0-9]*"); //No I18N
                Matcher m = p.matcher(creatorHttpsPort);
                validPort = m.matches();
                if(!validPort)
                {
                    LOGGER.log(Level.INFO,"Please enter a valid integer value");
                    System.exit(1);
                }
                // A number outside the port range, e.g. 70000, makes ServerSocket throw, so it is
                // reported as occupied rather than as invalid.
                if(!checkPortAvailability(Integer.parseInt(creatorHttpsPort),true))
                {
                    LOGGER.log(Level.INFO,"HTTPs Port {0} is occupied currently.  Please try another port",creatorHttpsPort);
                    System.exit(1);
                }

                LOGGER.log(Level.INFO,"CreatorDBPort --> {0}",new Object[]{creatorDBPort});


                // Database settings are rewritten only when the probe had to move off 37788.
                if(!creatorDBPort.equals(defaultDBPort)){
                    Util.updateDBParams(creatorDBPort);
                }

                // The same property is set in all three security files; the third getIAMUrl flag
                // is false only for ROOT.
                Util.updatePropInXMLFile(CREATORSECURITYPROPFILEPATH, "property", "name", "com.adventnet.iam.internal.server", "value", Util.getIAMUrl(true,true,false,creatorHttpsPort));
                Util.updatePropInXMLFile(IAMSECURITYPROPFILEPATH, "property", "name", "com.adventnet.iam.internal.server", "value", Util.getIAMUrl(true,true,true,creatorHttpsPort));
                Util.updatePropInXMLFile(IAMPORTALSECURITYPROPFILEPATH, "property", "name", "com.adventnet.iam.internal.server", "value", Util.getIAMUrl(true,true,true,creatorHttpsPort));
                // server.xml and install.txt are written last, so a failure in an earlier update
                // leaves them untouched.
                Util.updateServerXml(CREATORSERVERFILEPATH,creatorHttpsPort);
                Util.updateKeyValuePair(INSTALL_TXT,"creator.https.port", creatorHttpsPort);
                LOGGER.log(Level.INFO,"Port configuration completed.");
            }
            else
            {
                LOGGER.log(Level.INFO,"---------------------------------------------------------------------------------");
                LOGGER.log(Level.INFO,"| Server seems to be running. Please shutdown server and try invoking the script |");
                LOGGER.log(Level.INFO,"---------------------------------------------------------------------------------");
            }
        }
        catch(Exception e){
            // Files already updated before a failure stay updated, and the exit status is 1.
            LOGGER.log(Level.SEVERE,"Exception  : {0}",e.getMessage());
            System.exit(1);
        }
	}

    /**
     * Tests a port by binding a TCP ServerSocket or a UDP DatagramSocket on all local addresses
     * and closing it at once. Any exception counts as unavailable, and negative numbers are
     * refused before any bind.
     */
    public static boolean checkPortAvailability(int portNum, boolean tcp ){
        if(portNum<0){
            return false;
        }
        try{
            if(tcp){
                ServerSocket sock = new ServerSocket(portNum);
                sock.close();

            }else{
                DatagramSocket ds = new DatagramSocket(portNum);
                ds.close();
            }

            return true;
        }
        catch(Exception ex){
            return false;
        }
    }

    /**
     * Returns the first free TCP port at or above webPort, stepping by 10 and probing until one
     * binds; a non-numeric webPort throws NumberFormatException.
     */
    public static String checkAndReturnValidPort(String webPort){
        int portNum = Integer.parseInt(webPort);
        boolean portAvbl = false;
        while(!portAvbl){
            if(!checkPortAvailability(portNum, true)){
                portNum = portNum + 10;
                continue;
            }
            else{
                portAvbl = true;
            }
        }
        return portNum + "";
    }

    /**
     * Same search, but binds to the given address with a backlog of 1; try-with-resources releases
     * the socket before the port is returned.
     */
    public static String checkAndReturnValidPort(String webPort,InetAddress inetAddress){
        int portNum = Integer.parseInt(webPort);
        boolean portAvbl = false;
        while(!portAvbl){
            try (ServerSocket sock = new ServerSocket(portNum,1,inetAddress)) {
                portAvbl = true;
            } catch (Exception ex) {
                portNum = portNum + 10;
            }
        }
        return portNum + "";
    }
}
