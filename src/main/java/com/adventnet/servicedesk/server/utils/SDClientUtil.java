/*
 * Reads the link scheme from ServerConfiguration and falls back to "http" when web.scheme is not
 * set.
 */
package com.adventnet.servicedesk.server.utils;

/**
 * How users' browsers reach the application.
 */
public class SDClientUtil {

    private SDClientUtil() {
    }

    /** The scheme of links to the application: the setting web.scheme. */
    public static String getRequestScheme() {
        return ServerConfiguration.get("web.scheme", "http");
    }
}
