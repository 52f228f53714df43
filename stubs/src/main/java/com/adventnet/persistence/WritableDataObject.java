// Stand-in for the framework's writable DataObject.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Holds rows of the in-memory table store (see DataAccess): rows read, rows added with addRow
// (stored by DataAccess.add) and rows marked with updateRow (written back by DataAccess.update).
public class WritableDataObject implements DataObject {
    private final List<Row> rows = new ArrayList<>();
    private final List<Row> addedRows = new ArrayList<>();
    private final List<Row> updatedRows = new ArrayList<>();

    public WritableDataObject() {
    }

    WritableDataObject(List<Row> rows) {
        this.rows.addAll(rows);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public Iterator<Row> getRows(String tableName) {
        List<Row> tableRows = new ArrayList<>();
        for (Row row : rows) {
            if (row.getTableName().equals(tableName)) {
                tableRows.add(row);
            }
        }
        return tableRows.iterator();
    }

    public Row getRow(String tableName) {
        Iterator<Row> tableRows = getRows(tableName);
        return tableRows.hasNext() ? tableRows.next() : null;
    }

    public void addRow(Row row) {
        rows.add(row);
        addedRows.add(row);
    }

    public void updateRow(Row row) {
        if (!updatedRows.contains(row)) {
            updatedRows.add(row);
        }
    }

    List<Row> getAddedRows() {
        return new ArrayList<>(addedRows);
    }

    List<Row> getUpdatedRows() {
        return new ArrayList<>(updatedRows);
    }

    void clearChanges() {
        addedRows.clear();
        updatedRows.clear();
    }
}
