/*
 * Answers user questions with three fixed queries. getUserDO joins a user with its SDUser and
 * login rows. getHelpdesksDO lists help-desk memberships together with the help-desk rows.
 * getTechnicians keeps only users holding the ViewTechnician role. The public methods combine
 * these results per user, and read rows back out of the returned DataObjects by table and criteria
 * instead of querying again. All database access goes through this package's DataAccessUtil, and
 * the class keeps no state besides its singleton.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.license.LicenseStandIn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Users as the API and the client apps see them, read from the user, login and help-desk tables.
 */
public class UserAPIUtil {

    private static final UserAPIUtil INSTANCE = new UserAPIUtil();

    private UserAPIUtil() {
    }

    public static UserAPIUtil getInstance() {
        return INSTANCE;
    }

    /** Basic information of the user (the current user when null) for client apps. */
    public JSONObject getBasicInfoForClientDev(Long userId) throws Exception {
        // A null id falls back to the current user's id from ServiceDeskUtil.
        Long id = userId != null ? userId : ServiceDeskUtil.getInstance().getUserId();
        DataObject dob = getUserDO(id);
        Row user = dob.getRow("AaaUser");
        // SDUser is left-joined and may be missing; the email, phone and mobile reads below are
        // guarded for that case.
        Row sdUser = dob.getRow("SDUser");
        JSONObject info = new JSONObject();
        info.put("id", id);
        info.put("name", user.get("DISPLAY_NAME"));
        info.put("login_name", dob.getFirstValue("AaaLogin", "NAME"));
        // org.json drops a key whose value is null, so a user without an SDUser row gets no
        // email_id, phone or mobile keys at all.
        info.put("email_id", sdUser == null ? null : sdUser.get("EMAILID"));
        info.put("phone", sdUser == null ? null : sdUser.get("PHONE"));
        info.put("mobile", sdUser == null ? null : sdUser.get("MOBILE"));
        // The flag comes from a one-element technician query, and is true only when the user holds
        // the ViewTechnician role.
        info.put("is_technician", getTechnicians(List.of(id)).contains(id));
        return info;
    }

    /**
     * How the endpoint-management server knows the user (the current user when null): login name and
     * domain, and the help desk the user works in.
     */
    public JSONObject getDCInfo(Long userId) throws Exception {
        // Falls back to the current user on null, as getBasicInfoForClientDev does.
        Long id = userId != null ? userId : ServiceDeskUtil.getInstance().getUserId();
        DataObject dob = getUserDO(id);
        JSONObject info = new JSONObject();
        info.put("id", id);
        info.put("login_name", dob.getFirstValue("AaaLogin", "NAME"));
        info.put("domain_name", dob.getFirstValue("AaaLogin", "DOMAINNAME"));
        // The current help desk when the user works in it, else the user's first one.
        Iterator<Row> helpdesks = getHelpdesksDO(List.of(id)).getRows("HelpDeskDetails");
        while (helpdesks.hasNext()) {
            Row helpdesk = helpdesks.next();
            // The first row fills helpdesk, and any later row whose ID equals
            // MDHThreadLocal.getHelpdesk() replaces it. For example, memberships 5 and 9 with
            // current 9 give 9, and with current 12 give 5. A user with no memberships gets no
            // helpdesk key.
            if (!info.has("helpdesk") || helpdesk.getLong("ID").equals(MDHThreadLocal.getHelpdesk())) {
                info.put("helpdesk", new JSONObject().put("id", helpdesk.get("ID")).put("name", helpdesk.get("NAME")));
            }
        }
        return info;
    }

    /** For each existing user: whether a technician, and the help desks where the user is one. */
    public JSONArray getPortalTechnicianHelpdeskDetails(ArrayList<Long> userIds) throws Exception {
        // Technicians and memberships are fetched once for all the ids and then read per user in
        // the loop below.
        Set<Long> technicians = getTechnicians(userIds);
        DataObject helpdeskDO = getHelpdesksDO(userIds);
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        // Only USER_ID is selected, which is enough to tell which of the ids exist.
        query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userIds, Criteria.IN));
        DataObject userDO = DataAccessUtil.getInstance().get(query);
        JSONArray details = new JSONArray();
        for (Long userId : userIds) {
            // Ids without an AaaUser row are skipped, so the result can be shorter than the input,
            // and a repeated id produces a repeated entry.
            if (userDO.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, Criteria.EQUAL)) == null) {
                continue;
            }
            JSONArray helpdesks = new JSONArray();
            // This user's memberships, filtered from the DataObject already fetched rather than
            // from a new query.
            Iterator<Row> links = helpdeskDO.getRows("HelpDeskUsers", new Criteria(Column.getColumn("HelpDeskUsers", "USERID"), userId, Criteria.EQUAL));
            // A non-technician gets an empty helpdesks array, because the loop test fails before
            // any link is read. A technician gets every help desk the user is a member of.
            while (technicians.contains(userId) && links.hasNext()) {
                Row helpdesk = helpdeskDO.getRow("HelpDeskDetails", links.next());
                helpdesks.put(new JSONObject().put("id", helpdesk.get("ID")).put("name", helpdesk.get("NAME")));
            }
            details.put(new JSONObject().put("user_id", userId).put("is_technician", technicians.contains(userId)).put("helpdesks", helpdesks));
        }
        return details;
    }

    /** Whether a technician licence is free. */
    public Boolean isLicenseCountAvailable() {
        // True only when at least one technician licence remains; a count of zero or below gives
        // false.
        return LicenseStandIn.getAvailableTechnicianLicenses() > 0;
    }

    /** The ids, of those given, of the users who belong to more than one help desk. */
    public JSONArray getListOfUserExistInMoreThanOnePortal(String[] userIds) throws Exception {
        // Each string is trimmed and parsed, so " 12" works, but a non-number throws
        // NumberFormatException before any query runs.
        List<Long> ids = new ArrayList<Long>();
        for (String userId : userIds) {
            ids.add(Long.valueOf(userId.trim()));
        }
        Map<Long, Integer> helpdeskCount = new HashMap<Long, Integer>();
        Iterator<Row> links = getHelpdesksDO(ids).getRows("HelpDeskUsers");
        while (links.hasNext()) {
            // Counts membership rows per user; a user who belongs to two help desks reaches 2.
            helpdeskCount.merge(links.next().getLong("USERID"), 1, Integer::sum);
        }
        JSONArray result = new JSONArray();
        // A LinkedHashSet keeps the given order and drops duplicates. For example, ids 4, 4, 6,
        // where 4 is in three help desks and 6 is in one, give [4].
        for (Long id : new LinkedHashSet<Long>(ids)) {
            if (helpdeskCount.getOrDefault(id, 0) > 1) {
                result.put(id);
            }
        }
        return result;
    }

    /** The user with its login and its SDUser row. */
    private DataObject getUserDO(Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        query.addSelectColumn(Column.getColumn("SDUser", "*"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        // Both joins are left joins, so a user without an SDUser or login row is still returned.
        // SDUser links through USERID and AaaLogin through USER_ID.
        query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        // The criteria match a single user id, so the DataObject holds one user.
        query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, Criteria.EQUAL));
        return DataAccessUtil.getInstance().get(query);
    }

    /** The help-desk memberships of the users, with their help desks. */
    private DataObject getHelpdesksDO(List<Long> userIds) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("HelpDeskUsers"));
        query.addSelectColumn(Column.getColumn("HelpDeskUsers", "*"));
        query.addSelectColumn(Column.getColumn("HelpDeskDetails", "*"));
        // The inner join drops any membership whose help desk has no details row.
        query.addJoin(new Join("HelpDeskUsers", "HelpDeskDetails", new String[]{"HELPDESKID"}, new String[]{"ID"}, Join.INNER_JOIN));
        // One IN query fetches the memberships of all the given users at once.
        query.setCriteria(new Criteria(Column.getColumn("HelpDeskUsers", "USERID"), userIds, Criteria.IN));
        return DataAccessUtil.getInstance().get(query);
    }

    /** The users, of those given, who hold the technician role. */
    private Set<Long> getTechnicians(List<Long> userIds) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        // The joins run from login to account to authorized role to role, and as inner joins they
        // keep only logins that have a matching role row.
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "SDAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("SDAuthorizedRole", "SDRole", new String[]{"SDROLEID"}, new String[]{"ROLEID"}, Join.INNER_JOIN));
        // Of those rows, only roles named ViewTechnician for the given users remain.
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userIds, Criteria.IN)
                .and(new Criteria(Column.getColumn("SDRole", "NAME"), "ViewTechnician", Criteria.EQUAL)));
        Set<Long> technicians = new HashSet<Long>();
        Iterator<Row> logins = DataAccessUtil.getInstance().get(query).getRows("AaaLogin");
        while (logins.hasNext()) {
            // The set keeps each user once, however many rows match that user.
            technicians.add(logins.next().getLong("USER_ID"));
        }
        return technicians;
    }
}
