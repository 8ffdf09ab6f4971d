/*
 * Reads one named value from the DC integration's parameter table through the data layer.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The parameters of the endpoint-management (DC) integration, kept in DCParameters.
 */
public class DCBundlingUtil {

    private static final DCBundlingUtil INSTANCE = new DCBundlingUtil();

    private DCBundlingUtil() {
    }

    public static DCBundlingUtil getInstance() {
        return INSTANCE;
    }

    /** The parameter's value, or null when it is not set. */
    public String getDCParameter(String name) throws Exception {
        // The name is matched exactly, and the first matching row's PARAMVALUE is returned, cast
        // to String.
        return (String) DataAccessUtil.getInstance().get("DCParameters", new Criteria(Column.getColumn("DCParameters", "PARAMNAME"), name, Criteria.EQUAL)).getFirstValue("DCParameters", "PARAMVALUE");
    }
}
