package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;

import org.json.JSONObject;

/**
 * The list_info of a list call: row_count (10 by default, at most 100), start_index (1-based; 0 is
 * the first row too), sort_field, sort_order, search_criteria and get_total_count.
 */
public class ListInfo {

    private final Entity entity;
    private final JSONObject listInfo;
    private Long totalCount;

    public ListInfo() {
        this(null, new JSONObject());
    }

    public ListInfo(Entity entity, JSONObject listInfoJSON) {
        this.entity = entity;
        this.listInfo = listInfoJSON == null ? new JSONObject() : listInfoJSON;
    }

    public Entity getEntity() {
        return entity;
    }

    /** The list_info as given. */
    public JSONObject getListInfo() {
        return listInfo;
    }

    public int getRowCount() {
        return Math.min(Math.max(listInfo.optInt("row_count", 10), 1), 100);
    }

    public void setRowCount(int rowCount) {
        listInfo.put("row_count", rowCount);
    }

    public int getStartIndex() {
        return Math.max(listInfo.optInt("start_index", 1), 1);
    }

    public String getSortField() {
        return listInfo.optString("sort_field", null);
    }

    public boolean isAscending() {
        return !"desc".equalsIgnoreCase(listInfo.optString("sort_order", "asc"));
    }

    public boolean isTotalCountNeeded() {
        return listInfo.optBoolean("get_total_count", false);
    }

    /** The search criteria as a rule, or null when there are none. */
    public Rule getSearchRule() {
        Object criteria = listInfo.opt("search_criteria");
        if (criteria instanceof JSONObject) {
            return new Rule.Builder().withExpression(RuleParser.fromJSONObject((JSONObject) criteria)).build();
        }
        if (criteria instanceof org.json.JSONArray) {
            return RuleParser.getRule((org.json.JSONArray) criteria);
        }
        return null;
    }

    public Long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }
}
