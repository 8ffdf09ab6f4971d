/*
 * Static entry points of workflow rule handling. Module names and ids are looked up in
 * ModuleDefinition. getWorkFlowMetaDetailsObject and getWFRuleTransientObjFromAPIRequest create
 * the per-request objects once and cache them as transient values of the APIRequest, so every
 * later step of the same request shares them. Configuration and edition checks read WorkFlowConfig
 * and its CONF. Rule listings and sub-rule deletes go through SDPAPIUtil, against the rule entity
 * the configuration names.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Workflow rules: modules by id and name, each request's workflow state, the configuration of a
 * module's workflows, and the queries and deletes of rules.
 */
public class WorkFlowRuleUtil {

    private static final String MODULE_TABLE = "ModuleDefinition";

    private WorkFlowRuleUtil() {
    }

    public static String getModuleName(Long moduleId) throws Exception {
        DataObject dob = DataAccessUtil.getInstance().get(MODULE_TABLE, new Criteria(Column.getColumn(MODULE_TABLE, "MODULEID"), moduleId, Criteria.EQUAL));
        return (String) dob.getFirstValue(MODULE_TABLE, "NAME");
    }

    /** The module's id, or null when there is no module of the name. */
    public static Long getModuleId(String moduleName) throws Exception {
        // A null name short-circuits, so no query is made with a null criteria value.
        if (moduleName == null) {
            return null;
        }
        DataObject dob = DataAccessUtil.getInstance().get(MODULE_TABLE, new Criteria(Column.getColumn(MODULE_TABLE, "NAME"), moduleName, Criteria.EQUAL));
        return (Long) dob.getFirstValue(MODULE_TABLE, "MODULEID");
    }

    /**
     * The request's workflow meta details, made on first use from its entity (the defaults of its module
     * and rule_type, or type, fields) and the extended module its input names.
     */
    public static WorkFlowMetaDetails getWorkFlowMetaDetailsObject(APIRequest request) {
        if (request == null) {
            return null;
        }
        // The cache ties the object to this request, so a later change to the request's input does
        // not rebuild it.
        WorkFlowMetaDetails details = (WorkFlowMetaDetails) request.getTransientValue("workflow_meta_details");
        if (details == null) {
            Field module = request.entity.getFieldByName("module");
            // rule_type wins when the entity has both fields. An entity with neither gives a null
            // type and so an empty configuration.
            Field type = request.entity.getFieldByName("rule_type") != null ? request.entity.getFieldByName("rule_type") : request.entity.getFieldByName("type");
            JSONObject input = request.inputData == null ? null : request.inputData.getInputJSON();
            try {
                // The module and type come from the fields' default values, not from the input.
                // Only extended_module is read from the input, and a missing one gives null.
                details = new WorkFlowMetaDetails(module == null ? null : module.getDefaultValue(),
                        input == null ? null : input.optString("extended_module", null), type == null ? null : type.getDefaultValue());
            } catch (Exception e) {
                // The checked failure of the module lookups is rethrown unchecked, with the
                // entity's name.
                throw new IllegalStateException("Cannot read the modules of " + request.entity.getName(), e);
            }
            request.setTransientValue("workflow_meta_details", details);
        }
        return details;
    }

    /** The request's rule state, made on first use; null without a request. */
    public static WFRuleTransientObject getWFRuleTransientObjFromAPIRequest(APIRequest request) {
        if (request == null) {
            return null;
        }
        WFRuleTransientObject ruleTrans = (WFRuleTransientObject) request.getTransientValue("workflow_rule");
        if (ruleTrans == null) {
            // Built from the request as it is now; the record it reads stays fixed from then on.
            ruleTrans = new WFRuleTransientObject(request);
            request.setTransientValue("workflow_rule", ruleTrans);
        }
        return ruleTrans;
    }

    public static boolean isActionField(String apiName) {
        // A name is an action field exactly when some ActionType has it as its API name: for
        // example, "sub_rules" is one and "name" is not.
        return !WorkFlowConfig.ActionType.getValuesForAPIName(apiName).isEmpty();
    }

    /** Whether the edition offers the action: the MSP and SCP editions lack those the configuration names. */
    public static boolean isActionTypeApplicableForLicense(WorkFlowConfig.ActionType type) {
        // Outside the MSP and SCP editions every action applies, and the configuration is not
        // read.
        if (!ServiceDeskUtil.isMSPOrSCP()) {
            return true;
        }
        for (Object name : WorkFlowConfig.CONF.getJSONArray("actions_not_in_msp_or_scp")) {
            // Example: if actions_not_in_msp_or_scp lists "custom_function", then in those
            // editions CUSTOM_FUNCTION gives false and FIELD_UPDATE gives true.
            if (WorkFlowConfig.ActionType.getValuesForAPIName(name.toString()).contains(type)) {
                return false;
            }
        }
        return true;
    }

    public static Optional<WorkFlowConfig> getWorkFlowConfig(String moduleName, String workFlowType) {
        // An unknown type string maps to null, which getWorkflowConf turns into an empty result.
        return WorkFlowConfig.getWorkflowConf(moduleName, WorkFlowConfig.WorkFlowType.getValueForString(workFlowType));
    }

    /** The sub rules the actions run. */
    public static ArrayList<Long> getSubRuleIDsToDelete(JSONArray actions) {
        ArrayList<Long> ids = new ArrayList<>();
        for (int i = 0; i < actions.length(); i++) {
            // Each element must be a JSON object. Actions without sub_rules are skipped, so an
            // array of field updates alone gives an empty list.
            Long id = EntityBeanObject.toLong(actions.getJSONObject(i).opt("sub_rules"));
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The rule util of the module; empty when there is no such module. */
    public static Optional<WorkFlowRuleUtil> getInstance(String moduleName) throws Exception {
        // The instance holds no state; a new one is made per call, and only after the module is
        // found.
        return getModuleId(moduleName) == null ? Optional.empty() : Optional.of(new WorkFlowRuleUtil());
    }

    /** Deletes the sub rules with their actions, in the running transaction. */
    public void deleteSubRules(ArrayList<Long> subRuleIds) throws Exception {
        // The ids go as one array to the bulk delete of wfactionsubrule.
        APIRequest request = SDPAPIUtil.invokeBulkDelete("wfactionsubrule", subRuleIds.toArray(new Long[0]), null, null, true, true, true, null, false);
        if (!SDPAPIUtil.isAPICallSuccessfull(request)) {
            // Any unsuccessful delete is thrown to the caller as SDPAPIException 4004.
            throw new SDPAPIException(4004);
        }
    }

    /**
     * The rules of the module and rule type whose actions run the rule as a sub rule, paged as the
     * list_info asks.
     */
    public static ListResponse getAssociatedWorkflows(Long ruleId, String module, String ruleType, ListInfo listInfo) throws Exception {
        Optional<WorkFlowConfig> conf = getWorkFlowConfig(module, ruleType);
        if (!conf.isPresent()) {
            // Without a configuration, the error names list_info.search_criteria as the field at
            // fault.
            throw new SDPAPIException(4001, "list_info.search_criteria");
        }
        // The list info is copied through its text, so the caller's object stays unchanged. Any
        // search criteria it held is replaced by the condition that actions.sub_rules is the rule
        // id.
        JSONObject info = new JSONObject(listInfo.getListInfo().toString())
                .put("search_criteria", new JSONObject().put("field", "actions.sub_rules").put("condition", "is").put("value", ruleId));
        // The listing runs on the configuration's rule entity, and its response is cast to
        // ListResponse.
        return (ListResponse) SDPAPIUtil.invokeListAPICall(conf.get().getRuleEntity().getName(), info, null, null, false, true).er;
    }

    /** The new order of each rule of the organize input, by rule id. */
    public static HashMap<Long, Long> getIdAndOrderMap(JSONArray rules) {
        HashMap<Long, Long> map = new HashMap<>();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            // A repeated id keeps the order of its last entry; both the id and the order go
            // through EntityBeanObject.toLong.
            map.put(EntityBeanObject.toLong(rule.opt("id")), EntityBeanObject.toLong(rule.opt("order")));
        }
        return map;
    }

    /** The query of the entity's rules in its scope, those of the ids when given. */
    public static SelectQuery getSelectQueryForEntity(Entity entity, Long[] ids) throws Exception {
        // The entity's handler must be a DefaultEntityHandler, or the cast throws. Its scope goes
        // into the query before the id filter is added.
        SelectQuery query = JSONDOConverter.getSelectQuery(entity);
        ((DefaultEntityHandler) entity.getHandlerInstance()).applyEntityScope(query);
        if (ids != null) {
            // The ids filter the entity's identifier column with IN, merged with the scope
            // criteria already on the query.
            query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(),
                    new Criteria(Column.getColumn(entity.getTableName(), entity.getIdentifierField().getColumnName()), ids, Criteria.IN)));
        }
        return query;
    }

    /** Whether the entity holds life-cycle rules, whose lookups take any value. */
    public static boolean isLifeCycleRuleEntity(Entity entity) {
        // Reads lifecycle_rule from the entity definition; an absent key means false.
        return entity.getDefinition().optBoolean("lifecycle_rule");
    }
}
