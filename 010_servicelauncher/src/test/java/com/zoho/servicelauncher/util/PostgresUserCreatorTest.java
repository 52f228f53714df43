/*
 * Runs PostgresUserCreator in a child JVM against a real PostgreSQL cluster. cluster() creates
 * that cluster once: initdb, a free port, settings appended to postgresql.conf, then CreatorDB
 * with table t holding one row. It leaves the server stopped, so each test starts and stops it
 * explicitly with pgCtl. When the tests run as root, every PostgreSQL program is run as the
 * postgres user. cleanUp stops the server and deletes the whole temp folder.
 */
package com.zoho.servicelauncher.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zoho.servicelauncher.TestHome;

/**
 * PostgresUserCreator in a child JVM against a PostgreSQL cluster made in <home>/pgsql/data. The
 * home lies under the temp folder, so that the cluster's owner (postgres when the tests run as
 * root, since initdb and pg_ctl refuse root) can reach it.
 */
class PostgresUserCreatorTest {

    /**
     * Decided by the user.name system property.
     */
    private static final boolean ROOT = "root".equals(System.getProperty("user.name"));
    private static Path base;
    private static TestHome h;
    private static String data;
    private static int port;

    /** Runs a PostgreSQL program as the cluster's owner. */
    private static int pg(String program, String... args) throws Exception {
        // As root, each command is prefixed with runuser -u postgres --; otherwise it runs as the
        // current user.
        List<String> cmd = new ArrayList<>(ROOT ? Arrays.asList("runuser", "-u", "postgres", "--") : List.of());
        // The versions are sorted as strings and the last one wins, so of "14" and "15", "15" is
        // used. If the folder is missing or empty, the bare program name is resolved on PATH.
        String[] versions = new File("/usr/lib/postgresql").list();
        if (versions != null && versions.length > 0) {
            Arrays.sort(versions);
            program = "/usr/lib/postgresql/" + versions[versions.length - 1] + "/bin/" + program;
        }
        cmd.add(program);
        cmd.addAll(Arrays.asList(args));
        // Each call overwrites base/pg.log with merged output and blocks until the program exits,
        // returning its exit code.
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(base.toFile(), "pg.log")).start().waitFor();
    }

    private static int pgCtl(String action) throws Exception {
        // -w waits until the action completes. pg_ctl status returns 0 when the server is running
        // and 3 when it is not, which the tests rely on.
        return pg("pg_ctl", "-D", data, "-w", "-l", h.path("pgsql/server.log").toString(), "-m", "fast", action);
    }

    private static Connection connect(String host, String db, String user, String password) throws SQLException {
        // port is only valid after cluster() has run.
        return DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port + "/" + db, user, password);
    }

    @BeforeAll
    static void cluster() throws Exception {
        base = Files.createTempDirectory("pgusercreator");
        // Makes the folder traversable by others, so postgres can reach the home when the test
        // runs as root.
        Files.setPosixFilePermissions(base, PosixFilePermissions.fromString("rwxr-xr-x"));
        h = new TestHome(base);
        Files.createDirectories(h.path("pgsql"));
        if (ROOT) {
            // Lets initdb, running as postgres, create pgsql/data.
            assertEquals(0, new ProcessBuilder("chown", "postgres", h.path("pgsql").toString()).inheritIO().start().waitFor());
        }
        data = h.path("pgsql/data").toString();
        // Trust authentication lets the setup connect as postgres with an empty password.
        assertEquals(0, pg("initdb", "-D", data, "-U", "postgres", "-A", "trust"));
        try (ServerSocket socket = new ServerSocket(0)) {
            // Port 0 asks the OS for a free port; the socket is closed so the server can bind it.
            port = socket.getLocalPort();
        }
        // Settings appended to postgresql.conf override earlier ones. The socket folder inside the
        // home means no system socket folder is needed.
        Files.writeString(h.path("pgsql/data/postgresql.conf"), "\nport = " + port + "\nlisten_addresses = 'localhost'\nunix_socket_directories = '" + h.path("pgsql") + "'\n", StandardOpenOption.APPEND);
        // Points the program's database settings at the chosen port.
        h.replace("conf/database_params.conf", "localhost:5432", "localhost:" + port);
        assertEquals(0, pgCtl("start"));
        try {
            try (Connection c = connect("localhost", "postgres", "postgres", ""); Statement s = c.createStatement()) {
                s.execute("CREATE DATABASE \"CreatorDB\"");
            }
            try (Connection c = connect("localhost", "CreatorDB", "postgres", ""); Statement s = c.createStatement()) {
                s.execute("CREATE TABLE t (id int)");
                s.execute("INSERT INTO t VALUES (1)");
            }
        } finally {
            // The cluster is left stopped, which is the state grantThenRevokeReadOnlyUser expects
            // before its first run.
            assertEquals(0, pgCtl("stop"));
        }
    }

    @AfterAll
    static void cleanUp() throws Exception {
        // Stopping again covers a test that failed while the server was up; the exit code is
        // ignored.
        pgCtl("stop");
        try (Stream<Path> files = Files.walk(base)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @Test
    void grantThenRevokeReadOnlyUser() throws Exception {
        Path pgHba = h.path("pgsql/data/pg_hba.conf");
        // The arguments are user, password, the --grant action and the CIDR range allowed in
        // pg_hba.conf.
        TestHome.Run run = h.run(PostgresUserCreator.class.getName(), "ro", "secret", "--grant", "127.0.0.1/32");
        assertEquals(0, run.exit(), run.output());
        assertTrue(Files.readAllLines(pgHba).contains("host all ro 127.0.0.1/32 md5"));
        // Exit code 3 confirms the program stopped the server it had started itself.
        assertEquals(3, pgCtl("status"), "the program stops the server it started");

        assertEquals(0, pgCtl("start"));
        // Logs in as the new role over TCP, using the md5 line just added.
        try (Connection c = connect("127.0.0.1", "CreatorDB", "ro", "secret"); Statement s = c.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT count(*) FROM t");
            rs.next();
            assertEquals(1, rs.getInt(1));
            // A read-only role may select from t but not insert into it.
            assertThrows(SQLException.class, () -> s.execute("INSERT INTO t VALUES (2)"));
        } finally {
            assertEquals(0, pgCtl("stop"));
        }

        run = h.run(PostgresUserCreator.class.getName(), "ro", "secret", "--revoke", "127.0.0.1/32");
        assertEquals(0, run.exit(), run.output());
        // The padded text ensures the ro line for this range is gone, whatever its method.
        assertFalse(Files.readString(pgHba).contains(" ro 127.0.0.1/32 "));
    }

    @Test
    void refusesWithoutPasswordOnARunningServerOrAnExternalDB() throws Exception {
        // Given only a user and no password, the program exits with 1.
        assertEquals(1, h.run(PostgresUserCreator.class.getName(), "ro").exit());

        assertEquals(0, pgCtl("start"));
        try {
            TestHome.Run run = h.run(PostgresUserCreator.class.getName(), "ro2", "secret");
            assertEquals(1, run.exit(), run.output());
            assertTrue(run.output().contains("DB Server seems to be running"), run.output());
            assertEquals(0, pgCtl("status"), "a server the program did not start keeps running");
        } finally {
            assertEquals(0, pgCtl("stop"));
        }

        // serverId 0 marks the database as external. It is restored in finally because the home is
        // shared by both tests.
        h.replace("conf/CreatorOPConf.json", "\"dbConf\": {\"serverId\": 1", "\"dbConf\": {\"serverId\": 0");
        try {
            TestHome.Run run = h.run(PostgresUserCreator.class.getName(), "ro2", "secret");
            assertEquals(1, run.exit(), run.output());
            assertTrue(run.output().contains("only for Bundled Database"), run.output());
        } finally {
            h.replace("conf/CreatorOPConf.json", "\"dbConf\": {\"serverId\": 0", "\"dbConf\": {\"serverId\": 1");
        }
    }
}
