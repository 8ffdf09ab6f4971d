/*
 * Typed access to a booked asset: the ids of its asset, booking and booking item come through
 * lookupId, the booking comes as a lazy reference bean, and the booking item is read through the
 * API on each call.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

/**
 * An asset booked for a booking item; is_loaned once it is handed out.
 */
public class BookedAssetBean extends EntityBeanObject {

    public Long getAssetId() {
        return lookupId("asset");
    }

    /** Sets the asset; null leaves the booked asset without one. */
    public void setAsset(AssetBean asset) {
        // Stores JSON null rather than removing the key, so the key stays present and lookupId
        // reads it as null.
        put("asset", asset == null ? JSONObject.NULL : asset);
    }

    public Long getAssetBookingId() {
        return lookupId("booking");
    }

    /** The booking, read when first used. */
    public AssetBookingBean getAssetBooking() {
        // Each call makes a new reference bean, so every returned bean does its own read on first
        // use; with no booking id the bean has a null id.
        return AssetBookingBean.reference(getAssetBookingId());
    }

    public void setAssetBooking(AssetBookingBean booking) {
        put("booking", booking == null ? JSONObject.NULL : booking);
    }

    public Long getBookingItemId() {
        return lookupId("booking_item");
    }

    /** The booking item, read through the API. */
    public BookingItemBean getBookingItem() throws Exception {
        // Not cached: every call reads the booking item through SDPAPIUtil again.
        return (BookingItemBean) SDPAPIUtil.getJSONObjectForEntity("booking_item", getBookingItemId(), EntityOperation.GET, null, null, true, null);
    }

    public boolean isLoaned() {
        return optBoolean("is_loaned");
    }
}
