/*
 * Plain holder of the values PurchaseFactory reads to send one approval mail; nothing is
 * validated, and unset fields stay null or false.
 */
package com.calvodex.servicedesk.purchase.form;

/**
 * A purchase record's approval to mail: the record, the level, the addresses and whether to mail.
 */
public class PurchaseApprovalForm {

    private String module;
    /**
     * Copied into the mail details as ApprovalLevel.
     */
    private Long approvalLevel;
    /**
     * The purchase request or order id whose details and link the mail carries.
     */
    private Long requestId;
    /**
     * False by default, which makes PurchaseFactory return false without mailing.
     */
    private boolean enableMailNotify;
    /**
     * Used as the recipient text exactly as set; blank or null means no mail unless a backup
     * approver stands in.
     */
    private String mailIds;

    public void setModule(String module) {
        this.module = module;
    }

    public Long getApprovalLevel() {
        return approvalLevel;
    }

    public void setApprovalLevel(Long approvalLevel) {
        this.approvalLevel = approvalLevel;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public boolean isEnableMailNotify() {
        return enableMailNotify;
    }

    public void setEnableMailNotify(boolean enableMailNotify) {
        this.enableMailNotify = enableMailNotify;
    }

    public String getMailIds() {
        return mailIds;
    }

    public void setMailIds(String mailIds) {
        this.mailIds = mailIds;
    }
}
