/*
 * Runs the multi-level approval actions of purchase requests on top of the generic entity handler.
 * handleOperation picks send_notification, approve or reject, opens one transaction, runs the
 * matching helper, and commits only if nothing threw. Both helpers write through the update API of
 * the approval and level entities rather than through this handler's own add or edit. Each helper
 * then passes its results to the entity's MLAModuleListener, found among the entity's listeners.
 * isAuthorized limits approve and reject to the approver, or to the approver's backup, before any
 * of this runs.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.helpdesk.util.BackupApproverUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil.approved;
import static com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil.denied;
import static com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil.pending;

/**
 * The handler of purchase requests' approvals, with the operations of multi-level approval:
 * send_notification (PUT .../approval_levels/&lt;id&gt;/approvals/_send_notification) mails the level's
 * approvers who have not acted and makes their approvals and the level pending; approve and reject
 * (PUT .../approvals/&lt;id&gt;/_approve, input {"approval": {"comments"}}) record the action of the
 * approver, or of the backup approver standing in (the approver is then told), and approve the level
 * when its rule is met. Each then calls the module's {@link MLAModuleListener}.
 */
public class PRApprovalHandler extends DefaultEntityHandler {

    /**
     * Logs only the mail failures in sendForApproval.
     */
    private static final Logger LOGGER = Logger.getLogger(PRApprovalHandler.class.getName());
    /**
     * Module key passed to the approval utility, the backup-approver notice and the module
     * listener.
     */
    private static final String MODULE = "purchase_request";

    public PRApprovalHandler(Entity entity) {
        super(entity);
    }

    /** An approval is approved or rejected by its approver or the backup standing in; the rest by role. */
    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray requiredRoles, EntityBeanObject currentBeanObject, APIRequest apiRequest) throws Exception {
        String operation = apiRequest.convenienceOperationName;
        // Every other operation, including send_notification, falls back to the role check;
        // sendForApproval adds its own UPDATE check.
        if (!"approve".equals(operation) && !"reject".equals(operation)) {
            return super.isAuthorized(authInfo, requiredRoles, currentBeanObject, apiRequest);
        }
        EntityBeanObject approval = get(apiRequest.entityId);
        // A missing approval fails with 4007 on "id" here, before the handler body can fail on a
        // null bean.
        if (approval == null) {
            throw new SDPAPIException(4007, "id");
        }
        Long approver = EntityBeanObject.toLong(approval.opt("approver"));
        // The approver matches either directly or as the approver's backup; any other user is
        // refused even if their roles would allow it.
        return approver.equals(apiRequest.userId) || apiRequest.userId.equals(BackupApproverUtil.getInstance().getBackupApproverID(approver));
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String operation = apiRequest.convenienceOperationName;
        boolean send = "send_notification".equals(operation);
        if (!send && !"approve".equals(operation) && !"reject".equals(operation)) {
            return super.handleOperation(apiRequest);
        }
        // The response object is set before any work so that both helpers can attach their data to
        // it.
        apiRequest.er = new EntityOrRelationshipResponse("approval");
        // Every status update and the listener call share this transaction; an exception skips
        // commitTxn, and endTxn in the finally block always runs.
        apiRequest.beginTxn();
        try {
            if (send) {
                sendForApproval(apiRequest);
            } else {
                takeAction(apiRequest, "approve".equals(operation) ? approved : denied);
            }
            apiRequest.commitTxn();
        } finally {
            apiRequest.endTxn();
        }
        return new APIResult(apiRequest.er);
    }

    private void sendForApproval(APIRequest apiRequest) throws Exception {
        // send_notification still needs the UPDATE permission of the approval entity, because
        // isAuthorized let it through on roles alone.
        authorize(apiRequest, EntityOperation.UPDATE, null);
        NavigationInfo nav = apiRequest.navigationInfo;
        // The URL must nest the approvals under a level, and the level under a purchase request;
        // the parent id is the level and the grandparent's parent id is the request.
        if (nav == null || nav.getParentId() == null || nav.getGrandParentInfo() == null) {
            throw new SDPAPIException("sdp.api.invalid.url", 4007, "url");
        }
        Long levelId = nav.getParentId();
        Long prId = nav.getGrandParentInfo().getParentId();
        JSONArray approvals = MultiLevelApprovalUtil.getInstance().getApprovalsAPI(prId, MODULE, apiRequest, levelId);
        JSONArray sent = new JSONArray();
        JSONArray noMail = new JSONArray();
        JSONArray failed = new JSONArray();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < approvals.length(); i++) {
            JSONObject approval = approvals.getJSONObject(i);
            Long status = EntityBeanObject.toLong(approval.opt("status"));
            // Approvals already approved or denied are neither mailed nor changed, and they are
            // not passed to the listener.
            if (approved.equals(status) || denied.equals(status)) {
                continue;
            }
            Long id = EntityBeanObject.toLong(approval.opt("id"));
            Long approver = EntityBeanObject.toLong(approval.opt("approver"));
            String name = approval.getJSONObject("approver").optString("name");
            // The id is collected before the mail is tried, so the listener also receives
            // approvals whose mail failed or had no address.
            ids.add(id);
            PurchaseApprovalForm form = new PurchaseApprovalForm();
            form.setModule("sendApprovalNotification");
            // The level number comes from the parent bean's "level"; optInt gives 0 when that key
            // is absent.
            form.setApprovalLevel((long) nav.getParentBean().optInt("level"));
            form.setRequestId(prId);
            form.setEnableMailNotify(true);
            form.setMailIds(ServiceDeskUtil.getInstance().getUserEMailID(approver));
            try {
                // A false return counts as an approver with no mail address; that approval's
                // status is left as it was.
                if (!new PurchaseFactory("PurchaseRequest").sendApprovalNotification(form, "Pending Approval", approver)) {
                    noMail.put(name);
                    continue;
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Approval mail to " + name + " failed", e);
                failed.put(name);
                continue;
            }
            sent.put(name);
            // Only approvals whose mail went out become pending, stamped with the send time in
            // milliseconds.
            update("pr_approval", id, new JSONObject().put("status", new JSONObject().put("id", pending)).put("sent_on", System.currentTimeMillis()), apiRequest);
        }
        // The level becomes pending only when at least one mail was sent. For example, with
        // approvers A (approved), B (mailed) and C (no address), sent is [B], noMail is [C], and
        // only B and the level change status.
        if (!sent.isEmpty()) {
            update("pr_approval_level", levelId, new JSONObject().put("status", new JSONObject().put("id", pending)), apiRequest);
        }
        apiRequest.er.setData(new JSONObject().put("mail_sent_success_approvals", sent).put("empty_email_approvals", noMail).put("mail_sent_failed_approvals", failed));
        // The listener runs after the updates and inside the same transaction, so an exception
        // here also skips the commit.
        moduleListener().postDB(apiRequest, ids, levelId, prId, apiRequest.userId, MODULE, apiRequest.convenienceOperationName, new HashMap<>());
    }

    private void takeAction(APIRequest apiRequest, Long statusId) throws Exception {
        Long id = apiRequest.entityId;
        EntityBeanObject approval = get(id);
        // Only a pending approval can be approved or rejected; an approval still waiting to be
        // sent, or already acted on, fails with 4001 on "status".
        if (!pending.equals(EntityBeanObject.toLong(approval.opt("status")))) {
            throw new SDPAPIException("sdp.mla.approval.not.pending", 4001, "status");
        }
        JSONObject input = apiRequest.inputData.getInputJSON();
        // Comments are null when there is no input, no "approval" object or no "comments" key;
        // null is then stored as JSON null, which clears any earlier comment.
        String comments = input == null || input.optJSONObject("approval") == null ? null : input.getJSONObject("approval").optString("comments", null);
        Long userId = apiRequest.userId;
        Long levelId = EntityBeanObject.toLong(approval.opt("approval_level"));
        // The level handler is looked up by entity name, because both the purchase request id and
        // the level's approvals live on the level bean.
        DefaultEntityHandler levels = (DefaultEntityHandler) Entity.getByName("pr_approval_level").getHandlerInstance();
        Long prId = EntityBeanObject.toLong(levels.get(levelId).opt("purchase_request"));
        // The approval is updated before the level is read again, so that levelComplete sees this
        // action among the level's approvals.
        update("pr_approval", id, new JSONObject().put("status", new JSONObject().put("id", statusId)).put("action_taken_on", System.currentTimeMillis())
                .put("comments", comments == null ? JSONObject.NULL : comments), apiRequest);
        JSONObject level = levels.get(levelId);
        // Only an approval can complete a level; a rejection never changes the level's status
        // here.
        if (approved.equals(statusId) && levelComplete(level)) {
            update("pr_approval_level", levelId, new JSONObject().put("status", new JSONObject().put("id", approved))
                    .put("action_taken_by", new JSONObject().put("id", userId)).put("action_taken_on", System.currentTimeMillis()), apiRequest);
            // The level is read again so that the listener gets it with its new status.
            level = levels.get(levelId);
        }
        Long approver = EntityBeanObject.toLong(approval.opt("approver"));
        // The approver is told only when someone else acted, namely the backup; the last argument
        // says whether that action was an approval.
        if (!approver.equals(userId) && userId.equals(BackupApproverUtil.getInstance().getBackupApproverID(approver))) {
            BackupApproverUtil.getInstance().notifyOriginalApprover(approver, userId, MODULE, prId, true, approved.equals(statusId));
        }
        // The response carries the approval as read again after its update.
        apiRequest.er.setData(get(id));
        moduleListener().postApprovalAction(apiRequest, comments, id, prId, userId, MODULE, level, statusId);
    }

    /** Whether the level's rule is met: any one approval ("or") or every approval ("and"). */
    private static boolean levelComplete(JSONObject level) {
        // Any rule value other than "or", including an empty one, falls through to the
        // every-approval check; getJSONObject throws if the level has no "rule".
        if ("or".equalsIgnoreCase(level.getJSONObject("rule").optString("value"))) {
            return true;
        }
        JSONArray approvals = level.getJSONArray("approvals");
        for (int i = 0; i < approvals.length(); i++) {
            JSONObject approval = approvals.getJSONObject(i);
            // Deleted approvals are ignored. For example, [approved, deleted and pending,
            // approved] completes the level, while [approved, pending] does not.
            if (!approval.optBoolean("deleted") && !approved.equals(EntityBeanObject.toLong(approval.opt("status")))) {
                return false;
            }
        }
        return true;
    }

    private static void update(String entityName, Long id, JSONObject input, APIRequest apiRequest) throws Exception {
        // The update runs as the request's user; a failure is raised as an exception with the
        // call's status code, which also stops the commit in handleOperation.
        APIRequest request = SDPAPIUtil.invokeUpdateAPI(entityName, id, null, input, apiRequest.userId, true, true, false, true, null, false, false);
        if (!SDPAPIUtil.isAPICallSuccessfull(request)) {
            throw new SDPAPIException(request.er.getStatusCode(), entityName);
        }
    }

    private MLAModuleListener moduleListener() throws Exception {
        // The first MLAModuleListener registered on the entity is used; if there is none, 4004 is
        // thrown after the writes, so they are not committed.
        for (EntityListener listener : entity.getListeners()) {
            if (listener instanceof MLAModuleListener) {
                return (MLAModuleListener) listener;
            }
        }
        throw new SDPAPIException(4004);
    }
}
