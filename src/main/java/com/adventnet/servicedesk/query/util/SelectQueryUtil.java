/*
 * Wraps a SelectQuery in a CVTableModelImpl, so callers get a table model through one shared,
 * stateless singleton.
 */
package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.model.table.CVTableModelImpl;

/**
 * Runs select queries into table models.
 */
public class SelectQueryUtil {

    private static final SelectQueryUtil INSTANCE = new SelectQueryUtil();

    private SelectQueryUtil() {
    }

    public static SelectQueryUtil getInstance() {
        return INSTANCE;
    }

    public CVTableModel getTableModel(SelectQuery query) throws Exception {
        // A new model is made on each call, and nothing is kept between calls.
        return new CVTableModelImpl(query);
    }
}
