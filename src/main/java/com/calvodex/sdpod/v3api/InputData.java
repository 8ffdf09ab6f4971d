/*
 * Holds a call's input and what the call derives from it. The input JSON is turned lazily into a
 * bean, taken from under the entity's name, and cached. Handlers then set the current bean and, on
 * add, the new id, which getCurrentEntityID prefers over the id the call was given.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * The input of an API call (input_data): the record keyed by the entity's name, list_info for lists;
 * and, while the call runs, the bean being written and its id.
 */
public class InputData {

    private final Entity entity;
    private final JSONObject inputJSON;
    private EntityBeanObject inputBean;
    private EntityBeanObject currentBean;
    private Long entityId;
    private Long currentEntityId;
    private Long[] entityIDs;

    public InputData(Entity entity, JSONObject inputJSON) {
        this.entity = entity;
        this.inputJSON = inputJSON;
    }

    public Entity getEntity() {
        return entity;
    }

    /** The input as given, or null. */
    public JSONObject getInputJSON() {
        return inputJSON;
    }

    /** The record of the input as a bean of the entity, its keys tracked; empty when none was given. */
    public EntityBeanObject getBeanObjectInInput() {
        if (inputBean == null) {
            // Built once and cached, so later changes to the input JSON are not seen; with no
            // input or no record under the entity's name the bean is empty but not null.
            inputBean = EntityBeanObject.getNewBeanObject(entity);
            JSONObject record = inputJSON == null ? null : inputJSON.optJSONObject(entity.getName());
            if (record != null) {
                for (String key : record.keySet()) {
                    // Every key is copied, JSON null values included, so an explicit null in the
                    // input reaches the bean.
                    inputBean.putTracked(key, record.get(key));
                }
            }
        }
        return inputBean;
    }

    public EntityBeanObject getCurrentBeanObject() {
        return currentBean;
    }

    public void setCurrentBeanObject(EntityBeanObject currentBean) {
        this.currentBean = currentBean;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    /** The id of the record being written: given by the call, or made by the add. */
    public Long getCurrentEntityID() {
        // An add called without an id returns the id set after insertion; an update keeps the id
        // it was called with unless a current id has been set.
        return currentEntityId != null ? currentEntityId : entityId;
    }

    public void setCurrentEntityID(Long currentEntityId) {
        this.currentEntityId = currentEntityId;
    }

    /** The ids of a bulk call, or null. */
    public Long[] getEntityIDs() {
        return entityIDs;
    }

    public void setEntityIDs(Long[] entityIDs) {
        this.entityIDs = entityIDs;
    }

    /** The list_info of the input, or null. */
    public ListInfo getListInfo() {
        JSONObject listInfo = inputJSON == null ? null : inputJSON.optJSONObject("list_info");
        // A new ListInfo is built on every call instead of being cached.
        return listInfo == null ? null : new ListInfo(entity, listInfo);
    }
}
