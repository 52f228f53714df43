package com.zoho.creator.op.db.variant;

import java.text.MessageFormat;

public class MSSQLVariant extends MickeyLiteDBVariant{
	
	public MSSQLVariant() {
		super(
			"com.microsoft.sqlserver.jdbc.SQLServerDriver",
			"mssql",
			"com.adventnet.db.adapter.mssql.MssqlDBAdapter",
			"com.adventnet.db.adapter.mssql.MssqlSQLGenerator",
			"com.adventnet.db.adapter.mssql.MssqlExceptionSorter"
		);
	}
	
	@Override
	public String getJdbcURL(String host, String port, String dataBaseName, String... additionalProps) {
		return MessageFormat.format(
			"jdbc:sqlserver://{0}{1};databaseName={2};{3}",
			host, getJDBCPort(port), dataBaseName,
			additionalProps.length!=0?additionalProps[0]:""
		);
	}
	
}
