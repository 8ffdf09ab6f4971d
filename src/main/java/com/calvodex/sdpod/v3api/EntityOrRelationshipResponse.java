/*
 * Collects a call's data and messages and renders them as the JSON reply. Handlers set data and
 * add messages while the call runs. The status methods scan the messages, and one FAILED entry
 * makes the whole response failed. getResultJSON puts the data under the response name beside
 * response_status.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The response of an API operation: its data under its name (the entity's, or an operation's) and the
 * messages of the operation.
 */
public class EntityOrRelationshipResponse {

    protected final String name;
    protected Object data;
    protected final List<EntityMessages> messages = new ArrayList<>();

    public EntityOrRelationshipResponse(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The data: a record, an array (kept as a JSONArray), or any JSON value. */
    public void setData(Object data) {
        // Java arrays become a JSONArray so they serialize as JSON arrays; a List or any other
        // object is kept as given.
        this.data = data != null && data.getClass().isArray() ? new JSONArray(data) : data;
    }

    public Object getData() {
        return data;
    }

    public void addMessages(EntityMessages entityMessages) {
        // contains relies on EntityMessages.equals, so messages added twice, for example through
        // addMessagesOf, appear only once.
        if (entityMessages != null && !messages.contains(entityMessages)) {
            messages.add(entityMessages);
        }
    }

    /** Takes over the messages of another response. */
    public void addMessagesOf(EntityOrRelationshipResponse other) {
        for (EntityMessages m : other.messages) {
            addMessages(m);
        }
    }

    public MessageType getFinalStatus() {
        for (EntityMessages m : messages) {
            if (m.getFinalStatus() == MessageType.FAILED) {
                return MessageType.FAILED;
            }
        }
        return MessageType.SUCCESS;
    }

    /** The first failure's status code, or 2000. */
    public int getStatusCode() {
        for (EntityMessages m : messages) {
            if (m.getFinalStatus() == MessageType.FAILED) {
                // Only the first failure's code is reported, even when later failures carry other
                // codes.
                return m.getStatusCode();
            }
        }
        return 2000;
    }

    /** {status_code, status, messages}. */
    public JSONObject getResponseStatus() {
        boolean failed = getFinalStatus() == MessageType.FAILED;
        // The code here is only ever 2000 or 4000 and ignores getStatusCode, so a failure whose
        // own code differs still shows 4000.
        JSONObject status = new JSONObject().put("status_code", failed ? 4000 : 2000).put("status", failed ? "failed" : "success");
        JSONArray all = new JSONArray();
        for (EntityMessages m : messages) {
            for (JSONObject message : m.getMessages()) {
                all.put(message);
            }
        }
        // The messages key is left out when there are no messages.
        if (!all.isEmpty()) {
            status.put("messages", all);
        }
        return status;
    }

    /** The response as JSON: the data under the response's name, and response_status. */
    public JSONObject getResultJSON(EntityOperation operation) {
        JSONObject result = new JSONObject();
        if (data != null) {
            result.put(name, data);
        }
        result.put("response_status", getResponseStatus());
        return result;
    }
}
