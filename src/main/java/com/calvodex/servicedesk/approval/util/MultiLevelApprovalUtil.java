/*
 * Reads and changes a record's multi-level approvals through the v3 list API and the data layer.
 * Paths are built as /<module>s/<id>/approval_levels, and /<level>/approvals below that, and each
 * list call is made as the calling request's user. A failed list call becomes an SDPAPIException
 * that carries its status code. isAllApprovalLevelApproved and getApprovalsAPI share the private
 * list helper, and getChildCriteria builds the search condition that getApprovalsAPI passes. The
 * shared instance holds no state of its own.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Multi-level approvals of a module's records (reached as /&lt;module&gt;s/&lt;id&gt;/approval_levels/&lt;level
 * id&gt;/approvals): the approval statuses, a level's approvals, whether all levels are approved, and the
 * help desk of a record; approvers' clarifications.
 */
public class MultiLevelApprovalUtil {

    /** The ApprovalStatus ids of pending, approved and denied approvals and levels (seed data). */
    public static Long pending = 2L;
    public static Long approved = 3L;
    public static Long denied = 4L;

    private static final MultiLevelApprovalUtil INSTANCE = new MultiLevelApprovalUtil();

    private MultiLevelApprovalUtil() {
    }

    public static MultiLevelApprovalUtil getInstance() {
        return INSTANCE;
    }

    /** Whether every approval level of the record is approved; the levels are read when not given. */
    public boolean isAllApprovalLevelApproved(String module, Long moduleId, JSONArray approvalLevels, APIRequest apiRequest) throws Exception {
        // When the levels are null, the record's levels are fetched here, so a caller that already
        // holds them can pass them and skip the call.
        if (approvalLevels == null) {
            approvalLevels = list("approval_levels", "/" + module + "s/" + moduleId + "/approval_levels", null, apiRequest);
        }
        // An empty level list passes the loop and returns true. Example: levels with statuses 3,
        // 3, 2 stop at the third level and give false.
        for (int i = 0; i < approvalLevels.length(); i++) {
            if (!approved.equals(EntityBeanObject.toLong(approvalLevels.getJSONObject(i).opt("status")))) {
                return false;
            }
        }
        return true;
    }

    /** The approvals of the level that are not deleted. */
    public JSONArray getApprovalsAPI(Long moduleId, String module, APIRequest apiRequest, Long levelId) throws Exception {
        return list("approvals", "/" + module + "s/" + moduleId + "/approval_levels/" + levelId + "/approvals",
                getChildCriteria("deleted", false, "is", "AND"), apiRequest);
    }

    private JSONArray list(String plural, String path, JSONObject criteria, APIRequest apiRequest) throws Exception {
        // One page of at most 100 rows is requested, and no further pages are read here.
        JSONObject listInfo = new JSONObject().put("row_count", 100);
        if (criteria != null) {
            listInfo.put("search_criteria", criteria);
        }
        APIRequest request = SDPAPIUtil.invokeListAPICall(plural, listInfo, path, apiRequest.userId, true, true);
        if (!SDPAPIUtil.isAPICallSuccessfull(request)) {
            // The entity's plural is the message of the exception.
            throw new SDPAPIException(request.er.getStatusCode(), plural);
        }
        return request.er.getResultJSON(EntityOperation.GET).getJSONArray(plural);
    }

    /** The help desk of the record of the module (an API entity, or "PO" for purchase orders). */
    public Long getPortalId(String module, Long id) throws Exception {
        // Purchase orders are not looked up as an entity; every other module name goes through
        // Entity.getByName to find its table.
        String table = "PO".equals(module) ? "PurchaseOrder" : Entity.getByName(module).getTableName();
        // The record is found by its table's primary key, and the first row's HELPDESKID is
        // returned.
        return (Long) DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, TableDefinition.get(table).getPrimaryKey()), id, Criteria.EQUAL))
                .getFirstValue(table, "HELPDESKID");
    }

    /** A condition of search criteria. */
    public JSONObject getChildCriteria(String field, Object value, String condition, String logicalOperator) {
        return new JSONObject().put("field", field).put("condition", condition).put("value", value).put("logical_operator", logicalOperator);
    }

    /** Removes the clarifications asked of the approvers (ApprovalClarification): of the approval when one is given, else all. */
    public void deleteApproverClarifications(String[] approverIds, Long approvalId) throws Exception {
        // Each approver id must parse as a Long, or NumberFormatException is thrown before
        // anything is deleted.
        Criteria criteria = new Criteria(Column.getColumn("ApprovalClarification", "APPROVERID"),
                Arrays.stream(approverIds).map(Long::valueOf).toArray(Long[]::new), Criteria.IN);
        if (approvalId != null) {
            // Without an approval id, the approvers' clarifications on every approval are removed.
            criteria = criteria.and(new Criteria(Column.getColumn("ApprovalClarification", "APPROVAL_ID"), approvalId, Criteria.EQUAL));
        }
        DataAccessUtil.getInstance().delete(criteria);
    }
}
