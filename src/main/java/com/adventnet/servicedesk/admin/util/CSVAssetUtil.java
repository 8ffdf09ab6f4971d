/*
 * Looks up the DomainInfo row whose DOMAINNAME matches a name, ignoring case, and adds that row
 * when none matches and the caller asks for it. The class is used through its single shared
 * instance.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Imports of assets and the domains (DomainInfo) of their users.
 */
public class CSVAssetUtil {

    private static final CSVAssetUtil INSTANCE = new CSVAssetUtil();

    private CSVAssetUtil() {
    }

    public static CSVAssetUtil getInstance() {
        return INSTANCE;
    }

    /** The id of the domain of the name; a missing domain is added when asked, else null. */
    public Long getDomainId(String domainName, boolean addIfMissing) throws Exception {
        // The false argument makes the match ignore case, so "CORP" finds a domain stored as
        // "corp".
        DataObject dob = DataAccessUtil.getInstance().get("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, Criteria.EQUAL, false));
        Row domain = dob.getRow("DomainInfo");
        if (domain == null && addIfMissing) {
            domain = new Row("DomainInfo");
            domain.set("DOMAINNAME", domainName);
            dob.addRow(domain);
            // The new row goes into the same data object that the lookup returned, and that object
            // is then written with update.
            DataAccessUtil.getInstance().update(dob);
        }
        // The id is read from the same row once the update has written it. With addIfMissing false
        // and no match, the result is null and nothing is written.
        return domain == null ? null : domain.getLong("DOMAINID");
    }
}
