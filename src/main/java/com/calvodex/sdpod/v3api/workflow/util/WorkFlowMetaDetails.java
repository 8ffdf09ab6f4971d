/*
 * Per-request holder, built once by WorkFlowRuleUtil.getWorkFlowMetaDetailsObject and cached on
 * the request. At construction it resolves the module names to {id, name} objects and the workflow
 * type to its configuration. Later steps set the module type and add WorkFlowMetaHolder URLs.
 * Clients read from these URLs the values for the criteria, for individual fields by key, and for
 * each action type.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.json.JSONObject;

/**
 * What one request's meta info of workflow rules is built for: the module and extended module, the
 * workflow type and its configuration, the module type, and where each rewritten field points.
 */
public class WorkFlowMetaDetails {

    private final JSONObject module;
    private final JSONObject extendedModule;
    private final String workFlowType;
    /**
     * Empty when the module or type is null or unknown, as getWorkFlowConfig returns it.
     */
    private final Optional<WorkFlowConfig> ruleConfig;
    /**
     * Null until setModuleType is called.
     */
    private String moduleType;
    private WorkFlowMetaHolder criteriaMetaDetails;
    /**
     * One holder per field key; setting the same key again replaces the earlier holder.
     */
    private final Map<String, WorkFlowMetaHolder> keyedMetaDetails = new HashMap<>();
    /**
     * One holder per action type; a repeated type likewise replaces the earlier holder.
     */
    private final Map<WorkFlowConfig.ActionType, WorkFlowMetaHolder> actionMetaDetails = new EnumMap<>(WorkFlowConfig.ActionType.class);

    /**
     * The module lookups query the database and may throw; the caller wraps that failure.
     */
    WorkFlowMetaDetails(String moduleName, String extendedModuleName, String workFlowType) throws Exception {
        this.module = moduleJSON(moduleName);
        this.extendedModule = moduleJSON(extendedModuleName);
        this.workFlowType = workFlowType;
        this.ruleConfig = WorkFlowRuleUtil.getWorkFlowConfig(moduleName, workFlowType);
    }

    private static JSONObject moduleJSON(String name) throws Exception {
        Long id = WorkFlowRuleUtil.getModuleId(name);
        // A null name, or a name with no module, gives null, which the name getters pass on as
        // null.
        return id == null ? null : new JSONObject().put("id", id).put("name", name);
    }

    /** The configuration of the module's workflows of the type; empty when there is none. */
    public Optional<WorkFlowConfig> getRuleConfigObj() {
        return ruleConfig;
    }

    public String getModuleType() {
        return moduleType;
    }

    public void setModuleType(String moduleType) {
        this.moduleType = moduleType;
    }

    /** {id, name} of the module, or null. */
    public JSONObject getModule() {
        return module;
    }

    public String getModuleName() {
        return module == null ? null : module.getString("name");
    }

    /** {id, name} of the extended module the request names, or null. */
    public JSONObject getExtendedModule() {
        return extendedModule;
    }

    public String getExtendedModuleName() {
        return extendedModule == null ? null : extendedModule.getString("name");
    }

    public String getWorkFlowType() {
        return workFlowType;
    }

    public void setCriteriaMetaDetails(Entity entity, JSONObject inputData) {
        criteriaMetaDetails = new WorkFlowMetaHolder(entity, inputData);
    }

    public WorkFlowMetaHolder getCriteriaMetaDetails() {
        return criteriaMetaDetails;
    }

    /** Keeps where a field points: the entity's meta info, or without an entity the records of the path. */
    public void setCriteriaMetaDetails(String key, Entity entity, String path, JSONObject inputData) {
        keyedMetaDetails.put(key, entity != null ? new WorkFlowMetaHolder(entity, inputData) : new WorkFlowMetaHolder(path, inputData));
    }

    public WorkFlowMetaHolder getMetaDetailsForKey(String key) {
        return keyedMetaDetails.get(key);
    }

    public void addActionMetaDetails(WorkFlowConfig.ActionType type, String path, JSONObject inputData) {
        actionMetaDetails.put(type, new WorkFlowMetaHolder(path, inputData));
    }

    public void addActionMetaDetails(WorkFlowConfig.ActionType type, Entity entity, JSONObject inputData) {
        actionMetaDetails.put(type, new WorkFlowMetaHolder(entity, inputData));
    }

    public Map<WorkFlowConfig.ActionType, WorkFlowMetaHolder> getActionMetaDetails() {
        // The live map, not a copy, so changes made through it show in later reads.
        return actionMetaDetails;
    }
}
