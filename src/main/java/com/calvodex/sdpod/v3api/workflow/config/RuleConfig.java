/*
 * Reads a module's rule definition JSON into typed views. Each getter walks one key of the
 * definition and maps its names to enums or WorkFlowEvent objects, building a new collection on
 * every call. The keys criteria_types, actions, sub_actions and events are required: their getters
 * throw JSONException when the key is missing. filter_by_extended_modules falls back to false and
 * extended_modules to an empty list.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The configuration of a module's rules: the events they may run on, the criteria types and actions
 * (with the sub actions of an action) they support, and the extended modules they may apply to.
 */
public class RuleConfig extends WorkFlowConfig {

    /**
     * Package-private: only WorkFlowConfig.getWorkflowConf makes instances.
     */
    RuleConfig(JSONObject definition) {
        super(definition);
    }

    /** Whether rule groups are kept apart by extended module. */
    public boolean filterByExtendedEntities() {
        return definition.optBoolean("filter_by_extended_modules");
    }

    public Collection<CriteriaType> getSupportedCriteriaTypes() {
        List<CriteriaType> types = new ArrayList<>();
        for (Object name : definition.getJSONArray("criteria_types")) {
            // Names are upper-cased to match the constants, so "empty_criteria" gives
            // EMPTY_CRITERIA. A name with no constant makes valueOf throw
            // IllegalArgumentException.
            types.add(CriteriaType.valueOf(name.toString().toUpperCase()));
        }
        return types;
    }

    public Collection<ActionType> getSupportedActions() {
        List<ActionType> types = new ArrayList<>();
        for (Object name : definition.getJSONArray("actions")) {
            // An unknown action name adds nothing, since its lookup list is empty.
            types.addAll(ActionType.getValuesForAPIName(name.toString()));
        }
        return types;
    }

    /** The API names of the actions each action may hold. */
    public Map<ActionType, Collection<Object>> getSupportedSubActions() {
        Map<ActionType, Collection<Object>> subActions = new EnumMap<>(ActionType.class);
        JSONObject json = definition.getJSONObject("sub_actions");
        for (String name : json.keySet()) {
            for (ActionType type : ActionType.getValuesForAPIName(name)) {
                // Every action type of the name gets that array as a list. Keys of a JSONObject
                // are distinct and the current API names are one-to-one, so no type is written
                // twice.
                subActions.put(type, json.getJSONArray(name).toList());
            }
        }
        return subActions;
    }

    public Collection<WorkFlowEvent> getSupportedWorkflowEvents() {
        List<WorkFlowEvent> events = new ArrayList<>();
        JSONObject json = definition.getJSONObject("events");
        for (String name : json.keySet()) {
            List<String> modules = new ArrayList<>();
            for (Object module : json.getJSONArray(name)) {
                modules.add(module.toString());
            }
            // Each event key becomes one WorkFlowEvent holding the module names listed under it,
            // in the key order the JSONObject yields.
            events.add(new WorkFlowEvent(name, modules));
        }
        return events;
    }

    /** The extended modules the rules may apply to, by name. */
    public List<String> getApplyForExtendedEntities() {
        List<String> modules = new ArrayList<>();
        for (Object module : definition.optJSONArray("extended_modules", new JSONArray())) {
            modules.add(module.toString());
        }
        return modules;
    }
}
