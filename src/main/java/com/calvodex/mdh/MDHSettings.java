package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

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

    /** Whether more than one help desk is set up. */
    public boolean isMDHSetup() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
        query.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
        return DataAccess.getCount(query) > 1;
    }

    /** Whether the current user administers the whole organization, over all its help desks. */
    public boolean isOrganizationAdmin() throws Exception {
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin");
    }
}
