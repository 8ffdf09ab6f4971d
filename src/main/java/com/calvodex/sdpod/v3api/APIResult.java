/*
 * Wraps a finished call's response and builds its JSON by delegating to
 * EntityOrRelationshipResponse.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/**
 * The result of an API call: its response.
 */
public class APIResult {

    public EntityOrRelationshipResponse er;

    public APIResult(EntityOrRelationshipResponse er) {
        this.er = er;
    }

    public JSONObject getResultJSON(EntityOperation operation) {
        return er.getResultJSON(operation);
    }
}
