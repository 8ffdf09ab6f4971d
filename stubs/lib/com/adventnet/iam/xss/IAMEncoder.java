package com.adventnet.iam.xss;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Stand-in for the security framework's output encoder: HTML escaping.
 */
public class IAMEncoder {

    private IAMEncoder() {
    }

    @SuppressWarnings("deprecation")
    public static String encodeHTML(String text) {
        return StringEscapeUtils.escapeHtml4(text);
    }
}
