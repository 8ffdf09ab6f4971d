package com.adventnet.ds.query;

import java.util.List;

/**
 * Stand-in for the query framework's select query.
 */
public interface SelectQuery {

    void addSelectColumn(Column column);

    List<Column> getSelectColumns();

    void addJoin(Join join);

    List<Join> getJoins();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addGroupByColumn(Column column);

    void setGroupByClause(GroupByClause groupBy);

    List<Column> getGroupByColumns();

    void setRange(Range range);

    Range getRange();

    void addSortColumn(SortColumn sortColumn);

    /** Replaces the sort columns. */
    void addSortColumns(List<SortColumn> sortColumns);

    /** A copy of the sort columns, or null when there are none. */
    List<SortColumn> getSortColumns();

    /** The tables of the query: the base table, then each join table. */
    List<Table> getTableList();
}
