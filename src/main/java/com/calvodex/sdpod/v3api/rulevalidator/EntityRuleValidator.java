/*
 * Only the field path is checked; the condition and value are accepted as they come. currentBean
 * is held in a protected field for subclasses.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.rule.RuleParserException;

/**
 * Accepts conditions whose field path names fields of the entity (through lookups and collections).
 */
public class EntityRuleValidator implements RuleValidator {

    protected final Entity entity;
    protected final EntityBeanObject currentBean;

    public EntityRuleValidator(Entity entity, EntityBeanObject currentBean) {
        this.entity = entity;
        this.currentBean = currentBean;
    }

    @Override
    public void validate(String fieldPath, String condition, Object value) throws RuleParserException {
        // A null result from EntityFields.getFieldsInPath is the only refusal, and the message
        // names both the path and the entity.
        if (EntityFields.getFieldsInPath(entity, fieldPath) == null) {
            throw new RuleParserException("Unknown field " + fieldPath + " of " + entity.getName());
        }
    }
}
