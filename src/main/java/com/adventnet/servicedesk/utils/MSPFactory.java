/*
 * Gives the MSP code one shared AccountUtil that reads accounts and sites through DataAccessUtil.
 * Both accessors return the same instance, which has no fields. Each lookup reads the first row of
 * a single-table query and casts the value, returning null when nothing matches.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

/**
 * The helpers of the MSP edition (several customer accounts, each with its sites). They are reached
 * only under an MSP licence.
 */
public class MSPFactory {

    private static final AccountUtil ACCOUNT_UTIL = new AccountUtil();

    private MSPFactory() {
    }

    public static AccountUtil getMSPDeskUtil() {
        return ACCOUNT_UTIL;
    }

    public static AccountUtil getAccountUtil() {
        return ACCOUNT_UTIL;
    }

    /** The accounts (AccountDefinition) and the account of each site (SiteDefinition.ACCOUNTID). */
    public static class AccountUtil {

        public String getAccountName(Long accountId) throws Exception {
            // Returns null when no account has the id; the cast assumes ACCOUNTNAME holds text.
            return (String) DataAccessUtil.getInstance().get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ACCOUNTID"), accountId, Criteria.EQUAL)).getFirstValue("AccountDefinition", "ACCOUNTNAME");
        }

        public Long getAccountForSite(Long siteId) throws Exception {
            // Returns the site's ACCOUNTID, or null when the site row is missing.
            return (Long) DataAccessUtil.getInstance().get("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, Criteria.EQUAL)).getFirstValue("SiteDefinition", "ACCOUNTID");
        }

        /** The id of the account of the name, or null. */
        public Long getMSPAccountId(String accountName) throws Exception {
            // If two accounts share the name, the first row returned wins.
            return (Long) DataAccessUtil.getInstance().get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ACCOUNTNAME"), accountName, Criteria.EQUAL)).getFirstValue("AccountDefinition", "ACCOUNTID");
        }

        /** The account's default site: its first, or null when it has none. */
        public Long getDefaultSiteForAccount(Long accountId) throws Exception {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SiteDefinition"));
            query.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
            query.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "ACCOUNTID"), accountId, Criteria.EQUAL));
            // Sorts ascending by SITEID, so the lowest id comes first: an account with sites 7 and
            // 3 yields 3.
            query.addSortColumn(new SortColumn(Column.getColumn("SiteDefinition", "SITEID"), true));
            return (Long) DataAccessUtil.getInstance().get(query).getFirstValue("SiteDefinition", "SITEID");
        }
    }
}
