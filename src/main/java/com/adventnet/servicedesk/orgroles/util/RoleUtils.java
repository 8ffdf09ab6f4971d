/*
 * Looks up SDRole rows by name through the shared DataAccessUtil and returns their ROLEID values,
 * from a stateless singleton reached through getInstance.
 */
package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Roles of the application (SDRole).
 */
public class RoleUtils {

    private static final RoleUtils INSTANCE = new RoleUtils();

    private RoleUtils() {
    }

    public static RoleUtils getInstance() {
        return INSTANCE;
    }

    /** The ids of the roles that grant the named roles: here, roles grant only themselves. */
    public Long[] getRolesForImpliedRoles(String[] roleNames) throws Exception {
        // One IN query covers all the names. Unknown names match no row, and a repeated name
        // matches its row only once, so the result can be shorter than the input and follows the
        // rows' order rather than the names' order.
        DataObject dob = DataAccessUtil.getInstance().get("SDRole", new Criteria(Column.getColumn("SDRole", "NAME"), roleNames, Criteria.IN));
        List<Long> ids = new ArrayList<>();
        for (Iterator<Row> rows = dob.getRows("SDRole"); rows.hasNext();) {
            ids.add(rows.next().getLong("ROLEID"));
        }
        return ids.toArray(new Long[0]);
    }
}
