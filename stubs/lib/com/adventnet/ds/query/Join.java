package com.adventnet.ds.query;

/**
 * Stand-in for the query framework's join. Type 1 is a LEFT OUTER join, type 2 an INNER join; the base
 * table is already in the query and the join table is added by it.
 */
public class Join {

    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final String baseTable;
    private final String joinTable;
    private final String[] baseColumns;
    private final String[] joinColumns;
    private final int joinType;

    public Join(String baseTable, String joinTable, String[] baseColumns, String[] joinColumns, int joinType) {
        this.baseTable = baseTable;
        this.joinTable = joinTable;
        this.baseColumns = baseColumns;
        this.joinColumns = joinColumns;
        this.joinType = joinType;
    }

    public String getBaseTable() {
        return baseTable;
    }

    public String getJoinTable() {
        return joinTable;
    }

    public String[] getBaseColumns() {
        return baseColumns;
    }

    public String[] getJoinColumns() {
        return joinColumns;
    }

    public int getJoinType() {
        return joinType;
    }
}
