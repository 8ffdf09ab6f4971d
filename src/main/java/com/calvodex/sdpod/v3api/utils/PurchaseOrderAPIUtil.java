/*
 * Mixes a static status lookup, which builds a new PurchaseRepository on every call, with an
 * instance method for joining mail ids that is reached through the singleton.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;

import java.util.List;

/**
 * Helpers of the purchase API entities.
 */
public class PurchaseOrderAPIUtil {

    private static final PurchaseOrderAPIUtil INSTANCE = new PurchaseOrderAPIUtil();

    private PurchaseOrderAPIUtil() {
    }

    public static PurchaseOrderAPIUtil getInstance() {
        return INSTANCE;
    }

    /** The id of the purchase status of the name, or null. */
    public static Long getPurchaseStatusID(String statusName) throws Exception {
        return new PurchaseRepository().getStatusID(statusName);
    }

    /** The addresses joined with commas. */
    public String getMailIDsAsString(List mailIds) {
        // The raw list is cast without a check, so a non-string element fails during the join; an
        // empty list gives an empty string.
        return String.join(",", (List<String>) mailIds);
    }
}
