/*
 * Typed getters over a workflow rule record. JSON values are returned as stored, except actions,
 * which are rebuilt as WFActionBean copies each time they are asked for; getActionIds goes through
 * those copies to collect the ids.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A workflow rule: its module and extended module, rule type, module type, group, whether it is a
 * sub rule, and its actions.
 */
public class WFRuleBean extends EntityBeanObject {

    /** The extended module, or null. */
    public JSONObject getExtendedModule() {
        return optJSONObject("extended_module");
    }

    public JSONObject getRuleModule() {
        return optJSONObject("module");
    }

    public boolean getIsSubRule() {
        // A missing or non-boolean is_subrule reads as false.
        return optBoolean("is_subrule");
    }

    public boolean isSubRule() {
        return getIsSubRule();
    }

    /** The group, or null. */
    public JSONObject getRuleGroup() {
        return optJSONObject("group");
    }

    public String getRuleType() {
        return optString("rule_type", null);
    }

    public String getModuleType() {
        return optString("module_type", null);
    }

    /** The actions, each an {@link WFActionBean}; empty when there are none. */
    public JSONArray getActions() {
        // Fresh copies on every call, so editing the returned actions does not change the rule.
        JSONArray actions = new JSONArray();
        JSONArray given = optJSONArray("actions");
        for (int i = 0; given != null && i < given.length(); i++) {
            WFActionBean action = new WFActionBean();
            // Each entry must be an object; otherwise getJSONObject throws a JSONException.
            JSONObject json = given.getJSONObject(i);
            for (String key : json.keySet()) {
                action.put(key, json.get(key));
            }
            actions.put(action);
        }
        return actions;
    }

    public Collection<Long> getActionIds() {
        Collection<Long> ids = new ArrayList<>();
        JSONArray actions = getActions();
        for (int i = 0; i < actions.length(); i++) {
            Long id = ((WFActionBean) actions.get(i)).getId();
            // Actions without an id, or with a non-numeric one, are left out.
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }
}
