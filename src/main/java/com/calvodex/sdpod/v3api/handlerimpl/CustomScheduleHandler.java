/*
 * Handles custom schedules as an admin entity. It adds an enable/disable operation on top of the
 * parent handler and shapes the audit history the parent produces. enable/disable first switches
 * the schedule's scheduler entry and then updates the schedule record, and reports the outcome as
 * a localized message. Every other operation goes to the parent. The history overrides replace
 * stored argument ids and executor codes with display text, attach a custom_schedule name to each
 * entry, and limit the history query to rows with a HELPDESKID value.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.customschedule.CustomScheduleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomScheduleHandler extends AdminEntityHandler {
    public CustomScheduleHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray requiredRoles,
                                EntityBeanObject currentBeanObject,
                                APIRequest apiRequest)
            throws Exception	{
        // On a remote server the request is refused before any role check is done.
        if(ServiceDeskUtil.getInstance().isRemoteServer())	{
            return false;
        }
        return super.isAuthorized(authInfo, requiredRoles, currentBeanObject, apiRequest);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        String operationName=apiRequest.convenienceOperationName;
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("custom_schedule");
        EntityMessages em = new EntityMessages();
        ServiceDeskUtil sdUtil=ServiceDeskUtil.getInstance();
        CustomScheduleUtil csUtil=CustomScheduleUtil.getInstance();
        try{
            // The scheduler id is looked up before the operation name is checked, so it also runs
            // for operations that are passed on to the parent.
            Long scheduleId=csUtil.getCustomScheduleSchedulderId(apiRequest.entityId,apiRequest.userId);
            boolean is_enable=false;
            String name=sdUtil.getI18nMessageUserLocale("custom.schedule");
            // The disable message is the default, and the enable branch replaces it. Both messages
            // take the localized "custom.schedule" name as their argument.
            String message= sdUtil.getI18nMessageUserLocale("common.disabled.success.msg",new Object[] {name});
            if("enable".equals(operationName)){
                is_enable=true;
                 message= sdUtil.getI18nMessageUserLocale("common.enabled.success.msg",new Object[] {name});
            }
            if("enable".equals(operationName) || "disable".equals(operationName)){
                // && short-circuits, so the schedule record is updated only if the scheduler
                // status change returned true. If either step returns false, the response holds
                // failure 4001 and no data.
                if(csUtil.handleEnableStatus(scheduleId,is_enable) && csUtil.updateCustomSchedule(apiRequest.entityId,is_enable,apiRequest.userId)){
                    JSONObject response_json=new JSONObject();
                    response_json.put("message",message);
                    response_json.put("id",apiRequest.entityId);
                    er.setData(response_json);
                }
                else{
                   em.addFailure(new SDPAPIException("sdp.request.invalidoperation.autherror",4001));
                }
            }
            else{
               // Other operations return the parent's result directly, so they skip the messages
               // added at the end of this method. Their exceptions still pass through the catch
               // below.
               return super.handleOperation(apiRequest);
            }


        }catch(Exception e){
             // Every failure is logged. An SDPAPIException is rethrown as it is, and any other
             // exception is replaced by error 4004.
             LOGGER.log(Level.SEVERE, e.getMessage(), e);
            if(e instanceof SDPAPIException){
                throw e;
            }
            throw new SDPAPIException(4004);
        }
        // This is reached only for enable and disable.
        er.addMessages(em);
        return new APIResult(er);
    }

    @Override
    protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {
        JSONArray historyJson=super.getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId, partialFields);
        int historyJsonlen=historyJson.length();
        CustomScheduleUtil csUtil=new CustomScheduleUtil();
        // The report-name map is fetched once and reused for every history entry and diff row.
        JSONObject reportNamesObj=csUtil.getReportNamesObj();
        for(int i=0;i<historyJsonlen;i++){
            JSONObject history=historyJson.getJSONObject(i);
            String operation=historyJson.getJSONObject(i).getString("operation");
            // Only edit entries are rewritten. Add entries and other entries keep the values from
            // the parent.
            if("edit".equals(operation)){
                JSONArray diff=history.getJSONArray("diff");
                int diffLen=diff.length();
                for(int z=0;z<diffLen;z++){
                    String field=diff.getJSONObject(z).optJSONObject("field").optString("name");
                    String previousVal=diff.getJSONObject(z).optString("previous_value");
                    String currentVal=diff.getJSONObject(z).optString("current_value");
                    // Argument values hold report ids, and these are converted into report names
                    // through the map.
                    if("arguments".equals(field)){
                        if(previousVal != null)
                            diff.getJSONObject(z).put("previous_value",csUtil.convertArugumentsIdsToReportNames(previousVal,reportNamesObj));
                        if(currentVal != null)
                            diff.getJSONObject(z).put("current_value",csUtil.convertArugumentsIdsToReportNames(currentVal,reportNamesObj));
                    }
                    // Raw executor codes in execution_type diffs are replaced by their display
                    // labels.
                    if("execution_type".equals(field)){   //No I18N
                        if(previousVal != null){
                            diff.getJSONObject(z).put("previous_value",getExecutionType(previousVal));  //No I18N
                        }
                        if(currentVal != null){
                            diff.getJSONObject(z).put("current_value",getExecutionType(currentVal)); // No I18N
                        }
                    }
                }
            }
        }
        return historyJson;
    }

    /**
     * Maps "script" and "custom_function" to localized labels and returns any other value
     * unchanged; for example, "webhook" comes back as "webhook".
     */
    private String getExecutionType(String executor){
        if("script".equals(executor)){    // No I18N
            executor= SDPAPIUtil.getI18NString("common.script"); // No I18N
        }else if("custom_function".equals(executor)){  // No I18N
            executor=SDPAPIUtil.getI18NString("dre.custom.function");  // No I18N
        }
        return  executor;
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson,Row historyRowData) throws Exception{
        // The diff array and the operation are read before the parent transform runs.
        JSONArray diff=historyJson.getJSONArray("diff");
        String operation=historyJson.optString("operation");
        super.transformHistoryJson(historyJson,historyRowData);
        // An add entry with no custom_schedule object gets one named after the current_value of
        // its first diff row.
        if(!historyJson.has("custom_schedule") && "add".equals(operation)){
            JSONObject customScheduleObj=new JSONObject();
            customScheduleObj.put("name",diff.getJSONObject(0).optString("current_value"));
            historyJson.put("custom_schedule",customScheduleObj);
        }
        if("edit".equals(operation)){
            int diffLen=diff.length();
            // The diff is copied through its string form, so removing rows from the copy does not
            // change the array being looped over. The indexes z still refer to the original array.
            JSONArray diffCopy=new JSONArray(diff.toString());
            String customScheduleName="";
            for(int z=0;z<diffLen;z++){
                String field=diff.getJSONObject(z).optJSONObject("field").optString("name");
                    if("name".equals(field)){
                        String previousVal=diff.getJSONObject(z).optString("previous_value");
                        String currentVal=diff.getJSONObject(z).optString("current_value");
                        // A name row that goes from empty to non-empty, such as "" to "Nightly",
                        // is dropped from the copy. Name rows with any other values stay.
                        if(!"".equals(currentVal) && "".equals(previousVal)){
                            diffCopy.remove(z);
                        }
                        // If there are several name rows, the current value of the last one
                        // becomes the schedule name.
                        customScheduleName=currentVal;
                    }
            }
            historyJson.put("diff",diffCopy);
            if(!historyJson.has("custom_schedule")){
                JSONObject customScheduleObj=new JSONObject();
                customScheduleObj.put("name",customScheduleName);
                historyJson.put("custom_schedule",customScheduleObj);
            }
        }
        return historyJson;
    }

    @Override
    protected SelectQuery buildHistorySelectQuery(List<String> tableList, NavigationInfo navigationInfo) throws Exception {
        SelectQuery query = super.buildHistorySelectQuery(tableList,navigationInfo);
        Criteria criteria = query.getCriteria();
        // Adds a condition that AdminAuditHistory.HELPDESKID is NOT_EQUAL to null, and ANDs it
        // with any criteria the parent already set.
        Criteria helpdeskCrit = new Criteria(Column.getColumn("AdminAuditHistory","HELPDESKID"),null,Criteria.NOT_EQUAL);
        if(criteria != null){
            query.setCriteria(criteria.and(helpdeskCrit));
        }
        else{
            query.setCriteria(helpdeskCrit);
        }
        return query;
    }
}
