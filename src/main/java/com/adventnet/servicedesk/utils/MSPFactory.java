package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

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
            return (String) DataAccessUtil.getInstance().get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ACCOUNTID"), accountId, 0)).getFirstValue("AccountDefinition", "ACCOUNTNAME");
        }

        public Long getAccountForSite(Long siteId) throws Exception {
            return (Long) DataAccessUtil.getInstance().get("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, 0)).getFirstValue("SiteDefinition", "ACCOUNTID");
        }
    }
}
