/*
 * A single shared reader that hands a table name and criteria to DataAccessUtil, which selects
 * every column of the matching rows.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;

/**
 * Row-level reads of the database.
 */
public class DBUtilities {

    private static final DBUtilities INSTANCE = new DBUtilities();

    private DBUtilities() {
    }

    public static DBUtilities getInstance() {
        return INSTANCE;
    }

    /** All columns of the table's rows that match the criteria. */
    public DataObject getRows(String tableName, Criteria criteria) throws Exception {
        // The same as calling DataAccessUtil.get directly; only the entry point differs.
        return DataAccessUtil.getInstance().get(tableName, criteria);
    }
}
