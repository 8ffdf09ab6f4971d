/*
 * Keeps a purchase request's status, history tables and notification mail in step with its
 * multi-level approval events. postDB runs after approval mails for a level are sent. It resets an
 * approval with no email back to pending and moves the request to Pending Approval once any mail
 * succeeds. postApprovalAction handles one approve or deny. It decides whether the level advances,
 * writes the new status plus PRHistory and PRHistoryDiff rows, and then hands off to
 * notifyPRAction to send and record the mail. beforeDBEvent refuses some deletes by throwing, and
 * afterDBEvent moves the request to Open or Approved after approvals or levels change.
 */
package com.calvodex.servicedesk.purchase.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.PurchaseOrderAPIUtil;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseRequestFactory;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PRApprovalListener extends MLAModuleListener
{
	/**
	 * Single shared instance, created on the first getInstance call; the class keeps no
	 * per-request state.
	 */
	private static PRApprovalListener prApprovalListener = null;
    private static Logger logger = Logger.getLogger(PurchaseApprovalListener.class.getName());
    
    private PRApprovalListener() {
    }
    
    /**
     * Returns the shared instance, building it on first use; the private constructor leaves this
     * as the only way to obtain one.
     */
    public static PRApprovalListener getInstance() {
        if (prApprovalListener == null) {
            prApprovalListener = new PRApprovalListener();
        }
        return PRApprovalListener.prApprovalListener;
    }
    
    @Override
    public String getApprovalReplyInfo() throws Exception {
        // Returns the global config value under category PRPendingApprovalNotification and key
        // ApprovalEmailReplyAction.
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("PRPendingApprovalNotification", "ApprovalEmailReplyAction");
    }
    
    /**
     * Reads the "approval" block of the update result, which holds three arrays of approvals:
     * failed mails, successful mails and approvers with no email address. It then adjusts the
     * approval, level and request status from them.
     */
    @Override
    public void postDB(final APIRequest apiRequest, final List<Long> approvalIds, final Long levelId, final Long moduleId, final Long userId, final String module, final String convenienceOperation, final Map<String, List<String>> unresolvedRoles) {
        try {
            final JSONObject approvalResult = apiRequest.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("approval");
            // Acts only when no mail failed and at least one approver had no email; only the first
            // such approver name is handled.
            if (approvalResult.getJSONArray("mail_sent_failed_approvals").isEmpty() && !approvalResult.getJSONArray("empty_email_approvals").isEmpty()) {
                final String approverName = approvalResult.getJSONArray("empty_email_approvals").optString(0);
                // Builds the approvals URL. For example, module "purchase_request", moduleId 42
                // and levelId 7 give "/purchase_requests/42/approval_levels/7/approvals", since
                // "s/" is appended to the module name.
                final String url = new StringBuilder().append("/").append(module).append("s/").append(moduleId).append("/").append("approval_levels").append("/").append(levelId).append("/").append("approvals").toString();
                final JSONObject list_info = new JSONObject();
                final JSONObject searchRule = new JSONObject().put("field", "approver.name").put("condition", "eq").put("value", approverName);
                list_info.put("search_criteria", searchRule);
                // Lists that level's approvals filtered on approver.name equal to the name found
                // above, and takes the id of the first match.
                APIRequest apireq = SDPAPIUtil.invokeListAPICall("pr_approval", list_info, url, userId, Boolean.valueOf(true), Boolean.valueOf(true));
                JSONObject adminApproval = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approvals").optJSONObject(0);
                Long approvalId = adminApproval.optLong("id");
                JSONObject approvalUpdateJSON = new JSONObject();
                // That approval is put back to pending status, since no mail could reach its
                // approver.
                approvalUpdateJSON.put("status", new JSONObject().put("id", MultiLevelApprovalUtil.pending));
                String approvalUrl = url + "/" + approvalId;
                SDPAPIUtil.invokeUpdateAPI("pr_approval", approvalId, approvalUrl, approvalUpdateJSON, userId, true, true, false, false, null, false, Boolean.FALSE);
                // With no successful mail either, no approver on this level was reached, so the
                // level itself is also set to pending.
                if (approvalResult.getJSONArray("mail_sent_failed_approvals").isEmpty() && approvalResult.getJSONArray("mail_sent_success_approvals").isEmpty()) {
                    JSONObject approvallevelJSON = new JSONObject();
                    approvallevelJSON.put("status", new JSONObject().put("id", MultiLevelApprovalUtil.pending));
                    String levelUrl = new StringBuilder().append("/").append(module).append("s/").append(moduleId).append("/").append("approval_levels").toString();
                    SDPAPIUtil.invokeUpdateAPI("pr_approval_level", levelId, levelUrl, approvallevelJSON, userId, true, true, false, false, null, false, Boolean.FALSE);
                }
            }
            // Any successful mail moves the request to Pending Approval and resets its
            // overdue-notified flag in the same update.
            if (!approvalResult.getJSONArray("mail_sent_success_approvals").isEmpty()) {
                final JSONObject newPRBean = new JSONObject();
                final EntityBeanObject status = SDPAPIUtil.getEntityBeanObject("purchase_status", PurchaseOrderAPIUtil.getPurchaseStatusID("Pending Approval"));
                newPRBean.put("status", status);
                newPRBean.put("is_overdue_notified", Boolean.FALSE);
                SDPAPIUtil.invokeUpdateAPI("purchase_request", moduleId, null, newPRBean, apiRequest.userId, true, true, false, true, null, false, Boolean.FALSE);
            }
        }
        catch (Exception ex) {
        	ex.printStackTrace();
            PRApprovalListener.logger.log(Level.SEVERE, "Exception while performing postSend Recommendation");
        }
    }
    
    /**
     * Handles one approver's decision, where statusId is the new approval status. For an approval
     * it works out whether the level advances. It then sets the request status, writes history
     * rows, updates the request and sends the notification mail.
     */
    @Override
    public void postApprovalAction(final APIRequest apiRequest, final String comments, final Long approvalId, final Long moduleId, final Long userId, final String module, final JSONObject approvalLevel, final Long statusId) {
        try {
            final JSONObject inputJson = new JSONObject();
            // Checks whether every approval level of the request is approved; only this result
            // decides whether the request becomes Approved.
            final boolean isAllApproved = MultiLevelApprovalUtil.getInstance().isAllApprovalLevelApproved(module, moduleId, null, apiRequest);
            // Starts as the acted-on level number and is raised by one when this approval
            // completes the level; the raised value appears only in the pending tooltip comment.
            int level = approvalLevel.optInt("level");
            final Long levelId = approvalLevel.optLong("id");
            if (statusId.equals(MultiLevelApprovalUtil.approved)) {
                final String rule = approvalLevel.optJSONObject("rule").optString("value");
                final JSONArray approvals = approvalLevel.getJSONArray("approvals");
                // approvalCount drops by one for each deleted approval, and approvedCount counts
                // other approvals already approved. For example, 3 approvals with one deleted and
                // one other approved give approvalCount 2 and approvedCount 1, which becomes 2
                // below, so an "and" rule advances.
                int approvalCount = approvals.length();
                int approvedCount = 0;
                for (int i = 0; i < approvals.length(); ++i) {
                    final JSONObject approval = approvals.getJSONObject(i);
                    final Long currApprovalId = approval.getLong("id");
                    if (!approval.getBoolean("deleted")) {
                        final Long currStatusId = approval.getJSONObject("status").getLong("id");
                        // The current approval is skipped here because it is counted once after
                        // the loop, whatever status it has stored.
                        if (MultiLevelApprovalUtil.approved.equals(currStatusId) && !approvalId.equals(currApprovalId)) {
                            ++approvedCount;
                        }
                    }
                    else {
                        --approvalCount;
                    }
                }
                // Adds the approval being processed now.
                ++approvedCount;
                // Under "or" a single approval completes the level, so it always advances; under
                // "and" every non-deleted approval must be approved.
                if ("or".equalsIgnoreCase(rule)) {
                    ++level;
                }
                else if ("and".equalsIgnoreCase(rule) && approvalCount == approvedCount) {
                    ++level;
                }
            }
            // Both status beans are built up front; only one is used, depending on statusId.
            final Long approvedStatusId = PurchaseOrderAPIUtil.getPurchaseStatusID("Approved");
            final Long rejectedStatusId = PurchaseOrderAPIUtil.getPurchaseStatusID("Rejected");
            final EntityBeanObject approvedStatus = SDPAPIUtil.getEntityBeanObject("purchase_status", approvedStatusId);
            final EntityBeanObject rejectedStatus = SDPAPIUtil.getEntityBeanObject("purchase_status", rejectedStatusId);
            // The overdue flag is reset whatever the decision.
            inputJson.put("is_overdue_notified", Boolean.FALSE);
            if (statusId.equals(MultiLevelApprovalUtil.approved)) {
                // Full approval sets status Approved with history comments. Otherwise the status
                // is left unchanged and only a tooltip comment of the form
                // level:::userId:::time:::key is stored.
                if (isAllApproved) {
                    inputJson.put("history_comments", comments);
                    inputJson.put("status", approvedStatus);
                    inputJson.put("comments", System.currentTimeMillis() + ":::ae.purchase.listview.tooltip.approved.case1");
                }
                else {
                    inputJson.put("comments", level + ":::" + userId + ":::" + System.currentTimeMillis() + ":::ae.purchase.listview.tooltip.pendingapproval.case2");
                }
            }
            else if (statusId.equals(MultiLevelApprovalUtil.denied)) {
                final String url = new StringBuilder().append("/").append(module).append("s/").append(moduleId).append("/").append("approval_levels").append("/").append(levelId).toString();
                final JSONObject approvalLevelUpdateJson = new JSONObject();
                final JSONObject userJson = new JSONObject();
                userJson.put("id", userId);
                approvalLevelUpdateJson.put("action_taken_by", userJson);
                approvalLevelUpdateJson.put("action_taken_on", System.currentTimeMillis());
                approvalLevelUpdateJson.put("comments", comments);
                approvalLevelUpdateJson.put("status", new JSONObject().put("id", statusId));
                SDPAPIUtil.invokeUpdateAPI("pr_approval_level", levelId, url, approvalLevelUpdateJson, userId, true, true, false, false, null, false, Boolean.FALSE);
                final DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
                final Row historyRow = new Row("ApprovalHistory");
                historyRow.set("ACTION_DATE", System.currentTimeMillis());
                historyRow.set("APPROVAL_LEVEL_ID", levelId);
                historyRow.set("APPROVEDBY", userId);
                historyRow.set("COMMENTS", comments);
                historyRow.set("STATUSID", statusId);
                dObj.addRow(historyRow);
                DataAccessUtil.getInstance().add(dObj);
                inputJson.put("status", rejectedStatus);
                // Rejection tooltip format is userId:::level:::time:::comments, then an empty
                // field, then the tooltip key.
                inputJson.put("comments", userId + ":::" + level + ":::" + System.currentTimeMillis() + ":::" + comments + "::::::ae.purchase.listview.tooltip.rejected.case1");
            }
            // One PRHistory row with operation approval_edit and one PRHistoryDiff row are added
            // to the same DataObject and saved in a single add.
            final DataObject prHistoryDO = DataAccessUtil.getInstance().constructDataObject();
            final Row prHistoryRow = new Row("PRHistory");
            prHistoryRow.set("OPERATIONTIME", System.currentTimeMillis());
            prHistoryRow.set("REQUESTID", moduleId);
            prHistoryRow.set("OPERATIONOWNERID", userId);
            prHistoryRow.set("COMMENTS", comments);
            prHistoryRow.set("OPERATION", "approval_edit");
            prHistoryDO.addRow(prHistoryRow);
            final Row historydiffRow = new Row("PRHistoryDiff");
            // The diff row is linked to the parent history row through the parent's HISTORYID
            // value.
            historydiffRow.set("HISTORYID", prHistoryRow.get("HISTORYID"));
            historydiffRow.set("RELATIVECOLUMN", "level");
            // Records the original level number from approvalLevel, not the possibly raised one.
            historydiffRow.set("RELATIVECOLUMN_VALUE", approvalLevel.optInt("level"));
            historydiffRow.set("COLUMNNAME", "APPROVAL_STATUS");
            // PREV_VALUE holds the acting user id; CURRENT_VALUE is "R" for a denial and "A" for
            // any other status.
            historydiffRow.set("PREV_VALUE", userId);
            if (statusId.equals(MultiLevelApprovalUtil.denied)) {
                historydiffRow.set("CURRENT_VALUE", "R");
            }
            else {
                historydiffRow.set("CURRENT_VALUE", "A");
            }
            // A "mode" transient value marks the change as "zia"; otherwise it is recorded as "U".
            if (apiRequest.getTransientValue("mode") != null) {
                historydiffRow.set("OPERATION", "zia");
            }
            else {
                historydiffRow.set("OPERATION", "U");
            }
            prHistoryDO.addRow(historydiffRow);
            DataAccessUtil.getInstance().add(prHistoryDO);
            // A single request update applies the status and comments built above; statuses other
            // than approved or denied only reset the overdue flag.
            SDPAPIUtil.invokeUpdateAPI("purchase_request", moduleId, null, inputJson, userId, true, true, false, true, null, false, Boolean.FALSE);
            // prStatus stays null for any status other than approved or denied, and that null is
            // then passed on to notifyPRAction.
            String prStatus = null;
            if (statusId.equals(MultiLevelApprovalUtil.approved)) {
                prStatus = "Approved";
            }
            else if (statusId.equals(MultiLevelApprovalUtil.denied)) {
                prStatus = "Rejected";
            }
            // Defaults are notification on, no subject override and no recipients; transient
            // values set on the request override each of them.
            Boolean isNotifyEnabled = true;
            String approverNotifyto = "";
            final String ownerMailId = new PurchaseRepository().getPRTechnicianMailId(moduleId);
            String mailSubject = null;
            if (apiRequest.getTransientValue("mailSubject") != null) {
                mailSubject = (String)apiRequest.getTransientValue("mailSubject");
            }
            if (apiRequest.getTransientValue("isNotifyEnabled") != null) {
                isNotifyEnabled = (Boolean)apiRequest.getTransientValue("isNotifyEnabled");
            }
            // An explicit notifyto wins. Otherwise recipients are the unapproved approvers of the
            // request's current approval level, plus the technician's mail. The technician is
            // added only when that address is not already a substring of the list.
            if (apiRequest.getTransientValue("notifyto") != null) {
                approverNotifyto = (String)apiRequest.getTransientValue("notifyto");
            }
            else {
                final Long approval_level = new PurchaseRepository().getApprovalLevelOfApprover(moduleId);
                final List approverMailIds = new PurchaseRepository().getUnApprovedApproverMailIdsForResend(moduleId, approval_level);
                approverNotifyto = PurchaseOrderAPIUtil.getInstance().getMailIDsAsString(approverMailIds);
                if (approverNotifyto != null && ownerMailId != null && approverNotifyto.indexOf(ownerMailId) < 0) {
                    approverNotifyto = approverNotifyto + "," + ownerMailId;
                }
            }
            this.notifyPRAction(moduleId, prStatus, approverNotifyto, mailSubject, comments, isNotifyEnabled);
        }
        catch (Exception ex) {
        	ex.printStackTrace();
        }
    }
    
    /**
     * Sends the status-change mail and records it. The PRStatusNotification config for the status
     * points to a NotificationContent row. When both exist, that row's ISENABLED replaces the
     * caller's flag and its type selects the template.
     */
    private void notifyPRAction(final Long requestID, final String changeStatusTo, final String notifyto, String mailSubject, String comments, Boolean isNotifyEnabled) throws Exception {
        final PurchaseRepository repository = new PurchaseRepository();
        final DataObject notifyDetails = repository.getPRNotificationDetails(repository.getStatusID(changeStatusTo));
        String notificationType = null;
        String mailContent = null;
        Long notificationId = null;
        String[] notificationContent = null;
        if (notifyDetails != null && notifyDetails.containsTable("PRStatusNotification")) {
            final Row notifyRow = notifyDetails.getFirstRow("PRStatusNotification");
            final DataObject notifyDO = NotificationFactory.getInstance().getNotificationDetails((Long)notifyRow.get("NOTIFICATIONCONTENTID"));
            if (notifyDO != null && notifyDO.containsTable("NotificationContent")) {
                final Row rowObj = notifyDO.getFirstRow("NotificationContent");
                isNotifyEnabled = (Boolean)rowObj.get("ISENABLED");
                notificationType = (String)rowObj.get("NOTIFICATIONTYPE");
            }
        }
        // When no config row exists, notificationType stays null. The caller's flag still decides,
        // but no template content is loaded, so the mail body stays null.
        if (isNotifyEnabled) {
            if (!"".equals(notificationType) && notificationType != null) {
                // The content array holds the subject at index 0 and the body at index 1, filled
                // from the request's full details.
                notificationContent = NotificationFactory.getInstance().getNotificationContent(notificationType, repository.getPRFullDetails(requestID));
            }
            // A null recipient list means no mail is sent and nothing is recorded.
            if (notifyto != null) {
                // Builds the view link, for example
                // ".../PurchaseRequest.do?task=viewPR&requestId=42&amp;sectionLoad=false".
                // showApprovalPage is appended for Approved or Rejected.
                String url = SDClientUtil.getRequestScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/PurchaseRequest.do?task=viewPR&requestId=" + requestID + "&amp;sectionLoad=false";
                if ("Approved".equals(changeStatusTo) || "Rejected".equals(changeStatusTo)) {
                    url += "&showApprovalPage=true";
                }
                if (notificationContent != null) {
                    // A subject supplied by the caller takes precedence over the template subject;
                    // the body always comes from the template.
                    if (mailSubject == null) {
                        mailSubject = notificationContent[0];
                    }
                    mailContent = notificationContent[1];
                }
                // The $Comment and $Link placeholders are substituted only for these five
                // statuses; otherwise the body is sent as the template gives it.
                if (mailContent != null && ("Approved".equals(changeStatusTo) || "Rejected".equals(changeStatusTo) || "Closed".equals(changeStatusTo) || "Canceled".equals(changeStatusTo) || "Open".equals(changeStatusTo))) {
                    // Null comments become empty so the HTML encoding and replacement have a
                    // string to work on.
                    if (comments == null) {
                        comments = "";
                    }
                    // replaceAll treats "$" in the replacement as a group reference, so a "$" left
                    // in the comments would throw or be mangled; writing it as "&#36;" after
                    // HTML-encoding keeps it literal in the mail.
                    mailContent = mailContent.replaceAll("\\$Comment", XSSEncoder.getInstance().encodeHTML(comments).replace("$", "&#36;")).replaceAll("\\$Link", url);
                }
                String messageId = null;
                // A missing subject falls back to "[No Subject]". A send failure is logged, not
                // rethrown, and leaves messageId null.
                try {
                    if (mailSubject == null) {
                        mailSubject = "[No Subject]";
                    }
                    messageId = NotificationFactory.getInstance().sendMailNotification(notifyto, mailSubject, mailContent, null, "text/html", null, null, new HashMap());
                }
                catch (Exception ex) {
                    PRApprovalListener.logger.log(Level.SEVERE, "Error while sending mail Notification. ");
                    ex.printStackTrace();
                }
                // Only a mail that returned a message id is stored in the notification table,
                // under the current thread user, and linked to the request.
                if (messageId != null) {
                    notificationId = NotificationFactory.getInstance().populateNotificationTable(null, MDHThreadLocal.getUserId(), mailSubject, mailContent, null, messageId, notifyto, null, null, null);
                    ServiceDeskUtil.getInstance().populateNotifyPR(notificationId, requestID);
                }
            }
        }
    }
    
    /**
     * Runs after approval or level changes are saved and brings the request status back in line
     * with what approvals remain.
     */
    @Override
    public void afterDBEvent(final EntityEvent event) throws Exception {
        final String entityName = event.request.getEntityOrRelationshipName();
        final EntityOperation operation = event.request.operation;
        Long moduleId = null;
        final Long userId = event.request.userId;
        // Adding approvals to a request that is already Approved resets its level details and
        // moves it back to Open.
        if ("approvals".equals(entityName) && EntityOperation.ADD.equals(operation)) {
            // The request id is the grandparent in the path
            // /purchase_requests/{id}/approval_levels/{levelId}/approvals.
            moduleId = event.getNavigationInfo().getGrandParentInfo().getParentId();
            final String prStatusName = new PurchaseRequestRepository().getPurchaseRequestStatus(moduleId);
            if ("Approved".equals(prStatusName)) {
                new PurchaseRequestFactory().resetLevelDetails(moduleId);
                final JSONObject inputJson = new JSONObject();
                final Long openStatusId = PurchaseOrderAPIUtil.getPurchaseStatusID("Open");
                final EntityBeanObject prStatus = SDPAPIUtil.getEntityBeanObject("purchase_status", openStatusId);
                inputJson.put("status", prStatus);
                inputJson.put("comments", userId + ":::ae.purchase.listview.tooltip.open.case1");
                SDPAPIUtil.invokeUpdateAPI("purchase_request", moduleId, null, inputJson, userId, true, true, false, true, null, false, Boolean.FALSE);
            }
        }
        // For an approval delete the request id is the grandparent; for a level delete it is the
        // direct parent.
        if (("approval".equals(entityName) || "pr_approval".equals(entityName)) && EntityOperation.DELETE.equals(operation)) {
            moduleId = event.getNavigationInfo().getGrandParentInfo().getParentId();
        }
        else if ("approval_level".equals(entityName) || "pr_approval_level".equals(entityName)) {
            if (EntityOperation.DELETE.equals(operation)) {
                moduleId = event.getNavigationInfo().getParentId();
            }
        }
        // moduleId is set by any branch above, including the approvals add, so that case also
        // reaches this check.
        if (moduleId != null) {
            final JSONArray approval_levels = new PurchaseRepository().getPRApprovalLevels(moduleId);
            // With no levels left the request returns to Open; otherwise it becomes Approved when
            // every remaining level is approved. For example, deleting the only unapproved level
            // of a request makes it Approved.
            if (approval_levels.length() == 0) {
                final JSONObject inputJson = new JSONObject();
                final Long openStatusId = PurchaseOrderAPIUtil.getPurchaseStatusID("Open");
                final EntityBeanObject prStatus = SDPAPIUtil.getEntityBeanObject("purchase_status", openStatusId);
                inputJson.put("status", prStatus);
                inputJson.put("comments", userId + ":::ae.purchase.listview.tooltip.open.case1");
                SDPAPIUtil.invokeUpdateAPI("purchase_request", moduleId, null, inputJson, userId, true, true, false, true, null, false, Boolean.FALSE);
            }
            else {
                final boolean isAllApproved = MultiLevelApprovalUtil.getInstance().isAllApprovalLevelApproved("purchase_request", moduleId, null, event.request);
                if (isAllApproved) {
                    final JSONObject inputJson = new JSONObject();
                    final Long approvedStatusId = PurchaseOrderAPIUtil.getPurchaseStatusID("Approved");
                    final EntityBeanObject prStatus = SDPAPIUtil.getEntityBeanObject("purchase_status", approvedStatusId);
                    inputJson.put("status", prStatus);
                    inputJson.put("comments", System.currentTimeMillis() + ":::ae.purchase.listview.tooltip.approved.case1");
                    SDPAPIUtil.invokeUpdateAPI("purchase_request", moduleId, null, inputJson, userId, true, true, false, true, null, false, Boolean.FALSE);
                }
            }
        }
    }
    
    /**
     * Runs before a delete is saved and refuses it by throwing SDPAPIException with code 4201, so
     * the delete does not go ahead.
     */
    @Override
    public void beforeDBEvent(final EntityEvent event) throws Exception {
        final String entityName = event.request.getEntityOrRelationshipName();
        final EntityOperation operation = event.request.operation;
        Long moduleId = null;
        if (("approval".equals(entityName) || "pr_approval".equals(entityName)) && EntityOperation.DELETE.equals(operation)) {
            moduleId = event.getNavigationInfo().getGrandParentInfo().getParentId();
            final Long levelId = event.getNavigationInfo().getParentId();
            final JSONArray approvals = MultiLevelApprovalUtil.getInstance().getApprovalsAPI(moduleId, "purchase_request", event.request, levelId);
            // A level whose approvals list has exactly one entry would be left empty, so deleting
            // that approval is refused.
            if (approvals.length() == 1) {
                throw new SDPAPIException("sdp.mla.purchase.approval.delete.error", 4201, "approval");
            }
        }
        if (("approval_level".equals(entityName) || "pr_approval_level".equals(entityName)) && EntityOperation.DELETE.equals(operation)) {
            moduleId = event.getNavigationInfo().getParentId();
            // Uses the level's status before the delete; a level that is still pending cannot be
            // deleted.
            final Long status = event.old_ro_beanobj.getJSONObject("status").getLong("id");
            if (status.equals(MultiLevelApprovalUtil.pending)) {
                throw new SDPAPIException("sdp.mla.pr.level.delete.error", 4201, "approval");
            }
        }
    }
    
    /**
     * Delete failures for this module never raise a notification.
     */
    @Override
    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }
}
