// Stand-in for the framework's persistence DataObject: a plain holder of rows.
package com.adventnet.persistence;

import java.util.Iterator;

public interface DataObject {
    boolean isEmpty();

    Iterator<Row> getRows(String tableName);

    Row getRow(String tableName);

    void addRow(Row row);

    void updateRow(Row row);
}
