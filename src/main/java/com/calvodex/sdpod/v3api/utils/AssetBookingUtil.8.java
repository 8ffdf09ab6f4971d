package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBookingBean;
import com.calvodex.sdpod.v3api.bean.AssetLoanBean;
import com.calvodex.sdpod.v3api.bean.BookingItemBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.AssetEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetBookingUtil {

    private static final Logger LOGGER = Logger.getLogger(AssetBookingUtil.class.getName());
    

    /**
     * This method get loan able assets within a given start and end time.Here user site will be considered 
     */
    public JSONArray getLoanableAssets(Long userId, Long startTime, Long endTime, Long productTypeId, JSONObject criteria, int requiredCount) throws Exception {
        return getLoanableAssets(userId, startTime, endTime, productTypeId, criteria, requiredCount, null, (Long) null, false, null);
    }

    /**
     * This method get loan able assets within a given start and end time.Here user site will be considered 
     */
    public JSONArray getLoanableAssets(Long userId, Long startTime, Long endTime, Long productTypeId, JSONObject criteria, int requiredCount, Long itemId, Long assetId, Boolean checkBookedAssetAlone, JSONArray excludeAssets) throws Exception {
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
            // The request is tagged with parentInfo = from_booking before getSelectQueryForList
            // runs, so this line has to stay ahead of building the query.
            apiRequest.setTransientValue("parentInfo", "from_booking");
            SelectQuery query = handler.getSelectQueryForList(listInfo, apiRequest, null);
            if ("workstation".equals(entityName)) {
                List tables = query.getTableList();
                List tablenames = new ArrayList();
                for (Object table : tables) {
                    Table tableObj = (Table) table;
                    tablenames.add(tableObj.getTableName());
                }
                // Rows are read from SystemInfo.WORKSTATIONID further down, so for workstations
                // SystemInfo must be in the query. The join is added only when the handler's query
                // lacks that table, which keeps it from being joined twice.
                if (!tablenames.contains("SystemInfo")) {
                    query.addJoin(new Join("Resources", "SystemInfo", new String [] {"RESOURCEID"}, new String[] {"WORKSTATIONID"}, 2));
                }
            }
            Criteria bookingCri = constructBookingCriteria(startTime, endTime, productTypeId, criteria, siteId, itemId, assetIds, checkBookedAssetAlone,excludeAssets);
            // The criteria built from the booking window, site, item, asset ids and exclusions is
            // set here after the handler has built its list query.
            query.setCriteria(bookingCri);
            // At most 100 asset ids are returned. A requiredCount from 1 to 99 narrows the page,
            // while 0, a negative count or anything of 100 or more gives 100. For example, 5 gives
            // 5 and 250 gives 100.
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
            // Any failure is logged and swallowed, and the ids gathered so far (often none) are
            // returned. Callers cannot tell an error from an empty result.
            LOGGER.log(Level.SEVERE, "Exception while getting Loanable assets: {0}", ex);
        }
        return array;
    }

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
        // A non-numeric convenience parameter makes Long.valueOf throw. Only a positive id narrows
        // the search to that single booking.
        if (apiRequest.convenienceOperationParam != null) {
            bookingIdParam = Long.valueOf(apiRequest.convenienceOperationParam);
        }
        // Matches bookings made by the requested user that are neither Loaned nor Canceled and
        // whose end time is now or later.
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
        // Pages through the user's bookings 100 at a time, sorted by id. It stops when
        // has_more_rows is false or the response has no asset_bookings array. totalCount starts at
        // 0 so the first page is always read.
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
        JSONObject criteriaList = new JSONObject();
        if (bookings.length() > 0) {
            JSONObject res_list_info = new JSONObject();
            res_list_info.put("get_total_count", true);
            res_list_info.put("row_count", 100);
            res_list_info.put("sort_field", "id");
            res_list_info.put("sort_order", "asc");
            // Booking items are kept when their status is empty or not Loaned/Canceled.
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
            // With a booking id, the items are read from that booking's own path and also filtered
            // by booking.id. Otherwise reqPath stays null.
            if (bookingIdParam != null && bookingIdParam > 0) {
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
                        // Items are grouped by their booking's id as a string. This is the same
                        // key built with Long.toString at the lookup below.
                        String id = bookingItem.optJSONObject("booking").optString("id");
                        JSONArray criteria = new JSONArray();
                        if (criteriaList.has(id)) {
                            criteria = criteriaList.optJSONArray(id);
                        }
                        criteria.put(bookingItem);
                        criteriaList.put(id, criteria);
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
            // The cast relies on getBookings filling the array with AssetBookingBean objects. A
            // booking with no grouped items gets a null item list.
            AssetBookingBean booking = (AssetBookingBean) bookings.optJSONObject(i);
            long bookingId = booking.optLong("id");
            JSONArray criteria = criteriaList.optJSONArray(Long.toString(bookingId));
            booking.setBookingItems(criteria);
        }
        int len = bookings.length();
        // The collected bookings are copied into an array in fetch order, which is what the
        // response data takes.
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
        try {
            // While this flag is "true", cancelling skips the usual booking validation. The
            // finally block sets it back to "false" on every exit, including the early return and
            // exceptions.
            MDHThreadLocal.setAdditionalInfo("skip_cancel_booking_validation", "true");
            JSONObject listInfo = new JSONObject();
            listInfo.put("get_total_count", true);
            listInfo.put("row_count", 100);
            // Selects booking items whose booking ended at or before now AND whose status is
            // either not Canceled/Loaned or has no status at all.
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
            // back. For example, a total of 250 reads start_index 0, 100 and 200.
            while (start_index <= totalCount) {
                listInfo.put("start_index", start_index);
                listInfo.put("search_criteria", searchCri);
                JSONObject resultJSON = getBookingItems(listInfo);
                if (resultJSON == null) {
                    return;
                }
                JSONArray assetArray = resultJSON.optJSONArray("booking_items");
                if (assetArray.length() > 0) {
                    int len = assetArray.length();
                    Long[] entityIds = new Long[len];
                    for (int i = 0; i < len; i++) {
                        BookingItemBean itemBean = (BookingItemBean) assetArray.optJSONObject(i);
                        entityIds[i] = itemBean.getId();
                    }
                    // Each fetched page of up to 100 items is cancelled before the next page is
                    // requested.
                    cancelBookingItem(entityIds, comments);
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
        if (productTypeId != null && criteria != null) {
            String criFieldName = criteria.optString("field");
            Field f = getFieldDetailsForCriteria(productTypeId, criFieldName);
            String displayName = criteria.optString("display_name");
            if (f != null) {
                // A known field's translated label replaces any display_name already present. An
                // unknown field keeps its existing name, or gets an empty one.
                displayName = SDPAPIUtil.getI18NString(f.getDisplayValue());
            }
            criteria.put("display_name", displayName);
            String valStr = "";
            // A single "value" takes precedence over "values". For long-typed fields only the
            // first entry of "values" is shown.
            if (criteria.has("value")) {
                valStr = criteria.optString("value");
            } else {
                JSONArray values = criteria.optJSONArray("values");
                Object value = null;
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
     * Resolution order: group_name on the product type's entity. Then field_name on that entity if
     * group_name is a group holder. Then field_name on the referenced entity, unless the reference
     * is product. Finally the dynamic UDF field. When group_name is not a field, field_name is
     * looked up directly.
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
     * Returns the ASSETIDs of this booking's rows in BookedAssets that are not yet loaned. A query
     * failure is logged at INFO and an empty list is returned.
     */
    public ArrayList getActiveAssetsInBooking(Long bookingId) throws Exception {
        ArrayList booked_assets = new ArrayList();
        SelectQueryImpl sQuery = new SelectQueryImpl(Table.getTable("BookedAssets"));
        Criteria criteria = new Criteria(Column.getColumn("BookedAssets", "ISLOANED"), false, 0);
        criteria = criteria.and(Column.getColumn("BookedAssets", "BOOKINGID"), bookingId, 0);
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
     * Checks run only when at least one asset is being loaned and a booking id is given. Otherwise
     * the method returns without any check.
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
                        // optLong yields 0 for a missing id, so entries without an asset id are
                        // left out of the check.
                        if(resourceId != 0){
                            assetList.add(resourceId);
                        }
                    }
                }
            }
            ArrayList booked_assets = new ArrayList();
            // Looks up which of the loaned assets match the lease, owner or association
            // conditions. Their names are collected so they can be reported together.
            SelectQueryImpl sQuery = new SelectQueryImpl(Table.getTable("Resources"));
            String[] resIds = {"RESOURCEID"};
            String[] associatedIds = {"ASSTTORESOURCEID"};
            sQuery.addJoin(new Join("Resources", "ResourceLease", resIds, resIds, 1));
            sQuery.addJoin(new Join("Resources", "ResourceOwner", resIds, resIds, 1));
            sQuery.addJoin(new Join("Resources", "ResourceAssociation", resIds, associatedIds, 1));
            Criteria criteria = new Criteria(Column.getColumn("ResourceLease", "RESOURCEID"),null, 1);
            criteria = criteria.or(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"), null, 1);
            criteria = criteria.or(Column.getColumn("ResourceAssociation", "RESOURCEOWNERID"),null,1);
            Criteria assetCriteria = new Criteria(Column.getColumn("Resources","RESOURCEID"),assetList.toArray(),8);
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
                            // Names are HTML-encoded and joined with ", " into the single message
                            // argument. For example, two assets give "A, B".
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
            ArrayList assetFromBooking = AssetBookingUtil.getInstance().getActiveAssetsInBooking(bookingId);
            // Every loaned asset must be one of the booking's assets that are not yet loaned.
            // Loaning anything else, or an asset already loaned, fails.
            if (bookingId != null && !assetFromBooking.containsAll(assetList)) {
                throw new SDPAPIException("booking.loan.add.failure",4001,"loaned_assets");
            }
        }
    }
}
