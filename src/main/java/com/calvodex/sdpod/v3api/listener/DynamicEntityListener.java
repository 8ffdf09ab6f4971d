/*
 * Ignores what the event holds: every write calls DynamicEntity.registerAll, which registers all
 * dynamic entities again rather than only the changed one.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.entity.DynamicEntity;

/**
 * Keeps the API entities of custom modules' records in step with the modules: after a module is
 * added, changed or deleted they are registered afresh.
 */
public class DynamicEntityListener implements EntityListener {

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        DynamicEntity.registerAll();
    }
}
