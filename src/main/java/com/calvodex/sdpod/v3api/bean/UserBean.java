/*
 * Reads a user's email from email_id; null when it is missing.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A user of the API.
 */
public class UserBean extends EntityBeanObject {

    public String getEmail() {
        return optString("email_id", null);
    }
}
