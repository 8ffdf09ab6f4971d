/*
 * A stateless singleton that reads one number from the first row of a query's result.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;

import java.util.List;

/**
 * Direct database reads for the API.
 */
public class DButilities {

    private static final DButilities INSTANCE = new DButilities();

    private DButilities() {
    }

    public static DButilities getInstance() {
        return INSTANCE;
    }

    /** The number held in the given (1-based) column of the query's first row, such as a COUNT. */
    public long executeAndGetCountFromDB(SelectQuery query, int columnIndex) throws Exception {
        List<Object[]> rows = DataAccess.executeQuery(query);
        // No rows, or a null value such as SUM over no rows, counts as 0. The index is 1-based, so
        // column 1 is element 0 of the row.
        if (rows.isEmpty() || rows.get(0)[columnIndex - 1] == null) {
            return 0L;
        }
        return ((Number) rows.get(0)[columnIndex - 1]).longValue();
    }
}
