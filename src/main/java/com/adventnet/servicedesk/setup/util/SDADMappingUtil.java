/*
 * Builds a Properties map from user field to AD attribute out of SDADMapping rows. It runs one
 * query for the domain and a second query for the default rows only when the first finds nothing.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.Properties;

/**
 * The mapping of user fields to Active Directory attributes (SDADMapping).
 */
public class SDADMappingUtil {

    private static final SDADMappingUtil INSTANCE = new SDADMappingUtil();

    private SDADMappingUtil() {
    }

    public static SDADMappingUtil getInstance() {
        return INSTANCE;
    }

    /** The domain's mapping, user field to attribute; the default mapping (no domain) when it has none. */
    public Properties getSDADMapping(String domainName) throws Exception {
        DataObject dob = DataAccessUtil.getInstance().get("SDADMapping", new Criteria(Column.getColumn("SDADMapping", "DOMAINNAME"), domainName, Criteria.EQUAL));
        if (dob.isEmpty()) {
            // The fallback replaces rather than merges, so a domain with even one row of its own
            // gets none of the defaults.
            dob = DataAccessUtil.getInstance().get("SDADMapping", new Criteria(Column.getColumn("SDADMapping", "DOMAINNAME"), null, Criteria.EQUAL));
        }
        Properties mapping = new Properties();
        Iterator<Row> rows = dob.getRows("SDADMapping");
        while (rows.hasNext()) {
            Row row = rows.next();
            // When a field appears in two rows, the later row's attribute is kept; no rows at all
            // give an empty mapping.
            mapping.setProperty(row.getString("SDFIELD"), row.getString("ADATTRIBUTE"));
        }
        return mapping;
    }
}
