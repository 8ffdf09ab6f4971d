/*
 * A singleton that passes each call unchanged to the application's DataAccessUtil of the same
 * name, so the API's code can reach the database through this class. It adds no state and no
 * handling of its own.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;

/**
 * Database access for the API's handlers and listeners, through the application's DataAccessUtil.
 */
public class DataAccessUtil {

    private static final DataAccessUtil INSTANCE = new DataAccessUtil();

    private DataAccessUtil() {
    }

    public static DataAccessUtil getInstance() {
        return INSTANCE;
    }

    public DataObject get(SelectQuery query) throws Exception {
        // The name is fully qualified because this class has the same simple name.
        return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(query);
    }

    public DataObject update(DataObject dataObject) throws Exception {
        return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(dataObject);
    }

    public int delete(Criteria criteria) throws Exception {
        return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().delete(criteria);
    }
}
