package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.AssetBookingBean;
import com.calvodex.sdpod.v3api.bean.BookedAssetBean;
import com.calvodex.sdpod.v3api.bean.BookingItemBean;
import com.calvodex.sdpod.v3api.bean.BookingSettingsBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetBookingUtil {

    private static AssetBookingUtil util = null;

    protected AssetBookingUtil() {

    }

    private static final Logger LOGGER = Logger.getLogger(AssetBookingUtil.class.getName());

    public static final String BOOKING_SETTINGS = "asset_booking_setting";
    public static final String ASSET_BOOKING = "asset_booking";
    public static final String BOOKING_ITEM = "booking_item";
    public static final String BOOKED_ASSET = "booked_asset";
    public static final String BOOKING_STATUS = "asset_booking_status";

    public static final String BOOKING_PURPOSE = "booking_purpose";
    public static final String BOOKING_FIELD = "booking_field";
    public static final String OPEN = "Open";
    public static final String READY_FOR_PICKUP = "Ready For Pickup";
    public static final String PARTIALLY_LOANED = "Partially Loaned";
    public static final String LOANED = "Loaned";
    public static final String CANCELED = "Canceled";
    public static final String RESCHEDULE_OPER = "Rescheduled";
    public static final String CANCEL = "cancel";
    public static final String RESCHEDULE = "reschedule";
    public static final String GETASSETSUMMARY = "get_asset_summary";
    public static final String INTERNAL_OP_NAME = "booking_operation";
    public static final String GETFIELDVALUES = "get_values";

    public static final String BOOKING_TECH = "BookingTechnician";
    public static final String BOOKING_ADMIN = "BookingAdmin";

    public static final String NOTIFICATION_TO= "to";
    public static final String NOTIFICATION_SUBJECT= "subject";
    public static final String NOTIFICATION_MESSAGE= "message";
    public static final String NOTIFICATION_CC= "cc";
    public static final String NOTIFICATION_NAME= "notification_name";
    public static final String NOTIFICATION_BOOKINGID= "booking_id";
    public static final String NOTIFICATION_CUSTOMID= "custom_id";
    public static final String NOTIFICATION_BOOKING_ITEMS= "booking_items";
    public static final String NOTIFICATION_ISDYNAMIC= "send_dynamic_notification";
    public static final String NOTIFICATION_BOOKING_TECH= "booking_technicians";
    public static final String NOTIFICATION_PORTALID = "PORTALID";

    public static AssetBookingUtil getInstance() {
        if(util == null)
            util = new AssetBookingUtil();
        return  util;
    }
    /**
     * Answers whether the My Assets widget is turned off. The result is cached under
     * IS_ASSET_WIDGET_DISABLED against the CreatorDashboard and WidgetDimensionDetail tables, so
     * the lookups below run only on a cache miss.
     */
    public Boolean isMyAssetWidgetDisabled() {
        List tableNames = new ArrayList();
        tableNames.add("CreatorDashboard");
        tableNames.add("WidgetDimensionDetail");
        Object isDisabled = CacheManager.getCacheRepository().getFromCache("IS_ASSET_WIDGET_DISABLED", tableNames, true);
        if(isDisabled == null) {
            // Defaults to false. Any failure below is logged and false is still cached, as is the
            // result for builds that are not service desk builds.
            isDisabled=false;
            try {
                if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                    boolean is_zc_enabled = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ZC_BUILDER_ENABLED", "HOMEPAGE_CONFIG", "false"));
                    // With ZC_BUILDER_ENABLED on (default "false"), the widget counts as disabled
                    // when no selected creator dashboard has a structure containing "My Assets".
                    if(is_zc_enabled) {
                        Entity entity = Entity.getByName("creator_dashboard");
                        try {
                            DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
                            JSONObject searchCri = new JSONObject().put("field", "is_selected").put("value",  "true").put("condition", "=");
                            JSONArray children = new JSONArray();
                            JSONObject childCri = new JSONObject().put("field", "structure").put("value",  "My Assets").put("condition", "contains").put("logical_operator", "AND");
                            children.put(childCri);
                            searchCri.put("children",  children);
                            Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(searchCri)).build();
                            EntityBeanObject creatorBean = handler.searchAndGet(rule);
                            if(creatorBean == null) {
                                isDisabled=true;
                            }
                        } catch (Exception e) {
                            // Rethrown so the outer catch logs it and the default value is kept.
                            throw new RuntimeException(e);
                        }
                    }else {
                        // Otherwise only the first WidgetDimensionDetail row whose VIEWNAME
                        // matches ssp_published is consulted.
                        Criteria cri = new Criteria(Column.getColumn("WidgetDimensionDetail", "VIEWNAME"), "ssp_published", 0);
                        DataObject daob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("WidgetDimensionDetail", cri);
                        if (!daob.isEmpty()) {
                            Row row = daob.getRow("WidgetDimensionDetail");
                            if (row != null) {
                                JSONObject dimensionJSON = new JSONObject((String)row.get("DIMINFO"));
                                JSONObject removedWidgets = dimensionJSON.optJSONObject("RemovedWidgets");
                                Set keys = removedWidgets.keySet();
                                // The widget is disabled when the key "7" appears among the
                                // RemovedWidgets in that row's DIMINFO JSON.
                                if(keys.contains("7")) {
                                    isDisabled=true;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while invoking booking operation - IS_ASSET_WIDGET_DISABLED : ", e);

            }
            CacheManager.getCacheRepository().addToCache("IS_ASSET_WIDGET_DISABLED", isDisabled,tableNames);
        }
        return (Boolean) isDisabled;
    }

    /**
     * Booking settings are a single record, fetched as the one with id 1.
     */
    public BookingSettingsBean getBookingSettings() throws Exception {
        Entity entity = Entity.getByName("asset_booking_setting");
        DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(RuleParser.getCriteriaObject("id", null, 1))).build();
        BookingSettingsBean settings = (BookingSettingsBean) handler.searchAndGet(rule);
        return settings;
    }

    /**
     * Returns false rather than throwing when the settings cannot be read.
     */
    public Boolean isBookingEnabled() {
        boolean isenabled = false;
        try {
            BookingSettingsBean settings = AssetBookingUtil.getInstance().getBookingSettings();
            isenabled = settings.isBookingEnabled();
       } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting booking settings details: ", e);

        }
        return isenabled;
    }


    /**
     * Collects every booked-asset record for the asset that is not yet loaned, optionally skipping
     * one booking. When both times are given, it keeps only those that clash with the requested
     * period.
     */
    private JSONArray getActiveBookings(Long assetId, Long startTime, Long endTime, Long excludeBookingId) throws Exception {
        JSONArray bookings = new JSONArray();
        JSONObject listInfo = new JSONObject();
        listInfo.put("get_total_count", true);
        // Pages of 100 sorted by ascending booking id, so successive start_index offsets walk a
        // stable order.
        listInfo.put("row_count", 100);
        listInfo.put("sort_field", "booking.id");
        listInfo.put("sort_order", "asc");

        JSONObject searchCri = new JSONObject().put("field", "is_loaned").put("condition", "=").put("value", false).put("logical_operator", "AND");
        JSONArray children = new JSONArray();
        children.put(new JSONObject().put("field", "asset.id").put("condition", "=").put("value", assetId).put("logical_operator", "AND"));
        if (excludeBookingId != null) {
            children.put(new JSONObject().put("field", "booking.id").put("condition", "!=").put("value", excludeBookingId).put("logical_operator", "AND"));
        }

        // Without both times, every non-loaned booking of the asset is returned.
        if (startTime != null && endTime != null) {
            BookingSettingsBean settings = null;
            try {
                settings = AssetBookingUtil.getInstance().getBookingSettings();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while constructing booking criteria: ", e);
            }
            long intervalTime = settings.getBookingIntervalTime();
            // The window is widened by the booking interval on both sides, so bookings must leave
            // that gap between them. For example, start 1000, end 2000 and interval 100 give a
            // window of 900 to 2100.
            long from = (startTime - intervalTime), to = (endTime + intervalTime);
            Long dates[] = {from, to};
            // check if any existing bookings are there,
            JSONObject bookingTimeCri = new JSONObject().put("field", "booking.start_time").put("condition", "between").put("values", dates).put("logical_operator", "AND");
            JSONArray timeCriChildren = new JSONArray();
            timeCriChildren.put(new JSONObject().put("field", "booking.end_time").put("condition", "between").put("values", dates).put("logical_operator", "OR"));

            timeCriChildren.put(new JSONObject().put("field", "booking.start_time").put("condition", "lte").put("values", startTime).put("logical_operator", "OR").put("children", new JSONArray().put(
                    new JSONObject().put("field", "booking.end_time").put("condition", "gte").put("values", endTime).put("logical_operator", "AND")
            )));

            timeCriChildren.put(new JSONObject().put("field", "booking.start_time").put("condition", "=").put("value", startTime).put("logical_operator", "OR"));
            timeCriChildren.put(new JSONObject().put("field", "booking.start_time").put("condition", "=").put("value", endTime).put("logical_operator", "OR"));

            timeCriChildren.put(new JSONObject().put("field", "booking.end_time").put("condition", "=").put("value", startTime).put("logical_operator", "OR"));
            timeCriChildren.put(new JSONObject().put("field", "booking.end_time").put("condition", "=").put("value", endTime).put("logical_operator", "OR"));
            bookingTimeCri.put("children", timeCriChildren);
            children.put(bookingTimeCri);
        }
        searchCri.put("children", children);

        int totalCount = 0;
        // Stops when a page reports no more rows or no result comes back. The total_count from
        // each page also bounds the offset.
        for (int start_index = 0; start_index <= totalCount; start_index += 100) {
            listInfo.put("start_index", start_index);
            listInfo.put("search_criteria", searchCri);
            // get all the existing booked assets

            JSONObject resultJSON = getBookedAssets(listInfo);
            if (resultJSON == null) {
                break;
            }
            JSONArray assetArray = resultJSON.optJSONArray("booked_assets");
            int len = assetArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject assetBooking = assetArray.optJSONObject(i);
                bookings.put(assetBooking);
            }
            JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
            boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
            totalCount = resultListJSON.optInt("total_count");
            if (!has_more_rows) {
                break;
            }
        }
        return bookings;
    }

    /*
       Get all the active bookings based on the time and assets and check whether the allocated asset is available or not, and also if the included asset is available
       If not available, assign new available one.
    */
    public void checkAndUpdateBookings(Long assetId, Boolean allowEmptyAsset, Boolean includeAsset) throws Exception {
        checkAndUpdateBookings(assetId, allowEmptyAsset, includeAsset,  null, null);
    }

    public void checkAndUpdateBookings(Long assetId, Boolean allowEmptyAsset, Boolean includeAsset, Long startTime, Long endTime) throws Exception {
        checkAndUpdateBookings(assetId, allowEmptyAsset, includeAsset,  startTime, endTime, null);
    }

    /**
     * Moves each active booking of the asset to the first loanable asset for that booking's user,
     * period, product type and criteria.
     */
    public void checkAndUpdateBookings(Long assetId, Boolean allowEmptyAsset, Boolean includeAsset, Long startTime, Long endTime, Long excludeBookingId) throws Exception {
        JSONArray bookings = getActiveBookings(assetId, startTime, endTime, excludeBookingId);
        if (bookings.length() > 0) {
            int bookingLength = bookings.length();
            for (int i = 0; i < bookingLength; i++) {
                // The records from the booked-asset listing are expected to be BookedAssetBean
                // instances.
                BookedAssetBean assetBean = (BookedAssetBean) bookings.optJSONObject(i);
                BookingItemBean itemBean = assetBean.getBookingItem();
                AssetBookingBean bookingBean = assetBean.getAssetBooking();
                // get availability of asset
                Long productTypeId = itemBean.getProductTypeId();
                Long itemId = null, criteriaAssetId = null;
                // The item id and this asset id are passed on only when includeAsset is true;
                // otherwise both are null.
                if (includeAsset) {
                    itemId = itemBean.getId();
                    criteriaAssetId = assetId;
                }
                JSONArray loanableAssets;
                Boolean isAssetChanged = true;
                loanableAssets = getLoanableAssets(bookingBean.getUserID(), bookingBean.getStartTime(), bookingBean.getEndTime(), productTypeId, itemBean.getCriteria(), 1, itemId, criteriaAssetId, false, null);
                if (loanableAssets.length() == 0) {
                    // With no alternative, the call fails unless empty assets are allowed. In that
                    // case the booking is left with no asset and is still updated.
                    if (!allowEmptyAsset) {
                        throw new Exception("Unable to change the asset value as there are active bookings");
                    } else {
                        assetBean.setAsset(null);
                    }
                } else {
                    Long resourceId = loanableAssets.optLong(0);
                    // If the first loanable asset is this same asset, the update is skipped.
                    if (resourceId.equals(assetId)) {
                        isAssetChanged = false;
                    }
                    AssetBean loanableAsset = (AssetBean) EntityBeanObject.getNewBeanObject(Entity.getByName("asset"));
                    loanableAsset.setId(resourceId);
                    assetBean.setAsset(loanableAsset);
                }
                if (isAssetChanged) {
                    HashMap transient_values = new HashMap();
                    String comments = "Asset has been changed due to reshuffling of the assets based on the availability";
                    transient_values.put("COMMENTS", comments);
                    // Runs as the system user with a comment recording the reshuffle. A failed
                    // update is only logged, and the loop goes on to the next booking.
                    APIRequest req = SDPAPIUtil.invokeUpdateAPI(BOOKED_ASSET, assetBean.getId(), null, assetBean, MDHUsers.getInstance().getSystemUser(), true, true, true, true, transient_values, false, false);
                    if (!SDPAPIUtil.isAPICallSuccessfull(req)) {
                        LOGGER.log(Level.INFO, "Exception while updating the asset for the booked asset : " + assetBean.getId());
                    }
                }

            }
        }
    }

    /**
     * Retired helpdesks never allow rescheduling. Otherwise only Canceled, Loaned and Partially
     * Loaned bookings are blocked, so Open and Ready For Pickup bookings can move.
     */
    public Boolean canRescheduleBooking(EntityBeanObject eob) {
        boolean isRetiredHelpdesk = MDHSettings.getInstance().isRetiredHelpdesk(MDHThreadLocal.getHelpdesk());
        if (isRetiredHelpdesk) {
            return false;    //no need to do this check if helpdesk is retired
        }
        boolean reschedule = false;
        AssetBookingBean booking = (AssetBookingBean) eob;
        reschedule = !CANCELED.equals(booking.getInternalStatusName()) && !LOANED.equals(booking.getInternalStatusName()) && !PARTIALLY_LOANED.equals(booking.getInternalStatusName());
        return reschedule;
    }

    /**
     * Picks bean.getCount() assets for the item in the new period, reusing the existing
     * booked-asset ids by position. excludedAssets must not be null. It is extended with every
     * chosen asset, so a caller sharing it across items never gets the same asset twice.
     */
    private BookingItemBean getAssetAvailabilityWithShuffling(BookingItemBean bean, Long userId, Long startTime, Long endTime, JSONArray  excludedAssets) throws Exception {
        BookingItemBean itemBean = bean;
        Long productTypeId = itemBean.getProductTypeId();
        JSONObject criteria = itemBean.getCriteria();
        JSONArray bookedAssets = new JSONArray();
        JSONArray oldAssociatedAssets = new JSONArray(), oldBookedAssetIds = new JSONArray();
        // Current asset ids go to getLoanableAssets along with the item id. The booked-asset ids
        // are kept for reuse on the new allocations.
        JSONArray associatedBookedAssets = itemBean.getAssets(); // Booked assets
        if (associatedBookedAssets != null) {
            for (int i = 0, associatedAssetslen = associatedBookedAssets.length(); i < associatedAssetslen; i++) {
                BookedAssetBean bookedasset = (BookedAssetBean) associatedBookedAssets.opt(i);
                Long oldAssetId = bookedasset.getAssetId();
                if (oldAssetId != null) {
                    oldAssociatedAssets.put(oldAssetId);
                }
                oldBookedAssetIds.put(bookedasset.getId());
            }
        }

        JSONArray newAssetsArr = getLoanableAssets(userId, startTime, endTime, productTypeId, criteria, bean.getCount(), bean.getId(), oldAssociatedAssets, false, excludedAssets);
        for (int i = 0, newAssetsLen = newAssetsArr.length(); i < newAssetsLen ; i++) {
            Long resourceId = newAssetsArr.optLong(i);
            AssetBean assetJSON = (AssetBean)EntityBeanObject.getNewBeanObject(Entity.getByName("asset"));
            assetJSON.setId(resourceId);
            BookedAssetBean assetbean = (BookedAssetBean) EntityBeanObject.getNewBeanObject(Entity.getByName(BOOKED_ASSET));
            assetbean.setAssetBooking(itemBean.getBooking());
            assetbean.setAsset(assetJSON);
            // optLong yields 0 when there are more new assets than existing records.
            assetbean.setId(oldBookedAssetIds.optLong(i)); // Re-setting the id's as existing
            bookedAssets.put(assetbean);
            excludedAssets.put(assetJSON.getId());
        }
        // For example, a count of 3 with 2 assets found directly leaves 1 to obtain by shuffling.
        int unavailableAssetsCount = bean.getCount() - newAssetsArr.length();
        int newAssetsCount = newAssetsArr.length();
        while (unavailableAssetsCount > 0) {
            int row_count = 100;
            // Each pass fetches up to 100 further candidates outside excludedAssets. An empty page
            // means nothing is left to shuffle, and the reschedule fails.
            JSONArray assetArray = getLoanableAssets(userId, startTime, endTime, productTypeId, criteria, row_count, null, (Long) null, true, excludedAssets);
            if (assetArray.length() == 0) {
                throw new SDPAPIException("booking.reschedule.failure", 4001, "total_count");
            }
            for (int j = 0, len = assetArray.length(); j < len; j++) {
                Long resourceId = assetArray.optLong(j);
                AssetBean assetJSON = (AssetBean)EntityBeanObject.getNewBeanObject(Entity.getByName("asset"));
                assetJSON.setId(resourceId);
                Long shuffleAssetId = assetJSON.getId();
                // The candidate is excluded before the attempt, so it is never retried even when
                // moving its bookings fails.
                excludedAssets.put(shuffleAssetId);
                try {
                    // Moves this candidate's other bookings in the period to different assets,
                    // ignoring the booking being rescheduled. If any of them cannot be moved, the
                    // candidate is skipped. Moves already made are not undone here if this method
                    // later throws.
                    checkAndUpdateBookings(shuffleAssetId, false, false, startTime, endTime, bean.getBookingID());
                } catch (Exception e) {
                    LOGGER.log(Level.INFO,"Unable to allocate this asset, as this asset is not available",e);
                    continue;
                }
                if (shuffleAssetId != null) {
                    BookedAssetBean assetbean = (BookedAssetBean) EntityBeanObject.getNewBeanObject(Entity.getByName(BOOKED_ASSET));
                    assetbean.setAssetBooking(itemBean.getBooking());
                    AssetBean newAssetJSON = assetJSON;
                    assetbean.setAsset(newAssetJSON);
                    assetbean.setId(oldBookedAssetIds.optLong(newAssetsCount)); // Re-setting the id's as existing
                    bookedAssets.put(assetbean);
                    newAssetsCount++;
                    unavailableAssetsCount--;
                }
            }
        }
        // The reschedule must keep exactly as many booked assets as the item already had. Any
        // other total fails with the same 4001 error.
        if (oldBookedAssetIds.length() != bookedAssets.length()) {   // check to confirm only if same count is changed
            throw new SDPAPIException("booking.reschedule.failure", 4001, "total_count");
        }
        itemBean.setBookedAssets(bookedAssets);
        return itemBean;
    }

}
