/*
 * Immutable carrier of an action-plugin call: the plugin and action names, the entity id and the
 * JSON data, of which only the data has a getter.
 */
package com.calvodex.servicedesk.actionplugin.executor;

import org.json.JSONObject;

/**
 * What an action-plugin executor is given: the plugin, action and entity it runs for (each may be
 * null), and the action's data.
 */
public class ExecutorData {

    private final String pluginName;
    private final String actionName;
    private final Long entityId;
    private final JSONObject data;

    public ExecutorData(String pluginName, String actionName, Long entityId, JSONObject data) {
        this.pluginName = pluginName;
        this.actionName = actionName;
        this.entityId = entityId;
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }

    @Override
    public String toString() {
        // Null parts print as "null": for example, "p/a/null {}" for a call without an entity.
        return pluginName + "/" + actionName + "/" + entityId + " " + data;
    }
}
