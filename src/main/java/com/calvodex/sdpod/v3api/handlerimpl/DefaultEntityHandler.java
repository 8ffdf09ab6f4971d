/*
 * Serves reads and writes of an entity's records: handleAPICall keeps the request in APIContext
 * and sends convenience operations to handleOperation, the rest to add, edit, delete, getEntity or
 * getList. Writes share one order: bean, authorize, validate, begin transaction, before-listeners,
 * rows, collection children as sub-requests, reread, after-listeners, log, commit; failures become
 * messages and endTxn always runs. Reads use the scoped entity query and get(id, DataObject),
 * which also fills collections through the children's handlers. EntityCriteriaRuleConvertor turns
 * search rules into criteria, and the referred entity's handler resolves lookup values.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.validator.EntityValidator;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler of an entity stored in its tables: add, get, list (paging, sorting, search criteria),
 * update and delete, with authorization, validation, listeners and transformers around them, and the
 * convenience operations metainfo, total_count and allowed_values. Subclasses change a step by
 * overriding its hook.
 */
public class DefaultEntityHandler extends PreDefaultEntityHandler {

    public DefaultEntityHandler(Entity entity) {
        super(entity);
    }

    /**
     * Turns the field paths of search criteria into criteria on the entity's columns. A path through a
     * lookup or a collection becomes an IN over the referred entity's table.
     */
    public class EntityCriteriaRuleConvertor {

        /**
         * The entity whose field paths are resolved; the outer criteria are built on its table.
         */
        private final Entity ruleEntity;
        private final SelectQuery query;
        private final ArrayList<Join> joins;

        /**
         * @param query when given, joins to partial tables a path needs are added to it
         * @param joins when given and there is no query, those joins are collected here
         */
        public EntityCriteriaRuleConvertor(DefaultEntityHandler handler, Entity entity, SelectQuery query, ArrayList<Join> joins) {
            this.ruleEntity = entity;
            this.query = query;
            this.joins = joins;
        }

        /** The column a field path names, for sorting: a field of the entity or a lookup's id. */
        public Column getColumn(String path) throws SDPAPIException {
            // Only a path that resolves to a single field with a column can sort; a path through a
            // lookup or a collection, or a field without a column, is refused with 4001 on the
            // path.
            List<Field> chain = EntityFields.getFieldsInPath(ruleEntity, path);
            if (chain == null || chain.size() != 1 || chain.get(0).getColumnName() == null) {
                throw new SDPAPIException(4001, path);
            }
            Field field = chain.get(0);
            // The join makes a column in a partial table of the entity reachable from the list
            // query.
            addPartialJoin(field);
            return Column.getColumn(field.getTableName(), field.getColumnName());
        }

        public Criteria convert(String path, String condition, Object value) throws SDPAPIException {
            List<Field> chain = EntityFields.getFieldsInPath(ruleEntity, path);
            if (chain == null) {
                throw new SDPAPIException(4001, path);
            }
            // Only the first field's table is joined to the outer query; tables of later fields
            // are joined inside the sub-queries that build makes.
            addPartialJoin(chain.get(0));
            // The condition is lower-cased, so Is, IS and is all match the same case in leaf.
            return build(ruleEntity, chain, 0, condition.toLowerCase(), value);
        }

        private void addPartialJoin(Field field) {
            // Nothing is joined for a field without a column or for one in the entity's main
            // table.
            if (field.getColumnName() == null || field.getTableName().equalsIgnoreCase(ruleEntity.getTableName())) {
                return;
            }
            // The partial table is joined on the column named like the main id, or on the field's
            // UDF template table key when it has one.
            String key = ruleEntity.getIdentifierField().getColumnName();
            Join join = new Join(ruleEntity.getTableName(), field.getTableName(), new String[]{key},
                    new String[]{field.getUdfTemplateTablePK() != null ? field.getUdfTemplateTablePK() : key}, Join.LEFT_JOIN);
            // A query gets the join only when it lacks the table, so several paths into one table
            // add it once; the joins list, used when there is no query, collects every join given.
            if (query != null) {
                if (!query.getTableList().contains(Table.getTable(field.getTableName()))) {
                    query.addJoin(join);
                }
            } else if (joins != null) {
                joins.add(join);
            }
        }

        /**
         * Builds criteria recursively along the path. The last field, unless it is a collection,
         * becomes a plain comparison in leaf. A lookup becomes its column IN a sub-select of
         * referred ids matching the rest of the path. A collection becomes the owner's id IN a
         * sub-select of child back-references. For example, owner.name is A gives the owner column
         * IN (SELECT id FROM the referred table WHERE its name column = A).
         */
        private Criteria build(Entity owner, List<Field> chain, int index, String condition, Object value) throws SDPAPIException {
            Field field = chain.get(index);
            if (index == chain.size() - 1 && field.getFieldType() != FieldType.COLLECTION) {
                return leaf(field, condition, value);
            }
            Entity ref = field.getRefEntity();
            if (field.getFieldType() == FieldType.LOOKUP) {
                SelectQuery sub = new SelectQueryImpl(Table.getTable(ref.getTableName()));
                sub.addSelectColumn(Column.getColumn(ref.getTableName(), ref.getIdentifierField().getColumnName()));
                sub.setCriteria(subCriteria(ref, chain, index + 1, condition, value, sub));
                return new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), new DerivedColumn("ID", sub), Criteria.IN);
            }
            // For a collection, the sub-select returns the child's column that points back to the
            // owner, so matching children map to owner ids.
            Field back = ref.getFieldByName(field.getRefFieldName());
            SelectQuery sub = new SelectQueryImpl(Table.getTable(ref.getTableName()));
            sub.addSelectColumn(Column.getColumn(back.getTableName(), back.getColumnName()));
            // When the back-reference lives in a partial table of the child, that table is joined
            // inner on the child's id, so only children with such a row count.
            if (!back.getTableName().equalsIgnoreCase(ref.getTableName())) {
                sub.addJoin(new Join(ref.getTableName(), back.getTableName(), new String[]{ref.getIdentifierField().getColumnName()},
                        new String[]{ref.getIdentifierField().getColumnName()}, Join.INNER_JOIN));
            }
            // A collection at the end of the path compares the child's id, e.g. items = 5 keeps
            // owners having child 5; otherwise the rest of the path is matched on the child.
            Criteria inner = index == chain.size() - 1
                    ? leaf(ref.getIdentifierField(), condition, value) : subCriteria(ref, chain, index + 1, condition, value, sub);
            sub.setCriteria(inner);
            return new Criteria(Column.getColumn(owner.getTableName(), owner.getIdentifierField().getColumnName()), new DerivedColumn("ID", sub), Criteria.IN);
        }

        private Criteria subCriteria(Entity ref, List<Field> chain, int index, String condition, Object value, SelectQuery sub) throws SDPAPIException {
            Field next = chain.get(index);
            // The next field's partial table is left-joined into the sub-query so its column can
            // be compared there.
            if (next.getColumnName() != null && !next.getTableName().equalsIgnoreCase(ref.getTableName())) {
                sub.addJoin(new Join(ref.getTableName(), next.getTableName(), new String[]{ref.getIdentifierField().getColumnName()},
                        new String[]{ref.getIdentifierField().getColumnName()}, Join.LEFT_JOIN));
            }
            return build(ref, chain, index, condition, value);
        }

        private Criteria leaf(Field field, String condition, Object value) throws SDPAPIException {
            if (field.getColumnName() == null) {
                throw new SDPAPIException(4001, field.getName());
            }
            Column col = Column.getColumn(field.getTableName(), field.getColumnName());
            // A Java array is wrapped in a JSONArray, so arrays and JSON lists take the same list
            // path.
            if (value != null && value.getClass().isArray()) {
                value = new JSONArray(value);
            }
            // A list gives values and no single value; anything else gives a single value and
            // leaves values null.
            Object[] values = value instanceof JSONArray ? toValues(field, (JSONArray) value) : null;
            Object single = values == null ? toValue(field, value) : null;
            switch (condition) {
                case "is":
                case "=":
                case "eq":
                case "in":
                    // A list compares with IN, a single value with EQUAL; the last argument is
                    // false only for string values, as in the name match of
                    // checkAllowedValueAndGetID.
                    return values != null ? new Criteria(col, values, Criteria.IN) : new Criteria(col, single, Criteria.EQUAL, !(single instanceof String));
                case "is not":
                case "!=":
                case "neq":
                case "not in":
                    // Mirror of the equality case: NOT_IN for a list, NOT_EQUAL for a single
                    // value.
                    return values != null ? new Criteria(col, values, Criteria.NOT_IN) : new Criteria(col, single, Criteria.NOT_EQUAL, !(single instanceof String));
                case "lt":
                case "less than":
                    return new Criteria(col, single, Criteria.LESS_THAN);
                case "lte":
                    return new Criteria(col, single, Criteria.LESS_EQUAL);
                case "gt":
                case "greater than":
                    return new Criteria(col, single, Criteria.GREATER_THAN);
                case "gte":
                    return new Criteria(col, single, Criteria.GREATER_EQUAL);
                case "between":
                    // The list gives the bounds, e.g. [10, 20].
                    return new Criteria(col, values, Criteria.BETWEEN);
                case "not between":
                    // Outside the range means below the first bound or above the second, so [10,
                    // 20] matches 5 and 25 but not 15.
                    return new Criteria(col, values[0], Criteria.LESS_THAN).or(new Criteria(col, values[1], Criteria.GREATER_THAN));
                case "contains":
                    // The * wildcards of LIKE surround the value, so contains abc gives *abc*;
                    // starts with and ends with put the wildcard only after or only before it.
                    return new Criteria(col, "*" + single + "*", Criteria.LIKE);
                case "starts with":
                    return new Criteria(col, single + "*", Criteria.LIKE);
                case "ends with":
                    return new Criteria(col, "*" + single, Criteria.LIKE);
                default:
                    // An unknown condition is refused with 4001 on the field's name.
                    throw new SDPAPIException(4001, field.getName());
            }
        }

        private Object[] toValues(Field field, JSONArray array) {
            Object[] values = new Object[array.length()];
            for (int i = 0; i < array.length(); i++) {
                values[i] = toValue(field, array.get(i));
            }
            return values;
        }

        private Object toValue(Field field, Object value) {
            // A Java null, JSONObject.NULL and the string null all become null, so each form
            // compares with null.
            if (value == null || value == JSONObject.NULL || "null".equals(value)) {
                return null;
            }
            // Identifier fields are converted as if they were lookups, and lookups and date-times
            // go through JSONDOConverter.toColumnValue, so ids, lookup values and dates reach the
            // column in the converter's form.
            if (field.isIdentifier() || field.getFieldType() == FieldType.LOOKUP || field.getFieldType() == FieldType.DATETIME) {
                return JSONDOConverter.toColumnValue(field.isIdentifier() ? new Field(field.getEntity(), field.getName(),
                        new JSONObject().put("type", "lookup")) : field, value);
            }
            if (field.getFieldType() == FieldType.BOOLEAN) {
                // Boolean.valueOf gives true only for true in any letter case, so yes or 1 become
                // false.
                return Boolean.valueOf(value.toString());
            }
            return value;
        }
    }

    // ------------------------------------------------------------------ dispatch

    @Override
    public void handleAPICall(APIRequest request) throws Exception {
        // The request is kept in APIContext while it runs, for code that reads it from there, such
        // as getAllowedValues and checkAllowedValueAndGetID; the finally removes it even when a
        // handler throws.
        APIContext.setAPIrequest(request);
        try {
            APIResult result;
            if (request.convenienceOperationName != null) {
                try {
                    // An operation on one record is authorized here with the request's operation;
                    // collection-level operations authorize inside handleOperation where they need
                    // it.
                    if (request.entityId != null) {
                        authorize(request, request.operation, null);
                    }
                    result = handleOperation(request);
                } catch (Exception e) {
                    EntityMessages messages = new EntityMessages();
                    messages.addFailure(e);
                    request.er.addMessages(messages);
                    result = new APIResult(request.er);
                }
            } else if (request.operation == EntityOperation.ADD) {
                add(request);
                result = new APIResult(request.er);
            } else if (request.operation == EntityOperation.UPDATE) {
                edit(request);
                result = new APIResult(request.er);
            } else if (request.operation == EntityOperation.DELETE) {
                result = delete(request);
            } else if (request.entityId != null) {
                result = getEntity(request.entityId, request);
            } else {
                // A list without input uses an empty ListInfo.
                ListInfo listInfo = request.inputData == null ? null : request.inputData.getListInfo();
                ListResponse response = getList(listInfo == null ? new ListInfo(entity, new JSONObject()) : listInfo, request);
                request.er = response;
                result = new APIResult(response);
            }
            // A null result keeps a result already on the request, and otherwise answers from
            // request.er.
            if (result != null) {
                request.setResult(result);
            } else if (request.result == null) {
                request.setResult(new APIResult(request.er));
            }
        } finally {
            APIContext.removeAPIRequest();
        }
    }

    // ------------------------------------------------------------------ authorization

    /** Refuses with 4002 unless the request skips authorization or {@link #isAuthorized} allows it. */
    protected void authorize(APIRequest request, EntityOperation operation, EntityBeanObject bean) throws Exception {
        // A request that skips authorization by policy, and every sub-request made inside a write,
        // passes without a role check.
        if (request.requestPolicy.skipAuthorization || request.isSubRequest()) {
            return;
        }
        // The roles come from the entity, by operation.
        if (!isAuthorized(request.authInfo, entity.getRoles(operation), bean, request)) {
            throw new SDPAPIException("sdp.api.unauthorized", 4002);
        }
    }

    /** Whether the user holds one of the roles; any user when none is required. */
    public boolean isAuthorized(AuthInfo authInfo, JSONArray requiredRoles, EntityBeanObject currentBeanObject, APIRequest apiRequest) throws Exception {
        if (requiredRoles == null || requiredRoles.isEmpty()) {
            return true;
        }
        for (int i = 0; i < requiredRoles.length(); i++) {
            // Roles are tried in order through ServiceDeskUtil's check of the current user, and
            // the first one held allows the call.
            if (ServiceDeskUtil.getInstance().isUserContainsRole(requiredRoles.getString(i))) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ add, update, delete

    @Override
    public void add(APIRequest apiRequest) {
        EntityMessages messages = new EntityMessages();
        try {
            EntityBeanObject bean = apiRequest.inputData.getBeanObjectInInput();
            NavigationInfo nav = apiRequest.navigationInfo;
            // Under a parent path through a lookup, that lookup is set to the parent and overrides
            // the input, e.g. parent 42 gives {"id": "42"}.
            if (nav != null && nav.getRefField() != null && nav.getRefField().getFieldType() == FieldType.LOOKUP) {
                bean.put(nav.getRefField().getName(), new JSONObject().put("id", String.valueOf(nav.getParentId())));
            }
            // The bean is made current before authorize, validate and convertToDO, which all see
            // this same object.
            apiRequest.inputData.setCurrentBeanObject(bean);
            authorize(apiRequest, EntityOperation.ADD, bean);
            // An add has no old bean and an empty diff.
            validate(apiRequest, null, bean, new LinkedHashMap<>());
            // The transaction starts only after validation, so the before-listeners, the write,
            // the children and the after-listeners all commit or end together.
            apiRequest.beginTxn();
            fireEvent(true, EventType.ADD, apiRequest, null, bean, null);
            DataObject dob = convertToDO(apiRequest);
            // The id is read from the converted row before the write, so the conversion must
            // already have set it; the mapping rows and the children use it.
            Long id = dob.getRow(entity.getTableName()).getLong(entity.getIdentifierField().getColumnName());
            addMappingRowsForSubEntity(nav, entity, dob, id, EntityOperation.ADD);
            DataAccess.update(dob);
            apiRequest.inputData.setCurrentEntityID(id);
            bean.put("id", String.valueOf(id));
            // Children are written after the record, so their reference to it points at a row
            // written in this transaction.
            writeChildren(apiRequest, bean, id, null);
            // The record is read back so the listeners, the log and the response see what was
            // stored, children included.
            EntityBeanObject newBean = get(id);
            fireEvent(false, EventType.ADD, apiRequest, null, newBean, null);
            populateSystemLog(newBean, EntityOperation.ADD);
            apiRequest.commitTxn();
            messages.setEntityID(id);
            apiRequest.er.setData(newBean);
        } catch (Exception e) {
            // Any failure, validation included, becomes a message; commitTxn was not reached, and
            // the finally ends the transaction.
            messages.addFailure(e);
        } finally {
            apiRequest.er.addMessages(messages);
            apiRequest.endTxn();
        }
    }

    @Override
    public void edit(APIRequest apiRequest) {
        EntityMessages messages = new EntityMessages();
        try {
            Long id = apiRequest.entityId;
            // A missing id or record answers 4007 on id.
            EntityBeanObject oldBean = id == null ? null : get(id);
            if (oldBean == null) {
                throw new SDPAPIException(4007, "id");
            }
            // The old bean is put on authInfo before authorize, for checks that compare with the
            // stored record.
            apiRequest.authInfo.oldBean = oldBean;
            EntityBeanObject input = apiRequest.inputData.getBeanObjectInInput();
            EntityBeanObject current = EntityBeanObject.getNewBeanObject(entity);
            // The current bean is the old values overlaid by the input's tracked keys, e.g. old
            // {name: A, status: open} with input {status: closed} gives {name: A, status: closed},
            // and only status is put with putTracked, so validate checks only the given fields.
            for (String key : oldBean.keySet()) {
                current.put(key, oldBean.get(key));
            }
            for (String key : input.getTrackedJSONKeys()) {
                current.putTracked(key, input.get(key));
            }
            apiRequest.inputData.setCurrentBeanObject(current);
            authorize(apiRequest, EntityOperation.UPDATE, current);
            // The diff before the write compares the old record with the input's keys only.
            validate(apiRequest, oldBean, current, differingValues(oldBean, current, input.getTrackedJSONKeys()));
            apiRequest.beginTxn();
            fireEvent(true, EventType.UPDATE, apiRequest, oldBean, current, differingValues(oldBean, current, input.getTrackedJSONKeys()));
            DataAccess.update(convertToDO(apiRequest));
            // Children get the old bean, so old children left out of a given collection are
            // deleted.
            writeChildren(apiRequest, current, id, oldBean);
            EntityBeanObject newBean = get(id);
            // After the write, the diff covers every key of the reread record, so changes made by
            // listeners or children show; this diff goes to the after-listeners and to the
            // differing_values transient value.
            Map<String, FieldDiff> diff = differingValues(oldBean, newBean, new ArrayList<>(newBean.keySet()));
            apiRequest.setTransientValue("differing_values", diff);
            fireEvent(false, EventType.UPDATE, apiRequest, oldBean, newBean, diff);
            populateSystemLog(newBean, EntityOperation.UPDATE);
            apiRequest.commitTxn();
            messages.setEntityID(id);
            apiRequest.er.setData(newBean);
        } catch (Exception e) {
            messages.addFailure(e);
        } finally {
            apiRequest.er.addMessages(messages);
            apiRequest.endTxn();
        }
    }

    /** Deletes the record of the request, or each of the ids of a bulk delete. */
    @Override
    public APIResult delete(APIRequest apiRequest) {
        EntityMessages messages = new EntityMessages();
        // Ids come from the path, else from the input's bulk ids; with neither, one 4012 failure
        // is added and the loop does not run.
        Long[] ids = apiRequest.entityId != null ? new Long[]{apiRequest.entityId}
                : apiRequest.inputData == null ? null : apiRequest.inputData.getEntityIDs();
        if (ids == null) {
            messages.addFailure(new SDPAPIException(4012, "id"));
        }
        // Each id runs in its own transaction, so ids [1, 2, 3] with 2 missing delete 1 and 3 and
        // add a 4007 failure for 2.
        for (int i = 0; ids != null && i < ids.length; i++) {
            try {
                EntityBeanObject oldBean = get(ids[i]);
                if (oldBean == null) {
                    throw new SDPAPIException(4007, "id");
                }
                apiRequest.authInfo.oldBean = oldBean;
                authorize(apiRequest, EntityOperation.DELETE, oldBean);
                apiRequest.beginTxn();
                fireEvent(true, EventType.DELETE, apiRequest, oldBean, null, null);
                // The record's data object is read with the scoped query and handed to
                // handleDelete; the base delete uses only the bean's id.
                SelectQuery query = getSelectQueryForEntity();
                query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), idCriteria(ids[i])));
                handleDelete(DataAccess.get(query), apiRequest, oldBean);
                fireEvent(false, EventType.DELETE, apiRequest, oldBean, null, null);
                populateSystemLog(oldBean, EntityOperation.DELETE);
                apiRequest.commitTxn();
                messages.setEntityID(ids[i]);
            } catch (Exception e) {
                messages.addFailure(e);
            } finally {
                apiRequest.endTxn();
            }
        }
        apiRequest.er.addMessages(messages);
        return new APIResult(apiRequest.er);
    }

    /** Deletes the record's rows; the schema's foreign keys take its dependent rows with them. */
    protected void handleDelete(DataObject entityDO, APIRequest apiReq, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        DataAccess.delete(idCriteria(entityJSON.getId()));
    }

    /** The rows the request's current bean becomes. */
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        return JSONDOConverter.convertToDO(apiRequest);
    }

    /** Ties a new record to the parent it was added under, through its field that refers to the parent. */
    @Override
    public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception {
        if (navigationInfo == null || navigationInfo.getRefField() == null || navigationInfo.getRefField().getColumnName() == null) {
            return;
        }
        Field ref = navigationInfo.getRefField();
        // The reference is set only when the conversion produced a row for the reference field's
        // table.
        Row row = entityDO.getRow(ref.getTableName());
        if (row != null) {
            row.set(ref.getColumnName(), navigationInfo.getParentId());
        }
    }

    /** Writes the records of the collection fields given in the input, as sub-requests in the same transaction. */
    private void writeChildren(APIRequest apiRequest, EntityBeanObject bean, Long id, EntityBeanObject oldBean) throws Exception {
        for (Field field : entity.getFields()) {
            Object given = bean.opt(field.getName());
            // Only collection fields written through their parent, given as an array and present
            // in the raw input are written; an edit that leaves a collection out keeps its
            // children as they are.
            if (field.getFieldType() != FieldType.COLLECTION || field.isStandaloneCRUD() || !(given instanceof JSONArray)
                    || !apiRequest.inputData.getBeanObjectInInput().has(field.getName())) {
                continue;
            }
            Entity child = field.getRefEntity();
            // The navigation info makes each child's add set its reference to this record, through
            // its lookup and addMappingRowsForSubEntity.
            NavigationInfo nav = new NavigationInfo(entity, id, bean, child.getFieldByName(field.getRefFieldName()), apiRequest.navigationInfo);
            List<Long> kept = new ArrayList<>();
            JSONArray records = (JSONArray) given;
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                Long childId = EntityBeanObject.toLong(record.opt("id"));
                // The record is copied without its id; the id instead decides the operation: an
                // UPDATE of that child when given, an ADD otherwise.
                JSONObject input = new JSONObject().put(child.getName(), new JSONObject(record.toString()));
                input.getJSONObject(child.getName()).remove("id");
                APIRequest sub = new APIRequest.SubApiRequest(apiRequest, child, childId == null ? EntityOperation.ADD : EntityOperation.UPDATE,
                        childId, new InputData(child, input));
                sub.navigationInfo = nav;
                // Children go through their own handler's handleAPICall, so its overrides apply,
                // and as sub-requests they are not re-authorized.
                child.getHandlerInstance().handleAPICall(sub);
                if (sub.er.getFinalStatus() == MessageType.FAILED) {
                    // The first message of a failed child is thrown on the collection field's
                    // name, which fails the whole add or edit before commit.
                    JSONObject failure = sub.er.getResponseStatus().getJSONArray("messages").getJSONObject(0);
                    throw new SDPAPIException(failure.optString("message", null), failure.getInt("status_code"), field.getName());
                }
                // The kept ids are the given ones and, for new children, the id of the created
                // data.
                kept.add(childId != null ? childId : EntityBeanObject.toLong(((JSONObject) sub.er.getData()).opt("id")));
            }
            JSONArray old = oldBean == null ? null : oldBean.optJSONArray(field.getName());
            // Old children whose ids were not kept are deleted, e.g. old 1, 2, 3 and input [{id:
            // 1}, {id: 3}, {new}] delete 2.
            for (int i = 0; old != null && i < old.length(); i++) {
                Long oldId = EntityBeanObject.toLong(old.getJSONObject(i).opt("id"));
                if (!kept.contains(oldId)) {
                    APIRequest sub = new APIRequest.SubApiRequest(apiRequest, child, EntityOperation.DELETE, oldId, new InputData(child, null));
                    sub.navigationInfo = nav;
                    child.getHandlerInstance().handleAPICall(sub);
                }
            }
        }
    }

    /** The fields among the keys whose values differ between the two beans. */
    protected Map<String, FieldDiff> differingValues(EntityBeanObject oldBean, EntityBeanObject newBean, List<String> keys) {
        Map<String, FieldDiff> diff = new LinkedHashMap<>();
        for (String key : keys) {
            // The id and keys that are not fields of the entity are never reported.
            if ("id".equals(key) || entity.getFieldByName(key) == null) {
                continue;
            }
            Object before = oldBean.opt(key);
            Object after = newBean.opt(key);
            if (!sameValue(before, after)) {
                diff.put(key, new FieldDiff(before, after));
            }
        }
        return diff;
    }

    private static boolean sameValue(Object before, Object after) {
        // Lookups compare by id and objects with a value by that value, then the string forms
        // compare, so {id: "5"} equals {id: 5}, 5 equals "5", and null equals JSONObject.NULL
        // since both print as null.
        Object a = before instanceof JSONObject && ((JSONObject) before).has("id") ? ((JSONObject) before).get("id") : before;
        Object b = after instanceof JSONObject && ((JSONObject) after).has("id") ? ((JSONObject) after).get("id") : after;
        if (a instanceof JSONObject && ((JSONObject) a).has("value")) {
            a = ((JSONObject) a).get("value");
        }
        if (b instanceof JSONObject && ((JSONObject) b).has("value")) {
            b = ((JSONObject) b).get("value");
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    /**
     * Validates the bean being written: the entity's validator, the lookups (through the referred
     * entities' handlers), the criteria fields (through the rule validator), then its field validation.
     */
    protected void validate(APIRequest apiRequest, EntityBeanObject oldBean, EntityBeanObject bean, Map<String, FieldDiff> diff) throws Exception {
        EntityValidator validator = EntityValidatorUtil.getEntityValidatorInstance(entity);
        // The entity's validator runs first, before the lookups are resolved.
        validator.validateAndPreProcess(oldBean, bean);
        for (Field field : entity.getFields()) {
            Object value = bean.opt(field.getName());
            // Only tracked keys with a value are checked, so an edit does not recheck values
            // carried over from the old record.
            if (!bean.getTrackedJSONKeys().contains(field.getName()) || value == null || value == JSONObject.NULL) {
                continue;
            }
            if (field.getFieldType() == FieldType.LOOKUP && field.getRefEntity() != null) {
                // A lookup given as a bare value is taken as its id, e.g. 7 becomes {id: "7"}.
                JSONObject lookup = value instanceof JSONObject ? (JSONObject) value : new JSONObject().put("id", value.toString());
                // The stored value is passed on to the referred handler's allowed-value hooks.
                Long current = oldBean == null ? null : EntityBeanObject.toLong(oldBean.opt(field.getName()));
                Long id = ((EntityHandler) field.getRefEntity().getHandlerInstance())
                        .checkAllowedValueAndGetID(entity, field, apiRequest.entityId, lookup, current);
                // The lookup is stored by id whatever form it was given in, e.g. {name: High}
                // becomes {id: "<found id>"}; a value that is not allowed fails there with 4001.
                bean.put(field.getName(), new JSONObject().put("id", String.valueOf(id)));
            } else if (field.getFieldType() == FieldType.CRITERIA) {
                try {
                    // A criteria value that does not parse under the field's rule validator is
                    // refused with 4001 on the field.
                    RuleParser.getRule(value, getRuleValidatorInstance(entity, field, bean));
                } catch (RuleParserException e) {
                    throw new SDPAPIException(4001, field.getName());
                }
            }
        }
        // Field validation comes last, after the lookups are resolved to ids, with the diff the
        // caller built.
        validator.doFieldValidation(diff, apiRequest, bean);
    }

    /** The validator of a criteria field's conditions: the fields of the entity the record refers to, by default. */
    public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean) throws SDPAPIException {
        return new EntityRuleValidator(((PreDefaultEntityHandler) entityForRule.getHandlerInstance()).getRefferedEntity(currentBean), currentBean);
    }

    private void fireEvent(boolean before, EventType type, APIRequest request, EntityBeanObject oldBean, EntityBeanObject newBean,
                           Map<String, FieldDiff> diff) throws Exception {
        for (EntityListener listener : entity.getListeners()) {
            // Each listener gets its own event, in the entity's listener order; one that throws
            // stops the rest and the write.
            EntityEvent event = new EntityEvent(type, request, oldBean, newBean, diff);
            if (before) {
                listener.beforeDBEvent(event);
            } else {
                listener.afterDBEvent(event);
            }
        }
    }

    /** Records a write; entities with an audit trail record it here. */
    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation) {
    }

    /** Whether the error messages of sub-requests are passed to the parent's response. */
    public boolean isSubReqErrorMsgNeeded() {
        return false;
    }

    // ------------------------------------------------------------------ reads

    protected Criteria idCriteria(Long id) {
        // Equality on the main table's id column; delete, get and the id lookups all build on it.
        return new Criteria(Column.getColumn(entity.getTableName(), entity.getIdentifierField().getColumnName()), id, Criteria.EQUAL);
    }

    /** The query of the entity's records, in its scope. */
    protected SelectQuery getSelectQueryForEntity() {
        SelectQuery query = JSONDOConverter.getSelectQuery(entity);
        applyEntityScope(query);
        return query;
    }

    /**
     * Adds the entity's fixed scope to a query: the "scope" of its metadata, field name to value (for
     * entities that share a table).
     */
    public void applyEntityScope(SelectQuery query) {
        JSONObject scope = entity.getDefinition().optJSONObject("scope");
        if (scope == null) {
            return;
        }
        Criteria criteria = query.getCriteria();
        for (String name : scope.keySet()) {
            Field field = entity.getFieldByName(name);
            // Each scope value is converted to its column value and ANDed with the criteria
            // already there.
            Criteria c = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), JSONDOConverter.toColumnValue(field, scope.get(name)), Criteria.EQUAL);
            criteria = criteria == null ? c : criteria.and(c);
        }
        query.setCriteria(criteria);
    }

    @Override
    public EntityBeanObject get(Long id) throws Exception {
        SelectQuery query = getSelectQueryForEntity();
        // A record outside the entity's scope reads as null, like a missing one.
        query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), idCriteria(id)));
        return get(id, DataAccess.get(query));
    }

    @Override
    public EntityBeanObject get(APIRequest apiRequest) throws Exception {
        return get(apiRequest.entityId);
    }

    /** The bean of the record in the data object, with its collections; null when it is not there. */
    public EntityBeanObject get(Long id, DataObject dobj) throws Exception {
        // The row is picked by id, so one data object holding many rows serves every record of a
        // list.
        Row row = dobj.getRow(entity.getTableName(), idCriteria(id));
        if (row == null) {
            return null;
        }
        EntityBeanObject bean = JSONDOConverter.toBean(dobj, entity, row);
        for (Field field : entity.getFields()) {
            // Standalone collections are loaded only when they have a mapping_table; one children
            // query runs for each collection field of each record.
            if (field.getFieldType() != FieldType.COLLECTION || (field.isStandaloneCRUD() && !field.getDefinition().has("mapping_table"))) {
                continue;
            }
            Entity child = field.getRefEntity();
            DefaultEntityHandler childHandler = (DefaultEntityHandler) child.getHandlerInstance();
            DataObject children = DataAccess.get(getSelectQueryForCollectionField(field, id));
            JSONArray array = new JSONArray();
            Iterator<Row> rows = children.getRows(child.getTableName());
            while (rows.hasNext()) {
                // Child beans come from the child handler reading the same children data object,
                // so the children's own collections load too.
                EntityBeanObject childBean = childHandler.get(rows.next().getLong(child.getIdentifierField().getColumnName()), children);
                if (childBean != null) {
                    array.put(childBean);
                }
            }
            bean.put(field.getName(), array);
        }
        return bean;
    }

    /** The query of the records of a collection field of a record. */
    public SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
        Entity child = field.getRefEntity();
        DefaultEntityHandler childHandler = (DefaultEntityHandler) child.getHandlerInstance();
        SelectQuery query = childHandler.getSelectQueryForEntity();
        // The child's back-reference field gives the column that must equal the parent's id,
        // inside the child's scope.
        Field back = child.getFieldByName(field.getRefFieldName());
        query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(),
                new Criteria(Column.getColumn(back.getTableName(), back.getColumnName()), id, Criteria.EQUAL)));
        return query;
    }

    @Override
    public APIResult getEntity(Long id, APIRequest apiRequest) {
        EntityMessages messages = new EntityMessages();
        try {
            EntityBeanObject bean = get(id);
            // A record of another parent under a parent path answers 4007, the same as a missing
            // one.
            if (bean == null || !isUnderParent(bean, apiRequest.navigationInfo)) {
                throw new SDPAPIException(4007, "id");
            }
            // Authorization comes after the read so it can see the record.
            authorize(apiRequest, EntityOperation.GET, bean);
            transform(bean, null, apiRequest);
            messages.setEntityID(id);
            apiRequest.er.setData(bean);
        } catch (Exception e) {
            messages.addFailure(e);
        } finally {
            apiRequest.er.addMessages(messages);
        }
        return new APIResult(apiRequest.er);
    }

    private static boolean isUnderParent(EntityBeanObject bean, NavigationInfo nav) {
        if (nav == null || nav.getRefField() == null || nav.getRefField().getFieldType() != FieldType.LOOKUP) {
            return true;
        }
        // The bean's lookup to the parent must match the path's parent id.
        Long parent = EntityBeanObject.toLong(bean.opt(nav.getRefField().getName()));
        return nav.getParentId().equals(parent);
    }

    private void transform(EntityBeanObject bean, ListInfo listInfo, APIRequest apiRequest) throws Exception {
        EntityTransformer transformer = entity.getTransformer();
        if (transformer != null) {
            // The transformer gets a fresh empty map on each call.
            transformer.transformEntityJSON(bean, listInfo, new HashMap<>(), apiRequest.navigationInfo);
        }
    }

    /** The first record the rule matches, or null. */
    public EntityBeanObject searchAndGet(Rule rule) throws Exception {
        SelectQuery query = getSelectQueryForEntity();
        query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), rule.getAsCriteria(new EntityCriteriaRuleConvertor(this, entity, query, null))));
        // Range (1, 1) fetches just the first row the criteria match.
        query.setRange(new Range(1, 1));
        DataObject dob = DataAccess.get(query);
        Row row = dob.getRow(entity.getTableName());
        return row == null ? null : get(row.getLong(entity.getIdentifierField().getColumnName()), dob);
    }

    /**
     * The query of a list: the entity's scope, the parent of a parent path, the search criteria, the
     * sort (by id when none is given) and one row more than the page, to tell whether more follow.
     */
    public SelectQuery getSelectQueryForList(ListInfo listInfo, APIRequest apiRequest, NavigationInfo navigationInfo) throws Exception {
        SelectQuery query = getSelectQueryForEntity();
        // Under a parent path, only that parent's records are listed.
        if (navigationInfo != null && navigationInfo.getRefField() != null && navigationInfo.getRefField().getColumnName() != null) {
            Field ref = navigationInfo.getRefField();
            query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(),
                    new Criteria(Column.getColumn(ref.getTableName(), ref.getColumnName()), navigationInfo.getParentId(), Criteria.EQUAL)));
        }
        EntityCriteriaRuleConvertor convertor = new EntityCriteriaRuleConvertor(this, entity, query, null);
        Rule rule = listInfo.getSearchRule();
        if (rule != null) {
            query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), rule.getAsCriteria(convertor)));
        }
        String sortField = listInfo.getSortField();
        // The sort goes through getColumn, so only one-step paths with a column can sort; with no
        // sort field, the id orders the list.
        query.addSortColumn(new SortColumn(sortField != null ? convertor.getColumn(sortField)
                : Column.getColumn(entity.getTableName(), entity.getIdentifierField().getColumnName()), listInfo.isAscending()));
        // One row more than the page is asked for, e.g. 10 rows from index 1 fetch up to 11;
        // getting 11 back means more follow.
        query.setRange(new Range(listInfo.getStartIndex(), listInfo.getRowCount() + 1));
        return query;
    }

    @Override
    public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
        EntityMessages messages = new EntityMessages();
        try {
            authorize(apiRequest, EntityOperation.GET, null);
            SelectQuery query = getSelectQueryForList(input, apiRequest, apiRequest.navigationInfo);
            // The count is taken on the list query before the rows are fetched.
            if (input.isTotalCountNeeded()) {
                input.setTotalCount(DataAccess.getCount(query));
            }
            JSONArray array = converToJSONArray(apiRequest, query, input);
            // The extra row is dropped, so the page keeps its row count and hasMore tells the
            // client that more follow.
            boolean hasMore = array.length() > input.getRowCount();
            if (hasMore) {
                array.remove(array.length() - 1);
            }
            return new ListResponse(entity.getPluralName(), array, input, messages, array.length(), hasMore);
        } catch (Exception e) {
            // A failure answers an empty list with the failure message rather than throwing.
            messages.addFailure(e);
            return new ListResponse(entity.getPluralName(), new JSONArray(), input, messages, 0, false);
        }
    }

    /** The beans of the records the query gives, in its order, transformed. */
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        DataObject dob = DataAccess.get(query);
        JSONArray array = new JSONArray();
        Iterator<Row> rows = dob.getRows(entity.getTableName());
        while (rows.hasNext()) {
            // Each bean is built from the one data object the query gave, then transformed with
            // the list's info.
            EntityBeanObject bean = get(rows.next().getLong(entity.getIdentifierField().getColumnName()), dob);
            transform(bean, listInfo, apiRequest);
            array.put(bean);
        }
        return array;
    }

    // ------------------------------------------------------------------ convenience operations

    /** metainfo, total_count and allowed_values; others are refused with 4001. */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        String operation = apiRequest.convenienceOperationName;
        EntityMessages messages = new EntityMessages();
        if ("metainfo".equals(operation)) {
            JSONObject meta = getMetaInfoFor(apiRequest);
            if (meta == null) {
                // With no meta info, the result already on the request is returned as it stands.
                return apiRequest.result;
            }
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("metainfo");
            er.setData(meta);
            er.addMessages(messages);
            apiRequest.er = er;
            return new APIResult(er);
        }
        if ("total_count".equals(operation)) {
            // total_count needs GET rights and counts with the list query, criteria included;
            // metainfo asks for no rights.
            authorize(apiRequest, EntityOperation.GET, null);
            ListInfo listInfo = apiRequest.inputData == null ? null : apiRequest.inputData.getListInfo();
            SelectQuery query = getSelectQueryForList(listInfo == null ? new ListInfo(entity, new JSONObject()) : listInfo, apiRequest, apiRequest.navigationInfo);
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("_total_count");
            // The data names the count by the plural name, e.g. {"<plural>": 12}.
            er.setData(new JSONObject().put(entity.getPluralName(), DataAccess.getCount(query)));
            er.addMessages(messages);
            apiRequest.er = er;
            return new APIResult(er);
        }
        if ("allowed_values".equals(operation)) {
            // The referring entity, field and id come from transient values set on the request;
            // without them, the values are not narrowed.
            Entity referring = (Entity) apiRequest.getTransientValue("referring_entity");
            Field referringField = (Field) apiRequest.getTransientValue("referring_field");
            ListInfo listInfo = apiRequest.inputData == null ? null : apiRequest.inputData.getListInfo();
            if (listInfo == null) {
                listInfo = new ListInfo(entity, new JSONObject());
            }
            JSONObject params = apiRequest.inputData == null || apiRequest.inputData.getInputJSON() == null ? new JSONObject() : apiRequest.inputData.getInputJSON();
            AllowedValues values = getAllowedValues(referring, referringField, (Long) apiRequest.getTransientValue("referring_id"), params, null, listInfo);
            ListResponse response = new ListResponse(entity.getPluralName(), values.getValues(), listInfo, messages, values.getValues().length(), values.hasMoreRows());
            apiRequest.er = response;
            return new APIResult(response);
        }
        // Any other name is refused with 4001 on operation.
        throw new SDPAPIException("sdp.api.invalid.operation", 4001, "operation");
    }

    // ------------------------------------------------------------------ allowed values of lookups

    @Override
    public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Long currentValueInDB, ListInfo listInfo) throws SDPAPIException {
        try {
            APIRequest request = APIContext.getAPIRequest();
            // The plain list query of this entity, without a parent, is narrowed to what the
            // referring field may take.
            SelectQuery query = getSelectQueryForList(listInfo, request, null);
            restrictToAllowed(query, referringEntity, referringField, referringEntityId, params, currentValueInDB, request);
            JSONArray array = converToJSONArray(request, query, listInfo);
            // The same one-row-more page check as getList.
            boolean hasMore = array.length() > listInfo.getRowCount();
            if (hasMore) {
                array.remove(array.length() - 1);
            }
            return new AllowedValues(array, hasMore);
        } catch (SDPAPIException e) {
            // API failures pass through unchanged; anything else is logged and answered with 4004.
            throw e;
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.SEVERE, "Allowed values of " + entity.getName() + " failed", e);
            throw new SDPAPIException(4004);
        }
    }

    /** Narrows a query of this entity to what the referring entity's field may take. */
    private void restrictToAllowed(SelectQuery query, Entity referringEntity, Field referringField, Long referringEntityId, Object data,
                                   Object currentValueInDB, APIRequest request) throws Exception {
        if (referringEntity == null || referringField == null) {
            return;
        }
        ArrayList<Join> joins = new ArrayList<>();
        // Two hooks run in order: this entity's base criteria, then the referring entity's handler
        // narrows them further; both may add joins.
        Criteria criteria = getBaseCriteriaForAllowedValues(query.getCriteria(), referringEntity, referringField, referringEntityId, data, currentValueInDB, joins, request);
        DefaultEntityHandler referringHandler = (DefaultEntityHandler) referringEntity.getHandlerInstance();
        criteria = referringHandler.modifyCriteriaForReferEntityAllowedValues(criteria, entity, referringEntityId, referringField, data, currentValueInDB, joins, request);
        // Joins from the hooks are added only for tables the query does not reach yet.
        for (Join join : joins) {
            if (!query.getTableList().contains(Table.getTable(join.getJoinTable()))) {
                query.addJoin(join);
            }
        }
        query.setCriteria(criteria);
    }

    /** The criteria of this entity's records a referring field may take; the query's own by default. */
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData,
                                                       Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return crit;
    }

    /** Lets the referring entity narrow the records its field may take; unchanged by default. */
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData,
                                                                 Object currentValueInDB, ArrayList<Join> joins, APIRequest apiReq) throws Exception {
        return baseCrit;
    }

    /** The id of the record a lookup value names by id, by name or by another of its fields; 4001 on the field when it is not an allowed one. */
    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
        SelectQuery query = getSelectQueryForEntity();
        Long id = EntityBeanObject.toLong(thisEntityJSON.opt("id"));
        // The name field is name when given, else the first key that is a field, so {code: X}
        // matches on code.
        Field nameField = entity.getFieldByName(thisEntityJSON.has("name") ? "name" : thisEntityJSON.keySet().stream()
                .filter(key -> entity.getFieldByName(key) != null).findFirst().orElse(null));
        Criteria criteria;
        // An id wins over any name, so {id: 3, name: x} matches by id only.
        if (id != null) {
            criteria = idCriteria(id);
        } else if (nameField != null && nameField.getColumnName() != null) {
            // The name match passes false as its last argument, the same way leaf does for string
            // values.
            criteria = new Criteria(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), thisEntityJSON.get(nameField.getName()), Criteria.EQUAL, false);
        } else {
            throw new SDPAPIException(4001, referringField.getName());
        }
        query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), criteria));
        // This applies the same narrowing as the allowed values, so a record that exists but is
        // not allowed reads as no row and fails with 4001.
        restrictToAllowed(query, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, APIContext.getAPIRequest());
        Row row = DataAccess.get(query).getRow(entity.getTableName());
        if (row == null) {
            throw new SDPAPIException(4001, referringField.getName());
        }
        // When several records match a name, the first row's id is returned.
        return row.getLong(entity.getIdentifierField().getColumnName());
    }

    @Override
    public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < thisEntityJSONArray.length(); i++) {
            Object value = thisEntityJSONArray.get(i);
            // Each value is resolved like a single lookup, with no stored value; the first one
            // that is not allowed throws and ends the loop.
            JSONObject lookup = value instanceof JSONObject ? (JSONObject) value : new JSONObject().put("id", value.toString());
            ids.put(checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, lookup, null));
        }
        return ids;
    }

    // ------------------------------------------------------------------ meta info

    /** The entity's fields for clients: type, whether empty is allowed, the href of lookups, child fields. */
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject fields = new JSONObject();
        for (Field field : entity.getFields()) {
            if (includeFieldInMetainfo(field, apiRequest.inputData, apiRequest.navigationInfo)) {
                fields.put(field.getName(), getFieldMeta(field, apiRequest.inputData));
            }
        }
        return new JSONObject().put("name", entity.getName()).put("plural_name", entity.getPluralName()).put("fields", fields);
    }

    protected JSONObject getFieldMeta(Field field, InputData inputData) {
        // allow_empty is the opposite of mandatory.
        JSONObject meta = new JSONObject().put("type", field.getType()).put("allow_empty", !field.isMandatory());
        if (field.getDefaultValue() != null) {
            meta.put("default_value", field.getDefaultValue());
        }
        Entity ref = field.getRefEntity();
        if (ref != null) {
            // The href is the referred entity's path under /api/v3.
            meta.put("href", "/api/v3" + ref.getPath());
            if (field.getFieldType() == FieldType.COLLECTION) {
                JSONObject children = new JSONObject();
                for (Field child : ref.getFields()) {
                    // Child fields are filtered by includeChildFields, which leaves out the
                    // child's link back to this entity.
                    if (includeChildFields(field, child, inputData)) {
                        children.put(child.getName(), new JSONObject().put("type", child.getType()).put("allow_empty", !child.isMandatory()));
                    }
                }
                meta.put("fields", children);
            }
        }
        return meta;
    }

    /**
     * Whether a field is shown in meta info: not internal, not written on its own, not the link to the
     * parent; and only a date field when asked for a timer's initial delay ("for": "<timer>.initial_delay_configuration").
     */
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        JSONObject input = inputData == null ? null : inputData.getInputJSON();
        if (input != null && input.optString("for").endsWith(".initial_delay_configuration") && field.getFieldType() != FieldType.DATETIME) {
            return false;
        }
        // The field linking to the parent is left out only when listing under that parent.
        return !field.isStandaloneCRUD() && !field.isInternal() && (parentInfo == null || !field.equals(parentInfo.getRefField()));
    }

    /** Whether a child field of a collection is shown: not internal, not the link back to the parent. */
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
        return !childfield.isInternal() && !childfield.getName().equals(f.getRefFieldName());
    }
}
