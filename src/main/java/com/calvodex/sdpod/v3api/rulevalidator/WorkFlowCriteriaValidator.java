/*
 * Validates exactly as EntityRuleValidator does, and adds only the WorkFlow type so the object can
 * be used where a workflow is expected.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;

/**
 * The criteria validator a module's workflow configuration names: a rule's conditions name fields
 * of the module's entity (or its extended module's).
 */
public class WorkFlowCriteriaValidator extends EntityRuleValidator implements WorkFlow {

    public WorkFlowCriteriaValidator(Entity entity, EntityBeanObject currentBean) {
        super(entity, currentBean);
    }

    public WorkFlowCriteriaValidator(Entity entity, EntityBeanObject currentBean, WorkFlowMetaDetails metaDetails) {
        // The meta details are accepted but not kept, so both constructors produce the same
        // validator.
        this(entity, currentBean);
    }
}
