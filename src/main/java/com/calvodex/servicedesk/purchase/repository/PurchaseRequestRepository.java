/*
 * Reads a purchase request's status name in one query that joins the request to PurchaseStatus on
 * STATUSID.
 */
package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Reads of purchase requests.
 */
public class PurchaseRequestRepository {

    /** The name of the request's purchase status, or null. */
    public String getPurchaseRequestStatus(Long prId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseRequest"));
        // With an inner join, a request whose status id has no PurchaseStatus row gives null, as
        // does an unknown request id.
        query.addJoin(new Join("PurchaseRequest", "PurchaseStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("PurchaseStatus", "*"));
        query.setCriteria(new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"), prId, Criteria.EQUAL));
        // Only PurchaseStatus columns are selected, so NAME is read from that table.
        return (String) DataAccessUtil.getInstance().get(query).getFirstValue("PurchaseStatus", "NAME");
    }
}
