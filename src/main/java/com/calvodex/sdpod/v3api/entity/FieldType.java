/*
 * Maps the type names used in field definitions to constants, each keeping its name text for
 * getType and for parsing.
 */
package com.calvodex.sdpod.v3api.entity;

/**
 * The kinds of entity fields, as conf/entities.json names them.
 */
public enum FieldType {
    LONG("long"),
    INTEGER("int"),
    DOUBLE("double"),
    STRING("string"),
    BOOLEAN("boolean"),
    DATETIME("datetime"),
    /** A reference to a record of another entity, held as its id. */
    LOOKUP("lookup"),
    /** The records of another entity that refer to this one. */
    COLLECTION("collection"),
    /** Search criteria, held as JSON text. */
    CRITERIA("criteria"),
    /** Any JSON, held as text. */
    JSON("json");

    private final String typeAsStr;

    FieldType(String typeAsStr) {
        this.typeAsStr = typeAsStr;
    }

    public String getTypeAsStr() {
        return typeAsStr;
    }

    public static FieldType fromString(String type) {
        for (FieldType ft : values()) {
            // Matching is exact and case-sensitive: only "int" gives INTEGER, while "Int" or
            // "integer" throws.
            if (ft.typeAsStr.equals(type)) {
                return ft;
            }
        }
        // Null also ends here, since equals never matches it.
        throw new IllegalArgumentException("Unknown field type " + type);
    }
}
