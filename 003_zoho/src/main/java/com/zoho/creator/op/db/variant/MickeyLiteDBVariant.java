package com.zoho.creator.op.db.variant;

/**
 * Per-database class names written into configuration files, fixed at construction. Each subclass
 * also defines its own JDBC URL format.
 */
public abstract class MickeyLiteDBVariant {
	public final String jdbcDriver;
	public final String dsAdapter;
	public final String dbAdapter;
	public final String sqlGenerator;
	public final String exceptionSorter;
	
	protected MickeyLiteDBVariant(
		String jdbcDriver,
		String dsAdapter,
		String dbAdapter,
		String sqlGenerator,
		String exceptionSorter
	) {
		this.jdbcDriver = jdbcDriver;
		this.dsAdapter = dsAdapter;
		this.dbAdapter = dbAdapter;
		this.sqlGenerator = sqlGenerator;
		this.exceptionSorter = exceptionSorter;
	}
	
	/***
	 * Returns JDBC URL of the database.
	 *
	 * @param host - Host of the database
	 * @param port - Port on which the database is running on the host, it can be null.
	 * @param dataBaseName - Name of the database.
	 * @param additionalProps - Additional JDBC properties which a variant may append as they are to the URL
	 * @return JDBC URL of the database.
	 */
	public abstract String getJdbcURL(
		String host,
		String port,
		String dataBaseName,
		String... additionalProps
	);
	
	/**
	 * Returns formatted string for "port" to be added into JDBC URL
	 *
	 * @param port - Port of the database
	 * @return port prefixed with ":" if it is not null, else empty string
	 */
	protected String getJDBCPort(String port) {
		// Example: "1433" gives ":1433", while null gives "", so the URL then has no port part.
		return port != null ? ":"+port : "";
	}
}
