/*
 * Carries one write from the caller to every listener. The type is fixed at construction, but the
 * request, the beans and the diff are public fields that are not final.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

/**
 * A write of an entity as its listeners see it: the request, the stored bean before the write, the
 * bean after it, and on update the fields whose values changed.
 */
public class EntityEvent {

    private final EventType type;
    public APIRequest request;
    public EntityBeanObject old_ro_beanobj;
    public EntityBeanObject new_beanobj;
    /**
     * Listeners call containsKey on this map during UPDATE events, so the caller must pass a
     * non-null map for updates.
     */
    public Map<String, FieldDiff> differingValues;

    public EntityEvent(EventType type, APIRequest request, EntityBeanObject oldBean, EntityBeanObject newBean, Map<String, FieldDiff> differingValues) {
        this.type = type;
        this.request = request;
        this.old_ro_beanobj = oldBean;
        this.new_beanobj = newBean;
        this.differingValues = differingValues;
    }

    public EventType getType() {
        return type;
    }

    /**
     * Reads the request's navigation info, so this needs a non-null request.
     */
    public NavigationInfo getNavigationInfo() {
        return request.navigationInfo;
    }
}
