package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * The bridge to the integrations. No integration is configured here, so what is handed to one is
 * recorded in IntegrationActions, where a configured integration would take it from.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

    @Override
    public void handleEntityDelete(String entityName, Long[] ids) throws Exception {
        for (Long id : ids) {
            record("integrations", entityName + "_delete", id, null);
        }
    }

    @Override
    public void handleUserDeleteForTelephony(Long userId) throws Exception {
        record("telephony", "user_delete", userId, null);
    }

    @Override
    public void handleEntityForIntegration(String action, Long userId, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        record("integrations", action, userId, null);
    }

    @Override
    public void deregisterExtension(String sipUser) throws Exception {
        record("telephony", "deregister_extension", null, sipUser);
    }

    @Override
    public void handleUserChannels(String entityName, Long userId, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        record("channels", entityName, userId, null);
    }

    private void record(String integration, String action, Long entityId, String details) throws Exception {
        Row row = new Row("IntegrationActions");
        row.set("INTEGRATION", integration);
        row.set("ACTION", action);
        row.set("ACTIONTIME", System.currentTimeMillis());
        row.set("ENTITYID", entityId);
        row.set("DETAILS", details);
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        dob.addRow(row);
        DataAccessUtil.getInstance().add(dob);
    }
}
