/*
 * Reads and writes GlobalConfig rows keyed by the pair of parameter and category through
 * DataAccessUtil. Writes read the current row first and save through update, so one call both
 * inserts and changes. Reads fall back to the caller's default when no value is stored.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The global configuration: values by parameter and category, in GlobalConfig.
 */
public class GlobalConfigUtil {

    private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

    private GlobalConfigUtil() {
    }

    public static GlobalConfigUtil getInstance() {
        return INSTANCE;
    }

    /** Sets the value of the parameter in the category, adding it when it is not there. */
    public void addOrUpdateGlobalConfig(String parameter, String category, String value) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, Criteria.EQUAL));
        // Matches on both parameter and category, so the same parameter in two categories is two
        // separate rows.
        DataObject dob = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
        // Only the first matching row is used; if the pair has several rows, the rest keep their
        // old values.
        Row row = dob.getRow("GlobalConfig");
        if (row == null) {
            row = new Row("GlobalConfig");
            row.set("PARAMETER", parameter);
            row.set("CATEGORY", category);
            // The new row is added to the same data object fetched above, so the single update
            // below inserts it. An existing row is changed in place instead.
            dob.addRow(row);
        }
        row.set("PARAMVALUE", value);
        DataAccessUtil.getInstance().update(dob);
    }

    /** The value of the parameter in the category, or the default when it is not set. */
    public String getGlobalConfigValue(String parameter, String category, String defaultValue) throws Exception {
        DataObject dob = DataAccessUtil.getInstance().get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, Criteria.EQUAL)));
        // A missing row and a row with a null value both yield null here, so both return the
        // default; for example, ("X", "Y", "on") with no row gives "on".
        Object value = dob.getFirstValue("GlobalConfig", "PARAMVALUE");
        return value == null ? defaultValue : value.toString();
    }

    /** The value of the parameter in the category, or null when it is not set. */
    public String getGlobalConfigValue(String parameter, String category) throws Exception {
        return getGlobalConfigValue(parameter, category, null);
    }
}
