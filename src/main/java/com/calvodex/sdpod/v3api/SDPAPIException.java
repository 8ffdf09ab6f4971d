/*
 * Carries a refused API call as a checked exception holding a status code, the field it concerns,
 * a message key and its arguments. Every constructor passes through the four-argument one, which
 * also chooses the exception message.
 */
package com.calvodex.sdpod.v3api;

/**
 * A refused API call: a status code (4001 invalid value or operation, 4002 not authorized, 4004
 * internal error, 4007 not found or not allowed here, 4012 mandatory value missing, 4201 refused by a
 * listener), the field concerned, and a message key or text.
 */
public class SDPAPIException extends Exception {

    private final int statusCode;
    private final String field;
    private final String messageKey;
    private final String[] args;

    public SDPAPIException(int statusCode) {
        this(null, null, statusCode, null);
    }

    public SDPAPIException(int statusCode, String field) {
        this(null, null, statusCode, field);
    }

    public SDPAPIException(String messageKey, int statusCode) {
        this(messageKey, null, statusCode, null);
    }

    public SDPAPIException(String messageKey, int statusCode, String field) {
        this(messageKey, null, statusCode, field);
    }

    public SDPAPIException(String messageKey, String[] args, int statusCode, String field) {
        // Without a message key the message is built from the code: 4007 with field "site" gives
        // "Status 4007 for site", and 4004 alone gives "Status 4004".
        super(messageKey != null ? messageKey : "Status " + statusCode + (field != null ? " for " + field : ""));
        this.messageKey = messageKey;
        this.args = args;
        this.statusCode = statusCode;
        this.field = field;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getField() {
        return field;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public String[] getArgs() {
        // Returns the array held, not a copy; it is null unless the four-argument constructor was
        // given one.
        return args;
    }
}
