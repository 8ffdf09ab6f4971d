/*
 * Looks up a module's numeric id by its exact name in the ModuleDefinition table, using the shared
 * data access helper.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The modules (ModuleDefinition) whose records custom fields are made for.
 */
public class CustomModuleUtil {

    private CustomModuleUtil() {
    }

    /** The id of the module of the name, or null. */
    public static Long getEntityID(String moduleName) throws Exception {
        // The name must match exactly (Criteria.EQUAL), and MODULEID is cast to Long, so that
        // column must hold long values.
        return (Long) DataAccessUtil.getInstance().get("ModuleDefinition", new Criteria(Column.getColumn("ModuleDefinition", "NAME"), moduleName, Criteria.EQUAL))
                .getFirstValue("ModuleDefinition", "MODULEID");
    }
}
