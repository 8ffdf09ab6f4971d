/*
 * Wraps one field object from a layout's JSON. It resolves that field's name against an entity's
 * fields to give the key the value has inside a record.
 */
package com.calvodex.servicedesk.utils;

import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;

/**
 * A field placed on a layout: a field of the entity by name, or one the module adds.
 */
public class LayoutField {

    private final JSONObject definition;

    public LayoutField(JSONObject definition) {
        this.definition = definition;
    }

    public String getName() {
        // Gives null, not an empty string, when the definition has no name key.
        return definition.optString("name", null);
    }

    public JSONObject getDefinition() {
        return definition;
    }

    /** The field's key in a record of the entity ("cm_fields.name" for a module's own field); null when the entity has no such field. */
    public String getNameByDotNotation(Entity entity) {
        Field field = entity.getFieldByName(getName());
        if (field == null) {
            return null;
        }
        // A DynamicField's value sits inside the record's cm_fields object, so a dynamic field
        // named city gives cm_fields.city, while an ordinary field named name gives name.
        return field instanceof DynamicField ? "cm_fields." + field.getName() : field.getName();
    }
}
