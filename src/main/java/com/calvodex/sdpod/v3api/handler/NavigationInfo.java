/*
 * Holds navigation data that cannot change: all fields are final and set only by the constructor.
 * Each level links to its parent's level, forming a chain up to the top entity.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * How a request reached a child entity: the parent entity, its record and bean, the child's field
 * that refers to the parent, and the grandparent when the path is deeper.
 */
public class NavigationInfo {

    private final Entity parentEntity;
    private final Long parentId;
    private final EntityBeanObject parentBean;
    private final Field refField;
    /**
     * Null at the top of the chain, so calling getGrandParentInfo repeatedly climbs one level each
     * step until it reaches null.
     */
    private final NavigationInfo grandParentInfo;

    public NavigationInfo(Entity parentEntity, Long parentId, EntityBeanObject parentBean, Field refField, NavigationInfo grandParentInfo) {
        this.parentEntity = parentEntity;
        this.parentId = parentId;
        this.parentBean = parentBean;
        this.refField = refField;
        this.grandParentInfo = grandParentInfo;
    }

    public Entity getParentEntity() {
        return parentEntity;
    }

    public Long getParentId() {
        return parentId;
    }

    public EntityBeanObject getParentBean() {
        return parentBean;
    }

    public Field getRefField() {
        return refField;
    }

    public NavigationInfo getGrandParentInfo() {
        return grandParentInfo;
    }
}
