/*
 * Ties every newly added purchase request to the help desk of the current thread by setting its
 * help-desk column after the generic conversion.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The handler of purchase requests: a new request belongs to the current help desk.
 */
public class PurchaseRequestHandler extends DefaultEntityHandler {

    public PurchaseRequestHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dob = super.convertToDO(apiRequest);
        // Only adds are stamped; an edit keeps the request's existing help desk. Writing to the
        // converted row means this value replaces any help desk the input gave.
        if (apiRequest.operation == EntityOperation.ADD) {
            dob.getRow(entity.getTableName()).set("HELPDESKID", MDHThreadLocal.getHelpdesk());
        }
        return dob;
    }
}
