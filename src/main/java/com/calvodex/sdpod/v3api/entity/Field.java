/*
 * Wraps one field's JSON definition and answers each question by reading that JSON on every call,
 * with defaults for absent keys: string type, the entity's table, a null column, reference and
 * default, false flags and zero length. Only the type is parsed once, in the constructor. Lookups
 * and collections resolve their referred entity by name through Entity.getByName each time it is
 * asked for. Two fields are equal when they belong to equal entities and share a name, whatever
 * their definitions.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A field of an entity, as conf/entities.json defines it: its type, the table and column that hold
 * it, its default, and for lookups and collections the entity it refers to.
 */
public class Field {

    protected final Entity entity;
    protected final String name;
    protected final JSONObject definition;
    protected final FieldType fieldType;

    public Field(Entity entity, String name, JSONObject definition) {
        this.entity = entity;
        this.name = name;
        this.definition = definition;
        // An absent type means string; an unknown one makes the constructor throw
        // IllegalArgumentException from FieldType.fromString.
        this.fieldType = FieldType.fromString(definition.optString("type", "string"));
    }

    public String getName() {
        return name;
    }

    public Entity getEntity() {
        return entity;
    }

    /** The table holding the field: its own table for a partial field, else the entity's. */
    public String getTableName() {
        return definition.optString("table", entity.getTableName());
    }

    public String getColumnName() {
        return definition.optString("column", null);
    }

    /** The default value as text, or null. */
    public String getDefaultValue() {
        Object value = definition.opt("default");
        // Any JSON default becomes text: a default of 5 gives "5", and true gives "true".
        return value == null ? null : value.toString();
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public String getType() {
        return fieldType.getTypeAsStr();
    }

    public String getRefEntityName() {
        return definition.optString("entity", null);
    }

    public Entity getRefEntity() {
        String ref = getRefEntityName();
        // The entity is resolved anew on each call; the result is null when the definition has no
        // entity key.
        return ref == null ? null : Entity.getByName(ref);
    }

    /** For a collection: the field of the referred entity that points back at this entity's record. */
    public String getRefFieldName() {
        return definition.optString("ref_field", null);
    }

    public boolean isIdentifier() {
        return definition.optBoolean("identifier", false);
    }

    public boolean isMandatory() {
        return definition.optBoolean("mandatory", false);
    }

    /** Whether the field is kept out of input and meta info. */
    public boolean isInternal() {
        return definition.optBoolean("internal", false);
    }

    /** Whether the field's records are written through their own API, not inside this entity's input. */
    public boolean isStandaloneCRUD() {
        return definition.optBoolean("standalone_crud", false);
    }

    public boolean isReadOnly() {
        // Identifier fields are read-only even when read_only is false.
        return definition.optBoolean("read_only", false) || isIdentifier();
    }

    public int getMaxLength() {
        // Zero, the value when max_length is absent, means no length limit in
        // EntityValidator.checkValue.
        return definition.optInt("max_length", 0);
    }

    /** Whether the field groups other fields of its entity. */
    public boolean isGroupHolder() {
        return definition.optBoolean("group_holder", false);
    }

    /** Whether the field holds the entity's additional (UDF) fields, kept in its table. */
    public boolean isUDFFieldHolder() {
        return definition.optBoolean("udf_holder", false);
    }

    /** The key column of a UDF holder's table, or null. */
    public String getUdfTemplateTablePK() {
        return definition.optString("udf_template_pk", null);
    }

    /** The i18n key of the field's display name. */
    public String getDisplayValue() {
        return definition.optString("display_value", name);
    }

    public JSONObject getDefinition() {
        return definition;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Field && ((Field) other).entity.equals(entity) && ((Field) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        // Built from the same entity and name that equals compares, so equal fields hash alike.
        return entity.hashCode() * 31 + name.hashCode();
    }

    @Override
    public String toString() {
        return entity.getName() + "." + name;
    }
}
