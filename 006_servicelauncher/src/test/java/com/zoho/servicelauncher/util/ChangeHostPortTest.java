/*
 * Runs ChangeHostPort's main in a child JVM with the wanted HTTPS port. One test expects the port
 * to be rewritten in the server, install and security files, and the database port to move off a
 * held 37788. The other expects every file in FILES to stay the same in four cases: the server
 * looks to be running, the argument is missing, it is not a number, or the target port is taken.
 */
package com.zoho.servicelauncher.util;

import static org.junit.jupiter.api.Assertions.*;

import com.zoho.servicelauncher.TestHome;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChangeHostPortTest {
    private static final String MAIN = ChangeHostPort.class.getName();
    /**
     * The files that the second test snapshots before its runs and compares after them.
     */
    private static final String[] FILES = {"conf/server.xml", "conf/install.txt", "conf/database_params.conf",
            "webapps/ROOT/WEB-INF/security-properties.xml"};

    /**
     * Binding port 0 lets the OS pick a free port; the socket is closed so the child can bind or
     * probe it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void changesPortsInAllFiles(@TempDir Path tmp) throws Exception {
        TestHome h = new TestHome(tmp);
        int p = freePort();
        // Putting a free port in place of 8443 in install.txt keeps the child from finding the
        // installed port in use, which it reports as a running server.
        java.nio.file.Files.writeString(h.file("conf/install.txt"), h.read("conf/install.txt").replace("8443", "" + freePort()));
        ServerSocket db = null;
        try {
            // Held on loopback so that the child finds the database port taken.
            db = new ServerSocket(37788, 1, InetAddress.getLoopbackAddress());
        } catch (Exception e) {
            // already taken: the move is expected all the same
        }
        try {
            h.run(MAIN, "" + p);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        assertTrue(h.read("conf/server.xml").contains("port=\"" + p + "\""), h.output);
        assertTrue(h.read("conf/install.txt").contains("creator.https.port=" + p));
        assertTrue(h.read("webapps/ROOT/WEB-INF/security-properties.xml").contains("https://op.test:" + p + "/iam"));
        assertTrue(h.read("webapps/iam/WEB-INF/security-properties.xml").contains("https://localhost:" + p + "/iam"));
        assertTrue(h.read("webapps/iamportal/WEB-INF/security-properties.xml").contains("https://localhost:" + p + "/iam"));
        assertFalse(h.read("conf/database_params.conf").contains(":37788/"));
    }

    @Test
    void badOrBusyPortChangesNothing(@TempDir Path tmp) throws Exception {
        TestHome h = new TestHome(tmp);
        ServerSocket running = new ServerSocket(0);
        java.nio.file.Files.writeString(h.file("conf/install.txt"), h.read("conf/install.txt")
                .replace("8443", "" + running.getLocalPort()));
        String[] before = new String[FILES.length];
        for (int i = 0; i < FILES.length; i++) {
            before[i] = h.read(FILES[i]);
        }
        // try (running) closes the socket once the child has answered.
        try (running) {
            // A running server is refused with exit code 0, not 1.
            assertEquals(0, h.run(MAIN, "" + freePort()));
            assertTrue(h.output.contains("Server seems to be running"), h.output);
        }
        assertEquals(1, h.run(MAIN));
        assertEquals(1, h.run(MAIN, "abc"));
        try (ServerSocket busy = new ServerSocket(0)) {
            assertEquals(1, h.run(MAIN, "" + busy.getLocalPort()));
        }
        for (int i = 0; i < FILES.length; i++) {
            assertEquals(before[i], h.read(FILES[i]), FILES[i]);
        }
    }
}
