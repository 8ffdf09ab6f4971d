/*
 * Base of per-entity transformers; subclasses implement transformEntityJSON using the entity given
 * at construction.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

/**
 * Adds display values to the beans an entity's GET and list calls return.
 */
public abstract class EntityTransformer {

    /**
     * Fixed at construction, so one transformer serves a single entity.
     */
    protected final Entity entity;

    public EntityTransformer(Entity entity) {
        this.entity = entity;
    }

    /** Changes the bean in place; listInfo is null for a single GET. */
    public abstract void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception;
}
