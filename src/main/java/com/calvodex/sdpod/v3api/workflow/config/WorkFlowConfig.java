/*
 * Loads conf/workflow.json once, at class initialisation, into CONF and hands out views of it per
 * module and workflow type. getWorkflowConf resolves a module name and WorkFlowType to the
 * definition under "modules" and wraps it as a RuleConfig. RuleConfig adds the rule readers to the
 * validator class and rule entity read here. The enums map the configuration's lower-case names to
 * constants that RuleConfig and WorkFlowRuleUtil use.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Optional;

import org.json.JSONObject;

/**
 * The workflow configuration of a module and workflow type, as conf/workflow.json gives it under
 * "modules": the criteria validator class and the rule entity, and for rules what {@link RuleConfig}
 * reads.
 */
public class WorkFlowConfig {

    /** The kinds of workflow, by the value of a rule entity's rule_type or a timer entity's type. */
    public enum WorkFlowType {
        BUSINESS_RULE("business_rule"), TIMER("timer");

        private final String value;

        WorkFlowType(String value) {
            this.value = value;
        }

        /** The type of the value, or null. */
        public static WorkFlowType getValueForString(String value) {
            for (WorkFlowType type : values()) {
                // The match is exact and case-sensitive: "timer" gives TIMER, while "Timer" or
                // null gives null.
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return null;
        }
    }

    /** The kinds of rule criteria beyond plain conditions. */
    public enum CriteriaType {
        CRITERIA_CUSTOM_FUNCTION, EMPTY_CRITERIA
    }

    /** The actions of a rule, each shown under its API name among the fields of actions. */
    public enum ActionType {
        FIELD_UPDATE("field_update"), CUSTOM_FUNCTION("custom_function"), SUB_RULES("sub_rules");

        private final String apiName;

        ActionType(String apiName) {
            this.apiName = apiName;
        }

        /**
         * Returns every constant whose API name equals the argument. With the current distinct
         * names the list holds zero or one element, and callers use its emptiness to test whether
         * a name is an action.
         */
        public static ArrayList<ActionType> getValuesForAPIName(String apiName) {
            ArrayList<ActionType> types = new ArrayList<>();
            for (ActionType type : values()) {
                if (type.apiName.equals(apiName)) {
                    types.add(type);
                }
            }
            return types;
        }
    }

    /** The whole file: "modules" (module name, then workflow type, to a configuration) and the edition limits. */
    public static final JSONObject CONF;

    static {
        // A missing resource gives a null stream, which fails on read and lands in the catch. The
        // rethrown exception fails class initialisation, so no use of WorkFlowConfig works without
        // the file.
        try (InputStream in = WorkFlowConfig.class.getResourceAsStream("/conf/workflow.json")) {
            CONF = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read conf/workflow.json", e);
        }
    }

    protected final JSONObject definition;

    protected WorkFlowConfig(JSONObject definition) {
        this.definition = definition;
    }

    /** The configuration of the module's workflows of the type, if the module has one. */
    public static Optional<WorkFlowConfig> getWorkflowConf(String module, WorkFlowType type) {
        // A null module or type short-circuits to empty without touching CONF. A file without
        // "modules" throws JSONException here.
        JSONObject types = module == null || type == null ? null : CONF.getJSONObject("modules").optJSONObject(module);
        JSONObject definition = types == null ? null : types.optJSONObject(type.value);
        // Every definition found is wrapped as a RuleConfig, so callers may cast the result to
        // reach the rule readers.
        return definition == null ? Optional.empty() : Optional.of(new RuleConfig(definition));
    }

    @SuppressWarnings("unchecked")
    public Class<WorkFlow> getWorkFlowCriteriaValidatorClass() throws ClassNotFoundException {
        // Class.forName loads and initialises the named class. A missing criteria_validator key
        // throws JSONException, and an unknown class name throws ClassNotFoundException.
        return (Class<WorkFlow>) Class.forName(definition.getString("criteria_validator"));
    }

    /** The entity of the rules of the module and type, which sub rules are made through. */
    public Entity getRuleEntity() {
        return Entity.getByName(definition.getString("rule_entity"));
    }
}
