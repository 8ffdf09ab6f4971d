/*
 * Resolves a department name to its DEPTID as text for record imports. It builds one select over
 * DepartmentDefinition and narrows it by site name, and by MSP account, only when those are given.
 * A missing department or no match gives the string "None" rather than null, so callers compare
 * against that text.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;

/**
 * Imports of records from CSV files and other sources.
 */
public class CSVUtil {

    private static final CSVUtil INSTANCE = new CSVUtil();

    private CSVUtil() {
    }

    public static CSVUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The id, as text, of the department of the name: in the site of the name when one is given (a
     * site of the MSP account when that is given too); "None" when there is no such department. The
     * third and fourth arguments are not read.
     */
    public String getDepartmentID(String department, String site, Object third, Object fourth, String account, String from) throws Exception {
        // A null department returns before any query is built.
        if (department == null) {
            return "None";
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
        // The false argument makes the department name match ignore case.
        Criteria criteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), department, Criteria.EQUAL, false);
        if (site != null) {
            // SiteDefinition is joined only when a site is given. Without a site the name may
            // match a department of any site, and the first row found wins.
            query.addJoin(new Join("DepartmentDefinition", "SiteDefinition", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
            criteria = criteria.and(new Criteria(Column.getColumn("SiteDefinition", "SITENAME"), site, Criteria.EQUAL, false));
            // The account filter sits inside the site check, so an account given without a site
            // has no effect on the query.
            if (account != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("SiteDefinition", "ACCOUNTID"), MSPFactory.getAccountUtil().getMSPAccountId(account), Criteria.EQUAL));
            }
        }
        query.setCriteria(criteria);
        // Only the first matching row's DEPTID is used, even when several departments match.
        Object id = DataAccessUtil.getInstance().get(query).getFirstValue("DepartmentDefinition", "DEPTID");
        return id == null ? "None" : id.toString();
    }
}
