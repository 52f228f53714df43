/*
 * Tests OPUtils.configureDB against a home copied by TestHome and against real PostgreSQL and
 * MariaDB servers. Each call rewrites database_params.conf and product-config.xml; for MSSQL it
 * also changes the accounts and SAS bean XML files and the conf properties. The test reads these
 * back with TestHome.xpath and Util.readPropertiesFile, and assertConnects checks that the written
 * driver, URL and credentials answer SELECT 1. All tests share one home, copied once in copyHome,
 * so each test sees what earlier ones wrote.
 */
package com.zoho.servicelauncher.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Needs the user creator and the database CreatorDB in PostgreSQL and MariaDB on loopback (.ci/run).
 */
class ConfigureDBTest {

    /**
     * The $ must survive into database_params.conf unchanged; a$1 and b$2 check the same in the
     * MSSQL test.
     */
    static final String PASSWORD = "Cre$tor1";

    @BeforeAll
    static void copyHome() throws Exception {
        TestHome.copy("ConfigureDBTest");
    }

    @Test
    void postgresParamsConnect() throws Exception {
        // Server id 1 with PGSQL must set StartDBServer to true and DSAdapter to postgres.
        OPUtils.configureDB(1, "localhost", "5432", "creator", PASSWORD, OPConstants.DBType.PGSQL, null);

        assertConnects();
        assertEquals("true", TestHome.xpath(OPConstants.PRODUCT_CONFIG_XML, "//configuration[@name='StartDBServer']/@value"));
        assertEquals("postgres", TestHome.xpath(OPConstants.PRODUCT_CONFIG_XML, "//configuration[@name='DSAdapter']/@value"));
    }

    @Test
    void mysqlParamsConnectToMariaDB() throws Exception {
        // Server id 0 must set StartDBServer to false. The MYSQL settings are checked for real by
        // connecting to MariaDB.
        OPUtils.configureDB(0, "localhost", "3306", "creator", PASSWORD, OPConstants.DBType.MYSQL, null);

        assertConnects();
        assertEquals("false", TestHome.xpath(OPConstants.PRODUCT_CONFIG_XML, "//configuration[@name='StartDBServer']/@value"));
        assertEquals("mysql", TestHome.xpath(OPConstants.PRODUCT_CONFIG_XML, "//configuration[@name='DSAdapter']/@value"));
    }

    @Test
    void mssqlBlockIsAddedOnceUpdatedInPlaceAndRevertedWhole() throws Exception {
        // db.example.test is never contacted; this test only inspects files until the final PGSQL
        // call.
        OPUtils.configureDB(0, "db.example.test", "1433", "sa", "a$1", OPConstants.DBType.MSSQL, null);
        String params = TestHome.read(OPConstants.DB_PARAMS_CONF);
        // split with limit -1 keeps trailing empty strings, so parts minus one counts every
        // occurrence, including one at the very end. A count of 1 means the block was added once.
        assertEquals(1, params.split("dstypes=additional", -1).length - 1);
        assertTrue(params.contains("\niam.url=jdbc:sqlserver://db.example.test:1433;databaseName=CreatorDB;selectMethod=cursor;\n"));
        assertTrue(params.contains("\niam.password=a$1\n"));
        assertEquals("1", TestHome.xpath(OPConstants.PRODUCT_CONFIG_XML, "count(//configuration[@name='mds'])"));
        assertEquals("com.zoho.accounts.onprem.util.IAMMSSQLDataSourceBeanImpl", TestHome.xpath(OPConstants.ACCOUNTS_BEAN_XML, "//Bean/@classname"));
        assertEquals("com.zoho.accounts.onprem.util.IAMMSSQLSlaveDataSourceImpl", TestHome.xpath(OPConstants.SAS_UTILS_BEAN_XML, "//Bean/@classname"));
        assertEquals("true", Util.readPropertiesFile(OPConstants.CONF_PROPS).getProperty("use.offsetandfetch.for.range"));

        // A second MSSQL call must update the password in place, adding no second block and no
        // second DataSourcePlugIn.
        OPUtils.configureDB(0, "db.example.test", "1433", "sa", "b$2", OPConstants.DBType.MSSQL, null);
        params = TestHome.read(OPConstants.DB_PARAMS_CONF);
        assertEquals(1, params.split("dstypes=additional", -1).length - 1);
        assertTrue(params.contains("\niam.password=b$2\n"));
        // startsWith pins the first three lines: driver, user and the new password.
        assertTrue(params.startsWith("drivername=com.microsoft.sqlserver.jdbc.SQLServerDriver\nusername=sa\npassword=b$2\n"));
        assertEquals("1", TestHome.xpath(OPConstants.PRODUCT_CONFIG_XML, "count(//configuration[@name='DataSourcePlugIn'])"));

        // Switching back to PGSQL must remove the whole MSSQL block, the mds and DataSourcePlugIn
        // entries and the offset-and-fetch property, and restore the default bean classes.
        OPUtils.configureDB(1, "localhost", "5432", "creator", PASSWORD, OPConstants.DBType.PGSQL, null);
        params = TestHome.read(OPConstants.DB_PARAMS_CONF);
        assertFalse(params.contains("dstypes") || params.contains("iam."), params);
        assertEquals("0", TestHome.xpath(OPConstants.PRODUCT_CONFIG_XML, "count(//configuration[@name='mds' or @name='DataSourcePlugIn'])"));
        assertEquals("com.adventnet.ds.DataSourceBeanImpl", TestHome.xpath(OPConstants.ACCOUNTS_BEAN_XML, "//Bean/@classname"));
        assertEquals("com.zoho.accounts.onprem.util.SlaveDataSourceImpl", TestHome.xpath(OPConstants.SAS_UTILS_BEAN_XML, "//Bean/@classname"));
        assertNull(Util.readPropertiesFile(OPConstants.CONF_PROPS).getProperty("use.offsetandfetch.for.range"));
        assertConnects();
    }

    /** Connects with the driver, URL and credentials read back from database_params.conf. */
    static void assertConnects() throws Exception {
        // Class.forName loads the driver named in the file, failing early if it is not on the
        // classpath. The try block closes both the result set and the connection.
        Properties params = Util.readPropertiesFile(OPConstants.DB_PARAMS_CONF);
        Class.forName(params.getProperty("drivername"));
        try (Connection connection = DriverManager.getConnection(params.getProperty("url"), params.getProperty("username"), params.getProperty("password"));
             ResultSet resultSet = connection.createStatement().executeQuery("SELECT 1")) {
            assertTrue(resultSet.next());
        }
    }
}
