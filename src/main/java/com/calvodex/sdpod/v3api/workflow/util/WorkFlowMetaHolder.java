/*
 * Turns an entity or an API path, with optional input data, into the v3 URL from which a client
 * fetches meta info.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * Where a client reads what a field of a rule may hold: an entity's meta info, or the records under an
 * API path, with the input data that narrows them.
 */
public class WorkFlowMetaHolder {

    private final String url;

    public WorkFlowMetaHolder(Entity entity, JSONObject inputData) {
        this(entity.getPath() + "/_metainfo", inputData);
    }

    WorkFlowMetaHolder(String path, JSONObject inputData) {
        // Example: path "/requests/_metainfo" with input {"a":1} gives
        // "/api/v3/requests/_metainfo?input_data={"a":1}"; the JSON text is appended as it is.
        this.url = "/api/v3" + path + (inputData == null ? "" : "?input_data=" + inputData);
    }

    public String getMetaInfoURL() {
        return url;
    }
}
