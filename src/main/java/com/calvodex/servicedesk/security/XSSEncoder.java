/*
 * Escapes text for inclusion in markup. encodeXML replaces the five XML special characters itself
 * in one pass over the characters, while encodeHTML hands the text to the IAM encoder.
 */
package com.calvodex.servicedesk.security;

import com.adventnet.iam.xss.IAMEncoder;

/**
 * Encodes text for safe output in markup.
 */
public class XSSEncoder {

    private static final XSSEncoder INSTANCE = new XSSEncoder();

    private XSSEncoder() {
    }

    public static XSSEncoder getInstance() {
        return INSTANCE;
    }

    /** The text with the XML special characters as entities; null stays null. */
    public String encodeXML(String text) {
        if (text == null) {
            return null;
        }
        // Sized to the input; entities make the result longer, so the builder may grow.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Each character is mapped once with no lookahead, so existing entities are escaped
            // again: &lt; becomes &amp;lt;.
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The text with the HTML special characters as entities; null stays null. */
    public String encodeHTML(String text) {
        return IAMEncoder.encodeHTML(text);
    }
}
