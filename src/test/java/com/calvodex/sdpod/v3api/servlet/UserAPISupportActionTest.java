/*
 * Drives the actions of the UserAPISupport.do servlet over HTTP as different logins and reads
 * either their JSON bodies or the refusal marker page. call sends a GET with "method" first and
 * then the given name and value pairs; anonymize sends a POST with every parameter in the query
 * string and no body. The tests cover current-user and helpdesk info, role refusals, and
 * handlePIIForDeletedUsers, which must come as a POST from an admin and, once there is more than
 * one helpdesk, from the organization admin only. Helpdesks the tests add are deleted in finally
 * blocks, since all tests share one database.
 */
package com.calvodex.sdpod.v3api.servlet;

import static com.calvodex.servicedesk.testsupport.TestApp.api;
import static com.calvodex.servicedesk.testsupport.TestApp.params;
import static com.calvodex.servicedesk.testsupport.TestApp.send;
import static com.calvodex.servicedesk.testsupport.TestData.sql;
import static com.calvodex.servicedesk.testsupport.TestData.user;
import static com.calvodex.servicedesk.testsupport.TestData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testsupport.TestApp;

import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UserAPISupportActionTest {

    private static final String PATH = "/UserAPISupport.do";
    /**
     * The fragment the servlet writes when the login lacks the needed role; tests look for it in
     * the body.
     */
    private static final String REFUSED = "<p id=\"technicianAllowed\">false</p>";

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    private static HttpResponse<String> call(String login, String method, String... more) throws Exception {
        // Two extra slots for "method" and its value, e.g. call(login, "getDCInfo", "ids", "1")
        // sends method=getDCInfo&ids=1.
        String[] all = new String[more.length + 2];
        all[0] = "method";
        all[1] = method;
        System.arraycopy(more, 0, all, 2, more.length);
        return send("GET", PATH, login, params(all));
    }

    private static HttpResponse<String> anonymize(String login, long... userIds) throws Exception {
        // anonymous_user_map is percent-encoded JSON that sets last_name to Removed, the value the
        // anonymization test then reads back.
        StringBuilder body = new StringBuilder("method=handlePIIForDeletedUsers&anonymous_user_map=%7B%22last_name%22%3A%22Removed%22%7D");
        // Each id becomes its own user_ids parameter; with no ids none is sent.
        for (long id : userIds) {
            body.append("&user_ids=").append(id);
        }
        return send("POST", PATH + "?" + body, login, null);
    }

    @Test
    void userDCInfoGivesTheCurrentUser() throws Exception {
        HttpResponse<String> reply = call("administrator", "getUserDCInfo");
        // The info is served as a download named UserDCInfo.json.
        assertEquals("attachment; filename=UserDCInfo.json", reply.headers().firstValue("Content-disposition").orElse(null));
        JSONObject info = new JSONObject(reply.body()).getJSONArray("user_get").getJSONObject(0);
        // The administrator is user 1 in the test data, with a technician role.
        assertEquals(1L, info.getLong("id"));
        assertEquals("administrator", info.getString("login_name"));
        assertEquals("administrator@localhost", info.getString("email_id"));
        assertTrue(info.getBoolean("is_technician"));
    }

    @Test
    void dcInfoGivesTheLoginAndHelpdesk() throws Exception {
        JSONObject info = new JSONObject(call("guest", "getDCInfo").body()).getJSONArray("user_get").getJSONObject(0);
        assertEquals("guest", info.getString("login_name"));
        assertEquals("IT Help Desk", info.getJSONObject("helpdesk").getString("name"));
    }

    @Test
    void userEndpointsRefuseUsersWithoutTheirRoles() throws Exception {
        user("uas-norole", "ACTIVE");
        assertTrue(call("uas-norole", "getUserDCInfo").body().contains(REFUSED));
        assertTrue(call("uas-norole", "getDCInfo").body().contains(REFUSED));
        assertTrue(call("uas-norole", "getUserListExistOnlyinOnePortal", "ids", "1").body().contains(REFUSED));
        // This endpoint refuses even the administrator, while the guest gets an answer in the next
        // test.
        assertTrue(call("administrator", "getPortalTechnicianHelpdeskDetails", "userIDs", "1").body().contains(REFUSED));
    }

    @Test
    void portalTechnicianHelpdeskDetailsListTechniciansHelpdesks() throws Exception {
        // User 1 comes back as a technician of helpdesk 1 and user 2 as a non-technician with an
        // empty helpdesk list, in the order of the requested ids.
        JSONArray details = new JSONObject(call("guest", "getPortalTechnicianHelpdeskDetails", "userIDs", "1,2").body()).getJSONArray("user_details");
        assertEquals(2, details.length());
        assertTrue(details.getJSONObject(0).getBoolean("is_technician"));
        assertEquals(1L, details.getJSONObject(0).getJSONArray("helpdesks").getJSONObject(0).getLong("id"));
        assertFalse(details.getJSONObject(1).getBoolean("is_technician"));
        assertTrue(details.getJSONObject(1).getJSONArray("helpdesks").isEmpty());
    }

    @Test
    void licenceCountIsNotAvailableBehindTheLicenceStandIn() throws Exception {
        assertFalse(new JSONObject(call("guest", "isLicenseCountAvailable").body()).getBoolean("is_license_avail"));
    }

    /** A user of the help desks made through the API, or of the current help desk when none are given. */
    private static long apiUser(String login, String helpdesks) throws Exception {
        // helpdesks is a raw JSON fragment appended after login_name, so it must start with a
        // comma; an empty string leaves the user in the current helpdesk.
        return api("POST", "/users", "administrator", "{\"user\":{\"name\":\"Jane Doe\",\"first_name\":\"Jane\",\"middle_name\":\"Q\",\"last_name\":\"Doe\","
                + "\"email_id\":\"" + login + "@example.org\",\"login_name\":\"" + login + "\"" + helpdesks + "}}").getJSONObject("user").getLong("id");
    }

    @Test
    void piiForDeletedUsersAnonymizesUsersDeletedFromTheHelpdeskOnly() throws Exception {
        // A second helpdesk so that one user can belong only to it; it is removed in finally.
        long second = api("POST", "/helpdesks", "administrator", "{\"helpdesk\":{\"name\":\"Legal\"}}").getJSONObject("helpdesk").getLong("id");
        try {
            long gone = apiUser("uas-gone", "");
            long alsoGone = apiUser("uas-gone2", "");
            long elsewhere = apiUser("uas-elsewhere", ",\"helpdesks\":[{\"id\":" + second + "}]");
            long here = apiUser("uas-here", "");
            // Status code 2000 confirms each deletion before anonymizing.
            for (long id : new long[]{gone, alsoGone, elsewhere}) {
                assertEquals(2000, api("DELETE", "/users/" + id, "administrator", null).getJSONObject("response_status").getInt("status_code"));
            }
            // All four ids are sent, but only gone and alsoGone are changed: elsewhere, made in
            // the second helpdesk, and here, never deleted, keep their names and email.
            JSONObject reply = new JSONObject(anonymize("administrator", gone, alsoGone, elsewhere, here).body());
            assertEquals("Success: the personal data of the inactive users has been anonymized.", reply.getString("message"));
            // The anonymous first name is read from the GDPR settings instead of being written
            // into the test.
            JSONObject settings = new JSONObject(send("GET", "/PIIServlet", "administrator", params("action", "getGDPRSettings")).body());
            for (long id : new long[]{gone, alsoGone}) {
                assertEquals(settings.getString("anonymous_user_name"), value("SELECT FIRST_NAME FROM AaaUser WHERE USER_ID = ?", id));
                assertEquals("Removed", value("SELECT LAST_NAME FROM AaaUser WHERE USER_ID = ?", id));
                // Middle name and email are cleared to null, while first and last name are
                // overwritten.
                assertNull(value("SELECT MIDDLE_NAME FROM AaaUser WHERE USER_ID = ?", id));
                assertNull(value("SELECT EMAILID FROM SDUser WHERE USERID = ?", id));
            }
            // First name and email are joined with '|' so one query checks both.
            assertEquals("Jane|uas-elsewhere@example.org", value("SELECT FIRST_NAME || '|' || EMAILID FROM AaaUser JOIN SDUser ON USERID = USER_ID WHERE USER_ID = ?", elsewhere));
            assertEquals("Jane|uas-here@example.org", value("SELECT FIRST_NAME || '|' || EMAILID FROM AaaUser JOIN SDUser ON USERID = USER_ID WHERE USER_ID = ?", here));
        } finally {
            sql("DELETE FROM HelpDeskDetails WHERE ID = ?", second);
        }
    }

    @Test
    void piiForDeletedUsersIsPostOnlyAndForAdmins() throws Exception {
        long gone = user("uas-kept", "DELETED");
        // A GET is turned away with "Not authorized" and not with the role refusal page, so this
        // check comes before the role check.
        String get = call("administrator", "handlePIIForDeletedUsers", "user_ids", String.valueOf(gone), "anonymous_user_map", "{}").body();
        assertTrue(get.contains("Not authorized") && !get.contains("technicianAllowed"));
        // A POST by the guest gets the role refusal, and the unchanged first name shows nothing
        // was anonymized.
        assertTrue(anonymize("guest", gone).body().contains(REFUSED));
        assertEquals("Jane", value("SELECT FIRST_NAME FROM AaaUser WHERE USER_ID = ?", gone));
    }

    @Test
    void usersInMoreThanOneHelpdeskAreListed() throws Exception {
        // User 2 is added to a second helpdesk, so of ids 1 and 2 only user 2 is listed.
        long second = sql("INSERT INTO HelpDeskDetails (NAME) VALUES ('Facilities')");
        try {
            sql("INSERT INTO HelpDeskUsers (HELPDESKID, USERID) VALUES (?, 2)", second);
            JSONArray ids = new JSONObject(call("administrator", "getUserListExistOnlyinOnePortal", "ids", "1,2").body()).getJSONArray("user_id");
            assertEquals(1, ids.length());
            assertEquals(2L, ids.getLong(0));
        } finally {
            sql("DELETE FROM HelpDeskDetails WHERE ID = ?", second);
        }
    }

    @Test
    void underSeveralHelpdesksOnlyAnOrganizationAdminHandlesPII() throws Exception {
        user("uas-hdadmin", "ACTIVE", "SDAdmin");
        long gone = user("uas-mdh-gone", "DELETED");
        // With a second helpdesk present, the SDAdmin login is refused and the user keeps its
        // first name, while the administrator succeeds below.
        long second = sql("INSERT INTO HelpDeskDetails (NAME) VALUES ('Facilities')");
        try {
            assertTrue(anonymize("uas-hdadmin", gone).body().contains(REFUSED));
            assertEquals("Jane", value("SELECT FIRST_NAME FROM AaaUser WHERE USER_ID = ?", gone));
            // For this login PIIServlet answers a GET with a redirect and a POST with 200.
            assertEquals(302, send("GET", "/PIIServlet", "uas-hdadmin", params("action", "getGDPRSettings")).statusCode());
            assertEquals(200, send("POST", "/PIIServlet", "uas-hdadmin", params("action", "getGDPRSettings")).statusCode());

            assertTrue(anonymize("administrator", gone).body().contains("Success"));
            assertEquals("Removed", value("SELECT LAST_NAME FROM AaaUser WHERE USER_ID = ?", gone));
        } finally {
            sql("DELETE FROM HelpDeskDetails WHERE ID = ?", second);
        }
    }
}
