/*
 * Reads an action's order as a Long: 3 or "3" gives 3, and a missing order gives null.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * An action of a workflow rule, with its order among the rule's actions.
 */
public class WFActionBean extends EntityBeanObject {

    public Long getOrder() {
        return toLong(opt("order"));
    }
}
