package com.calvodex.ads.fw.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Hashtable;

/**
 * Stand-in for the AD sync framework's store of sync results (ADSSyncResults).
 */
public class ADSyncHandler {

    /** The last results of the domain sync's object type and base DN (USN_VALUE, ...); empty when none. */
    public static Hashtable getADSyncResults(Long adSyncId, String objectType, String baseDN) throws Exception {
        Hashtable<String, Object> results = new Hashtable<>();
        DataObject dob = CommonUtil.getPersistence().get("ADSSyncResults", resultCriteria(adSyncId, objectType, baseDN));
        if (!dob.isEmpty()) {
            dob.getFirstRow("ADSSyncResults").getValues().forEach((column, value) -> {
                if (value != null) {
                    results.put(column, value);
                }
            });
        }
        return results;
    }

    static Criteria resultCriteria(Long adSyncId, String objectType, String baseDN) {
        return new Criteria(Column.getColumn("ADSSyncResults", "AD_SYNC_ID"), adSyncId, Criteria.EQUAL)
                .and(Column.getColumn("ADSSyncResults", "OBJECT_TYPE"), objectType, Criteria.EQUAL)
                .and(Column.getColumn("ADSSyncResults", "BASE_DN"), baseDN == null ? "" : baseDN, Criteria.EQUAL);
    }
}
