package com.adventnet.servicedesk.util;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * The bridge to the application's integrations; its implementation is
 * com.adventnet.servicedesk.utils.AeSdpBridgeImpl, loaded by name.
 */
public interface AeSdpBridgeInterface {

    /** Hands the deletion of the records of the entity (e.g. "user") to the integrations. */
    void handleEntityDelete(String entityName, Long[] ids) throws Exception;

    void handleUserDeleteForTelephony(Long userId) throws Exception;

    /** Hands a user's change (action "create", "update" or "changes_as_user") to the integrations. */
    void handleEntityForIntegration(String action, Long userId, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception;

    /** Takes the telephony extension of the SIP user off the telephony server. */
    void deregisterExtension(String sipUser) throws Exception;

    /** Hands the ownership of the user's channels on after the user changed. */
    void handleUserChannels(String entityName, Long userId, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception;
}
