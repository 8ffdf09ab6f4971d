/*
 * Fills a PurchaseApprovalForm with the order id, approval level, module, recipient address and
 * notify flag. It then hands the form, with the status and approver id, to a PurchaseFactory for
 * purchase orders, which sends the approval notification.
 */
package com.adventnet.servicedesk.purchase.util;

import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;

/**
 * Purchase orders' approvals.
 */
public class POUtil {

    private static final POUtil INSTANCE = new POUtil();

    private POUtil() {
    }

    public static POUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Mails the order's approval at the level to the approver's address (toEmail), or to the backup
     * standing in for the approver, when notify is on; the approval mail carries no comments, copies or
     * sender of its own, and its link takes the application's scheme.
     */
    public void sendTOApprove(Long poId, String status, String comments, Long byUser, String ccEmail, String toEmail, String description,
                              String scheme, boolean notify, Long approvalLevel, String module, Long approverId) throws Exception {
        PurchaseApprovalForm form = new PurchaseApprovalForm();
        form.setModule(module);
        form.setRequestId(poId);
        form.setApprovalLevel(approvalLevel);
        form.setMailIds(toEmail);
        form.setEnableMailNotify(notify);
        // A new factory bound to the "PurchaseOrder" entity is made on each call, and the status
        // and approverId go to sendApprovalNotification directly rather than through the form.
        new PurchaseFactory("PurchaseOrder").sendApprovalNotification(form, status, approverId);
    }
}
