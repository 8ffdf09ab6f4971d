/*
 * Sends the pending-approval mail for one purchase request or order, the kind fixed per instance
 * by the type string. The recipient is chosen first: the approver's backup when one is returned,
 * otherwise the form's addresses. Then the record's details fill a notification template, and the
 * body's $Link is replaced with a link to the record. When a backup got the mail, the original
 * approver is told through the backup utility.
 */
package com.calvodex.servicedesk.purchase.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.helpdesk.util.BackupApproverUtil;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;

import java.util.regex.Matcher;

import org.json.JSONObject;

/**
 * Approval mails of purchase requests ("PurchaseRequest") or orders ("PurchaseOrder").
 */
public class PurchaseFactory {

    /**
     * Only "PurchaseRequest" selects request handling; every other value is treated as an order.
     */
    private final String purchaseType;

    public PurchaseFactory(String purchaseType) {
        this.purchaseType = purchaseType;
    }

    /**
     * Mails the record's approval at the form's level to the form's addresses, or to the approver's
     * backup while one stands in (the approver is then told); false when mails are off or there is no
     * address.
     */
    public boolean sendApprovalNotification(PurchaseApprovalForm form, String status, Long approverId) throws Exception {
        BackupApproverUtil backupUtil = BackupApproverUtil.getInstance();
        Long backupId = backupUtil.getBackupApproverID(approverId);
        // With a backup, the form's addresses are ignored entirely and only the backup's own
        // address is used.
        String to = backupId == null ? form.getMailIds() : ServiceDeskUtil.getInstance().getUserEMailID(backupId);
        // Blank or null addresses end the call with false, just as a form with mail turned off
        // does, and no mail is sent.
        if (!form.isEnableMailNotify() || to == null || to.trim().isEmpty()) {
            return false;
        }
        boolean request = "PurchaseRequest".equals(purchaseType);
        Long id = form.getRequestId();
        // Requests take their template values from the repository, while orders get just POID and
        // the PONAME of the matching PurchaseOrder row.
        JSONObject details = request ? new PurchaseRepository().getPRFullDetails(id) : new JSONObject().put("POID", id).put("POName",
                DataAccessUtil.getInstance().get("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), id, Criteria.EQUAL)).getFirstValue("PurchaseOrder", "PONAME"));
        details.put("ApprovalLevel", form.getApprovalLevel()).put("Status", status);
        // The returned array is read as subject at index 0 and body at index 1.
        String[] content = NotificationFactory.getInstance().getNotificationContent(request ? "PRPendingApprovalNotification" : "POPendingApprovalNotification", details);
        String link = SDClientUtil.getRequestScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl()
                + (request ? "/PurchaseRequest.do?task=viewPR&requestId=" : "/PurchaseOrder.do?module=view&poID=") + id;
        // quoteReplacement keeps any $ or backslash in the link from being read as a group
        // reference by replaceAll.
        NotificationFactory.getInstance().sendMailNotification(to, content[0], content[1].replaceAll("\\$Link", Matcher.quoteReplacement(link)), null, "text/html");
        if (backupId != null) {
            backupUtil.notifyOriginalApprover(approverId, backupId, request ? "purchase_request" : "PO", id, false, false);
        }
        return true;
    }
}
