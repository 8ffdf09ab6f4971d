/*
 * Holds no members, and its private constructor keeps it from being instantiated.
 */
package com.calvodex.servicedesk.purchase.listener;

/**
 * The purchase approval listeners' logging name: {@link PRApprovalListener} logs under it.
 */
public final class PurchaseApprovalListener {

    private PurchaseApprovalListener() {
    }
}
