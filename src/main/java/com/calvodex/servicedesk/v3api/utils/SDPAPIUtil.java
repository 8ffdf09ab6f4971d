/*
 * Builds APIRequest objects either from a path string (createRequest) or from an entity name, an
 * id and an input. It then runs them through execute, which swaps the thread's user id in
 * MDHThreadLocal for the request's user and puts the caller's back afterwards. The public invoke
 * methods all go through invoke, or repeat its steps, so only skipAuthorization and transient
 * values are added to the built request. Results are read from request.result.er. The other
 * helpers merge criteria, format times, look up messages and record file I/O audits.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls of the JSON API from the application's own code. Each runs the same path as an HTTP call
 * (authorization unless skipped, validation, listeners, transactions) as the given user, and gives back
 * the request with its result; the caller's context is restored afterwards.
 */
public class SDPAPIUtil {

    private SDPAPIUtil() {
    }

    /**
     * A request from an API path: /plural[/id][/child plural or field[/id]]...[/_operation]. A child
     * path fills the navigation info (parent entity, id and bean, the child's field that refers to
     * the parent); a lookup field of the entity as the last segment asks for that field's allowed
     * values; a last segment "_name" is a convenience operation. A call on a child collection is
     * named after its segment (getEntityOrRelationshipName); one on a record of it, after the entity.
     */
    public static APIRequest createRequest(String path, EntityOperation operation, JSONObject input, Long userId) throws Exception {
        // Leading and trailing slashes are stripped, and runs of slashes split as one, so
        // //requests//5/ gives [requests, 5]. An empty path leaves a single empty segment.
        String[] segments = path.replaceAll("^/+|/+$", "").split("/+");
        Entity entity = entityOf(segments[0]);
        if (entity == null) {
            throw new SDPAPIException("sdp.api.invalid.url", 4007, "url");
        }
        Long id = null;
        String operationName = null;
        String relationship = null;
        NavigationInfo nav = null;
        Entity referring = null;
        Field referringField = null;
        Long referringId = null;
        // Each segment either records a convenience operation, sets the id of the current entity,
        // or steps to a child entity. A step resets the id, so a later number belongs to the
        // child.
        for (int i = 1; i < segments.length; i++) {
            String segment = segments[i];
            // An underscore segment leaves the entity as it is, and a later one replaces an
            // earlier one. So /requests/5/_close asks for close on record 5.
            if (segment.startsWith("_")) {
                operationName = segment.substring(1);
            } else if (segment.matches("\\d+")) {
                id = Long.valueOf(segment);
                // Clearing relationship means /parent/5/children keeps the segment name children,
                // while /parent/5/children/7 falls back to the child entity's own name.
                relationship = null;
            } else {
                Field field = entity.getFieldByName(segment);
                // A segment is tried first as a field of the current entity, whose referenced
                // entity becomes the child, and then as an entity plural or name. If neither
                // matches, the result is the invalid-url error.
                Entity child = field != null ? field.getRefEntity() : entityOf(segment);
                if (child == null) {
                    throw new SDPAPIException("sdp.api.invalid.url", 4007, "url");
                }
                // A lookup segment adds no navigation. The request goes to the looked-up entity,
                // and the current entity, field and id are stored for the allowed-values call;
                // /requests/5/priority targets priority with referring_id 5.
                if (field != null && field.getFieldType() == FieldType.LOOKUP) {
                    referring = entity;
                    referringField = field;
                    referringId = id;
                } else {
                    // The child's field that points back at the parent comes from the field's ref
                    // field name when the segment was a field, and from EntityFields when it was
                    // an entity name.
                    Field refField = field != null ? child.getFieldByName(field.getRefFieldName())
                            : com.calvodex.sdpod.v3api.entity.EntityFields.getRelationshipField(child, entity);
                    // The parent is loaded by id so that a missing record fails here with invalid
                    // url. A parent reached without an id gets a null bean and is not checked.
                    EntityBeanObject parentBean = id == null ? null : ((EntityHandler) entity.getHandlerInstance()).get(id);
                    if (id != null && parentBean == null) {
                        throw new SDPAPIException("sdp.api.invalid.url", 4007, "url");
                    }
                    // Each new NavigationInfo wraps the previous one, so a deeper path keeps the
                    // whole chain of parents.
                    nav = new NavigationInfo(entity, id, parentBean, refField, nav);
                    relationship = segment;
                }
                entity = child;
                id = null;
            }
        }
        // id here is the number after the last child step, or the top-level id when there was no
        // step.
        APIRequest request = new APIRequest(entity, operation, id, userId, new InputData(entity, input));
        request.navigationInfo = nav;
        request.convenienceOperationName = operationName;
        request.setEntityOrRelationshipName(relationship);
        if (referring != null) {
            request.setTransientValue("referring_entity", referring);
            request.setTransientValue("referring_field", referringField);
            request.setTransientValue("referring_id", referringId);
        }
        return request;
    }

    private static Entity entityOf(String name) {
        Entity entity = Entity.getByPluralName(name);
        return entity != null ? entity : Entity.getByName(name);
    }

    /** Runs a request as its user, in its own API context, and restores the caller's afterwards. */
    public static APIRequest execute(APIRequest request) throws Exception {
        // Saved before anything changes, so the finally block can restore the caller's user even
        // when it was null.
        Long previousUser = MDHThreadLocal.getUserId();
        // A request with no user runs as the logged-in API user, and that user is kept on the
        // request.
        if (request.userId == null) {
            request.userId = APIContext.getLoggedInUserId();
        }
        MDHThreadLocal.setUserId(request.userId);
        try {
            request.entity.getHandlerInstance().handleAPICall(request);
        } finally {
            // Restoring in finally keeps a failed call from leaving the thread running as the
            // request's user.
            MDHThreadLocal.setUserId(previousUser);
        }
        return request;
    }

    private static APIRequest invoke(String entityName, Long id, String reqPath, EntityOperation operation, JSONObject input, Long userId,
                                     String operationName, Map<String, Object> transientValues, boolean skipAuthorization) throws Exception {
        APIRequest request;
        // With a path, the path decides the entity and entityName is not used. An explicit id then
        // replaces any id from the path, in both the request and its input.
        if (reqPath != null) {
            request = createRequest(reqPath, operation, input, userId);
            if (id != null) {
                request.entityId = id;
                request.inputData.setEntityId(id);
            }
        } else {
            Entity entity = entityOf(entityName);
            request = new APIRequest(entity, operation, id, userId, new InputData(entity, input));
        }
        if (operationName != null) {
            // A leading underscore is dropped, so _close and close both give close.
            request.convenienceOperationName = operationName.startsWith("_") ? operationName.substring(1) : operationName;
        }
        // Set after the request is built, so it always replaces the policy's default value.
        request.requestPolicy.skipAuthorization = skipAuthorization;
        if (transientValues != null) {
            // Each entry is copied into the request's transient values before the call, where
            // handlers can read it.
            transientValues.forEach(request::setTransientValue);
        }
        return execute(request);
    }

    private static JSONObject wrap(String entityName, Object record) {
        Entity entity = entityOf(entityName);
        // Puts the record under the entity's singular name, giving an object keyed by that name; a
        // null record becomes an empty object. The name must resolve to an entity.
        return new JSONObject().put(entity.getName(), record == null ? new JSONObject() : record);
    }

    /** A list call; listInfo is the bare list_info. */
    public static APIRequest invokeListAPICall(String entityName, JSONObject listInfo, String reqPath, Long userId, boolean skipAuthorization,
                                               boolean internalCall) throws Exception {
        // list_info makes up the whole input; a null listInfo sends an empty list_info.
        JSONObject input = new JSONObject().put("list_info", listInfo == null ? new JSONObject() : listInfo);
        return invoke(entityName, null, reqPath, EntityOperation.GET, input, userId, null, null, skipAuthorization);
    }

    public static APIRequest invokeGetAPI(String entityName, Long id, String reqPath, Long userId, boolean skipAuthorization, boolean internalCall,
                                          boolean returnBean, HashMap<String, Object> transientValues) throws Exception {
        return invoke(entityName, id, reqPath, EntityOperation.GET, null, userId, null, transientValues, skipAuthorization);
    }

    /** The bean of the record, or null when the call fails. */
    public static JSONObject getJSONObjectForEntity(String entityName, Long id, EntityOperation operation, String reqPath, Long userId,
                                                    boolean skipAuthorization, HashMap<String, Object> transientValues) throws Exception {
        APIRequest request = invoke(entityName, id, reqPath, operation, null, userId, null, transientValues, skipAuthorization);
        // The data is cast to JSONObject, so this suits operations that return a single record.
        return isAPICallSuccessfull(request) ? (JSONObject) request.result.er.getData() : null;
    }

    /** A lookup value of the record, {id, name, ...}, to put in another record's input. */
    public static EntityBeanObject getEntityBeanObject(String entityName, Long id) throws Exception {
        Entity entity = entityOf(entityName);
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
        // The bean starts empty and takes every key of the lookup value. If the value is not a
        // JSONObject, the empty bean is returned.
        Object value = JSONDOConverter.getLookupValue(entity, id);
        if (value instanceof JSONObject) {
            for (String key : ((JSONObject) value).keySet()) {
                bean.put(key, ((JSONObject) value).get(key));
            }
        }
        return bean;
    }

    /** An update; input is the record's fields (not keyed by the entity's name). */
    public static APIRequest invokeUpdateAPI(String entityName, Long id, String reqPath, JSONObject input, Long userId, boolean skipAuthorization,
                                             boolean internalCall, boolean validate, boolean fireListeners, HashMap<String, Object> transientValues,
                                             boolean isBulk, boolean returnBean) throws Exception {
        // Unlike the list call, the record is wrapped under the entity name before it is sent.
        return invoke(entityName, id, reqPath, EntityOperation.UPDATE, wrap(entityName, input), userId, null, transientValues, skipAuthorization);
    }

    /** A convenience operation; inputData is the whole input_data. */
    public static APIRequest invokeConvenienceOperation(String entityName, Long id, String reqPath, EntityOperation operation, JSONObject inputData,
                                                        Long userId, String operationName, HashMap<String, Object> transientValues,
                                                        boolean skipAuthorization, boolean internalCall, boolean validate, boolean fireListeners,
                                                        NavigationInfo navigationInfo, boolean returnBean) throws Exception {
        // A given NavigationInfo is used only when there is no path; with a path, the navigation
        // is rebuilt from the path instead. This branch does not copy transientValues, and
        // operationName must not be null.
        if (reqPath == null && navigationInfo != null) {
            Entity entity = entityOf(entityName);
            APIRequest request = new APIRequest(entity, operation, id, userId, new InputData(entity, inputData));
            request.navigationInfo = navigationInfo;
            request.convenienceOperationName = operationName.startsWith("_") ? operationName.substring(1) : operationName;
            request.requestPolicy.skipAuthorization = skipAuthorization;
            return execute(request);
        }
        return invoke(entityName, id, reqPath, operation, inputData, userId, operationName, transientValues, skipAuthorization);
    }

    /** Deletes the records of the ids. */
    public static APIRequest invokeBulkDelete(String entityName, Long[] ids, String reqPath, Long userId, boolean skipAuthorization,
                                              boolean internalCall, boolean fireListeners, HashMap<String, Object> transientValues,
                                              boolean returnBean) throws Exception {
        Entity entity = entityOf(entityName);
        // With a path, the request the path builds is used, so its entity and navigation take
        // effect. Without one, the request has no single id.
        APIRequest request = reqPath != null ? createRequest(reqPath, EntityOperation.DELETE, null, userId)
                : new APIRequest(entity, EntityOperation.DELETE, null, userId, new InputData(entity, null));
        // All ids go into the input together, for the handler to delete in one call.
        request.inputData.setEntityIDs(ids);
        request.requestPolicy.skipAuthorization = skipAuthorization;
        if (transientValues != null) {
            transientValues.forEach(request::setTransientValue);
        }
        return execute(request);
    }

    /**
     * Adds each record of the array; the request returned holds every record's messages, and the
     * records added under the entity's plural name.
     */
    public static APIRequest invokeBulkAddAPI(String entityName, String reqPath, JSONArray inputs, Long userId, boolean skipAuthorization,
                                              boolean internalCall, boolean validate, boolean fireListeners, HashMap<String, Object> transientValues,
                                              boolean isBulk, boolean returnBean) throws Exception {
        Entity entity = entityOf(entityName);
        // This request is never executed; it only carries the combined response and result.
        APIRequest bulk = new APIRequest(entity, EntityOperation.ADD, null, userId, new InputData(entity, null));
        bulk.er = new com.calvodex.sdpod.v3api.EntityOrRelationshipResponse(entity.getPluralName());
        JSONArray added = new JSONArray();
        // Each record is a separate invoke with its own request. A record that fails with messages
        // does not stop the loop, but a thrown exception does.
        for (int i = 0; i < inputs.length(); i++) {
            APIRequest request = invoke(entityName, null, reqPath, EntityOperation.ADD, wrap(entityName, inputs.get(i)), userId, null,
                    transientValues, skipAuthorization);
            // Only records that come back with data are collected. With three inputs and the
            // second failing, added holds two records while the messages cover all three.
            if (request.result.er.getData() != null) {
                added.put(request.result.er.getData());
            }
            bulk.er.addMessagesOf(request.result.er);
        }
        // Data is set even when nothing was added, giving an empty array under the plural name.
        bulk.er.setData(added);
        bulk.setResult(new com.calvodex.sdpod.v3api.APIResult(bulk.er));
        return bulk;
    }

    /** Whether the call's response succeeded. */
    public static boolean isAPICallSuccessfull(APIRequest request) {
        // A request that never got a result counts as failed; otherwise only a final status of
        // SUCCESS passes.
        return request.result != null && request.result.er.getFinalStatus() == MessageType.SUCCESS;
    }

    /** Both criteria ANDed; either may be null. */
    public static Criteria mergeCriteria(Criteria first, Criteria second) {
        // Nulls are dropped, so two nulls give null and one null gives the other criteria
        // unchanged.
        if (first == null) {
            return second;
        }
        return second == null ? first : first.and(second);
    }

    /** The message of the key in the current user's locale. */
    public static String getI18NString(String key) {
        // The bundle is built for the user on the current thread, which inside execute is the
        // request's user.
        return new SDResourceBundle(MDHThreadLocal.getUserId()).getString(key);
    }

    /** The date of the time, as the user sees it. */
    public static String getClientDate(Long time) {
        // A new formatter is made on each call; it uses the JVM's default time zone and locale.
        return new SimpleDateFormat("MMM d, yyyy").format(new Date(time));
    }

    /** The time of day of the time, as the user sees it. */
    public static String getClientTime(Long time) {
        // hh is the 12-hour clock padded with a zero and a is the AM/PM marker, so both noon and
        // midnight show the hour as 12.
        return new SimpleDateFormat("hh:mm a").format(new Date(time));
    }

    /** Records a file read or write (upload when isUpload) in FileIOAudit. */
    public static void logFileIO(String requestPath, String fileName, long fileSize, String filePath, Long userId, String operation, String clientIP, boolean isUpload) throws Exception {
        // AUDITTIME is taken from the current time in milliseconds when the row is built.
        Row row = new Row("FileIOAudit");
        row.set("REQUESTPATH", requestPath);
        row.set("FILENAME", fileName);
        row.set("FILESIZE", fileSize);
        row.set("FILEPATH", filePath);
        row.set("USERID", userId);
        row.set("OPERATION", operation);
        row.set("CLIENTIP", clientIP);
        row.set("ISUPLOAD", isUpload);
        row.set("AUDITTIME", System.currentTimeMillis());
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        dob.addRow(row);
        // Each call stores its one row with its own add.
        DataAccessUtil.getInstance().add(dob);
    }

    /** The address of the client that sent the request. */
    public static String getClientIP(HttpServletRequest request) {
        // getRemoteAddr gives the address of the direct peer, so behind a proxy this is the
        // proxy's address.
        return request.getRemoteAddr();
    }
}
