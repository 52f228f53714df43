// Stand-in for the framework's SelectQueryImpl: a select on one table of the in-memory persistence
// stand-in; setCriteria replaces the criteria, sort columns and the range stay until changed.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private final Table table;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public String getTableName() {
        return table.getTableName();
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }

    public Range getRange() {
        return range;
    }
}
