package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.AssetBookingBean;
import com.calvodex.sdpod.v3api.bean.AssetLoanBean;
import com.calvodex.sdpod.v3api.bean.BookedAssetBean;
import com.calvodex.sdpod.v3api.bean.BookingFieldBean;
import com.calvodex.sdpod.v3api.bean.BookingItemBean;
import com.calvodex.sdpod.v3api.bean.BookingSettingsBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.AssetEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is a Util class for Booking.
 *
 * Turns booking criteria into readable text and sends booking notification mails that contain an
 * HTML table of the booked items.
 *
 * Helper for reminding booking technicians to allocate assets to asset bookings.
 */
public class AssetBookingUtil {


    /**
     * Shared instance, created on the first getInstance call. The class holds no other instance
     * state, so every method works only from its arguments, the database, the cache and the
     * thread-local helpdesk, user and API request context.
     */
    private static AssetBookingUtil util = null;

    /**
     * Protected, so outside this package and subclasses, instances are obtained through
     * getInstance.
     */
    protected AssetBookingUtil() {

    }

    private static final Logger LOGGER = Logger.getLogger(AssetBookingUtil.class.getName());

    /**
     * Entity names used with Entity.getByName and the SDPAPIUtil calls. BOOKED_ASSET is referenced
     * by name, and the other names also appear in the methods as string literals with the same
     * text.
     */
    public static final String BOOKING_SETTINGS = "asset_booking_setting";
    public static final String ASSET_BOOKING = "asset_booking";
    public static final String BOOKING_ITEM = "booking_item";
    public static final String BOOKED_ASSET = "booked_asset";
    public static final String BOOKING_STATUS = "asset_booking_status";

    /**
     * Further entity names. The field-sync methods pass "booking_field" to the list, add and
     * delete calls as a literal.
     */
    public static final String BOOKING_PURPOSE = "booking_purpose";
    public static final String BOOKING_FIELD = "booking_field";
    /**
     * Internal status names of bookings and booking items. canRescheduleBooking compares against
     * CANCELED, LOANED and PARTIALLY_LOANED, and the roll-up methods
     * checkAndUpdateBookingItemStatus and checkAndUpdateBookingStatus use the same texts as
     * literals.
     */
    public static final String OPEN = "Open";
    public static final String READY_FOR_PICKUP = "Ready For Pickup";
    public static final String PARTIALLY_LOANED = "Partially Loaned";
    public static final String LOANED = "Loaned";
    public static final String CANCELED = "Canceled";
    public static final String RESCHEDULE_OPER = "Rescheduled";
    /**
     * Operation values carried under the "booking_operation" transient key (INTERNAL_OP_NAME).
     * rescheduleBooking sends "reschedule" and cancelBookingItem sends "cancel", while
     * changeStatus sends the target status name itself.
     */
    public static final String CANCEL = "cancel";
    public static final String RESCHEDULE = "reschedule";
    public static final String GETASSETSUMMARY = "get_asset_summary";
    public static final String INTERNAL_OP_NAME = "booking_operation";
    public static final String GETFIELDVALUES = "get_values";

    /**
     * Role names. getBookingFieldValues and getFieldSelectQuery check for "BookingAdmin", and
     * getBookingTechMailIds resolves the roles implied by "BookingTechnician".
     */
    public static final String BOOKING_TECH = "BookingTechnician";
    public static final String BOOKING_ADMIN = "BookingAdmin";

    /**
     * Keys of the JSON payload handed to the asynchronous AssetBookingNotificationTemplate task.
     * sendBookingNotification and sendBookingReminderNotification build that payload with the same
     * key texts.
     */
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

    /**
     * Lazily creates the shared instance on the first call, and returns that same object on every
     * later call.
     */
    public static AssetBookingUtil getInstance() {
        if(util == null)
            util = new AssetBookingUtil();
        return  util;
    }
    /**
     * Decides whether the "My Assets" widget is hidden, caching the answer under
     * IS_ASSET_WIDGET_DISABLED with the CreatorDashboard and WidgetDimensionDetail tables attached
     * to the entry. The check runs only on a service desk build. With the ZC builder enabled, the
     * widget counts as disabled when no selected creator dashboard has "My Assets" in its
     * structure. Otherwise it counts as disabled when the published self-service layout lists key
     * "7" among its RemovedWidgets. Any exception is logged and the method answers false.
     */
    public Boolean isMyAssetWidgetDisabled() {
        List tableNames = new ArrayList();
        tableNames.add("CreatorDashboard");
        tableNames.add("WidgetDimensionDetail");
        // A cached Boolean is returned as is; only a cache miss runs the lookups below.
        Object isDisabled = CacheManager.getCacheRepository().getFromCache("IS_ASSET_WIDGET_DISABLED", tableNames, true);
        if(isDisabled == null) {
            isDisabled=false;
            try {
                // On any other build isDisabled stays false, and that false is cached.
                if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                    boolean is_zc_enabled = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ZC_BUILDER_ENABLED", "HOMEPAGE_CONFIG", "false"));
                    if(is_zc_enabled) {
                        Entity entity = Entity.getByName("creator_dashboard");
                        try {
                            DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
                            // The rule is is_selected = true AND structure contains "My Assets".
                            // searchAndGet returns null when no dashboard matches, and that null
                            // is what marks the widget as disabled.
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
                            // The wrapped exception is caught by the outer catch of this method,
                            // so it is logged and the false default is cached rather than thrown
                            // to the caller.
                            throw new RuntimeException(e);
                        }
                    }else {
                        // Reads the WidgetDimensionDetail row whose VIEWNAME is ssp_published. Its
                        // DIMINFO column holds the layout as JSON text.
                        Criteria cri = new Criteria(Column.getColumn("WidgetDimensionDetail", "VIEWNAME"), "ssp_published", Criteria.EQUAL);
                        DataObject daob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("WidgetDimensionDetail", cri);
                        if (!daob.isEmpty()) {
                            Row row = daob.getRow("WidgetDimensionDetail");
                            if (row != null) {
                                JSONObject dimensionJSON = new JSONObject((String)row.get("DIMINFO"));
                                JSONObject removedWidgets = dimensionJSON.optJSONObject("RemovedWidgets");
                                Set keys = removedWidgets.keySet();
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
            // The value is cached even when an exception left it at its false default, so later
            // calls read the cached value until the entry is dropped.
            CacheManager.getCacheRepository().addToCache("IS_ASSET_WIDGET_DISABLED", isDisabled,tableNames);
        }
        return (Boolean) isDisabled;
    }

    /**
     * Loads the single booking settings record through the asset_booking_setting entity handler,
     * using a rule built from RuleParser.getCriteriaObject on the id field. searchAndGet gives
     * null when nothing matches. Callers such as getActiveBookings and constructBookingCriteria
     * read the booking interval from the result.
     */
    public BookingSettingsBean getBookingSettings() throws Exception {
        Entity entity = Entity.getByName("asset_booking_setting");
        DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(RuleParser.getCriteriaObject("id", null, 1))).build();
        return (BookingSettingsBean) handler.searchAndGet(rule);
    }

    /**
     * Reports the enabled flag from the booking settings. Any exception, including a missing
     * settings record, is logged and reported as false.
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
     * Collects every not-yet-loaned booked_asset row for assetId, optionally skipping one booking
     * and optionally limited to bookings that overlap the window. The window is widened by the
     * booking interval from the settings. Results are read in pages of 100, sorted by booking id
     * ascending, and returned as one array of booked-asset JSON objects.
     */
    private JSONArray getActiveBookings(Long assetId, Long startTime, Long endTime, Long excludeBookingId) throws Exception {
        JSONArray bookings = new JSONArray();
        JSONObject listInfo = new JSONObject();
        listInfo.put("get_total_count", true);
        listInfo.put("row_count", 100);
        listInfo.put("sort_field", "booking.id");
        listInfo.put("sort_order", "asc");

        // The top term is_loaned = false is combined with the children by AND: same asset and,
        // when given, a booking id other than excludeBookingId.
        JSONObject searchCri = new JSONObject().put("field", "is_loaned").put("condition", "=").put("value", false).put("logical_operator", "AND");
        JSONArray children = new JSONArray();
        children.put(new JSONObject().put("field", "asset.id").put("condition", "=").put("value", assetId).put("logical_operator", "AND"));
        if (excludeBookingId != null) {
            children.put(new JSONObject().put("field", "booking.id").put("condition", "!=").put("value", excludeBookingId).put("logical_operator", "AND"));
        }

        // The time filter is added only when both bounds are given. The no-time
        // checkAndUpdateBookings overload passes nulls, and then every unloaned booking of the
        // asset is returned.
        if (startTime != null && endTime != null) {
            BookingSettingsBean settings = null;
            try {
                settings = AssetBookingUtil.getInstance().getBookingSettings();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while constructing booking criteria: ", e);
                throw e;
            }
            long intervalTime = settings.getBookingIntervalTime();
            // Example: startTime 1000, endTime 2000 and interval 300 give from 700 and to 2300. A
            // booking that starts or ends between 700 and 2300, that starts by 1000 and ends by
            // 2000 or later, or that has an endpoint exactly equal to 1000 or 2000, counts as
            // overlapping.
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
        // totalCount starts at 0, so the first page is always read. The loop then stops as soon as
        // list_info reports no more rows. Example: a total of 230 reads start indexes 0, 100 and
        // 200, and the last page reports has_more_rows false.
        for (int start_index = 0; start_index <= totalCount; start_index += 100) {
            listInfo.put("start_index", start_index);
            listInfo.put("search_criteria", searchCri);
            // get all the existing booked assets

            JSONObject resultJSON = getBookedAssets(listInfo);
            // A missing result ends the read, and whatever was gathered so far is returned.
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
        // Passes null times, so every unloaned booking of the asset is reconsidered, whatever its
        // window.
        checkAndUpdateBookings(assetId, allowEmptyAsset, includeAsset,  null, null);
    }

    public void checkAndUpdateBookings(Long assetId, Boolean allowEmptyAsset, Boolean includeAsset, Long startTime, Long endTime) throws Exception {
        // Passes no booking to exclude, so every matching booking is reconsidered.
        checkAndUpdateBookings(assetId, allowEmptyAsset, includeAsset,  startTime, endTime, null);
    }

    /**
     * For each active booking on assetId, asks getLoanableAssets for one asset that suits that
     * booking's user, window, product type and item criteria, and moves the booked asset to it.
     * When includeAsset is true, the item id and assetId are passed on to constructBookingCriteria
     * as itemId and bookedAssetIds. If no asset is found, the method throws unless allowEmptyAsset
     * is set; in that case the booked asset is left without an asset.
     * getAssetAvailabilityWithShuffling calls this method with allowEmptyAsset false to learn
     * whether an asset can be freed.
     */
    public void checkAndUpdateBookings(Long assetId, Boolean allowEmptyAsset, Boolean includeAsset, Long startTime, Long endTime, Long excludeBookingId) throws Exception {
        JSONArray bookings = getActiveBookings(assetId, startTime, endTime, excludeBookingId);
        if (bookings.length() > 0) {
            int bookingLength = bookings.length();
            for (int i = 0; i < bookingLength; i++) {
                BookedAssetBean assetBean = (BookedAssetBean) bookings.optJSONObject(i);
                BookingItemBean itemBean = assetBean.getBookingItem();
                AssetBookingBean bookingBean = assetBean.getAssetBooking();
                // get availability of asset
                Long productTypeId = itemBean.getProductTypeId();
                Long itemId = null, criteriaAssetId = null;
                if (includeAsset) {
                    itemId = itemBean.getId();
                    criteriaAssetId = assetId;
                }
                JSONArray loanableAssets;
                Boolean isAssetChanged = true;
                // Asks for exactly one asset, with checkBookedAssetAlone false and no exclusions,
                // using the booking's own user site and time window rather than the times passed
                // to this method.
                loanableAssets = getLoanableAssets(bookingBean.getUserID(), bookingBean.getStartTime(), bookingBean.getEndTime(), productTypeId, itemBean.getCriteria(), 1, itemId, criteriaAssetId, false, null);
                // When nothing is free, either the whole call fails, which leaves earlier
                // iterations already updated, or the asset is cleared. isAssetChanged stays true
                // in both cases, so a cleared asset is saved by the update below.
                if (loanableAssets.length() == 0) {
                    if (!allowEmptyAsset) {
                        throw new Exception("Unable to change the asset value as there are active bookings");
                    } else {
                        assetBean.setAsset(null);
                    }
                } else {
                    // The first returned id is used. If it is the same asset, the booking already
                    // holds a suitable asset and no update is sent.
                    Long resourceId = loanableAssets.optLong(0);
                    if (resourceId.equals(assetId)) {
                        isAssetChanged = false;
                    }
                    // The new asset bean carries only the id, which is all the update needs to
                    // point the booked asset at it.
                    AssetBean loanableAsset = (AssetBean) EntityBeanObject.getNewBeanObject(Entity.getByName("asset"));
                    loanableAsset.setId(resourceId);
                    assetBean.setAsset(loanableAsset);
                }
                if (isAssetChanged) {
                    HashMap transient_values = new HashMap();
                    String comments = "Asset has been changed due to reshuffling of the assets based on the availability";
                    transient_values.put("COMMENTS", comments);
                    // Runs the update as the system user, with a COMMENTS transient explaining the
                    // reshuffle. A failed call is only logged at INFO, and the loop goes on with
                    // the next booking.
                    APIRequest req = SDPAPIUtil.invokeUpdateAPI(BOOKED_ASSET, assetBean.getId(), null, assetBean, MDHUsers.getInstance().getSystemUser(), true, true, true, true, transient_values, false, false);
                    if (!SDPAPIUtil.isAPICallSuccessfull(req)) {
                        LOGGER.log(Level.INFO, "Exception while updating the asset for the booked asset : " + assetBean.getId());
                    }
                }

            }
        }
    }

    /**
     * Answers whether a booking may be rescheduled. A retired helpdesk always gives false.
     * Otherwise the answer is true unless the internal status is Canceled, Loaned or Partially
     * Loaned, so a booking with no status counts as reschedulable.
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
     * Finds bean.getCount() assets for one booking item in the new window and returns the item
     * with its booked assets replaced. It first asks for assets suitable for this item, passing
     * the item's current assets as bookedAssetIds. For any shortfall, it takes assets whose
     * conflicts are only unloaned bookings and tries to move those other bookings off them.
     * Existing booked-asset ids are reused by position, so the item's rows are updated rather than
     * added. Every chosen or tried asset is appended to excludedAssets, which the caller shares
     * across items so no asset is given twice.
     */
    private BookingItemBean getAssetAvailabilityWithShuffling(BookingItemBean bean, Long userId, Long startTime, Long endTime, JSONArray  excludedAssets) throws Exception {
        BookingItemBean itemBean = bean;
        Long productTypeId = itemBean.getProductTypeId();
        JSONObject criteria = itemBean.getCriteria();
        JSONArray bookedAssets = new JSONArray();
        // oldBookedAssetIds keeps every row id in order, while oldAssociatedAssets keeps only the
        // rows that actually hold an asset.
        JSONArray oldAssociatedAssets = new JSONArray(), oldBookedAssetIds = new JSONArray();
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

        // requiredCount is the item's count. getLoanableAssets uses it as the query range when it
        // is between 1 and 99, and 100 otherwise.
        JSONArray newAssetsArr = getLoanableAssets(userId, startTime, endTime, productTypeId, criteria, bean.getCount(), bean.getId(), oldAssociatedAssets, false, excludedAssets);
        for (int i = 0, newAssetsLen = newAssetsArr.length(); i < newAssetsLen ; i++) {
            Long resourceId = newAssetsArr.optLong(i);
            AssetBean assetJSON = (AssetBean)EntityBeanObject.getNewBeanObject(Entity.getByName("asset"));
            assetJSON.setId(resourceId);
            BookedAssetBean assetbean = (BookedAssetBean) EntityBeanObject.getNewBeanObject(Entity.getByName(BOOKED_ASSET));
            assetbean.setAssetBooking(itemBean.getBooking());
            assetbean.setAsset(assetJSON);
            // optLong returns 0 when there are more new assets than old rows. The length check at
            // the end of the method then refuses such a result.
            assetbean.setId(oldBookedAssetIds.optLong(i)); // Re-setting the id's as existing
            bookedAssets.put(assetbean);
            excludedAssets.put(assetJSON.getId());
        }
        // Example: count 3 with two assets found leaves one unavailable asset to fill through
        // shuffling.
        int unavailableAssetsCount = bean.getCount() - newAssetsArr.length();
        int newAssetsCount = newAssetsArr.length();
        while (unavailableAssetsCount > 0) {
            int row_count = 100;
            // checkBookedAssetAlone true limits candidates to loanable assets that have an
            // unloaned booking in the window and no unreturned loan. Those are the only assets
            // whose blocking bookings can still be moved.
            JSONArray assetArray = getLoanableAssets(userId, startTime, endTime, productTypeId, criteria, row_count, null, (Long) null, true, excludedAssets);
            // No candidate left means the item cannot be filled, so the reschedule fails.
            if (assetArray.length() == 0) {
                throw new SDPAPIException("booking.reschedule.failure", 4001, "total_count");
            }
            // Each candidate goes into excludedAssets before it is tried. A candidate that cannot
            // be freed is therefore not offered again on the next pass of the while loop, and the
            // loop ends either by filling the count or by running out of candidates.
            for (int j = 0, len = assetArray.length(); j < len && unavailableAssetsCount > 0; j++) {
                Long resourceId = assetArray.optLong(j);
                AssetBean assetJSON = (AssetBean)EntityBeanObject.getNewBeanObject(Entity.getByName("asset"));
                assetJSON.setId(resourceId);
                Long shuffleAssetId = assetJSON.getId();
                excludedAssets.put(shuffleAssetId);
                try {
                    // Tries to move every other unloaned booking of this asset in the new window,
                    // except the booking being rescheduled. allowEmptyAsset false makes the call
                    // throw when any of those bookings has no replacement, and the candidate is
                    // then skipped.
                    checkAndUpdateBookings(shuffleAssetId, false, false, startTime, endTime, bean.getBookingID());
                } catch (Exception e) {
                    LOGGER.log(Level.INFO,"Unable to allocate this asset, as this asset is not available",e);
                    continue;
                }
                if (shuffleAssetId != null) {
                    BookedAssetBean assetbean = (BookedAssetBean) EntityBeanObject.getNewBeanObject(Entity.getByName(BOOKED_ASSET));
                    assetbean.setAssetBooking(itemBean.getBooking());
                    assetbean.setAsset(assetJSON);
                    // The next unused existing booked-asset id is reused by position, continuing
                    // after the ids taken by the first pass.
                    assetbean.setId(oldBookedAssetIds.optLong(newAssetsCount)); // Re-setting the id's as existing
                    bookedAssets.put(assetbean);
                    newAssetsCount++;
                    unavailableAssetsCount--;
                }
            }
        }
        if (oldBookedAssetIds.length() != bookedAssets.length()) {   // check to confirm only if same count is changed
            throw new SDPAPIException("booking.reschedule.failure", 4001, "total_count");
        }
        // setBookedAssets replaces the item's booked assets. The returned object is the same bean
        // that was passed in.
        itemBean.setBookedAssets(bookedAssets);
        return itemBean;
    }


	
	
	/**
	 * Moves a booking to the start_time.value and end_time.value given in inputJSON. It refuses
	 * bookings that canRescheduleBooking rejects. When the window is widened, it reassigns booked
	 * assets item by item and writes the new ASSETID values straight into BookedAssets, then
	 * updates the booking through the update API. Unchanged times give a success message without
	 * any update. Failures inside the main try become a localized failure message rather than an
	 * exception.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public EntityMessages rescheduleBooking(final Long entityId,JSONObject inputJSON)
	{
        final String comments=inputJSON.optString("comments");

        JSONObject startTimeJSON = inputJSON.optJSONObject("start_time");
        JSONObject endTimeJSON = inputJSON.optJSONObject("end_time");
        final Long newStartTime = startTimeJSON.optLong("value");
        final Long newEndTime = endTimeJSON.optLong("value");
        EntityMessages em=new EntityMessages();

        try
        {
            // Loads the booking through the API layer. A missing booking raises the 4001 id error,
            // which the catch at the end of the method turns into the failure message.
            AssetBookingBean booking = (AssetBookingBean)SDPAPIUtil.getJSONObjectForEntity("asset_booking",entityId,EntityOperation.GET,null,null,false,null);

            if(booking == null)
            {
                throw new SDPAPIException(4001,"id");
            }
            Boolean isRescheduleAllowed = AssetBookingUtil.getInstance().canRescheduleBooking(booking);
            if(!isRescheduleAllowed){
               throw new Exception("Unable to reschedule the booking, as it is not in open state");
            }

            // Reads the BookedAssets rows of the booking before any change, so they can be edited
            // in place and written back with one update.
            SelectQuery query=new SelectQueryImpl(Table.getTable("BookedAssets"));

            query.addSelectColumn(Column.getColumn("BookedAssets", "BOOKEDASSETID"));
            query.addSelectColumn(Column.getColumn("BookedAssets", "ASSETID"));
            query.addSelectColumn(Column.getColumn("BookedAssets", "ITEMID"));

            query.setCriteria(new Criteria(Column.getColumn("BookedAssets", "BOOKINGID"), entityId,Criteria.EQUAL));
            DataObject dObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(query);

            final  Long startTime=booking.getStartTime();
            final  Long endTime=booking.getEndTime();

            // Either bound differing counts as a change. Only a widened window triggers asset
            // reassignment, while a narrowed one goes straight to the booking update with newHash
            // empty.
            if(!(newStartTime.equals(startTime)) || !(newEndTime.equals(endTime)))
            {
                HashMap<Long,Long> newHash=new HashMap<Long,Long>();
                // A widened booking window needs the booked assets to be reassigned
                if((newStartTime < startTime) || (newEndTime > endTime)) {

                    JSONArray bookingItem = booking.getBookingItems();
                    int bookingItemCount = bookingItem.length();
                    // Shared across all items of the booking, so an asset given to one item is
                    // kept away from the next.
                    JSONArray excludedAssets = new JSONArray();
                    for (int i = 0; i < bookingItemCount; i++) {
                        BookingItemBean itemBean = (BookingItemBean) bookingItem.optJSONObject(i);

                        itemBean = getAssetAvailabilityWithShuffling(itemBean, booking.getUserID(), newStartTime, newEndTime, excludedAssets);

                        JSONArray bookedAssets = itemBean.optJSONArray("booked_assets");
                        int itemBeanCount = bookedAssets.length();
                        for (int j = 0; j < itemBeanCount; j++) {
                            BookedAssetBean bookedAssetBean = (BookedAssetBean) bookedAssets.optJSONObject(j);
                            Long bookedAssetId = bookedAssetBean.getId();
                            Long newAssetId = bookedAssetBean.getAssetId();
                            // Maps each booked-asset row id to its newly chosen asset id. The
                            // BookedAssets rows are later rewritten from this map.
                            newHash.put(bookedAssetId, newAssetId);
                            excludedAssets.put(newAssetId);
                        }
                    }
                }
                try
                {
                    // Runs only when reassignment produced mappings.
                    if(dObject!=null && dObject.containsTable("BookedAssets") && newHash.size() > 0)
                    {
                        Iterator itr = dObject.getRows("BookedAssets");

                        while (itr.hasNext())
                        {
                            Row bookedAssetRow = (Row)itr.next();

                            if(bookedAssetRow != null)
                            {
                                Long bookedAssetId = bookedAssetRow.getLong("BOOKEDASSETID");
                                // A row whose id is not in newHash gets a null ASSETID.
                                bookedAssetRow.set("ASSETID", newHash.get(bookedAssetId));
                            }
                        }

                        // The reassigned assets are saved before the booking's own times are
                        // updated through the API call below.
                        com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(dObject);

                    }
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.INFO, "Exception while rescheduling : "+entityId);
                    em.addLocalizedMesasge(MessageType.FAILED,"booking.reschedule.failure");
                    return em;
                }

                booking.setStartTime(newStartTime);
                booking.setEndTime(newEndTime);
                booking.setComments(comments);
                HashMap transientObj=new HashMap();
                // Marks the update as a reschedule for code that reads the booking_operation
                // transient value.
                transientObj.put("booking_operation","reschedule");
                APIRequest apiReq= APIContext.getAPIRequest();

                // Uses the entity name and user of the API request bound to the current thread, so
                // this method must run inside an API request. The body sent is the caller's
                // inputJSON.
                APIRequest req=SDPAPIUtil.invokeUpdateAPI(apiReq.getEntityOrRelationshipName(), entityId,null, inputJSON, apiReq.userId, true, false, true, true, transientObj, false, true);
               
                if(!SDPAPIUtil.isAPICallSuccessfull(req)){
                     LOGGER.log(Level.INFO, "Exception while rescheduling : "+entityId);
                     em.addLocalizedMesasge(MessageType.FAILED,"booking.reschedule.failure");
                    return em;
                } 

                em.addLocalizedSuccessMessage("booking.reschedule.success");
                return em;
            }
            else {
                // Unchanged times need no reassignment and no update.
                em.addLocalizedSuccessMessage("booking.reschedule.success");
            }
        }
        catch (Exception e)
        {
            // Exceptions are turned into the failure message without being logged.
            em.addLocalizedMesasge(MessageType.FAILED,"booking.reschedule.failure");
        }
        return em;
	
	}

	/**
	 * Cancels every open booking item booked by userId in helpDeskID. It runs as the system user
	 * with user validation skipped and the skip_cancel_booking_validation flag set. Items are
	 * matched when their status is not Canceled or Loaned, or when they have no status, and they
	 * are cancelled one page at a time through cancelBookingItem. The previous helpdesk, user and
	 * skip-validation values are saved first and restored in the finally block.
	 */
	public void cancelAllUserBookings(final Long userId,final Long helpDeskID) throws Exception{
		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
		Long oldUserId = MDHThreadLocal.getUserId();
		Boolean oldSkipValidation = MDHThreadLocal.skipUserValidation();

		try {
			MDHThreadLocal.setHelpdeskId(helpDeskID);
			MDHThreadLocal.setUserSkipValidation(true);
			MDHThreadLocal.setUserId(ServiceDeskUtil.getInstance().getSystemUser());
			// The finally block resets this flag to "false" rather than to any earlier value.
			MDHThreadLocal.setAdditionalInfo("skip_cancel_booking_validation","true");
			JSONObject listInfo = new JSONObject();
			listInfo.put("get_total_count", true);
			listInfo.put("row_count", 100);

			// The criteria read as booked_by = userId AND (status internal name not Canceled or
			// Loaned OR status is null).
			JSONObject searchCri = new JSONObject()
					.put("field", "booking.booked_by.id")
					.put("condition", "=")
					.put("value", userId)
					.put("logical_operator", "AND");

			JSONArray children = new JSONArray();

			JSONObject childCri = new JSONObject()
					.put("field", "status.internal_name")
					.put("condition", "!=")
					.put("values", new JSONArray().put("Canceled").put("Loaned"))
					.put("logical_operator", "AND");

			JSONObject statusCri = new JSONObject()
					.put("field", "status")
					.put("condition", "is")
					.put("value",(String)null)
					.put("logical_operator", "OR");

			children.put(childCri);
			children.put(statusCri);

			searchCri.put("children", children);
			int totalCount = 0;
			final String comments = "Booking item has been cancelled, as the user is moved to inactive state / different site.";
		
		// totalCount starts at 0, so the first page is always fetched. After that the loop ends on
		// has_more_rows being false or on start_index passing total_count. With a total_count of
		// 250 and every item cancelled, each page starts at 0.
		for (int start_index = 0; start_index <= totalCount; start_index += 100) {
			
			listInfo.put("start_index", start_index);
			listInfo.put("search_criteria", searchCri);
						JSONObject resultJSON = getBookingItems(listInfo);
			if (resultJSON == null) {
				break;
			}
			JSONArray itemArray = resultJSON.optJSONArray("booking_items");

			if (itemArray.length() > 0) {
				// Collects the ids of the current page so the page can be cancelled in one call.
				Long[] entityIds = new Long[itemArray.length()];
				for (int i = 0, len = itemArray.length(); i < len; i++) {
					BookingItemBean itemBean = (BookingItemBean) itemArray.optJSONObject(i);
					entityIds[i] = itemBean.getId();
				}
				// Cancelled items leave the result set, so the next page starts that many rows
				// earlier.
				for (JSONObject message : cancelBookingItem(entityIds,comments).getMessages()) {
					if ("success".equals(message.optString("type"))) {
						start_index--;
					}
				}
			}
				
			JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
			boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
			totalCount = resultListJSON.optInt("total_count");
			
			if (!has_more_rows) {
				break;
			}
		}
		
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while cancelling the user bookings - cancelAllUserBookings ", e);
			// Logged and rethrown; the finally block still restores the thread context.
			throw e;
		} finally {
			MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
			MDHThreadLocal.setUserId(oldUserId);
			MDHThreadLocal.setUserSkipValidation(oldSkipValidation);
			MDHThreadLocal.setAdditionalInfo("skip_cancel_booking_validation","false");
		}
	}
	
	/**
	 * Cancels every open booking item of a product type, with the same open-status test as
	 * cancelAllUserBookings. No start_index is sent, so each pass reads the first page again:
	 * items cancelled in the previous pass have left the result set. The loop ends when a result
	 * is missing or list_info reports no more rows. The messages returned by cancelBookingItem are
	 * not checked.
	 */
	public void cancelBookingInProductType(final Long productTypeId) throws Exception {
		JSONObject searchCri = new JSONObject()
				.put("field", "product_type.id")
				.put("condition", "=")
				.put("value", productTypeId)
				.put("logical_operator", "AND");

		JSONArray children = new JSONArray();

		JSONObject childCri = new JSONObject()
				.put("field", "status.internal_name")
				.put("condition", "!=")
				.put("values", new JSONArray().put("Canceled").put("Loaned"))
				.put("logical_operator", "AND");

		JSONObject statusCri = new JSONObject()
				.put("field", "status")
				.put("condition", "is")
				.put("value",(String)null)
				.put("logical_operator", "OR");

		children.put(childCri);
		children.put(statusCri);

		searchCri.put("children", children);
		boolean has_more_rows = true;
		final String comments = "Booking item has been cancelled, as the associated product type is deleted";
		while (has_more_rows) {
					JSONObject listInfo = new JSONObject();
					listInfo.put("get_total_count", true);
					listInfo.put("row_count", 100);
					listInfo.put("search_criteria", searchCri);

					JSONObject resultJSON = getBookingItems(listInfo);
					if (resultJSON == null) {
						break;
					}
					JSONArray itemArray = resultJSON.optJSONArray("booking_items");

			if (itemArray.length() > 0) {
				Long[] entityIds = new Long[itemArray.length()];
				for (int i = 0, len = itemArray.length(); i < len; i++) {
					BookingItemBean itemBean = (BookingItemBean) itemArray.optJSONObject(i);
					entityIds[i] = itemBean.getId();
				}
				// Cancels the whole page with a fixed comment.
				cancelBookingItem(entityIds,comments);
			}
				
			JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
			has_more_rows = resultListJSON.optBoolean("has_more_rows");
				if (!has_more_rows) {
					break;
				}
			}
	}

	/**
	 * Cancels each non-null booking item id in order. It keeps only the item's already loaned
	 * booked assets and sets the item count to their number. Example: three booked assets with one
	 * loaned leave one booked asset and a count of 1. A missing item, or one whose status name is
	 * Canceled or Loaned, raises the 4001 id error and stops the loop, while items before it stay
	 * cancelled. Each update's outcome becomes one success or failure message.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public EntityMessages cancelBookingItem(final Long[] bookingItemIds,final String comments) throws Exception
	{
		EntityMessages em=new EntityMessages();
		for(Long entityId : bookingItemIds){
			if(entityId!=null){
				BookingItemBean bean= (BookingItemBean) SDPAPIUtil.getJSONObjectForEntity("booking_item",entityId, EntityOperation.GET,null, null,false,null);
				if(bean==null)
				{
					throw new SDPAPIException(4001, "id");
				}
				// Uses the display status name, while the callers' list criteria match on
				// status.internal_name.
				String status=bean.getStatusName();
				if(status!=null)
				{
					if("Canceled".equals(status) || "Loaned".equals(status))
					{
						throw new SDPAPIException(4001, "id");
					}
				}

				// Only the assets already loaned stay on the cancelled item
				JSONArray assets=bean.getAssets();
				JSONArray newAssets=new JSONArray();
				int totalcount=0;
				int assetLength=assets.length();
				for(int j=0;j<assetLength;j++) {
					JSONObject bookedAsset = assets.optJSONObject(j);
					if(bookedAsset.optBoolean("is_loaned")) {
						newAssets.put(bookedAsset);
						totalcount++;
					}
				}
				bean.setBookedAssets(newAssets);
				bean.setCount(totalcount);

				HashMap transientObj=new HashMap();
				transientObj.put("booking_operation","cancel");
				transientObj.put("COMMENTS",comments);

				// Runs the update as the user on the current thread. Inside cancelAllUserBookings
				// that is the system user. The transient values mark the operation as "cancel" and
				// carry the comment.
				APIRequest req=SDPAPIUtil.invokeUpdateAPI("booking_item",entityId,null,bean,MDHThreadLocal.getUserId(),false,true,true,true,transientObj,false,false);
				if(SDPAPIUtil.isAPICallSuccessfull(req))
				{
					em.addLocalizedSuccessMessage("booking.cancel.success");
				}
				else {
					em.addLocalizedMesasge(MessageType.FAILED,"booking.cancel.failure");
				}
			} 
		}
		return em;
	}

	/**
	 * Builds the JSON search criteria for the loanable-asset list query. The top term is
	 * product_type.id = productTypeId, or, on an IT helpdesk for the Workstation or Server product
	 * type, is_server = true for Server and false for Workstation. Its children hold a site term
	 * and the caller's criteria after getValidCriteria has pruned them.
	 */
	public JSONObject constructCriteria(final Long productTypeId, final Long siteId, JSONObject criteria){

		JSONObject productCriteria = new JSONObject()
				.put("logical_operator", "AND")
				.put("field", "product_type.id")
				.put("condition", "=")
				.put("value", productTypeId);
		try {
			if (MDHSettings.getInstance().isITHelpdesk()) {
				Long wsID = AssetUtil.getInstance()
					.getComponentTypeId(AssetUtil.getInstance()
							.getEditedProductType("Workstation"));
				Long serverId = AssetUtil.getInstance()
					.getComponentTypeId(AssetUtil.getInstance()
						.getEditedProductType("Server"));
			
				if ((wsID.equals(productTypeId)) || (serverId.equals(productTypeId))) {
					boolean isServer = serverId.equals(productTypeId);
					productCriteria = new JSONObject()
							.put("logical_operator", "AND")
							.put("field", "is_server")
							.put("condition", "=")
							.put("value", isServer);			
				}
			}
		}
		catch (Exception e) {
			// A failure while looking up the Workstation or Server type ids aborts the whole call.
			throw new RuntimeException(e);
		}
			JSONObject siteCriteria = new JSONObject();

			// Null or -1 both mean no site, expressed as "site is null"; any other id must match
			// site.id.
			if(siteId == null || siteId == -1){
				siteCriteria  = siteCriteria
						.put("logical_operator", "AND")
						.put("field", "site")
						.put("condition", "is")
						.put("value", (String)null);
			}
			else{
				siteCriteria  = siteCriteria
						.put("logical_operator", "AND")
						.put("field", "site.id")
						.put("condition", "=")
						.put("value", siteId);

			}

			JSONArray children = new JSONArray();
			children.put(siteCriteria);

			if(criteria != null){
				// The caller's criteria object is edited in place. Its logical_operator is forced
				// to AND, and getValidCriteria may also change its condition and children.
				criteria.put("logical_operator", "AND");
				criteria = getValidCriteria(criteria,productTypeId);
				if(criteria != null ){
					children.put(criteria);
				}
			}

			productCriteria.put("children",children);

			return productCriteria;

	}

	/**
	 * Checks a booking criteria tree against a product type. The tree must parse as a rule for the
	 * type's entity, each node's condition must be =, is or between, and each node's field must
	 * match an enabled booking field of the type. Children are checked recursively and the first
	 * failure returns false. Null criteria count as valid, and any exception counts as invalid.
	 */
	public Boolean isValidCriteria(JSONObject criteria,Long productTypeId){
		boolean isValidCriteria = true;
		if(criteria != null) {
			try {
				String entityName = getEntityNameForProductType(productTypeId);
				// RuleParser.getRule throws when the criteria do not fit the entity's fields; the
				// catch of this method turns that into false.
				RuleParser.getRule(criteria, new EntityRuleValidator(Entity.getByName(entityName), null));

				String criFieldName = criteria.optString("field");
				// Example: "memory.physical_memory" gives group memory and field physical_memory.
				// "name" gives no group and field name, which then matches booking fields whose
				// group_name is null. Parts after the second are ignored.
				String[] fieldstr = criFieldName.split("\\.");
				String criGroup = null, criField = null;

				if (fieldstr.length == 1) {
					criField = fieldstr[0];
				} else {
					criGroup = fieldstr[0];
					criField = fieldstr[1];
				}
				ArrayList allowedConditions = new ArrayList();
				allowedConditions.add("=");
				allowedConditions.add("is");
				allowedConditions.add("between");

				String criCondition = criteria.optString("condition");

				if (!allowedConditions.contains(criCondition)) {
					return false;
				}

				JSONArray searchCri = new JSONArray();

				JSONObject enabledCri = new JSONObject()
						.put("field", "is_enabled")
						.put("value",true)
						.put("condition", "=")
						.put("logical_operator", "AND");

				JSONObject groupCri = new JSONObject()
						.put("field", "group_name")
						.put("value",criGroup)
						.put("condition", "=")
						.put("logical_operator", "AND");

				JSONObject fieldCri = new JSONObject()
						.put("field", "field_name")
						.put("value",criField)
						.put("condition", "=")
						.put("logical_operator", "AND");

				searchCri.put(enabledCri);
				searchCri.put(groupCri);
				searchCri.put(fieldCri);

				// Looks up enabled booking fields of the product type with this group and field
				// name. No match makes the node invalid.
				JSONArray fields = getFields(productTypeId, true, searchCri);

				if (fields.length() == 0) {
					return false;
				}

				JSONArray children = criteria.optJSONArray("children");

				// Each child is checked with the same rules, recursively, stopping at the first
				// invalid one.
				if (children != null && criteria.has("children") && children.length() > 0) {
					for (int i = 0, childCount = children.length(); i < childCount; i++) {
						JSONObject childCriteria = children.optJSONObject(i);
						Boolean isValidchild = isValidCriteria(childCriteria, productTypeId);
						if(!isValidchild){
							return false;
						}
					}
				}
			} catch (Exception e) {
				// Any exception, including a rule that does not parse, makes the criteria invalid.
				isValidCriteria = false;
				LOGGER.log(Level.SEVERE, "Exception while checking the booking criteria: ", e);
			}
		}
		 return isValidCriteria;
	}

	/**
	 * Prunes a criteria tree to the nodes whose field is a booking field of the product type,
	 * whether enabled or not, and edits the tree in place. Unsupported conditions are rewritten to
	 * "=". It returns null when no node in the tree is valid.
	 */
	public JSONObject getValidCriteria(JSONObject criteria,Long productTypeId){
		JSONObject validCri = null;
		if(criteria != null) {
			String criFieldName = criteria.optString("field");
			String[] fieldstr = criFieldName.split("\\.");
			String criGroup = null, criField = null;

			if (fieldstr.length == 1) {
				criField = fieldstr[0];
			} else {
				criGroup = fieldstr[0];
				criField = fieldstr[1];
			}
			String criCondition = criteria.optString("condition");

			ArrayList allowedConditions = new ArrayList();
			allowedConditions.add("=");
			allowedConditions.add("is");
			allowedConditions.add("between");

			if (!allowedConditions.contains(criCondition)) {
				// Unlike isValidCriteria, a bad condition is repaired rather than rejected, and
				// the repair changes the caller's object.
				criteria.put("condition", "=");
			}

			JSONArray searchCri = new JSONArray();

			JSONObject groupCri = new JSONObject()
					.put("field", "group_name")
					.put("value", criGroup)
					.put("condition", "=")
					.put("logical_operator", "AND");

			JSONObject fieldCri = new JSONObject()
					.put("field", "field_name")
					.put("value", criField)
					.put("condition", "=")
					.put("logical_operator", "AND");

			searchCri.put(groupCri);
			searchCri.put(fieldCri);

			// This lookup has no is_enabled term, so disabled booking fields still count as valid
			// here.
			JSONArray allowedFields = getFields(productTypeId, true, searchCri);

			if (allowedFields.length() > 0) {
				validCri = criteria;
			}
			
			// An invalid parent is replaced by its first valid child
			JSONArray validChildren = new JSONArray();
			JSONArray children = criteria.optJSONArray("children");
			if (children != null && children.length() > 0) {
				// Example: a parent with an unknown field and valid children A and B returns A,
				// whose children are set to [B].
				for (int i = 0, childCount = children.length(); i < childCount; i++) {
					JSONObject childcriteria = children.optJSONObject(i);
					JSONObject child = getValidCriteria(childcriteria, productTypeId);
					if (child != null) {
						if(validCri == null){
							validCri = child;
						}
						else{
							validChildren.put(child);
						}
					}
				}
			}
			// Valid children replace the original children. If none are valid, a valid parent
			// keeps no children; a child put in its place keeps its own.
			if(validCri != null && (validChildren.length() > 0 || (validCri == criteria && children != null))){
				validCri.put("children",validChildren);
			}
		}
        return  validCri;
	}

	 /**
	  * Recomputes the booked-asset totals of a booking item and saves them on the item. Two
	  * _total_count convenience calls count all booked assets and then only those with is_loaned
	  * "true". The result is written as total_count and loaned_count through the update API as the
	  * current thread user. A loan_details transient on the current API request is passed along
	  * when present, so the method needs an API request on the thread. A failed update is only
	  * logged.
	  */
	 public void updateTotalCount(Long itemId) throws Exception {
		
		APIResult result = SDPAPIUtil.invokeConvenienceOperation("booked_asset",null,"/booking_items/"+itemId+"/booked_assets/_total_count", EntityOperation.GET, null, null, "_total_count",null,true,true,false,true,null, false).result;
		JSONObject assets=result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count");

		int totalcount=assets.optInt("booked_assets");

		JSONObject child = new JSONObject()					
		.put("field", "is_loaned")
		.put("condition", "=")
		.put("value", "true")
		.put("logical_operator", "AND");

		JSONObject new_list_info = new JSONObject();
		new_list_info.put("search_criteria",child);

		JSONObject inputdataJSON = new JSONObject().put("list_info",new_list_info);

		// The second call repeats the first with a list_info that filters is_loaned = "true",
		// giving the loaned count.
		APIResult loanResult = SDPAPIUtil.invokeConvenienceOperation("booked_asset",null,"/booking_items/"+itemId+"/booked_assets/_total_count", EntityOperation.GET, inputdataJSON, null, "_total_count",null,true,true,true,true,null, false).result;
		
		JSONObject loanedAssets=loanResult.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count");

		int loanedCount=loanedAssets.optInt("booked_assets");

		JSONObject inputData = new JSONObject().put("total_count",totalcount).put("loaned_count",loanedCount);

		JSONObject loanDetails = (JSONObject) APIContext.getAPIRequest().getTransientValue("loan_details");

		HashMap loan_data = null;

		if(loanDetails != null){
			loan_data = new HashMap();			
			loan_data.put("loan_details",loanDetails);
		}
		
		APIRequest req=SDPAPIUtil.invokeUpdateAPI("booking_item",itemId,null,inputData,MDHThreadLocal.getUserId(),true,true,true,true,loan_data,false,false);

		if(!SDPAPIUtil.isAPICallSuccessfull(req)) {
			LOGGER.log(Level.INFO, "Exception while updating the total count of the booking item : " + itemId);
		}

	}




    /**
     * Marks one or more booking items Ready For Pickup. The ids come from the request's entity id
     * list, or from its single entity id. A missing item, or one already Canceled, Ready For
     * Pickup or Loaned, raises an error that fails the whole call, while items handled earlier
     * keep their changes. An item with any booked assets gets the pickup notification. Its status
     * changes only when none of its booked assets is loaned, so [unloaned, loaned] gets the mail
     * but keeps its status.
     */
    public EntityMessages markAsReadyForPickUp(APIRequest apiRequest) {
		Long entityIds[] = apiRequest.inputData.getEntityIDs();
		if(entityIds == null){
			entityIds = new Long[1];
			entityIds[0] = apiRequest.entityId;
		}
		EntityMessages em = new EntityMessages();
		try {
			for (Long id : entityIds) {
				BookingItemBean bookingItem = (BookingItemBean) SDPAPIUtil.getJSONObjectForEntity(apiRequest.entity.getName(), id, EntityOperation.GET, null, null, false, null);
				if (bookingItem == null){
					throw new SDPAPIException(4001, "id");
				}else{
					String status = bookingItem.getStatusName();
					if(status !=null && ("Canceled".equals(status) || "Ready For Pickup".equals(status) || "Loaned".equals(status)))
					{
						throw new SDPAPIException(4001, "id");
					}
				}
				boolean changestatus = true;
				boolean sendNotification = false;
				JSONArray assets = bookingItem.getAssets();
				int assetLength = assets.length();
				for (int j=0; j<assetLength; j++) {
					BookedAssetBean asset = (BookedAssetBean) assets.optJSONObject(j);
					// Set on the first booked asset, so the notification depends only on the item
					// having at least one booked asset.
					sendNotification = true;
					if(asset.isLoaned()){
						changestatus = false;
						break;
					}
				}
				if(sendNotification){
					sendBookingNotification("Notify_Ready_For_Pickup_Asset", bookingItem);
				}
				if(changestatus){
					// Stores the operation on the caller's request. changeStatus builds its own
					// transient map with the same key for the update it sends.
					apiRequest.setTransientValue("booking_operation", "Ready For Pickup");
					if(!changeStatus(apiRequest.entity.getName(), id, "Ready For Pickup")){
						throw new Exception("Unable to change the status of the booking item : " + id);
					}
				}				
			}
			em.addLocalizedSuccessMessage("booking.ready.success");
		} catch (Exception e) {
			em.addLocalizedMesasge(MessageType.FAILED, "booking.ready.failure");
			LOGGER.log(Level.SEVERE, "Exception while marking the booking item status as ready for pickup : ", e);
		}
		return em;
	}

    /**
     * Sets an entity's status by internal name through the update API. The COMMENTS and
     * canceled_booking_item values of the current API request are carried into the update's
     * transient values, together with booking_operation set to the status name. It returns false
     * instead of throwing on any failure, including when no API request is bound to the thread.
     */
    private boolean changeStatus(String entityname, Long id, String statusname){
		try {
			JSONObject statusJSON = new JSONObject()
					.put("status", new JSONObject().put("internal_name", statusname));
			HashMap transient_values = new HashMap();
			if(statusname != null){
				transient_values.put("booking_operation", statusname);
				String comments = (String) APIContext.getAPIRequest().getTransientValue("COMMENTS");
				transient_values.put("canceled_booking_item", APIContext.getAPIRequest().getTransientValue("canceled_booking_item"));
				transient_values.put("COMMENTS", comments);
			}
			// Failures are only logged and exceptions are swallowed; the result tells whether
			// the status changed.
			APIRequest req = SDPAPIUtil.invokeUpdateAPI(entityname, id, null, statusJSON, null, true, true, true, true, transient_values, false, false);
			if(!SDPAPIUtil.isAPICallSuccessfull(req)){
				LOGGER.log(Level.INFO, "Exception while changing status of the booking item : "+ id);
				return false;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while change the status of booking item: ",e);
			return false;
		}
		return true;
	}

    /**
     * Derives a booking item's status from the loan flags of its booked assets, then recomputes
     * the parent booking's status. All loaned gives Loaned, all unloaned leaves the status as is,
     * mixed gives Partially Loaned, and no booked assets gives Canceled. Example: flags [true,
     * false, true] reduce to the distinct list [true, false], which gives Partially Loaned. The
     * status is written only when it differs from the old one, ignoring case.
     */
    public void checkAndUpdateBookingItemStatus(BookingItemBean bean) throws Exception {
		boolean updateStatus = false;
		JSONArray assets = bean.getAssets();
		AssetBookingBean bookingBean = bean.getBooking();
		ArrayList<Boolean> statusList= new ArrayList<Boolean>();
	    for(int i=0;i<assets.length();i++){
	    	JSONObject asset=assets.optJSONObject(i);
	    	if(asset!=null){
	    		Boolean status = asset.optBoolean("is_loaned");
		    	if(!statusList.contains(status)){
		    			statusList.add(status);
					}
				}
			}
		String oldStatus = bean.getInternalStatusName();
		String newStatus = oldStatus;
		if(statusList.size() == 1){
			Boolean status = statusList.get(0);
			if(status){
				newStatus = "Loaned";
			}
			else{
				// Null here means no change, because the null check below skips the update.
				newStatus = null;
			}
		}
		else{
			newStatus = "Partially Loaned";
		}
		// Overrides whatever the flags gave: an item with no booked assets counts as Canceled.
		if(assets.length()==0){
			newStatus = "Canceled";
		}
		if(newStatus != null && !newStatus.equalsIgnoreCase(oldStatus)){
			updateStatus = true;
		}
		if(updateStatus){
			changeStatus("booking_item", bean.getId(), newStatus);
		}

		// Always runs, even when the item's status did not change, using the booking bean obtained
		// from the item before any update.
		getInstance().checkAndUpdateBookingStatus(bookingBean);
	}

    /**
     * Derives a booking's status from the internal statuses of its items, with no status counting
     * as Open. One distinct status is used as is. Two distinct statuses where one is Canceled give
     * the other. No items give Canceled. Otherwise Canceled is dropped, and any Loaned gives
     * Partially Loaned, else any Open gives Open, else the last status in the list is used.
     * Examples: [Loaned, Ready For Pickup] gives Partially Loaned, and [Partially Loaned, Ready
     * For Pickup] gives Ready For Pickup. The change is saved only when it differs from the
     * booking's current status.
     */
    public void checkAndUpdateBookingStatus(AssetBookingBean bean) throws Exception {
		JSONArray criteria = bean.getBookingItems();
		String bookingStatusName = null;
		ArrayList<String> statusList = new ArrayList<String>();
		int criteriaCount = criteria.length();
		for (int i=0; i<criteriaCount; i++) {
			BookingItemBean cri = (BookingItemBean) criteria.optJSONObject(i);
			if(cri != null) {
				String status = cri.getInternalStatusName();
				if(status == null){
					status = "Open";
				}
				if(status != null && !statusList.contains(status)){
					statusList.add(status);
				}
			}
		}
		if (statusList.size() == 1) {
			bookingStatusName = statusList.get(0);
		} else if (statusList.size() == 2 && statusList.contains("Canceled")) {
			statusList.remove("Canceled");
			bookingStatusName = statusList.get(0);
		} else if(statusList.size() == 0){
			bookingStatusName = "Canceled";
		} else {
			statusList.remove("Canceled");
			boolean isPartiallyLoaned = false;
			boolean isOpenCriteria = false;
			for(String s:statusList){
				bookingStatusName = s;
				if("Loaned".equals(bookingStatusName)) {
					isPartiallyLoaned = true;
				}
				else if("Open".equals(bookingStatusName)) {
					isOpenCriteria = true;
				}
			}
			if(isPartiallyLoaned){
				bookingStatusName = "Partially Loaned";
			}
			else if(isOpenCriteria){
				bookingStatusName = "Open";
			}
		}
		if (bookingStatusName != null && !bookingStatusName.equals(bean.getInternalStatusName())) {
			changeStatus("asset_booking", bean.getId(), bookingStatusName);
		}
    }

    /**
     * Maps a product type to the entity whose fields describe it. On an IT helpdesk the
     * Workstation and Server types map to "workstation", and everything else maps to "asset". A
     * failed type lookup is logged and gives "asset".
     */
    public String getEntityNameForProductType(Long id){
		String entity = "asset";
		try {
			if(MDHSettings.getInstance().isITHelpdesk()){
				Long wsID = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Workstation"));
				Long serverId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Server"));
				if(wsID.equals(id) || serverId.equals(id))
					entity ="workstation";
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting entity name for the producttype: ", e);
		}
		return entity;
	}

    /**
     * Default booking fields every product type should have, each with a group name and a
     * one-element field_name array: product.name for all types, plus processor manufacturer,
     * operating system and physical memory for workstation types. addBookingFields reads the first
     * array element as the field name.
     */
    private JSONArray getBookingDefaultFields(String entity){
		JSONArray fieldsArray = new JSONArray();
		fieldsArray.put(new JSONObject().put("group_name","product").put("field_name",new JSONArray().put("name")));
		if("workstation".equals(entity)){
			fieldsArray.put(new JSONObject().put("group_name","processors").put("field_name",new JSONArray().put("manufacturer")));
			fieldsArray.put(new JSONObject().put("group_name","operating_system").put("field_name",new JSONArray().put("os")));
			fieldsArray.put(new JSONObject().put("group_name","memory").put("field_name",new JSONArray().put("physical_memory")));
		}
		return fieldsArray;
	}

    /**
     * Collects the ids of the "Pick List" UDF fields under the holder field named fieldname. The
     * holder is looked up on workstation for "workstation_udf_fields" and on asset otherwise.
     * Holders with no dynamic fields are skipped.
     */
    private ArrayList getAllUDFPickLists(String fieldname) throws Exception{
		String entity ="asset";
		if("workstation_udf_fields".equals(fieldname)){
			entity = "workstation";
		}
		ArrayList udf_fields=new ArrayList();
		List<Field> entityFields = EntityFields.getUDFHolderFields(Entity.getByName(entity));
		for (Field holderField : entityFields) {
			if(holderField.getName().equals(fieldname)){
				Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(holderField);
				if (udfFields == null || udfFields.size() == 0) {
					continue;
				}
				Iterator<Entry<String, Field>> iterator = udfFields.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, Field> entry = iterator.next();
					DynamicField field = (DynamicField) entry.getValue();
					if(field.getDisplayType().equals("Pick List")){
						udf_fields.add(field.getId());
					}
				}

			}
		}
		return udf_fields;
	}

    public JSONArray getFields(Long id, Boolean includeDefaultFields) {
		// Reads without any extra search terms.
		return getFields(id, includeDefaultFields, null);
	}

    /**
     * Lists the booking fields of a product type, reading 100 rows per page until list_info
     * reports no more rows. When includeDefaultFields is false, the udf_field-is-null term keeps
     * only fields that have no UDF behind them; when it is true, every field is listed. otherCri
     * terms are appended to the children as given. Errors are logged and the fields read so far
     * are returned.
     */
    private JSONArray getFields(Long id, Boolean includeDefaultFields, JSONArray otherCri) {
		JSONArray allFields = new JSONArray();
		JSONObject listInfo = new JSONObject();
		listInfo.put("get_total_count", true);
		listInfo.put("row_count", 100);
		JSONObject searchCri = new JSONObject().put("field","product_type.id").put("condition", "=").put("value", id);
		JSONArray children = new JSONArray();
		if(!includeDefaultFields){
			JSONObject childCri = new JSONObject().put("field","udf_field").put("value", (String) null).put("condition", "is").put("logical_operator", "AND");
			children.put(childCri);
		}
		if(otherCri!=null && otherCri.length()>0){
			int otherCriCount = otherCri.length();
			for(int i=0; i<otherCriCount; i++){
				children.put(otherCri.optJSONObject(i));
			}
		}
		if(children.length()>0){
			searchCri.put("children", children);
		}
		try {
			int start_index = 0;
			int totalCount = 0;	
			// totalCount starts at 0, so one page is always read. Paging moves on only while
			// has_more_rows is true.
			while(start_index<=totalCount){
				listInfo.put("start_index", start_index);
				listInfo.put("search_criteria", searchCri);
				APIRequest request = SDPAPIUtil.invokeListAPICall("booking_field", listInfo, null, null, true, false);
				JSONObject resultJSON = request.result.getResultJSON(EntityOperation.GET);
				JSONArray fields = resultJSON.optJSONArray(request.entity.getPluralName());
				if(fields == null){
					break;
				}
				int fieldLength = fields.length();
				for (int i=0;i<fieldLength;i++){
					JSONObject fieldJSON = fields.optJSONObject(i);
					allFields.put(fieldJSON);
				}
				JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
				boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
				totalCount = resultListJSON.optInt("total_count");
				if(has_more_rows){
					start_index+=100;
				}
				else{
					break;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting booking field for the producttype "+ id, e);
		}
		return allFields;
	}

    /**
     * Collects the ids of product types whose type name is Asset, read 100 per page. For
     * "Workstation_Fields" the list is narrowed to the Workstation and Server internal names, and
     * a given producttypeId narrows it to that id. Errors are logged and the ids read so far are
     * returned.
     */
    private ArrayList getAllProductTypes(String tablename, Long producttypeId) {
		ArrayList productTypes = new ArrayList();
		JSONObject searchCri = new JSONObject().put("field","type.name").put("value", "Asset").put("condition", "=");
		JSONArray children = new JSONArray();
		if("Workstation_Fields".equals(tablename)){
			JSONObject childCri = new JSONObject().put("field","internal_name").put("values", new JSONArray().put("Workstation").put("Server")).put("condition", "=").put("logical_operator", "AND");
			children.put(childCri);
		}
		if(producttypeId != null) {
			JSONObject childCri = new JSONObject().put("field","id").put("value", producttypeId).put("condition", "=").put("logical_operator", "AND");
			children.put(childCri);
		}
		if(children.length()>0){
			searchCri.put("children", children);
		}
		try {
			JSONObject listInfo = new JSONObject();
			listInfo.put("get_total_count", true);
			listInfo.put("row_count", 100);
			int start_index = 0;
			int totalCount = 0;

			while(start_index<=totalCount){
				listInfo.put("start_index", start_index);
				listInfo.put("search_criteria", searchCri);
				listInfo.put("fields_required", new JSONArray().put("id"));
				APIRequest request = SDPAPIUtil.invokeListAPICall("product_type", listInfo, null, null, true, false);
				JSONObject resultJSON = request.er.getResultJSON(EntityOperation.GET);
				JSONArray producttypeList = resultJSON.optJSONArray(request.entity.getPluralName());
				if(producttypeList == null){
					break;
				}
				int count = producttypeList.length();
				for(int i=0;i<count;i++){
					JSONObject producttype = producttypeList.optJSONObject(i);
					Long id = producttype.optLong("id");
					productTypes.add(id);
				}
				JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
				boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
				totalCount = resultListJSON.optInt("total_count");
				if(has_more_rows){
					start_index+=100;
				}
				else{
					break;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting booking producttypes: ", e);
		}
		return productTypes;
	}

    /**
     * Deletes every booking field of the product type, with or without a UDF behind it, in one
     * bulk delete as the current thread user. A failed API call is only logged, but an exception
     * is logged and rethrown.
     */
    public void deleteBookingFields(Long productTypeId) throws Exception{
		ArrayList deleteFields = new ArrayList();
		JSONArray fields = getFields(productTypeId, true);
		int fieldCount = fields.length();
		for(int j=0; j<fieldCount; j++){
			BookingFieldBean field = (BookingFieldBean) fields.optJSONObject(j);
			deleteFields.add(field.getId());
		}
		if(deleteFields.size() > 0){
			Long deleteIds[] = new Long[deleteFields.size()];
			int deleteFieldCount = deleteFields.size();
			for(int i=0;i<deleteFieldCount;i++){
				deleteIds[i] = (Long) deleteFields.get(i);
			}
			try {
				APIRequest req = SDPAPIUtil.invokeBulkDelete("booking_field", deleteIds, null, MDHThreadLocal.getUserId(), true, true, true, null, false);
				if(SDPAPIUtil.isAPICallSuccessfull(req)){
					req.result.getResultJSON(EntityOperation.DELETE);
					LOGGER.log(Level.INFO, "Old Fields Deleted : {0}", deleteIds);
				}
				else{
					LOGGER.log(Level.INFO, "Exception while deleting booking fields"+deleteFields);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while deleting booking fields: ",e);
				throw e;
			}
		}
	}

    /**
     * Chooses the field table for the product type: "Workstation_Fields" for an IT helpdesk's
     * Workstation or Server type, otherwise "Resource_Fields". A failed type lookup is logged and
     * falls back to "Resource_Fields".
     */
    public void addBookingFields(Long productTypeId) throws Exception {
		String tablename = "Resource_Fields";
		try {
			if(MDHSettings.getInstance().isITHelpdesk()){
				Long wsID = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Workstation"));
				Long serverId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Server"));
				if(wsID.equals(productTypeId) || serverId.equals(productTypeId)){
					tablename = "Workstation_Fields";
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while adding booking fields: ",e);
		}
		addBookingFields(tablename, productTypeId);	
	}

    /**
     * Brings the booking fields of one product type, or of every matching product type when
     * productTypeId is null, in line with the current default fields and pick-list UDFs. It adds
     * missing default fields as enabled and missing pick-list UDF fields as disabled. It deletes
     * UDF-backed fields in the holder group whose pick list no longer exists. Adds and deletes run
     * as one bulk call each per product type, and their failures are logged, not thrown.
     */
    public void addBookingFields(String tablename, Long productTypeId) throws Exception{
		ArrayList producttypes = new ArrayList();
		if(productTypeId != null){
			producttypes.add(productTypeId);
		}
		else{
			producttypes = getAllProductTypes(tablename, productTypeId);
		}
		String groupHolder = "udf_fields";
		if("Workstation_Fields".equals(tablename)){
			groupHolder = "workstation_udf_fields";
		}
		// Read once, since the pick lists depend only on the holder, not on the product type.
		ArrayList picklists = getAllUDFPickLists(groupHolder);
		if(producttypes.size()>0){
			for(Object producttype : producttypes){
				productTypeId = (Long)producttype;
				ArrayList<Long> deleteFields = new ArrayList();
				ArrayList oldFields = new ArrayList();
				ArrayList oldDefaultFields = new ArrayList();
				JSONArray fields = getFields(productTypeId, true);
				int fieldCount = fields.length();
				for(int j=0; j<fieldCount; j++){
					BookingFieldBean field = (BookingFieldBean) fields.optJSONObject(j);
					String groupName = field.getGroupName();
					JSONObject udfField = field.optJSONObject("udf_field");
					if(udfField != null){
						Long udfFieldId = udfField.optLong("id");
						oldFields.add(udfFieldId);
						// Only fields in this run's holder group are candidates for deletion, so a
						// UDF field of the other holder is left alone.
						if(groupName.equals(groupHolder) && !picklists.contains(udfFieldId)){
							deleteFields.add(field.getId());
						}
					}
					else{
						oldDefaultFields.add(groupName);
					}
				}
				JSONArray newFields = new JSONArray();
				JSONArray defaultFields = getBookingDefaultFields(getEntityNameForProductType(productTypeId));
				// Skips the check when the counts match. Example: a workstation type with three of
				// its four defaults gets only the missing one added, matched by group name.
				if(defaultFields.length() != oldDefaultFields.size()){
					int defaultCount = defaultFields.length();
					for(int j=0 ; j<defaultCount; j++){
						JSONObject defaultField = defaultFields.optJSONObject(j);
						String groupName = defaultField.optString("group_name");
						String fieldName = defaultField.optJSONArray("field_name").optString(0);
						if(!oldDefaultFields.contains(groupName)){
							JSONObject fieldJSON = new JSONObject();
							fieldJSON.put("group_name", groupName);
							fieldJSON.put("field_name", fieldName);
							fieldJSON.put("is_enabled", true);
							fieldJSON.put("product_type", new JSONObject().put("id",productTypeId));
							newFields.put(fieldJSON);
						}
					}
				}
				// Adds every pick list not yet present. Example: a pick-list UDF with id 42
				// becomes field "udf_pick_42" in the holder group.
				if(!oldFields.containsAll(picklists)){
					for(Object picklist : picklists){
						Long fieldId = (Long) picklist;
						if(!oldFields.contains(fieldId)){
							JSONObject fieldJSON = new JSONObject();
							fieldJSON.put("group_name", groupHolder);
							fieldJSON.put("field_name", "udf_pick_"+fieldId);
							fieldJSON.put("udf_field", new JSONObject().put("id", fieldId));
							fieldJSON.put("is_enabled", false);
							fieldJSON.put("product_type", new JSONObject().put("id",productTypeId));
							newFields.put(fieldJSON);
						}
					}
				}
				if(newFields.length()>0 ){
					try {
						APIRequest req = SDPAPIUtil.invokeBulkAddAPI("booking_field", null, newFields, null, true, true, true, true, null, false, true);
						if(SDPAPIUtil.isAPICallSuccessfull(req)){
							JSONObject response = req.result.getResultJSON(EntityOperation.ADD);
							LOGGER.log(Level.INFO, "New Booking Fields added : {0}", response);
						}
						else{
							LOGGER.log(Level.INFO, "Exception while adding booking field"+ newFields);
						}
					} catch (Exception e) {
						LOGGER.log(Level.INFO, "Unable to add new fields : {0}",newFields);
						LOGGER.log(Level.SEVERE, "Exception while adding booking fields: ",e);
					}
				}
				if(deleteFields.size() > 0){
					int deleteCount = deleteFields.size();
					Long deleteIds[] = new Long[deleteCount];
					for(int j=0;j<deleteCount;j++){
						deleteIds[j] = deleteFields.get(j);
					}
					try {
						APIRequest req = SDPAPIUtil.invokeBulkDelete("booking_field", deleteIds, null, MDHThreadLocal.getUserId(), true, true, true, null, false);
						if(SDPAPIUtil.isAPICallSuccessfull(req)){
							req.result.getResultJSON(EntityOperation.DELETE);
							LOGGER.log(Level.INFO, "Old Fields Deleted : {0}", deleteIds);
						}
						else{
							LOGGER.log(Level.INFO, "Exception while deleting booking fields"+deleteIds);
						}
					} catch (Exception e) {
						LOGGER.log(Level.INFO, "Unable to delete the Old Fields : {0}", deleteIds);
						LOGGER.log(Level.SEVERE, "Exception while deleting booking fields: ",e);
					}
				}
			}
		}
	}



    /**
     *
     * This method is used for returning the list of booking field_names and its corresponding values
     *
     * @param request
     * @return
     * @throws Exception
     */
    public ListResponse getBookingFieldValues(APIRequest request) throws Exception
    {
        // Returns booking fields together with the distinct values found for them on loanable
        // assets. With an entity id, only that field is handled, and the result is the paged list
        // of its values with a total count. Otherwise every field of the product type in the input
        // is handled, only enabled ones unless a BookingAdmin asks with filter_by name
        // "booking_settings", and each gets up to 10 values and a hasMoreRows flag. A field that
        // is already in the user's criteria gets the criteria value instead of a query.
        JSONObject inputJSON = new JSONObject();
        Long startTime = null;
        Long endTime = null;
        JSONObject userCriteria = null;
        Long productTypeId = null;
        ListInfo listinfo = new ListInfo();
        if (request.inputData != null && request.inputData.getListInfo() != null)
        {
            listinfo = request.inputData.getListInfo();
        }
        if (request.inputData != null && request.inputData.getInputJSON() != null)
        {
            inputJSON = request.inputData.getInputJSON();
        }
        JSONArray fieldBeans = new JSONArray();
        if (request.entityId != null)
        {

            BookingFieldBean beanObj = (BookingFieldBean) SDPAPIUtil.getJSONObjectForEntity(request.getEntityOrRelationshipName(), request.entityId, EntityOperation.GET, null, null, true, null);
            fieldBeans.put(beanObj);
            productTypeId = beanObj.getProductTypeId();

        }
        else
        {
            // Without an entity id the product type comes from the input's product_type.id, and
            // optLong gives 0 when it is absent.
            JSONObject product_type = inputJSON.optJSONObject("product_type", new JSONObject());
            productTypeId = product_type.optLong("id");

            boolean isAdminSettingsPage = false;
            if (ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin"))
            {
                JSONObject listInfoObj = listinfo.getListInfo();
                if (listInfoObj != null && !listInfoObj.isNull("filter_by") && !listInfoObj.optJSONObject("filter_by").isNull("name"))
                {
                    JSONObject filterBy = listInfoObj.optJSONObject("filter_by");
                    if (filterBy != null && "booking_settings".equals(filterBy.optString("name")))
                    {
                        isAdminSettingsPage = true;
                    }
                }
            }
            JSONArray searchCri = null;
            if (!isAdminSettingsPage)
            {
                searchCri = new JSONArray();

                JSONObject enabledCri = new JSONObject()
                        .put("field", "is_enabled")
                        .put("value", true)
                        .put("condition", "=")
                        .put("logical_operator", "AND");

                searchCri.put(enabledCri);
            }
            fieldBeans = getFields(Long.valueOf(product_type.optLong("id")), true, searchCri);
            // In list mode one extra row beyond the 10 shown is requested, so the loop below can
            // tell whether more rows exist.
            listinfo.setRowCount(11);
        }
        if (inputJSON != null)
        {
            JSONObject start_time = inputJSON.optJSONObject("start_time");
            JSONObject end_time = inputJSON.optJSONObject("end_time");
            if (start_time != null && end_time != null)
            {
                startTime = start_time.optLong("value");
                endTime = end_time.optLong("value");
            }
            userCriteria = inputJSON.optJSONObject("criteria");
            //Validate the criteria for the product type
            userCriteria = this.getValidCriteria(userCriteria, productTypeId);
        }

        JSONArray criteriaArray = new JSONArray();
        ArrayList<String> criteriaNames = new ArrayList<>();
        // criteriaArray holds the top node and its direct children as field/values pairs, while
        // criteriaNames holds only the top node's field.
        if (userCriteria != null && userCriteria.has("field"))
        {
            JSONObject criObj = new JSONObject();
            criteriaNames.add(userCriteria.optString("field"));
            criObj.put("field", userCriteria.optString("field")).put("values", userCriteria.optJSONArray("values"));
            criteriaArray.put(criObj);

            if (userCriteria.has("children"))
            {
                JSONArray children = userCriteria.optJSONArray("children");
                int childCount = children.length();
                for (int i = 0; i < childCount; i++)
                {
                    criObj = new JSONObject();
                    criObj.put("field", children.optJSONObject(i).optString("field")).put("values", children.optJSONObject(i).optJSONArray("values"));
                    criteriaArray.put(criObj);
                }
            }
        }
        JSONArray newArray = new JSONArray();

        if (fieldBeans.length() >= 1)
        {
            int fieldCount = fieldBeans.length();

            for (int i = 0; i < fieldCount; i++)
            {
                BookingFieldBean bean = (BookingFieldBean) fieldBeans.optJSONObject(i);

                Field field = this.getFieldDetailsForQuery(bean.getProductTypeId(), bean.getGroupName(), bean.getFieldName());
                String fieldName = bean.getGroupName() + "." + bean.getFieldName();
                int criteriaIndex = criteriaNames.indexOf(fieldName);
                if (criteriaArray.length() > 0 && criteriaIndex != -1)
                {
                    JSONArray values = new JSONArray();
                    JSONObject valueJSON = new JSONObject();
                    // For a long field the first value goes through getDisplayJSON as a number,
                    // which turns it into a GB value with a min-value/max-value range.
                    if (field.getType().equals("long"))
                    {
                        valueJSON = this.getDisplayJSON(criteriaArray.optJSONObject(criteriaIndex).optJSONArray("values").optLong(0));
                    }
                    else
                    {
                        valueJSON = this.getDisplayJSON(criteriaArray.optJSONObject(criteriaIndex).optJSONArray("values").opt(0));
                    }
                    values.put(valueJSON);
                    bean.put("values", values);
                    newArray.put(bean);
                }
                else
                {
                    // In list mode at most 10 values are reported per field; in single-field mode
                    // the caller's row count applies.
                    int actualRowCount = 10;
                    if (request.entityId == null)
                    {
                        if ("physical_memory".equals(field.getName()))
                        {
                            // physical_memory asks for 20 rows, while the loop still stops
                            // counting after the eleventh row.
                            listinfo.setRowCount(20);
                        }
                        else
                        {
                            listinfo.setRowCount(11);
                        }
                    }
                    else
                    {
                        actualRowCount = listinfo.getRowCount();
                    }
                    SelectQueryImpl sQuery = this.getFieldSelectQuery(bean, listinfo, startTime, endTime, userCriteria);
                    DataObject resDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sQuery);
                    JSONArray values = new JSONArray();
                    ArrayList valuesList = new ArrayList<String>();
                    boolean hasMoreRows = false;
                    int rowCount = 0;
                    if (field != null)
                    {
                        String tableName = field.getTableName();
                        String colName = field.getColumnName();

                        if (!resDO.isEmpty() && resDO.containsTable(tableName))
                        {
                            Iterator itr = resDO.getRows(tableName);
                            while (itr.hasNext())
                            {
                                Row row = (Row) itr.next();
                                /**
                                 * To fetch extra row for getting hasMoreRows information
                                 */
                                if (++rowCount > actualRowCount)
                                {
                                    hasMoreRows = true;
                                    break;
                                }
                                if (row != null & row.get(colName) != null)
                                {
                                    Object value = row.get(colName);
                                    String display_value = getDisplayValue(value, field);

                                    // Values are deduplicated by display text. Example: 8000000000
                                    // and 8589934592 both show as "8 GB", so only the first is
                                    // kept.
                                    if (!"".equals(display_value.trim()) && !valuesList.contains(display_value))
                                    {
                                        JSONObject valueJSON = getDisplayJSON(value);
                                        values.put(valueJSON);
                                        valuesList.add(display_value);
                                    }
                                }

                            }
                        }

                        // Single-field mode returns after the first bean. Example: start index 1
                        // and row count 10 make hasMoreRows true when the total is above 10.
                        if (request.entityId != null)
                        {
                            int rowcount = listinfo.getStartIndex() + listinfo.getRowCount() - 1;
                            CVTableModel cvt = SelectQueryUtil.getInstance().getTableModel(sQuery);
                            long totalCount = cvt.getTotalRecordsCount();
                            listinfo.setTotalCount(totalCount);
                            hasMoreRows = (totalCount > rowcount);
                            return new ListResponse(request.convenienceOperationName, values, listinfo, new EntityMessages(), values.length(), hasMoreRows);
                        }
                    }
                    bean.put("values", values);
                    bean.put("hasMoreRows", hasMoreRows);
                    bean.put("rowCount", actualRowCount);
                    newArray.put(bean);

                }
            }
        }
        // The list-level hasMoreRows is false; each bean carries its own hasMoreRows and rowCount.
        return new ListResponse(request.convenienceOperationName, newArray, listinfo, new EntityMessages(), newArray.length(), false);

    }

    /**
     * This method is used for returning the field details for the booking field name.
     *
     * @param productTypeId
     * @param group_name
     * @param field_name
     * @return
     */
    private Field getFieldDetailsForQuery(Long productTypeId, String group_name, String field_name)
    {
        // Resolves a booking field's group and field names to a Field for query building. A group
        // holder is swapped for the named field on the same entity, a reference is followed to the
        // named field on the referenced entity, and a UDF holder is swapped for its dynamic field.
        // Example: for product.name the product field refers to another entity, so name is looked
        // up there. When the group is not a field, field_name is looked up directly on the entity.
        String entityName =  getEntityNameForProductType(productTypeId);
        Field f = EntityFields.getFieldByName(Entity.getByName(entityName), group_name);
        if (f != null)
        {
            if (f.isGroupHolder())
            {
                f = EntityFields.getFieldByName(Entity.getByName(entityName), field_name);
            }
            if (f.getRefEntityName() != null)
            {
                f = EntityFields.getFieldByName(Entity.getByName(f.getRefEntityName()), field_name);
            }
            if (f.isUDFFieldHolder())
            {
                f = UDFValueHandler.getDynamicField(f, field_name);
            }
        }
        else
        {
            f = EntityFields.getFieldByName(Entity.getByName(entityName), field_name);
        }
        return f;

    }

    /**
     * This method is used for returing the Field details of the given field string
     * The field_str is can be group.field_name or field_name directly
     *
     * @param productTypeId
     * @param field_str
     * @return
     */
    public Field getFieldDetailsForCriteria(Long productTypeId, String field_str)
    {
        // Splits a criteria field string on dots. Exactly two parts give group and field, and
        // anything else is treated as a group name with no field. Example:
        // "memory.physical_memory" gives group memory and field physical_memory, while "a.b.c" is
        // passed whole as the group name.
        String[] nameArr = field_str.split("[.]");
        String groupname = null;
        String fieldname = null;
        if (nameArr.length == 2)
        {
            groupname = nameArr[0];
            fieldname = nameArr[1];
        }
        else
        {
            groupname = field_str;
        }
        return getFieldDetailsToDisplay(productTypeId, groupname, fieldname);
    }

    /**
     * This method is used for getting the select query for the give bean
     *
     * @param bean
     * @param endTime
     * @param startTime
     * @param listinfo
     * @return
     * @throws Exception
     */
    private SelectQueryImpl getFieldSelectQuery(BookingFieldBean bean, ListInfo listinfo, Long startTime, Long endTime, JSONObject userCriteria) throws Exception
    {
        // Builds a grouped query over Resources that lists each distinct non-null value of the
        // field's column among loanable assets, together with the highest primary key seen for
        // that value. Joins depend on whether the product type is a workstation type. Unless a
        // BookingAdmin is on the booking settings page, the query is limited to the user's site
        // and, when a window is given, to assets free in it. Paging and sort order come from the
        // list info.
        Long productTypeId = bean.getProductTypeId();
        String group = bean.getGroupName();

        String entityName =  getEntityNameForProductType(productTypeId);

        Field f = null;

        // f is the group field, or the field itself when there is no group. Its entity supplies
        // the primary key column that ties the value table to Resources.
        if ((bean.getGroupName() != null) && (!"".equals(group)))
        {
            f = EntityFields.getFieldByName(Entity.getByName(entityName), group);
        }
        else
        {
            f = EntityFields.getFieldByName(Entity.getByName(entityName), bean.getFieldName());
        }

        Field primaryfield = EntityFields.getIdentifierField(f.getEntity());
        String primarykey = primaryfield.getColumnName();

        Field field = this.getFieldDetailsForQuery(bean.getProductTypeId(), bean.getGroupName(), bean.getFieldName());

        // When the resolved field lives on another entity, such as a referenced one, that entity's
        // identifier column is used instead.
        if (!entityName.equals(field.getEntity().getName()))
        {
            primaryfield = EntityFields.getIdentifierField(field.getEntity());
            primarykey = primaryfield.getColumnName();
        }
        // A UDF template table has its own primary key column, which takes precedence.
        if (f.getUdfTemplateTablePK() != null)
        {
            primarykey = f.getUdfTemplateTablePK();
        }

        String tableName = field.getTableName();
        String colName = field.getColumnName();
        String[] cTypeIds =
        {
            "COMPONENTTYPEID"
        };
        String[] compIds =
        {
            "COMPONENTID"
        };
        String[] resIds =
        {
            "RESOURCEID"
        };

        String[] mappingIds = new String[1];
        mappingIds[0] = primarykey;

        SelectQueryImpl sQuery = new SelectQueryImpl(Table.getTable("Resources"));

        sQuery.addJoin(new Join("Resources", "ResourceLocation", resIds, resIds, Join.LEFT_JOIN));

        Criteria criteria = new Criteria(Column.getColumn("Resources", "ISLOANABLE"), Boolean.TRUE, Criteria.EQUAL);

        // Assets with no value for the column are left out.
        criteria = criteria.and(Column.getColumn(tableName, colName), null, Criteria.NOT_EQUAL);

        // Workstation types filter on SystemInfo.ISSERVER: false for the Workstation type id, true
        // for any other.
        if ("workstation".equals(entityName))
        {
            sQuery.addJoin(QueryUtil.getJoin("Resources", "SystemInfo", "RESOURCEID", "WORKSTATIONID", Join.LEFT_JOIN));

            boolean isServer = true;

            Long wsID = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Workstation"));
            if (wsID.equals(productTypeId))
            {
                isServer = false;
            }

            criteria = criteria.and(Column.getColumn("SystemInfo", "ISSERVER"), isServer, Criteria.EQUAL);

            if (tableName.equals("OsInfo") || tableName.equals("ProcessorInfo") || tableName.equals("MemoryInfo") || tableName.equals("Workstation_Fields"))
            {
                sQuery.addJoin(QueryUtil.getJoin("SystemInfo", tableName, "WORKSTATIONID", "WORKSTATIONID", Join.LEFT_JOIN));
            }
            if (tableName.equals("ComponentDefinition"))
            {
                sQuery.addJoin(new Join("Resources", tableName, mappingIds, mappingIds, Join.LEFT_JOIN));
            }
        }
        else
        {

            // Other types reach the product type through ComponentDefinition and ComponentType.
            sQuery.addJoin(new Join("Resources", "ComponentDefinition", compIds, compIds, Join.LEFT_JOIN));
            sQuery.addJoin(new Join("ComponentDefinition", "ComponentType", cTypeIds, cTypeIds, Join.LEFT_JOIN));

            criteria = criteria.and(Column.getColumn("ComponentType", "COMPONENTTYPEID"), productTypeId, Criteria.EQUAL);

        }

        if (tableName.equals("Resource_Fields"))
        {
            sQuery.addJoin(new Join("Resources", tableName, mappingIds, mappingIds, Join.LEFT_JOIN));
        }

        Criteria searchCri = null;

        // Each search input becomes a LIKE term on the value column, and the terms are joined by
        // OR. Example: "dell" becomes "*dell*".
        if (listinfo.getSearchInput() != null)
        {
            for (ListInfo.SearchInput searchInput : listinfo.getSearchInput())
            {
                String fieldValue = searchInput.getFieldValue();

                fieldValue = "*" + fieldValue + "*";
                Column scol = Column.getColumn(tableName, colName);
                if (searchCri == null)
                {
                    searchCri = new Criteria(scol, fieldValue, Criteria.LIKE);
                }
                else
                {
                    searchCri = searchCri.or(scol, fieldValue, Criteria.LIKE);
                }
            }
            criteria = SDPAPIUtil.mergeCriteria(criteria, searchCri);
        }

        boolean isAdminSettingsPage = false;
        if (ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin"))
        {
            JSONObject listInfoObj = listinfo.getListInfo();
            if (listInfoObj != null && !listInfoObj.isNull("filter_by") && !listInfoObj.optJSONObject("filter_by").isNull("name"))
            {
                JSONObject filterBy = listInfoObj.optJSONObject("filter_by");
                if (filterBy != null && "booking_settings".equals(filterBy.optString("name")))
                {
                    isAdminSettingsPage = true;
                }
            }
        }

        if (!isAdminSettingsPage)
        {
            Long siteId = ServiceDeskUtil.getInstance().getUserSite(MDHThreadLocal.getUserId());
            // -1 means the user has no site and becomes null, the same convention
            // constructBookingCriteria uses for no site.
            if (siteId == -1L)
            {
                siteId = null;
            }

            criteria = criteria.and(QueryUtil.getCriteria("ResourceLocation", "SITEID", siteId, Criteria.EQUAL));

            // With a window, the query is further limited to assets that are free in it.
            if (startTime != null && endTime != null)
            {
                if (userCriteria != null)
                {
                    //Validate the criteria for the product type
                    JSONObject validCri = AssetBookingUtil.getInstance().getValidCriteria(userCriteria, productTypeId);
                    if (validCri == null)
                    {
                        userCriteria = null;
                    }
                    else
                    {
                        // The user criteria may refer to hardware and UDF tables, so those joins
                        // are added when the query does not have them yet.
                        List tables = sQuery.getTableList();
                        List tablenames = new ArrayList();
                        for (Object table : tables)
                        {
                            Table tableObj = (Table) table;
                            tablenames.add(tableObj.getTableName());
                        }
                        if ("workstation".equals(entityName))
                        {
                            if (!(tablenames.contains("OsInfo")) && !(tableName.equals("OsInfo")))
                            {
                                sQuery.addJoin(QueryUtil.getJoin("SystemInfo", "OsInfo", "WORKSTATIONID", "WORKSTATIONID", Join.LEFT_JOIN));
                            }
                            if (!(tablenames.contains("Workstation_Fields")) && !(tableName.equals("Workstation_Fields")))
                            {
                                sQuery.addJoin(QueryUtil.getJoin("SystemInfo", "Workstation_Fields", "WORKSTATIONID", "WORKSTATIONID", Join.LEFT_JOIN));
                            }
                            if (!(tablenames.contains("MemoryInfo")) && !(tableName.equals("MemoryInfo")))
                            {
                                sQuery.addJoin(QueryUtil.getJoin("SystemInfo", "MemoryInfo", "WORKSTATIONID", "WORKSTATIONID", Join.LEFT_JOIN));
                            }
                            if (!(tablenames.contains("ProcessorInfo")) && !(tableName.equals("ProcessorInfo")))
                            {
                                sQuery.addJoin(QueryUtil.getJoin("SystemInfo", "ProcessorInfo", "WORKSTATIONID", "WORKSTATIONID", Join.LEFT_JOIN));
                            }
                        }
                        if (!(tablenames.contains("Resource_Fields")) && !(tableName.equals("Resource_Fields")))
                        {
                            sQuery.addJoin(QueryUtil.getJoin("Resources", "Resource_Fields", "RESOURCEID", "RESOURCEID", Join.LEFT_JOIN));
                        }
                    }
                }

                // criteria is replaced by the result of constructBookingCriteria, which carries
                // its own loanable, site and product-type terms. The search and not-null terms
                // built above are not part of this result.
                criteria = constructBookingCriteria(startTime, endTime, productTypeId, userCriteria, siteId, null, null, Boolean.FALSE, null);
            }
        }
        sQuery.setCriteria(criteria);

        Column col = Column.getColumn(tableName, colName);
        sQuery.addSelectColumn(col);

        // The maximum primary key per value is selected under the field table's alias and the
        // key's own name, so each grouped row stays readable through that table.
        Column c = Column.getColumn(tableName, primarykey).maximum();
        c.setColumnName(primarykey);
        c.setColumnAlias(primarykey);
        c.setTableAlias(tableName);
        sQuery.addSelectColumn(c);

        boolean sortAsc = true;

        JSONObject listInfoJSON = listinfo.getListInfo();
        int row_count = 10;

        // row_count defaults to 10 and is capped at 100, and start_index defaults to 1.
        if (listInfoJSON.has("row_count"))
        {
            row_count = listinfo.getRowCount();
            row_count = Math.min(row_count, 100);
        }
        int start_index = 1;

        if (listInfoJSON.has("start_index"))
        {
            start_index = listinfo.getStartIndex();
        }
        if (listInfoJSON.has("sort_order"))
        {
            sortAsc = "asc".equalsIgnoreCase(listInfoJSON.optString("sort_order"));
        }
        Range range = new Range(start_index, row_count);
        sQuery.setRange(range);

        SortColumn sort = new SortColumn(Column.getColumn(tableName, colName), sortAsc);
        sQuery.addSortColumn(sort);

        // Grouping by the value column gives one row per distinct value.
        List list = new ArrayList(1);
        list.add(Column.getColumn(tableName, colName));
        GroupByClause groupby = new GroupByClause(list);

        sQuery.setGroupByClause(groupby);

        return sQuery;
    }

    /**
     *
     * This is used for returning the display value of the given object.
     *
     * @param value
     * @param f
     * @return
     */
    private String getDisplayValue(Object value, Field f)
    {
        // Turns a raw field value into display text. Long-typed fields become whole gigabytes with
        // a minimum of 1: a value that divides into a whole number of decimal GB uses 1000^3, and
        // anything else uses 1024^3. Examples: 4000000000 gives "4 GB", 4294967296 gives "4 GB"
        // via 1024^3, and 300000000 rounds to 0 and is raised to "1 GB". A JSONArray is joined
        // with ", ", other values use toString, and null gives an empty string.
        String display_value = "";
        if (value != null)
        {
            if (f != null && "long".equalsIgnoreCase(f.getFieldType().getTypeAsStr()))
            {
                long valueInLong = (Long) value;
                double to_value = valueInLong / (1000 * 1000 * 1000.0);
                if (Math.round(to_value) != to_value)
                {
                    to_value = valueInLong / (1024 * 1024 * 1024.0);
                }
                long convertedValue = Math.round(to_value);
                if (convertedValue < 1)
                {
                    convertedValue = 1;
                }
                value = convertedValue + " GB";
            }
            else if (value instanceof JSONArray)
            {
                StringBuilder convertedValue = new StringBuilder();
                JSONArray values = (JSONArray) value;
                int len = values.length();
                for (int i = 0; i < len; i++)
                {
                    if (i != 0)
                    {
                        convertedValue.append(", ");
                    }
                    convertedValue.append(values.optString(i));
                }
                value = convertedValue.toString();
            }
            display_value = value.toString();
        }
        return display_value;
    }

    /**
     * This method is used for returning a JSON with value and display value of the given object
     *
     * @param value
     * @return
     */
    private JSONObject getDisplayJSON(Object value)
    {
        // Builds a value/display_value pair. A Long is read as bytes and rounded to whole binary
        // GB with a minimum of 1, with a range half a GB either side. Example: 8589934592 gives
        // value 8, min-value 8053063680 and max-value 9126805504, displayed as "8 GB". When the
        // rounded value is 1, min-value stays 1, so the range starts at the lowest byte count.
        // Other values pass through unchanged.
        JSONObject valueJSON = new JSONObject();
        String display_value = "";
        if (value != null)
        {
            if (value instanceof Long)
            {
                long valueInLong = (Long) value;

                double to_value = valueInLong / (1024 * 1024 * 1024.0);
                long convertedValue = Math.round(to_value);
                long minValue = 1;
                if (convertedValue < 1)
                {
                    convertedValue = 1;
                }

                if (convertedValue > 1)
                {
                    minValue = (convertedValue * 1024 * 1024 * 1024) - (512 * 1024 * 1024);
                }

                long maxvalue = (convertedValue * 1024 * 1024 * 1024) + (512 * 1024 * 1024);

                valueJSON.put("min-value", minValue);
                valueJSON.put("max-value", maxvalue);
                valueJSON.put("value", convertedValue);

                display_value = convertedValue + " GB";
            }
            else
            {
                valueJSON.put("value", value);
                display_value = value.toString();
            }
        }
        valueJSON.put("display_value", display_value);
        return valueJSON;
    }




	/**
	 * Renders a criteria tree as text, one node per line, for notification mails. Each node reads
	 * "<field display name> is <value>". The value is the "value" string followed by every
	 * "values" entry with no separator. The field name is the Field's localized display value,
	 * else the node's display_name, else its display_value. Null criteria give "-".
	 */
	public String convertCriteriaToString(Long productTypeId, JSONObject cri) {

		String criteriaString = "-";
		if(cri != null && cri.optString("field") != null) {

			String fieldStr = cri.optString("field");
			Field field = getFieldDetailsForCriteria(productTypeId, fieldStr);
			String fieldName = cri.optString("display_value");

			if(field != null) {
				fieldName = SDPAPIUtil.getI18NString(field.getDisplayValue());
			} else if(cri.optString("display_name", null)!=null)
				fieldName = cri.optString("display_name");

			String condition = " is ";

			StringBuilder value = new StringBuilder(cri.optString("value"));
			JSONArray values = cri.optJSONArray("values");

			if(values != null){
				if(values.length() > 0){
					for(int i=0,len=values.length();i< len;i++){
						value.append(values.optString(i));
					}
				}
			}

			criteriaString = fieldName + condition + value;

			// Child criteria are appended recursively, one per line
			if(cri.has("children")){
				JSONArray children = cri.optJSONArray("children");

				StringBuilder criteriaStringBuilder = new StringBuilder(criteriaString);
				for(int i=0, childCount=children.length(); i< childCount;i++){
					JSONObject childCri = children.optJSONObject(i);
					String childString = convertCriteriaToString(productTypeId, childCri);
					criteriaStringBuilder.append("\n").append(childString);
				}
				criteriaString = criteriaStringBuilder.toString();
			}
		}
		return criteriaString;
	}

	/**
	 * Sends a booking notification to the booking's user. If the named template exists and is
	 * enabled, the selected template fields, sorted by ORDER_BY, become the header of an HTML
	 * table. Each booking item becomes a row for the four booking notification types. The
	 * $-variables in the configured subject and body are then filled, and the mail is queued
	 * asynchronously on the task engine. No template row, a disabled template or a missing user
	 * email sends nothing.
	 */
	public void sendBookingNotification(String notificationname, EntityBeanObject newBean) throws Exception
	{
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("NotificationContent"));
		sql.addJoin(new Join("NotificationContent","NotificationTemplate",new String[]{"NOTIFICATIONCONTENTID"},new String[]{"NOTIFICATIONCONTENTID"},Join.LEFT_JOIN));
		sql.addJoin(new Join("NotificationTemplate","NotificationTemplateFields",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},Join.LEFT_JOIN));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields","NOTIFICATIONTEMPLATEFIELDID"));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields","FIELDNAME"));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields","DISPLAYNAME"));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields","ORDER_BY"));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields","ISSELECTED"));
		sql.addSelectColumn(Column.getColumn("NotificationContent","NOTIFICATIONCONTENTID"));
		sql.addSelectColumn(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"));
		sql.addSelectColumn(Column.getColumn("NotificationContent","ISENABLED"));
		sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields","ORDER_BY"),true));
		Criteria assetNotificationCriteria=new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),notificationname,Criteria.EQUAL);
		assetNotificationCriteria=assetNotificationCriteria.and(new Criteria(Column.getColumn("NotificationTemplateFields","ISSELECTED"),Boolean.valueOf(true),Criteria.EQUAL));
		sql.setCriteria(assetNotificationCriteria);
		DataObject assetNotificationDO=com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
		ArrayList<String> fields= new ArrayList<String>();
		// $table_header and $table are filled with the built header and rows before the table is
		// placed into the message.
		String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" >$table_header<tbody>$table</tbody></table>";
		String headerCell = "<th style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></th>";
		String populateData = ""; //No Through I18n
		String headerData = ""; //No Through I18n
		if(assetNotificationDO.containsTable("NotificationContent")){
			Row assetNotificationRow = assetNotificationDO.getFirstRow("NotificationContent");
			Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");
			if(isEnabled) {


				if(assetNotificationDO.containsTable("NotificationTemplateFields")){
					Iterator itr = assetNotificationDO.getRows("NotificationTemplateFields");
					while(itr.hasNext()){
						Row row = (Row) itr.next();
						String field = (String) row.get("FIELDNAME");
						com.adventnet.servicedesk.utils.SDResourceBundle bnd = new com.adventnet.servicedesk.utils.SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
						// Display names are localized for the current user.
						String displayName = bnd.getString((String) row.get("DISPLAYNAME"));
						fields.add(field);
						headerData = new StringBuilder(headerData).append(StringUtil.getInstance().replaceNotificationVariable(headerCell, displayName, "field_name")).toString();
					}
					headerData = "<thead>" + new StringBuilder(headerData).append("</thead>");
				}

				String mesgToUser = NotificationFactory.getInstance().getNotificationConfigEntry(notificationname,"CONTENT");
				String subToUser = NotificationFactory.getInstance().getNotificationConfigEntry(notificationname,"SUBJECT");
				String toAddress = "";
				String ccAddress = "";

				Long userId = null;
				String user = null;
				String from = null;
				String to = null;
				Long bookingId = null;

				JSONArray bookingList = new JSONArray();
				JSONArray bookedAssetList = new JSONArray();

				AssetBookingBean bookingbean = null;

				// Accepts a whole booking, one booking item, or one booked asset. For a booked
				// asset, its item is loaded so the table still has a row.
				if(newBean instanceof AssetBookingBean) {
					bookingbean = (AssetBookingBean) newBean;
					bookingId = bookingbean.getId();
					JSONArray bookingItem = bookingbean.getBookingItems();
					int bookingItemCount = bookingItem.length();
					for(int i=0; i<bookingItemCount; i++) {
						BookingItemBean itemBean = (BookingItemBean) bookingItem.optJSONObject(i);
						bookingList.put(itemBean);
					}
				} else if(newBean instanceof BookingItemBean) {
					BookingItemBean itemBean = (BookingItemBean) newBean;
					bookingId = itemBean.getBookingID();
					bookingList.put(itemBean);
					bookedAssetList = itemBean.getAssets();
				} else if(newBean instanceof BookedAssetBean) {
					BookedAssetBean assetbean = (BookedAssetBean) newBean;
					bookingId = assetbean.getAssetBookingId();
					Long itemId = assetbean.getBookingItemId();
					BookingItemBean itemBean = (BookingItemBean) SDPAPIUtil.getJSONObjectForEntity("booking_item", itemId, EntityOperation.GET, null, null, true, null);
					bookingList.put(itemBean);
				}

				// When only an item or booked asset was passed, the booking is loaded to get its
				// user and times.
				if(bookingbean == null && bookingId != null) {
					bookingbean = (AssetBookingBean) SDPAPIUtil.getJSONObjectForEntity("asset_booking", bookingId, EntityOperation.GET, null, null, true, null);
				}

				userId = bookingbean.getUserID();
				// The user's name is HTML-encoded because it goes into an HTML mail body.
				user = IAMEncoder.encodeHTML(bookingbean.getUserName());
				from = bookingbean.getStartTimeDisplay();
				to = bookingbean.getEndTimeDisplay();

				// Other notification names leave the table body empty.
				if(notificationname.equals("New_Booking_Notification") || 
						notificationname.equals("Reschedule_Booking_Notification") || 
						notificationname.equals("Cancel_Booking_Notification") || 
						notificationname.equals("Notify_Ready_For_Pickup_Asset")) {

					int bookingCount=bookingList.length();
					for(int i=0; i<bookingCount; i++) {
						BookingItemBean criBean = (BookingItemBean) bookingList.optJSONObject(i);
						populateData = populateBookingItemData(fields, populateData, criBean);
					} 
				}

				assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, headerData, "table_header");	
				assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData, "table");	

				// BookingId here is the booking's internal id, while the reminder mail uses the
				// display id.
				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, bookingId, "BookingId");
				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user, "User");
				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from, "From");
				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to, "To");
				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetData, "Booked Assets");

				subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, bookingId, "BookingId");
				subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "User");
				subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from, "From");
				subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, to, "To");

				JSONObject userJSON = null;

				try {
					userJSON = SDPAPIUtil.getJSONObjectForEntity("user", userId, EntityOperation.GET, null, null, true, null);
					toAddress = userJSON.optString("email_id");
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while trying to get user details for :"+userId);
				}

				if(toAddress != null && !"".equals(toAddress)){ //No I18N

					if(userJSON != null) {
						String firstName = "-";
						String lastName = "-";
						String middleName = "-";

						firstName = IAMEncoder.encodeHTML(userJSON.optString("first_name"));
						middleName = IAMEncoder.encodeHTML(userJSON.optString("middle_name"));
						lastName = IAMEncoder.encodeHTML(userJSON.optString("last_name"));

						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName, "FirstName");
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName, "MiddleName");
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName, "LastName");


						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName, "FirstName");
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName, "MiddleName");
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName, "LastName");
					}

					try {
						// The notification is sent asynchronously by the task engine
						JSONObject notificationObject = new JSONObject();
						notificationObject.put("notification_name", notificationname);
						notificationObject.put("booking_id", bookingId);
						notificationObject.put("to", toAddress);
						notificationObject.put("cc", ccAddress);
						notificationObject.put("subject", subToUser);
						notificationObject.put("message", mesgToUser);
						// booking_items and booking_technicians are null and
						// send_dynamic_notification is false, which sets this payload apart from
						// the technician reminder.
						notificationObject.put("booking_items", (Collection) null);
						notificationObject.put("booking_technicians", (Collection) null);
						notificationObject.put("send_dynamic_notification", false);
						notificationObject.put("PORTALID", MDHThreadLocal.getHelpdesk());

						ResourcesUtil resUtil = ResourcesUtil.getInstance();

						resUtil.getTaskEngine().executeAsynchronously(resUtil.getTaskClassName("AssetBookingNotificationTemplate"),10L,null,null,-1,notificationObject,"AssetNotification"); //No I18N

					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Exception while trying to send notification for booking"+notificationname, e);
					}
				} else {
					LOGGER.log(Level.SEVERE, "Exception while trying to send notification for booking as toAddress is null");
				}
			}
		}
	}


	/**
	 * Appends one HTML table row for a booking item to template and returns the result. Each entry
	 * of fields gives one cell in order: criteria text, product type name, item count, or "-" for
	 * any other field name. Texts are HTML-encoded. Example: fields [product_type, count] give two
	 * cells, the product type name and the count.
	 */
	public String populateBookingItemData(ArrayList<String> fields, String template, BookingItemBean criBean) throws Exception{
		StringBuilder newRow = new StringBuilder("<tr>"); //No I18N
		String cell = "<td style=\"vertical-align: center;text-align:left;width:15%\">$field_name<br></td>";  //No I18N
		String productType = IAMEncoder.encodeHTML(criBean.getProductType().getName());
		String criteria = IAMEncoder.encodeHTML(convertCriteriaToString(criBean.getProductType().getId(), criBean.getCriteria()));
		int count = criBean.getCount();
		for (String field : fields) {
			Object value = "-"; //No I18N
			if(field.equalsIgnoreCase("criteria") && criteria!=null){ //No I18N
				value = criteria ;
			}else if(field.equalsIgnoreCase("product_type") && productType!=null){
				value = productType;
			}else if(field.equalsIgnoreCase("count")){
				value = count;
			}
			if(value.equals(null) || value.equals("")){ //No I18N
				value = "-"; //No I18N
			}
			newRow = newRow.append(StringUtil.getInstance().replaceNotificationVariable(cell,value,"field_name"));
		}
		newRow = newRow.append("</tr>");
		template = new StringBuilder(template).append(newRow).toString();
		return template;
	}



		
	/**
	 * Reminds booking technicians to allocate assets. It finds bookings that start before now plus
	 * ESCALATEBEFORE hours, are not Canceled or Loaned, and still have booked assets without an
	 * asset. It gathers their open booking items and counts each item's unassigned booked assets.
	 * For each booking it builds the item table and queues a mail to the technicians of the
	 * booking's site. Nothing is sent when the template is missing or disabled.
	 */
	public void sendBookingReminderNotification(String notificationName) throws Exception //Sending Notification to Booking Techs for allocate assets to booking.
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
		sql.addJoin(new Join("NotificationContent","NotificationTemplate", new String []{"NOTIFICATIONCONTENTID"}, new String []{"NOTIFICATIONCONTENTID"}, Join.LEFT_JOIN));
		sql.addJoin(new Join("NotificationTemplate","NotificationTemplateFields", new String []{"TEMPLATEID"}, new String []{"TEMPLATEID"}, Join.LEFT_JOIN));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "NOTIFICATIONTEMPLATEFIELDID"));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "FIELDNAME"));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "DISPLAYNAME"));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "ISSELECTED"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "ISENABLED"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "ESCALATEBEFORE"));
		sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields","ORDER_BY"),true));
		Criteria assetNotificationCriteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationName, Criteria.EQUAL);
		assetNotificationCriteria = assetNotificationCriteria.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), true, Criteria.EQUAL));
		sql.setCriteria(assetNotificationCriteria);
		DataObject assetNotificationDO = DataAccessUtil.getInstance().get(sql);
		if(assetNotificationDO.containsTable("NotificationContent"))
		{	
			Row assetNotificationRow = assetNotificationDO.getFirstRow("NotificationContent");
			Boolean isEnabled = (Boolean)assetNotificationRow.get("ISENABLED");
			Long escalateBefore = (Long)assetNotificationRow.get("ESCALATEBEFORE");
			if(isEnabled)
			{
				long todaysTime = System.currentTimeMillis();
				// Example: 12345 ms becomes 12000 ms.
				todaysTime = todaysTime - todaysTime % 1000;// truncate the millisecond part
				// ESCALATEBEFORE is taken as hours. Example: 24 puts the cut-off 86,400,000 ms
				// after now.
				long escalateTime = todaysTime + escalateBefore * 60 * 60 * 1000;
				int start_index = 0;
				int totalCount = 0;
				JSONArray bookingIds = new JSONArray();
				JSONArray bookings = new JSONArray();
				JSONObject list_info = new JSONObject();
				list_info.put("get_total_count", true);
				list_info.put("row_count", 100);
				list_info.put("sort_field", "id");
				list_info.put("sort_order", "asc");
				JSONObject search_cri = new JSONObject().put("field", "start_time").put("condition", "lte").put("value", escalateTime).put("logical_operator", "AND");
				JSONArray child_cri=new JSONArray();
				child_cri.put(new JSONObject().put("field", "status.internal_name").put("condition", "!=").put("values", new JSONArray().put("Canceled").put("Loaned")).put("logical_operator", "AND"));
				child_cri.put(new JSONObject().put("field", "booked_assets.asset").put("condition", "=").put("value", (Object)null).put("logical_operator", "AND"));
				search_cri.put("children",child_cri);
				while(start_index <= totalCount)
				{
					list_info.put("start_index", start_index);
					list_info.put("search_criteria", search_cri);
					JSONObject resultJSON = this.getBookings(list_info);
					JSONArray bookingsJSON = resultJSON.optJSONArray("asset_bookings");
					// An empty or missing page ends the read; otherwise paging goes on while
					// list_info reports more rows.
					if(bookingsJSON != null && bookingsJSON.length()>0)
					{
						int bookingCount = bookingsJSON.length();
						for(int i=0;i<bookingCount;i++)
						{
							JSONObject assetBooking = bookingsJSON.optJSONObject(i);
							Long bookingId = assetBooking.optLong("id");
							bookingIds.put(bookingId);
							bookings.put(assetBooking);
						}
					}
					else
					{
						break;
					}
					JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
					boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
					totalCount = resultListJSON.optInt("total_count");
					if(!has_more_rows)
					{
						break;
					}
					start_index+=100;
				}
				
				JSONObject itemsByBooking = new JSONObject();
				JSONArray bookingItemIds = new JSONArray();
				JSONObject unallocatedCounts = new JSONObject();
				
				if(bookingIds.length()>0)
				{
					JSONObject criListInfo = new JSONObject();
					criListInfo.put("get_total_count", true);
					criListInfo.put("row_count", 100);
					criListInfo.put("sort_field", "id");
					criListInfo.put("sort_order", "asc");
					// Matches unloaned, unassigned booked assets of the collected bookings, so
					// each booking maps to the items that still need assets.
					JSONObject res_search_cri = new JSONObject().put("field", "booked_assets.is_loaned").put("condition", "=").put("value", false).put("logical_operator", "AND");
					JSONArray res_child_cri=new JSONArray();
					res_child_cri.put(new JSONObject().put("field", "booking.id").put("condition", "=").put("values", bookingIds).put("logical_operator", "AND"));
					res_child_cri.put(new JSONObject().put("field", "booked_assets.asset").put("condition", "=").put("value", (Object)null).put("logical_operator", "AND"));
					res_search_cri.put("children",res_child_cri);
					start_index = 0;
					totalCount = 0;
					while(start_index<=totalCount)
					{
						criListInfo.put("start_index", start_index);
						criListInfo.put("search_criteria", res_search_cri);
						JSONObject resultJSON = this.getBookingItems(criListInfo);
						if(resultJSON == null)
						{
							break;
						}
						JSONArray bookingItemArray = resultJSON.optJSONArray("booking_items");
						int bookingItemCount = bookingItemArray.length();
						for(int i=0;i<bookingItemCount;i++)
						{
							BookingItemBean bookingItem = (BookingItemBean)bookingItemArray.optJSONObject(i);
							Long itemId = bookingItem.optLong("id");
							String itemIdStr = bookingItem.optString("id");
							if(itemId!= null)
							{
								bookingItemIds.put(itemId);
								// Items are grouped under the booking id as a string, the same key
								// the mail loop reads.
								String bookingId = bookingItem.optJSONObject("booking").optString("id");
								JSONArray criArray = new JSONArray();
								if(itemsByBooking.has(bookingId))
								{
									criArray = itemsByBooking.optJSONArray(bookingId);
								}
								criArray.put(bookingItem);
								itemsByBooking.put(bookingId, criArray);
								// Each item's count starts at 0 and is raised once for every
								// unassigned booked asset read below.
								unallocatedCounts.put(itemIdStr, 0);
							}
						}
						
						JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
						boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
						totalCount = resultListJSON.optInt("total_count");
						if(!has_more_rows)
						{
							break;
						}
						start_index+=100;
					}
					
					JSONObject assetListInfo = new JSONObject();
					assetListInfo.put("get_total_count", true);
					assetListInfo.put("row_count", 100);
					assetListInfo.put("sort_field", "id");
					assetListInfo.put("sort_order", "asc");
					JSONObject assetSearchCri = new JSONObject().put("field", "is_loaned").put("condition", "=").put("value", false).put("logical_operator", "AND");
					JSONArray assetChildCri=new JSONArray();
					assetChildCri.put(new JSONObject().put("field", "booking.id").put("condition", "=").put("values", bookingIds).put("logical_operator", "AND"));
					assetChildCri.put(new JSONObject().put("field", "asset").put("condition", "=").put("value", (Object)null).put("logical_operator", "AND"));
					assetSearchCri.put("children",assetChildCri);
					start_index = 0;
					totalCount = 0;
					while(start_index<=totalCount)
					{
						assetListInfo.put("start_index", start_index);
						assetListInfo.put("search_criteria", assetSearchCri);
						JSONObject resultJSON = this.getBookedAssets(assetListInfo);
						if(resultJSON == null)
						{
							break;
						}
						JSONArray bookedAssetArray = resultJSON.optJSONArray("booked_assets");
						int bookingAssetCount = bookedAssetArray.length();
						for(int i=0;i<bookingAssetCount;i++)
						{
							BookedAssetBean bookedAsset = (BookedAssetBean)bookedAssetArray.optJSONObject(i);
							String itemId = bookedAsset.optJSONObject("booking_item").optString("id");
							if(itemId!= null)
							{
								int count=unallocatedCounts.optInt(itemId);
								count++;
								unallocatedCounts.put(itemId, count);
							}
						}
						JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
						boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
						totalCount = resultListJSON.optInt("total_count");
						if(!has_more_rows)
						{
							break;
						}
						start_index+=100;
					}

					// Read once per run and keyed by site id, with -1 for technicians not in any
					// site.
					HashMap<Long,HashMap<String,Object>> siteUsers = this.getBookingTechMailIds();
					int bookingLength = bookings.length();
					for(int i=0;i<bookingLength;i++)
					{	
						AssetBookingBean bookingJSON = (AssetBookingBean)bookings.optJSONObject(i);
						String user = IAMEncoder.encodeHTML(bookingJSON.optJSONObject("booked_by").optString("name"));
						String bookingId = bookingJSON.optString("id");
						Long customId = bookingJSON.getDisplayId();
						String from= bookingJSON.getStartTimeDisplay();
						String to = bookingJSON.getEndTimeDisplay();
						Long siteId = bookingJSON.getSiteID();
						if(siteId == null)
						{
							siteId = -1L;
						}
						ArrayList<String> fields = new ArrayList<String>();
						String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" >$table_header<tbody>$table</tbody></table>";
						String headerCell = "<th style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></th>";
						String headerData = "";
						// The header is rebuilt from the same template rows for every booking.
						if(assetNotificationDO.containsTable("NotificationTemplateFields"))
						{	
							Iterator itr = assetNotificationDO.getRows("NotificationTemplateFields");
							while(itr.hasNext())
							{
								Row row = (Row)itr.next();
								String field = (String)row.get("FIELDNAME");
								SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
								String displayName = bnd.getString((String)row.get("DISPLAYNAME"));
								fields.add(field);
								headerData = new StringBuilder(headerData).append(StringUtil.getInstance().replaceNotificationVariable(headerCell,displayName,"field_name")).toString();
							}
							headerData = "<thead>"+ new StringBuilder(headerData).append("</thead>");
						}
						
						HashMap<String,Object> userDetails = siteUsers.get(siteId);
						String mailTo=userDetails == null ? null : (String)userDetails.get("userMail");
						
						// An empty address list means the site has no technician with an email (or
						// was not read), so this booking gets no reminder.
						if(mailTo==null || "".equals(mailTo)){
							LOGGER.log(Level.SEVERE,"Exception while trying to send notification to booking technician as toAddress is null");
							continue;
						}

						ArrayList techIds = (ArrayList)userDetails.get("id");
						
						// Bookings with no matching item rows get no mail.
						JSONArray criArray = itemsByBooking.optJSONArray(bookingId);
						String itemdata = "";
						if(criArray!= null && criArray.length()>0)
						{
							int criLength = criArray.length();
							for(int j=0;j<criLength;j++)
							{
								BookingItemBean criBean = (BookingItemBean)criArray.optJSONObject(j);
								itemdata = populateBookingItemData(fields,itemdata,criBean);
							}
							assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, headerData, "table_header");
							assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, itemdata, "table");
							String mesgToUser = NotificationFactory.getInstance().getNotificationConfigEntry(notificationName,"CONTENT");
							String subToUser= NotificationFactory.getInstance().getNotificationConfigEntry(notificationName,"SUBJECT");
							// The display id is used for BookingId in this mail.
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser,customId,"BookingId");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser,user,"BookedBy");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser,from,"From");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser,to,"To");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser,assetData,"Booked Assets");
							
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser,customId,"BookingId");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser,user,"BookedBy");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser,from,"From");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser,to,"To");
							try
							{
								JSONObject notificationObject = new JSONObject();
								notificationObject.put("notification_name", notificationName);
								notificationObject.put("booking_id", bookingId);
								notificationObject.put("to", mailTo);
								notificationObject.put("subject", subToUser);
								notificationObject.put("message", mesgToUser);
								// bookingItemIds holds the item ids of every booking found in this
								// run, not only of this booking.
								notificationObject.put("booking_items", bookingItemIds);
								notificationObject.put("booking_technicians",techIds);
								notificationObject.put("send_dynamic_notification",true);
								notificationObject.put("custom_id", customId);
								notificationObject.put("PORTALID",MDHThreadLocal.getHelpdesk());	
								ResourcesUtil resUtil = ResourcesUtil.getInstance();
								resUtil.getTaskEngine().executeAsynchronously(resUtil.getTaskClassName("AssetBookingNotificationTemplate"), 10L, null, null, -1, notificationObject,"AssetNotification");
							}catch(Exception e)
							{
								LOGGER.log(Level.SEVERE, "Exception while trying to send notification to booking technician to allocate assets",e);
							}
						}	
					}
				}
			}
		}
	}
	/**
	 * Runs an asset_booking list call with the given list_info and returns the GET result JSON.
	 * Callers read "asset_bookings" and "list_info" from it.
	 */
	public JSONObject getBookings(JSONObject list_info) throws Exception{
		APIRequest request = SDPAPIUtil.invokeListAPICall("asset_booking", list_info, null, null, true, true);
		return request.result.getResultJSON(EntityOperation.GET);
	}

	/**
	 * Booking item list without a request path.
	 */
	public JSONObject getBookingItems(JSONObject list_info) throws Exception{
		return this.getBookingItems(list_info, null);
	}

	/**
	 * Runs a booking_item list call, optionally under a request path such as one booking's items,
	 * and returns the GET result JSON.
	 */
	private JSONObject getBookingItems(JSONObject list_info,String reqPath) throws Exception{
		APIRequest request = SDPAPIUtil.invokeListAPICall("booking_item", list_info, reqPath, null, true, true);
		return request.result.getResultJSON(EntityOperation.GET);
	}

	/**
	 * Runs a booked_asset list call and returns the GET result JSON, read through "booked_assets"
	 * and "list_info".
	 */
	private JSONObject getBookedAssets(JSONObject list_info) throws Exception{
		APIRequest request = SDPAPIUtil.invokeListAPICall("booked_asset", list_info, null, null, true, true);
		return request.result.getResultJSON(EntityOperation.GET);
	}
	/**
	 * Maps each site id, plus -1 for no site, to the emails and ids of technicians who should get
	 * reminders. A technician matches when they have an email and hold SDAdmin or a role implied
	 * by BookingTechnician, with the site term attached to the role term. userMail holds the
	 * distinct non-empty emails joined by commas, and id holds every matched technician id.
	 * Example: two technicians with different emails give both addresses joined by one comma.
	 * Errors are logged and the sites read so far are returned.
	 */
	private HashMap getBookingTechMailIds() //Get booking technician mail id's per site
	{
		HashMap<Long,HashMap<String,Object>> siteUsers = new HashMap<Long,HashMap<String,Object>>();
		try
		{
			String role[] = {"BookingTechnician"};
			Long roleIds[] = RoleUtils.getInstance().getRolesForImpliedRoles(role);
			Map sites = AssetUtil.getInstance().getAllSites();
			ArrayList siteIds = new ArrayList();
			siteIds.add(-1L);
			for (Object site : sites.keySet()) 
			{
				siteIds.add((Long)site);
			}
			
			for (Object siteId : siteIds) 
			{
				JSONObject list_info = new JSONObject();
				list_info.put("get_total_count", true);
				list_info.put("row_count", 100);
				list_info.put("sort_field", "id");
				list_info.put("sort_order", "asc");
				int start_index = 0;
				int totalCount = 0;
				Long site = (Long)siteId;
				JSONObject search_cri = new JSONObject().put("field", "email_id").put("condition", "!=").put("value", (Object)null);
				HashMap<String,Object> userDetails = new HashMap<String,Object>();
				JSONArray child_cri=new JSONArray();
				JSONObject siteCriteria = new JSONObject();
				if(site == -1L)
				{
					// For -1, technicians are matched through the "Resources not in any site" role
					// instead of a site id.
					siteCriteria= new JSONObject().put("field", "associated_roles.name").put("condition", "=").put("value", "Resources not in any site").put("logical_operator", "AND");
				}
				else
				{
					siteCriteria= new JSONObject().put("field", "associated_sites.id").put("condition", "=").put("value", site).put("logical_operator", "AND");
				}
				child_cri.put(new JSONObject().put("field", "associated_roles.name").put("condition", "=").put("values", "SDAdmin").put("logical_operator", "AND"));
				child_cri.put(new JSONObject().put("field", "associated_roles.id").put("condition", "=").put("values", roleIds).put("logical_operator", "OR").put("children",new JSONArray().put(siteCriteria)));
				search_cri.put("children",child_cri);
				String mailIds = "";
				ArrayList userIds = new ArrayList();
				ArrayList userEmailIds = new ArrayList();
				while(start_index <= totalCount)
				{
					list_info.put("start_index", start_index);
					list_info.put("search_criteria", search_cri);
					list_info.put("fields_required", new JSONArray().put("email_id"));
					// Runs as the system user and asks only for email_id.
					APIRequest technicians = SDPAPIUtil.invokeListAPICall("technician", list_info, null,MDHUsers.getInstance().getSystemUser(), true, false);
					JSONObject resultJSON = technicians.result.getResultJSON(EntityOperation.GET);
					JSONArray techJSONArray = resultJSON.optJSONArray(technicians.entity.getPluralName());
					if(techJSONArray == null)
					{
						break;
					}
					int techCount = techJSONArray.length();
					for(int j=0;j<techCount;j++)
					{
						UserBean techJSON = (UserBean)techJSONArray.optJSONObject(j);
						userIds.add(techJSON.getId());
						String emailId = techJSON.getEmail();
						if(emailId != null && !"".equals(emailId) && !userEmailIds.contains(emailId)){
							userEmailIds.add(emailId);
						}
					}
					JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
					boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
					totalCount = resultListJSON.optInt("total_count");
					if(!has_more_rows)
					{
						break;
					}
					start_index+=100;
				}
				StringBuilder userMailIds = new StringBuilder("");
				for(Object userEmailId : userEmailIds)
				{
					if(userMailIds.length()>0)
					{
						userMailIds.append(",");
					}
					userMailIds.append(userEmailId);
				}
				userDetails.put("userMail",userMailIds.toString());
				userDetails.put("id",userIds);
				siteUsers.put(site, userDetails);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception while getting booking tech mailIds: ",e);
		}
		return siteUsers;
	}




    public Criteria constructBookingCriteria(Long startTime, Long endTime, Long productTypeId, JSONObject criteria, Long siteId, Long itemId, JSONArray bookedAssetIds, Boolean checkBookedAssetAlone, JSONArray excludeAssets) {
        // Passes includeSelectedAssets false, so the given booked asset ids are not let back in
        // past the exclusion list.
        return constructBookingCriteria(startTime, endTime, productTypeId, criteria, siteId, itemId, bookedAssetIds, checkBookedAssetAlone, excludeAssets, false);
    }

    /*
     * Builds the criteria for loanable assets of the given product type that are free in the
     * booking window (widened by the booking interval), leaving out assets already booked or loaned.
     */
    public Criteria constructBookingCriteria(Long startTime, Long endTime, Long productTypeId, JSONObject criteria, Long siteId, Long itemId, JSONArray bookedAssetIds, Boolean checkBookedAssetAlone, JSONArray excludeAssets, Boolean includeSelectedAssets) {
        // If loading the settings fails, the exception is logged and thrown on.
        BookingSettingsBean settings = null;
        // A failure loading the settings is logged and rethrown as a RuntimeException.
        try {
            settings = AssetBookingUtil.getInstance().getBookingSettings();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while constructing booking criteria: ", e);
            throw new RuntimeException(e);
        }
        // Every window below is widened by this interval. Example: start 1000, end 2000 and
        // interval 300 give dates [700, 2300]. A booking or loan conflicts when it starts or ends
        // inside that range, covers it entirely, or has an endpoint equal to either bound.
        long intervalTime = settings.getBookingIntervalTime();
        ArrayList finalExcludedList = new ArrayList();
        ArrayList finalIncludedList = new ArrayList();

        // The caller's exclusions seed the exclusion list, so these assets are left out of every
        // query and of the final result.
        if(excludeAssets != null && excludeAssets.length() > 0) {
            int excludeCount = excludeAssets.length();
            for (int i = 0; i < excludeCount; i++) {
                finalExcludedList.add(excludeAssets.optLong(i));
            }
        }
        long from = startTime - intervalTime;
        long to = endTime + intervalTime;
        Long[] dates = new Long[]{from, to};
        Criteria userCriteria = null;
        String entityName = getEntityNameForProductType(productTypeId);
        try {
            Entity entity = Entity.getByName(entityName);
            DefaultEntityHandler referredEntityHandler = (DefaultEntityHandler) entity.getHandlerInstance();
            // The caller's JSON criteria are turned into a Criteria for the asset or workstation
            // entity. Parse errors are logged and the criteria are then ignored.
            if (criteria != null && criteria.length() > 0) {
                Rule searchRule = RuleParser.getRule(criteria, new EntityRuleValidator(entity, null));
                userCriteria = searchRule.getAsCriteria(referredEntityHandler.new EntityCriteriaRuleConvertor(referredEntityHandler, entity, null,null));
            }
        } catch (SDPAPIException | RuleParserException e) {
            LOGGER.log(Level.SEVERE, "Exception while converting usercriteria to criteria object : {0}", e);
        }

        if(siteId != null && siteId == -1L)
            siteId = null;
        // Base conditions shared by the conflict queries and the result: loanable, in the site,
        // and of the product type.
        Criteria origCriteria = QueryUtil.getCriteria("Resources", "ISLOANABLE", Boolean.valueOf(true), Criteria.EQUAL);
        origCriteria = origCriteria.and(QueryUtil.getCriteria("ResourceLocation", "SITEID", siteId, Criteria.EQUAL));
        if("workstation".equals(entityName)) {
            boolean isServer = true;
            Long wsID = null;
            try {
                wsID = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Workstation"));
            }catch(Exception e){
                LOGGER.log(Level.SEVERE, "Exception while getting workstation id: ", e);
            }
            // If the workstation id lookup failed, wsID is null, the test fails and isServer stays
            // true.
            if(productTypeId.equals(wsID)){
                isServer = false;
            }
            origCriteria = origCriteria.and(QueryUtil.getCriteria("SystemInfo", "ISSERVER", Boolean.valueOf(isServer), Criteria.EQUAL));
        }else {
            origCriteria = origCriteria.and(QueryUtil.getCriteria("ComponentType", "COMPONENTTYPEID", productTypeId, Criteria.EQUAL));
        }

        // In this mode, assets with a conflicting, not-yet-loaned booking go into
        // finalIncludedList and are applied at the end with the IN criterion. Only
        // conflicting, unreturned loans go into finalExcludedList. In the other branch, both kinds
        // are collected into finalExcludedList.
        if(checkBookedAssetAlone) {
            Criteria timeCri = QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates, Criteria.BETWEEN);
            timeCri = timeCri.or(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates, Criteria.BETWEEN));
            timeCri = timeCri.or(QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates[0], Criteria.LESS_EQUAL).and(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates[1], Criteria.GREATER_EQUAL)));
            Criteria eqCriteria = (QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates[0], Criteria.EQUAL).or(QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates[1], Criteria.EQUAL)).or(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates[0], Criteria.EQUAL)).or(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates[1], Criteria.EQUAL)));
            Criteria bookingTimeCri = timeCri.or(eqCriteria);

            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("Resources"));
            subQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
            subQuery.addGroupByColumn(Column.getColumn("Resources", "RESOURCEID"));
            subQuery.addJoin(QueryUtil.getJoin("Resources", "BookedAssets", "RESOURCEID", "ASSETID", Join.LEFT_JOIN));
            subQuery.addJoin(QueryUtil.getJoin("BookedAssets", "AssetBooking", "BOOKINGID", "BOOKINGID", Join.LEFT_JOIN));
            subQuery.addJoin(QueryUtil.getJoin("BookedAssets", "BookingItem", "ITEMID", "ITEMID", Join.LEFT_JOIN));
            if("workstation".equals(entityName)) {
                subQuery.addJoin(QueryUtil.getJoin("Resources", "SystemInfo", "RESOURCEID", "WORKSTATIONID", Join.LEFT_JOIN));
            } else {
                subQuery.addJoin(QueryUtil.getJoin("BookingItem", "ComponentType", "PRODUCTTYPEID", "COMPONENTTYPEID", Join.LEFT_JOIN));
            }
            subQuery.addJoin(QueryUtil.getJoin("Resources", "ResourceLocation", "RESOURCEID", "RESOURCEID", Join.LEFT_JOIN));
            // Selects unloaned booked assets whose booking overlaps the window, within the base
            // conditions.
            Criteria assetCri = (QueryUtil.getCriteria("BookedAssets", "ISLOANED", Boolean.valueOf(false), Criteria.EQUAL).and(bookingTimeCri));
            subQuery.setCriteria(assetCri.and(origCriteria));

            try {

                // A failed query is logged at INFO and thrown on, so no asset is offered without
                // its conflicts checked.
                DataObject daOb = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(subQuery);
                if (daOb != null && daOb.containsTable("Resources")) {
                    Iterator itr = daOb.getRows("Resources");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        Long resourceId = row.getLong("RESOURCEID");
                        if (!finalIncludedList.contains(resourceId)) {
                            finalIncludedList.add(resourceId);
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Error while getting the booked assets", e);
                throw new RuntimeException(e);
            }

            timeCri = QueryUtil.getCriteria("LoanResources", "STARTTIME", dates, Criteria.BETWEEN);
            timeCri = timeCri.or(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates, Criteria.BETWEEN));
            timeCri = timeCri.or(QueryUtil.getCriteria("LoanResources", "STARTTIME", dates[0], Criteria.LESS_EQUAL).and(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates[1], Criteria.GREATER_EQUAL)));
            Criteria loanEqCriteria = (QueryUtil.getCriteria("LoanResources", "STARTTIME", dates[0], Criteria.EQUAL).or(QueryUtil.getCriteria("LoanResources", "STARTTIME", dates[1], Criteria.EQUAL)).or(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates[0], Criteria.EQUAL)).or(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates[1], Criteria.EQUAL)));
            Criteria loanTimeCri = timeCri.or(loanEqCriteria);

            SelectQuery loanSubQuery = new SelectQueryImpl(Table.getTable("Resources"));
            loanSubQuery.addGroupByColumn(Column.getColumn("Resources", "RESOURCEID"));
            loanSubQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
            loanSubQuery.addJoin(QueryUtil.getJoin("Resources", "LoanResources", "RESOURCEID", "RESOURCEID", Join.LEFT_JOIN));
            loanSubQuery.addJoin(QueryUtil.getJoin("Resources", "ResourceLocation", "RESOURCEID", "RESOURCEID", Join.LEFT_JOIN));
            if ("workstation".equals(entityName)) {
                loanSubQuery.addJoin(QueryUtil.getJoin("Resources", "SystemInfo", "RESOURCEID", "WORKSTATIONID", Join.LEFT_JOIN));
            } else {
                loanSubQuery.addJoin(QueryUtil.getJoin("Resources", "ComponentDefinition", "COMPONENTID", "COMPONENTID", Join.LEFT_JOIN));
                loanSubQuery.addJoin(QueryUtil.getJoin("ComponentDefinition", "ComponentType", "COMPONENTTYPEID", "COMPONENTTYPEID", Join.LEFT_JOIN));
            }
            // Selects unreturned loans that overlap the window, for assets not already excluded.
            Criteria loanAssetCri = (QueryUtil.getCriteria("LoanResources", "ISRETURNED", Boolean.valueOf(false), Criteria.EQUAL).and(loanTimeCri));
            if(finalExcludedList.size() > 0){
                loanAssetCri = loanAssetCri.and(QueryUtil.getCriteria("Resources", "RESOURCEID", finalExcludedList.toArray(), Criteria.NOT_IN));
            }
            loanSubQuery.setCriteria(loanAssetCri.and(origCriteria));
            try {
                DataObject daOb = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(loanSubQuery);
                if (daOb != null && daOb.containsTable("Resources")) {
                    Iterator itr = daOb.getRows("Resources");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        Long resourceId = row.getLong("RESOURCEID");
                        if (!finalExcludedList.contains(resourceId)) {
                            finalExcludedList.add(resourceId);
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Error while getting the booked assets", e);
                throw new RuntimeException(e);
            }
        }else {
            Criteria timeCri = QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates, Criteria.BETWEEN);
            timeCri = timeCri.or(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates, Criteria.BETWEEN));
            timeCri = timeCri.or(QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates[0], Criteria.LESS_EQUAL).and(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates[1], Criteria.GREATER_EQUAL)));
            Criteria eqCriteria = (QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates[0], Criteria.EQUAL).or(QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates[1], Criteria.EQUAL)).or(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates[0], Criteria.EQUAL)).or(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates[1], Criteria.EQUAL)));
            Criteria bookingTimeCri = timeCri.or(eqCriteria);

            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("Resources"));
            subQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
            subQuery.addGroupByColumn(Column.getColumn("Resources", "RESOURCEID"));
            subQuery.addJoin(QueryUtil.getJoin("Resources", "BookedAssets", "RESOURCEID", "ASSETID", Join.LEFT_JOIN));
            subQuery.addJoin(QueryUtil.getJoin("BookedAssets", "AssetBooking", "BOOKINGID", "BOOKINGID", Join.LEFT_JOIN));
            subQuery.addJoin(QueryUtil.getJoin("BookedAssets", "BookingItem", "ITEMID", "ITEMID", Join.LEFT_JOIN));
            if("workstation".equals(entityName)) {
                subQuery.addJoin(QueryUtil.getJoin("Resources", "SystemInfo", "RESOURCEID", "WORKSTATIONID", Join.LEFT_JOIN));
            } else {
                subQuery.addJoin(QueryUtil.getJoin("BookingItem", "ComponentType", "PRODUCTTYPEID", "COMPONENTTYPEID", Join.LEFT_JOIN));
            }
            subQuery.addJoin(QueryUtil.getJoin("Resources", "ResourceLocation", "RESOURCEID", "RESOURCEID", Join.LEFT_JOIN));
            // Here unloaned conflicting bookings exclude an asset outright, starting from assets
            // not already in the exclusion list.
            Criteria bookAssetCri = (QueryUtil.getCriteria("BookedAssets", "ISLOANED", Boolean.valueOf(false), Criteria.EQUAL).and(bookingTimeCri));
            if(finalExcludedList.size() > 0){
                bookAssetCri = bookAssetCri.and(QueryUtil.getCriteria("Resources", "RESOURCEID", finalExcludedList.toArray(), Criteria.NOT_IN));
            }
            subQuery.setCriteria(bookAssetCri.and(origCriteria));

            try {
                DataObject daOb = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(subQuery);
                if (daOb != null && daOb.containsTable("Resources")) {
                    Iterator itr = daOb.getRows("Resources");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        Long resourceId = row.getLong("RESOURCEID");
                        if (!finalExcludedList.contains(resourceId)) {
                            finalExcludedList.add(resourceId);
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Error while getting the booked assets", e);
                throw new RuntimeException(e);
            }

            // Unreturned loans overlapping the window are then excluded too.
            Criteria loanRangeCri = QueryUtil.getCriteria("LoanResources", "STARTTIME", dates, Criteria.BETWEEN);
            loanRangeCri = loanRangeCri.or(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates, Criteria.BETWEEN));
            loanRangeCri = loanRangeCri.or(QueryUtil.getCriteria("LoanResources", "STARTTIME", dates[0], Criteria.LESS_EQUAL).and(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates[1], Criteria.GREATER_EQUAL)));
            Criteria loanEqCriteria = (QueryUtil.getCriteria("LoanResources", "STARTTIME", dates[0], Criteria.EQUAL).or(QueryUtil.getCriteria("LoanResources", "STARTTIME", dates[1], Criteria.EQUAL)).or(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates[0], Criteria.EQUAL)).or(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates[1], Criteria.EQUAL)));
            Criteria loanTimeCri = loanRangeCri.or(loanEqCriteria);

            SelectQuery loanSubQuery = new SelectQueryImpl(Table.getTable("Resources"));
            loanSubQuery.addGroupByColumn(Column.getColumn("Resources", "RESOURCEID"));
            loanSubQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
            loanSubQuery.addJoin(QueryUtil.getJoin("Resources", "LoanResources", "RESOURCEID", "RESOURCEID", Join.LEFT_JOIN));
            loanSubQuery.addJoin(QueryUtil.getJoin("Resources", "ResourceLocation", "RESOURCEID", "RESOURCEID", Join.LEFT_JOIN));
            if ("workstation".equals(entityName)) {
                loanSubQuery.addJoin(QueryUtil.getJoin("Resources", "SystemInfo", "RESOURCEID", "WORKSTATIONID", Join.LEFT_JOIN));
            } else {
                loanSubQuery.addJoin(QueryUtil.getJoin("Resources", "ComponentDefinition", "COMPONENTID", "COMPONENTID", Join.LEFT_JOIN));
                loanSubQuery.addJoin(QueryUtil.getJoin("ComponentDefinition", "ComponentType", "COMPONENTTYPEID", "COMPONENTTYPEID", Join.LEFT_JOIN));
            }
            Criteria loanAssetCri = (QueryUtil.getCriteria("LoanResources", "ISRETURNED", Boolean.valueOf(false), Criteria.EQUAL).and(loanTimeCri));
            if(finalExcludedList.size() > 0){
                loanAssetCri = loanAssetCri.and(QueryUtil.getCriteria("Resources", "RESOURCEID", finalExcludedList.toArray(), Criteria.NOT_IN));
            }
            loanSubQuery.setCriteria(loanAssetCri.and(origCriteria));
            try {
                DataObject daOb = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(loanSubQuery);
                if (daOb != null && daOb.containsTable("Resources")) {
                    Iterator itr = daOb.getRows("Resources");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        Long resourceId = row.getLong("RESOURCEID");
                        if (!finalExcludedList.contains(resourceId)) {
                            finalExcludedList.add(resourceId);
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Error while getting the booked assets", e);
                throw new RuntimeException(e);
            }
        }

        Criteria bookedAssetCri = null;
        // Runs only for an item with 1 to 100 booked asset ids. Among those assets, any booked in
        // the window by another item, or by a row with no item, is excluded. bookedAssetCri is
        // kept for the includeSelectedAssets case.
        if (itemId != null && bookedAssetIds != null && !bookedAssetIds.isEmpty() && bookedAssetIds.length() <= 100) {
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("Resources"));
            subQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
            List list = new ArrayList(1);
            list.add(Column.getColumn("Resources", "RESOURCEID"));
            GroupByClause groupby = new GroupByClause(list);
            subQuery.setGroupByClause(groupby);
            subQuery.addJoin(QueryUtil.getJoin("Resources", "BookedAssets", "RESOURCEID", "ASSETID", Join.LEFT_JOIN));
            subQuery.addJoin(QueryUtil.getJoin("BookedAssets", "AssetBooking", "BOOKINGID", "BOOKINGID", Join.LEFT_JOIN));

            if (bookedAssetIds != null) {
                int arrLength = Math.min(bookedAssetIds.length(), 100);
                Long[] assetIds = new Long[arrLength];
                for (int i = 0; i < arrLength; i++) {
                    Long includeAsset = bookedAssetIds.optLong(i);
                    if (includeAsset != null) {
                        assetIds[i] = includeAsset;
                    }
                }
                bookedAssetCri = QueryUtil.getCriteria("Resources", "RESOURCEID", assetIds, Criteria.IN);
            }

            Criteria timeCri = QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates, Criteria.BETWEEN);
            timeCri = timeCri.or(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates, Criteria.BETWEEN));
            timeCri = timeCri.or(QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates[0], Criteria.LESS_EQUAL).and(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates[1], Criteria.GREATER_EQUAL)));
            Criteria eqCriteria = (QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates[0], Criteria.EQUAL).or(QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates[1], Criteria.EQUAL)).or(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates[0], Criteria.EQUAL)).or(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates[1], Criteria.EQUAL)));
            Criteria bookingTimeCri = timeCri.or(eqCriteria);
            // A booked row counts when its ITEMID is null or when it is compared against the
            // current item under NOT_EQUAL. Unlike the two queries above, this query is not narrowed
            // by loanable, site or product type.
            Criteria bookingItemCri = QueryUtil.getCriteria("BookedAssets", "ITEMID", null, Criteria.EQUAL)
                    .or(QueryUtil.getCriteria("BookedAssets", "ITEMID", itemId, Criteria.NOT_EQUAL));

            bookingItemCri = bookingItemCri.and(bookingTimeCri);
            if (bookedAssetCri != null) {
                bookingItemCri = bookingItemCri.and(bookedAssetCri);
            }
            subQuery.setCriteria(bookingItemCri);

            try {
                DataObject daOb = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(subQuery);
                if (daOb != null && daOb.containsTable("Resources")) {
                    Iterator itr = daOb.getRows("Resources");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        Long resourceId = row.getLong("RESOURCEID");
                        if (!finalExcludedList.contains(resourceId)) {
                            finalExcludedList.add(resourceId);
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Error while getting the booked assets", e);
                throw new RuntimeException(e);
            }
        }

        // The user criteria are added to the base conditions.
        origCriteria = SDPAPIUtil.mergeCriteria(origCriteria, userCriteria);
        if(finalExcludedList.size() > 0){
            Criteria assetCri = QueryUtil.getCriteria("Resources", "RESOURCEID", finalExcludedList.toArray(), Criteria.NOT_IN);
            // With includeSelectedAssets, the given booked assets pass even when they appear in
            // the exclusion list.
            if(includeSelectedAssets)
                assetCri = assetCri.or(bookedAssetCri);
            origCriteria = origCriteria.and(assetCri);
        }
        if(finalIncludedList.size() > 0){
            // In checkBookedAssetAlone mode, the result is limited to the assets whose conflicts
            // are unloaned bookings.
            Criteria assetCri = QueryUtil.getCriteria("Resources", "RESOURCEID", finalIncludedList.toArray(), Criteria.IN);
            origCriteria = origCriteria.and(assetCri);
        }
        return origCriteria;
    }



    

    /**
     * This method get loan able assets within a given start and end time.Here user site will be considered 
     */
    public JSONArray getLoanableAssets(Long userId, Long startTime, Long endTime, Long productTypeId, JSONObject criteria, int requiredCount) throws Exception {
        // Plain availability lookup: no item context, no booked assets and no exclusions.
        return getLoanableAssets(userId, startTime, endTime, productTypeId, criteria, requiredCount, null, (Long) null, false, null);
    }

    /**
     * This method get loan able assets within a given start and end time.Here user site will be considered 
     */
    public JSONArray getLoanableAssets(Long userId, Long startTime, Long endTime, Long productTypeId, JSONObject criteria, int requiredCount, Long itemId, Long assetId, Boolean checkBookedAssetAlone, JSONArray excludeAssets) throws Exception {
        // A single asset id is wrapped into the array form.
        JSONArray assets = new JSONArray();
        if (assetId != null) {
            assets.put(assetId);
        }
        return getLoanableAssets(userId, startTime, endTime, productTypeId, criteria, requiredCount, itemId, assets, checkBookedAssetAlone, excludeAssets);
    }

    /**
     * This method get loan able assets within a given start and end time.Here user site will be considered 
     */
    public JSONArray getLoanableAssets(Long userId, Long startTime, Long endTime, Long productTypeId, JSONObject criteria, int requiredCount, Long itemId, JSONArray assetIds, Boolean checkBookedAssetAlone, JSONArray excludeAssets) throws Exception {
        // Returns up to requiredCount ids of loanable assets free in the window, for the user's
        // site. A list query is built by the entity handler from constructCriteria's JSON, with
        // parentInfo "from_booking", and its criteria are then set to constructBookingCriteria's
        // result. Example: requiredCount 3 gives Range(0, 3), while 0 or 150 gives 100. Ids come
        // from Resources.RESOURCEID, or from SystemInfo.WORKSTATIONID for workstation types.
        // Errors are logged and the ids read so far are returned.
        JSONObject listInfoJSON = new JSONObject();
        listInfoJSON.put("fields_required", new JSONArray().put("id"));
        Long siteId = ServiceDeskUtil.getInstance().getUserSite(userId);
        JSONObject searchCri = constructCriteria(productTypeId, siteId, criteria);
        listInfoJSON.put("search_criteria", searchCri);
        String entityName = getEntityNameForProductType(productTypeId);
        JSONArray array = new JSONArray();
        try {
            Entity entity = Entity.getByName(entityName);
            ListInfo listInfo = new ListInfo(entity, listInfoJSON);
            AssetEntityHandler handler = (AssetEntityHandler) entity.getHandlerInstance();
            APIRequest apiRequest = APIRequest.getInstance(new InputData(entity, listInfoJSON), null, true, EntityOperation.GET, false, MDHUsers.getInstance().getSystemUser());
            apiRequest.setTransientValue("parentInfo", "from_booking");
            SelectQuery query = handler.getSelectQueryForList(listInfo, apiRequest, null);
            if ("workstation".equals(entityName)) {
                List tables = query.getTableList();
                List tablenames = new ArrayList();
                for (Object table : tables) {
                    Table tableObj = (Table) table;
                    tablenames.add(tableObj.getTableName());
                }
                if (!tablenames.contains("SystemInfo")) {
                    // Workstation queries need SystemInfo for the ISSERVER term of the booking
                    // criteria, so it is joined when the handler did not add it.
                    query.addJoin(new Join("Resources", "SystemInfo", new String [] {"RESOURCEID"}, new String[] {"WORKSTATIONID"}, Join.INNER_JOIN));
                }
            }
            Criteria bookingCri = constructBookingCriteria(startTime, endTime, productTypeId, criteria, siteId, itemId, assetIds, checkBookedAssetAlone,excludeAssets);
            query.setCriteria(bookingCri);
            int range = 100;
            if (requiredCount > 0 && requiredCount < 100) {
                range = requiredCount;
            }
            query.setRange(new Range(0, range));
            DataObject resultDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(query);
            if (resultDO != null && !resultDO.isEmpty()) {
                String tableName = "Resources";
                String pkColumn = "RESOURCEID";
                if ("workstation".equals(entityName)) {
                    tableName = "SystemInfo";
                    pkColumn = "WORKSTATIONID";
                }
                java.util.Iterator itr = resultDO.getRows(tableName);
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    if (row != null) {
                        Long resourceId = row.getLong(pkColumn);
                        if (resourceId != null) {
                            array.put(resourceId);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting Loanable assets: {0}", ex);
        }
        return array;
    }

    /**
     * Lists the user's active bookings, with their open booking items attached. The user is
     * apiRequest.entityId, and a numeric convenienceOperationParam narrows the list to one
     * booking. Active means not Loaned or Canceled and ending now or later. Items are kept when
     * their status is null or not Loaned or Canceled. Bookings are read 100 per page, then items
     * are grouped by booking id and set on each booking, and the bookings are returned as the
     * response data.
     */
    public APIResult getActiveBookings(APIRequest apiRequest) throws Exception {
        int start_index = 0;
        int totalCount = 0;
        JSONArray bookings = new JSONArray();
        JSONObject list_info = new JSONObject();
        list_info.put("get_total_count", true);
        list_info.put("row_count", 100);
        list_info.put("sort_field", "id");
        list_info.put("sort_order", "asc");
        list_info.put("fields_required", new JSONArray().put("id").put("status").put("comments").put("start_time").put("end_time").put("display_id"));
        Long bookingIdParam = null;
        if (apiRequest.convenienceOperationParam != null) {
            // A non-numeric parameter makes Long.valueOf throw, which fails the call.
            bookingIdParam = Long.valueOf(apiRequest.convenienceOperationParam);
        }
        JSONObject searchCri = new JSONObject()
                .put("field", "booked_by.id")
                .put("condition", "=")
                .put("value", apiRequest.entityId)
                .put("logical_operator", "AND");
        JSONArray children = new JSONArray();
        children.put(new JSONObject()
                .put("field", "status.internal_name")
                .put("condition", "!=")
                .put("values", new JSONArray().put("Loaned").put("Canceled"))
                .put("logical_operator", "AND")
        );
        children.put(new JSONObject()
                .put("field", "end_time")
                .put("condition", "gte")
                .put("value", System.currentTimeMillis())
                .put("logical_operator", "AND")
        );
        if (bookingIdParam != null && bookingIdParam > 0) {
            children.put(new JSONObject()
                    .put("field", "id")
                    .put("condition", "=")
                    .put("value", bookingIdParam)
                    .put("logical_operator", "AND")
            );
        }
        searchCri.put("children", children);
        while (start_index <= totalCount) {
            list_info.put("start_index", start_index);
            list_info.put("search_criteria", searchCri);
            JSONObject resultJSON = getBookings(list_info);
            JSONArray bookingsJSON = resultJSON.optJSONArray("asset_bookings");
            if (bookingsJSON == null) {
                break;
            }
            JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
            boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
            totalCount = resultListJSON.optInt("total_count");
            int bookingCount = bookingsJSON.length();
            for (int i = 0; i < bookingCount; i++) {
                JSONObject booking = bookingsJSON.optJSONObject(i);
                bookings.put(booking);
            }
            if (!has_more_rows) {
                break;
            }
            start_index += 100;
        }
        JSONObject itemsByBooking = new JSONObject();
        if (bookings.length() > 0) {
            JSONObject res_list_info = new JSONObject();
            res_list_info.put("get_total_count", true);
            res_list_info.put("row_count", 100);
            res_list_info.put("sort_field", "id");
            res_list_info.put("sort_order", "asc");
            JSONObject res_list_cri = new JSONObject()
                    .put("field", "status")
                    .put("condition", "=")
                    .put("value", (Object) null)
                    .put("logical_operator", "OR");
            JSONArray childCri = new JSONArray();
            childCri.put(new JSONObject()
                    .put("field", "status.internal_name")
                    .put("condition", "!=")
                    .put("values", new JSONArray().put("Loaned").put("Canceled"))
                    .put("logical_operator", "OR")
            );
            String reqPath = null;
            if (bookingIdParam != null && bookingIdParam > 0) {
                // With a booking id, the items are read under that booking's path and also
                // filtered by booking.id.
                reqPath = "/asset_bookings/" + bookingIdParam + "/booking_items";
                childCri.put(new JSONObject()
                        .put("field", "booking.id")
                        .put("condition", "=")
                        .put("value", bookingIdParam)
                        .put("logical_operator", "AND")
                );
            }
            res_list_cri.put("children", childCri);
            start_index = 0;
            totalCount = 0;
            while (start_index <= totalCount) {
                res_list_info.put("start_index", start_index);
                res_list_info.put("search_criteria", res_list_cri);
                JSONObject resultJSON = getBookingItems(res_list_info, reqPath);
                if (resultJSON == null) {
                    break;
                }
                JSONArray criteriaArray = resultJSON.optJSONArray("booking_items");
                int criCount = criteriaArray.length();
                for (int i = 0; i < criCount; i++) {
                    JSONObject bookingItem = criteriaArray.optJSONObject(i);
                    Long itemId = bookingItem.optLong("id");
                    if (itemId != null) {
                        String id = bookingItem.optJSONObject("booking").optString("id");
                        JSONArray criteria = new JSONArray();
                        if (itemsByBooking.has(id)) {
                            criteria = itemsByBooking.optJSONArray(id);
                        }
                        criteria.put(bookingItem);
                        itemsByBooking.put(id, criteria);
                    }
                }
                JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
                boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
                totalCount = resultListJSON.optInt("total_count");
                if (!has_more_rows) {
                    break;
                }
                start_index += 100;
            }
        }
        int bookingLength = bookings.length();
        for (int i = 0; i < bookingLength; i++) {
            AssetBookingBean booking = (AssetBookingBean) bookings.optJSONObject(i);
            long bookingId = booking.optLong("id");
            JSONArray criteria = itemsByBooking.optJSONArray(Long.toString(bookingId));
            // A booking with no open items gets a null item array.
            booking.setBookingItems(criteria);
        }
        int len = bookings.length();
        JSONObject[] all_bookings = new JSONObject[len];
        for (int i = 0; i < len; i++) {
            all_bookings[i] = bookings.optJSONObject(i);
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName );
        er.setData(all_bookings);
        return new APIResult(er);
    }

    //cancels open booking items whose booking end time has already passed
    public void cancelInactiveBookings() {
        // Cancels booking items whose booking has already ended but whose status is not Canceled
        // or Loaned, or is missing. The skip_cancel_booking_validation flag is set for the run and
        // reset to "false" in finally, even after the early return for a missing result. Errors
        // are logged, not thrown.
        try {
            MDHThreadLocal.setAdditionalInfo("skip_cancel_booking_validation", "true");
            JSONObject listInfo = new JSONObject();
            listInfo.put("get_total_count", true);
            listInfo.put("row_count", 100);
            JSONObject searchCri = new JSONObject()
                    .put("field", "booking.end_time")
                    .put("condition", "lte")
                    .put("value", System.currentTimeMillis())
                    .put("logical_operator", "AND");
            JSONObject childCri = new JSONObject()
                    .put("field", "status.internal_name")
                    .put("condition", "!=")
                    .put("values", new JSONArray().put("Canceled").put("Loaned"))
                    .put("logical_operator", "AND");
            JSONObject statusCri = new JSONObject()
                    .put("field", "status")
                    .put("condition", "is")
                    .put("value", (String) null)
                    .put("logical_operator", "OR");
            JSONArray children = new JSONArray();
            children.put(childCri);
            children.put(statusCri);
            searchCri.put("children", children);
            int start_index = 0;
            int totalCount = 0;
            String comments = "Booking item has been cancelled, as the booking is in open state, but end time is less than current date";
            // Pages of 100 are fetched until list_info reports no more rows or no result comes
            // back. For example, a total of 250 with every item cancelled reads start_index 0
            // three times.
            while (start_index <= totalCount) {
                listInfo.put("start_index", start_index);
                listInfo.put("search_criteria", searchCri);
                JSONObject resultJSON = getBookingItems(listInfo);
                if (resultJSON == null) {
                    return;
                }
                JSONArray itemArray = resultJSON.optJSONArray("booking_items");
                if (itemArray.length() > 0) {
                    int len = itemArray.length();
                    Long[] entityIds = new Long[len];
                    for (int i = 0; i < len; i++) {
                        BookingItemBean itemBean = (BookingItemBean) itemArray.optJSONObject(i);
                        entityIds[i] = itemBean.getId();
                    }
                    // Each fetched page of up to 100 items is cancelled before the next page is
                    // requested. Cancelled items leave the result set, so the next page starts
                    // that many rows earlier.
                    for (JSONObject message : cancelBookingItem(entityIds, comments).getMessages()) {
                        if ("success".equals(message.optString("type"))) {
                            start_index--;
                        }
                    }
                }
                JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
                boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
                totalCount = resultListJSON.optInt("total_count");
                if (!has_more_rows) {
                    break;
                }
                start_index += 100;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while cancelling the inactive bookings : {0}", e);
        } finally {
            MDHThreadLocal.setAdditionalInfo("skip_cancel_booking_validation", "false");
        }
    }

    /* This method will add displayname, displayvalue property to the criteria JSON object and its children. */
    public JSONObject getCriteriaWithName(Long productTypeId, JSONObject criteria) {
        // Adds display_name and display_value to a criteria node and, recursively, to its
        // children, editing them in place. display_name is the field's localized name when the
        // field resolves, else the existing value. display_value is the "value" text, or else the
        // "values" array through getDisplayValue. Example: values [8589934592] on a long field
        // give "8 GB". Null arguments return the criteria unchanged.
        if (productTypeId != null && criteria != null) {
            String criFieldName = criteria.optString("field");
            Field f = getFieldDetailsForCriteria(productTypeId, criFieldName);
            String displayName = criteria.optString("display_name");
            if (f != null) {
                displayName = SDPAPIUtil.getI18NString(f.getDisplayValue());
            }
            criteria.put("display_name", displayName);
            String valStr = "";
            if (criteria.has("value")) {
                valStr = criteria.optString("value");
            } else {
                JSONArray values = criteria.optJSONArray("values");
                Object value = null;
                // Long fields use only the first entry, so it can be shown as a GB figure.
                if (f != null && "long".equalsIgnoreCase(f.getFieldType().getTypeAsStr())) {
                    value = values.optLong(0);
                } else {
                    value = values;
                }
                valStr = getDisplayValue(value, f);
            }
            criteria.put("display_value", valStr);
            if (criteria.has("children")) {
                JSONArray children = criteria.optJSONArray("children");
                int childCount = children.length();
                for (int i = 0; i < childCount; i++) {
                    JSONObject child = children.optJSONObject(i);
                    child = getCriteriaWithName(productTypeId, child);
                }
            }
        }
        return criteria;
    }

    /**
     * Resolves group and field names to a Field for display, in the same steps as
     * getFieldDetailsForQuery, except that a reference to the "product" entity is not followed.
     * Example: product.name resolves to the product field itself, so its own display name is
     * shown.
     */
    public Field getFieldDetailsToDisplay(Long productTypeId, String group_name, String field_name) {
        String entityName = AssetBookingUtil.getInstance().getEntityNameForProductType(productTypeId);
        Field f = EntityFields.getFieldByName(Entity.getByName(entityName), group_name);
        if (f != null) {
            if (f.isGroupHolder()) {
                f = EntityFields.getFieldByName(Entity.getByName(entityName), field_name);
            }
            if (f.getRefEntityName() != null && !"product".equals(f.getRefEntityName())) {
                f = EntityFields.getFieldByName(Entity.getByName(f.getRefEntityName()), field_name);
            }
            if (f.isUDFFieldHolder()) {
                f = UDFValueHandler.getDynamicField(f, field_name);
            }
        } else {
            f = EntityFields.getFieldByName(Entity.getByName(entityName), field_name);
        }
        return f;
    }

    /**
     * Returns the ASSETID of every unloaned booked-asset row of the booking. A row with no asset
     * adds null. Query errors are logged and give the ids read so far.
     */
    public ArrayList getActiveAssetsInBooking(Long bookingId) throws Exception {
        ArrayList booked_assets = new ArrayList();
        SelectQueryImpl sQuery = new SelectQueryImpl(Table.getTable("BookedAssets"));
        Criteria criteria = new Criteria(Column.getColumn("BookedAssets", "ISLOANED"), false, Criteria.EQUAL);
        criteria = criteria.and(Column.getColumn("BookedAssets", "BOOKINGID"), bookingId, Criteria.EQUAL);
        sQuery.setCriteria(criteria);
        sQuery.addSelectColumn(Column.getColumn("BookedAssets", "BOOKEDASSETID"));
        sQuery.addSelectColumn(Column.getColumn("BookedAssets", "ASSETID"));
        try {
            DataObject daOb = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sQuery);
            if (!daOb.isEmpty()) {
                Iterator itr = daOb.getRows("BookedAssets");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    if (row != null) {
                        booked_assets.add(row.getLong("ASSETID"));
                    }
                }
            }
        }
        catch(Exception e){
            LOGGER.log(Level.INFO,"Exception while getting booked_assets for the booking"+e.getMessage());
        }
        return booked_assets;
    }

    /**
     * Validates a loan made from a booking. It collects the non-zero asset ids of the loaned
     * assets. If any of them currently has a lease, an owner or an association, it fails with
     * booked.asset.not.returned naming those assets. It also fails when any asset is not among the
     * booking's unloaned booked assets. Example: unloaned booked assets [11, 12] accept a loan of
     * [11] and reject [11, 13]. With no loaned assets or no booking id, nothing is checked.
     */
    public void handleBookingValidations(Long bookingId,AssetLoanBean bean) throws Exception{
        JSONArray loaned_assets = bean.getLoanedAssets();
        int len = loaned_assets.length();
        if(len > 0 && bookingId != null) {
            ArrayList assetList = new ArrayList(len);
            for(int i=0; i<len; i++){
                JSONObject loaned_asset = loaned_assets.optJSONObject(i);
                if(loaned_asset != null) {
                    JSONObject loan_res_JSON= loaned_asset.optJSONObject("asset");
                    if (loan_res_JSON != null) {
                        Long resourceId =loan_res_JSON.optLong("id");
                        // optLong gives 0 when the asset has no id, and those entries are skipped.
                        if(resourceId != 0){
                            assetList.add(resourceId);
                        }
                    }
                }
            }
            ArrayList booked_assets = new ArrayList();
            SelectQueryImpl sQuery = new SelectQueryImpl(Table.getTable("Resources"));
            String[] resIds = {"RESOURCEID"};
            String[] associatedIds = {"ASSTTORESOURCEID"};
            sQuery.addJoin(new Join("Resources", "ResourceLease", resIds, resIds, Join.LEFT_JOIN));
            sQuery.addJoin(new Join("Resources", "ResourceOwner", resIds, resIds, Join.LEFT_JOIN));
            sQuery.addJoin(new Join("Resources", "ResourceAssociation", resIds, associatedIds, Join.LEFT_JOIN));
            // An asset counts as in use when any of the three joined rows exists for it.
            Criteria criteria = new Criteria(Column.getColumn("ResourceLease", "RESOURCEID"),null, Criteria.NOT_EQUAL);
            criteria = criteria.or(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"), null, Criteria.NOT_EQUAL);
            criteria = criteria.or(Column.getColumn("ResourceAssociation", "RESOURCEOWNERID"),null,Criteria.NOT_EQUAL);
            Criteria assetCriteria = new Criteria(Column.getColumn("Resources","RESOURCEID"),assetList.toArray(),Criteria.IN);
            sQuery.setCriteria(assetCriteria.and(criteria));
            sQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
            sQuery.addSelectColumn(Column.getColumn("Resources"  , "RESOURCENAME"));
            try {
                DataObject daOb = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sQuery);
                StringBuilder sb = new StringBuilder();
                if (!daOb.isEmpty()) {
                    Iterator itr = daOb.getRows("Resources");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        if (row != null) {
                            String resourceName = row.getString("RESOURCENAME");
                            booked_assets.add(resourceName);
                            if(sb.length() > 0){
                                sb.append(", ");
                            }
                            // Names are HTML-encoded before they go into the error message.
                            sb.append(IAMEncoder.encodeHTML(resourceName));
                        }
                    }
                }
                if(booked_assets.size() > 0){
                    throw new SDPAPIException("booked.asset.not.returned", new String[] {sb.toString()}, 4001,"loaned_assets");
                }
            }
            catch (SDPAPIException e) {
               throw e;
            }
            catch(Exception exception){
                throw new SDPAPIException("booking.loan.add.failure",4001,"loaned_assets");
            }
            // Reads the booking's unloaned booked assets, and every loaned asset must be one of
            // them.
            ArrayList assetFromBooking = AssetBookingUtil.getInstance().getActiveAssetsInBooking(bookingId);
            if (bookingId != null && !assetFromBooking.containsAll(assetList)) {
                throw new SDPAPIException("booking.loan.add.failure",4001,"loaned_assets");
            }
        }
    }
}
