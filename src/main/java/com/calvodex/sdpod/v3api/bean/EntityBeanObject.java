/*
 * The base of all record beans: a JSONObject that adds id handling, a list of keys set from input,
 * and conversions that read numbers, numeric text, or {id} and {value} objects as Long. Subclasses
 * build their typed getters on lookupId and dateValue, and getNewBeanObject picks the subclass an
 * entity names.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A record of an entity as JSON: the id as a string, every field (JSON null when empty), date fields as
 * {value, display_value}, lookups as {id, name, ...}. Entities may name a subclass with typed getters.
 * It remembers which keys were given in the input.
 */
public class EntityBeanObject extends JSONObject {

    /**
     * Keys in the order putTracked first saw them, without duplicates; a plain put does not add to
     * this list.
     */
    private final List<String> trackedKeys = new ArrayList<>();

    public EntityBeanObject() {
        super();
    }

    /** A new, empty bean of the entity's bean class. */
    public static EntityBeanObject getNewBeanObject(Entity entity) {
        String className = entity.getBeanClassName();
        if (className == null) {
            return new EntityBeanObject();
        }
        try {
            // The named class needs a public no-argument constructor and must extend this class; a
            // missing class or constructor becomes an IllegalStateException, and a wrong type
            // becomes a ClassCastException.
            return (EntityBeanObject) Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create a bean of " + className, e);
        }
    }

    /** The id, or null. */
    public Long getId() {
        return toLong(opt("id"));
    }

    public void setId(Long id) {
        // Stored as text, so 42 becomes "42"; toLong reads it back as 42.
        put("id", id == null ? JSONObject.NULL : String.valueOf(id));
    }

    /** The name, as lookup values show it, or null. */
    public String getName() {
        return optString("name", null);
    }

    /** The keys that were set from input. */
    public List<String> getTrackedJSONKeys() {
        // Returns the list itself, not a copy, so changing it changes what the bean reports as
        // tracked.
        return trackedKeys;
    }

    /** Sets a key from input and remembers it. */
    public void putTracked(String key, Object value) {
        put(key, value);
        if (!trackedKeys.contains(key)) {
            trackedKeys.add(key);
        }
    }

    /** A number or numeric text as a Long; null for anything else. */
    public static Long toLong(Object value) {
        if (value instanceof Number) {
            // longValue truncates, so 3.9 gives 3.
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            try {
                // Whitespace is trimmed, so " 42 " gives 42, while "4x" gives null.
                return Long.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (value instanceof JSONObject) {
            // A lookup object is read through its id, so {"id": "7", "name": "x"} gives 7; JSON
            // null and any other type fall through to null.
            return toLong(((JSONObject) value).opt("id"));
        }
        return null;
    }

    /** The id of a lookup value ({id, ...} or an id), or null. */
    protected Long lookupId(String key) {
        return toLong(opt(key));
    }

    /** The "value" of a date value ({value, display_value} or a number), or null. */
    protected Long dateValue(String key) {
        Object value = opt(key);
        if (value instanceof JSONObject) {
            // {"value": "3600000"} gives 3600000; a bare number or numeric text is read the same
            // way, through toLong.
            return toLong(((JSONObject) value).opt("value"));
        }
        return toLong(value);
    }
}
