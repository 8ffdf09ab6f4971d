package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.BookingSettingsBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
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
     * This overload is the same as the full version with includeSelectedAssets set to false.
     */
    public Criteria constructBookingCriteria(Long startTime, Long endTime, Long productTypeId, JSONObject criteria, Long siteId, Long itemId, JSONArray bookedAssetIds, Boolean checkBookedAssetAlone, JSONArray excludeAssets) {
        return constructBookingCriteria(startTime, endTime, productTypeId, criteria, siteId, itemId, bookedAssetIds, checkBookedAssetAlone, excludeAssets, false);
    }

    /*
     * Builds the criteria for loanable assets of the given product type that are free in the
     * booking window (widened by the booking interval), leaving out assets already booked or loaned.
     */
    public Criteria constructBookingCriteria(Long startTime, Long endTime, Long productTypeId, JSONObject criteria, Long siteId, Long itemId, JSONArray bookedAssetIds, Boolean checkBookedAssetAlone, JSONArray excludeAssets, Boolean includeSelectedAssets) {
        // If loading the settings fails, the exception is only logged.
        BookingSettingsBean settings = null;
        try {
            settings = AssetBookingUtil.getInstance().getBookingSettings();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while constructing booking criteria: ", e);
        }
        long intervalTime = settings.getBookingIntervalTime();
        ArrayList finalExcludedList = new ArrayList();
        ArrayList finalIncludedList = new ArrayList();

        // IDs supplied by the caller are collected first, so the queries that follow can leave
        // them out and the final filter applies to them too. optLong turns entries that are not
        // numeric into 0.
        if(excludeAssets != null && excludeAssets.length() > 0) {
            int excludeCount = excludeAssets.length();
            for (int i = 0; i < excludeCount; i++) {
                finalExcludedList.add(excludeAssets.optLong(i));
            }
        }
        // The requested window is widened by the booking interval on both sides. For example,
        // start 1000, end 2000 and interval 300 give a checked window of 700 to 2300, so
        // back-to-back bookings closer than the interval also count as conflicts.
        long from = startTime - intervalTime;
        long to = endTime + intervalTime;
        Long[] dates = new Long[]{from, to};
        Criteria userCriteria = null;
        String entityName = getEntityNameForProductType(productTypeId);
        try {
            Entity entity = Entity.getByName(entityName);
            DefaultEntityHandler referredEntityHandler = (DefaultEntityHandler) entity.getHandlerInstance();
            // Only a non-empty criteria object is parsed. On a parse or entity error the failure
            // is logged and the result carries no user filter.
            if (criteria != null && criteria.length() > 0) {
                Rule searchRule = RuleParser.getRule(criteria, new EntityRuleValidator(entity, null));
                userCriteria = searchRule.getAsCriteria(referredEntityHandler.new EntityCriteriaRuleConvertor(referredEntityHandler, entity, null,null));
            }
        } catch (SDPAPIException | RuleParserException e) {
            LOGGER.log(Level.SEVERE, "Exception while converting usercriteria to criteria object : {0}", e);
        }

        // A site ID of -1 is turned into null before it is used in the ResourceLocation criterion.
        if(siteId != null && siteId == -1L)
            siteId = null;
        // origCriteria is reused as a filter inside every availability subquery before it is
        // returned. The user criteria are merged in only at the end, so they never narrow those
        // subqueries.
        Criteria origCriteria = QueryUtil.getCriteria("Resources", "ISLOANABLE", Boolean.valueOf(true), 0);
        origCriteria = origCriteria.and(QueryUtil.getCriteria("ResourceLocation", "SITEID", siteId, 0));
        if("workstation".equals(entityName)) {
            boolean isServer = true;
            Long wsID = null;
            try {
                wsID = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Workstation"));
            }catch(Exception e){
                LOGGER.log(Level.SEVERE, "Exception while getting workstation id: ", e);
            }
            // If the workstation type lookup failed, wsID is null, equals() returns false, and the
            // filter stays on ISSERVER true. Only the exact workstation product type selects
            // non-servers.
            if(productTypeId.equals(wsID)){
                isServer = false;
            }
            origCriteria = origCriteria.and(QueryUtil.getCriteria("SystemInfo", "ISSERVER", Boolean.valueOf(isServer), 0));
        }else {
            origCriteria = origCriteria.and(QueryUtil.getCriteria("ComponentType", "COMPONENTTYPEID", productTypeId, 0));
        }

        // In this mode, assets with a conflicting, not-yet-loaned booking go into
        // finalIncludedList and are applied at the end with the code 8 criterion. Only
        // conflicting, unreturned loans go into finalExcludedList. In the other branch, both kinds
        // are collected into finalExcludedList.
        if(checkBookedAssetAlone) {
            Criteria timeCri1 = QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates, 14);
            timeCri1 = timeCri1.or(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates, 14));
            timeCri1 = timeCri1.or(QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates[0], 6).and(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates[1], 4)));
            Criteria eqCriteria = (QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates[0], 0).or(QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates[1], 0)).or(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates[0], 0)).or(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates[1], 0)));
            Criteria bookingTimeCri = timeCri1.or(eqCriteria);

            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("Resources"));
            subQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
            subQuery.addGroupByColumn(Column.getColumn("Resources", "RESOURCEID"));
            subQuery.addJoin(QueryUtil.getJoin("Resources", "BookedAssets", "RESOURCEID", "ASSETID", 1));
            subQuery.addJoin(QueryUtil.getJoin("BookedAssets", "AssetBooking", "BOOKINGID", "BOOKINGID", 1));
            subQuery.addJoin(QueryUtil.getJoin("BookedAssets", "BookingItem", "ITEMID", "ITEMID", 1));
            // Workstations are matched through SystemInfo, which origCriteria filters on. Other
            // product types are matched through the booking item's product type.
            if("workstation".equals(entityName)) {
                subQuery.addJoin(QueryUtil.getJoin("Resources", "SystemInfo", "RESOURCEID", "WORKSTATIONID", 1));
            } else {
                subQuery.addJoin(QueryUtil.getJoin("BookingItem", "ComponentType", "PRODUCTTYPEID", "COMPONENTTYPEID", 1));
            }
            subQuery.addJoin(QueryUtil.getJoin("Resources", "ResourceLocation", "RESOURCEID", "RESOURCEID", 1));
            Criteria assetCri = (QueryUtil.getCriteria("BookedAssets", "ISLOANED", Boolean.valueOf(false), 0).and(bookingTimeCri));
            subQuery.setCriteria(assetCri.and(origCriteria));

            try {

                // A failed query is logged at INFO and treated as returning no rows, so the assets
                // it would have found are not filtered out.
                DataObject daOb = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(subQuery);
                if (daOb != null && daOb.containsTable("Resources")) {
                    Iterator itr = daOb.getRows("Resources");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        Long resourceId = (Long) row.getLong("RESOURCEID");
                        if (!finalIncludedList.contains(resourceId)) {
                            finalIncludedList.add(resourceId);
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Error while getting the booked assets", e);
            }

            timeCri1 = QueryUtil.getCriteria("LoanResources", "STARTTIME", dates, 14);
            timeCri1 = timeCri1.or(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates, 14));
            timeCri1 = timeCri1.or(QueryUtil.getCriteria("LoanResources", "STARTTIME", dates[0], 6).and(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates[1], 4)));
            Criteria eqCriteria1 = (QueryUtil.getCriteria("LoanResources", "STARTTIME", dates[0], 0).or(QueryUtil.getCriteria("LoanResources", "STARTTIME", dates[1], 0)).or(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates[0], 0)).or(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates[1], 0)));
            Criteria loanTimeCri = timeCri1.or(eqCriteria1);

            SelectQuery loanSubQuery = new SelectQueryImpl(Table.getTable("Resources"));
            loanSubQuery.addGroupByColumn(Column.getColumn("Resources", "RESOURCEID"));
            loanSubQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
            loanSubQuery.addJoin(QueryUtil.getJoin("Resources", "LoanResources", "RESOURCEID", "RESOURCEID", 1));
            loanSubQuery.addJoin(QueryUtil.getJoin("Resources", "ResourceLocation", "RESOURCEID", "RESOURCEID", 1));
            if ("workstation".equals(entityName)) {
                loanSubQuery.addJoin(QueryUtil.getJoin("Resources", "SystemInfo", "RESOURCEID", "WORKSTATIONID", 1));
            } else {
                // For loans of non-workstations, the component type is reached through
                // ComponentDefinition rather than through BookingItem, because the loan query has
                // no booking tables.
                loanSubQuery.addJoin(QueryUtil.getJoin("Resources", "ComponentDefinition", "COMPONENTID", "COMPONENTID", 1));
                loanSubQuery.addJoin(QueryUtil.getJoin("ComponentDefinition", "ComponentType", "COMPONENTTYPEID", "COMPONENTTYPEID", 1));
            }
            Criteria loanAssetCri = (QueryUtil.getCriteria("LoanResources", "ISRETURNED", Boolean.valueOf(false), 0).and(loanTimeCri));
            if(finalExcludedList.size() > 0){
                // toArray() takes a snapshot of the list at this point. In this branch the list
                // holds only the caller's excludeAssets, because booked IDs went to
                // finalIncludedList.
                loanAssetCri = loanAssetCri.and(QueryUtil.getCriteria("Resources", "RESOURCEID", finalExcludedList.toArray(), 9));
            }
            loanSubQuery.setCriteria(loanAssetCri.and(origCriteria));
            try {
                DataObject daOb = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(loanSubQuery);
                if (daOb != null && daOb.containsTable("Resources")) {
                    Iterator itr = daOb.getRows("Resources");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        Long resourceId = (Long) row.getLong("RESOURCEID");
                        if (!finalExcludedList.contains(resourceId)) {
                            finalExcludedList.add(resourceId);
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Error while getting the booked assets", e);
            }
        }else {
            // The window tests are ORed, so any single match marks the booking as conflicting. The
            // endpoint comparisons in eqCriteria are added separately so that bookings touching
            // the window exactly at 700 or 2300 are caught as well.
            Criteria timeCri = QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates, 14);
            timeCri = timeCri.or(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates, 14));
            timeCri = timeCri.or(QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates[0], 6).and(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates[1], 4)));
            Criteria eqCriteria = (QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates[0], 0).or(QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates[1], 0)).or(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates[0], 0)).or(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates[1], 0)));
            Criteria bookingTimeCri = timeCri.or(eqCriteria);

            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("Resources"));
            subQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
            subQuery.addGroupByColumn(Column.getColumn("Resources", "RESOURCEID"));
            subQuery.addJoin(QueryUtil.getJoin("Resources", "BookedAssets", "RESOURCEID", "ASSETID", 1));
            subQuery.addJoin(QueryUtil.getJoin("BookedAssets", "AssetBooking", "BOOKINGID", "BOOKINGID", 1));
            subQuery.addJoin(QueryUtil.getJoin("BookedAssets", "BookingItem", "ITEMID", "ITEMID", 1));
            if("workstation".equals(entityName)) {
                subQuery.addJoin(QueryUtil.getJoin("Resources", "SystemInfo", "RESOURCEID", "WORKSTATIONID", 1));
            } else {
                subQuery.addJoin(QueryUtil.getJoin("BookingItem", "ComponentType", "PRODUCTTYPEID", "COMPONENTTYPEID", 1));
            }
            subQuery.addJoin(QueryUtil.getJoin("Resources", "ResourceLocation", "RESOURCEID", "RESOURCEID", 1));
            Criteria bookAssetCri = (QueryUtil.getCriteria("BookedAssets", "ISLOANED", Boolean.valueOf(false), 0).and(bookingTimeCri));
            // The booking query runs before the loan query, so the loan query below already leaves
            // out IDs found here. The contains() check keeps the list free of duplicates either
            // way.
            if(finalExcludedList.size() > 0){
                bookAssetCri = bookAssetCri.and(QueryUtil.getCriteria("Resources", "RESOURCEID", finalExcludedList.toArray(), 9));
            }
            subQuery.setCriteria(bookAssetCri.and(origCriteria));

            try {
                DataObject daOb = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(subQuery);
                if (daOb != null && daOb.containsTable("Resources")) {
                    Iterator itr = daOb.getRows("Resources");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        Long resourceId = (Long) row.getLong("RESOURCEID");
                        if (!finalExcludedList.contains(resourceId)) {
                            finalExcludedList.add(resourceId);
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Error while getting the booked assets", e);
            }

            Criteria timeCri1 = QueryUtil.getCriteria("LoanResources", "STARTTIME", dates, 14);
            timeCri1 = timeCri1.or(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates, 14));
            timeCri1 = timeCri1.or(QueryUtil.getCriteria("LoanResources", "STARTTIME", dates[0], 6).and(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates[1], 4)));
            Criteria eqCriteria1 = (QueryUtil.getCriteria("LoanResources", "STARTTIME", dates[0], 0).or(QueryUtil.getCriteria("LoanResources", "STARTTIME", dates[1], 0)).or(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates[0], 0)).or(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates[1], 0)));
            Criteria loanTimeCri = timeCri1.or(eqCriteria1);

            SelectQuery loanSubQuery = new SelectQueryImpl(Table.getTable("Resources"));
            loanSubQuery.addGroupByColumn(Column.getColumn("Resources", "RESOURCEID"));
            loanSubQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
            loanSubQuery.addJoin(QueryUtil.getJoin("Resources", "LoanResources", "RESOURCEID", "RESOURCEID", 1));
            loanSubQuery.addJoin(QueryUtil.getJoin("Resources", "ResourceLocation", "RESOURCEID", "RESOURCEID", 1));
            if ("workstation".equals(entityName)) {
                loanSubQuery.addJoin(QueryUtil.getJoin("Resources", "SystemInfo", "RESOURCEID", "WORKSTATIONID", 1));
            } else {
                loanSubQuery.addJoin(QueryUtil.getJoin("Resources", "ComponentDefinition", "COMPONENTID", "COMPONENTID", 1));
                loanSubQuery.addJoin(QueryUtil.getJoin("ComponentDefinition", "ComponentType", "COMPONENTTYPEID", "COMPONENTTYPEID", 1));
            }
            Criteria loanAssetCri = (QueryUtil.getCriteria("LoanResources", "ISRETURNED", Boolean.valueOf(false), 0).and(loanTimeCri));
            if(finalExcludedList.size() > 0){
                loanAssetCri = loanAssetCri.and(QueryUtil.getCriteria("Resources", "RESOURCEID", finalExcludedList.toArray(), 9));
            }
            loanSubQuery.setCriteria(loanAssetCri.and(origCriteria));
            try {
                DataObject daOb = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(loanSubQuery);
                if (daOb != null && daOb.containsTable("Resources")) {
                    Iterator itr = daOb.getRows("Resources");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        Long resourceId = (Long) row.getLong("RESOURCEID");
                        if (!finalExcludedList.contains(resourceId)) {
                            finalExcludedList.add(resourceId);
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Error while getting the booked assets", e);
            }
        }

        Criteria bookedAssetCri = null;
        // This block runs only when an item ID is given and the caller passes between 1 and 100
        // booked asset IDs. With more than 100 it is skipped entirely, so no IDs are added here
        // and bookedAssetCri stays null.
        if (itemId != null && bookedAssetIds != null && !bookedAssetIds.isEmpty() && bookedAssetIds.length() <= 100) {
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("Resources"));
            subQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
            List list = new ArrayList(1);
            list.add(Column.getColumn("Resources", "RESOURCEID"));
            GroupByClause groupby = new GroupByClause(list);
            subQuery.setGroupByClause(groupby);
            subQuery.addJoin(QueryUtil.getJoin("Resources", "BookedAssets", "RESOURCEID", "ASSETID", 1));
            subQuery.addJoin(QueryUtil.getJoin("BookedAssets", "AssetBooking", "BOOKINGID", "BOOKINGID", 1));

            if (bookedAssetIds != null) {
                // Since the enclosing check caps the length at 100, this always equals
                // bookedAssetIds.length().
                int arrLength = Math.min(bookedAssetIds.length(), 100);
                Long[] assetIds = new Long[arrLength];
                for (int i = 0; i < arrLength; i++) {
                    // optLong yields a primitive long that is autoboxed, so includeAsset is never
                    // null. Entries that are missing or not numeric come back as 0.
                    Long includeAsset = bookedAssetIds.optLong(i);
                    if (includeAsset != null) {
                        assetIds[i] = includeAsset;
                    }
                }
                bookedAssetCri = QueryUtil.getCriteria("Resources", "RESOURCEID", assetIds, 8);
            }

            Criteria timeCri = QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates, 14);
            timeCri = timeCri.or(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates, 14));
            timeCri = timeCri.or(QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates[0], 6).and(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates[1], 4)));
            Criteria eqCriteria = (QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates[0], 0).or(QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates[1], 0)).or(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates[0], 0)).or(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates[1], 0)));
            Criteria bookingTimeCri = timeCri.or(eqCriteria);
            // A booked row counts when its ITEMID is null or when it is compared against the
            // current item under code 1. Unlike the two queries above, this query is not narrowed
            // by loanable, site or product type.
            Criteria bookingItemCri = QueryUtil.getCriteria("BookedAssets", "ITEMID", null, 0)
                    .or(QueryUtil.getCriteria("BookedAssets", "ITEMID", itemId, 1));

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
                        Long resourceId = (Long) row.getLong("RESOURCEID");
                        if (!finalExcludedList.contains(resourceId)) {
                            finalExcludedList.add(resourceId);
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Error while getting the booked assets", e);
            }
        }

        // User criteria are merged before the asset ID filters are added. If the rule failed to
        // parse, userCriteria is null and no user filter is applied.
        origCriteria = SDPAPIUtil.mergeCriteria(origCriteria, userCriteria);
        if(finalExcludedList.size() > 0){
            Criteria assetCri = QueryUtil.getCriteria("Resources", "RESOURCEID", finalExcludedList.toArray(), 9);
            // bookedAssetCri is ORed in so a row matching the caller's booked asset IDs passes
            // this check whatever the exclusion list holds. It is non-null only when the block
            // above ran.
            if(includeSelectedAssets)
                assetCri = assetCri.or(bookedAssetCri);
            origCriteria = origCriteria.and(assetCri);
        }
        // This list can be non-empty only when checkBookedAssetAlone is true.
        if(finalIncludedList.size() > 0){
            Criteria assetCri = QueryUtil.getCriteria("Resources", "RESOURCEID", finalIncludedList.toArray(), 8);
            origCriteria = origCriteria.and(assetCri);
        }
        return origCriteria;
    }
}
