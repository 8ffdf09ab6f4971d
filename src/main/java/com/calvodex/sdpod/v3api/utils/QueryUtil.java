/*
 * Builds one-column criteria and single-column joins from table and column names; comparator and
 * joinType take the library's Criteria and Join constants.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;

/**
 * Short forms for building query parts.
 */
public class QueryUtil {

    private QueryUtil() {
    }

    public static Criteria getCriteria(String tableName, String columnName, Object value, int comparator) {
        return new Criteria(Column.getColumn(tableName, columnName), value, comparator);
    }

    public static Join getJoin(String baseTable, String joinTable, String baseColumn, String joinColumn, int joinType) {
        // Each side gets exactly one column, so a composite key needs a Join built directly.
        return new Join(baseTable, joinTable, new String[]{baseColumn}, new String[]{joinColumn}, joinType);
    }
}
