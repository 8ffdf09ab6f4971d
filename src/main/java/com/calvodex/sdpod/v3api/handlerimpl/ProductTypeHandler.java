/*
 * Before a product type is deleted, records the table of the CI type tied to it on the request, so
 * that the delete's listener can drop that table once the row is gone.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;

/**
 * The handler of product types: a delete names the type's CI tables in the request's "dynamic_tables"
 * transient value, for its listener to drop after the row is gone.
 */
public class ProductTypeHandler extends DefaultEntityHandler {

    public ProductTypeHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiReq, EntityBeanObject entityJSON) throws Exception {
        ArrayList<String> tables = new ArrayList<>();
        // A product type with no CI type leaves the list empty, but the list is still set, so the
        // listener always finds the key.
        Long ciTypeId = CMDBUtil.getInstance().getCITypeIdForComponentTypeID(entityJSON.getId());
        if (ciTypeId != null) {
            tables.add(CMDBUtil.getInstance().getCITypeTableName(ciTypeId));
        }
        // The value must be on the request before super.handleDelete runs, since that call deletes
        // the row.
        apiReq.setTransientValue("dynamic_tables", tables);
        super.handleDelete(entityDO, apiReq, entityJSON);
    }
}
