// Stand-in for the framework's SelectQuery: what the in-memory persistence stand-in needs to select
// rows of one table (whole rows come back, whatever columns are asked for).
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    void addSortColumn(SortColumn sortColumn);

    void setRange(Range range);

    String getTableName();

    Criteria getCriteria();

    List<SortColumn> getSortColumns();

    Range getRange();
}
