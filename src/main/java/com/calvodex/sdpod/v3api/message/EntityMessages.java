/*
 * Collects messages as JSON objects in the order they are added. addFailure builds them from
 * exceptions, and the localized adders build them from resource keys. getFinalStatus,
 * getStatusCode and toJSON derive the outcome from the list, and a single failed message makes the
 * whole operation failed. Texts come from the current user's resource bundle, and the key itself
 * is used when the lookup throws.
 */
package com.calvodex.sdpod.v3api.message;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The messages of one API operation: successes and failures, each with a status code, the field
 * concerned and a localized text. None of the members throws.
 */
public class EntityMessages {

    private static final Logger LOGGER = Logger.getLogger(EntityMessages.class.getName());

    /**
     * Each entry has a type of success or failed, a status_code and a message. getMessages returns
     * this list itself, not a copy.
     */
    private final List<JSONObject> messages = new ArrayList<>();
    private Long entityId;

    public EntityMessages() {
    }

    public void addFailure(Exception e) {
        JSONObject message = new JSONObject().put("type", "failed");
        if (e instanceof SDPAPIException) {
            SDPAPIException apiEx = (SDPAPIException) e;
            message.put("status_code", apiEx.getStatusCode());
            if (apiEx.getField() != null) {
                message.put("field", apiEx.getField());
            }
            // The localized key is formatted with the exception's arguments; for example, a text
            // "{0} is required" with args ["name"] gives "name is required".
            String text = apiEx.getMessageKey() == null ? null : localize(apiEx.getMessageKey());
            if (text != null && apiEx.getArgs() != null) {
                text = MessageFormat.format(text, (Object[]) apiEx.getArgs());
            }
            // Without a key, the default text for the status code is used, with " : field"
            // appended when a field is set.
            message.put("message", text != null ? text : defaultText(apiEx.getStatusCode(), apiEx.getField()));
        } else {
            // Any other exception is logged with its stack trace and reported as 4004 with no
            // field, so its own message never reaches the response.
            LOGGER.log(Level.SEVERE, "API operation failed", e);
            message.put("status_code", 4004);
            message.put("message", defaultText(4004, null));
        }
        messages.add(message);
    }

    public void setEntityID(Long entityId) {
        this.entityId = entityId;
    }

    public Long getEntityID() {
        return entityId;
    }

    public void addLocalizedMesasge(MessageType type, String key) {
        // A SUCCESS message always gets 2000 and any other type gets 4000, whatever the key.
        messages.add(new JSONObject().put("type", type == MessageType.SUCCESS ? "success" : "failed")
                .put("status_code", type == MessageType.SUCCESS ? 2000 : 4000).put("message", localize(key)));
    }

    public void addLocalizedSuccessMessage(String key) {
        addLocalizedMesasge(MessageType.SUCCESS, key);
    }

    public MessageType getFinalStatus() {
        for (JSONObject message : messages) {
            if ("failed".equals(message.getString("type"))) {
                return MessageType.FAILED;
            }
        }
        return MessageType.SUCCESS;
    }

    /** The first failure's status code, or 2000. */
    public int getStatusCode() {
        for (JSONObject message : messages) {
            if ("failed".equals(message.getString("type"))) {
                return message.getInt("status_code");
            }
        }
        return 2000;
    }

    public List<JSONObject> getMessages() {
        return messages;
    }

    /** The response status: {status_code, status, messages}. */
    public JSONObject toJSON() {
        // The top-level code is only ever 4000 or 2000, while each message keeps its own code;
        // getStatusCode returns the first failure's code instead.
        boolean failed = getFinalStatus() == MessageType.FAILED;
        JSONObject status = new JSONObject().put("status_code", failed ? 4000 : 2000).put("status", failed ? "failed" : "success");
        // With no messages, the messages key is left out rather than written as an empty array.
        if (!messages.isEmpty()) {
            status.put("messages", new JSONArray(messages));
        }
        return status;
    }

    private static String localize(String key) {
        try {
            return new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString(key);
        } catch (RuntimeException e) {
            return key;
        }
    }

    private static String defaultText(int statusCode, String field) {
        // For example, status 4001 with field asset gives the text for sdp.api.status.4001
        // followed by " : asset".
        String text = localize("sdp.api.status." + statusCode);
        return field == null ? text : text + " : " + field;
    }
}
