package com.zoho.creator.op.db.variant;

import java.text.MessageFormat;

public class PGSQLVariant extends MickeyLiteDBVariant{
	public PGSQLVariant() {
		super(
			"org.postgresql.Driver",
			"postgres",
			"com.adventnet.db.adapter.postgres.PostgresDBAdapter",
			"com.adventnet.db.adapter.postgres.PostgresSQLGenerator",
			"com.adventnet.db.adapter.postgres.PostgresExceptionSorter"
		);
	}
	
	@Override
	public String getJdbcURL(String host, String port, String dataBaseName, String... additionalProps) {
		return MessageFormat.format(
			"jdbc:postgresql://{0}{1}/{2}?charSet=UTF-8",
			host, getJDBCPort(port), dataBaseName);
	}
}
