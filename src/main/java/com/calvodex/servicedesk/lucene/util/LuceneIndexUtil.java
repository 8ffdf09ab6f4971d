/*
 * Appends one row per call to the LuceneIndexQueue table, stamped with the time it was added, for
 * the indexer to take later; the shared instance holds no state.
 */
package com.calvodex.servicedesk.lucene.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import org.json.JSONObject;

/**
 * The search index's queue (LuceneIndexQueue): the records to index again or to drop, taken from
 * there by the indexer.
 */
public class LuceneIndexUtil {

    private static final LuceneIndexUtil INSTANCE = new LuceneIndexUtil();

    private LuceneIndexUtil() {
    }

    public static LuceneIndexUtil getInstance() {
        return INSTANCE;
    }

    /** Queues {primary_key_id, operation ("insert" or "delete"), module, helpdesk_id (when only one help desk's)}. */
    public void addRecordForIndexing(JSONObject record) throws Exception {
        Row row = new Row("LuceneIndexQueue");
        row.set("MODULE", record.getString("module"));
        // module, primary_key_id and operation are read with getString or getLong, so a record
        // missing any of them throws before anything is written.
        row.set("PRIMARY_KEY_ID", record.getLong("primary_key_id"));
        row.set("OPERATION", record.getString("operation"));
        // opt leaves the help desk column null when the record has no helpdesk_id.
        row.set("HELPDESKID", record.opt("helpdesk_id"));
        row.set("ADDEDTIME", System.currentTimeMillis());
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        dob.addRow(row);
        DataAccessUtil.getInstance().add(dob);
    }
}
