package com.zoho.creator.op.db.variant;

import java.text.MessageFormat;

public class MySQLVariant extends MickeyLiteDBVariant {
	
	public MySQLVariant() {
		super(
			"com.mysql.jdbc.Driver",
			"mysql",
			"com.adventnet.db.adapter.mysql.MysqlDBAdapter",
			"com.adventnet.db.adapter.mysql.MysqlSQLGenerator",
			"com.adventnet.db.adapter.mysql.MysqlExceptionSorter"
		);
	}
	
	@Override
	public String getJdbcURL(String host, String port, String dataBaseName, String... additionalProps) {
		return MessageFormat.format(
			"jdbc:mysql://{0}{1}/{2}?useUnicode=true&characterEncoding=UTF-8",
			host, getJDBCPort(port), dataBaseName);
	}
}
