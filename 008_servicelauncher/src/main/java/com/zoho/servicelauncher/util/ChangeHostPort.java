/*
 * Reconfigures an installed but stopped server for a new HTTPS port given on the command line,
 * then applies it to the server configuration. It refuses to run while the server is listening,
 * probes for free HTTP and database ports by stepping upward in tens, and checks that the
 * requested HTTPS port can be bound. It then writes the HTTPS port into server.xml and
 * install.txt, and into the database settings when the default database port was taken. When a
 * host name property is set, it hands the port to the domain handlers. Any failure is logged and
 * ends the process with status 1.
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
    static String INSTALL_TXT = Util.SERVER_HOME + separator + "conf" + separator + "install.txt";
    static String CREATOR_SERVER_FILE_PATH = Util.SERVER_HOME + separator + "conf" + separator + "server.xml";
    static String creatorHttpPort;
    static String creatorHttpsPort;
    static String creatorDBPort;
    static String defaultDBPort = "37788";

    public static void main(String args[])
    {

        try
        {
            // While the server is listening nothing is changed; only a banner is logged and the
            // process ends without calling exit.
            if(!HandShakeUtil.isServerListening())
            {
                boolean singleServer = args.length == 1;
                boolean multipleServers = args.length == 2;
                if(singleServer || multipleServers )
                {
                    creatorHttpsPort = args[0];
                    // With one argument the IAM changes always apply; with two, only when the
                    // second parses as "true", ignoring case.
                    boolean isIAMServer = !multipleServers || (Boolean.parseBoolean(args[1]));
                    creatorHttpPort = checkAndReturnValidPort("8080");
                    // The database port is probed on the loopback address only, unlike the HTTP
                    // port, which is probed on all interfaces.
                    creatorDBPort = checkAndReturnValidPort(defaultDBPort, InetAddress.getLoopbackAddress());
                    // At least one digit and only digits, so parseInt below sees no sign or letters. A value
                    // too large for an int still throws, and the catch at the end logs it and exits 1.
                    Pattern pattern = Pattern.compile("[0-9]+");
                    Matcher matcher = pattern.matcher(creatorHttpsPort);
                    boolean validPort = matcher.matches();
                    if (!validPort) {
                        LOGGER.log(Level.INFO, "Please enter a valid integer value");
                        System.exit(1);
                    }

                    // The HTTPS port is never moved to another value: if it cannot be bound now,
                    // the run stops without writing anything.
                    if(! checkPortAvailability(Integer.parseInt(creatorHttpsPort), true))
                    {
                        LOGGER.log(Level.INFO, "HTTPs Port {0} is occupied currently.  Please try another port", creatorHttpsPort);
                        System.exit(1);
                    }
                    LOGGER.log(Level.INFO, "CreatorDBPort --> {0}", new Object[]{creatorDBPort});

                    // Database parameters are rewritten only when the probe had to move away from
                    // 37788, for example to 37798.
                    if(! creatorDBPort.equals(defaultDBPort)) {
                        Util.updateDBParams(creatorDBPort);
                    }
                    Util.updateServerXml(CREATOR_SERVER_FILE_PATH, creatorHttpsPort);

                    // install.txt keeps the port under the key creator.https.port, the same key
                    // the browser launcher reads.
                    Util.updateKeyValuePair(INSTALL_TXT, "creator.https.port", creatorHttpsPort);
                    String opHostName = Util.getZohoCreatorProperty("opHostName");
                    // Domain handling runs only when the opHostName property is present.
                    if(opHostName != null) {
                        String isCreatorPortNeeded = Util.getZohoCreatorProperty("opCreatorServerPortNeeded");
                        String creatorHostName = Util.getHostName(false);
                        // A missing opCreatorServerPortNeeded property counts as true, so the port
                        // is then kept in the domain.
                        RebrandHandler.handleCreatorDomainChanges(creatorHostName, (isCreatorPortNeeded == null || Boolean.parseBoolean(isCreatorPortNeeded)), creatorHttpsPort);

                        if(isIAMServer) {
                            String iamPortNeeded = Util.getZohoCreatorProperty("opIAMServerPortNeeded");
                            RebrandHandler.handleIAMDomainChanges(Util.getZohoCreatorProperty("opIAMHostName"), (iamPortNeeded == null || Boolean.parseBoolean(iamPortNeeded)), false, creatorHttpsPort);
                        }
                    }

                    LOGGER.log(Level.INFO, "Port configuration completed.");
                }
                else
                {
                    LOGGER.log(Level.INFO, "Port Configuration parameters not given properly.");
                    System.exit(1);
                }
            }
            else {
                LOGGER.log(Level.INFO, "---------------------------------------------------------------------------------");
                LOGGER.log(Level.INFO, "| Server seems to be running. Please shutdown server and try invoking the script |");
                LOGGER.log(Level.INFO, "---------------------------------------------------------------------------------");
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.INFO,"Exception while configuring port ",e);
            System.exit(1);
        }
    }

    /**
     * Tests whether a port is free by binding and at once releasing a TCP or UDP socket; any bind
     * failure gives false.
     */
    public static boolean checkPortAvailability(int portNum, boolean tcp)
    {
        // Port 0 would bind an arbitrary free port and so seem available, hence zero and negative
        // values are rejected first.
        if(portNum<=0)
        {
            return false;
        }
        try
        {
            if(tcp)
            {
                ServerSocket sock=new ServerSocket(portNum);
                sock.close();
            }
            else
            {
                DatagramSocket ds=new DatagramSocket(portNum);
                ds.close();
            }
            return true;
        }
        catch(Exception ex)
        {
            return false;
        }
    }

    /**
     * Returns the first bindable TCP port counting up from the given one in steps of 10, for
     * example 8080 busy and 8090 free gives "8090".
     */
    public static String checkAndReturnValidPort(String webPort)
    {
        int portNum=Integer.parseInt( webPort );
        boolean portAvbl=false;
        while(!portAvbl){
            if(!checkPortAvailability(portNum,true))
            {
                portNum=portNum+10;
            }
            else{
                portAvbl=true;
            }
        }
        return portNum+"";
    }

    /**
     * Same stepping as above, but each candidate is bound with a backlog of 1 on the given address
     * only.
     */
    public static String checkAndReturnValidPort(String webPort, InetAddress inetAddress)
    {
        int portNum = Integer.parseInt(webPort);

        boolean portAvbl = false;
        while(!portAvbl){
            // The try-with-resources closes the probe socket at once, so the port is free again
            // for the server.
            try (ServerSocket sock = new ServerSocket(portNum, 1, inetAddress)) {
                portAvbl = true;
            }
            catch (Exception e) {
                portNum=portNum+10;
            }
        }
        return portNum+"";
    }
}
