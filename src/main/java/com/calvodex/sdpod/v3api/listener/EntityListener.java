/*
 * Implementers must supply only afterDBEvent. beforeDBEvent does nothing by default, and delete
 * failures are reported unless a listener overrides that.
 */
package com.calvodex.sdpod.v3api.listener;

/**
 * Told of every write of its entity, before and after the database write and inside its
 * transaction. An exception from either method fails the write and rolls it back.
 */
public interface EntityListener {

    /**
     * Override this to check the bean before it is stored.
     */
    default void beforeDBEvent(EntityEvent event) throws Exception {
    }

    void afterDBEvent(EntityEvent event) throws Exception;

    /** Whether a delete this listener refused should be reported to the user as a failure. */
    default boolean isNotificationNeededForDeleteFailure() {
        return true;
    }
}
