/*
 * Reads a list call's list_info JSON through getters that apply defaults and limits, and gives its
 * search terms as a Rule or as SearchInput pairs. The JSON object is kept, not copied, so
 * setRowCount writes into the same object that getListInfo returns and that ListResponse later
 * echoes. The total count is the one value held outside the JSON: it stays null until
 * setTotalCount is called, and ListResponse reports total_count only after that.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The list_info of a list call: row_count (10 by default, at most 100), start_index (1-based; 0 is
 * the first row too), sort_field, sort_order, search_criteria, search_fields and get_total_count.
 */
public class ListInfo {

    /** A term of search_fields {field: value}. */
    public static class SearchInput {

        private final String fieldName;
        private final String fieldValue;

        public SearchInput(String fieldName, String fieldValue) {
            this.fieldName = fieldName;
            this.fieldValue = fieldValue;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getFieldValue() {
            return fieldValue;
        }
    }

    private final Entity entity;
    private final JSONObject listInfo;
    private Long totalCount;

    public ListInfo() {
        this(null, new JSONObject());
    }

    public ListInfo(Entity entity, JSONObject listInfoJSON) {
        this.entity = entity;
        // A null list_info becomes an empty object, so every getter falls back to its default
        // instead of failing.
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
        // Clamps to 1..100: a missing value gives 10, 0 or -5 gives 1, and 500 gives 100.
        return Math.min(Math.max(listInfo.optInt("row_count", 10), 1), 100);
    }

    public void setRowCount(int rowCount) {
        // Stores the value unclamped; getRowCount still limits it when it is read.
        listInfo.put("row_count", rowCount);
    }

    public int getStartIndex() {
        // Values below 1 read as 1, so start_index 0 and 1 both mean the first row.
        return Math.max(listInfo.optInt("start_index", 1), 1);
    }

    public String getSortField() {
        return listInfo.optString("sort_field", null);
    }

    public boolean isAscending() {
        // Only "desc", in any case, means descending; a missing, "asc" or unknown order is
        // ascending.
        return !"desc".equalsIgnoreCase(listInfo.optString("sort_order", "asc"));
    }

    public boolean isTotalCountNeeded() {
        return listInfo.optBoolean("get_total_count", false);
    }

    /** The search criteria as a rule, or null when there are none. */
    public Rule getSearchRule() {
        Object criteria = listInfo.opt("search_criteria");
        // An object is one condition and is wrapped in a rule of a single expression; an array is
        // handed whole to RuleParser.getRule; any other value, or no key, gives null.
        if (criteria instanceof JSONObject) {
            return new Rule.Builder().withExpression(RuleParser.fromJSONObject((JSONObject) criteria)).build();
        }
        if (criteria instanceof org.json.JSONArray) {
            return RuleParser.getRule((org.json.JSONArray) criteria);
        }
        return null;
    }

    /** The terms of search_fields, or null when none are given. */
    public List<SearchInput> getSearchInput() {
        JSONObject fields = listInfo.optJSONObject("search_fields");
        if (fields == null || fields.isEmpty()) {
            return null;
        }
        List<SearchInput> inputs = new ArrayList<>();
        // Each value is turned to text with toString, so 5 becomes "5" and a nested object becomes
        // its JSON text; terms come in the object's keySet order.
        for (String name : fields.keySet()) {
            inputs.add(new SearchInput(name, fields.get(name).toString()));
        }
        return inputs;
    }

    public Long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }
}
