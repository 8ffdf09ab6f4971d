/*
 * Hands a user's integration keys over to help desk owners when the user leaves or stops being a
 * technician. changeIntegrationKeyOwnership selects the user's IntegrationKey rows, looks up each
 * key's help desk owner and writes all changes in one update. The help desk id comes from
 * MDHThreadLocal, so it must be set on the thread first. The update variant compares the roles
 * before and after a user update and, only when technician status is lost, hands over keys in
 * every help desk.
 */
package com.calvodex.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Iterator;

import org.json.JSONArray;

/**
 * The integration keys (IntegrationKey) a technician owns in a help desk.
 */
public class IntegrationKeyUtil {

    private static final IntegrationKeyUtil INSTANCE = new IntegrationKeyUtil();

    private IntegrationKeyUtil() {
    }

    public static IntegrationKeyUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Gives the user's keys to the owner (administrator) of each key's help desk: the keys of every
     * help desk when the user is deleted from the application, else those of the current help desk.
     */
    public void changeIntegrationKeyOwnership(Long userId, boolean deletedFromApplication) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("IntegrationKey", "TECHNICIANID"), userId, Criteria.EQUAL);
        if (!deletedFromApplication) {
            // Narrowing to the current help desk applies only when the user stays in the
            // application; a deleted user loses keys everywhere.
            criteria = criteria.and(new Criteria(Column.getColumn("IntegrationKey", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), Criteria.EQUAL));
        }
        DataObject keys = DataAccessUtil.getInstance().get("IntegrationKey", criteria);
        for (Iterator<Row> rows = keys.getRows("IntegrationKey"); rows.hasNext();) {
            Row key = rows.next();
            // One HelpDeskDetails read per key: a user with keys in three help desks costs three
            // lookups, each owner taken from the first matching row.
            key.set("TECHNICIANID", DataAccessUtil.getInstance().get("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), key.get("HELPDESKID"), Criteria.EQUAL))
                    .getFirstValue("HelpDeskDetails", "OWNERID"));
        }
        // All rows changed in the loop are written together in this single update call.
        DataAccessUtil.getInstance().update(keys);
    }

    /** When the update leaves the user no technician (no role but ViewRequester), the user's keys go as on deletion. */
    public void changeIntegrationKeyOwnershipForUpdate(Long userId, EntityBeanObject oldBean, EntityBeanObject newBean, String entityName) throws Exception {
        if (isTechnician(oldBean) && !isTechnician(newBean)) {
            changeIntegrationKeyOwnership(userId, true);
        }
    }

    private static boolean isTechnician(EntityBeanObject user) {
        JSONArray roles = user.optJSONArray("associated_roles");
        // A null or empty roles array means not a technician; for roles [ViewRequester, X] the
        // loop skips the first and returns true at X.
        for (int i = 0; roles != null && i < roles.length(); i++) {
            if (!"ViewRequester".equals(roles.getJSONObject(i).optString("name"))) {
                return true;
            }
        }
        return false;
    }
}
