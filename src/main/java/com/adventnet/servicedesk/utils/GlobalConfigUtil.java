package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;

/**
 * Application-wide settings kept in GlobalConfig, by parameter and category.
 */
public class GlobalConfigUtil {

    private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

    private GlobalConfigUtil() {
    }

    public static GlobalConfigUtil getInstance() {
        return INSTANCE;
    }

    /** The value of the parameter in the category, or the default when it is not set. */
    public String getGlobalConfigValue(String parameter, String category, String defaultValue) throws Exception {
        DataObject dob = DataAccessUtil.getInstance().get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0)
                .and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0)));
        Object value = dob.getFirstValue("GlobalConfig", "PARAMVALUE");
        return value == null ? defaultValue : value.toString();
    }
}
