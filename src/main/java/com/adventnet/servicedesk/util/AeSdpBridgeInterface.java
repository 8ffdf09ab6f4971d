package com.adventnet.servicedesk.util;

/**
 * The bridge to the application's integrations; its implementation is
 * com.adventnet.servicedesk.utils.AeSdpBridgeImpl, loaded by name.
 */
public interface AeSdpBridgeInterface {

    /** Hands an action (e.g. "reupdate" after an AD import) to the Microsoft subscription. */
    void msSubscriptionAction(String action) throws Exception;
}
