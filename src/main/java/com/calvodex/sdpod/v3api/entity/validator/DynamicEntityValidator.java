/*
 * Adds cm_fields checks to the default field validation, then hands over to EntityValidator.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Map;

import org.json.JSONObject;

/**
 * The validator of a dynamic entity: the cm_fields given must be fields its module adds, each value of
 * its field's type (4001 otherwise).
 */
public class DynamicEntityValidator extends EntityValidator {

    public DynamicEntityValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        JSONObject values = currentBean.optJSONObject("cm_fields");
        // The checks run only when cm_fields was given in the input as a JSON object; a value of
        // another type or an absent key skips them.
        if (values != null && currentBean.getTrackedJSONKeys().contains("cm_fields")) {
            for (String key : values.keySet()) {
                Field field = entity.getFieldByName(key);
                // Keys naming an ordinary field of the entity, or no field at all, are also
                // refused, since only DynamicField instances pass.
                if (!(field instanceof DynamicField)) {
                    throw new SDPAPIException(4001, "cm_fields." + key);
                }
                // Empty values pass checkValue unchecked.
                checkValue(field, values.get(key));
            }
        }
        return super.doFieldValidation(diff, apiRequest, currentBean);
    }
}
