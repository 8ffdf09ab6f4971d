package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;

/**
 * The bridge to the integrations. No integration is configured here, so what is handed to one is
 * recorded in IntegrationActions, where a configured integration would take it from.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

    @Override
    public void msSubscriptionAction(String action) throws Exception {
        record("ms_subscription", action);
    }

    private void record(String integration, String action) throws Exception {
        Row row = new Row("IntegrationActions");
        row.set("INTEGRATION", integration);
        row.set("ACTION", action);
        row.set("ACTIONTIME", System.currentTimeMillis());
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        dob.addRow(row);
        DataAccessUtil.getInstance().add(dob);
    }
}
