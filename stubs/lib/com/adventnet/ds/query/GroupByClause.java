package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the query framework's GROUP BY clause: the columns a query groups by.
 */
public class GroupByClause {

    private final List<Column> columns = new ArrayList<>();

    public GroupByClause(List columns) {
        for (Object col : columns) {
            this.columns.add((Column) col);
        }
    }

    public List<Column> getColumns() {
        return columns;
    }
}
