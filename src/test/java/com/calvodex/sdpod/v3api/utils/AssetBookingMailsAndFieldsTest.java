package com.calvodex.sdpod.v3api.utils;

import static com.calvodex.servicedesk.testsupport.TestApp.api;
import static com.calvodex.servicedesk.testsupport.TestData.exec;
import static com.calvodex.servicedesk.testsupport.TestData.sql;
import static com.calvodex.servicedesk.testsupport.TestData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetLoanBean;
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
    private static final AssetBookingUtil ABU = AssetBookingUtil.getInstance();
    private static GreenMail smtp;

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        smtp = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
    }

    @AfterAll
    static void stop() {
        System.clearProperty("mail.smtp.port");
        smtp.stop();
    }

    @BeforeEach
    void context() {
        MDHThreadLocal.setUserId(1L);
        MDHThreadLocal.setHelpdeskId(1L);
    }

    /** The mail to the address, waited for. */
    private static MimeMessage mailTo(String address) throws Exception {
        for (int i = 0; i < 100; i++) {
            MimeMessage[] mails = smtp.getReceivedMessagesForDomain(address);
            if (mails.length > 0) {
                return mails[mails.length - 1];
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no mail to " + address);
    }

    /** A booking of the user through the API with one item of the type (criteria may be null), its asset booked (or a place without one). */
    private static JSONObject book(long user, long type, JSONObject criteria, Long asset) throws Exception {
        long start = System.currentTimeMillis() + 5 * HOUR;
        JSONObject booking = api("POST", "/asset_bookings", "administrator", new JSONObject().put("asset_booking", new JSONObject()
                .put("booked_by", new JSONObject().put("id", user)).put("site", new JSONObject().put("id", 1))
                .put("start_time", new JSONObject().put("value", start)).put("end_time", new JSONObject().put("value", start + HOUR))
                .put("booking_items", new JSONArray().put(new JSONObject().put("product_type", new JSONObject().put("id", type))
                        .put("criteria", criteria)))).toString()).getJSONObject("asset_booking");
        api("POST", "/booking_items/" + booking.getJSONArray("booking_items").getJSONObject(0).getLong("id") + "/booked_assets", "administrator",
                new JSONObject().put("booked_asset", new JSONObject().put("asset", asset == null ? null : new JSONObject().put("id", asset))
                        .put("booking", new JSONObject().put("id", booking.getLong("id")))).toString());
        return booking;
    }

    private static long workstationType() throws Exception {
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
        long udf = sql("INSERT INTO UDFDefinition (TABLENAME, COLUMNNAME, DISPLAYNAME, DISPLAYTYPE) VALUES ('Resource_Fields', 'UDF_CHAR9', 'Case', 'Pick List')");
        long type = api("POST", "/product_types", "administrator", "{\"product_type\":{\"name\":\"Slate\",\"type\":{\"name\":\"Asset\"}}}")
                .getJSONObject("product_type").getLong("id");
        assertEquals("product.name true, udf_fields.udf_pick_" + udf + " false", names(ABU.getFields(type, true)));
        exec("UPDATE UDFDefinition SET DISPLAYTYPE = 'Single Line' WHERE UDFID = ?", udf);
        ABU.addBookingFields(type);
        assertEquals("product.name true", names(ABU.getFields(type, true)));
        api("PUT", "/product_types/" + type, "administrator", "{\"product_type\":{\"type\":{\"name\":\"Consumable\"}}}");
        assertEquals(0, ABU.getFields(type, true).length());

        ABU.addBookingFields(workstationType());
        assertTrue(names(ABU.getFields(workstationType(), true))
                .startsWith("product.name true, processors.manufacturer true, operating_system.os true, memory.physical_memory true"));
    }

    private static String names(JSONArray fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length(); i++) {
            JSONObject f = fields.getJSONObject(i);
            sb.append(i == 0 ? "" : ", ").append(f.getString("group_name")).append('.').append(f.getString("field_name")).append(' ').append(f.getBoolean("is_enabled"));
        }
        return sb.toString();
    }

    @Test
    void valuesOfTheBookingFieldsOfFreeAssetsPagedSearchedAndNarrowedByUDFCriteria() throws Exception {
        exec("ALTER TABLE Workstation_Fields ADD COLUMN UDF_CHAR8 VARCHAR(250)");
        TableDefinition.clearCache();
        long dock = sql("INSERT INTO UDFDefinition (TABLENAME, COLUMNNAME, DISPLAYNAME, DISPLAYTYPE) VALUES ('Workstation_Fields', 'UDF_CHAR8', 'Dock', 'Pick List')");
        long[] ws = new long[3];
        for (int i = 0; i < 3; i++) {
            ws[i] = sql("INSERT INTO Resources (RESOURCENAME, ISLOANABLE) VALUES (?, TRUE)", "WS-LOAN-" + i);
            sql("INSERT INTO ResourceLocation (RESOURCEID, SITEID) VALUES (?, 1)", ws[i]);
            sql("INSERT INTO SystemInfo (WORKSTATIONID) VALUES (?)", ws[i]);
            sql("INSERT INTO MemoryInfo (WORKSTATIONID, TOTALMEMORY) VALUES (?, ?)", ws[i], (i + 1) * 8L << 30);
            sql("INSERT INTO OsInfo (WORKSTATIONID, OSNAME) VALUES (?, ?)", ws[i], i == 0 ? "Linux" : "Windows 1" + i);
            sql("INSERT INTO Workstation_Fields (WORKSTATIONID, UDF_CHAR8) VALUES (?, ?)", ws[i], i == 2 ? "USB-C" : "none");
        }
        long type = workstationType();
        ABU.addBookingFields(type);
        Entity entity = Entity.getByName("booking_field");
        JSONObject input = new JSONObject().put("product_type", new JSONObject().put("id", type)).put("list_info", new JSONObject());
        JSONArray all = values(new APIRequest(entity, EntityOperation.GET, null, 1L, new InputData(entity, input)));
        assertEquals("[\"8 GB\",\"16 GB\",\"24 GB\"]", displayValues(all.getJSONObject(3)));
        assertEquals("[\"Linux\",\"Windows 11\",\"Windows 12\"]", displayValues(all.getJSONObject(2)));

        long os = all.getJSONObject(2).getLong("id");
        JSONObject page = new JSONObject().put("row_count", 1).put("start_index", 1).put("search_fields", new JSONObject().put("os", "win"));
        APIRequest one = new APIRequest(entity, EntityOperation.GET, os, 1L, new InputData(entity, new JSONObject().put("list_info", page)));
        one.convenienceOperationName = "get_values";
        JSONObject result = ABU.getBookingFieldValues(one).getResultJSON(EntityOperation.GET);
        assertEquals("Windows 11", result.getJSONArray("get_values").getJSONObject(0).getString("value"));
        assertEquals(2, result.getJSONObject("list_info").getInt("total_count"));
        assertTrue(result.getJSONObject("list_info").getBoolean("has_more_rows"));

        long start = System.currentTimeMillis() + 100 * HOUR;
        JSONObject usbC = criteria("workstation_udf_fields.udf_pick_" + dock, "USB-C");
        input.put("start_time", new JSONObject().put("value", start)).put("end_time", new JSONObject().put("value", start + HOUR)).put("criteria", usbC);
        JSONArray narrowed = values(new APIRequest(entity, EntityOperation.GET, null, 1L, new InputData(entity, input)));
        assertEquals("[\"24 GB\"]", displayValues(narrowed.getJSONObject(3)));
        assertEquals("[" + ws[2] + "]", ABU.getLoanableAssets(1L, start, start + HOUR, type, usbC, 10).toString());
    }

    private static JSONArray values(APIRequest request) throws Exception {
        request.convenienceOperationName = "get_values";
        return ABU.getBookingFieldValues(request).getResultJSON(EntityOperation.GET).getJSONArray("get_values");
    }

    private static String displayValues(JSONObject field) {
        JSONArray shown = new JSONArray();
        field.getJSONArray("values").forEach(v -> shown.put(((JSONObject) v).getString("display_value")));
        return shown.toString();
    }

    @Test
    void criteriaReadAsLabelsAndValues() throws Exception {
        long workstation = workstationType();
        JSONObject os = criteria("operating_system.os", "Linux").put("children", new JSONArray().put(criteria("processors.manufacturer", "Intel")));
        assertEquals("Operating System is Linux\nProcessor Manufacturer is Intel", ABU.convertCriteriaToString(workstation, os));
        JSONObject memory = new JSONObject().put("field", "memory.physical_memory").put("condition", "between")
                .put("values", new JSONArray().put(16L << 30).put(17L << 30)).put("children", new JSONArray().put(criteria("operating_system.os", "Linux")));
        JSONObject named = ABU.getCriteriaWithName(workstation, memory);
        assertEquals("16 GB", named.getString("display_value"));
        assertEquals("Operating System", named.getJSONArray("children").getJSONObject(0).getString("display_name"));
    }

    @Test
    void readyForPickupMailsTheBookingUserTheItemsTable() throws Exception {
        long user = TestData.user("pickup", "ACTIVE");
        JSONObject booking = book(user, projectorType(), criteria("product.name", "Projector X1"), projector("PRJ-001"));
        long item = booking.getJSONArray("booking_items").getJSONObject(0).getLong("id");
        Entity entity = Entity.getByName("booking_item");
        APIRequest request = new APIRequest(entity, EntityOperation.UPDATE, item, 1L, new InputData(entity, null));
        APIContext.setAPIrequest(request);
        try {
            ABU.markAsReadyForPickUp(request);
        } finally {
            APIContext.removeAPIRequest();
        }
        MimeMessage mail = mailTo("pickup@example.org");
        assertEquals("Booking " + booking.getLong("id") + ": ready for pickup", mail.getSubject());
        String body = GreenMailUtil.getBody(mail);
        assertTrue(body.startsWith("Dear Jane,<br>the assets of your booking " + booking.getLong("id")), body);
        assertTrue(body.contains(">Product Type</span>") && body.contains(">Projector<br></td>") && body.contains(">Product is Projector X1<br></td>")
                && body.contains(">1<br></td></tr>"), body);
    }

    @Test
    void reminderMailsTheBookingTechniciansOfTheSiteOfABookingWithoutAssets() throws Exception {
        long tech = TestData.user("booktech", "ACTIVE", "BookingTechnician");
        exec("UPDATE SDUser SET DEPTID = 1 WHERE USERID = ?", tech);
        JSONObject booking = book(2L, projectorType(), null, null);
        ABU.sendBookingReminderNotification("Booking_Allocation_Reminder");
        MimeMessage mail = mailTo("booktech@example.org");
        assertEquals("Booking " + booking.getLong("id") + " by guest needs assets", mail.getSubject());
        assertTrue(GreenMailUtil.getBody(mail).contains(">Projector<br></td><td style=\"vertical-align: center;text-align:left;width:15%\">-<br></td>"));
        assertTrue(smtp.getReceivedMessagesForDomain("administrator@localhost").length > 0);
    }

    @Test
    void aLoanFromABookingTakesOnlyItsFreeUnloanedAssets() throws Exception {
        long asset = projector("PRJ-002");
        long bookingId = book(1L, projectorType(), null, asset).getLong("id");
        ABU.handleBookingValidations(bookingId, loan(asset));
        SDPAPIException other = assertThrows(SDPAPIException.class, () -> ABU.handleBookingValidations(bookingId, loan(projector("PRJ-003"))));
        assertEquals("booking.loan.add.failure", other.getMessage());
        exec("INSERT INTO ResourceOwner (RESOURCEID, RESOURCEOWNERID) VALUES (?, 2)", asset);
        try {
            SDPAPIException owned = assertThrows(SDPAPIException.class, () -> ABU.handleBookingValidations(bookingId, loan(asset)));
            assertEquals("booked.asset.not.returned", owned.getMessage());
        } finally {
            exec("DELETE FROM ResourceOwner WHERE RESOURCEID = ?", asset);
        }
    }

    private static AssetLoanBean loan(long asset) {
        AssetLoanBean bean = new AssetLoanBean();
        bean.put("loaned_assets", new JSONArray().put(new JSONObject().put("asset", new JSONObject().put("id", asset))));
        return bean;
    }
}
