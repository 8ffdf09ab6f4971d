package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * Stand-in for the AD sync framework's common utilities: its access to the database, over the
 * persistence stand-in.
 */
public class CommonUtil {

    private static final Persistence PERSISTENCE = new Persistence();

    public static Persistence getPersistence() {
        return PERSISTENCE;
    }

    public static class Persistence {

        /** Runs the update; returns the number of rows changed. */
        public int update(UpdateQuery query) throws DataAccessException {
            return DataAccess.update(query);
        }

        public DataObject update(DataObject dataObject) throws DataAccessException {
            return DataAccess.update(dataObject);
        }

        /** All columns of the table's rows that match the criteria. */
        public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "*"));
            query.setCriteria(criteria);
            return DataAccess.get(query);
        }
    }
}
