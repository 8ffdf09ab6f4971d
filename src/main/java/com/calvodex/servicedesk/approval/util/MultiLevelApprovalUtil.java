package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Arrays;

/**
 * Multi-level approvals.
 */
public class MultiLevelApprovalUtil {

    private static final MultiLevelApprovalUtil INSTANCE = new MultiLevelApprovalUtil();

    private MultiLevelApprovalUtil() {
    }

    public static MultiLevelApprovalUtil getInstance() {
        return INSTANCE;
    }

    /** Removes the clarifications asked of the approvers (ApprovalClarification): of the approval when one is given, else all. */
    public void deleteApproverClarifications(String[] approverIds, Long approvalId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ApprovalClarification", "APPROVERID"),
                Arrays.stream(approverIds).map(Long::valueOf).toArray(Long[]::new), 8);
        if (approvalId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ApprovalClarification", "APPROVAL_ID"), approvalId, 0));
        }
        DataAccessUtil.getInstance().delete(criteria);
    }
}
