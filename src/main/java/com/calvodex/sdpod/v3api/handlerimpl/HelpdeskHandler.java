/*
 * Fills in the owner of a new help desk with the logged-in user when the input leaves it out, then
 * hands off to the shared add path.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The handler of help desks: a help desk is owned by the user who makes it, unless its owner is given.
 */
public class HelpdeskHandler extends DefaultEntityHandler {

    public HelpdeskHandler(Entity entity) {
        super(entity);
    }

    @Override
    public void add(APIRequest apiRequest) {
        EntityBeanObject helpdesk = apiRequest.inputData.getBeanObjectInInput();
        if (helpdesk.isNull("owner")) {
            helpdesk.put("owner", APIContext.getLoggedInUserId());
        }
        // The owner is written into the input bean first, so the base add stores it like any given
        // value.
        super.add(apiRequest);
    }
}
