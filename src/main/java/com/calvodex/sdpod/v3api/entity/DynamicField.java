package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * An additional (UDF) field of an entity, defined in UDFDefinition: named udf_pick_&lt;id&gt; for a pick
 * list, udf_char_&lt;id&gt; otherwise, and held in a column of its UDF holder's table.
 */
public class DynamicField extends Field {

    private final Long id;
    private final String displayType;

    public DynamicField(Field holder, Long id, String displayType, String columnName, String displayName) {
        super(holder.getEntity(), ("Pick List".equals(displayType) ? "udf_pick_" : "udf_char_") + id, new JSONObject()
                .put("table", holder.getTableName()).put("column", columnName).put("display_value", displayName));
        this.id = id;
        this.displayType = displayType;
    }

    public Long getId() {
        return id;
    }

    public String getDisplayType() {
        return displayType;
    }
}
