/*
 * Acts on writes in two phases. Before the write it checks only booked assets: it asks
 * AssetBookingUtil whether the asset is loanable for its item, and fails the write if not. After
 * the write it takes the bean from the event, using the old read-only bean on delete. It then
 * dispatches on the bean's class and on the internal operation stored as a transient value on the
 * request.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBookingBean;
import com.calvodex.sdpod.v3api.bean.BookedAssetBean;
import com.calvodex.sdpod.v3api.bean.BookingItemBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bookings, their items and booked assets, through AssetBookingUtil: an asset is booked only when it
 * is free for its item in the booking's time; a booked asset added, removed or loaned recounts its
 * item and rolls the item's and the booking's status up; an item canceled (booking_operation
 * cancel) is rolled up and its user mailed, as is the user of a new or a rescheduled booking.
 */
public class AssetBookingListener implements EntityListener {

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        if (!(event.new_beanobj instanceof BookedAssetBean)) {
            return;
        }
        BookedAssetBean bookedAsset = (BookedAssetBean) event.new_beanobj;
        Long assetId = bookedAsset.getAssetId();
        // Nothing is checked when there is no asset, or on an update that leaves the asset
        // unchanged, so edits to other fields of a booked asset skip the availability query.
        if (assetId == null || (event.getType() == EventType.UPDATE && !event.differingValues.containsKey("asset"))) {
            return;
        }
        BookingItemBean item = bookedAsset.getBookingItem();
        AssetBookingBean booking = item.getBooking();
        // The asset itself, among the assets matching the item's criteria.
        JSONObject criteria = new JSONObject().put("field", "id").put("condition", "is").put("value", assetId);
        if (item.getCriteria() != null) {
            // The item's own criteria become an ANDed child of the id condition, so the asset must
            // match both. The criteria are parsed afresh from their string form, so adding
            // logical_operator leaves the item's own criteria object untouched.
            criteria.put("children", new JSONArray().put(new JSONObject(item.getCriteria().toString()).put("logical_operator", "AND")));
        }
        // The query gets the booking's user and time window, the item's product type, the item id
        // and the asset id. An empty answer means the asset is not available for this item, and
        // the write fails with status 4001 on field asset.
        if (AssetBookingUtil.getInstance().getLoanableAssets(booking.getUserID(), booking.getStartTime(), booking.getEndTime(),
                item.getProductTypeId(), criteria, 1, item.getId(), assetId, false, null).isEmpty()) {
            throw new SDPAPIException(4001, "asset");
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        AssetBookingUtil util = AssetBookingUtil.getInstance();
        Object operation = event.request.getTransientValue(AssetBookingUtil.INTERNAL_OP_NAME);
        EntityBeanObject bean = event.getType() == EventType.DELETE ? event.old_ro_beanobj : event.new_beanobj;
        if (bean instanceof BookedAssetBean) {
            // Adds and deletes always recount. An update recounts only when is_loaned changed, so
            // other updates to a booked asset do nothing here.
            if (event.getType() != EventType.UPDATE || event.differingValues.containsKey("is_loaned")) {
                // The item's total is recounted first, and the status roll-up runs after it.
                util.updateTotalCount(((BookedAssetBean) bean).getBookingItemId());
                util.checkAndUpdateBookingItemStatus(((BookedAssetBean) bean).getBookingItem());
            }
        } else if (bean instanceof BookingItemBean) {
            // A booking item is handled only when the request carries the cancel operation; any
            // other write of an item does nothing here.
            if (AssetBookingUtil.CANCEL.equals(operation)) {
                util.checkAndUpdateBookingItemStatus((BookingItemBean) bean);
                util.sendBookingNotification("Cancel_Booking_Notification", bean);
            }
        } else if (event.getType() == EventType.ADD) {
            util.sendBookingNotification("New_Booking_Notification", bean);
        } else if (AssetBookingUtil.RESCHEDULE.equals(operation)) {
            util.sendBookingNotification("Reschedule_Booking_Notification", bean);
        }
    }
}
