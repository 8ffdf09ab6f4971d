/*
 * Static lookups over an entity's fields scan Entity.getFields() and read each Field's type,
 * table, referred entity and UDF-holder flag; no state is kept. getFieldsInPath walks across
 * entities. It follows each lookup or collection to the entity it refers to, and it hands a
 * trailing name after a UDF holder to UDFValueHandler.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Lookups over the fields of entities.
 */
public class EntityFields {

    private EntityFields() {
    }

    /** The field, or null when the entity has none of that name. */
    public static Field getFieldByName(Entity entity, String name) {
        return entity.getFieldByName(name);
    }

    public static List<Field> getFieldsByType(Entity entity, FieldType type) {
        List<Field> result = new ArrayList<>();
        for (Field field : entity.getFields()) {
            if (field.getFieldType() == type) {
                result.add(field);
            }
        }
        return result;
    }

    /** The lookup field of the entity that refers to the other entity, or null. */
    public static Field getRelationshipField(Entity entity, Entity referred) {
        for (Field field : entity.getFields()) {
            // Only lookups count, not collections, and the first match in field order wins.
            if (field.getFieldType() == FieldType.LOOKUP && referred.getName().equals(field.getRefEntityName())) {
                return field;
            }
        }
        return null;
    }

    /**
     * The fields a dotted path walks, from the entity through lookups and collections (a final "id"
     * on a lookup is the lookup itself, a name after a UDF holder its additional field); null when
     * the path names no field.
     */
    public static List<Field> getFieldsInPath(Entity entity, String path) {
        List<Field> chain = new ArrayList<>();
        Entity current = entity;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            // current becomes null when a lookup or collection earlier in the path names no
            // referred entity.
            if (current == null) {
                return null;
            }
            // A bare "id" falls back to the identifier field when the entity has no field
            // literally named id.
            Field field = "id".equals(parts[i]) && current.getFieldByName("id") == null ? current.getIdentifierField() : current.getFieldByName(parts[i]);
            if (field == null) {
                return null;
            }
            // The walk stops at the last part, or one part early for a lookup followed by "id",
            // because the lookup already holds the referred id: for a.b.id with b a lookup, the
            // chain is [a, b].
            if (i == parts.length - 1 || (field.getFieldType() == FieldType.LOOKUP && i == parts.length - 2 && "id".equals(parts[i + 1]))) {
                chain.add(field);
                return chain;
            }
            // This is checked after the end test, so a UDF holder that is itself the last part is
            // returned as a plain field.
            if (field.isUDFFieldHolder() && i == parts.length - 2) {
                Field udf = UDFValueHandler.getDynamicField(field, parts[i + 1]);
                if (udf == null) {
                    return null;
                }
                chain.add(udf);
                return chain;
            }
            if (field.getFieldType() != FieldType.LOOKUP && field.getFieldType() != FieldType.COLLECTION) {
                return null;
            }
            chain.add(field);
            current = field.getRefEntity();
        }
        return chain;
    }

    public static List<Field> getUDFHolderFields(Entity entity) {
        List<Field> result = new ArrayList<>();
        for (Field field : entity.getFields()) {
            if (field.isUDFFieldHolder()) {
                result.add(field);
            }
        }
        return result;
    }

    public static Field getIdentifierField(Entity entity) {
        return entity.getIdentifierField();
    }

    /** The fields held in tables other than the entity's own. */
    public static List<Field> getPartialFields(Entity entity) {
        List<Field> result = new ArrayList<>();
        for (Field field : entity.getFields()) {
            // A field counts only when it has a column and a table that differs, ignoring case,
            // from the entity's; a definition without a table key never counts, since getTableName
            // then gives the entity's table.
            if (field.getColumnName() != null && !field.getTableName().equalsIgnoreCase(entity.getTableName())) {
                result.add(field);
            }
        }
        return result;
    }
}
