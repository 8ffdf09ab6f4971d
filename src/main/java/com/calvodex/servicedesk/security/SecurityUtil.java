package com.calvodex.servicedesk.security;

/**
 * Cleaning of values that become parts of file paths.
 */
public class SecurityUtil {

    private static final SecurityUtil INSTANCE = new SecurityUtil();

    private SecurityUtil() {
    }

    public static SecurityUtil getInstance() {
        return INSTANCE;
    }

    /** The value without path separators, NUL characters and "..", so it names one entry of a folder. */
    public String removeDirectoryTraversalChars(String value) {
        if (value == null) {
            return null;
        }
        String cleaned = value.replaceAll("[/\\\\\\x00]", "");
        while (cleaned.contains("..")) {
            cleaned = cleaned.replace("..", "");
        }
        return cleaned;
    }
}
