/*
 * A thin entry point to the system log that forwards every call to
 * ServiceDeskUtil.populateSystemLog, so each entry carries the current thread's user and the time
 * of the call.
 */
package com.adventnet.servicedesk.utils;

/**
 * Entries of the system log.
 */
public class ErrorLogUtil {

    private static final ErrorLogUtil INSTANCE = new ErrorLogUtil();

    private ErrorLogUtil() {
    }

    public static ErrorLogUtil getInstance() {
        return INSTANCE;
    }

    /** Writes an entry to the system log as the current user. */
    public void populateSystemLog(String module, String category, String message, String details, int logType, int severity) throws Exception {
        // The id returned by the shared writer is dropped here; use populateCommonSystemLogRetID
        // when it is needed.
        ServiceDeskUtil.getInstance().populateSystemLog(module, category, message, details, logType, severity);
    }

    /** Writes an entry to the system log as the current user; returns its id. */
    public Long populateCommonSystemLogRetID(String module, String category, String message, String details, int logType, int severity) throws Exception {
        return ServiceDeskUtil.getInstance().populateSystemLog(module, category, message, details, logType, severity);
    }
}
