/*
 * Extends dynamic-entity validation with checks driven by the custom module behind the entity.
 * Once the base validation passes, it loads the module record for the entity's sub module. It
 * refuses sub entities and sub forms that are not reached through navigation info, and puts the
 * module record on the current bean. It then rejects any tracked input key that is not a field of
 * the module's first layout.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InstanceValidator extends DynamicEntityValidator{
    public InstanceValidator(Entity entity) {
        super(entity);
    }


    @Override
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        // Base validation runs first; if it fails, none of the module checks run and its false
        // result is returned unchanged.
        boolean isValid=super.doFieldValidation(diff,apiRequest,currentBean);
        if(isValid) {
            Long moduleId=((DynamicEntity)this.entity).getSubModuleId();
            // Reads the custom_module record whose id is this entity's sub-module id.
            EntityBeanObject moduleBean=(EntityBeanObject)SDPAPIUtil.getJSONObjectForEntity("custom_module",moduleId,EntityOperation.GET,null,null,false, null);
            // The stored entity_type is upper-cased to match the enum constant names; an unknown
            // value makes valueOf throw.
            CustomModuleConstants.CustomEntityType entityType=CustomModuleConstants.CustomEntityType.valueOf(moduleBean.getString("entity_type").toUpperCase());
            // Sub entities and sub forms can only be reached through a parent
            if((entityType== CustomModuleConstants.CustomEntityType.SUB_ENTITY || entityType== CustomModuleConstants.CustomEntityType.SUB_FORM) && apiRequest.navigationInfo==null){
                throw new SDPAPIException(4007);
            }
            // Stores the module record on the bean under "module".
            currentBean.put("module",moduleBean);
            // Only the first layout of the module is used to build the list of allowed field
            // names.
            Layout layout=Layout.parse(moduleBean.getJSONArray("layouts").getJSONObject(0));
            List<LayoutField> fields=layout.getFields();
            List<String> layoutFieldNamesList=new ArrayList<>();
            for(LayoutField field:fields){
                String fieldNameByDotNotation=field.getNameByDotNotation(this.entity);
                // Layout fields that give no dot-notation name are left out, so a key for such a
                // field fails the check below.
                if(fieldNameByDotNotation!=null){
                    layoutFieldNamesList.add(fieldNameByDotNotation);
                }
            }
            List<String> trackedJSONKeys=currentBean.getTrackedJSONKeys();
            for(String key:trackedJSONKeys){
                // "id" and "cm_fields" are always allowed. For example, tracked keys [id, title,
                // color] against layout names [title] throw error 4001 carrying "color".
                if(!key.equals("id") && !key.equals("cm_fields") && !layoutFieldNamesList.contains(key)){
                    throw new SDPAPIException(4001,key);
                }
            }
        }
        return isValid;
    }
}
