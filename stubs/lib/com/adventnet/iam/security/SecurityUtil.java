package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the security framework's request helpers.
 */
public class SecurityUtil {

    private SecurityUtil() {
    }

    /** The path of the request within the application, e.g. /SNMPConfiguration.do. */
    public static String getRequestPath(HttpServletRequest request) {
        return request.getRequestURI().substring(request.getContextPath().length());
    }
}
