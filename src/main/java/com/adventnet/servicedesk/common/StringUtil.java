/*
 * Holds one text helper behind a shared instance.
 */
package com.adventnet.servicedesk.common;

/**
 * Text helpers.
 */
public class StringUtil {

    private static final StringUtil INSTANCE = new StringUtil();

    private StringUtil() {
    }

    public static StringUtil getInstance() {
        return INSTANCE;
    }

    /** The text with the notification variable $name replaced by the value (empty for null). */
    public String replaceNotificationVariable(String text, Object value, String name) {
        // Each literal occurrence of "$" plus the name is replaced, with no pattern syntax. For
        // example, name "user" with value 7 turns "Hi $user" into "Hi 7"; null text stays null.
        return text == null ? null : text.replace("$" + name, value == null ? "" : value.toString());
    }
}
