/*
 * Root class for the concrete entity handlers shown here: it holds the entity a handler serves,
 * and it names the entity whose permissions and criteria govern a record, the handler's own unless
 * a subclass overrides getRefferedEntity.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityHandler;

import java.util.logging.Logger;

/**
 * The base of the entity handlers: the entity served, and the entity whose permissions and criteria
 * apply to a record.
 */
public abstract class PreDefaultEntityHandler implements EntityHandler {

    protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());

    /**
     * Set once by the constructor; subclasses read its table name, definition, name and listeners.
     */
    protected Entity entity;

    public PreDefaultEntityHandler(Entity entity) {
        this.entity = entity;
    }

    /** The entity whose permissions and criteria apply to the record; the handler's own by default. */
    public Entity getRefferedEntity(EntityBeanObject beanObject) {
        return entity;
    }
}
