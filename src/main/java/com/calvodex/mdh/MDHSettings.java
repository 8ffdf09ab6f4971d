/*
 * Answers help desk questions for the current thread and scopes queries to its help desk. Most
 * methods read HelpDeskDetails by ID through DataAccessUtil, and the current help desk comes from
 * MDHThreadLocal, so callers must have set it on the thread first. The singleton keeps no state of
 * its own. updateHelpdeskCriteria edits the caller's SelectQuery in place, while the other methods
 * read a value and return it.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.server.utils.ServerConfiguration;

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

    /**
     * ANDs the current help desk into a query: on its HELPDESKID column, or for users on their
     * membership of the help desk.
     */
    public void updateHelpdeskCriteria(SelectQuery query) {
        // Only the first table in the query's table list decides how the query is scoped.
        String table = query.getTableList().get(0).getTableName();
        Criteria helpdesk;
        // Tables with their own HELPDESKID column are filtered on it directly; any other table is
        // matched through its primary key against the help desk's member user ids.
        if (TableDefinition.get(table).hasColumn("HELPDESKID")) {
            helpdesk = new Criteria(Column.getColumn(table, "HELPDESKID"), MDHThreadLocal.getHelpdesk(), Criteria.EQUAL);
        } else {
            SelectQuery members = new SelectQueryImpl(Table.getTable("HelpDeskUsers"));
            members.addSelectColumn(Column.getColumn("HelpDeskUsers", "USERID"));
            members.setCriteria(new Criteria(Column.getColumn("HelpDeskUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), Criteria.EQUAL));
            // Builds primary key IN (select USERID from HelpDeskUsers for the current help desk),
            // so a user who belongs to several help desks matches in each of them.
            helpdesk = new Criteria(Column.getColumn(table, TableDefinition.get(table).getPrimaryKey()), new DerivedColumn("USERID", members), Criteria.IN);
        }
        // The help desk criteria is ANDed with the existing criteria instead of replacing it, so
        // the caller's filters stay in force; with no existing criteria it stands alone.
        query.setCriteria(query.getCriteria() == null ? helpdesk : query.getCriteria().and(helpdesk));
    }

    /** Whether more than one help desk is set up. */
    public boolean isMDHSetup() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
        query.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
        // Counts every HelpDeskDetails row whatever its status: one row gives false, two give
        // true.
        return DataAccess.getCount(query) > 1;
    }

    /** Whether the current user administers the whole organization, over all its help desks. */
    public boolean isOrganizationAdmin() throws Exception {
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin");
    }

    /** Whether the current help desk is an IT help desk (HelpDeskDetails.HELPDESKTYPE "IT"). */
    public boolean isITHelpdesk() throws Exception {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        // Without a help desk on the thread, as in work that never set one, the answer is false
        // and no query runs.
        if (helpdeskId == null) {
            return false;
        }
        DataObject dob = DataAccessUtil.getInstance().get("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskId, Criteria.EQUAL));
        // An unknown id gives an empty data object and false; the type comparison is
        // case-sensitive.
        return !dob.isEmpty() && "IT".equals(dob.getFirstValue("HelpDeskDetails", "HELPDESKTYPE"));
    }

    /** Whether this is the asset-only build: the setting build.asset. */
    public boolean isAssetBuild() {
        // A missing setting defaults to false; any value other than true, in any letter case, is
        // also false.
        return Boolean.parseBoolean(ServerConfiguration.get("build.asset", "false"));
    }

    /** The help desk of the record a bell notification is about: the one its notifications were made in, else the current one. */
    public Long getHelpdeskId(Long moduleId) throws Exception {
        // Only notifications that recorded a help desk count; if several match, the first row's
        // help desk is used.
        DataObject dob = DataAccessUtil.getInstance().get("UserBellNotification", new Criteria(Column.getColumn("UserBellNotification", "MODULEID"), moduleId, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("UserBellNotification", "HELPDESKID"), null, Criteria.NOT_EQUAL)));
        // The fallback is the thread's help desk, which may itself be null.
        return dob.isEmpty() ? MDHThreadLocal.getHelpdesk() : (Long) dob.getFirstValue("UserBellNotification", "HELPDESKID");
    }

    /** Whether the user owns the help desk. */
    public Boolean isPortalOwnerForHelpdesk(Long helpdeskId, Long userId) throws Exception {
        // A null user gives false without reading the help desk.
        return userId != null && userId.equals(helpdeskValue(helpdeskId, "OWNERID"));
    }

    public String getHelpdeskName(Long helpdeskId) throws Exception {
        return (String) helpdeskValue(helpdeskId, "NAME");
    }

    /** The help desk's status, e.g. Active. */
    public String getHelpdeskStatus(Long helpdeskId) throws Exception {
        return (String) helpdeskValue(helpdeskId, "STATUS");
    }

    /**
     * Shared reader for a single HelpDeskDetails column; each call is a fresh read, so using
     * several getters costs one query each.
     */
    private Object helpdeskValue(Long helpdeskId, String column) throws Exception {
        return DataAccessUtil.getInstance().get("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskId, Criteria.EQUAL))
                .getFirstValue("HelpDeskDetails", column);
    }

    /** Whether the help desk's status is Retired. */
    public boolean isRetiredHelpdesk(Long helpdeskId) {
        try {
            // A null status gives false, and Retired matches in any letter case.
            return "Retired".equalsIgnoreCase(getHelpdeskStatus(helpdeskId));
        } catch (Exception e) {
            // Read failures become unchecked so the method needs no throws clause; the original
            // exception is kept as the cause.
            throw new IllegalStateException("Cannot read help desk " + helpdeskId, e);
        }
    }

    /** The help desks (HelpDeskDetails rows). */
    public DataObject getHelpDeskDetailsDOCache() throws Exception {
        // A null criteria reads every HelpDeskDetails row, and each call reads them again because
        // nothing is cached here.
        return DataAccessUtil.getInstance().get("HelpDeskDetails", null);
    }
}
