package com.adventnet.model.table;

/**
 * Stand-in for the table-model framework: the result of a query as a table of values.
 */
public interface CVTableModel {

    /** The number of rows the query gives without its range. */
    long getTotalRecordsCount();
}
