/*
 * Resets a purchase request's multi-level approval to its unsent state with two bulk updates, one
 * on its level rows and one on their approval rows, both keyed on the level ids the repository
 * returns.
 */
package com.calvodex.servicedesk.purchase.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;

import org.json.JSONArray;

/**
 * Changes of purchase requests' approvals.
 */
public class PurchaseRequestFactory {

    /** The ApprovalStatus of a level or approval not sent for approval. */
    private static final Long YET_TO_SEND = 1L;

    /** Starts the request's approval over: its levels and their approvals not sent, no action taken on them. */
    public void resetLevelDetails(Long prId) throws Exception {
        JSONArray levels = new PurchaseRepository().getPRApprovalLevels(prId);
        // With no levels there is nothing to reset, and the early return also avoids an IN
        // criteria over an empty array.
        if (levels.isEmpty()) {
            return;
        }
        for (String table : new String[]{"ApprovalLevel", "ApprovalDetails"}) {
            UpdateQuery update = new UpdateQueryImpl(table);
            // The same level ids select rows in both tables, because ApprovalDetails rows carry
            // the APPROVAL_LEVEL_ID of their level.
            update.setCriteria(new Criteria(Column.getColumn(table, "APPROVAL_LEVEL_ID"), levels.toList().toArray(), Criteria.IN));
            update.setUpdateColumn("STATUSID", YET_TO_SEND);
            update.setUpdateColumn("ACTIONTAKENON", null);
            update.setUpdateColumn("COMMENTS", null);
            // ACTIONTAKENBY is cleared only on level rows.
            if ("ApprovalLevel".equals(table)) {
                update.setUpdateColumn("ACTIONTAKENBY", null);
            }
            DataAccessUtil.getInstance().update(update);
        }
    }
}
