/*
 * Calls AssetBookingUtil directly and through the REST API to check booking fields and their
 * values, criteria text, loans from bookings, and the mails sent for bookings. A GreenMail SMTP
 * server on a free local port collects the mails; its port goes in the mail.smtp.port system
 * property, and mailTo polls it for a subject. Before each test, MDHThreadLocal is set to user 1
 * and helpdesk 1, so the direct util calls run as that user in that helpdesk. Seeded data such as
 * the Projector type and the PRJ-00x assets is looked up by name, and bookings made in one test
 * stay in the shared database.
 */
package com.calvodex.sdpod.v3api.utils;

import static com.calvodex.servicedesk.testsupport.TestApp.api;
import static com.calvodex.servicedesk.testsupport.TestData.exec;
import static com.calvodex.servicedesk.testsupport.TestData.sql;
import static com.calvodex.servicedesk.testsupport.TestData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.testsupport.TestApp;
import com.calvodex.servicedesk.testsupport.TestData;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AssetBookingMailsAndFieldsTest {

    private static final long HOUR = 3600000L;
    /**
     * One instance shared by every test.
     */
    private static final AssetBookingUtil ABU = AssetBookingUtil.getInstance();
    private static GreenMail smtp;

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        // Port 0 lets the system choose a free port; the real port is read after start.
        smtp = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
    }

    @AfterAll
    static void stop() {
        // The property is cleared before the server stops, so later code does not send to a closed
        // port.
        System.clearProperty("mail.smtp.port");
        smtp.stop();
    }

    @BeforeEach
    void context() {
        MDHThreadLocal.setUserId(1L);
        MDHThreadLocal.setHelpdeskId(1L);
    }

    /** The mail of the subject to the address, waited for. */
    private static MimeMessage mailTo(String address, String subject) throws Exception {
        // Up to 100 polls 100 ms apart, about ten seconds, since the mail can arrive after the
        // call returns; subjects must match exactly.
        for (int i = 0; i < 100; i++) {
            for (MimeMessage mail : smtp.getReceivedMessagesForDomain(address)) {
                if (subject.equals(mail.getSubject())) {
                    return mail;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no mail " + subject + " to " + address);
    }

    /** A booking of the user through the API with one item of the type (criteria may be null), its asset booked (or a place without one). */
    private static JSONObject book(long user, long type, JSONObject criteria, Long asset) throws Exception {
        // The booking starts five hours ahead and lasts one hour.
        long start = System.currentTimeMillis() + 5 * HOUR;
        JSONObject booking = api("POST", "/asset_bookings", "administrator", new JSONObject().put("asset_booking", new JSONObject()
                .put("booked_by", new JSONObject().put("id", user)).put("site", new JSONObject().put("id", 1))
                .put("start_time", new JSONObject().put("value", start)).put("end_time", new JSONObject().put("value", start + HOUR))
                .put("booking_items", new JSONArray().put(new JSONObject().put("product_type", new JSONObject().put("id", type))
                        .put("criteria", criteria)))).toString()).getJSONObject("asset_booking");
        // org.json drops a key put with a null value, so a null asset or criteria leaves that key
        // out; without an asset the item keeps a place that still needs one.
        api("POST", "/booking_items/" + booking.getJSONArray("booking_items").getJSONObject(0).getLong("id") + "/booked_assets", "administrator",
                new JSONObject().put("booked_asset", new JSONObject().put("asset", asset == null ? null : new JSONObject().put("id", asset))
                        .put("booking", new JSONObject().put("id", booking.getLong("id")))).toString());
        return booking;
    }

    private static long workstationType() throws Exception {
        // Workstation is found by internal name, Projector by display name.
        return (Long) value("SELECT COMPONENTTYPEID FROM ComponentType WHERE INTERNALNAME = 'Workstation'");
    }

    private static long projectorType() throws Exception {
        return (Long) value("SELECT COMPONENTTYPEID FROM ComponentType WHERE COMPONENTTYPENAME = 'Projector'");
    }

    private static long projector(String name) throws Exception {
        return (Long) value("SELECT RESOURCEID FROM Resources WHERE RESOURCENAME = ?", name);
    }

    private static JSONObject criteria(String field, Object value) {
        return new JSONObject().put("field", field).put("condition", "is").put("value", value);
    }

    @Test
    void bookingFieldsAreTheDefaultsEnabledAndPickListsDisabledUntilDeleted() throws Exception {
        // A pick-list UDF on Resource_Fields: a new Asset type gets product.name enabled and the
        // pick list, named udf_pick_<udf id>, disabled.
        long udf = sql("INSERT INTO UDFDefinition (TABLENAME, COLUMNNAME, DISPLAYNAME, DISPLAYTYPE) VALUES ('Resource_Fields', 'UDF_CHAR9', 'Case', 'Pick List')");
        long type = api("POST", "/product_types", "administrator", "{\"product_type\":{\"name\":\"Slate\",\"type\":{\"name\":\"Asset\"}}}")
                .getJSONObject("product_type").getLong("id");
        assertEquals("product.name true, udf_fields.udf_pick_" + udf + " false", names(ABU.getFields(type, true)));
        // Once the UDF is no longer a pick list, addBookingFields drops its field and only
        // product.name remains.
        exec("UPDATE UDFDefinition SET DISPLAYTYPE = 'Single Line' WHERE UDFID = ?", udf);
        ABU.addBookingFields(type);
        assertEquals("product.name true", names(ABU.getFields(type, true)));
        // Switching the type to Consumable leaves it without any booking fields.
        api("PUT", "/product_types/" + type, "administrator", "{\"product_type\":{\"type\":{\"name\":\"Consumable\"}}}");
        assertEquals(0, ABU.getFields(type, true).length());

        // Workstation's defaults begin with these four fields in this order, which the value test
        // relies on.
        ABU.addBookingFields(workstationType());
        assertTrue(names(ABU.getFields(workstationType(), true))
                .startsWith("product.name true, processors.manufacturer true, operating_system.os true, memory.physical_memory true"));
    }

    private static String names(JSONArray fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length(); i++) {
            JSONObject f = fields.getJSONObject(i);
            // Yields e.g. "product.name true, udf_fields.udf_pick_7 false".
            sb.append(i == 0 ? "" : ", ").append(f.getString("group_name")).append('.').append(f.getString("field_name")).append(' ').append(f.getBoolean("is_enabled"));
        }
        return sb.toString();
    }

    @Test
    void valuesOfTheBookingFieldsOfFreeAssetsPagedSearchedAndNarrowedByUDFCriteria() throws Exception {
        // Adds a column for the Dock UDF; the cache is cleared so the table metadata sees it.
        exec("ALTER TABLE Workstation_Fields ADD COLUMN UDF_CHAR8 VARCHAR(250)");
        TableDefinition.clearCache();
        long dock = sql("INSERT INTO UDFDefinition (TABLENAME, COLUMNNAME, DISPLAYNAME, DISPLAYTYPE) VALUES ('Workstation_Fields', 'UDF_CHAR8', 'Dock', 'Pick List')");
        long[] ws = new long[3];
        for (int i = 0; i < 3; i++) {
            ws[i] = sql("INSERT INTO Resources (RESOURCENAME, ISLOANABLE) VALUES (?, TRUE)", "WS-LOAN-" + i);
            sql("INSERT INTO ResourceLocation (RESOURCEID, SITEID) VALUES (?, 1)", ws[i]);
            sql("INSERT INTO SystemInfo (WORKSTATIONID) VALUES (?)", ws[i]);
            // * binds tighter than <<, so ((i + 1) × 8) << 30 gives 8, 16 and 24 GiB, shown as "8
            // GB", "16 GB" and "24 GB".
            sql("INSERT INTO MemoryInfo (WORKSTATIONID, TOTALMEMORY) VALUES (?, ?)", ws[i], (i + 1) * 8L << 30);
            sql("INSERT INTO OsInfo (WORKSTATIONID, OSNAME) VALUES (?, ?)", ws[i], i == 0 ? "Linux" : "Windows 1" + i);
            // Only WS-LOAN-2 has the USB-C dock, which the criteria below select.
            sql("INSERT INTO Workstation_Fields (WORKSTATIONID, UDF_CHAR8) VALUES (?, ?)", ws[i], i == 2 ? "USB-C" : "none");
        }
        long type = workstationType();
        ABU.addBookingFields(type);
        Entity entity = Entity.getByName("booking_field");
        JSONObject input = new JSONObject().put("product_type", new JSONObject().put("id", type)).put("list_info", new JSONObject());
        // Index 3 is memory and index 2 the OS field, following the default order checked in the
        // fields test.
        JSONArray all = values(new APIRequest(entity, EntityOperation.GET, null, 1L, new InputData(entity, input)));
        assertEquals("[\"8 GB\",\"16 GB\",\"24 GB\"]", displayValues(all.getJSONObject(3)));
        assertEquals("[\"Linux\",\"Windows 11\",\"Windows 12\"]", displayValues(all.getJSONObject(2)));

        // With the OS field's id, one field's values are fetched: one row from index 1, searching
        // "win".
        long os = all.getJSONObject(2).getLong("id");
        JSONObject page = new JSONObject().put("row_count", 1).put("start_index", 1).put("search_fields", new JSONObject().put("os", "win"));
        APIRequest one = new APIRequest(entity, EntityOperation.GET, os, 1L, new InputData(entity, new JSONObject().put("list_info", page)));
        one.convenienceOperationName = "get_values";
        JSONObject result = ABU.getBookingFieldValues(one).getResultJSON(EntityOperation.GET);
        assertEquals("Windows 11", result.getJSONArray("get_values").getJSONObject(0).getString("value"));
        // "win" matches Windows 11 and Windows 12, so the total is 2 and, at one row per page,
        // more rows remain.
        assertEquals(2, result.getJSONObject("list_info").getInt("total_count"));
        assertTrue(result.getJSONObject("list_info").getBoolean("has_more_rows"));

        // A window 100 hours ahead, far from the bookings made five hours ahead in the other
        // tests.
        long start = System.currentTimeMillis() + 100 * HOUR;
        // The Dock UDF is addressed as workstation_udf_fields.udf_pick_<udf id>.
        JSONObject usbC = criteria("workstation_udf_fields.udf_pick_" + dock, "USB-C");
        input.put("start_time", new JSONObject().put("value", start)).put("end_time", new JSONObject().put("value", start + HOUR)).put("criteria", usbC);
        JSONArray narrowed = values(new APIRequest(entity, EntityOperation.GET, null, 1L, new InputData(entity, input)));
        // Only WS-LOAN-2 (24 GB) meets the criteria, and getLoanableAssets returns its id alone
        // for the same window, with a limit of 10.
        assertEquals("[\"24 GB\"]", displayValues(narrowed.getJSONObject(3)));
        assertEquals("[" + ws[2] + "]", ABU.getLoanableAssets(1L, start, start + HOUR, type, usbC, 10).toString());
    }

    private static JSONArray values(APIRequest request) throws Exception {
        // get_values is set as the operation before the values are read, as the paged call above
        // also does.
        request.convenienceOperationName = "get_values";
        return ABU.getBookingFieldValues(request).getResultJSON(EntityOperation.GET).getJSONArray("get_values");
    }

    private static String displayValues(JSONObject field) {
        JSONArray shown = new JSONArray();
        // Collects each value's display_value into a JSON array so a field compares as one string.
        field.getJSONArray("values").forEach(v -> shown.put(((JSONObject) v).getString("display_value")));
        return shown.toString();
    }

    @Test
    void criteriaReadAsLabelsAndValues() throws Exception {
        long workstation = workstationType();
        // A child criterion becomes another line, joined with a newline.
        JSONObject os = criteria("operating_system.os", "Linux").put("children", new JSONArray().put(criteria("processors.manufacturer", "Intel")));
        assertEquals("Operating System is Linux\nProcessor Manufacturer is Intel", ABU.convertCriteriaToString(workstation, os));
        // A between condition with two byte bounds, 16 GiB and 17 GiB; its display_value comes
        // back as "16 GB" and its child gets a display_name.
        JSONObject memory = new JSONObject().put("field", "memory.physical_memory").put("condition", "between")
                .put("values", new JSONArray().put(16L << 30).put(17L << 30)).put("children", new JSONArray().put(criteria("operating_system.os", "Linux")));
        JSONObject named = ABU.getCriteriaWithName(workstation, memory);
        assertEquals("16 GB", named.getString("display_value"));
        assertEquals("Operating System", named.getJSONArray("children").getJSONObject(0).getString("display_name"));
        // For dock.type the label is the display_value placed on the criteria, giving "Dock is
        // USB-C".
        assertEquals("Dock is USB-C", ABU.convertCriteriaToString(workstation, criteria("dock.type", "USB-C").put("display_value", "Dock")));
    }

    @Test
    void readyForPickupMailsTheBookingUserTheItemsTable() throws Exception {
        long user = TestData.user("pickup", "ACTIVE");
        exec("UPDATE SDUser SET DEPTID = 1 WHERE USERID = ?", user);
        // Markup in the display name must come out escaped in the mail body.
        exec("UPDATE AaaUser SET DISPLAY_NAME = 'Jane <i>Doe</i>' WHERE USER_ID = ?", user);
        JSONObject booking = book(user, projectorType(), criteria("product.name", "Projector X1"), projector("PRJ-001"));
        long item = booking.getJSONArray("booking_items").getJSONObject(0).getLong("id");
        Entity entity = Entity.getByName("booking_item");
        // The request is also registered in APIContext for the call and removed in finally.
        APIRequest request = new APIRequest(entity, EntityOperation.UPDATE, item, 1L, new InputData(entity, null));
        APIContext.setAPIrequest(request);
        // The template greeting is switched from $FirstName to $User for this test and switched
        // back in finally, so the mail shows the display name.
        String pickup = "UPDATE NotificationContent SET CONTENT = REPLACE(CONTENT, ?, ?) WHERE NOTIFICATIONTYPE = 'Notify_Ready_For_Pickup_Asset'";
        exec(pickup, "Dear $FirstName", "Dear $User");
        try {
            ABU.markAsReadyForPickUp(request);
        } finally {
            APIContext.removeAPIRequest();
            exec(pickup, "Dear $User", "Dear $FirstName");
        }
        MimeMessage mail = mailTo("pickup@example.org", "Booking " + booking.getLong("id") + ": ready for pickup");
        String body = GreenMailUtil.getBody(mail);
        // The body is the failure message, to show what was sent.
        assertTrue(body.startsWith("Dear Jane &lt;i&gt;Doe&lt;/i&gt;,<br>the assets of your booking " + booking.getLong("id")), body);
        // The items table holds a Product Type header, the type, the criteria text "Product is
        // Projector X1" and the count 1.
        assertTrue(body.contains(">Product Type</span>") && body.contains(">Projector<br></td>") && body.contains(">Product is Projector X1<br></td>")
                && body.contains(">1<br></td></tr>"), body);
    }

    @Test
    void reminderMailsTheBookingTechniciansOfTheSiteOfABookingWithoutAssets() throws Exception {
        // A BookingTechnician of department 1 receives the reminder for bookings that still need
        // assets.
        long tech = TestData.user("booktech", "ACTIVE", "BookingTechnician");
        exec("UPDATE SDUser SET DEPTID = 1 WHERE USERID = ?", tech);
        // No asset is attached, so the item's asset column in the reminder reads "-".
        JSONObject booking = book(2L, projectorType(), null, null);
        ABU.sendBookingReminderNotification("Booking_Allocation_Reminder");
        MimeMessage mail = mailTo("booktech@example.org", "Booking " + booking.getLong("id") + " by guest needs assets");
        assertTrue(GreenMailUtil.getBody(mail).contains(">Projector<br></td><td style=\"vertical-align: center;text-align:left;width:15%\">-<br></td>"));
        // The administrator's address receives a mail as well.
        assertTrue(smtp.getReceivedMessagesForDomain("administrator@localhost").length > 0);
    }

    @Test
    void newRescheduledAndCanceledBookingsAreMailedToTheirUser() throws Exception {
        long user = TestData.user("booker", "ACTIVE");
        exec("UPDATE SDUser SET DEPTID = 1 WHERE USERID = ?", user);
        JSONObject booking = book(user, projectorType(), null, projector("PRJ-003"));
        String subject = "Booking " + booking.getLong("id") + ": ";
        // Each mail is awaited by subject before the next step: booked, rescheduled, then
        // canceled.
        mailTo("booker@example.org", subject + "booked");
        long start = booking.getJSONObject("start_time").getLong("value");
        // The reschedule keeps the start and halves the length to 30 minutes.
        api("PUT", "/asset_bookings/" + booking.getLong("id") + "/_reschedule", "administrator", new JSONObject().put("asset_booking", new JSONObject()
                .put("start_time", new JSONObject().put("value", start)).put("end_time", new JSONObject().put("value", start + HOUR / 2))).toString());
        mailTo("booker@example.org", subject + "rescheduled");
        api("PUT", "/booking_items/" + booking.getJSONArray("booking_items").getJSONObject(0).getLong("id") + "/_cancel", "administrator", null);
        assertTrue(GreenMailUtil.getBody(mailTo("booker@example.org", subject + "canceled")).contains(">Projector<br></td>"));
    }

    @Test
    void aLoanFromABookingTakesOnlyItsUnloanedAssetsNotLeasedAndMarksThemLoaned() throws Exception {
        long asset = projector("PRJ-002");
        JSONObject booking = book(1L, projectorType(), null, asset);
        // PRJ-003 is not booked in this booking, so the loan is refused.
        assertEquals("The assets are not booked in this booking, or are loaned already.", message(loan(booking, projector("PRJ-003"))));
        // A lease row makes the asset count as not returned; it is deleted in finally so the next
        // loan can go through.
        exec("INSERT INTO ResourceLease (RESOURCEID) VALUES (?)", asset);
        try {
            assertEquals("These assets are not returned yet: PRJ-002", message(loan(booking, asset)));
        } finally {
            exec("DELETE FROM ResourceLease WHERE RESOURCEID = ?", asset);
        }
        // With the lease gone the loan succeeds; the item then reads Loaned with one loaned asset,
        // the asset is no longer loanable in the window, and a second loan is refused.
        assertEquals(asset, loan(booking, asset).getJSONArray("asset_loans").getJSONObject(0).getJSONObject("asset").getLong("id"));
        JSONObject item = api("GET", "/booking_items/" + booking.getJSONArray("booking_items").getJSONObject(0).getLong("id"), "administrator", null)
                .getJSONObject("booking_item");
        assertEquals("Loaned", item.getJSONObject("status").getString("internal_name"));
        assertEquals(1, item.getInt("loaned_count"));
        long start = booking.getJSONObject("start_time").getLong("value");
        assertFalse(ABU.getLoanableAssets(1L, start, start + HOUR, projectorType(), null, 10).toList().contains(asset));
        assertEquals("The assets are not booked in this booking, or are loaned already.", message(loan(booking, asset)));
    }

    /** A loan of the asset through the API, from the booking for its time. */
    private static JSONObject loan(JSONObject booking, long asset) throws Exception {
        // The loan uses the same start and end time as the booking.
        return api("POST", "/asset_loans", "administrator", new JSONObject().put("asset_loan", new JSONObject()
                .put("loaned_assets", new JSONArray().put(new JSONObject().put("asset", new JSONObject().put("id", asset))))
                .put("start_time", booking.get("start_time")).put("end_time", booking.get("end_time"))
                .put("booking", new JSONObject().put("id", booking.getLong("id")))).toString());
    }

    private static String message(JSONObject reply) {
        // The first message of response_status, where refusals give their reason.
        return reply.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message");
    }
}
