// Stand-in for the framework's server handshake check: the server is taken as listening when a TCP
// connect to localhost on the https port named in <server home>/conf/install.txt succeeds.
package com.zoho.net.handshake;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

public class HandShakeUtil {
    public static boolean isServerListening() {
        String home = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
        File installTxt = new File(home, "conf" + File.separator + "install.txt");
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(installTxt)) {
            props.load(in);
        } catch (Exception e) {
            return false;
        }
        String port = props.getProperty("creator.https.port");
        if (port == null) {
            port = props.getProperty("reports.https.port");
        }
        if (port == null) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", Integer.parseInt(port.trim())), 2000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
