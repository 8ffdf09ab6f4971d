/*
 * Holds, once constructed, one set of a lookup field's permitted records, with hasMoreRows telling
 * callers whether further records exist beyond those returned.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONArray;

/**
 * The values a lookup field may take: the referenced entity's records that the referring entity allows.
 */
public class AllowedValues {

    private final JSONArray values;
    private final boolean hasMoreRows;

    public AllowedValues(JSONArray values, boolean hasMoreRows) {
        this.values = values;
        this.hasMoreRows = hasMoreRows;
    }

    public JSONArray getValues() {
        return values;
    }

    public boolean hasMoreRows() {
        return hasMoreRows;
    }
}
