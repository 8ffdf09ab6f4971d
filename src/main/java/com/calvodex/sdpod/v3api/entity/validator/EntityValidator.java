/*
 * Checks an entity's input in two phases. validateAndPreProcess looks at the tracked keys of the
 * incoming bean and at mandatory fields, and doFieldValidation is a hook that here accepts
 * everything. Subclasses call the super methods and reuse checkValue and isEmpty. Failures surface
 * as SDPAPIException carrying the offending field name.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The default validator of an entity's input: known fields only, values of the field's type, text
 * within its length, and on add every mandatory field given. Entities name subclasses for more.
 */
public class EntityValidator {

    protected Entity entity;

    public EntityValidator(Entity entity) {
        this.entity = entity;
    }

    /** Checks the input bean; oldBean is null on add. Refuses with 4001 (bad value) or 4012 (missing). */
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws SDPAPIException {
        for (String key : newBean.getTrackedJSONKeys()) {
            Field field = entity.getFieldByName(key);
            if (field == null) {
                throw new SDPAPIException(4001, key);
            }
            // Read-only and internal fields are accepted in input without value checks; they are
            // not refused.
            if (field.isReadOnly() || field.isInternal()) {
                continue;
            }
            checkValue(field, newBean.opt(key));
        }
        if (oldBean == null) {
            for (Field field : entity.getFields()) {
                // On add every field is checked, whether given or not, and a default value excuses
                // a mandatory field.
                if (field.isMandatory() && field.getDefaultValue() == null && isEmpty(newBean.opt(field.getName()))) {
                    throw new SDPAPIException(4012, field.getName());
                }
            }
        } else {
            // On update only fields present in the input are checked. Leaving a mandatory field
            // out keeps it, while sending it blank refuses even when it has a default. The field
            // is known to exist because the first loop refused unknown keys.
            for (String key : newBean.getTrackedJSONKeys()) {
                Field field = entity.getFieldByName(key);
                if (field.isMandatory() && isEmpty(newBean.opt(key))) {
                    throw new SDPAPIException(4012, key);
                }
            }
        }
    }

    /** Field checks of an entity beyond the default; the changed fields and the bean being written. */
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        return true;
    }

    private static boolean isEmpty(Object value) {
        // An empty JSON object does not count as empty here.
        return value == null || value == JSONObject.NULL || (value instanceof String && ((String) value).trim().isEmpty())
                || (value instanceof JSONArray && ((JSONArray) value).isEmpty());
    }

    protected static void checkValue(Field field, Object value) throws SDPAPIException {
        if (isEmpty(value)) {
            return;
        }
        FieldType type = field.getFieldType();
        boolean ok;
        switch (type) {
            case LONG:
            case INTEGER:
            case DOUBLE:
                // Accepts text such as "-12" and "3.5" even for integer fields; "1e5" and "+3"
                // fail, and numbers out of range are not caught.
                ok = value instanceof Number || value.toString().trim().matches("-?\\d+(\\.\\d+)?");
                break;
            case BOOLEAN:
                ok = value instanceof Boolean || "true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString());
                break;
            case DATETIME:
                Object date = value instanceof JSONObject ? ((JSONObject) value).opt("value") : value;
                // Takes a plain number or digit text, or an object carrying one under value; "-5"
                // fails.
                ok = date != null && (date instanceof Number || date.toString().matches("\\d+"));
                break;
            case STRING:
                ok = !(value instanceof JSONObject) && !(value instanceof JSONArray)
                        && (field.getMaxLength() == 0 || value.toString().length() <= field.getMaxLength());
                break;
            case COLLECTION:
                ok = value instanceof JSONArray;
                break;
            case CRITERIA:
                ok = value instanceof JSONArray || value instanceof JSONObject;
                break;
            default:
                // LOOKUP and JSON values pass without any check.
                ok = true;
        }
        if (!ok) {
            throw new SDPAPIException(4001, field.getName());
        }
    }
}
