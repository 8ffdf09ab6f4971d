/*
 * Contract through which an entity's handler returns, for a module's rule configuration, the names
 * of the extended modules its workflow rules may apply to.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;

import java.util.List;

/**
 * A module entity's handler that decides itself which extended modules its workflow rules may apply to.
 */
public interface WorkFlowInstanceHandler {

    List<String> getAllowedExtendedModulesList(RuleConfig ruleConfig) throws Exception;
}
