package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;

/**
 * Stand-in for the persistence framework's data object: rows of one or more tables, as a query
 * returned them or as code added them, written back by {@link DataAccess#update(DataObject)}.
 */
public interface DataObject {

    boolean isEmpty();

    boolean containsTable(String tableName);

    int size(String tableName);

    /** The first row of the table, or null. */
    Row getRow(String tableName);

    /** The first row of the table that matches the criteria, or null. */
    Row getRow(String tableName, Criteria criteria);

    /** The first row of the table joined to the given row by a foreign key (either way), or else referring to the same parent row; null when none. */
    Row getRow(String tableName, Row relatedRow);

    Row getFirstRow(String tableName);

    Iterator<Row> getRows(String tableName);

    Iterator<Row> getRows(String tableName, Criteria criteria);

    /** A column of the table's first row, or null. */
    Object getFirstValue(String tableName, String columnName);

    void addRow(Row row);

    void updateRow(Row row);
}
