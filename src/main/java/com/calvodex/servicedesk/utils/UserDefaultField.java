/*
 * Maps each default user field to its JSON key in the user payload; DISPLAY_NAME's key is name,
 * not display_name.
 */
package com.calvodex.servicedesk.utils;

/**
 * The default fields of a user's API payload, by their keys there.
 */
public enum UserDefaultField {

    LOGIN_NAME("login_name"), DISPLAY_NAME("name"), PASSWORD("password"), DOMAIN("domain"), DEPARTMENT("department"),
    SITE("site"), ACCOUNT("account");

    private final String fieldName;

    UserDefaultField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String fieldName() {
        return fieldName;
    }
}
