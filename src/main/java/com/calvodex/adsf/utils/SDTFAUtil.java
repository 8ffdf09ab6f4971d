/*
 * Mirrors user changes into TFAEnrollment through DataAccessUtil. A delete removes the user's
 * enrollment rows, and an update rewrites the login name, domain and e-mail of the enrollment. Any
 * other operation is ignored.
 */
package com.calvodex.adsf.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import org.json.JSONObject;

/**
 * Two-factor authentication: each user's enrollment (TFAEnrollment), made under a login name,
 * domain and e-mail address.
 */
public class SDTFAUtil {

    private static final SDTFAUtil INSTANCE = new SDTFAUtil();

    private SDTFAUtil() {
    }

    public static SDTFAUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the enrollment in step with its user: "userUpdate" ({userID, loginName, domainName,
     * newEmailID and the old values}) moves it to the user's new login name, domain and e-mail
     * address; "userDelete" ({delUserID}) removes it.
     */
    public void handleME1FWUserEnrollmentDetails(String operation, JSONObject details) throws Exception {
        if ("userDelete".equals(operation)) {
            // Removes every row of the user; getLong throws JSONException when delUserID is
            // missing or not a number.
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("TFAEnrollment", "USERID"), details.getLong("delUserID"), Criteria.EQUAL));
        } else if ("userUpdate".equals(operation)) {
            DataObject dob = DataAccessUtil.getInstance().get("TFAEnrollment", new Criteria(Column.getColumn("TFAEnrollment", "USERID"), details.getLong("userID"), Criteria.EQUAL));
            // Only the first enrollment is rewritten, and a user with none is left without one.
            Row enrollment = dob.getRow("TFAEnrollment");
            if (enrollment != null) {
                // domainName must be an object, and its name field is what gets stored; a missing
                // or non-object value stores null.
                JSONObject domain = details.optJSONObject("domainName");
                // A missing key stores null, clearing the old value rather than keeping it.
                enrollment.set("LOGINNAME", details.optString("loginName", null));
                enrollment.set("DOMAINNAME", domain == null ? null : domain.optString("name", null));
                enrollment.set("EMAILID", details.optString("newEmailID", null));
                DataAccessUtil.getInstance().update(dob);
            }
        }
    }
}
