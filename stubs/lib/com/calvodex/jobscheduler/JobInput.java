package com.calvodex.jobscheduler;

import org.json.JSONObject;

/** Stand-in for the job scheduler's job input: the job's details as JSON. */
public class JobInput {

    private final JSONObject details;

    public JobInput(JSONObject details) {
        this.details = details;
    }

    public JSONObject getDetails() {
        return details;
    }
}
