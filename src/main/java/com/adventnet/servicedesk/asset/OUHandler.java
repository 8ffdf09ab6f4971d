/*
 * Keeps the outcome of the latest failed OU sync in a static field shared across threads, and
 * splits distinguished names to find an entry's parent.
 */
package com.adventnet.servicedesk.asset;

import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Organizational units of Active Directory as the application keeps them.
 */
public class OUHandler {

    private static final Logger LOGGER = Logger.getLogger(OUHandler.class.getName());

    /** The outcome of the last OU sync that failed ({"FAILURE": message}), for the OU screens. */
    private static volatile HashMap<String, String> ouSyncResult;

    /** The DN without its first RDN: "OU=C,OU=A,DC=x" gives "OU=A,DC=x"; escaped commas stay in the RDN. */
    public String getParentString(String dn) {
        // The lookbehind skips commas preceded by a backslash, and the limit of 2 stops after the
        // first real split. For example "OU=A\,B,DC=x" gives "DC=x", and a DN with no such comma
        // gives "".
        String[] parts = dn.split("(?<!\\\\),", 2);
        return parts.length < 2 ? "" : parts[1];
    }

    public static void setOusyncresult(HashMap<String, String> result) {
        ouSyncResult = result;
        // Every stored result is also logged at warning level.
        LOGGER.warning("OU sync: " + result);
    }
}
