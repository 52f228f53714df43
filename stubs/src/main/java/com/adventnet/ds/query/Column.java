// Stand-in for the framework's query Column: a table name and a column name ("*" for all columns),
// used with the in-memory persistence stand-in.
package com.adventnet.ds.query;

public class Column {
    private final String tableAlias;
    private final String columnName;

    private Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public String getColumnName() {
        return columnName;
    }
}
