package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.WorkFlowCriteriaValidator;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler bound to one workflow rule Entity, passed in at construction and held in the inherited
 * entity field; most filters below derive their module id and rule type from the default values of
 * that entity's fields rather than from request input.
 */
public class WFRuleHandler extends AdminEntityHandler {

	public WFRuleHandler(Entity entity) {
		super(entity);
	}

	private static Logger logger = Logger.getLogger(WFRuleHandler.class.getName());


	/**
	 * Overriding for finding the metaDetails for Workflows
	 * @param ebo EntityBeanObject
	 * @return {@link Entity}
	 */
	@Override
	public Entity getRefferedEntity(EntityBeanObject ebo) {
		//Returns the entity corresponding to the rule module or extended module
		String moduleName=null;
		// The extended module takes precedence over the rule module; for either one, a "name" key
		// is used as is, otherwise the numeric "id" is turned into a name through
		// WorkFlowRuleUtil.getModuleName. For example, an extended module of {"id": 5} without a
		// name resolves through getModuleName(5). If that lookup gives null, moduleName stays null
		// and is passed to Entity.getByName unchanged.
		try{
			if(ebo!=null ) {
				WFRuleBean wfRuleBean=(WFRuleBean) ebo;
				
				JSONObject extendedModule=wfRuleBean.getExtendedModule();
				if(extendedModule != null) {
					String extendedModuleName = extendedModule.has("name") ? extendedModule.getString("name") : WorkFlowRuleUtil.getModuleName(extendedModule.getLong("id"));
					if(extendedModuleName != null) {
						moduleName = extendedModuleName;
					}
				}
				else {
					moduleName = wfRuleBean.getRuleModule().has("name") ? wfRuleBean.getRuleModule().getString("name") : WorkFlowRuleUtil.getModuleName(wfRuleBean.getRuleModule().getLong("id"));
				}
					// Any exception in this block, such as a bean that is not a WFRuleBean or a
					// module object with neither name nor id, is printed and swallowed, so the
					// caller gets this handler's own entity instead of an error.
					return Entity.getByName(moduleName);
				}					
		}catch(Exception e){
			e.printStackTrace();
		}
		return this.entity;
		
	}

	/**
	 * Authorization is skipped for system user API calls or when the request policy skips it.
	 */
	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiReq) throws Exception {
		boolean auth = false;
		// Either flag alone grants access; the base role check runs only when neither holds.
		if(apiReq.requestPolicy.skipAuthorization || ServiceDeskUtil.getInstance().isSystemUserInAPI()){
			auth = true;
		}else{
			auth = super.isAuthorized(authInfo, definedRoles, bean, apiReq);
		}
		return auth;
	}
	
	/**
	 * Returns the metainfo of the workflow entity
	 */
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiReq) throws Exception {
		JSONObject metaInfo = null;
		try {
			
		// The meta details object belongs to the current request, so the module_type stored on it
		// here is later read by getInputDataForGroupMetaHREF and by the sub_rules case of
		// getInputDataForEntityMeta during reConstructWorkFlowMetaInfo.
		WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiReq);
		// Without a rule config the base metadata is returned untouched; only workflow types with
		// a config get the field rewriting below.
		if(metaDetails.getRuleConfigObj() != null && metaDetails.getRuleConfigObj().isPresent()) {
			RuleConfig ruleConf = (RuleConfig) metaDetails.getRuleConfigObj().get();
			if(apiReq.inputData != null && apiReq.inputData.getInputJSON()!= null) {
				if(apiReq.inputData.getInputJSON().has("module_type")) {
					String moduleType = apiReq.inputData.getInputJSON().getString("module_type");
					metaDetails.setModuleType(moduleType);
				}
			}
			metaInfo = super.getMetaInfoFor(apiReq);
			reConstructWorkFlowMetaInfo(apiReq, metaInfo,ruleConf);
		}else {
			metaInfo = super.getMetaInfoFor(apiReq);
		}
		}catch(SDPAPIException sd) {
			// When a prepared response already sits on the transient object, the error is turned
			// into that response on the request. The return value is then null if the failure
			// happened before the base metadata was built, or the partly rewritten object if it
			// happened during reconstruction.
			WFRuleTransientObject ruleTrans = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(apiReq);
			if(ruleTrans.getResponse() == null) {
			throw sd;
			}
			apiReq.setResult(new APIResult(ruleTrans.getResponse()));
		}
		return metaInfo;
	}
	
	/**
	 * Modifies the metaInfo based on the supported actions and criteria fields in the entity to re construct the metaInfo according to the respective module and type
	 * @param apiReq APIRequest
	 * @param metaInfoObj JSONObject
	 * @param ruleConf RuleConfig
	 * @throws Exception
	 */
	protected void reConstructWorkFlowMetaInfo(APIRequest apiReq,JSONObject metaInfoObj, RuleConfig ruleConf) throws Exception {	
		// Each step edits the "fields" map of the same metadata object in place; the custom
		// function step may delete its field entirely.
		Field eventField = EntityFields.getRelationshipField(entity,Entity.getByName("wfevent"));	
		if(eventField != null) {
			modifyEventsMeta(apiReq,metaInfoObj, eventField, ruleConf);
		}
		
		Field groupField = entity.getFieldByName("group");
		if(groupField != null) {
			modifyGroupsMeta(apiReq,metaInfoObj, groupField, ruleConf);
		}
		
		Field criteriaCFField = entity.getFieldByName("criteria_custom_function");
		if(criteriaCFField != null) {
			modifyCriteriaCFMeta(apiReq,metaInfoObj, criteriaCFField, ruleConf);	
		}
		
		// Every field of CRITERIA type gets the same rewrite, each storing its criteria meta
		// details on the shared request object.
		List<Field> criteriafields = EntityFields.getFieldsByType(entity, FieldType.CRITERIA);
		
		for(Field field : criteriafields) {
			modifyCriteriaMeta(apiReq, metaInfoObj, field, ruleConf);
		}
		
		// Unlike the fields above, actions has no presence check here; modifyActionsMeta reads its
		// name at once, so the entity has to declare an actions field.
		Field actionField = entity.getFieldByName("actions");			
		modifyActionsMeta(apiReq,metaInfoObj, actionField, ruleConf);
	}
	
	/**
	 * Modifies the metaInfo of workflow event to filter out the workflow events based on the modules and extended modules.
	 * @param apiReq APIRequest
	 * @param metaInfoObj JSONObject
	 * @param eventField Field
	 * @param ruleConf RuleConfig
	 */
	protected void modifyEventsMeta(APIRequest apiReq, JSONObject metaInfoObj, Field eventField, RuleConfig ruleConf) {
		WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiReq);
		// Only runs when the request has an extended module; the event list is then narrowed by
		// appending ?input_data={"extended_module":"<name>"} to the existing href. The separator
		// is always "?", so the incoming href is expected to carry no query string of its own.
		JSONObject eventMeta = metaInfoObj.getJSONObject("fields").optJSONObject(eventField.getName());
    	if(eventMeta != null && eventMeta.has("href") && metaDetails.getExtendedModuleName()!= null) {
    		String href = eventMeta.getString("href");
    		JSONObject input_data = new JSONObject().put("extended_module", metaDetails.getExtendedModuleName());
    		if(input_data != null) {
    			href = href + "?input_data="+input_data.toString();
    			eventMeta.put("href", href);
    		}
    	}			
	}
	
	/**
	 * Modifies the meta info of the groups field to filter the group's based on the modules, extended modules and module types
	 * @param apiReq APIRequest
	 * @param metaInfoObj JSONObject
	 * @param groupField Field
	 * @param ruleConf RuleConfig
	 */
	protected void modifyGroupsMeta(APIRequest apiReq, JSONObject metaInfoObj, Field groupField, RuleConfig ruleConf) throws Exception {
			// A null filter from getInputDataForGroupMetaHREF, meaning neither module type nor
			// extended module applies, leaves the group href as it was.
			JSONObject groupMeta = metaInfoObj.getJSONObject("fields").optJSONObject(groupField.getName());
			if(groupMeta != null && groupMeta.has("href")) {
				String href = groupMeta.getString("href");
				JSONObject input_data=getInputDataForGroupMetaHREF(apiReq, groupMeta, groupField,ruleConf);
				if(input_data != null) {
					href = href + "?input_data="+input_data.toString();
					groupMeta.put("href", href);
				}
			}		
	}
	
	/**
	 * Filters the workflow group's fetch based on the modules, extended modules and the module type
	 * @param apiReq APIRequest
	 * @param groupMeta JSONObject
	 * @param groupField Field
	 * @param ruleConf RuleConfig
	 * @return
	 * @throws Exception
	 */
	protected JSONObject getInputDataForGroupMetaHREF(APIRequest apiReq,JSONObject groupMeta,Field groupField, RuleConfig ruleConf) throws Exception {
		WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiReq);
		JSONObject input_data=null;

		// Collects up to two "eq" conditions joined with "and". For example, module type "x" plus
		// an extended module with id 7 on a config that filters by extended entities yields
		// list_info.search_criteria [{module_type eq "x"}, {extended_module eq 7}]. The extended
		// module object must carry a numeric "id", because getLong throws otherwise.
		JSONArray critArr= new JSONArray();
		//conditional criteria for groups
		if(metaDetails.getModuleType() != null) {
			JSONObject search_criteria = new JSONObject();
			search_criteria.put("field", "module_type");
			search_criteria.put("condition", "eq");
			search_criteria.put("value", metaDetails.getModuleType());
			search_criteria.put("logical_operator", "and");
			critArr.put(search_criteria);
		}
			
		if(ruleConf.filterByExtendedEntities() && metaDetails.getExtendedModule()!= null) {
			JSONObject search_criteria = new JSONObject();
			search_criteria.put("field", "extended_module");
			search_criteria.put("condition", "eq");
			search_criteria.put("value", metaDetails.getExtendedModule().getLong("id"));
			search_criteria.put("logical_operator", "and");
			critArr.put(search_criteria);
		}
			
			// An empty condition list gives null rather than an empty list_info, which tells
			// modifyGroupsMeta to keep the plain href.
			if(critArr.length() > 0) {
				input_data = new JSONObject();
				input_data.put("list_info", new JSONObject().put("search_criteria", critArr));
			}
			 
		return input_data;
	}
	
	/**
	 * Modifies the meta info of the custom function  which gets used by 'criteria_custom_function'. The custom functions that match the module of the workflow are alone filtered. 
	 * @param apiReq APIRequest
	 * @param metaInfoObj JSONObject
	 * @param criteriaCFField Field
	 * @param ruleConf RuleConfig
	 */
	protected void modifyCriteriaCFMeta(APIRequest apiReq, JSONObject metaInfoObj, Field criteriaCFField, RuleConfig ruleConf) throws Exception {
		//To remove the field from meta if it's not required
		if(!ruleConf.getSupportedCriteriaTypes().contains(WorkFlowConfig.CriteriaType.CRITERIA_CUSTOM_FUNCTION)){
			metaInfoObj.getJSONObject("fields").remove(criteriaCFField.getName());
			return;
		}
		// Reached only when the config supports custom function criteria; the field was removed
		// above otherwise.
		JSONObject criteriaCFMeta = metaInfoObj.getJSONObject("fields").optJSONObject(criteriaCFField.getName());
		
		if(apiReq != null && criteriaCFMeta != null) {
			// The href points at the entity referenced by this field and carries the
			// custom_function filter (same module, function_type "customaction", is_active true).
			// It is stored under the key "criteria_custom_function" and then read back from the
			// meta details, so the URL format is decided by WorkFlowMetaDetails.
			Entity custom_func_entity = criteriaCFField.getRefEntity();
			JSONObject inputData = getInputDataForEntityMeta(apiReq, criteriaCFField, "custom_function", WorkFlowConfig.ActionType.CUSTOM_FUNCTION);
			WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiReq);
			metaDetails.setCriteriaMetaDetails("criteria_custom_function", null, custom_func_entity.getPath(), inputData);
			criteriaCFMeta.put("href", metaDetails.getMetaDetailsForKey("criteria_custom_function").getMetaInfoURL());
		}	
	}	
	

	/**
	 * Modification of the meta information for filtering the workflow criteria field of the workflow rules.
	 * @param apiReq APIRequest
	 * @param metaInfoObj JSONObject
	 * @param criteriaField Field
	 * @param ruleConf RuleConfig
	 */
	protected void modifyCriteriaMeta(APIRequest apiReq,JSONObject metaInfoObj, Field criteriaField, RuleConfig ruleConf) throws Exception {
		JSONObject criteriaMeta = metaInfoObj.getJSONObject("fields").optJSONObject(criteriaField.getName());
		
		if(apiReq != null && criteriaMeta != null) {
			WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiReq);			
			// The filter becomes {"for": "<entity name>.criteria"}; for an entity named "r" that
			// is "r.criteria".
			JSONObject inputData = getInputDataForEntityMeta(apiReq, criteriaField, "criteria", null);
			Entity criteriaRefEntity;
			// Criteria are offered against the extended module's entity when the rule has one,
			// otherwise against the rule module's entity.
			if(metaDetails.getExtendedModule() != null) {
				criteriaRefEntity = Entity.getByName(metaDetails.getExtendedModuleName());
			}
			else {
				criteriaRefEntity = Entity.getByName(metaDetails.getModuleName());
			}
			metaDetails.setCriteriaMetaDetails(criteriaRefEntity, inputData);
			String url=metaDetails.getCriteriaMetaDetails().getMetaInfoURL();
			criteriaMeta.put("href", url); 
			// allow_empty is true only when the rule config lists the EMPTY_CRITERIA type.
			criteriaMeta.put("allow_empty",ruleConf.getSupportedCriteriaTypes().contains(WorkFlowConfig.CriteriaType.EMPTY_CRITERIA));
		}
	}

	/**
	 * For modifying some of the meta parameters like 'for' in the href, to get the appropriate values from the meta tables.
	 * @param apiReq APIRequest
	 * @param field Field
	 * @param forMeta String
	 * @param type ActionType
	 * @return
	 * @throws Exception
	 */
	public JSONObject getInputDataForEntityMeta(APIRequest apiReq, Field field,String forMeta, WorkFlowConfig.ActionType type) throws Exception {
		// The branch is picked by forMeta alone; the type argument is not read. Any key not
		// listed, including null, returns null, which modifyActionsMeta treats as "no lookup" and
		// answers by dropping the href.
		JSONObject metaInfoInput = null;
		WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiReq);
		if(forMeta != null) {
			switch(forMeta) {
			case "criteria":
			case "field_update":
				metaInfoInput = new JSONObject();
				// Both keys produce {"for": "<entity name>.<key>"}, e.g. "r.field_update" for an
				// entity named "r".
				metaInfoInput.put("for", entity.getName()+"."+forMeta);
				break;
				
			case "custom_function":
				metaInfoInput = new JSONObject();
				JSONArray critArr= new JSONArray();
				// The module condition is added only when meta details exist; the two conditions
				// below are always present, so the list is never empty.
				if(metaDetails != null) {
					JSONObject search_criteria = new JSONObject();
					search_criteria.put("field", "module");
					search_criteria.put("condition", "eq");
					search_criteria.put("value", metaDetails.getModuleName());
					search_criteria.put("logical_operator", "and");
					critArr.put(search_criteria);
				}
				//conditional criteria for custom functions
				JSONObject search_criteria = new JSONObject();
				search_criteria.put("field", "function_type");
				search_criteria.put("condition", "eq");
				search_criteria.put("value", "customaction");
				search_criteria.put("logical_operator", "and");
				critArr.put(search_criteria);
					
				//Get only active custom functions for use
				search_criteria = new JSONObject();
				search_criteria.put("field", "is_active");
				search_criteria.put("condition", "eq");
				search_criteria.put("value", true);
				search_criteria.put("logical_operator", "and");
				critArr.put(search_criteria);
					
				metaInfoInput.put("list_info", new JSONObject().put("search_criteria", critArr));
				break;
				
			case "sub_rules":
				metaInfoInput = new JSONObject();
				// metaDetails is used here without a null check. If getModuleType() is null,
				// org.json's put removes the key, leaving an empty but non-null object.
				metaInfoInput.put("for", metaDetails.getModuleType());
				break;
				
			}
		}
		
		return metaInfoInput;
	}
	
	/**
	 * Filters the 'actions' field in the rules to contain only the basic actions that are configured in the particular workflow type and hides the advanced actions based on the configuration.
	 * @param apiReq APIRequest
	 * @param metaInfoObj JSONObject
	 * @param actionField Field
	 * @param ruleConf RuleConfig
	 */
	protected void modifyActionsMeta(APIRequest apiReq, JSONObject metaInfoObj, Field actionField, RuleConfig ruleConf) throws Exception {
		// Actions without metadata are left alone; otherwise the field's own href is dropped so
		// that only the nested per-action fields keep or receive hrefs.
		JSONObject actionsMeta = metaInfoObj.getJSONObject("fields").optJSONObject(actionField.getName());
		if(actionsMeta == null) {
			return;
		}
		if(actionsMeta.has("href"))
		{
			actionsMeta.remove("href");
		}
		if(actionsMeta.has("fields")) {
			JSONObject fields  = actionsMeta.getJSONObject("fields");
			WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiReq);
			// Only keys that WorkFlowRuleUtil.isActionField accepts are touched; other nested
			// fields pass through unchanged.
			Iterator itr = fields.keys();
			while(itr.hasNext()) {
				String key = (String) itr.next();
				if(WorkFlowRuleUtil.isActionField(key)) {
					JSONObject fieldObj = fields.getJSONObject(key);
					// One API name may map to several action types. Each type that is both
					// supported by the config and allowed by the license is processed in list
					// order, so a later type overwrites the href or lookup settings written by an
					// earlier one on the same fieldObj.
					ArrayList<WorkFlowConfig.ActionType> list = WorkFlowConfig.ActionType.getValuesForAPIName(key);
					for(int i=0;i<list.size();i++) {
						if(ruleConf.getSupportedActions().contains(list.get(i)) && WorkFlowRuleUtil.isActionTypeApplicableForLicense(list.get(i))) {
							// The action field itself is passed here; the filter depends only on
							// the key.
							JSONObject inputData = getInputDataForEntityMeta(apiReq, actionField, key, list.get(i));
							if(inputData != null) {
								if(WorkFlowConfig.ActionType.CUSTOM_FUNCTION == list.get(i)) {
									// Custom function lookups target the entity referenced by the
									// custom_function field of the entity that the actions field
									// points to.
									Entity custom_func_entity = actionField.getRefEntity().getFieldByName("custom_function").getRefEntity();
									metaDetails.addActionMetaDetails(list.get(i),custom_func_entity.getPath(), inputData);
								}
								else if(WorkFlowConfig.ActionType.SUB_RULES == list.get(i)) {
									// Sub-rule lookups default to the wfactionsubrule entity,
									// replaced by the rule entity of the workflow config for this
									// module and workflow type when one exists. The field is also
									// retyped as a lookup whose sub_type comes from the config's
									// supported sub actions.
									Optional<WorkFlowConfig> wfConf=WorkFlowRuleUtil.getWorkFlowConfig(metaDetails.getModuleName() , metaDetails.getWorkFlowType());
									 Entity subRuleEntity= Entity.getByName("wfactionsubrule");
									 if(wfConf.isPresent()) {
										  subRuleEntity=wfConf.get().getRuleEntity(); 
									 }
									metaDetails.addActionMetaDetails(list.get(i), subRuleEntity, inputData);
									fieldObj.put("type", "lookup");									
									fieldObj.put("sub_type", ruleConf.getSupportedSubActions().get(list.get(i)));
								}
								//For modifying field_update in conditional actions to get module entity
								else if(WorkFlowConfig.ActionType.FIELD_UPDATE == list.get(i)) {
									// Field updates target the extended module's entity only when
									// that name resolves to an entity; otherwise they fall back to
									// the rule module's entity.
									if(metaDetails.getExtendedModule() != null && Entity.getByName(metaDetails.getExtendedModuleName()) != null) {
										metaDetails.addActionMetaDetails(list.get(i), Entity.getByName(metaDetails.getExtendedModuleName()), inputData);
									}
									else {
										metaDetails.addActionMetaDetails(list.get(i), Entity.getByName(metaDetails.getModuleName()), inputData);
									}
								}
								else {
								metaDetails.addActionMetaDetails(list.get(i), Entity.getByName(metaDetails.getModuleName()), inputData);
								}
								// The href is read back from the action meta details map under the
								// same action type that was just registered.
								String url=metaDetails.getActionMetaDetails().get(list.get(i)).getMetaInfoURL();							
								fieldObj.put("href", url);
							}
							else {
								// Without a filter, a sub_rules field is still retyped as a
								// lookup, but no href is kept for any type.
								if(WorkFlowConfig.ActionType.SUB_RULES == list.get(i)) {
									fieldObj.put("type", "lookup");									
									fieldObj.put("sub_type", ruleConf.getSupportedSubActions().get(list.get(i)));
								}
								
								fieldObj.remove("href");
							}
						}						
					}
				}
			}
		}
	}
	
	/**
	 * Handler for fetching the next order id for adding the new rules.
	 * @param inputBean
	 * @return
	 * @throws Exception
	 */
	public Long getNextRuleOrderID(WFRuleBean inputBean) throws Exception {
		// A null bean returns null. Sub rules take their order from the request's transient
		// object, with no query. Any other rule gets MAX(order) + 1 among rules sharing its module
		// id, is_subrule flag and rule type, plus its module type and group when those are set.
		// For example, an existing maximum of 4 gives 5, and no matching rule gives 1.
		Long orderId=null;
		if(inputBean != null) {
			if(inputBean.isSubRule()) {
				WFRuleTransientObject wfRuleTransientObject = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(APIContext.getAPIRequest()); 
				return wfRuleTransientObject.getSubRuleOrderID();
			}
			
			Long moduleId = inputBean.getRuleModule().getLong("id");
			Long groupId = null;
			// An absent or JSON-null group adds no group condition, so the maximum then spans
			// every group of that module and type.
			if(inputBean.getRuleGroup() != null && !JSONObject.NULL.equals(inputBean.getRuleGroup())) {
				groupId=inputBean.getRuleGroup().getLong("id");
			}
			
			Field orderField = EntityFields.getFieldByName(entity, "order");
			Field moduleTypeField = EntityFields.getFieldByName(entity, "module_type");
			Field moduleField = EntityFields.getFieldByName(entity, "module");
			Field ruleTypeField = EntityFields.getFieldByName(entity, "rule_type");
			Field groupField = EntityFields.getFieldByName(entity, "group");
			Field isSubRuleField = EntityFields.getFieldByName(entity, "is_subrule");
			// No joins are added, so the order, module, rule_type, module_type, group and
			// is_subrule columns must all live in the identifier field's table.
			SelectQueryImpl sqi = new SelectQueryImpl(new Table(entity.getIdentifierField().getTableName()));
			sqi.addSelectColumn(Column.getColumn(orderField.getTableName(), orderField.getColumnName()).maximum());
			Criteria ruleCriteria = new Criteria(Column.getColumn(moduleField.getTableName(), moduleField.getColumnName()),moduleId, Criteria.EQUAL, false);
			
			ruleCriteria=ruleCriteria.and(new Criteria(Column.getColumn(isSubRuleField.getTableName(), isSubRuleField.getColumnName()),inputBean.getIsSubRule(), Criteria.EQUAL, false));
			ruleCriteria=ruleCriteria.and(new Criteria(Column.getColumn(ruleTypeField.getTableName(), ruleTypeField.getColumnName()),inputBean.getRuleType(), Criteria.EQUAL, false));
			if(inputBean.getModuleType() != null) {
				ruleCriteria=ruleCriteria.and(new Criteria(Column.getColumn(moduleTypeField.getTableName(), moduleTypeField.getColumnName()),inputBean.getModuleType(), Criteria.EQUAL, false));
			}
			if(groupId != null) {
				ruleCriteria = ruleCriteria.and(new Criteria(Column.getColumn(groupField.getTableName(), groupField.getColumnName()),groupId, Criteria.EQUAL, false));
			}
			
			sqi.setCriteria(ruleCriteria);
			
			CVTableModelImpl tableModel=(CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sqi);
			// The aggregate returns a single cell, which is null when no row matched; that case
			// starts numbering at 1.
			if(tableModel.getValueAt(0, 0) != null)
			{
				orderId=Long.parseLong(tableModel.getValueAt(0, 0).toString())+1;
			}
			else {
				orderId= new Long(1);
			}
		}
		
	return orderId;
	}
	
	/**
	 * Deletes the actions of the rule, and its sub rules if any, during the rule deletion operation
	 * @param entityDO Dataobject
	 * @param apiReq APIRequest
	 * @param entityJSON EntityBeanObject
	 */
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiReq, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		// Rules without action ids skip straight to the base delete. Otherwise the mapped WFAction
		// rows are removed first, and for a top-level rule the sub rules named by its actions are
		// then deleted through the module's WorkFlowRuleUtil instance.
		if(entityJSON != null) {
			WFRuleBean rule = (WFRuleBean) entityJSON;
			if(!rule.getActionIds().isEmpty()) {
				ArrayList<Long> subRuleIdsToBeDeleted=null;
				if(!rule.isSubRule()) {
				 // Sub-rule ids come from the bean's action JSON, not from the database, and are
				 // collected only for top-level rules, so deleting a sub rule never cascades
				 // further.
				 subRuleIdsToBeDeleted= WorkFlowRuleUtil.getSubRuleIDsToDelete(rule.getActions());
				}
				Criteria actionCrit= new Criteria(Column.getColumn("WFAction", "ACTIONID"), rule.getActionIds().toArray(),Criteria.IN);
				ResourcesUtil.getInstance().delete(actionCrit);
				if(subRuleIdsToBeDeleted!=null && subRuleIdsToBeDeleted.size()>0 ) {
					// This needs the rule module JSON to carry a "name" and a WorkFlowRuleUtil
					// instance to exist for it; getString and Optional.get throw otherwise.
					WorkFlowRuleUtil.getInstance(rule.getRuleModule().getString("name")).get().deleteSubRules(subRuleIdsToBeDeleted);
				}
			}
		}
		super.handleDelete(entityDO, apiReq, entityJSON);
	}

	/**
	 * Handle the case for organize and get_associated_workflows operations
	 * @param apiRequest
	 * @return
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		// Only "organize" and "get_associated_workflows" are handled here; a null or other
		// convenience name goes to the base handler.
		String convenienceOperationName = apiRequest.convenienceOperationName;
		if(convenienceOperationName != null){
			switch(convenienceOperationName) {
				case "organize":
					return organizeRulesInGroup(apiRequest);
                                case "get_associated_workflows":
                                        return getAssociatedWorkFlows(apiRequest);
			}
		}
		return super.handleOperation(apiRequest);
	}
        
        /**
	 * Handler method for 'get_associated_workflows' convenience operation
	 * @param apiReq APIRequest
	 * @return APIResult
	 */
	protected APIResult getAssociatedWorkFlows(APIRequest apiReq) throws Exception {
		// The request needs an entity id, a list_info and a search criteria, each missing piece
		// raising its own error code. Both module and rule_type must then be found in
		// search_criteria, given either as an array of condition objects or as a single object.
		InputData inputData = apiReq.inputData;
		Long ruleID = inputData.getEntityId();
		
		if(ruleID == null){
			throw new SDPAPIException(4001);
		}
		
		ListInfo listInfo = inputData.getListInfo();
		
		if(listInfo == null){
			throw new SDPAPIException(4012, "list_info");
		}
		if(listInfo.getSearchRule() == null){
			throw new SDPAPIException(4012, "list_info.search_criteria");
		}
		String module = null;
		String rule_type = null;
                JSONObject listInfoJSON = listInfo.getListInfo();
                try {
		    // For example, [{"field":"module","value":"x"},{"field":"rule_type","value":"y"}]
		    // yields module "x" and rule_type "y". A single object names only one field, so that
		    // shape always leaves one of the two null and ends in error 4001.
		    Object searchObj = listInfoJSON.get("search_criteria"); // No i18n
		    if (searchObj instanceof JSONArray) {
		        for (int i = 0; i < ((JSONArray) searchObj).length(); i++) {
		            JSONObject search = ((JSONArray) searchObj).optJSONObject(i);
		            String fieldName = search.optString("field"); // No i18n
		            if ("module".equals(fieldName) && search.get("value") != null) { // No i18n
		                module = search.getString("value");
		            }
		            if ("rule_type".equals(fieldName) && search.get("value") != null) { // No i18n
		                rule_type = search.getString("value");
		            }
		        }
		    } else if (searchObj instanceof JSONObject) {
		        JSONObject searchJSON = (JSONObject) searchObj;
		        String fieldName = searchJSON.optString("field"); // No i18n
		        if ("module".equals(fieldName) && searchJSON.get("value") != null) { // No i18n
		            module = searchJSON.getString("value");
		        }
		        if ("rule_type".equals(fieldName) && searchJSON.get("value") != null) { // No i18n
		            rule_type = searchJSON.getString("value");
		        }
		    }   
                }catch (Exception e) {
                    e.printStackTrace();
                    throw new SDPAPIException(4001);
                }
		if(module == null || rule_type == null){
			throw new SDPAPIException(4001);
		}
		
		ListResponse response =  WorkFlowRuleUtil.getAssociatedWorkflows(ruleID, module, rule_type,listInfo);
		// The list response is stored on the request as well as returned.
		apiReq.er = response;
		return new APIResult(response);
	}
	
	/**
	 * Handler to the organize operation in the bulk rules from the UI or other wise.
	 * @param apiRequest
	 * @return
	 */
	protected  APIResult organizeRulesInGroup(APIRequest apiRequest) throws Exception {
		// The rules arrive under the entity's plural name, each carrying an id and its new order.
		// Without that key the method returns null instead of a response. An empty id-to-order map
		// skips all updates but still returns a success message.
		if(apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.getInputJSON().has(entity.getPluralName())) {	
			JSONArray ruleArr=apiRequest.inputData.getInputJSON().getJSONArray(entity.getPluralName());
			HashMap<Long, Long> ruleOrderMap =getRuleOrderAsMap(ruleArr );
			
			if(ruleOrderMap != null && !ruleOrderMap.isEmpty()) {
				SelectQuery query =getSelectQueryForRuleOrganize(ruleOrderMap);
				DataObject obj = DataAccessUtil.getInstance().get(query);
				// Validation runs before any row is changed, so a rejected request updates
				// nothing.
				validateOrderForRules(ruleOrderMap,obj);
				
				Field ruleIdField= entity.getIdentifierField();
				Field orderField= EntityFields.getFieldByName(entity, "order");
				
			
				for(Long ruleId : ruleOrderMap.keySet()) {
					// Validation has already confirmed that every id is present in obj, so getRow
					// finds a row for each key.
					Row row=obj.getRow(ruleIdField.getTableName(), new Criteria(Column.getColumn(ruleIdField.getTableName(), ruleIdField.getColumnName()), ruleId, Criteria.EQUAL));
					row.set(orderField.getColumnName(), ruleOrderMap.get(ruleId));
					obj.updateRow(row);
				}
				// All changed rows are written in one update call, followed by a system log entry
				// listing the reorganized ids.
				DataAccessUtil.getInstance().update(obj);
				ErrorLogUtil.getInstance().populateSystemLog(entity.getSysLogModule(), entity.getName(), "Rules Organized Successfully : "+ruleOrderMap.keySet(), null, 2, 2);
			}
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
			er.addMessages(new EntityMessages());
			return new APIResult(er);
		}
		return null;
	}

	/**
	 * Validates the order and group of the rule while moving the rule across 2 or more groups.
	 * @param ruleOrderMap HashMap
	 * @param obj DataObject
	 */
	protected void validateOrderForRules(HashMap<Long, Long> ruleOrderMap, DataObject obj) throws Exception {
		
		// Two checks run in order. First, every requested id must exist and share the module,
		// module type, rule type and group of the first loaded rule; otherwise error 4001 on "id".
		// Second, the rules in that same scope whose current ORDERID is among the requested orders
		// must be exactly the requested rules; otherwise 4001 on "order".
		SelectQuery query =getSelectQueryForRuleOrganize(ruleOrderMap);
		Criteria moduleCrit =getCriteriaForOrderValidation(ruleOrderMap, obj);
		
		// The scope criteria are ANDed with the query's own rule id filter, so only requested
		// rules in the first rule's scope are counted.
		moduleCrit = query.getCriteria() != null ? query.getCriteria().and(moduleCrit) : moduleCrit;
		
		query.setCriteria(moduleCrit);
		
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		if(dobj != null && !dobj.isEmpty()) {
			Iterator rowsItr = dobj.getRows("WFRule");
			int count =0;
			while(rowsItr.hasNext()) {
				count =count+1;
				rowsItr.next();
			}
			// A count below the number of ids means some id is missing or sits in another module,
			// type or group.
			if(count == ruleOrderMap.keySet().size()) {
				// Passing null drops the id filter, so this query sees every rule in the scope
				// that holds one of the requested orders. For example, with rules 10, 11 and 12 at
				// orders 1, 2 and 3, the map {10:2, 11:1} finds rules 10 and 11 and passes as a
				// swap. The map {10:3, 11:1} finds 10 and 12, so rule 12 trips the NOT_IN check.
				query = getSelectQueryForRuleOrganize(null);
				Criteria orderCrit = new Criteria( Column.getColumn("WFRule", "ORDERID"), ruleOrderMap.values().toArray(new Long[0]), Criteria.IN);
				orderCrit = orderCrit.and(moduleCrit);
				orderCrit =query.getCriteria() !=null ? query.getCriteria().and(orderCrit) : orderCrit;
				query.setCriteria(orderCrit);
				DataObject orderObj = DataAccessUtil.getInstance().get(query);
				if(dobj != null && !dobj.isEmpty()) {
					Iterator itr =orderObj.getRows("WFRule");
					count=0;
					while(itr.hasNext()) {
						count=count+1;
						itr.next();
					}
					// Duplicate target orders fail here: {10:1, 11:1} asks for ORDERID IN (1, 1),
					// which matches only one rule, so the count 1 does not equal 2.
					if(count == ruleOrderMap.keySet().size()) {
						 itr = orderObj.getRows("WFRule", new Criteria( Column.getColumn("WFRule", "RULEID"), ruleOrderMap.keySet().toArray(new Long[0]),Criteria.NOT_IN));
						if(orderObj == null || orderObj.isEmpty() || (itr != null && itr.hasNext())) {
							throw new SDPAPIException(4001, "order");
						}
					}else {
						throw new SDPAPIException(4001, "order");
					}
				}else {
					throw new SDPAPIException(4001, "order");
				}
			}else {
				throw new SDPAPIException(4001, "id");
			}
		}else {
			throw new SDPAPIException(4001, "id");
		}
	}
	
	/**
	 * Collects the rule id and order passed during the organize operation
	 * @param ruleArr JSONArray
	 * @return
	 * @throws Exception
	 */
	protected HashMap<Long, Long> getRuleOrderAsMap(JSONArray ruleArr) throws Exception{
		
		
		return WorkFlowRuleUtil.getIdAndOrderMap(ruleArr);
		
	}
	
	/**
	 * Builds the select query for the rules in the given map, or without rule ids when the map is empty
	 * @param ruleOrderMap
	 * @return
	 * @throws Exception 
	 */
	protected SelectQuery getSelectQueryForRuleOrganize(HashMap<Long, Long> ruleOrderMap) throws Exception {
		
		// A null or empty map passes null ids, which gives the unfiltered query used for the order
		// check.
		return WorkFlowRuleUtil.getSelectQueryForEntity(entity, ruleOrderMap != null && !ruleOrderMap.isEmpty() ? ruleOrderMap.keySet().toArray(new Long[0]) : null);
	

	}
	
	/**
	 * Builds the criteria based on the module field, type and group for fetching the rule order to compare with the order passed in the operation
	 * @param ruleOrderMap
	 * @param obj
	 * @return
	 */
	protected Criteria getCriteriaForOrderValidation(HashMap<Long, Long> ruleOrderMap,DataObject obj) throws Exception {
		// Builds an AND of equality conditions on module, module_type, rule_type and group, taking
		// each value from the first row of obj. Entity defaults for module (a name turned into an
		// id) and rule_type override the stored values. A group column that is null gives an
		// EQUAL-null condition, and obj without the identifier table raises error 4001 on "id".
		Criteria crit= null;
		if(obj!= null && obj.containsTable(entity.getIdentifierField().getTableName())) {
			ArrayList<String> fieldNames = new ArrayList<>();
			fieldNames.add("module");
			fieldNames.add("module_type");
			fieldNames.add("rule_type");
			fieldNames.add("group");
			for(String fieldstr : fieldNames) {
				Field f = EntityFields.getFieldByName(entity, fieldstr);
				Object value=obj.getFirstValue(f.getTableName(), f.getColumnName());
				if("module".equals(fieldstr) && f.getDefaultValue() != null) {
					value=WorkFlowRuleUtil.getModuleId(String.valueOf(f.getDefaultValue()));
				}
				else if("rule_type".equals(fieldstr) && f.getDefaultValue() != null) {
					value = String.valueOf(f.getDefaultValue());
				}
				if(crit == null) {
					crit=(new Criteria(Column.getColumn(f.getTableName(), f.getColumnName()), value, Criteria.EQUAL));
				}else {
					crit=crit.and(new Criteria(Column.getColumn(f.getTableName(), f.getColumnName()), value, Criteria.EQUAL));
				}
			}
		}else {
			throw new SDPAPIException(4001, "id");
		}
		return crit;
	}

	/**
	 * Setting the criteria based on the module, rule type and sub rule flag for filtering only the rules of particular type and module.
	 * @param query SelectQuery
	 */
	@Override
	public void applyEntityScope(SelectQuery query) {
		try {
			// The base scope is applied first; the workflow conditions below are ANDed onto
			// whatever criteria the query then holds.
			super.applyEntityScope(query);
		Field moduleField = EntityFields.getFieldByName(entity, "module");
		Criteria crit=null;
		if(moduleField != null && moduleField.getTableName()!=null && moduleField.getColumnName() != null && query != null) {
		  // Module and rule type conditions come only from the entity's field defaults; without a
		  // default, that dimension is not restricted.
		  if(moduleField.getDefaultValue() != null) {
			Long moduleVal=WorkFlowRuleUtil.getModuleId(moduleField.getDefaultValue());
			  crit = new Criteria(Column.getColumn(moduleField.getTableName(), moduleField.getColumnName()), moduleVal, Criteria.EQUAL);
		  }		  
		}
		
		Field ruleTypeField = EntityFields.getFieldByName(entity, "rule_type");
		if(ruleTypeField != null && ruleTypeField.getTableName()!=null && ruleTypeField.getColumnName() != null && query != null) {
			if(ruleTypeField.getDefaultValue() != null) {
				Criteria ruleTypeCrit= new Criteria(Column.getColumn(ruleTypeField.getTableName(), ruleTypeField.getColumnName()), ruleTypeField.getDefaultValue(), Criteria.EQUAL, false);
				crit= crit != null ? crit.and(ruleTypeCrit) : ruleTypeCrit;
			}
		  
		}
		
		WFRuleTransientObject transientObject=WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(APIContext.getAPIRequest());
		Field subRuleField = EntityFields.getFieldByName(entity, "is_subrule");
		
		// A request marked as sub-rule always scopes to is_subrule = true, ignoring the field's
		// default; otherwise the default, when present, decides.
		if(transientObject != null && transientObject.getIsSubRule()) {
			 Criteria subRuleCrit= new Criteria(Column.getColumn(subRuleField.getTableName(), subRuleField.getColumnName()), true, Criteria.EQUAL);
			 crit= crit != null ? crit.and(subRuleCrit) : subRuleCrit;
		}
		else if(subRuleField.getDefaultValue() != null) {
			 Criteria subRuleCrit= new Criteria(Column.getColumn(subRuleField.getTableName(), subRuleField.getColumnName()), subRuleField.getDefaultValue(), Criteria.EQUAL);
			 crit= crit != null ? crit.and(subRuleCrit) : subRuleCrit;
		}
		if(query.getCriteria() != null) {
			query.setCriteria(query.getCriteria().and(crit));
		}
		else {
			query.setCriteria(crit);
		}
		}catch(Exception e) {e.printStackTrace(); throw new RuntimeException(e);}
		
	}

	/**
	 * This method calculates the criteria for the allowed values of events, groups and extended modules based on the module and rule type of the entity.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiReq) throws Exception {
		//Filters the supported wfevents, module specific groups and extended modules
		Criteria returnCrit=baseCrit;
		// Lifecycle rule entities keep the base criteria unchanged. For others, the module and
		// rule type defaults must match a workflow config, or error 4007 is raised. The events,
		// group and extended_module fields each get their own filter, and other referring fields
		// fall back to the base handler.
		String refname = referringField.getName();
		Field moduleFieldInCurrentEntity = EntityFields.getFieldByName(entity, "module");
		Field ruleTypeFieldInCurrentEntity = EntityFields.getFieldByName(entity, "rule_type");
		
		if(WorkFlowRuleUtil.isLifeCycleRuleEntity(entity)) {
			return baseCrit;
		}
		
		String moduleName=moduleFieldInCurrentEntity.getDefaultValue();
		Long moduleId = WorkFlowRuleUtil.getModuleId(moduleName);
		String rule_type= ruleTypeFieldInCurrentEntity.getDefaultValue();
		
		
		if(moduleId != null && WorkFlowRuleUtil.getWorkFlowConfig(moduleName, rule_type).isPresent()) {
			RuleConfig ruleConf = (RuleConfig) WorkFlowRuleUtil.getWorkFlowConfig(moduleName, rule_type).get();
			if("events".equals(refname) && referEnt != null ) {
				 return getRuleEventsAllowedValueCriteria(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiReq, ruleConf,moduleId);				
			}
			
			else if("group".equals(refname) && referEnt != null) {					
				return getRuleGroupsAllowedValueCriteria(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiReq, ruleConf, moduleId);				
			}
			else if("extended_module".equals(refname) && referEnt != null) {
				return getExtendedModulesCriteria(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiReq, ruleConf, moduleId);
			}
			else {
				returnCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiReq);
			}
		}
		else {
			throw new SDPAPIException(4007);
		}
		
		return returnCrit;
	}
	
	/**
	 * Should Exclude the module from the output
	 */
	@Override
	protected boolean includeFieldInMetainfo(Field field,
			InputData inputData, NavigationInfo parentInfo) {
		
		// The module field is always hidden. Other fields show when they are the actions field or
		// not standalone CRUD, are not internal, and are not the field through which a parent
		// navigation reached this entity.
		if("module".equals(field.getName())) {
			return false;
		}
		
		return ("actions".equals(field.getName()) || !field.isStandaloneCRUD()) && !field.isInternal()
				&& (parentInfo == null || !parentInfo.getRefField().equals(field));
	}
	
	/**
	 * For excluding the fields which are not needed while configuring actions like is_active,extendedmodule and module
	 * @param f Field
	 * @param childfield Field
	 * @param inputData {@link InputData}
	 * @return
	 */
	@Override
	protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
		// For children of actions, non-action fields are shown unless they are in the list below.
		// Action fields are shown when the config supports any action type mapped to their name.
		// Unsupported action fields, children of other fields, and any exception, such as an empty
		// rule config whose get() throws, all fall through to the base decision.
		try {
			ArrayList<String> fieldsNotRequired = new ArrayList<>();
			fieldsNotRequired.add("name");
			fieldsNotRequired.add("description");
			fieldsNotRequired.add("is_active");
			fieldsNotRequired.add("module");
			fieldsNotRequired.add("extended_module");
			fieldsNotRequired.add("is_system_operation");
		
			if("actions".equals(f.getName())) {
				if(!WorkFlowRuleUtil.isActionField(childfield.getName())) {
					if(!fieldsNotRequired.contains(childfield.getName())) {
						return true;
					}
					else {
						return false;
					}
				}
				else {
					WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(APIContext.getAPIRequest());
					RuleConfig ruleConf = (RuleConfig) metaDetails.getRuleConfigObj().get();
					if(ruleConf.getSupportedActions() != null) {
					ArrayList<WorkFlowConfig.ActionType> actionTypeList = WorkFlowConfig.ActionType.getValuesForAPIName(childfield.getName());
					
					for(int i=0;i<actionTypeList.size();i++) {
						WorkFlowConfig.ActionType actionType = actionTypeList.get(i);
					if(ruleConf.getSupportedActions().contains(actionType)) {
						return true;
					}
					}
				}
			}
		}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	return super.includeChildFields(f, childfield, inputData);
	}
	
	
	/**
	 * Whether sending the error message in history operation is needed or not
	 * @return true, if params needs to be modified
	 */
	public boolean isSubReqErrorMsgNeeded() {
		// Always true for rules, so error messages of sub-requests are kept in history operations.
		return true;
	}
	
	@Override
	protected SelectQuery buildHistorySelectQuery(List<String> tableList, NavigationInfo navigationInfo) throws Exception {
		
		// When the base history query includes the rule's identifier table, the table of every
		// partial field not yet present is joined through a foreign key from the identifier table,
		// so partial fields can be read from history rows.
		SelectQuery query = super.buildHistorySelectQuery(tableList, navigationInfo);
		Field idField = EntityFields.getIdentifierField(this.entity);
		if(query != null && query.getTableList().contains(Table.getTable(idField.getTableName()))){
			List<Field> partialFields = EntityFields.getPartialFields(this.entity);
			for(Field pField : partialFields){
				if(pField.getTableName() != null && !query.getTableList().contains(Table.getTable(pField.getTableName()))){
					ForeignKeyDefinition fkDefn = QueryConstructor.getSuitableFK(idField.getTableName(), pField.getTableName());
					QueryConstructor.addJoin(query, pField.getTableName(), fkDefn, true);
				}
			}
		}
		return query;
	}
	
	/**
	 * For setting whether criteria need to be transformed using the parent module
	 */
	@Override
	public EntityBeanObject get(Long id, DataObject dobj) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		WFRuleTransientObject ruleTrans = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(apiRequest);
		// The flag is set to TRUE only if nothing set it earlier in this request, so an explicit
		// choice made before the read is kept.
		if(!ruleTrans.isAllowCriteriaTransformation().isPresent()){ruleTrans.setAllowCriteriaTransformation(Optional.of(Boolean.TRUE));}
		return super.get(id, dobj);
	}
	/**
	 * For setting whether criteria need to be transformed using the parent module
	 */
	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		WFRuleTransientObject ruleTrans = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(apiRequest);
		// Same default as in get, applied before list conversion so that each rule in the list
		// sees it.
		if(!ruleTrans.isAllowCriteriaTransformation().isPresent()){ruleTrans.setAllowCriteriaTransformation(Optional.of(Boolean.TRUE));}
		return super.converToJSONArray(apiRequest, query, listInfo);
	}
	
	/**
	 * It'll return rule validator instance for the particular module and rule type
	 */
	@Override
	public RuleValidator getRuleValidatorInstance(Entity entity,Field currentField,EntityBeanObject currentBean) throws SDPAPIException {
		// entity here is the parameter, not the handler's bound entity. When module and rule_type
		// defaults map to a workflow config, its validator class is built by reflection with the
		// referred entity of the bean. The three-argument constructor is used when the request
		// carries meta details, otherwise the two-argument one. Reflection or cast failures are
		// printed and fall back to the base validator.
		EntityHandler handler = (EntityHandler) entity.getHandlerInstance();
		Field typeField=EntityFields.getFieldByName(entity, "rule_type");
		Field moduleFieldInCurrentEntity = EntityFields.getFieldByName(entity, "module");
		if(typeField != null && moduleFieldInCurrentEntity != null && moduleFieldInCurrentEntity.getDefaultValue() != null && typeField.getDefaultValue() != null) {
			Optional<WorkFlowConfig> ruleConfigObj = WorkFlowConfig.getWorkflowConf(moduleFieldInCurrentEntity.getDefaultValue(),WorkFlowConfig.WorkFlowType.getValueForString(typeField.getDefaultValue()));
			if(ruleConfigObj.isPresent()) {
				try {
					Class<WorkFlow> validatorClass=ruleConfigObj.get().getWorkFlowCriteriaValidatorClass();
					if(APIContext.getAPIRequest() != null) {
					  WorkFlowMetaDetails details=WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(APIContext.getAPIRequest());
					  if(details  != null) {
						return (WorkFlowCriteriaValidator) validatorClass.getConstructor(Entity.class,EntityBeanObject.class,WorkFlowMetaDetails.class).newInstance(((PreDefaultEntityHandler) handler).getRefferedEntity(currentBean),currentBean,details);
					  }
					}			 
				  return (WorkFlowCriteriaValidator) validatorClass.getConstructor(Entity.class,EntityBeanObject.class).newInstance(((PreDefaultEntityHandler) handler).getRefferedEntity(currentBean),currentBean);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
		}
		return super.getRuleValidatorInstance(entity, currentField, currentBean);
	}
	
	
	/**
	 * The order of the actions is updated in the rule action mapping table to support sub rules.
	 */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		// For top-level rules only, each rule-action map row whose ORDERID is still null gets the
		// order of its action bean. For example, action 42 with order 3 and an unset map row ends
		// with ORDERID 3. Rows that already have an order, and actions without ids, are left
		// unchanged.
		if(dobj.containsTable("WFRule_Action_Map")) {
			WFRuleBean ruleBean=(WFRuleBean)apiRequest.inputData.getCurrentBeanObject();
			if(!ruleBean.isSubRule()) {
			JSONArray actions=ruleBean.getActions();
			for(int i= 0;i<actions.length();i++) {
				WFActionBean actionBean = (WFActionBean)actions.getJSONObject(i);
				Long actionID=actionBean.getId();
				if(actionID != null) {
					Criteria actionCrit = new Criteria(Column.getColumn("WFRule_Action_Map", "ACTIONID"), actionID, Criteria.EQUAL);
					actionCrit = actionCrit.and(new Criteria(Column.getColumn("WFRule_Action_Map", "ORDERID"), null, Criteria.EQUAL));
					Row row = dobj.getRow("WFRule_Action_Map",actionCrit);
					if(row != null) {
						row.set("ORDERID", actionBean.getOrder());
						dobj.updateRow(row);
					}
				}
			}
		}
		}
		return dobj;
	}
	
	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {

		// The base criteria are narrowed to rules of this entity's default rule type and default
		// module id, when those defaults exist.
		Criteria baseCrit = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
		Field ruleTypeField = EntityFields.getFieldByName(entity, "rule_type");
		if(ruleTypeField != null && ruleTypeField.getDefaultValue() != null) {
			Criteria ruleTypeCrit= new Criteria(Column.getColumn(ruleTypeField.getTableName(), ruleTypeField.getColumnName()), ruleTypeField.getDefaultValue(), Criteria.EQUAL, false);
			baseCrit= baseCrit != null ? baseCrit.and(ruleTypeCrit) : ruleTypeCrit;
		}
		
		Field moduleField  = EntityFields.getFieldByName(entity, "module");
		if(moduleField != null && moduleField.getDefaultValue() != null) {
			Long moduleVal = WorkFlowRuleUtil.getModuleId(moduleField.getDefaultValue());
			Criteria moduleCriteria = new Criteria(Column.getColumn(moduleField.getTableName(), moduleField.getColumnName()), moduleVal, Criteria.EQUAL);
			baseCrit= baseCrit != null ? baseCrit.and(moduleCriteria) : moduleCriteria;
		}
		return baseCrit;
	}
	

	/**
	 * To get the applicable events list based on the rule configuration and the module or extended module of the rule.
	 * @param returnCrit
	 * @param referEnt
	 * @param id
	 * @param referringField
	 * @param referEntData
	 * @param currentValueInDB
	 * @param joins
	 * @param apiReq
	 * @param ruleConf
	 * @param moduleId
	 * @return
	 * @throws Exception
	 */
	protected Criteria getRuleEventsAllowedValueCriteria(Criteria returnCrit, Entity referEnt, Long id,
			Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiReq,
			RuleConfig ruleConf, Long moduleId) throws Exception {
		
		// For an existing rule, its stored extended module is read by id, and the allowed events
		// are computed for the module plus that extended module, if any. If the rule row is not
		// found, no event filter is added. For add or allowed_values requests, the extended module
		// comes from the bean on ADD, or from the input JSON's extended_module string otherwise.
		Field nameFieldInEvent = EntityFields.getFieldByName(referEnt, "name");
		Field extModFieldInCurrentEntity = EntityFields.getFieldByName(entity, "extended_module");
		List<String> eventNameList = null;
		Long extModuleId = null;
		String extModuleName = null;
		if(id != null) {
			SelectQuery extendedModQuery = new SelectQueryImpl(Table.getTable(extModFieldInCurrentEntity.getTableName()));			
			extendedModQuery.addSelectColumn(Column.getColumn(extModFieldInCurrentEntity.getTableName(), "*"));
			if(!extModFieldInCurrentEntity.getTableName().equals(entity.getIdentifierField().getTableName())){
				ForeignKeyDefinition fkDefn = QueryConstructor.getSuitableFK(extModFieldInCurrentEntity.getTableName(), entity.getIdentifierField().getTableName());
				QueryConstructor.addJoin(extendedModQuery, extModFieldInCurrentEntity.getTableName(), fkDefn, true);
			}
			extendedModQuery.setCriteria(new Criteria(Column.getColumn(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName()), id, Criteria.EQUAL));
			DataObject extModuleDO = DataAccessUtil.getInstance().get(extendedModQuery);
			if(extModuleDO != null &&  extModuleDO.containsTable(extModFieldInCurrentEntity.getTableName())) {
				Object val = extModuleDO.getFirstValue(extModFieldInCurrentEntity.getTableName(), extModFieldInCurrentEntity.getColumnName());
				if(val != null) {
					extModuleId = Long.valueOf(val.toString());
					extModuleName = WorkFlowRuleUtil.getModuleName(extModuleId);
				}
				List<WorkFlowEvent> workFlowEventList = getEventsAllowedValuesList(moduleId, extModuleName, apiReq,
						ruleConf);
				eventNameList = workFlowEventList.stream().map(wfevent -> wfevent.getWorkFlowEventAsString())
						.collect(Collectors.toList());
			}					
		}
		else if(apiReq.operation == EntityOperation.ADD && apiReq.entity.equals(this.entity) || "allowed_values".equals(apiReq.convenienceOperationName)) {
			WFRuleBean ruleBean = (WFRuleBean) apiReq.inputData.getCurrentBeanObject();
			if(apiReq.operation == EntityOperation.ADD) {
				extModuleName=  ruleBean != null && ruleBean.getExtendedModule() != null ? ruleBean.getExtendedModule().has("name") ? ruleBean.getExtendedModule().getString("name") : WorkFlowRuleUtil.getModuleName(ruleBean.getExtendedModule().getLong("id")) : null;
			}
			else {
				JSONObject inputJSON= apiReq.inputData.getInputJSON();
				extModuleName =  inputJSON != null && !inputJSON.isNull("extended_module") ?  inputJSON.getString("extended_module") : null;
			}
			
			List<WorkFlowEvent> workFlowEventList=getEventsAllowedValuesList(moduleId, extModuleName,  apiReq,ruleConf); 
			eventNameList =workFlowEventList.stream().map(wfevent -> wfevent.getWorkFlowEventAsString()).collect(Collectors.toList());
			
		}
		if(eventNameList != null) {
		// The final filter is an IN on event names, ANDed onto the incoming criteria; other
		// operations without an id return the criteria unchanged.
		Criteria eventCriteria = new Criteria(Column.getColumn(nameFieldInEvent.getTableName(), nameFieldInEvent.getColumnName()), eventNameList.toArray(new String[0]), Criteria.IN);
		returnCrit = returnCrit != null ? returnCrit.and(eventCriteria) : eventCriteria;
		}
		return returnCrit;
	}
	
	/**
	 * Without an extended module, an event qualifies when its module info contains the rule
	 * module's name. With one, it qualifies only when its module info contains the
	 * "$(all_ext_modules)" marker or that extended module's name, so events listing just the base
	 * module are then excluded.
	 */
	protected List<WorkFlowEvent> getEventsAllowedValuesList(Long moduleId,String extendedModule, APIRequest apiReq, RuleConfig ruleConf) throws Exception{
		String moduleName = WorkFlowRuleUtil.getModuleName(moduleId);
		return ruleConf.getSupportedWorkflowEvents().stream().filter(wfevent -> {
			if(extendedModule == null && wfevent.getModuleInfoForEvent().contains(moduleName)) {
				return true;
			}
			else {
				if(extendedModule != null && (wfevent.getModuleInfoForEvent().contains("$(all_ext_modules)") || wfevent.getModuleInfoForEvent().contains(extendedModule))) {
					return true;
				}
			}
			return false;
		}).collect(Collectors.toList());
	}
	
	/**
	 * The below method is used to get the list of eligible extended modules.
	 * Based on the module it gets the list of extended modules for allowed values(used in filling the list_info of extended_module field of Workflow rules)
	 * @param returnCrit
	 * @param referEnt
	 * @param id
	 * @param referringField
	 * @param referEntData
	 * @param currentValueInDB
	 * @param joins
	 * @param apiReq
	 * @param ruleConf
	 * @param moduleId
	 * @return
	 * @throws Exception
	 */
	protected Criteria getExtendedModulesCriteria(Criteria returnCrit, Entity referEnt, Long id,
			Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiReq,
			RuleConfig ruleConf, Long moduleId) throws Exception {

		// For an existing rule, the allowed value is the stored extended module, or the rule's own
		// module when none is stored. For add or allowed_values requests, it is any name from
		// getAllowedExtendedModulesList, or the rule's own module id when that list is null or
		// empty.
		Field idFieldInModEntity = EntityFields.getIdentifierField(referEnt);
		Field nameFieldInModEntity = EntityFields.getFieldByName(referEnt, "name");
		Field extModFieldInCurrentEntity = EntityFields.getFieldByName(entity, "extended_module");
		if (id != null) {

			SelectQuery extendedModQuery = new SelectQueryImpl(Table.getTable(extModFieldInCurrentEntity.getTableName()));
			extendedModQuery.addSelectColumn(Column.getColumn(extModFieldInCurrentEntity.getTableName(), "*"));
			if (!extModFieldInCurrentEntity.getTableName().equals(entity.getIdentifierField().getTableName())) {
				ForeignKeyDefinition fkDefn = QueryConstructor.getSuitableFK(extModFieldInCurrentEntity.getTableName(), entity.getIdentifierField().getTableName());
				QueryConstructor.addJoin(extendedModQuery, extModFieldInCurrentEntity.getTableName(), fkDefn, true);
			}
			extendedModQuery.setCriteria(new Criteria(Column.getColumn(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName()), id, Criteria.EQUAL));
			DataObject extModuleDO = DataAccessUtil.getInstance().get(extendedModQuery);
			if (extModuleDO != null && extModuleDO.containsTable(extModFieldInCurrentEntity.getTableName())) {

				Object val = extModuleDO.getFirstValue(extModFieldInCurrentEntity.getTableName(), extModFieldInCurrentEntity.getColumnName());
				if(val != null) {
					Criteria extendedModCriteria = new Criteria(Column.getColumn(idFieldInModEntity.getTableName(), idFieldInModEntity.getColumnName()), Long.valueOf(val.toString()), Criteria.EQUAL);
					returnCrit = SDPAPIUtil.mergeCriteria(returnCrit, extendedModCriteria);
				}
				else {
					Criteria moduleCrit = new Criteria(Column.getColumn(idFieldInModEntity.getTableName(), idFieldInModEntity.getColumnName()),moduleId, Criteria.EQUAL);
					returnCrit = SDPAPIUtil.mergeCriteria(returnCrit, moduleCrit);
				}	
			}
		} else if (apiReq.operation == EntityOperation.ADD && apiReq.entity.equals(this.entity) || "allowed_values".equals(apiReq.convenienceOperationName)) {

			WFRuleBean ruleBean = (WFRuleBean) apiReq.inputData.getCurrentBeanObject();
		
			List<String> extModulesList = getAllowedExtendedModulesList(ruleConf,apiReq,moduleId);
			if(extModulesList != null && !extModulesList.isEmpty()) {
				Criteria extModuleCriteria = new Criteria(Column.getColumn(nameFieldInModEntity.getTableName(), nameFieldInModEntity.getColumnName()),extModulesList.toArray(new String[0]), Criteria.IN);
				returnCrit = SDPAPIUtil.mergeCriteria(returnCrit, extModuleCriteria);
			}else {
				Criteria moduleCrit = new Criteria(Column.getColumn(idFieldInModEntity.getTableName(), idFieldInModEntity.getColumnName()),moduleId, Criteria.EQUAL);
				returnCrit = SDPAPIUtil.mergeCriteria(returnCrit, moduleCrit);
			}
		}
		return returnCrit;
	}
	/**
	 * The below method checks the REST APIs implemented entity handler of extended modules for eligible extended modules for workflows.
	 * @param ruleConf
	 * @param apiReq
	 * @param moduleId
	 * @return
	 * @throws Exception
	 */
	protected List<String> getAllowedExtendedModulesList(RuleConfig ruleConf,APIRequest apiReq,Long moduleId) throws Exception{
		// The module's own entity handler decides when it implements WorkFlowInstanceHandler; a
		// missing entity, another handler type or a failure in that call falls back to the
		// config's list. The local entity shadows the handler's field.
		String entityName = WorkFlowRuleUtil.getModuleName(moduleId);
		if(entityName != null) {
			Entity entity = Entity.getByName(entityName);
			if(entity!= null) {
				try {
					APIHandler entityHandler = entity.getHandlerInstance();
					if(entityHandler instanceof WorkFlowInstanceHandler) {
						return ((WorkFlowInstanceHandler)entityHandler).getAllowedExtendedModulesList(ruleConf);
					}
				}catch(Exception e) {
					e.printStackTrace();
				}	
			}
		}
		return ruleConf.getApplyForExtendedEntities();
	}
	
	protected Criteria getRuleGroupsAllowedValueCriteria(Criteria returnCrit, Entity referEnt, Long id,
			Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiReq,
			RuleConfig ruleConf, Long moduleId) throws Exception {
		
		Field moduleFieldInGroup = EntityFields.getFieldByName(referEnt, "module");
		Field extModuleFieldInGroup = EntityFields.getFieldByName(referEnt, "extended_module");
		Field moduleTypeFieldInGroup = EntityFields.getFieldByName(referEnt, "module_type");
		Field moduleTypeFieldInCurrentEntity =  EntityFields.getFieldByName(entity, "module_type");
		Field extModFieldInCurrentEntity = EntityFields.getFieldByName(entity, "extended_module");
		// Groups are always limited to the rule's module, whatever the operation.
		Criteria moduleCrit = new Criteria(Column.getColumn(moduleFieldInGroup.getTableName(), moduleFieldInGroup.getColumnName()), moduleId, Criteria.EQUAL);
		returnCrit = returnCrit != null ? returnCrit.and(moduleCrit) : moduleCrit;
		if(id != null) {
			// For an existing rule, its stored module type, and its stored extended module when
			// the config filters by extended entities, further restrict the groups. The tables
			// holding those columns are joined to the identifier table when they differ from it.
			SelectQuery moduleTypeQuery = new SelectQueryImpl(Table.getTable(moduleTypeFieldInCurrentEntity.getTableName()));			
			moduleTypeQuery.addSelectColumn(Column.getColumn(moduleTypeFieldInCurrentEntity.getTableName(), "*"));
			if(!moduleTypeFieldInCurrentEntity.getTableName().equals(entity.getIdentifierField().getTableName())){
				ForeignKeyDefinition fkDefn = QueryConstructor.getSuitableFK(moduleTypeFieldInCurrentEntity.getTableName(), entity.getIdentifierField().getTableName());
				QueryConstructor.addJoin(moduleTypeQuery, moduleTypeFieldInCurrentEntity.getTableName(), fkDefn, true);
			}
			if(!moduleTypeFieldInCurrentEntity.getTableName().equals(extModFieldInCurrentEntity.getTableName()) && !extModFieldInCurrentEntity.getTableName().equals(entity.getIdentifierField().getTableName())){
				ForeignKeyDefinition fkDefn = QueryConstructor.getSuitableFK(extModFieldInCurrentEntity.getTableName(), entity.getIdentifierField().getTableName());
				QueryConstructor.addJoin(moduleTypeQuery, extModFieldInCurrentEntity.getTableName(), fkDefn, true);
			}
			moduleTypeQuery.setCriteria(new Criteria(Column.getColumn(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName()), id, Criteria.EQUAL));
			DataObject moduleTypeDO = DataAccessUtil.getInstance().get(moduleTypeQuery);
			// The lookup proceeds when either column's table came back, and each value that is
			// null adds no condition.
			if(moduleTypeDO != null &&  (moduleTypeDO.containsTable(moduleTypeFieldInCurrentEntity.getTableName()) || moduleTypeDO.containsTable(extModFieldInCurrentEntity.getTableName()))) {
				Object modTypeVal=moduleTypeDO.getFirstValue(moduleTypeFieldInCurrentEntity.getTableName(), moduleTypeFieldInCurrentEntity.getColumnName());
				if(modTypeVal!= null) {
					Criteria moduleTypeCrit = new Criteria(Column.getColumn(moduleTypeFieldInGroup.getTableName(), moduleTypeFieldInGroup.getColumnName()), modTypeVal, Criteria.EQUAL);
					returnCrit = returnCrit.and(moduleTypeCrit);
				}
					
				if(ruleConf.filterByExtendedEntities()) {
				Object extModVal =moduleTypeDO.getFirstValue(extModFieldInCurrentEntity.getTableName(), extModFieldInCurrentEntity.getColumnName());
				if(extModVal != null) {
					Criteria extModuleCrit = new Criteria(Column.getColumn(extModuleFieldInGroup.getTableName(), extModuleFieldInGroup.getColumnName()), extModVal, Criteria.EQUAL);
					returnCrit = returnCrit.and(extModuleCrit);
				}
				}	
			}		
		}
		else if(apiReq.operation == EntityOperation.ADD && apiReq.entity.equals(this.entity) || "allowed_values".equals(apiReq.convenienceOperationName)) {
			
			WFRuleBean ruleBean = (WFRuleBean) apiReq.inputData.getCurrentBeanObject();
			Long extModuleId=null;
			// On add, the extended module name is taken from the bean's name or id; for
			// allowed_values, it is the input JSON's extended_module string. Either way it is
			// turned into an id, and null adds no condition.
			if(ruleConf.filterByExtendedEntities()) {
				if(apiReq.operation == EntityOperation.ADD) {
					String extModuleName =  ruleBean != null && ruleBean.getExtendedModule() != null ? ruleBean.getExtendedModule().has("name") ? ruleBean.getExtendedModule().getString("name") : WorkFlowRuleUtil.getModuleName(ruleBean.getExtendedModule().getLong("id")) : null;
					extModuleId = WorkFlowRuleUtil.getModuleId(extModuleName);
				}
				else {
					JSONObject inputJSON= apiReq.inputData.getInputJSON();
					extModuleId =  inputJSON != null && !inputJSON.isNull("extended_module") ? WorkFlowRuleUtil.getModuleId(inputJSON.getString("extended_module")) : null;
				}
				
				if(extModuleId != null) {
					Criteria extModuleCrit = new Criteria(Column.getColumn(extModuleFieldInGroup.getTableName(), extModuleFieldInGroup.getColumnName()), extModuleId, Criteria.EQUAL);
					returnCrit = returnCrit.and(extModuleCrit);
				}
			}
				
			// An empty module type string adds no condition, the same as null.
			if(ruleBean != null && ruleBean.getModuleType() != null && !"".equals(ruleBean.getModuleType())) {
				Criteria moduleTypeCrit = new Criteria(Column.getColumn(moduleTypeFieldInGroup.getTableName(), moduleTypeFieldInGroup.getColumnName()), ruleBean.getModuleType(), Criteria.EQUAL);
				returnCrit = returnCrit.and(moduleTypeCrit);				
			}				
		}
		return returnCrit;
	}	
	/**
	 *This method skips the log information addition if the object generated is created in a sub-rule context. 
	 */
	@Override
	protected void populateSystemLog(EntityBeanObject resultJSON,EntityOperation operation) {
		// Sub rules are never logged here; a null result still goes to the base logger.
		if(resultJSON != null) {
		  WFRuleBean bean = (WFRuleBean) resultJSON;
		  if(bean.getIsSubRule()) {
			  return;
		  }				
		}
		super.populateSystemLog(resultJSON, operation);
	}
	
}
