/*
 * Runs the default validation, then on add fills module, rule type and sub-rule flag from field
 * defaults. At doFieldValidation time a new rule bean gets its order from the entity's
 * WFRuleHandler.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.WFRuleHandler;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * The validator of workflow rule and timer entities: a new record takes the module, rule type and
 * sub-rule flag its entity is bound to, unless given, and a new rule the order its handler gives it.
 */
public class WFRuleValidator extends EntityValidator {

    public WFRuleValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws SDPAPIException {
        // This runs first, so the mandatory checks see the input before defaults are added; a
        // mandatory field with a default is excused there anyway.
        super.validateAndPreProcess(oldBean, newBean);
        for (String name : new String[]{"module", "rule_type", "is_subrule"}) {
            Field field = entity.getFieldByName(name);
            // Skips updates, fields the entity lacks or that have no default, and values already
            // given; isNull is true for an absent key or JSON null.
            if (oldBean != null || field == null || field.getDefaultValue() == null || !newBean.isNull(name)) {
                continue;
            }
            String value = field.getDefaultValue();
            try {
                // module becomes {id, name} with the id from WorkFlowRuleUtil.getModuleId.
                // is_subrule becomes a Boolean, where anything other than "true" in any case gives
                // false. rule_type is kept as text.
                newBean.put(name, "module".equals(name) ? new JSONObject().put("id", WorkFlowRuleUtil.getModuleId(value)).put("name", value)
                        : "is_subrule".equals(name) ? (Object) Boolean.valueOf(value) : value);
            } catch (Exception e) {
                throw new SDPAPIException(4004, name);
            }
        }
    }

    @Override
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        if (apiRequest.operation == EntityOperation.ADD && currentBean instanceof WFRuleBean) {
            // Overwrites any order given in the input, and requires the entity's handler to be a
            // WFRuleHandler.
            currentBean.put("order", ((WFRuleHandler) entity.getHandlerInstance()).getNextRuleOrderID((WFRuleBean) currentBean));
        }
        return super.doFieldValidation(diff, apiRequest, currentBean);
    }
}
