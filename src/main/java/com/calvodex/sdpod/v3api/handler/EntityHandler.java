/*
 * Splits request serving into record operations, listing and custom operations. It also adds the
 * checks another entity runs when one of its lookup fields refers to records of this entity.
 */
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The operations of an entity's handler.
 */
public interface EntityHandler extends APIHandler {

    /**
     * delete and getEntity return their outcome as an APIResult, while add and edit return
     * nothing.
     */
    void add(APIRequest apiRequest);

    void edit(APIRequest apiRequest);

    APIResult delete(APIRequest apiRequest);

    APIResult getEntity(Long id, APIRequest apiRequest);

    ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception;

    /**
     * There are two ways to load one bean: by a known id, or from what the request names.
     */
    EntityBeanObject get(Long id) throws Exception;

    EntityBeanObject get(APIRequest apiRequest) throws Exception;

    APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception;

    /** Adds the rows that tie a new record to the parent it was added under. */
    void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception;

    /** The records of this entity a lookup field of the referring entity may take. */
    AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Long currentValueInDB, ListInfo listInfo) throws SDPAPIException;

    /** The id of the record of this entity that a lookup value names, refused with 4001 when not allowed. */
    Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception;

    /**
     * The array form of checkAllowedValueAndGetID, taking the ids now stored as a list.
     */
    JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception;
}
