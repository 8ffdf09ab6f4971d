/*
 * Holds an event name and the module names the configuration lists for it, as built by
 * RuleConfig.getSupportedWorkflowEvents.
 */
package com.calvodex.sdpod.v3api.workflow.event;

import java.util.Collection;

/**
 * An event a workflow rule runs on (a wfevent record's name) and the modules it applies to;
 * "$(all_ext_modules)" stands for every extended module.
 */
public class WorkFlowEvent {

    private final String name;
    private final Collection<String> modules;

    public WorkFlowEvent(String name, Collection<String> modules) {
        this.name = name;
        // The collection is kept as given, so the getter returns the caller's own collection
        // object.
        this.modules = modules;
    }

    public String getWorkFlowEventAsString() {
        return name;
    }

    public Collection<String> getModuleInfoForEvent() {
        return modules;
    }
}
