/*
 * Keeps a per-thread map as the MSP account context, created empty on first use. getAccountId
 * reads it, set replaces it and remove discards it.
 */
package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/**
 * The MSP account context of the current thread: a map whose key "1" holds the account id.
 */
public class MSPThreadLocal {

    private static final ThreadLocal<HashMap<String, Object>> CONTEXT = ThreadLocal.withInitial(HashMap::new);

    private MSPThreadLocal() {
    }

    /** The thread's account, or 0 for the view of all accounts. */
    public static long getAccountId() {
        Object accountId = CONTEXT.get().get("1");
        // A Long or a numeric String both parse; text that is not a number throws
        // NumberFormatException.
        return accountId == null ? 0 : Long.parseLong(accountId.toString());
    }

    /** The thread's account context. */
    public static HashMap get() {
        return CONTEXT.get();
    }

    public static void set(HashMap context) {
        // Pass a map, not null, because getAccountId calls get on it.
        CONTEXT.set(context);
    }

    /** Drops the thread's account context (the view of all accounts). */
    public static void remove() {
        CONTEXT.remove();
    }
}
