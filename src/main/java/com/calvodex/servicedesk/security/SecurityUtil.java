/*
 * Stateless string helpers behind a shared instance: one strips path characters from a name, and
 * two overloads mask a value with asterisks.
 */
package com.calvodex.servicedesk.security;

/**
 * Cleaning of values that become parts of file paths, and masking of sensitive values (domain names,
 * DNs) before they are logged.
 */
public class SecurityUtil {

    public enum MASKING_TYPE {
        /** Keeps the first three characters and masks the rest. */
        SUFFIX
    }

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
        // Removes forward slashes, backslashes and NUL characters in one pass before the dot pairs
        // are handled.
        String cleaned = value.replaceAll("[/\\\\\\x00]", "");
        // a/../b becomes a..b after the first step and ab after this loop.
        while (cleaned.contains("..")) {
            cleaned = cleaned.replace("..", "");
        }
        return cleaned;
    }

    /** Masks all but the first and last two characters; null stays null. */
    public String getMaskedContent(String content) {
        // Values of four characters or fewer are masked entirely, so abcd gives ****.
        if (content == null || content.length() <= 4) {
            return content == null ? null : "*".repeat(content.length());
        }
        // secret keeps se and et, giving se**et.
        return content.substring(0, 2) + "*".repeat(content.length() - 4) + content.substring(content.length() - 2);
    }

    public String getMaskedContent(String content, MASKING_TYPE type) {
        if (content == null || content.length() <= 3) {
            return content;
        }
        // Any value longer than three characters keeps its first three, so domain gives dom***;
        // three or fewer come back unmasked.
        return content.substring(0, 3) + "*".repeat(content.length() - 3);
    }
}
