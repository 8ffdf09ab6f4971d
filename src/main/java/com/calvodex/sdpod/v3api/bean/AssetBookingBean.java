/*
 * Wraps an asset booking record with typed getters for its user, times, status, items and site. A
 * bean made by reference() holds only its id and reads the whole record through SDPAPIUtil the
 * first time any other key is asked for, copying every returned key into itself; beans made any
 * other way never read. Times are stored as objects whose "value" is the time as text.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A booking of assets by a user for a time window, with its booking items.
 */
public class AssetBookingBean extends EntityBeanObject {

    /**
     * True while the bean holds only its id and the record has yet to be read.
     */
    private boolean reference;

    /** The booking of the id, read through the API when a value other than its id is first asked. */
    public static AssetBookingBean reference(Long id) {
        AssetBookingBean booking = new AssetBookingBean();
        booking.setId(id);
        booking.reference = true;
        return booking;
    }

    @Override
    public Object opt(String key) {
        // Asking for the id never triggers the read, so getId, which the read itself calls, does
        // not recurse.
        if (reference && !"id".equals(key)) {
            // Cleared before the read, so the record is read at most once; after a failed read,
            // later calls see only what the bean already holds.
            reference = false;
            try {
                JSONObject record = SDPAPIUtil.getJSONObjectForEntity("asset_booking", getId(), EntityOperation.GET, null, null, true, null);
                if (record != null) {
                    for (String name : record.keySet()) {
                        // Keys from the record overwrite any that were set on the bean before the
                        // read.
                        put(name, record.get(name));
                    }
                }
            } catch (Exception e) {
                // Any failure of the read, checked or not, reaches the caller unchecked, with the
                // booking id in the message.
                throw new IllegalStateException("Cannot read booking " + getId(), e);
            }
        }
        return super.opt(key);
    }

    public Long getUserID() {
        return lookupId("booked_by");
    }

    public String getUserName() {
        JSONObject user = optJSONObject("booked_by");
        return user == null ? null : user.optString("name", null);
    }

    public Long getStartTime() {
        return dateValue("start_time");
    }

    public void setStartTime(Long time) {
        // String.valueOf receives a Long, so a null time is stored as the text "null", which
        // getStartTime then reads back as null.
        put("start_time", new JSONObject().put("value", String.valueOf(time)));
    }

    public Long getEndTime() {
        return dateValue("end_time");
    }

    public void setEndTime(Long time) {
        put("end_time", new JSONObject().put("value", String.valueOf(time)));
    }

    public String getStartTimeDisplay() {
        return dateDisplay("start_time");
    }

    public String getEndTimeDisplay() {
        return dateDisplay("end_time");
    }

    public void setComments(String comments) {
        put("comments", comments);
    }

    public String getInternalStatusName() {
        JSONObject status = optJSONObject("status");
        return status == null ? null : status.optString("internal_name", null);
    }

    /** The items, as {@link BookingItemBean}s. */
    public JSONArray getBookingItems() {
        // Null when the record has no booking_items array.
        return optJSONArray("booking_items");
    }

    public void setBookingItems(JSONArray items) {
        put("booking_items", items);
    }

    /** The number users see for the booking: its id. */
    public Long getDisplayId() {
        // The same value as getId; nothing is computed.
        return getId();
    }

    public Long getSiteID() {
        return lookupId("site");
    }

    private String dateDisplay(String key) {
        JSONObject date = optJSONObject(key);
        return date == null ? null : date.optString("display_value", null);
    }
}
