package com.calvodex.jobscheduler;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the job scheduler's object store: the objects handed to a job, by name. */
public class JobInputObjectStore {

    private final Map<String, Object> objects = new HashMap<>();

    public void addObject(String name, Object value) {
        objects.put(name, value);
    }

    public Object getObject(String name) {
        return objects.get(name);
    }
}
