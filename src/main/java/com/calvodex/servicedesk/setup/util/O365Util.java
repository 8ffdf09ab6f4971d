/*
 * Deletes the Office 365 links of a batch of users with one IN criteria on O365Users.USERID,
 * through a shared stateless instance.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Office 365: the links of users to their Office 365 accounts (O365Users).
 */
public class O365Util {

    private static final O365Util INSTANCE = new O365Util();

    private O365Util() {
    }

    public static O365Util getInstance() {
        return INSTANCE;
    }

    /** Drops the users' links to Office 365. */
    public void deleteO365User(Long[] userIds) throws Exception {
        // All rows for the given ids are removed in one call; ids with no row simply match
        // nothing.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("O365Users", "USERID"), userIds, Criteria.IN));
    }
}
