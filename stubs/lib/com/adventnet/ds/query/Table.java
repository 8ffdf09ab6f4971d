package com.adventnet.ds.query;

import java.util.Locale;

/**
 * Stand-in for the query framework's table reference. Two tables are equal when their names are,
 * without regard to case.
 */
public class Table {

    private final String tableName;

    public Table(String tableName) {
        this.tableName = tableName;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Table && ((Table) other).tableName.equalsIgnoreCase(tableName);
    }

    @Override
    public int hashCode() {
        return tableName.toUpperCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return tableName;
    }
}
