/*
 * Checks what the product-type listener does to the database when types are added, updated and
 * deleted through the REST API. An Asset type gets a CIType row, whose table is looked up in
 * INFORMATION_SCHEMA, and BookingField rows; a Consumable type gets neither. bookOne creates a
 * booking over the API and then writes the booked asset row directly, so the tests can see whether
 * hiding a type, switching it to Consumable or deleting it clears the booked assets. The CI table
 * name must be read before any change that drops it, because its CIType row goes with it.
 */
package com.calvodex.sdpod.v3api.listener;

import static com.calvodex.servicedesk.testsupport.TestApp.api;
import static com.calvodex.servicedesk.testsupport.TestData.sql;
import static com.calvodex.servicedesk.testsupport.TestData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvodex.servicedesk.testsupport.TestApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProductTypeEntityListenerTest {

    /**
     * 24 × 3,600,000 ms = 86,400,000 ms; the L suffix keeps the product in long arithmetic.
     */
    private static final long DAY = 24 * 3600000L;

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    private static JSONObject call(String method, String path, String input) throws Exception {
        return api(method, path, "administrator", input);
    }

    private static long add(String name, String resourceType) throws Exception {
        // The resource type ("Asset" or "Consumable") goes in type.name; the category is always id
        // 1.
        return call("POST", "/product_types", "{\"product_type\":{\"name\":\"" + name + "\",\"type\":{\"name\":\"" + resourceType
                + "\"},\"category\":{\"id\":1}}}").getJSONObject("product_type").getLong("id");
    }

    private static JSONObject update(long id, String record) throws Exception {
        return call("PUT", "/product_types/" + id, "{\"product_type\":" + record + "}");
    }

    private static Object ciTable(long typeId) throws Exception {
        // Gives null when the type has no CIType row, which the Consumable cases assert.
        return value("SELECT TABLENAME FROM CIType WHERE COMPONENTTYPEID = ?", typeId);
    }

    private static long tableCount(Object table) throws Exception {
        // A null table name matches no row, so the count is 0 rather than an error.
        return (Long) value("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?", table);
    }

    private static Object bookingFields(long typeId) throws Exception {
        return value("SELECT COUNT(*) FROM BookingField WHERE PRODUCTTYPEID = ?", typeId);
    }

    /** A booking of the type with one booked asset, an asset of the asset type written to the table (the API books only free assets of the item's type); the item's id. */
    private static long bookOne(long typeId, long assetTypeId) throws Exception {
        // The asset's product is of assetTypeId, which may differ from the booked type; the delete
        // test uses a separate Asset type here.
        long product = sql("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID) VALUES ('model', ?)", assetTypeId);
        long asset = sql("INSERT INTO Resources (RESOURCENAME, ISLOANABLE, COMPONENTID) VALUES ('unit', TRUE, ?)", product);
        // User 2 books one unit of the type from one day to two days ahead; the booking and item
        // ids come from the reply.
        JSONObject booking = call("POST", "/asset_bookings", new JSONObject().put("asset_booking", new JSONObject()
                .put("booked_by", new JSONObject().put("id", 2)).put("start_time", new JSONObject().put("value", System.currentTimeMillis() + DAY))
                .put("end_time", new JSONObject().put("value", System.currentTimeMillis() + 2 * DAY)).put("booking_items", new JSONArray()
                        .put(new JSONObject().put("product_type", new JSONObject().put("id", typeId)).put("count", 1)))).toString())
                .getJSONObject("asset_booking");
        long item = booking.getJSONArray("booking_items").getJSONObject(0).getLong("id");
        sql("INSERT INTO BookedAssets (BOOKINGID, ITEMID, ASSETID) VALUES (?, ?, ?)", booking.getLong("id"), item, asset);
        return item;
    }

    private static Object bookedAssets(long item) throws Exception {
        // Only rows with an asset count, so both a deleted row and one whose ASSETID was cleared
        // read as 0.
        return value("SELECT COUNT(*) FROM BookedAssets WHERE ITEMID = ? AND ASSETID IS NOT NULL", item);
    }

    @Test
    void addingAnAssetTypeMakesItsCITypeAndBookingFields() throws Exception {
        long asset = add("Tablet", "Asset");
        assertEquals(1L, tableCount(ciTable(asset)));
        assertEquals(1L, bookingFields(asset));
        long consumable = add("Toner", "Consumable");
        assertNull(ciTable(consumable));
        assertEquals(0L, bookingFields(consumable));
    }

    @Test
    void updatesFollowTheResourceTypeAndVisibility() throws Exception {
        long type = add("Headset", "Consumable");
        // Switching from Consumable to Asset creates the CI table and booking fields just as
        // adding an Asset type does.
        update(type, "{\"type\":{\"name\":\"Asset\"}}");
        assertEquals(1L, tableCount(ciTable(type)));
        assertEquals(1L, bookingFields(type));

        long item = bookOne(type, type);
        // Hiding the type clears the asset booked on its item.
        update(type, "{\"is_visible\":false}");
        assertEquals(0L, bookedAssets(item));
        // The hidden flag is set directly so that the next update's is_visible true has something
        // to undo; the same update renames the type, and the CIType name follows.
        sql("UPDATE ComponentType SET ISHIDDEN = TRUE WHERE COMPONENTTYPEID = ?", type);
        update(type, "{\"is_visible\":true,\"name\":\"Headset Pro\"}");
        assertEquals(false, value("SELECT ISHIDDEN FROM ComponentType WHERE COMPONENTTYPEID = ?", type));
        assertEquals("Headset Pro", value("SELECT CITYPENAME FROM CIType WHERE COMPONENTTYPEID = ?", type));

        // Renaming to "User" is refused with status code 4004 in the first message, and the stored
        // name stays unchanged.
        JSONObject clash = update(type, "{\"name\":\"User\"}");
        assertEquals(4004, clash.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
        assertEquals("Headset Pro", value("SELECT COMPONENTTYPENAME FROM ComponentType WHERE COMPONENTTYPEID = ?", type));

        // A fresh booking, since the asset of the earlier one was already cleared.
        item = bookOne(type, type);
        // Kept before the switch, because the CIType row that names the table is removed by it.
        Object table = ciTable(type);
        update(type, "{\"type\":{\"name\":\"Consumable\"}}");
        assertEquals(0L, bookedAssets(item));
        assertEquals(0L, bookingFields(type));
        assertEquals(0L, tableCount(table));
        assertNull(ciTable(type));
    }

    @Test
    void deleteCancelsBookingsAndDropsTheCITable() throws Exception {
        long type = add("Plotter", "Asset");
        Object table = ciTable(type);
        // The booked asset belongs to another Asset type, so the delete has to reach the booking
        // through the item rather than through the asset's type.
        long item = bookOne(type, add("Spare plotter", "Asset"));
        JSONObject reply = call("DELETE", "/product_types/" + type, null);
        // The whole reply is the failure message, so a refused delete shows its reason.
        assertEquals("success", reply.getJSONObject("response_status").getString("status"), reply.toString());
        assertEquals(0L, tableCount(table));
        assertEquals(0L, value("SELECT COUNT(*) FROM ComponentType WHERE COMPONENTTYPEID = ?", type));
        assertEquals(0L, bookedAssets(item));
    }
}
