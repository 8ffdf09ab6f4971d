package com.adventnet.model.table;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

import java.util.List;

/**
 * Stand-in for the table-model framework's implementation: runs the query through the persistence
 * replacement and holds its values.
 */
public class CVTableModelImpl implements CVTableModel {

    private final List<Object[]> rows;
    private final long totalRecordsCount;

    public CVTableModelImpl(SelectQuery query) throws DataAccessException {
        this.rows = DataAccess.executeQuery(query);
        this.totalRecordsCount = DataAccess.getCount(query);
    }

    @Override
    public long getTotalRecordsCount() {
        return totalRecordsCount;
    }

    public Object getValueAt(int row, int column) {
        return rows.get(row)[column];
    }
}
