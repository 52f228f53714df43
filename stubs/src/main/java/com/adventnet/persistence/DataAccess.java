// Stand-in for the framework's persistence API: a plain in-memory table store (static, one per JVM),
// not a database. get returns copies of the stored rows; update writes the rows marked with
// DataObject.updateRow back over their originals; add stores the rows added with addRow.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataAccess {
    private static final Map<String, List<Row>> TABLES = new HashMap<>();
    private static long lastRowId;

    public static synchronized DataObject get(SelectQuery query) throws DataAccessException {
        List<Row> rows = select(query.getTableName(), query.getCriteria());
        List<SortColumn> sortColumns = query.getSortColumns();
        if (!sortColumns.isEmpty()) {
            Comparator<Row> order = null;
            for (SortColumn sortColumn : sortColumns) {
                Comparator<Row> next = (a, b) -> Criteria.compareValues(a.get(sortColumn.getColumn().getColumnName()), b.get(sortColumn.getColumn().getColumnName()));
                next = sortColumn.isAscending() ? next : next.reversed();
                order = order == null ? next : order.thenComparing(next);
            }
            rows.sort(order);
        }
        Range range = query.getRange();
        if (range != null) {
            int from = Math.min(Math.max(range.getStartIndex() - 1, 0), rows.size());
            int to = range.getNumberOfObjects() < 0 ? rows.size() : Math.min(from + range.getNumberOfObjects(), rows.size());
            rows = new ArrayList<>(rows.subList(from, to));
        }
        return new WritableDataObject(rows);
    }

    public static synchronized DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return new WritableDataObject(select(tableName, criteria));
    }

    public static synchronized DataObject add(DataObject dataObject) throws DataAccessException {
        for (Row row : ((WritableDataObject) dataObject).getAddedRows()) {
            row.rowId = ++lastRowId;
            TABLES.computeIfAbsent(row.getTableName(), t -> new ArrayList<>()).add(new Row(row));
        }
        ((WritableDataObject) dataObject).clearChanges();
        return dataObject;
    }

    public static synchronized DataObject update(DataObject dataObject) throws DataAccessException {
        for (Row row : ((WritableDataObject) dataObject).getUpdatedRows()) {
            List<Row> stored = TABLES.getOrDefault(row.getTableName(), new ArrayList<>());
            int index = -1;
            for (int i = 0; i < stored.size(); i++) {
                if (stored.get(i).rowId == row.rowId) {
                    index = i;
                }
            }
            if (row.rowId == 0 || index < 0) {
                throw new DataAccessException("No stored row to update in table " + row.getTableName());
            }
            stored.set(index, new Row(row));
        }
        ((WritableDataObject) dataObject).clearChanges();
        return dataObject;
    }

    private static List<Row> select(String tableName, Criteria criteria) {
        List<Row> rows = new ArrayList<>();
        for (Row row : TABLES.getOrDefault(tableName, new ArrayList<>())) {
            if (criteria == null || criteria.matches(row)) {
                rows.add(new Row(row));
            }
        }
        return rows;
    }
}
