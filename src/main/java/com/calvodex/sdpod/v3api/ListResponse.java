/*
 * Serializes a page of list results: the superclass builds the base result, and this class adds a
 * list_info block with paging facts and the request's sort and search settings. The records, name
 * and messages are held by the superclass; the constructor only fills them in.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The response of a list call: the records under the plural name, and list_info with paging.
 */
public class ListResponse extends EntityOrRelationshipResponse {

    private final ListInfo listInfo;
    private final int count;
    private final boolean hasMoreRows;

    public ListResponse(String name, JSONArray data, ListInfo listInfo, EntityMessages messages, int count, boolean hasMoreRows) {
        super(name);
        this.data = data;
        this.listInfo = listInfo;
        this.count = count;
        this.hasMoreRows = hasMoreRows;
        addMessages(messages);
    }

    @Override
    public JSONObject getResultJSON(EntityOperation operation) {
        JSONObject result = super.getResultJSON(operation);
        if (data == null) {
            // Without data the plural key still appears, holding an empty array, so clients can
            // always read it.
            result.put(name, new JSONArray());
        }
        // row_count carries the count given to the constructor, not the row_count asked for in the
        // request.
        JSONObject info = new JSONObject().put("has_more_rows", hasMoreRows).put("row_count", count);
        if (listInfo != null) {
            // The normalised start index, so a request with start_index 0 reports 1.
            info.put("start_index", listInfo.getStartIndex());
            if (listInfo.getTotalCount() != null) {
                info.put("total_count", listInfo.getTotalCount());
            }
            JSONObject raw = listInfo.getListInfo();
            // These three keys are echoed from the request as given, and only when the request has
            // them.
            for (String key : new String[]{"sort_field", "sort_order", "search_criteria"}) {
                if (raw.has(key)) {
                    info.put(key, raw.get(key));
                }
            }
        }
        result.put("list_info", info);
        return result;
    }
}
