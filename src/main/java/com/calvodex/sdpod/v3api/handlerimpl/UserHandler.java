package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Rule;

/**
 * The handler of users.
 */
public class UserHandler extends DefaultEntityHandler {

    public UserHandler(Entity entity) {
        super(entity);
    }

    /** A query of the users in the entity's scope, with no columns selected yet. */
    public SelectQuery getSelectQueryWithoutSelectColumns() {
        SelectQuery query = new SelectQueryImpl(Table.getTable(entity.getTableName()));
        applyEntityScope(query);
        return query;
    }

    /** The criteria of a rule on users, with the joins its paths need added to the query. */
    public Criteria getCriteria(Rule rule, SelectQuery query) throws Exception {
        return rule.getAsCriteria(new EntityCriteriaRuleConvertor(this, entity, query, null));
    }
}
