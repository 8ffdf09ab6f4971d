/*
 * Handles timer entities for the workflow API. It scopes queries to the timer's configured module
 * and authorizes against that module's entity. For workflow requests it rewrites metainfo so
 * criteria and stage-rule fields point at module-specific metadata URLs, and it fills
 * initial-delay fields from the module's own metainfo call. Most steps read the
 * WorkFlowMetaDetails that WorkFlowRuleUtil resolves from the request, so they need a workflow
 * request to be in place. It also sorts stage collections by stage number and builds the criteria
 * validator class configured for the module and workflow type.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TimerBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.WorkFlowCriteriaValidator;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaHolder;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimerHandler extends AdminEntityHandler
{
    private static Logger logger = Logger.getLogger(TimerHandler.class.getName());

    public TimerHandler(Entity entity)
    {
        super(entity);
    }

    /**
     * The entity referenced for authorization: the module of the timer,
     * falling back to this handler's entity when the module cannot be resolved.
     */
    @Override
    public Entity getRefferedEntity(EntityBeanObject beanObj) {
        // The module JSON is looked up by its "name" key first; when only an "id" is present, the
        // name is resolved through WorkFlowRuleUtil.
        String moduleName = null;
        TimerBean timerBean = (TimerBean)beanObj;
        try
        {
            moduleName = timerBean.getModule().has("name") ? timerBean.getModule().getString("name") : WorkFlowRuleUtil.getModuleName(timerBean.getModule().getLong("id"));
            return Entity.getByName(moduleName);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Reached only when resolving the module or its entity throws, for example when the module
        // JSON has neither a name nor an id. If Entity.getByName returns without throwing, its
        // result is returned as is.
        return this.entity;
    }


    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // A skip-authorization request policy or a system user calling the API bypasses the role
        // checks done by the parent handler.
        if ((apiRequest.requestPolicy.skipAuthorization) || ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
            return true;
        }
        return super.isAuthorized(info,definedRoles,eob,apiRequest);
    }


    public boolean isSubReqErrorMsgNeeded() {
        return true;
    }


    /**
     * Restricts the query to the module given as default value of the "module" field.
     */
    @Override
    public void applyEntityScope(SelectQuery query)
    {
        super.applyEntityScope(query);
        try
        {
            Field moduleField = EntityFields.getFieldByName(entity, "module");
            if(query != null && moduleField != null) {

                if (moduleField.getTableName() != null && moduleField.getColumnName() != null) {
                    if(query != null )
                    {
                        // The module field's default value is a module name. It is converted to a
                        // module id, and rows are filtered on that id; without a default value the
                        // query keeps only the parent's scope.
                        if (moduleField.getDefaultValue() != null) {
                            Long moduleVal = WorkFlowRuleUtil.getModuleId(moduleField.getDefaultValue());
                            Criteria crit = new Criteria(Column.getColumn(moduleField.getTableName(), moduleField.getColumnName()), moduleVal, Criteria.EQUAL);
                            // The new condition is ANDed onto any existing criteria, so the scope
                            // applied by super.applyEntityScope is kept.
                            if (query.getCriteria() != null) {
                                query.setCriteria(query.getCriteria().and(crit));
                            } else {
                                query.setCriteria(crit);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // A failure here leaves the query with whatever scope the parent applied, because
            // setCriteria is the last step that can run.
            logger.log(Level.INFO,"Exception while applying module criteria in Timer");
            e.printStackTrace();
        }

    }

    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        // Stages are reported in metainfo whether or not the parent handler would include them.
        if("stages".equals(field.getName())){
            return true;
        }
        return super.includeFieldInMetainfo(field, inputData,parentInfo);
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject metaInfo = null;
        WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
        // Metainfo is rewritten only when the request resolves to a workflow configuration;
        // otherwise the parent's metainfo is returned unchanged.
        if(metaDetails.getRuleConfigObj() !=null && metaDetails.getRuleConfigObj().isPresent()){
            WorkFlowConfig wfConf = metaDetails.getRuleConfigObj().get();
            metaInfo = super.getMetaInfoFor(apiRequest);
            reConstructTimerMetaInfo(apiRequest,metaInfo,wfConf);
        }
        else {
            metaInfo = super.getMetaInfoFor(apiRequest);
        }
        return metaInfo;
    }


    protected void reConstructTimerMetaInfo(APIRequest apiRequest, JSONObject metaInfoObj,WorkFlowConfig wfConf) throws Exception {
        //have to handle for both criteria and different rules within stages
        //assumption is only criteria and stages fields will be present in here
        List<Field> criteriafields = EntityFields.getFieldsByType(entity,FieldType.CRITERIA);

        for(Field field :criteriafields){
            modifyCriteriaMeta(apiRequest,metaInfoObj,field,wfConf);
        }

        Field stageField = entity.getFieldByName("stages");

        modifyStagesMeta(apiRequest,metaInfoObj,stageField,wfConf);

    }

    protected  void modifyCriteriaMeta(APIRequest apiRequest, JSONObject metaInfoObj,Field criteriaField,WorkFlowConfig ruleConf)  throws Exception{

        // getJSONObject throws when metainfo has no "fields" entry for this criteria field, so the
        // parent metainfo must already include it.
        JSONObject criteriaMeta = metaInfoObj.getJSONObject("fields").getJSONObject(criteriaField.getName());
        WorkFlowMetaDetails metaholder =null;
        // With a null request nothing is changed and the parent's href stays.
        if(apiRequest !=null)
        {
             metaholder = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
            JSONObject inputData = getInputDataForEntityMeta(apiRequest,criteriaField,"criteria");

            // Criteria meta details are built against the module entity named in the workflow
            // details, with input {"for": "<entity name>.criteria"}. For an entity named X that is
            // "X.criteria".
            metaholder.setCriteriaMetaDetails(Entity.getByName(metaholder.getModule().getString("name")), inputData);
            String url = metaholder.getCriteriaMetaDetails().getMetaInfoURL();
            criteriaMeta.put("href",url);

        }

    }

    protected  void modifyStagesMeta(APIRequest apiRequest, JSONObject metaInfoObj,Field stageField,WorkFlowConfig ruleConf)  throws Exception{

        JSONObject stageMeta = metaInfoObj.getJSONObject("fields").getJSONObject(stageField.getName());
        // The stage field's own href is removed; only the nested rule fields below receive hrefs.
        if(stageMeta.has("href")){
            stageMeta.remove("href");
        }

        if(stageMeta.has("fields")){
            JSONObject fields = stageMeta.getJSONObject("fields");

            WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);

            Iterator itr = fields.keys();
            while(itr.hasNext()){
                String key = (String) itr.next();
                // For a rules key, the target entity is found in three steps: stage entity, then
                // the association field named by the key, then that association's "rule" field and
                // its referenced entity.
                if("during_rules".equals(key) || "after_rules".equals(key)){
                    JSONObject fieldObj = fields.getJSONObject(key);
                    // getInputDataForEntityMeta handles only "criteria" and
                    // "initial_delay_configuration", so for these two rule keys it returns null
                    // and the holder is built with null input.
                    JSONObject inputData = getInputDataForEntityMeta(apiRequest,stageField,key);
                    Field rulesAssociationField = EntityFields.getFieldByName(stageField.getRefEntity(),key);
                    Field ruleField = EntityFields.getFieldByName(rulesAssociationField.getRefEntity(),"rule");


                    WorkFlowMetaHolder holder = new WorkFlowMetaHolder(ruleField.getRefEntity() , inputData);
                    String url = holder.getMetaInfoURL();
                    fieldObj.put("href",url);
                }
                else if("initial_delay_configuration".equals(key)){
                    JSONObject fieldObj = fields.getJSONObject(key);
                    // If the module metainfo call yields nothing, dateFields is null, and
                    // org.json's put with a null value removes the "fields" key instead of setting
                    // it.
                    JSONObject dateFields = getAllowedFieldsForInitialDelayConfig(apiRequest);
                    fieldObj.put("fields",dateFields);
                }
            }


        }
    }

    /**
     * Builds {"for": "<entity name>.<forMeta>"} for the "criteria" and
     * "initial_delay_configuration" keys; any other key, or a null one, gives null.
     */
    public JSONObject getInputDataForEntityMeta (APIRequest apiRequest,Field field,String forMeta )  throws Exception{
         JSONObject metaInfoInput = null;
        WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
        if(forMeta!=null){
            switch(forMeta)
            {
                case "criteria":
                    metaInfoInput = new JSONObject();
                    metaInfoInput.put("for",entity.getName() +"."+forMeta);
                    break;
                case "initial_delay_configuration":
                    metaInfoInput = new JSONObject();
                    metaInfoInput.put("for",entity.getName() +"."+forMeta);
                    break;
                default: break;
            }
        }
        return metaInfoInput;

    }



    @Override
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
        if("stages".equals(f.getName())){
            // These four stage children are included in addition to whatever children the parent
            // handler allows.
            List<String> allowedList = Arrays.asList("during_rules","after_rules","initial_delay_configuration","repeat_configuration");
            if(allowedList.contains(childfield.getName())){
                return true;
            }
        }
        return super.includeChildFields(f,childfield,inputData);
    }


    /**
     * Makes an internal GET metainfo call on the module entity for "<entity
     * name>.initial_delay_configuration" and returns the "fields" object from its output. It
     * returns null when the request is null, the call fails, the output is not a JSONObject or it
     * has no "fields".
     */
    public JSONObject getAllowedFieldsForInitialDelayConfig(APIRequest apiRequest) throws Exception{
        JSONObject resultObj = null;
        if(apiRequest != null) {
            // The stages field must exist on this entity, since its referenced entity is
            // dereferenced directly.
            Field initialDelay = EntityFields.getFieldByName(entity.getFieldByName("stages").getRefEntity(),
                    "initial_delay_configuration");
            WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);

            Entity moduleEntity = Entity.getByName(metaDetails.getModule().getString("name"));

            JSONObject inputObj = getInputDataForEntityMeta(apiRequest,initialDelay,"initial_delay_configuration");
            InternalAPICallDetail.InternalAPICallBuilder apiInputBuilder = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(moduleEntity,null);
            apiInputBuilder.setConvenienceOperation("metainfo");
            apiInputBuilder.setInputJSONObject(inputObj);

            InternalAPICallDetail.InternalAPICallResult result = apiInputBuilder.buildAndInvoke();
            if(result.isAPICallSuccessfull() && result.getOutputData() instanceof JSONObject){
                JSONObject obj = (JSONObject) result.getOutputData();
                if(obj != null){
                    if(obj.has("fields")){
                        return obj.getJSONObject("fields");
                    }
                }
            }

        }
        return  resultObj;
    }


    @Override
    public SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
        SelectQuery query = super.getSelectQueryForCollectionField(field, id);
        if("stages".equals(field.getName())){
            // Existing sort columns are kept, and an ascending sort on stage_number is appended,
            // so stages come back in stage order.
            List<SortColumn> sortColumns = query.getSortColumns() == null ? new ArrayList<>() : query.getSortColumns();
            Field stageNo = EntityFields.getFieldByName(field.getRefEntity(),"stage_number");
            sortColumns.add(new SortColumn(Column.getColumn(stageNo.getTableName(),stageNo.getColumnName()),true));
            query.addSortColumns(sortColumns);
        }
        return query;
    }

    /**
     * Sets the "transform_criteria" transient value on the request when it is not already set.
     */
    @Override
    public EntityBeanObject get(Long id, DataObject dobj) throws Exception {
        APIRequest request = APIContext.getAPIRequest();
        // Setting the flag only when it is absent keeps an explicit value already set on the
        // request. It must be set before super.get so the read sees it.
        if(request.getTransientValue("transform_criteria")==null ){
            request.setTransientValue("transform_criteria", Boolean.TRUE);
        }
        return super.get(id, dobj);
    }

    //to get specific rule validator
    @Override
    public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean) throws SDPAPIException {
        // The handler is later cast to PreDefaultEntityHandler to resolve the referred entity, so
        // the rule entity's handler has to be of that type for the configured validator path to
        // work.
        EntityHandler handler = (EntityHandler) entityForRule.getHandlerInstance();

        Field typeField = EntityFields.getFieldByName(entityForRule,"type");

        //use the criteria validator class configured for the module and type
        Field moduleFieldInCurrentEntity = EntityFields.getFieldByName(entityForRule, "module");
        // The configured validator is used only when the rule entity has both "module" and "type"
        // fields with default values; otherwise the parent's validator is returned.
        if (typeField != null && moduleFieldInCurrentEntity != null && moduleFieldInCurrentEntity.getDefaultValue()!=null && typeField.getDefaultValue()!=null) {

            // The configuration is keyed by the module field's default value and the workflow type
            // parsed from the type field's default value.
            Optional<WorkFlowConfig> ruleConfigObj = WorkFlowConfig.getWorkflowConf(moduleFieldInCurrentEntity.getDefaultValue(), WorkFlowConfig.WorkFlowType.getValueForString(typeField.getDefaultValue()));
            if(ruleConfigObj.isPresent()) {
                try {
                    Class<WorkFlow> validatorClass = ruleConfigObj.get().getWorkFlowCriteriaValidatorClass();
                    // The constructor that also takes WorkFlowMetaDetails is used when an API
                    // request with meta details is available; otherwise the two-argument
                    // constructor is used.
                    if (APIContext.getAPIRequest() != null) {
                        WorkFlowMetaDetails details = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(APIContext.getAPIRequest());
                        if (details != null) {
                            return (WorkFlowCriteriaValidator) validatorClass.getConstructor(Entity.class, EntityBeanObject.class, WorkFlowMetaDetails.class).newInstance((((PreDefaultEntityHandler) handler).getRefferedEntity(currentBean)), currentBean,details);
                        }
                    }
                    return (WorkFlowCriteriaValidator) validatorClass.getConstructor(Entity.class, EntityBeanObject.class).newInstance((((PreDefaultEntityHandler) handler).getRefferedEntity(currentBean)), currentBean);
                } catch (Exception e) {
                    // Any reflection or cast failure is printed and control falls through to the
                    // parent's validator.
                    e.printStackTrace();
                }
            }

        }

        return super.getRuleValidatorInstance(entityForRule,field, currentBean);
    }

}
