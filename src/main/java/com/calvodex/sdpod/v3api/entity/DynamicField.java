/*
 * Exposes a layout field's display type and id from its layout definition; everything else comes
 * from Field.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A field a custom module's layout adds to its records, held in the record's cm_fields: its layout
 * definition gives its id, type and display type (e.g. "Pick List").
 */
public class DynamicField extends Field {

    public DynamicField(Entity entity, String name, JSONObject definition) {
        super(entity, name, definition);
    }

    public String getDisplayType() {
        return definition.optString("display_type", null);
    }

    public Long getId() {
        // A missing id gives null; getLong throws a JSONException when id is present but not a
        // number.
        return definition.has("id") ? definition.getLong("id") : null;
    }
}
