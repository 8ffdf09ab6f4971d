package com.adventnet.ds.query;

import java.util.Map;

/**
 * Stand-in for the query framework's update query: new values, or function columns, for the rows of
 * one table that match the criteria.
 */
public interface UpdateQuery {

    String getTableName();

    void setUpdateColumn(String column, Object value);

    Map<String, Object> getUpdateColumns();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();
}
