/*
 * Picks the validator for an entity: a new default EntityValidator bound to the entity when the
 * entity names no validator class, else an instance of the named class that the entity builds.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.EntityValidator;

/**
 * Gives the validator of an entity: the class conf/entities.json names, else the default validator.
 */
public class EntityValidatorUtil {

    private EntityValidatorUtil() {
    }

    public static EntityValidator getEntityValidatorInstance(Entity entity) throws SDPAPIException {
        String className = entity.getValidatorClassName();
        // The cast throws ClassCastException when the named class is not an EntityValidator.
        return className == null ? new EntityValidator(entity) : (EntityValidator) entity.newInstance(className, true);
    }
}
