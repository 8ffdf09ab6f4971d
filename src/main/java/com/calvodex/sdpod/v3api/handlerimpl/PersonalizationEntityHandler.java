/*
 * Saves and reads personalization rows in the UserPersonalize table. A row is identified by
 * PERSONALIZEKEY together with HELPDESKID, which is either the current helpdesk or null for a
 * setting shared across portals. handleAPICall puts the request into APIContext, sends ADD to add
 * and GET to getEntity, and removes the context afterwards. add validates the input and, when
 * needed, adds the user id to the key. It then replaces the row for that key and scope inside a
 * transaction, calls the user personalization cache and reads the row back. getEntity tries the
 * user-specific key first and then the plain key. The remaining EntityHandler methods do nothing
 * or return null.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalizationEntityHandler implements EntityHandler {
    private Entity entity;
    private static Logger logger = Logger.getLogger(PersonalizationEntityHandler.class.getName());
    public PersonalizationEntityHandler(Entity entity){
        this.entity = entity;
    }
    protected  static final Logger LOGGER = Logger.getLogger(PersonalizationEntityHandler.class.getName());
                
    @Override
    public void handleAPICall(APIRequest request) throws Exception {
        // The request is placed in APIContext for the whole call, and the finally block always
        // removes it, even on failure.
        APIContext.setAPIrequest(request);
        try{
            APIResult result = null;
            if(request.operation == EntityOperation.ADD){
                add(request);
                result = new APIResult(request.er);
            }else if(request.operation == EntityOperation.GET){
                result = getEntity(null,request);
            }
            // Operations other than ADD and GET set a null result.
            request.setResult(result);
        }
        finally{
            APIContext.removeAPIRequest();   
        }
    }

    public void edit(APIRequest apiRequest) {

    }

    public void add(APIRequest apiRequest) {
        EntityMessages messages = null;
        try{
            messages = new EntityMessages();
            EntityBeanObject entityJSON = apiRequest.inputData.getBeanObjectInInput();
            apiRequest.inputData.setCurrentBeanObject(entityJSON);
            // Validation runs before the key is read or changed, and before any transaction
            // starts.
            EntityValidatorUtil.getEntityValidatorInstance(entity).validateAndPreProcess(null, entityJSON);            
            String key = entityJSON.getString("key");
            // Both flags default to true when absent, so by default a setting is per user and per
            // helpdesk.
            boolean isPortalSpecific = entityJSON.optBoolean("is_portalspecific", true);
            if(entityJSON.optBoolean("is_userbased", true)){
                // For example, key "grid" for logged-in user 5 becomes "grid_5", and the bean is
                // updated so the stored row uses that key.
                key = key+"_"+APIContext.getLoggedInUserId();
                entityJSON.put("key", key);
            }
            // Delete, insert and read-back all run inside one transaction. Commit happens only
            // after the read-back succeeds, and endTxn in the finally block always runs.
            apiRequest.beginTxn();
                    
            // The existing row for the same key and scope is removed first, so only the new row
            // remains. Errors during the delete are printed and do not stop the insert.
            deletePersonalization(key, isPortalSpecific);
            DataObject dobj = JSONDOConverter.convertToDO(apiRequest);
            Row row = dobj.getFirstRow("UserPersonalize");
            // HELPDESKID is set to the current helpdesk or to null, matching the scope used by
            // getDO and deletePersonalization.
            if(isPortalSpecific){
                row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
            }
            else{
                row.set("HELPDESKID", null);
            }
            dobj.updateRow(row);
            DataAccess.update(dobj);
            String userId = APIContext.getLoggedInUserId().toString();
            // Calls addToLRUCache for USER_PERSONALIZE with the logged-in user's id as the key and
            // null values.
            CacheUtil.addToLRUCache("USER_PERSONALIZE", userId, null, null);
            DataObject dObj = getDO(key, isPortalSpecific);
                    
            EntityBeanObject resultJSON = JSONDOConverter.convertToJSON(dObj, entity,APIContext.getAPIRequest());
            apiRequest.commitTxn();
            
            messages.setEntityID(resultJSON.getId());
            apiRequest.er.setData(resultJSON);
            }
            catch(Exception e){
            // Failures are recorded in the messages instead of being thrown. The caller still
            // builds its result from apiRequest.er.
            messages.addFailure(e);
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
            finally {
                    apiRequest.er.addMessages(messages);
                    apiRequest.endTxn();
            }
    }

    public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception{}

    public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Long currentValueInDB, ListInfo listInfo) throws SDPAPIException{
     return null;
    }

    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception{
        return null;
    }

    public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception{
        return null;
    }

    public APIResult getEntity(Long id, APIRequest apiRequest) {
        EntityMessages messages = null;
        try{
            messages = new EntityMessages();
            EntityBeanObject entityJSON = apiRequest.inputData.getBeanObjectInInput();
            // The default is true, which looks up rows of the current helpdesk; false looks up
            // rows with a null HELPDESKID.
            boolean isPortalSpecific = entityJSON.optBoolean("is_portalspecific", true);
            // A missing key is reported as error 4012 naming "key".
            if(entityJSON.opt("key")==null){
                throw new SDPAPIException(4012,"key");
            }
            // User-specific personalization first, then the shared one
            DataObject dObj = getDO(entityJSON.getString("key")+"_"+APIContext.getLoggedInUserId(), isPortalSpecific);
            // For example, key "grid" for user 5 tries "grid_5" first and falls back to "grid".
            if(dObj.isEmpty()){
                dObj = getDO(entityJSON.getString("key"), isPortalSpecific); 
            }
            // If neither row exists, the response holds an empty data object instead of an error.
            if(dObj.isEmpty()){
               logger.log(Level.INFO, "Personalization not found for "+entityJSON.getString("key")); 
               apiRequest.er.setData(new JSONObject().put("data", new JSONObject()));// No I18N
               return new APIResult(apiRequest.er);
            }
            EntityBeanObject beanObj = JSONDOConverter.convertToJSON(dObj, entity,APIContext.getAPIRequest());
            messages.setEntityID(beanObj.getId());
            apiRequest.er.setData(beanObj);
            return new APIResult(apiRequest.er);
        }catch(Exception apiex){
            messages.addFailure(apiex);
            return new APIResult(apiRequest.er);
        }finally{
            apiRequest.er.addMessages(messages);
        }
    }

    @Override
    public EntityBeanObject get(Long id) throws Exception {
        return null;
    }

    @Override
    public EntityBeanObject get(APIRequest apiRequest) throws Exception {
        return null;
    }

    public APIResult delete(APIRequest apiRequest) {
        return null;
    }

    public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
        return null;
    }

    /**
     * Selects all UserPersonalize columns for one key. The helpdesk condition matches the current
     * helpdesk when isPortalSpecific is set, and a null HELPDESKID otherwise.
     */
    private DataObject getDO(String key,boolean isPortalSpecific) throws DataAccessException{
        SelectQuery query = new SelectQueryImpl(Table.getTable("UserPersonalize"));
        query.addSelectColumn(Column.getColumn("UserPersonalize", "*"));
        Criteria criteria = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"),key,Criteria.EQUAL);
        if(isPortalSpecific){
            criteria = criteria.and(new Criteria(Column.getColumn("UserPersonalize", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), Criteria.EQUAL));
        }
        else{
            criteria = criteria.and(new Criteria(Column.getColumn("UserPersonalize", "HELPDESKID"), null, Criteria.EQUAL));
        }
        query.setCriteria(criteria);
        return DataAccess.get(query);
    }

    /**
     * Deletes every row with this key, whatever its HELPDESKID. Errors are printed and not thrown.
     */
    private void deletePersonalization(String key){
        try{
         Criteria crit = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"),key,Criteria.EQUAL);
         DataAccessUtil.getInstance().delete(crit);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private void deletePersonalization(String key, boolean isPortalSpecific){
        try{
         Criteria crit = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"),key,Criteria.EQUAL);
         // The scope follows the same rule as getDO, so the delete affects only rows that getDO
         // would return for this key.
         Object helpdeskId = isPortalSpecific ? MDHThreadLocal.getHelpdesk() : null;
         crit = crit.and(new Criteria(Column.getColumn("UserPersonalize", "HELPDESKID"), helpdeskId, Criteria.EQUAL));
         DataAccessUtil.getInstance().delete(crit);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Always returns null.
     */
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        return null;
    }
}
