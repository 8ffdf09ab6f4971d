package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Settings of the help desks (MDH: several help desks in one installation).
 */
public class MDHSettings {

    private static final MDHSettings INSTANCE = new MDHSettings();

    private MDHSettings() {
    }

    public static MDHSettings getInstance() {
        return INSTANCE;
    }

    /** Whether the current help desk is an IT help desk (HelpDeskDetails.HELPDESKTYPE "IT"). */
    public boolean isITHelpdesk() throws Exception {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        if (helpdeskId == null) {
            return false;
        }
        DataObject dob = DataAccessUtil.getInstance().get("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskId, 0));
        return !dob.isEmpty() && "IT".equals(dob.getFirstValue("HelpDeskDetails", "HELPDESKTYPE"));
    }
}
