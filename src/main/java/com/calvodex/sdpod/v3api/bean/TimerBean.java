/*
 * Gives a workflow timer's module lookup {id, name}, or null when the key is missing or not an
 * object.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A workflow timer: the module it runs on, its criteria and its stages.
 */
public class TimerBean extends EntityBeanObject {

    /** {id, name} of the module, or null. */
    public JSONObject getModule() {
        return optJSONObject("module");
    }
}
