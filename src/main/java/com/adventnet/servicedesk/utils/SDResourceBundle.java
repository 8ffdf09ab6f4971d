/*
 * Wraps one message bundle, chosen once at construction from a request's locale or a user's
 * locale, and looks up keys without throwing.
 */
package com.adventnet.servicedesk.utils;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The application's messages (conf/ApplicationResources) in the locale of a request or a user.
 */
public class SDResourceBundle {

    private final ResourceBundle bundle;

    public SDResourceBundle(HttpServletRequest request) {
        this.bundle = ResourcesUtil.getInstance().getResourceBundle(request);
    }

    public SDResourceBundle(Long userId) {
        this.bundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
    }

    /** The message of the key, or the key itself when there is none. */
    public String getString(String key) {
        // Checking containsKey first avoids MissingResourceException; a missing key "x.y" shows as
        // "x.y".
        return bundle.containsKey(key) ? bundle.getString(key) : key;
    }
}
