/*
 * Holds the five class names that one database kind needs (JDBC driver, data-source adapter, DB
 * adapter, SQL generator and exception sorter) and leaves building the JDBC URL to each subclass.
 * Subclasses pass all five names up through the constructor and can use the port helper when they
 * assemble their URL. Two variants are equal only when they are the same concrete class and all
 * five names match.
 */
package com.zoho.creator.op.db.variant;

import java.util.Objects;

public abstract class MickeyLiteDBVariant {

    public final String jdbcDriver;
    public final String dsAdapter;
    public final String dbAdapter;
    public final String sqlGenerator;
    public final String exceptionSorter;

    protected MickeyLiteDBVariant(String jdbcDriver, String dsAdapter, String dbAdapter, String sqlGenerator, String exceptionSorter) {
        this.jdbcDriver = jdbcDriver;
        this.dsAdapter = dsAdapter;
        this.dbAdapter = dbAdapter;
        this.sqlGenerator = sqlGenerator;
        this.exceptionSorter = exceptionSorter;
    }

    /**
     * Each subclass forms its own URL; additionalInfo lets a variant take extra parts beyond host,
     * port and name.
     */
    public abstract String getJdbcURL(String dbHost, String dbPort, String dbName, String... additionalInfo);

    /**
     * Gives the port segment with its colon for use inside a URL, for example "5432" becomes
     * ":5432"; a null port gives "", so the URL carries no port part.
     */
    protected String getJDBCPort(String dbPort) {
        return dbPort != null ? ":" + dbPort : "";
    }

    @Override
    public int hashCode() {
        return Objects.hash(jdbcDriver, dsAdapter, sqlGenerator, exceptionSorter);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing getClass means two different subclasses are never equal, even when every name
        // matches.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        MickeyLiteDBVariant mickeyLiteDBVariant = (MickeyLiteDBVariant) obj;
        return Objects.equals(jdbcDriver, mickeyLiteDBVariant.jdbcDriver) && Objects.equals(dsAdapter, mickeyLiteDBVariant.dsAdapter) && Objects.equals(dbAdapter, mickeyLiteDBVariant.dbAdapter) && Objects.equals(sqlGenerator, mickeyLiteDBVariant.sqlGenerator) && Objects.equals(exceptionSorter, mickeyLiteDBVariant.exceptionSorter);
    }

    @Override
    public String toString() {
        return "MickeyLiteDBVariant {" +
                "jdbcDriver = '" + jdbcDriver + '\'' +
                "dsAdapter = '" + dsAdapter + '\'' +
                "dbAdapter = '" + dbAdapter + '\'' +
                "sqlGenerator = '" + sqlGenerator + '\'' +
                "exceptionSorter = '" + exceptionSorter + '\'' +
                '}';
    }
}
