/*
 * Reads a product type's name and description, and the id and name of its resource type and
 * category lookups, giving null for missing keys.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A product type: its name, description, resource type and category.
 */
public class ProductTypeBean extends EntityBeanObject {

    public String getProductTypeName() {
        return optString("name", null);
    }

    public String getProductTypeDescription() {
        // An explicit JSON null description gives null, the same as a missing one.
        return opt("description") == JSONObject.NULL ? null : optString("description", null);
    }

    public Long getResourceTypeID() {
        // The resource type sits under the key "type", not "resource_type".
        return lookupId("type");
    }

    public String getResourceTypeName() {
        JSONObject type = optJSONObject("type");
        return type == null ? null : type.optString("name", null);
    }

    public Long getAssetCategoryID() {
        return lookupId("category");
    }
}
