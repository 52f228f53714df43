// Stand-in for the framework's persistence Row: one row of a table in the plain in-memory table store
// (see DataAccess), its values kept by column name.
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row {
    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    // Identity of the stored row this one is (a copy of); 0 until DataAccess stores it.
    long rowId;

    public Row(String tableName) {
        this.tableName = tableName;
    }

    Row(Row other) {
        this(other.tableName);
        values.putAll(other.values);
        rowId = other.rowId;
    }

    public String getTableName() {
        return tableName;
    }

    public void set(String columnName, Object value) {
        values.put(columnName, value);
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    public String getString(String columnName) {
        Object value = values.get(columnName);
        return value == null ? null : value.toString();
    }

    public boolean hasColumn(String columnName) {
        return values.containsKey(columnName);
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
