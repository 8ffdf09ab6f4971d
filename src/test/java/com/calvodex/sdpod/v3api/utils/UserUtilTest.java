/*
 * Checks that adding and updating users over the REST API, deleting them, and moving them between
 * help desks carry through to the tables tied to a user. Those tables hold index queue entries,
 * integration actions, login and two-factor rows, integration keys, additional fields and asset
 * bookings. Each test creates users with addUser and a booking with book, then reads the effects
 * back over SQL with count and value. TestApp.start must run first, and all tests share one
 * database.
 */
package com.calvodex.sdpod.v3api.utils;

import static com.calvodex.servicedesk.testsupport.TestApp.api;
import static com.calvodex.servicedesk.testsupport.TestData.sql;
import static com.calvodex.servicedesk.testsupport.TestData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.testsupport.TestApp;
import com.calvodex.servicedesk.utils.UserImportUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UserUtilTest {

    /**
     * Bookings start 300 hours ahead, so they are still open when the user changes under test
     * empty them.
     */
    private static final long T = System.currentTimeMillis() + 300 * 3600000L;

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    private static long addUser(String login, String extra) throws Exception {
        // extra is spliced into the JSON as is, so it must be empty or begin with a comma.
        return api("POST", "/users", "administrator", "{\"user\":{\"name\":\"" + login + "\",\"login_name\":\"" + login + "\"" + extra + "}}")
                .getJSONObject("user").getLong("id");
    }

    /** A booking of the user of one projector; its item. */
    private static long book(long user) throws Exception {
        // The product type is given by name, not id, and count 1 books one asset of it; tests
        // later read this count back as 0.
        return api("POST", "/asset_bookings", "administrator", "{\"asset_booking\":{\"booked_by\":{\"id\":" + user + "},\"start_time\":{\"value\":" + T
                + "},\"end_time\":{\"value\":" + (T + 3600000) + "},\"booking_items\":[{\"product_type\":{\"name\":\"Projector\"},\"count\":1}]}}")
                .getJSONObject("asset_booking").getJSONArray("booking_items").getJSONObject(0).getLong("id");
    }

    private static Object count(String sql, Object... params) throws Exception {
        // The argument is the table plus its WHERE part, appended to SELECT COUNT(*) FROM.
        return value("SELECT COUNT(*) FROM " + sql, params);
    }

    @Test
    void addUpdateAndDeleteHandTheUserOn() throws Exception {
        long site = sql("INSERT INTO SiteDefinition (SITENAME) VALUES ('Annex')");
        long dept = sql("INSERT INTO DepartmentDefinition (DEPTNAME, SITEID) VALUES ('Annex Desk', ?)", site);
        sql("INSERT INTO DomainInfo (DOMAINNAME) VALUES ('LAB')");
        // Created with role 3, department 1 and telephony on, so the update below has a role,
        // department and SIP user to change.
        long u = addUser("lena", ",\"email_id\":\"lena@lab\",\"department\":{\"id\":1},\"associated_roles\":[{\"id\":3}],"
                + "\"enable_telephony\":true,\"sip_user\":\"sip:lena\"");
        // Adding the user queues two index inserts and one create integration action for it.
        assertEquals(2L, count("LuceneIndexQueue WHERE PRIMARY_KEY_ID = ? AND OPERATION = 'insert'", u));
        assertEquals(1L, count("IntegrationActions WHERE ENTITYID = ? AND ACTION = 'create'", u));
        // The role is granted through the login, account and authorized-role rows for help desk 1.
        assertEquals(1L, count("HelpDeskUsers h JOIN AaaLogin l ON l.USER_ID = h.USERID JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID "
                + "JOIN SDAuthorizedRole r ON r.ACCOUNT_ID = a.ACCOUNT_ID WHERE h.USERID = ? AND h.HELPDESKID = 1 AND r.SDROLEID = 3", u));
        String technician = "{\"list_info\":{\"search_criteria\":{\"field\":\"id\",\"condition\":\"is\",\"value\":" + u + "}}}";
        assertEquals(1, api("GET", "/technicians", "administrator", technician).getJSONArray("technicians").length());
        // Rows the update and delete must carry along; the enrollment copies login and email.
        sql("INSERT INTO TFAEnrollment (USERID, LOGINNAME, EMAILID) VALUES (?, 'lena', 'lena@lab')", u);
        sql("INSERT INTO IntegrationKey (NAME, TECHNICIANID, HELPDESKID) VALUES ('lena key', ?, 1)", u);
        long item = book(u);

        JSONObject user = api("PUT", "/users/" + u, "administrator", "{\"user\":{\"login_name\":\"lena.m\",\"email_id\":\"lena.m@lab\",\"domain\":{\"name\":\"LAB\"},"
                + "\"department\":{\"id\":" + dept + "},\"enable_telephony\":false,\"associated_roles\":[{\"id\":4}]}}").getJSONObject("user");
        assertEquals("ViewRequester", user.getJSONArray("associated_roles").getJSONObject(0).getString("name"));
        // The enrollment follows the new login, domain and email.
        assertEquals("lena.m|LAB|lena.m@lab", value("SELECT LOGINNAME || '|' || DOMAINNAME || '|' || EMAILID FROM TFAEnrollment WHERE USERID = ?", u));
        assertEquals("LAB", value("SELECT DOMAINNAME FROM AaaLogin WHERE USER_ID = ?", u));
        // Turning telephony off records a deregister action carrying the old SIP user.
        assertEquals("sip:lena", value("SELECT DETAILS FROM IntegrationActions WHERE ACTION = 'deregister_extension'"));
        // The integration key passes from this user to user 1.
        assertEquals(1L, value("SELECT TECHNICIANID FROM IntegrationKey WHERE NAME = 'lena key'"));
        // The update empties the user's booking item to a count of 0.
        assertEquals(0, api("GET", "/booking_items/" + item, "administrator", null).getJSONObject("booking_item").getInt("count"));
        // With role 4 the user no longer lists as a technician.
        assertEquals(0, api("GET", "/technicians", "administrator", technician).getJSONArray("technicians").length());

        item = book(u);
        // Linked rows that the delete must remove.
        sql("INSERT INTO O365Users (USERID, O365USERID) VALUES (?, 'lena@o365')", u);
        sql("INSERT INTO ContactCollection (OWNERID, EMAILID) VALUES (?, 'x@lab')", u);
        sql("INSERT INTO ApprovalClarification (APPROVERID, DESCRIPTION) VALUES (?, 'why?')", u);
        assertEquals(2000, api("DELETE", "/users/" + u, "administrator", null).getJSONObject("response_status").getInt("status_code"));
        assertEquals(4000, api("GET", "/users/" + u, "administrator", null).getJSONObject("response_status").getInt("status_code"));
        assertEquals(0L, count("AaaLogin WHERE USER_ID = ?", u));
        assertEquals(0L, count("TFAEnrollment WHERE USERID = ?", u));
        assertEquals(0L, (long) count("O365Users WHERE USERID = ?", u) + (long) count("ContactCollection WHERE OWNERID = ?", u)
                + (long) count("ApprovalClarification WHERE APPROVERID = ?", u));
        assertEquals(1L, count("LuceneIndexQueue WHERE PRIMARY_KEY_ID = ? AND OPERATION = 'delete'", u));
        // The delete logs two user_delete actions, alongside the one index delete above.
        assertEquals(2L, count("IntegrationActions WHERE ENTITYID = ? AND ACTION = 'user_delete'", u));
        assertEquals(0, api("GET", "/booking_items/" + item, "administrator", null).getJSONObject("booking_item").getInt("count"));
    }

    @Test
    void joiningAndLeavingAHelpDeskIndexesTheUserAndLeavingCancelsBookings() throws Exception {
        long desk = api("POST", "/helpdesks", "administrator", "{\"helpdesk\":{\"name\":\"Facilities\"}}").getJSONObject("helpdesk").getLong("id");
        long u = addUser("moe", "");
        sql("INSERT INTO IntegrationKey (NAME, TECHNICIANID, HELPDESKID) VALUES ('moe key 1', ?, 1)", u);
        sql("INSERT INTO IntegrationKey (NAME, TECHNICIANID, HELPDESKID) VALUES ('moe key 2', ?, ?)", u, desk);
        // Joining a second help desk queues an index entry for that desk and adds a HelpDeskUsers
        // row per desk.
        api("PUT", "/users/" + u, "administrator", "{\"user\":{\"helpdesks\":[{\"id\":1},{\"id\":" + desk + "}]}}");
        assertEquals(1L, count("LuceneIndexQueue WHERE PRIMARY_KEY_ID = ? AND HELPDESKID = ?", u, desk));
        assertEquals(2L, count("HelpDeskUsers WHERE USERID = ?", u));
        long item = book(u);

        // Leaving the desk queues one index delete, passes the key in that desk to user 1 while
        // the help desk 1 key stays, and empties the booking.
        JSONObject user = api("PUT", "/users/" + u, "administrator", "{\"user\":{\"helpdesks\":[{\"id\":1}]}}").getJSONObject("user");
        assertEquals(1, user.getJSONArray("helpdesks").length());
        assertEquals(1L, count("LuceneIndexQueue WHERE PRIMARY_KEY_ID = ? AND OPERATION = 'delete'", u));
        assertEquals(u, value("SELECT TECHNICIANID FROM IntegrationKey WHERE NAME = 'moe key 1'"));
        assertEquals(1L, value("SELECT TECHNICIANID FROM IntegrationKey WHERE NAME = 'moe key 2'"));
        assertEquals(0, api("GET", "/booking_items/" + item, "administrator", null).getJSONObject("booking_item").getInt("count"));
    }

    @Test
    void additionalFieldsAreWrittenAndReadBackByTheirNames() throws Exception {
        // Builds the API user JSON from import fields; udf_sline_1 and udf_pick_2 travel in it as
        // additional fields.
        JSONObject imported = UserImportUtil.getJsonForUserApi(new JSONObject().put("login_name", "uda"),
                new JSONObject().put("udf_sline_1", "E-1").put("udf_pick_2", "Day"), "ad");
        long a = api("POST", "/users", "administrator", new JSONObject().put("user", imported).toString()).getJSONObject("user").getLong("id");
        long b = addUser("udb", ",\"user_udf_fields\":{\"udf_sline_1\":\"E-2\"}");
        // An update naming one field adds it and leaves udf_sline_1 as it was.
        api("PUT", "/users/" + b, "administrator", "{\"user\":{\"user_udf_fields\":{\"udf_mline_3\":\"Annex\"}}}");
        // An unknown field refuses the whole update: the message names udf_nope, and udf_sline_1
        // stays E-2.
        JSONObject refused = api("PUT", "/users/" + b, "administrator", "{\"user\":{\"user_udf_fields\":{\"udf_sline_1\":\"E-3\",\"udf_nope\":\"x\"}}}");
        assertEquals("udf_nope", refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));

        JSONObject fields = api("GET", "/users/" + a, "administrator", null).getJSONObject("user").getJSONObject("user_udf_fields");
        assertEquals("E-1|Day", fields.getString("udf_sline_1") + "|" + fields.getString("udf_pick_2"));
        fields = api("GET", "/users/" + b, "administrator", null).getJSONObject("user").getJSONObject("user_udf_fields");
        assertEquals("E-2|Annex", fields.getString("udf_sline_1") + "|" + fields.getString("udf_mline_3"));
        // The field named udf_sline_1 is stored in the column UDF_CHAR1.
        assertEquals("E-2", value("SELECT UDF_CHAR1 FROM UserAdditionalFields WHERE USERID = ?", b));
    }
}
