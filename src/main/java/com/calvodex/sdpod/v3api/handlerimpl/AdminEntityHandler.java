/*
 * Narrows DefaultEntityHandler for administration entities in two ways. Authorization falls back
 * to the SDAdmin role when no roles are required. Every write goes through populateSystemLog,
 * which puts one AdminAuditHistory row and one AdminAuditHistoryDiff row per field into a fresh
 * data object and writes them in one update. The history operation reads them back:
 * buildHistorySelectQuery loads the module's history rows, a second query fetches their diff rows,
 * and getHistoryJSON pairs them into entries that transformHistoryJson decorates.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler of administration entities: only administrators (SDAdmin, unless the metadata names
 * other roles) may use them, and every write is recorded in the audit history (AdminAuditHistory and
 * its diff rows), which the history operation lists.
 */
public class AdminEntityHandler extends DefaultEntityHandler {

    private static final String HISTORY_TABLE = "AdminAuditHistory";
    private static final String HISTORY_DIFF_TABLE = "AdminAuditHistoryDiff";

    public AdminEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray requiredRoles, EntityBeanObject currentBeanObject, APIRequest apiRequest) throws Exception {
        // Only a null or empty role list is replaced; roles that are given pass unchanged, without
        // SDAdmin added.
        return super.isAuthorized(authInfo, requiredRoles == null || requiredRoles.isEmpty() ? new JSONArray().put("SDAdmin") : requiredRoles,
                currentBeanObject, apiRequest);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        // Every other operation goes to the default handler.
        if (!"history".equals(apiRequest.convenienceOperationName)) {
            return super.handleOperation(apiRequest);
        }
        // Checked as a GET, since listing history only reads.
        authorize(apiRequest, EntityOperation.GET, null);
        if (apiRequest.entityId == null) {
            throw new SDPAPIException(4012, "id");
        }
        SelectQuery query = buildHistorySelectQuery(new ArrayList<>(JSONDOConverter.getTables(entity)), apiRequest.navigationInfo);
        // ANDs the record id onto the module criteria set by buildHistorySelectQuery, which must
        // set one because getCriteria is used directly.
        query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn(HISTORY_TABLE, "ENTITYID"), apiRequest.entityId, Criteria.EQUAL)));
        DataObject dob = DataAccess.get(query);
        SelectQuery diffQuery = new SelectQueryImpl(Table.getTable(HISTORY_DIFF_TABLE));
        diffQuery.addSelectColumn(Column.getColumn(HISTORY_DIFF_TABLE, "*"));
        // Gathers the ids of the loaded history rows so that one IN query fetches all their diff
        // rows.
        List<Object> historyIds = new ArrayList<>();
        Iterator<Row> rows = dob.getRows(HISTORY_TABLE);
        while (rows.hasNext()) {
            historyIds.add(rows.next().get("HISTORYID"));
        }
        diffQuery.setCriteria(new Criteria(Column.getColumn(HISTORY_DIFF_TABLE, "HISTORYID"), historyIds.toArray(), Criteria.IN));
        // Ascending ids keep each entry's diff rows in the order they were added.
        diffQuery.addSortColumn(new SortColumn(Column.getColumn(HISTORY_DIFF_TABLE, "HISTORYDIFFID"), true));
        JSONArray history = getHistoryJSON(dob, HISTORY_TABLE, HISTORY_DIFF_TABLE, DataAccess.get(diffQuery), apiRequest.entityId,
                EntityFields.getPartialFields(entity));
        // The response is also stored on the request before being returned.
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("history");
        er.setData(history);
        er.addMessages(new EntityMessages());
        apiRequest.er = er;
        return new APIResult(er);
    }

    /**
     * The query of the entity's audit history, oldest first, with the entity's table joined when it is
     * among the tables (so a record's current columns can be read).
     */
    protected SelectQuery buildHistorySelectQuery(List<String> tableList, NavigationInfo navigationInfo) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(HISTORY_TABLE));
        query.addSelectColumn(Column.getColumn(HISTORY_TABLE, "*"));
        // A left join keeps history rows whose record no longer has a row in the entity's table.
        if (tableList.contains(entity.getTableName())) {
            query.addJoin(new Join(HISTORY_TABLE, entity.getTableName(), new String[]{"ENTITYID"},
                    new String[]{entity.getIdentifierField().getColumnName()}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(entity.getTableName(), "*"));
        }
        // Scoped to the entity's module, so rows of other modules with the same ENTITYID are left
        // out.
        query.setCriteria(new Criteria(Column.getColumn(HISTORY_TABLE, "MODULE"), entity.getSysLogModule(), Criteria.EQUAL));
        query.addSortColumn(new SortColumn(Column.getColumn(HISTORY_TABLE, "HISTORYID"), true));
        return query;
    }

    /** One entry a history row: operation, time, who, and the diff of its fields. */
    protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {
        JSONArray history = new JSONArray();
        Iterator<Row> rows = dob.getRows(historyTable);
        while (rows.hasNext()) {
            Row row = rows.next();
            // Entries for other records are skipped, so the method also works on a DataObject
            // holding the history of several records.
            if (!entityId.equals(row.getLong("ENTITYID"))) {
                continue;
            }
            JSONArray diff = new JSONArray();
            // Diff rows are filtered in memory from the DataObject the caller loaded; no further
            // query runs.
            Iterator<Row> diffRows = historyDiffDO.getRows(hisdiff, new Criteria(Column.getColumn(hisdiff, "HISTORYID"), row.get("HISTORYID"), Criteria.EQUAL));
            while (diffRows.hasNext()) {
                Row d = diffRows.next();
                // Missing values become JSON null, so previous_value and current_value are always
                // present.
                diff.put(new JSONObject().put("field", new JSONObject().put("name", d.getString("FIELDNAME")))
                        .put("previous_value", d.get("PREV_VALUE") == null ? JSONObject.NULL : d.get("PREV_VALUE"))
                        .put("current_value", d.get("CURRENT_VALUE") == null ? JSONObject.NULL : d.get("CURRENT_VALUE")));
            }
            // A throwaway datetime field lets OPERATIONTIME go through the same conversion as any
            // datetime field.
            Field timeField = new Field(entity, "time", new JSONObject().put("type", "datetime"));
            // The id is sent as text, and OPERATIONOWNERID as a lookup value of the user entity.
            JSONObject json = new JSONObject().put("id", row.get("HISTORYID").toString()).put("operation", row.getString("OPERATION"))
                    .put("time", JSONDOConverter.toBeanValue(timeField, row.get("OPERATIONTIME")))
                    .put("by", JSONDOConverter.getLookupValue(Entity.getByName("user"), row.getLong("OPERATIONOWNERID")))
                    .put("diff", diff);
            history.put(transformHistoryJson(json, row));
        }
        return history;
    }

    /** Adds the record's current name to an entry while the record exists. */
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
        // Decorates an entry only when the entity has a name field and the current request carries
        // an id. The record is read once for each entry, and the entry gets a key named after the
        // entity.
        Field nameField = entity.getFieldByName("name");
        APIRequest request = APIContext.getAPIRequest();
        if (nameField != null && request != null && request.entityId != null) {
            EntityBeanObject bean = get(request.entityId);
            if (bean != null) {
                historyJson.put(entity.getName(), new JSONObject().put("id", bean.getString("id")).put("name", bean.opt("name")));
            }
        }
        return historyJson;
    }

    /** Records the write in the audit history: all given values on add, the changed ones on update. */
    @Override
    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation) {
        // Exceptions are logged at SEVERE and not rethrown, so the caller never sees an audit
        // failure.
        try {
            APIRequest request = APIContext.getAPIRequest();
            DataObject dob = new WritableDataObject();
            Row history = new Row(HISTORY_TABLE);
            history.set("MODULE", entity.getSysLogModule());
            history.set("ENTITYID", resultJSON.getId());
            // Any operation other than ADD or UPDATE is recorded as delete.
            history.set("OPERATION", operation == EntityOperation.ADD ? "add" : operation == EntityOperation.UPDATE ? "edit" : "delete");
            history.set("OPERATIONTIME", System.currentTimeMillis());
            history.set("OPERATIONOWNERID", APIContext.getLoggedInUserId());
            history.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
            dob.addRow(history);
            if (operation == EntityOperation.ADD) {
                // On add, every field holding a value becomes a diff with no previous value,
                // except identifiers, internal fields and collections. For example, name "X" gives
                // FIELDNAME name, PREV_VALUE null and CURRENT_VALUE X.
                for (Field field : entity.getFields()) {
                    Object value = resultJSON.opt(field.getName());
                    if (!field.isIdentifier() && !field.isInternal() && field.getFieldType() != FieldType.COLLECTION && value != null && value != JSONObject.NULL) {
                        addDiff(dob, history, field.getName(), null, value);
                    }
                }
            } else if (operation == EntityOperation.UPDATE && request != null && request.getTransientValue("differing_values") != null) {
                for (Map.Entry<String, FieldDiff> e : ((Map<String, FieldDiff>) request.getTransientValue("differing_values")).entrySet()) {
                    addDiff(dob, history, e.getKey(), e.getValue().getPreviousValue(), e.getValue().getCurrentValue());
                }
            }
            // History and diff rows are written together in one update.
            DataAccess.update(dob);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot record the audit history of " + entity.getName(), e);
        }
    }

    private static void addDiff(DataObject dob, Row history, String fieldName, Object previous, Object current) {
        Row diff = new Row(HISTORY_DIFF_TABLE);
        // Takes HISTORYID from the history row added to the same DataObject, tying the diff row to
        // it.
        diff.set("HISTORYID", history.get("HISTORYID"));
        diff.set("FIELDNAME", fieldName);
        diff.set("PREV_VALUE", displayText(previous));
        diff.set("CURRENT_VALUE", displayText(current));
        dob.addRow(diff);
    }

    /**
     * Reduces a value to stored text: a lookup like {"id":"5","name":"High"} gives "High", and
     * {"value":"123"} gives "123" when there is no name key. Arrays and other values give their
     * plain text, and null or JSON null gives null.
     */
    private static String displayText(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            if (json.has("name")) {
                return json.get("name").toString();
            }
            if (json.has("value")) {
                return json.get("value").toString();
            }
        }
        return value.toString();
    }
}
