/*
 * Scopes bell notifications to the current thread's user by adding a USERID criterion to every
 * query this handler's scope is applied to. New notifications get the current help desk written
 * into their input before the generic add.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * The handler of bell notifications: users read and delete only their own; a notification is made in
 * the current help desk.
 */
public class UserBellNotificationHandler extends DefaultEntityHandler {

    public UserBellNotificationHandler(Entity entity) {
        super(entity);
    }

    @Override
    public void applyEntityScope(SelectQuery query) {
        super.applyEntityScope(query);
        // Merged after the base scope, so the base criteria stay and the user filter narrows them.
        query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(),
                new Criteria(Column.getColumn(entity.getTableName(), "USERID"), MDHThreadLocal.getUserId(), Criteria.EQUAL)));
    }

    @Override
    public void add(APIRequest apiRequest) {
        // Any helpdesk_id in the input is overwritten with the thread's help desk.
        apiRequest.inputData.getBeanObjectInInput().put("helpdesk_id", MDHThreadLocal.getHelpdesk());
        super.add(apiRequest);
    }
}
