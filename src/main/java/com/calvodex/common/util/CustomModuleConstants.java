/*
 * Holds constants shared by custom-module code; the enum names the four entity types a module can
 * have.
 */
package com.calvodex.common.util;

/**
 * Constants of custom modules.
 */
public class CustomModuleConstants {

    private CustomModuleConstants() {
    }

    /** A module's entity_type in upper case: sub-entities and sub-forms are reached through a parent record. */
    public enum CustomEntityType {
        ENTITY, FORM, SUB_ENTITY, SUB_FORM
    }
}
