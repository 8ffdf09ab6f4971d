/*
 * Keeps per-thread context that other code reads without having it passed along: user id, help
 * desk id, a skip-validation flag and a map of extra string values. Setters and getters act only
 * on the calling thread's copies. clear must run when a pooled thread finishes its work, or the
 * next task on that thread inherits the previous context.
 */
package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

/**
 * The context of the work the current thread does: its user, its help desk and flags. The sign-in
 * sets it for a request; scheduled work sets it for itself.
 */
public class MDHThreadLocal {

    private static final ThreadLocal<Long> USER_ID = new ThreadLocal<>();
    private static final ThreadLocal<Long> HELPDESK_ID = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> SKIP_USER_VALIDATION = new ThreadLocal<>();
    /**
     * The map is created lazily for each thread on first access, so the additional-info methods
     * never see a null map.
     */
    private static final ThreadLocal<Map<String, String>> ADDITIONAL_INFO = ThreadLocal.withInitial(HashMap::new);

    private MDHThreadLocal() {
    }

    public static Long getUserId() {
        return USER_ID.get();
    }

    public static void setUserId(Long userId) {
        USER_ID.set(userId);
    }

    public static Long getHelpdesk() {
        return HELPDESK_ID.get();
    }

    public static void setHelpdeskId(Long helpdeskId) {
        HELPDESK_ID.set(helpdeskId);
    }

    public static Boolean skipUserValidation() {
        // Returns null, not false, when the flag was never set; a caller that unboxes it must
        // check for null first.
        return SKIP_USER_VALIDATION.get();
    }

    public static void setUserSkipValidation(Boolean skip) {
        SKIP_USER_VALIDATION.set(skip);
    }

    public static void setAdditionalInfo(String key, String value) {
        ADDITIONAL_INFO.get().put(key, value);
    }

    public static String getAdditionalInfo(String key) {
        return ADDITIONAL_INFO.get().get(key);
    }

    public static void removeAdditionalInfo(String key) {
        ADDITIONAL_INFO.get().remove(key);
    }

    /** Forgets the thread's context, at the end of a request. */
    public static void clear() {
        USER_ID.remove();
        HELPDESK_ID.remove();
        SKIP_USER_VALIDATION.remove();
        ADDITIONAL_INFO.remove();
    }
}
