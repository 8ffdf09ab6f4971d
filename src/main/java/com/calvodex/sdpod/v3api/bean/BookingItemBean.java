/*
 * Typed getters over a booking item record: its booking (as a lazy bean from
 * AssetBookingBean.reference), product type, criteria, requested count, booked assets and status.
 * A missing key gives null, except count, which gives 0.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An item of a booking: a count of assets of a product type matching criteria, and the booked assets.
 */
public class BookingItemBean extends EntityBeanObject {

    public Long getBookingID() {
        return lookupId("booking");
    }

    /** The booking, read when first used. */
    public AssetBookingBean getBooking() {
        // A new reference on every call; the booking is read through the API only when the
        // returned bean is first asked for a value other than its id.
        return AssetBookingBean.reference(getBookingID());
    }

    public Long getProductTypeId() {
        return lookupId("product_type");
    }

    /** The product type as a lookup value {id, name}. */
    public EntityBeanObject getProductType() {
        // Copies the lookup's keys into a fresh plain bean, so changes to the copy do not reach
        // this item; a missing product type gives an empty bean, not null.
        EntityBeanObject type = new EntityBeanObject();
        JSONObject value = optJSONObject("product_type");
        if (value != null) {
            for (String key : value.keySet()) {
                type.put(key, value.get(key));
            }
        }
        return type;
    }

    public JSONObject getCriteria() {
        return optJSONObject("criteria");
    }

    public int getCount() {
        // optInt gives 0 when count is missing or not a number.
        return optInt("count");
    }

    public void setCount(int count) {
        put("count", count);
    }

    /** The booked assets, as {@link BookedAssetBean}s. */
    public JSONArray getAssets() {
        return optJSONArray("booked_assets");
    }

    public void setBookedAssets(JSONArray bookedAssets) {
        put("booked_assets", bookedAssets);
    }

    public String getStatusName() {
        JSONObject status = optJSONObject("status");
        return status == null ? null : status.optString("name", null);
    }

    public String getInternalStatusName() {
        JSONObject status = optJSONObject("status");
        return status == null ? null : status.optString("internal_name", null);
    }
}
