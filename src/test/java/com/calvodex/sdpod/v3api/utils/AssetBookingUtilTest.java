/*
 * Exercises AssetBookingUtil against the test app and its database. Each test builds product
 * types, loanable assets and users with direct SQL, books them through the REST API, and then
 * checks the util's answers and the stored statuses. The helpers chain together: assets returns
 * {type, product, assets...}, book posts a booking and then one booked_asset per asset on its only
 * item, and item reads that item back as a BookingItemBean. TestApp.start must run before any
 * helper, and every test acts as user 1 in help desk 1. All tests share one database, so each uses
 * its own type names and logins.
 */
package com.calvodex.sdpod.v3api.utils;

import static com.calvodex.servicedesk.testsupport.TestApp.api;
import static com.calvodex.servicedesk.testsupport.TestData.exec;
import static com.calvodex.servicedesk.testsupport.TestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AssetBookingBean;
import com.calvodex.sdpod.v3api.bean.BookingItemBean;
import com.calvodex.servicedesk.testsupport.TestApp;
import com.calvodex.servicedesk.testsupport.TestData;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AssetBookingUtilTest {

    /**
     * One hour in milliseconds, the unit every booking window here is built from.
     */
    private static final long HOUR = 3600000L;
    /**
     * Base start 240 hours after class load, so bookings lie in the future unless a test subtracts
     * more, as the ended bookings below do with 300 hours.
     */
    private static final long T = System.currentTimeMillis() + 240 * HOUR;
    private static final AssetBookingUtil ABU = AssetBookingUtil.getInstance();
    /**
     * Department at site 1 that user() puts every created user in, so the user's site is the site
     * the assets are located at.
     */
    private static long dept;

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        dept = sql("INSERT INTO DepartmentDefinition (DEPTNAME, SITEID) VALUES ('Booking', 1)");
    }

    @BeforeEach
    void context() {
        // The util and API calls read the acting user and help desk from these thread locals; the
        // bulk cancel test checks they are still 1 afterward.
        MDHThreadLocal.setUserId(1L);
        MDHThreadLocal.setHelpdeskId(1L);
    }

    @AfterEach
    void clear() {
        // Pops every API request left on the context, not just one, so a request pushed during one
        // test cannot leak into the next.
        while (APIContext.getAPIRequest() != null) {
            APIContext.removeAPIRequest();
        }
    }

    private static long user(String login) throws Exception {
        long id = TestData.user(login, "ACTIVE");
        // Moves the new user into the site-1 department created in start.
        exec("UPDATE SDUser SET DEPTID = ? WHERE USERID = ?", dept, id);
        return id;
    }

    /** A product type of resource type Asset and its loanable assets at site 1: {type, product, assets...}. */
    private static long[] assets(String type, int count) throws Exception {
        // Two leading slots for type and product, then one per asset; count 3 gives length 5, with
        // assets at indices 2 to 4.
        long[] ids = new long[count + 2];
        ids[0] = sql("INSERT INTO ComponentType (COMPONENTTYPENAME, RESOURCETYPEID) VALUES (?, 1)", type);
        ids[1] = sql("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID) VALUES (?, ?)", type + " model", ids[0]);
        for (int i = 2; i < ids.length; i++) {
            ids[i] = sql("INSERT INTO Resources (RESOURCENAME, ISLOANABLE, COMPONENTID) VALUES (?, TRUE, ?)", type + i, ids[1]);
            // The location row places the asset at site 1; the first test shows that an asset
            // without one is left out of the loanable search.
            sql("INSERT INTO ResourceLocation (RESOURCEID, SITEID) VALUES (?, 1)", ids[i]);
        }
        return ids;
    }

    /** A booking of the user through the API with one item of the type, the assets booked for it; its item id. */
    private static long book(long user, long type, long start, long end, long... assets) throws Exception {
        // The item's count equals the number of assets to attach, so a call with no assets makes
        // an empty item that a test fills later.
        JSONObject booking = api("POST", "/asset_bookings", "administrator", new JSONObject().put("asset_booking", new JSONObject()
                .put("booked_by", new JSONObject().put("id", user)).put("start_time", new JSONObject().put("value", start))
                .put("end_time", new JSONObject().put("value", end)).put("booking_items", new JSONArray()
                        .put(new JSONObject().put("product_type", new JSONObject().put("id", type)).put("count", assets.length)))).toString())
                .getJSONObject("asset_booking");
        // Only the first item is read, since the booking is created with just one.
        long item = booking.getJSONArray("booking_items").getJSONObject(0).getLong("id");
        for (long asset : assets) {
            // Each asset is attached in its own call, with the booking's id alongside the asset.
            api("POST", "/booking_items/" + item + "/booked_assets", "administrator", "{\"booked_asset\":{\"asset\":{\"id\":" + asset
                    + "},\"booking\":{\"id\":" + booking.getLong("id") + "}}}");
        }
        return item;
    }

    private static BookingItemBean item(long id) throws Exception {
        // Reads the item through the entity layer rather than over HTTP, giving a bean whose
        // status, assets and booking can be asserted on directly.
        return (BookingItemBean) SDPAPIUtil.getJSONObjectForEntity("booking_item", id, EntityOperation.GET, null, null, true, null);
    }

    private static void loan(JSONObject bookedAsset) throws Exception {
        // Setting is_loaned on a booked asset is what moves item and booking statuses to Partially
        // Loaned and Loaned in the tests below.
        api("PUT", "/booked_assets/" + bookedAsset.getLong("id"), "administrator", "{\"booked_asset\":{\"is_loaned\":true}}");
    }

    private static JSONObject criteria(String field, String condition, Object value) {
        return new JSONObject().put("field", field).put("condition", condition).put("value", value);
    }

    @Test
    void loanableAssetsAreFreeAtTheUsersSiteInTheWidenedWindowAndMatchTheCriteria() throws Exception {
        long user = user("finder");
        long[] a = assets("Beamer", 3);
        sql("INSERT INTO Resources (RESOURCENAME, ISLOANABLE, COMPONENTID) VALUES ('Beamer without site', TRUE, ?)", a[1]);
        book(user, a[0], T, T + 2 * HOUR, a[2]);
        sql("INSERT INTO LoanResources (RESOURCEID, STARTTIME, ENDTIME, ISRETURNED) VALUES (?, ?, ?, FALSE)", a[3], T, T + HOUR);
        // Trace: a[2] is booked and a[3] loaned within T..T+2h, and the site-less beamer has no
        // location, so only a[4] is free.
        assertEquals("[" + a[4] + "]", ABU.getLoanableAssets(user, T, T + 2 * HOUR, a[0], null, 10).toString());
        // within the 30 minutes kept after the booking the asset is still taken; after them it is free
        assertEquals("[" + a[3] + "," + a[4] + "]", ABU.getLoanableAssets(user, T + 2 * HOUR + 600000, T + 3 * HOUR, a[0], null, 10).toString());
        // By T+3h all three located beamers are free; a count of 3 rather than 4 shows the
        // site-less one is still excluded.
        assertEquals(3, ABU.getLoanableAssets(user, T + 3 * HOUR, T + 4 * HOUR, a[0], null, 10).length());

        // A second product of the same type, so a product-name criterion can tell a[4] apart from
        // the other beamers.
        long pro = sql("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID) VALUES ('Beamer Pro', ?)", a[0]);
        exec("UPDATE Resources SET COMPONENTID = ? WHERE RESOURCEID = ?", pro, a[4]);
        // Enabling product.name as a booking field for this type is what makes criteria on it
        // valid below.
        api("POST", "/booking_fields", "administrator", "{\"booking_field\":{\"product_type\":{\"id\":" + a[0]
                + "},\"group_name\":\"product\",\"field_name\":\"name\",\"is_enabled\":true}}");
        JSONObject byProduct = criteria("product.name", "is", "Beamer Pro");
        assertEquals("[" + a[4] + "]", ABU.getLoanableAssets(user, T + 3 * HOUR, T + 4 * HOUR, a[0], byProduct, 10).toString());
        assertTrue(ABU.isValidCriteria(byProduct, a[0]));
        // Only the is condition passes on the enabled field; contains is refused, and site.name
        // fails because no booking field is enabled for it.
        assertFalse(ABU.isValidCriteria(criteria("product.name", "contains", "Pro"), a[0]));
        assertFalse(ABU.isValidCriteria(criteria("site.name", "is", "Head Office"), a[0]));
        // The invalid site.name top level is dropped, and what comes back is the product.name
        // criterion with its condition given as =.
        JSONObject cleaned = ABU.getValidCriteria(criteria("site.name", "is", "x").put("children",
                new JSONArray().put(criteria("product.name", "contains", "Pro"))), a[0]);
        assertEquals("product.name", cleaned.getString("field"));
        assertEquals("=", cleaned.getString("condition"));
    }

    @Test
    void anAssetIsBookedOnlyWhenFreeForItsItemInTheBookingsTime() throws Exception {
        long[] a = assets("Lens", 2);
        // Both bookings belong to user 1, so the clash comes from the overlap T+1h..T+2h on a[2],
        // not from the user.
        book(1L, a[0], T, T + 2 * HOUR, a[2]);
        long item = book(1L, a[0], T + HOUR, T + 3 * HOUR);
        // Unlike in book(), the body names no booking; the item path alone ties the asset to the
        // second booking.
        JSONObject clash = api("POST", "/booking_items/" + item + "/booked_assets", "administrator", "{\"booked_asset\":{\"asset\":{\"id\":" + a[2] + "}}}");
        // The clash is reported inside the response body, not thrown by api.
        assertEquals(4001, clash.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
        api("POST", "/booking_items/" + item + "/booked_assets", "administrator", "{\"booked_asset\":{\"asset\":{\"id\":" + a[3] + "}}}");
        // Only a[3] was attached, so the refused a[2] left nothing behind.
        assertEquals(1, item(item).getAssets().length());
    }

    @Test
    void cancelKeepsTheLoanedAssetsRollsTheStatusesUpAndRefusesCanceledOrLoanedItems() throws Exception {
        long user = user("canceler");
        long[] a = assets("Camera", 3);
        long itemId = book(user, a[0], T, T + HOUR, a[2], a[3]);
        long bookingId = item(itemId).getBookingID();
        // A second item on the same booking, so canceling it alone shows that the booking stays
        // Open while another item is still open.
        long other = api("POST", "/asset_bookings/" + bookingId + "/booking_items", "administrator", "{\"booking_item\":{\"product_type\":{\"id\":"
                + a[0] + "}}}").getJSONObject("booking_item").getLong("id");
        api("POST", "/booking_items/" + other + "/booked_assets", "administrator", "{\"booked_asset\":{\"asset\":{\"id\":" + a[4] + "}}}");
        assertEquals("success", cancel(other));
        assertEquals("Canceled", item(other).getInternalStatusName());
        assertEquals(0, item(other).getAssets().length());
        assertEquals("Open", item(itemId).getBooking().getInternalStatusName());
        // An item that is already canceled cannot be canceled again.
        assertEquals("failed", cancel(other));

        // Index 0 is a[2], as the assertion after the cancel confirms.
        loan(item(itemId).getAssets().getJSONObject(0));
        assertEquals("success", cancel(itemId));
        BookingItemBean item = item(itemId);
        // Cancel dropped the unloaned a[3] and kept the loaned a[2], leaving a count of 1 and the
        // status Loaned on both item and booking.
        assertEquals(1, item.getCount());
        assertEquals(a[2], item.getAssets().getJSONObject(0).getJSONObject("asset").getLong("id"));
        assertEquals("Loaned", item.getInternalStatusName());
        assertEquals("Loaned", item.getBooking().getInternalStatusName());
        // A loaned item is refused as well.
        assertEquals("failed", cancel(itemId));
    }

    private static String cancel(long itemId) throws Exception {
        // The cancel action takes no body and reports its outcome under response_status.
        return api("PUT", "/booking_items/" + itemId + "/_cancel", "administrator", null).getJSONObject("response_status").getString("status");
    }

    @Test
    void bulkCancelsEmptyTheOpenItemsOfAUserATypeAndEndedBookings() throws Exception {
        long user = user("leaver");
        long[] a = assets("Tripod", 3);
        long ofUser = book(user, a[0], T, T + HOUR, a[2]);
        // The thread-local checks after this call show that it leaves the caller's user and help
        // desk as they were.
        ABU.cancelAllUserBookings(user, 1L);
        assertEquals(0, item(ofUser).getAssets().length());
        assertEquals("Canceled", item(ofUser).getInternalStatusName());
        assertEquals(1L, MDHThreadLocal.getUserId());
        assertEquals(1L, MDHThreadLocal.getHelpdesk());

        long ofType = book(1L, a[0], T, T + HOUR, a[3]);
        // Canceling by product type reaches a booking of user 1, not only those of the user
        // canceled above.
        ABU.cancelBookingInProductType(a[0]);
        assertEquals("Canceled", item(ofType).getInternalStatusName());

        // T-300h is about 60 hours in the past, so this booking has ended; the coming one can
        // reuse a[4] because the two windows do not overlap.
        long ended = book(1L, a[0], T - 300 * HOUR, T - 299 * HOUR, a[4]);
        long coming = book(1L, a[0], T, T + HOUR, a[4]);
        ABU.cancelInactiveBookings();
        assertEquals("Canceled", item(ended).getInternalStatusName());
        // The future booking keeps its asset, so only ended bookings are canceled.
        assertEquals(1, item(coming).getAssets().length());

        // more than a page (100) of open items: each is canceled in one run
        long many = user("many");
        // One open booking of a user and one ended booking, each with 101 empty items, one more
        // than a page.
        long[] items = {bookItems(many, a[0], T), bookItems(1L, a[0], T - 300 * HOUR)};
        ABU.cancelAllUserBookings(many, 1L);
        ABU.cancelInactiveBookings();
        for (long first : items) {
            // Counts the booking's items in any status but Canceled; zero means the run also
            // reached the 101st item.
            assertEquals(0L, TestData.value("SELECT COUNT(*) FROM BookingItem WHERE BOOKINGID = ? AND STATUSID <> "
                    + "(SELECT STATUSID FROM AssetBookingStatus WHERE INTERNALNAME = 'Canceled')", item(first).getBookingID()));
        }
    }

    /** A booking of the user through the API, from start for an hour, with 101 items of the type and no assets; its first item id. */
    private static long bookItems(long user, long type, long start) throws Exception {
        JSONArray items = new JSONArray();
        // Items with count 0 need no assets, so 101 items can be made from a single type.
        for (int i = 0; i < 101; i++) {
            items.put(new JSONObject().put("product_type", new JSONObject().put("id", type)).put("count", 0));
        }
        return api("POST", "/asset_bookings", "administrator", new JSONObject().put("asset_booking", new JSONObject()
                .put("booked_by", new JSONObject().put("id", user)).put("start_time", new JSONObject().put("value", start))
                .put("end_time", new JSONObject().put("value", start + HOUR)).put("booking_items", items)).toString())
                .getJSONObject("asset_booking").getJSONArray("booking_items").getJSONObject(0).getLong("id");
    }

    @Test
    void statusesRollUpFromTheLoanedFlagsAndReadyForPickupRefusesReadyItems() throws Exception {
        long[] a = assets("Laptop", 2);
        long itemId = book(1L, a[0], T, T + HOUR, a[2], a[3]);
        String pickup = "/booking_items/" + itemId + "/_ready_for_pickup";
        // Ready for pickup succeeds once on an item with booked assets; a second call on the now
        // ready item fails.
        assertEquals("success", api("PUT", pickup, "administrator", null).getJSONObject("response_status").getString("status"));
        assertEquals("Ready For Pickup", item(itemId).getInternalStatusName());
        assertEquals("failed", api("PUT", pickup, "administrator", null).getJSONObject("response_status").getString("status"));
        // a status update that fails is a failure
        long other = book(1L, a[0], T + 2 * HOUR, T + 3 * HOUR, a[2]);
        // With the internal name changed, no status is named Ready For Pickup any longer, and the
        // call must report failed.
        exec("UPDATE AssetBookingStatus SET INTERNALNAME = 'Pickup' WHERE NAME = 'Ready For Pickup'");
        try {
            assertEquals("failed", api("PUT", "/booking_items/" + other + "/_ready_for_pickup", "administrator", null)
                    .getJSONObject("response_status").getString("status"));
        } finally {
            // Restored in finally because every test in this database shares the statuses.
            exec("UPDATE AssetBookingStatus SET INTERNALNAME = 'Ready For Pickup' WHERE NAME = 'Ready For Pickup'");
        }

        JSONArray booked = item(itemId).getAssets();
        loan(booked.getJSONObject(0));
        // One of the two assets loaned gives Partially Loaned on both the item and its booking.
        assertEquals("Partially Loaned", item(itemId).getInternalStatusName());
        assertEquals("Partially Loaned", item(itemId).getBooking().getInternalStatusName());
        assertEquals(2, item(itemId).getInt("total_count"));
        assertEquals(1, item(itemId).getInt("loaned_count"));

        loan(booked.getJSONObject(1));
        // With both loaned, the booking rolls up to Loaned.
        assertEquals(2, item(itemId).getInt("loaned_count"));
        assertEquals("Loaned", item(itemId).getBooking().getInternalStatusName());
    }

    @Test
    void rescheduleMovesAnotherBookingsAssetOrFails() throws Exception {
        long[] a = assets("Van", 5);
        // The second and third bookings sit a full day after the first, so widening the first
        // booking covers them.
        long t3 = T + 24 * HOUR;
        long first = book(1L, a[0], T, T + 2 * HOUR, a[2]);
        long second = book(1L, a[0], t3, t3 + 2 * HOUR, a[3]);
        long third = book(1L, a[0], t3, t3 + 2 * HOUR, a[5]);
        String loan = "INSERT INTO LoanResources (RESOURCEID, STARTTIME, ENDTIME, ISRETURNED) VALUES (?, ?, ?, FALSE)";
        // Setup trace: a[2] is loaned at t3, a[4] and a[6] at T, and a[3] and a[5] are held by the
        // second and third bookings at t3, so no asset is free for the whole widened window
        // T..t3+2h.
        sql(loan, a[2], t3, t3 + 2 * HOUR);
        sql(loan, a[4], T, T + 2 * HOUR);
        sql(loan, a[6], T, T + 2 * HOUR);
        long bookingId = item(first).getBookingID();
        JSONObject wider = new JSONObject().put("start_time", new JSONObject().put("value", T))
                .put("end_time", new JSONObject().put("value", t3 + 2 * HOUR)).put("comments", "longer trip");
        // The reschedule succeeds by giving the first booking a[3] from the second booking, which
        // then gets a[4], free at t3 because its loan ends at T+2h.
        assertEquals("success", api("PUT", "/asset_bookings/" + bookingId + "/_reschedule", "administrator",
                new JSONObject().put("asset_booking", wider).toString()).getJSONObject("response_status").getString("status"));
        assertEquals(a[3], item(first).getAssets().getJSONObject(0).getJSONObject("asset").getLong("id"));
        assertEquals(a[4], item(second).getAssets().getJSONObject(0).getJSONObject("asset").getLong("id"));
        // The third booking keeps a[5].
        assertEquals(a[5], item(third).getAssets().getJSONObject(0).getJSONObject("asset").getLong("id"));
        // Loaning a[6] at t3 too leaves no asset to hand over, so widening the second booking must
        // fail.
        sql(loan, a[6], t3, t3 + 2 * HOUR);
        AssetBookingBean booking = item(first).getBooking();
        assertEquals(t3 + 2 * HOUR, booking.getEndTime());
        assertEquals("longer trip", booking.getString("comments"));

        long secondBooking = item(second).getBookingID();
        JSONObject failure = ABU.rescheduleBooking(secondBooking, wider).toJSON();
        assertEquals("The booking could not be rescheduled.", failure.getJSONArray("messages").getJSONObject(0).getString("message"));
        // A failed reschedule leaves the booking's start time unchanged.
        assertEquals(t3, item(second).getBooking().getStartTime());

        // Cancels the whole booking by setting its status directly.
        api("PUT", "/asset_bookings/" + bookingId, "administrator", "{\"asset_booking\":{\"status\":{\"internal_name\":\"Canceled\"}}}");
        assertFalse(ABU.canRescheduleBooking(item(first).getBooking()));
        // A canceled booking cannot be rescheduled, even to a new end time.
        assertEquals("failed", ABU.rescheduleBooking(bookingId, wider.put("end_time", new JSONObject().put("value", t3 + 3 * HOUR))).toJSON().getString("status"));
    }

    @Test
    void settingsListsAndTheAssetWidget() throws Exception {
        // The default settings give a 30-minute booking interval, the same gap the first test sees
        // kept after a booking, with booking enabled.
        assertEquals(30 * 60000L, ABU.getBookingSettings().getBookingIntervalTime());
        assertTrue(ABU.isBookingEnabled());
        api("PUT", "/asset_booking_settings/1", "administrator", "{\"asset_booking_setting\":{\"is_enabled\":false}}");
        assertFalse(ABU.isBookingEnabled());
        // Re-enabled because the other tests book under the same settings.
        api("PUT", "/asset_booking_settings/1", "administrator", "{\"asset_booking_setting\":{\"is_enabled\":true}}");

        long user = user("lister");
        long[] a = assets("Phone", 2);
        long itemId = book(user, a[0], T, T + HOUR, a[2], a[3]);
        long bookingId = item(itemId).getBookingID();
        // Loans a[2], so only a[3] is still active in the booking.
        loan(item(itemId).getAssets().getJSONObject(0));
        assertEquals(Arrays.asList(a[3]), ABU.getActiveAssetsInBooking(bookingId));
        // The summary lists the user's bookings, here one, together with their items.
        JSONArray bookings = api("GET", "/users/" + user + "/_get_asset_summary", "administrator", null).getJSONArray("get_asset_summary");
        assertEquals(1, bookings.length());
        assertEquals(itemId, bookings.getJSONObject(0).getJSONArray("booking_items").getJSONObject(0).getLong("id"));
        JSONObject byUser = new JSONObject().put("search_criteria", criteria("booked_by.id", "is", user));
        assertEquals(bookingId, ABU.getBookings(byUser).getJSONArray("asset_bookings").getJSONObject(0).getLong("id"));
        // Items are searched by their booking's booked_by, one level deeper than the search for
        // bookings.
        byUser.put("search_criteria", criteria("booking.booked_by.id", "is", user));
        assertEquals(itemId, ABU.getBookingItems(byUser).getJSONArray("booking_items").getJSONObject(0).getLong("id"));

        assertFalse(ABU.isMyAssetWidgetDisabled());
        // A published self-service layout that lists the widget under RemovedWidgets disables it.
        Row layout = new Row("WidgetDimensionDetail");
        layout.set("VIEWNAME", "ssp_published");
        layout.set("DIMINFO", "{\"RemovedWidgets\":{\"7\":{}}}");
        WritableDataObject dob = new WritableDataObject();
        dob.addRow(layout);
        DataAccess.add(dob);
        assertTrue(ABU.isMyAssetWidgetDisabled());
        // With the builder home page turned on and a selected dashboard whose structure names My
        // Assets, the widget counts as enabled again despite the layout row.
        exec("INSERT INTO GlobalConfig (PARAMETER, CATEGORY, PARAMVALUE) VALUES ('ZC_BUILDER_ENABLED', 'HOMEPAGE_CONFIG', 'true')");
        api("POST", "/creator_dashboards", "administrator", "{\"creator_dashboard\":{\"is_selected\":true,\"structure\":\"[My Assets, Requests]\"}}");
        assertFalse(ABU.isMyAssetWidgetDisabled());
    }
}
