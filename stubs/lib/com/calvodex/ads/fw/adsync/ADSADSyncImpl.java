package com.calvodex.ads.fw.adsync;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Stand-in for the AD sync framework's sync handler: the hooks {@link ADSyncUtil} calls while it syncs
 * a domain, in the order given there. A subclass takes the objects; this base keeps nothing.
 */
public class ADSADSyncImpl {

    /** Called first for a domain, with the object types about to be synced. */
    public void initialize(String domainName, ArrayList objects, boolean isNewlyAdded) throws Exception {
    }

    /** Called before each object type's search; returns the LDAP filter to search with. */
    public String initialize(String objectType, boolean isFullSync, String searchString, ArrayList objectAttrib, String baseDN) {
        return searchString;
    }

    /** One object found: attribute name to the ArrayList of its values. */
    public void addRow(Properties objProp) throws Exception {
    }

    /** Stages of an OU search: "initial" (full sync, before), "completed", "error" (full sync). */
    public void handleDeletedObjects(String stage) throws Exception {
    }

    /** Called last for a domain: IS_FULL_SYNC_ATTEMPT, and ERROR_MESSAGE when the sync failed. */
    public void postNativeUpdation(Hashtable result) {
    }
}
