/*
 * Validates host settings: string ports, https URLs, and whether a port can actually be bound
 * right now. isInvalidURL gets the port through Util.getPortFromURL and checks it with
 * invalidPort. In both validators, a second argument equal to the first counts as an unchanged
 * value and is accepted.
 */
package com.zoho.servicelauncher.util;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HostConfValidator {

    private static final Logger LOGGER = Logger.getLogger(HostConfValidator.class.getName());

    /**
     * Returns true for an invalid port. Null or blank is invalid only when allowNull is false.
     * Accepted values are 443 and 1025 to 65534; for example "8080" gives false, while "80" and
     * "65535" give true.
     */
    public static boolean invalidPort(boolean allowNull, String... ports){
        String port = ports[0];
        if(port==null || port.isBlank()){
            return !allowNull;
        }
        if(ports.length == 2 && ports[0].equals(ports[1])){
            return false;
        }
        try {
            int portValue = Integer.parseInt(port);
            return portValue >= 65535 || portValue <= 1024 && portValue != 443;
        }
        catch (NumberFormatException e){
            return true;
        }
    }

    public static boolean isInvalidURL(String... urls){
        String url = urls[0];
        if(urls.length == 2 && urls[0].equals(urls[1])){
            return false;
        }
        if(!url.startsWith("https://") || url.endsWith("/")) {
            return true;
        }
        String port = Util.getPortFromURL(url);
        // Passing true to invalidPort accepts a URL with no explicit port. An explicit port equal
        // to DEFAULT_HTTPS_PORT is rejected.
        return url.endsWith(":") || HostConfValidator.invalidPort(true, port) || OPConstants.DEFAULT_HTTPS_PORT.equals(port);
    }

    public static boolean isPortUnavailable(String port, boolean tcp, boolean isLoopBack) {
        int portNum;
        try {
            portNum = Integer.parseInt(port);
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"Error parsing port to check if port available :: considering port unavailable :: ", e);
            return true;
        }
        // This is the same low-port rule as invalidPort, but 65535 gets past it and reaches the
        // bind probe.
        if(portNum != 443 && portNum <= 1024){
            LOGGER.log(Level.SEVERE, "Invalid port : {0} . Also ports other than 443, below 1024 are for system use. Try ports above 1024", portNum);
            return true;
        }
        // Probes by binding a socket and closing it at once. Any IOException, such as the port
        // being in use or a permission refusal, counts as unavailable, as does a port above 65535.
        try {
            if(tcp) {
                // With isLoopBack set, binds only the loopback address; otherwise binds every
                // interface.
                try (ServerSocket s = isLoopBack ? new ServerSocket(portNum, 1, InetAddress.getLoopbackAddress()) : new ServerSocket(portNum)) {
                    return false;
                }
            }
            DatagramSocket ds = new DatagramSocket(portNum);
            ds.close();
            return false;
        }
        catch (IOException | IllegalArgumentException e) {
            return true;
        }
    }
}
