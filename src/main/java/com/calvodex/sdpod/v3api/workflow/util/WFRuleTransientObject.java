/*
 * Per-request rule state, made once by WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest and
 * cached on the request. The constructor fixes the record object from the input, found under the
 * entity's name, and the getters read the sub-rule flag and order from it. Other workflow steps
 * set and read the criteria-transformation choice.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.Optional;

import org.json.JSONObject;

/**
 * What one request of a rule entity carries besides its input: whether it writes a sub rule (a rule
 * record with is_subrule true in its input), the order the sub rule takes from it, whether criteria
 * may be transformed on output, and the failed response a workflow step prepared.
 */
public class WFRuleTransientObject {

    private final APIRequest request;
    private final JSONObject record;
    /**
     * Empty means no step has decided yet; a step records its choice by setting a present value.
     */
    private Optional<Boolean> allowCriteriaTransformation = Optional.empty();

    WFRuleTransientObject(APIRequest request) {
        this.request = request;
        JSONObject input = request.inputData == null ? null : request.inputData.getInputJSON();
        JSONObject given = input == null ? null : input.optJSONObject(request.entity.getName());
        // Without input data, or without the entity's key in it, the record is empty, so
        // getIsSubRule gives false.
        this.record = given == null ? new JSONObject() : given;
    }

    /** The request's response when a step has already failed it, else null. */
    public EntityOrRelationshipResponse getResponse() {
        // Only a response whose final status is FAILED is returned; a successful or absent
        // response gives null.
        return request.er != null && request.er.getFinalStatus() == MessageType.FAILED ? request.er : null;
    }

    public Long getSubRuleOrderID() {
        return EntityBeanObject.toLong(record.opt("order"));
    }

    public boolean getIsSubRule() {
        return record.optBoolean("is_subrule");
    }

    public Optional<Boolean> isAllowCriteriaTransformation() {
        return allowCriteriaTransformation;
    }

    public void setAllowCriteriaTransformation(Optional<Boolean> allowCriteriaTransformation) {
        this.allowCriteriaTransformation = allowCriteriaTransformation;
    }
}
