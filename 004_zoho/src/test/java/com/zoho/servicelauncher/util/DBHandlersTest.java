/*
 * Runs the PGSQL, MYSQL and MSSQL configuration handlers against a copied home and checks
 * database_params.conf, product-config.xml and the bean XML files they write. The class copies one
 * home and makes a keystore once, then sets DB fields on the shared OPConfJson before each handler
 * call, so a test sees whatever the earlier tests left there. The PostgreSQL and MySQL tests
 * connect with the written parameters, so they need those servers running and reachable.
 */
package com.zoho.servicelauncher.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zoho.servicelauncher.util.OPConstants.DBType;

/**
 * Needs the user creator and the database CreatorDB in PostgreSQL and MariaDB on loopback (.ci/run).
 */
class DBHandlersTest {

    /**
     * The '$' is kept on purpose: the MSSQL test checks that passwords such as "b$2" land in
     * database_params.conf literally.
     */
    static final String PASSWORD = "Cre$tor1";
    static String home;

    @BeforeAll
    static void copyHomeWithKeystore() throws Exception {
        home = TestHome.copy("DBHandlersTest");
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        // keytool writes an RSA key pair under alias creatorkey, with store and key password
        // changeit, into conf/server.keystore, which is the alias and password
        // keystoreFromServerXmlResolvesUnderHome expects back.
        Process keytoolRun = new ProcessBuilder(keytool, "-genkeypair", "-alias", "creatorkey", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-keystore", home + "/conf/server.keystore", "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        // A keytool failure stops the class here instead of surfacing later as keystore errors.
        assertEquals(0, keytoolRun.waitFor());
        // This module's TestHome.copy does not set server.home, so it is set here for OPConstants
        // to resolve paths under the copy.
        System.setProperty("server.home", home);
    }

    @Test
    void keystoreFromServerXmlResolvesUnderHome() {
        // The keystore path is expected to resolve to an absolute path under home.
        assertEquals(new File(home, "conf/server.keystore").getPath(), OPConstants.getServerKeystorePath());
        assertEquals("changeit", new String(OPConstants.getServerKeystorePassword()));
        assertEquals("creatorkey", OPConstants.getServerKeystorePrivateKeyAlias());
    }

    @Test
    void postgresHandlerWritesWorkingParams() throws Exception {
        OPConfJson json = OPConfJson.getInstance();
        // Type, port, server id and password are set on the shared OPConfJson, which the handler
        // reads when it writes its files.
        json.setDBType(DBType.PGSQL);
        json.setDBPort("5432");
        json.setDBServerId(1);
        json.setDBPassword(PASSWORD);

        DBType.PGSQL.getHandler().configure();
        assertConnects();
        // With server id 1, StartDBServer is expected to be "true" for PostgreSQL; the MySQL test
        // with id 0 expects "false".
        assertEquals("true", TestHome.xpath(OPConstants.PRODUCT_CONFIG_XML, "//configuration[@name='StartDBServer']/@value"));
        DBType.PGSQL.getHandler().update();
        DBType.PGSQL.getHandler().revert();
        assertConnects();
        // After configure, update and revert, exactly one DSAdapter entry must remain, so repeated
        // runs do not add duplicates.
        assertEquals("1", TestHome.xpath(OPConstants.PRODUCT_CONFIG_XML, "count(//configuration[@name='DSAdapter'])"));
    }

    @Test
    void mysqlHandlerWritesWorkingParams() throws Exception {
        OPConfJson json = OPConfJson.getInstance();
        json.setDBType(DBType.MYSQL);
        json.setDBPort("3306");
        json.setDBServerId(0);
        json.setDBPassword(PASSWORD);

        DBType.MYSQL.getHandler().configure();
        assertConnects();
        assertEquals("false", TestHome.xpath(OPConstants.PRODUCT_CONFIG_XML, "//configuration[@name='StartDBServer']/@value"));
        DBType.MYSQL.getHandler().update();
        DBType.MYSQL.getHandler().revert();
        assertConnects();
        assertEquals("mysql", TestHome.xpath(OPConstants.PRODUCT_CONFIG_XML, "//configuration[@name='DSAdapter']/@value"));
    }

    @Test
    void mssqlUpdateKeepsOneBlockAndRevertCleansUp() throws Exception {
        // Type and port are not set here, so the handler runs with whatever the shared OPConfJson
        // holds from earlier tests.
        OPConfJson.getInstance().setDBPassword("a$1");
        DBType.MSSQL.getHandler().configure();
        OPConfJson.getInstance().setDBPassword("b$2");
        DBType.MSSQL.getHandler().update();

        String params = TestHome.read(OPConstants.DB_PARAMS_CONF);
        // Counts occurrences by splitting with limit -1, which keeps a trailing empty piece; for
        // example "a dstypes=additional" splits into two pieces, giving a count of 1. Update must
        // therefore replace the block and not append a second one.
        assertEquals(1, params.split("dstypes=additional", -1).length - 1, params);
        // The newline on each side makes this match the whole line, so the password must be
        // written unescaped and must not be the old "a$1".
        assertTrue(params.contains("\niam.password=b$2\n"), params);
        assertTrue(params.contains("\npassword=b$2\n"), params);
        assertEquals("1", TestHome.xpath(OPConstants.PRODUCT_CONFIG_XML, "count(//configuration[@name='mds'])"));
        assertEquals("1", TestHome.xpath(OPConstants.PRODUCT_CONFIG_XML, "count(//configuration[@name='DataSourcePlugIn'])"));
        assertEquals("com.zoho.accounts.onprem.util.IAMMSSQLDataSourceBeanImpl", TestHome.xpath(OPConstants.ACCOUNTS_BEAN_XML, "//Bean/@classname"));

        DBType.MSSQL.getHandler().revert();
        params = TestHome.read(OPConstants.DB_PARAMS_CONF);
        // Revert must remove every dstypes and iam. entry that configure added.
        assertFalse(params.contains("dstypes") || params.contains("iam."), params);
        assertEquals("0", TestHome.xpath(OPConstants.PRODUCT_CONFIG_XML, "count(//configuration[@name='mds' or @name='DataSourcePlugIn'])"));
        // Revert puts the default data source beans back into both bean XML files.
        assertEquals("com.adventnet.ds.DataSourceBeanImpl", TestHome.xpath(OPConstants.ACCOUNTS_BEAN_XML, "//Bean/@classname"));
        assertEquals("com.zoho.accounts.onprem.util.SlaveDataSourceImpl", TestHome.xpath(OPConstants.SAS_UTILS_BEAN_XML, "//Bean/@classname"));
        assertEquals(null, Util.readPropertiesFile(OPConstants.CONF_PROPS).getProperty("use.offsetandfetch.for.range"));
    }

    /** Connects with the driver, URL and credentials read back from database_params.conf. */
    static void assertConnects() throws Exception {
        // Uses the exact driver, URL and credentials the handler wrote, so a wrong port, user or
        // escaped password makes the connection fail.
        Properties params = Util.readPropertiesFile(OPConstants.DB_PARAMS_CONF);
        // Loads the driver class by name before DriverManager is asked for a connection.
        Class.forName(params.getProperty("drivername"));
        try (Connection connection = DriverManager.getConnection(params.getProperty("url"), params.getProperty("username"), params.getProperty("password"));
             ResultSet resultSet = connection.createStatement().executeQuery("SELECT 1")) {
            // SELECT 1 returning a row proves the connection works.
            assertTrue(resultSet.next());
        }
    }
}
