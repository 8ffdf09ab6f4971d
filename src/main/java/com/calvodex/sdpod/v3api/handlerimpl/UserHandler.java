/*
 * Adds, edits, reads and deletes users, and technicians when the definition sets technicians_only.
 * convertToDO adds the login's account, the role rows, the membership of the current help desk and
 * the additional-field rows. get reads those fields back, each under its holder's name. After a
 * successful add or edit, the change is passed to UserUtil and help-desk memberships are compared
 * before and after. handleDelete replaces the base delete with a fixed sequence of UserUtil calls
 * and direct table writes. applyEntityScope limits every query to users with a login, or to
 * technicians with a non-requester role.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.sdpod.v3api.utils.UserUtil;
import com.calvodex.servicedesk.helpdesk.util.BackupApproverUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler of users (and of technicians, when the entity is "technicians_only"). A user's login,
 * its account and roles, its help-desk memberships and its additional fields are written with the
 * user; users deleted from the application keep their records, which others refer to, and their
 * memberships, but lose their login and are marked DELETED. Each change is handed on through
 * {@link UserUtil} once it is written.
 */
public class UserHandler extends DefaultEntityHandler {

    public UserHandler(Entity entity) {
        super(entity);
    }

    /** A query of the users in the entity's scope, with no columns selected yet. */
    public SelectQuery getSelectQueryWithoutSelectColumns() {
        // The scope is applied here, so callers that add their own columns and criteria still see
        // only users in scope.
        SelectQuery query = new SelectQueryImpl(Table.getTable(entity.getTableName()));
        applyEntityScope(query);
        return query;
    }

    /** The criteria of a rule on users, with the joins its paths need added to the query. */
    public Criteria getCriteria(Rule rule, SelectQuery query) throws Exception {
        // The convertor gets this handler, the entity and the query, so that the joins a rule's
        // paths need are added to this same query.
        return rule.getAsCriteria(new EntityCriteriaRuleConvertor(this, entity, query, null));
    }

    /** The user's bookings neither loaned, canceled nor ended, with their open items (_get_asset_summary), besides the base operations. */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        if (!AssetBookingUtil.GETASSETSUMMARY.equals(apiRequest.convenienceOperationName)) {
            return super.handleOperation(apiRequest);
        }
        APIResult result = AssetBookingUtil.getInstance().getActiveBookings(apiRequest);
        // The request's response is replaced with the summary's, so the request and the returned
        // result carry the same data.
        apiRequest.er = result.er;
        return result;
    }

    /** Users with a login (not deleted from the application); technicians also hold a role other than ViewRequester. */
    @Override
    public void applyEntityScope(SelectQuery query) {
        super.applyEntityScope(query);
        // With technicians_only false, the subquery is SELECT USER_ID FROM AaaLogin; with it true,
        // it is SELECT USERID FROM TechnicianRoles WHERE NAME <> 'ViewRequester'. A user with
        // several roles appears more than once, which IN tolerates.
        boolean technicians = entity.getDefinition().optBoolean("technicians_only");
        SelectQuery users = new SelectQueryImpl(Table.getTable(technicians ? "TechnicianRoles" : "AaaLogin"));
        users.addSelectColumn(Column.getColumn(technicians ? "TechnicianRoles" : "AaaLogin", technicians ? "USERID" : "USER_ID"));
        if (technicians) {
            users.setCriteria(new Criteria(Column.getColumn("TechnicianRoles", "NAME"), "ViewRequester", Criteria.NOT_EQUAL));
        }
        Criteria scope = new Criteria(Column.getColumn(entity.getTableName(), "USER_ID"), new DerivedColumn("USERID", users), Criteria.IN);
        // ANDed with any criteria already present, so the scope only ever narrows a query.
        query.setCriteria(query.getCriteria() == null ? scope : query.getCriteria().and(scope));
    }

    @Override
    public void add(APIRequest apiRequest) {
        super.add(apiRequest);
        // Hand-off runs only after a successful add; its exceptions are logged, not thrown, so the
        // add still reports success.
        if (apiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
            try {
                EntityBeanObject user = (EntityBeanObject) apiRequest.er.getData();
                UserUtil.getInstance().addUser(user, entity.getName(), user.getId());
                handlePortalChanges(user.getId(), null, user);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Handing on the added user failed", e);
            }
        }
    }

    @Override
    public void edit(APIRequest apiRequest) {
        super.edit(apiRequest);
        if (apiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
            try {
                EntityBeanObject user = (EntityBeanObject) apiRequest.er.getData();
                // The bean held on authInfo before the edit serves as the old state, both for
                // UserUtil and for the help-desk comparison.
                UserUtil.getInstance().updateUser(user, apiRequest.authInfo.oldBean, entity.getName(), user.getId());
                handlePortalChanges(user.getId(), apiRequest.authInfo.oldBean, user);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Handing on the updated user failed", e);
            }
        }
    }

    /**
     * Deletes the user from the application: its login (with account and roles) goes and its status
     * becomes DELETED; its future windows as a backup approver go and its current ones end now.
     */
    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiReq, EntityBeanObject entityJSON) throws Exception {
        Long userId = entityJSON.getId();
        UserUtil util = UserUtil.getInstance();
        // The order matters: UserUtil is told first, then the login goes, the status changes, and
        // the backup-approver windows are updated last. super.handleDelete is never called, so the
        // user's row stays.
        util.beforeDeleteUserFromApp(userId);
        // Handed on while the user can still be read, so that its canceled bookings are mailed to it.
        util.deleteUserFromApplication(new Long[]{userId});
        // Deleted directly rather than through entityDO, and outside the request's own data
        // object.
        DataAccess.delete(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, Criteria.EQUAL));
        UpdateQuery status = new UpdateQueryImpl("SDUser");
        status.setUpdateColumn("STATUS", "DELETED");
        status.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), userId, Criteria.EQUAL));
        // STATUS is set by a direct update, so only the SDUser row keyed by this user id changes.
        DataAccess.update(status);
        util.deleteUser(new String[]{String.valueOf(userId)});
        BackupApproverUtil.getInstance().updateBackupApprovalForDeletedUsers(new Long[]{userId});
    }

    /**
     * The user's rows: on add also the login's account and, unless help desks are given, membership of
     * the current help desk. Roles given (ids) replace those of the login's account, which the view
     * TechnicianRoles shows; the login's domain name follows its domain; additional fields given are
     * set in the user's row of their table.
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        EntityBeanObject input = apiRequest.inputData.getBeanObjectInInput();
        // The roles are taken out of the input before the base conversion, which therefore never
        // sees them.
        JSONArray roles = (JSONArray) input.remove("associated_roles");
        DataObject dob = super.convertToDO(apiRequest);
        Long userId = dob.getRow(entity.getTableName()).getLong("USER_ID");
        // On add the conversion must yield an AaaLogin row, because its LOGIN_ID is read below; on
        // edit it may be absent, hence the null check before the domain is set.
        Row login = dob.getRow("AaaLogin");
        Long accountId;
        if (apiRequest.operation == EntityOperation.ADD) {
            Row account = new Row("AaaAccount");
            account.set("LOGIN_ID", login.get("LOGIN_ID"));
            dob.addRow(account);
            // The new account's id is what the role rows below point to.
            accountId = account.getLong("ACCOUNT_ID");
            // The current help desk is joined only when the input gives no "helpdesks" and the
            // thread has a help desk.
            if (!input.has("helpdesks") && MDHThreadLocal.getHelpdesk() != null) {
                Row member = new Row("HelpDeskUsers");
                member.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                member.set("USERID", userId);
                dob.addRow(member);
            }
        } else {
            accountId = MDHUsers.getInstance().getAccountId(userId);
            // Existing roles are deleted straight away only when roles are given. An empty array
            // therefore clears every role and adds none, while omitting the key keeps the roles as
            // they are.
            if (roles != null) {
                DataAccess.delete(new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), accountId, Criteria.EQUAL));
            }
        }
        // The null check in the loop condition makes a missing roles array add nothing.
        for (int i = 0; roles != null && i < roles.length(); i++) {
            Row role = new Row("SDAuthorizedRole");
            role.set("ACCOUNT_ID", accountId);
            role.set("SDROLEID", EntityBeanObject.toLong(roles.get(i)));
            dob.addRow(role);
        }
        if (input.has("domain") && login != null) {
            // The domain id is read from the current bean rather than from the raw input; a null
            // domain clears DOMAINNAME.
            Long domainId = EntityBeanObject.toLong(apiRequest.inputData.getCurrentBeanObject().opt("domain"));
            login.set("DOMAINNAME", domainId == null ? null : DataAccessUtil.getInstance().get("DomainInfo",
                    new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), domainId, Criteria.EQUAL)).getFirstValue("DomainInfo", "DOMAINNAME"));
        }
        for (Field holder : EntityFields.getUDFHolderFields(entity)) {
            JSONObject values = input.optJSONObject(holder.getName());
            if (values != null) {
                // One row per holder whose object appears in the input; getUDFRow rejects names
                // that are not additional fields of that holder.
                dob.addRow(getUDFRow(holder, userId, values, getUDFColumns(holder)));
            }
        }
        return dob;
    }

    /** The user's bean with its additional fields, each by its API name. */
    @Override
    public EntityBeanObject get(Long id, DataObject dobj) throws Exception {
        EntityBeanObject user = super.get(id, dobj);
        // A missing user gives null before any additional-field table is read.
        if (user == null) {
            return null;
        }
        for (Field holder : EntityFields.getUDFHolderFields(entity)) {
            Map<String, String> columns = getUDFColumns(holder);
            // With empty values, the row is only read, or made new when the user has none, so a
            // user with no row shows every field as JSON null.
            Row row = getUDFRow(holder, id, new JSONObject(), columns);
            JSONObject values = new JSONObject();
            columns.forEach((name, column) -> values.put(name, row.get(column) == null ? JSONObject.NULL : row.get(column)));
            user.put(holder.getName(), values);
        }
        return user;
    }

    /**
     * The user's row of the holder's table (a new one when it has none) with the values set in the
     * columns of their additional fields (API name to column); 4001 on a name that is none of them.
     */
    private static Row getUDFRow(Field holder, Long userId, JSONObject values, Map<String, String> columns) throws Exception {
        String table = holder.getTableName();
        // The user's row is found by the holder's primary-key column equal to the user id.
        Row row = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, holder.getUdfTemplateTablePK()), userId, Criteria.EQUAL)).getRow(table);
        if (row == null) {
            row = new Row(table);
            row.set(holder.getUdfTemplateTablePK(), userId);
        }
        for (String name : values.keySet()) {
            if (!columns.containsKey(name)) {
                throw new SDPAPIException(4001, name);
            }
            // Values are stored as their string form; a JSON null clears the column.
            row.set(columns.get(name), values.isNull(name) ? null : values.get(name).toString());
        }
        return row;
    }

    /** The additional fields of the holder's table by API name, with their columns (ColumnAliases). */
    private static Map<String, String> getUDFColumns(Field holder) throws Exception {
        Map<String, String> columns = new LinkedHashMap<>();
        // The ColumnAliases rows map API names to columns, kept in the order they are returned.
        for (Iterator<Row> rows = ServiceDeskUtil.getInstance().getUDFDO(holder.getTableName()).getRows("ColumnAliases"); rows.hasNext();) {
            Row alias = rows.next();
            columns.put(alias.getString("API_NAME"), alias.getString("COLUMNNAME"));
        }
        return columns;
    }

    /** Adds the user to the help desks it joined, and removes it from those it left, each in its help desk. */
    private void handlePortalChanges(Long userId, EntityBeanObject oldUser, EntityBeanObject user) throws Exception {
        // On add the old bean is null, so before is empty and every help desk of the new user
        // counts as joined.
        List<Long> before = getHelpdeskIds(oldUser);
        List<Long> after = getHelpdeskIds(user);
        for (Long helpdeskId : after) {
            if (!before.contains(helpdeskId)) {
                UserUtil.getInstance().addUserToPortal(userId, helpdeskId);
            }
        }
        // deleteUserFromPortal acts on the thread's help desk, so each one left is set in turn and
        // the original is restored in finally. For example, before [1, 2] and after [2, 3] adds
        // the user to 3 and removes it from 1 while help desk 1 is set.
        Long current = MDHThreadLocal.getHelpdesk();
        for (Long helpdeskId : before) {
            if (!after.contains(helpdeskId)) {
                MDHThreadLocal.setHelpdeskId(helpdeskId);
                try {
                    UserUtil.getInstance().deleteUserFromPortal(new String[]{String.valueOf(userId)});
                } finally {
                    MDHThreadLocal.setHelpdeskId(current);
                }
            }
        }
    }

    private static List<Long> getHelpdeskIds(EntityBeanObject user) {
        List<Long> ids = new ArrayList<>();
        // A null user or a missing "helpdesks" array gives an empty list.
        JSONArray helpdesks = user == null ? null : user.optJSONArray("helpdesks");
        for (int i = 0; helpdesks != null && i < helpdesks.length(); i++) {
            ids.add(EntityBeanObject.toLong(helpdesks.get(i)));
        }
        return ids;
    }
}
