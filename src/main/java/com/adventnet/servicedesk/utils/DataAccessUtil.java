/*
 * A thin singleton over the static DataAccess calls of the persistence layer, so the other helpers
 * reach the database through one object. Writes follow a fixed order: get an empty data object
 * from constructDataObject, add rows to it, then pass it to add or update.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;

/**
 * The application's access to the database: reads, writes and deletes through the persistence layer.
 */
public class DataAccessUtil {

    private static final DataAccessUtil INSTANCE = new DataAccessUtil();

    private DataAccessUtil() {
    }

    public static DataAccessUtil getInstance() {
        return INSTANCE;
    }

    public DataObject get(SelectQuery query) throws Exception {
        return DataAccess.get(query);
    }

    /** All columns of the table's rows that match the criteria. */
    public DataObject get(String tableName, Criteria criteria) throws Exception {
        // Builds a query over the one table with the "*" column, so every column of each matching
        // row comes back.
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        query.setCriteria(criteria);
        return DataAccess.get(query);
    }

    public DataObject update(DataObject dataObject) throws Exception {
        return DataAccess.update(dataObject);
    }

    public int update(UpdateQuery query) throws Exception {
        return DataAccess.update(query);
    }

    public DataObject add(DataObject dataObject) throws Exception {
        return DataAccess.add(dataObject);
    }

    /**
     * No table is passed, so the table comes from the columns named in the criteria.
     */
    public int delete(Criteria criteria) throws Exception {
        return DataAccess.delete(criteria);
    }

    public DataObject constructDataObject() {
        // Returns a fresh, empty writable object on each call; callers fill it with rows and hand
        // it to add.
        return new WritableDataObject();
    }
}
