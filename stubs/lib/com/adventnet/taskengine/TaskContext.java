package com.adventnet.taskengine;

import org.json.JSONObject;

/**
 * Stand-in for the task engine's context of one run: the payload given to
 * {@link Scheduler#executeAsynchronously}, or null for a run of a periodic schedule.
 */
public class TaskContext {

    private final JSONObject payload;

    public TaskContext(JSONObject payload) {
        this.payload = payload;
    }

    public JSONObject getPayload() {
        return payload;
    }
}
