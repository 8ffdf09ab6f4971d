package com.calvodex.servicedesk.approval;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.listener.EntityListener;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A module's part in multi-level approvals: registered as a listener of the module's approval and
 * approval level entities, it is also told when a level's approvals were sent and when an approver acted.
 */
public abstract class MLAModuleListener implements EntityListener {

    /** What an e-mail reply to the module's approval mail does. */
    public abstract String getApprovalReplyInfo() throws Exception;

    /** After the approvals of a level were sent; the request's UPDATE result "approval" holds whose mails went, failed or had no address. */
    public abstract void postDB(APIRequest apiRequest, List<Long> approvalIds, Long levelId, Long moduleId, Long userId, String module,
                                String convenienceOperation, Map<String, List<String>> unresolvedRoles);

    /** After an approver (or the backup standing in) approved or denied an approval; the level as it is now. */
    public abstract void postApprovalAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId, String module,
                                            JSONObject approvalLevel, Long statusId);
}
