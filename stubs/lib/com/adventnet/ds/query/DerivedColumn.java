package com.adventnet.ds.query;

/**
 * Stand-in for the query framework's derived column: a sub-query used as the value of an IN criterion.
 */
public class DerivedColumn {

    private final String alias;
    private final SelectQuery subQuery;

    public DerivedColumn(String alias, SelectQuery subQuery) {
        this.alias = alias;
        this.subQuery = subQuery;
    }

    public String getAlias() {
        return alias;
    }

    public SelectQuery getSubQuery() {
        return subQuery;
    }
}
