/*
 * Reads a booking field's product type id, group name and field name; a missing key gives null.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A field of a product type's assets that bookings may ask for (group_name.field_name).
 */
public class BookingFieldBean extends EntityBeanObject {

    public Long getProductTypeId() {
        return lookupId("product_type");
    }

    public String getGroupName() {
        return optString("group_name", null);
    }

    public String getFieldName() {
        return optString("field_name", null);
    }
}
