/*
 * Runs the database reads behind purchase approvals. Most approval queries are built by
 * approvals(), which starts from ApprovalDetails and inner-joins through ApprovalLevel and a link
 * table to the purchase record, so an approval comes back only when its level and record exist.
 * Callers pass the link and record tables for requests or orders plus a criteria, and pending()
 * supplies the one for an approver's open work. Single-value lookups take getFirstValue from the
 * fetched data object.
 */
package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads of purchase requests and orders for their approvals: levels, approvers, statuses and the
 * details mails show.
 */
public class PurchaseRepository {

    /** The e-mail address of the request's technician, or null. */
    public String getPRTechnicianMailId(Long prId) throws Exception {
        Object technician = DataAccessUtil.getInstance().get("PurchaseRequest", new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"), prId, Criteria.EQUAL))
                .getFirstValue("PurchaseRequest", "TECHNICIANID");
        // A request with no technician gives null without an address lookup.
        return technician == null ? null : ServiceDeskUtil.getInstance().getUserEMailID((Long) technician);
    }

    /** The lowest level of the request that is not approved (the one its approvers act on), or null. */
    public Long getApprovalLevelOfApprover(Long prId) throws Exception {
        // Every level of the request whose status is anything other than approved is kept.
        SelectQuery query = approvals("PR_ApprovalLevel", "PurchaseRequest", new Criteria(Column.getColumn("PR_ApprovalLevel", "ENTITYID"), prId, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("ApprovalLevel", "STATUSID"), MultiLevelApprovalUtil.approved, Criteria.NOT_EQUAL)));
        // The ascending sort makes the first row the lowest such level: with level 1 approved and
        // levels 2 and 3 not, the result is 2.
        query.addSortColumn(new SortColumn(Column.getColumn("ApprovalLevel", "LEVEL"), true));
        Object level = DataAccessUtil.getInstance().get(query).getFirstValue("ApprovalLevel", "LEVEL");
        // LEVEL is read as a Number so any numeric column type converts to Long.
        return level == null ? null : ((Number) level).longValue();
    }

    /** The addresses of the approvers of the request's level who have not approved. */
    public List getUnApprovedApproverMailIdsForResend(Long prId, Long level) throws Exception {
        // Keeps one row per approver of that level who has neither approved nor been marked
        // deleted.
        DataObject dob = DataAccessUtil.getInstance().get(approvals("PR_ApprovalLevel", "PurchaseRequest",
                new Criteria(Column.getColumn("PR_ApprovalLevel", "ENTITYID"), prId, Criteria.EQUAL)
                        .and(new Criteria(Column.getColumn("ApprovalLevel", "LEVEL"), level, Criteria.EQUAL))
                        .and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.approved, Criteria.NOT_EQUAL))
                        .and(new Criteria(Column.getColumn("ApprovalDetails", "DELETED"), false, Criteria.EQUAL))));
        List<String> mailIds = new ArrayList<>();
        Iterator<Row> rows = dob.getRows("ApprovalDetails");
        while (rows.hasNext()) {
            String mailId = ServiceDeskUtil.getInstance().getUserEMailID(rows.next().getLong("APPROVERID"));
            // Approvers with a null or blank address are skipped, so the list can be shorter than
            // the approver count or empty.
            if (mailId != null && !mailId.trim().isEmpty()) {
                mailIds.add(mailId);
            }
        }
        return mailIds;
    }

    /** The id of the purchase status of the name, or null. */
    public Long getStatusID(String statusName) throws Exception {
        // The cast expects STATUSID to come back as a Long.
        return (Long) DataAccessUtil.getInstance().get("PurchaseStatus", new Criteria(Column.getColumn("PurchaseStatus", "NAME"), statusName, Criteria.EQUAL))
                .getFirstValue("PurchaseStatus", "STATUSID");
    }

    /** The PRStatusNotification row of the status: the template mailed when a request gets it. */
    public DataObject getPRNotificationDetails(Long statusId) throws Exception {
        return DataAccessUtil.getInstance().get("PRStatusNotification", new Criteria(Column.getColumn("PRStatusNotification", "STATUSID"), statusId, Criteria.EQUAL));
    }

    /** The request's values for mail templates ($PRID, $Title, $Status). */
    public JSONObject getPRFullDetails(Long prId) throws Exception {
        // Fetched through the API layer on behalf of the system user, for the purchase_request
        // entity with a GET operation.
        JSONObject request = SDPAPIUtil.getJSONObjectForEntity("purchase_request", prId, EntityOperation.GET, null, ServiceDeskUtil.getInstance().getSystemUser(), true, null);
        // title falls back to an empty string, but a response without a status object makes
        // getJSONObject throw.
        return new JSONObject().put("PRID", prId).put("Title", request.optString("title")).put("Status", request.getJSONObject("status").optString("name"));
    }

    /** The ids of the request's approval levels. */
    public JSONArray getPRApprovalLevels(Long prId) throws Exception {
        DataObject dob = DataAccessUtil.getInstance().get("PR_ApprovalLevel", new Criteria(Column.getColumn("PR_ApprovalLevel", "ENTITYID"), prId, Criteria.EQUAL));
        JSONArray levels = new JSONArray();
        // Level ids are appended in the order the rows come back; an unknown request gives an
        // empty array.
        dob.getRows("PR_ApprovalLevel").forEachRemaining(row -> levels.put(row.getLong("APPROVAL_LEVEL_ID")));
        return levels;
    }

    /** The approver's pending approvals of purchase orders, with their levels and orders. */
    public DataObject getPendingPOApprovals(Long approverId) throws Exception {
        return DataAccessUtil.getInstance().get(approvals("Purchase_ApprovalLevel", "PurchaseOrder", pending(approverId)));
    }

    /** The approver's pending approvals of purchase requests, with their levels and requests. */
    public DataObject getPendingPurchaseApprovals(Long approverId) throws Exception {
        return DataAccessUtil.getInstance().get(approvals("PR_ApprovalLevel", "PurchaseRequest", pending(approverId)));
    }

    /** Pending approvals of the approver in levels still pending (an "or" level approved by another is not). */
    private static Criteria pending(Long approverId) {
        // Both the approval and its level must be pending. A level already settled, such as an
        // either-approver level approved by someone else, excludes the approval even though its
        // own status still reads pending.
        return new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), approverId, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.pending, Criteria.EQUAL))
                .and(new Criteria(Column.getColumn("ApprovalLevel", "STATUSID"), MultiLevelApprovalUtil.pending, Criteria.EQUAL))
                .and(new Criteria(Column.getColumn("ApprovalDetails", "DELETED"), false, Criteria.EQUAL));
    }

    /** Approvals with their levels, the levels' link rows and records (purchase requests or orders). */
    private static SelectQuery approvals(String linkTable, String recordTable, Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        query.addJoin(new Join("ApprovalDetails", "ApprovalLevel", new String[]{"APPROVAL_LEVEL_ID"}, new String[]{"APPROVAL_LEVEL_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ApprovalLevel", linkTable, new String[]{"APPROVAL_LEVEL_ID"}, new String[]{"APPROVAL_LEVEL_ID"}, Join.INNER_JOIN));
        // Orders link through PURCHASEORDERID, and every other record table through REQUESTID.
        query.addJoin(new Join(linkTable, recordTable, new String[]{"ENTITYID"}, new String[]{"PurchaseOrder".equals(recordTable) ? "PURCHASEORDERID" : "REQUESTID"}, Join.INNER_JOIN));
        // All columns of the four joined tables are selected, so callers can read any of them from
        // the returned data object.
        for (String table : new String[]{"ApprovalDetails", "ApprovalLevel", linkTable, recordTable}) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.setCriteria(criteria);
        return query;
    }
}
