/*
 * Checks the PIIServlet actions that read and update privacy settings, called through TestApp as
 * an administrator and as a guest. settings reads back the stored values, and update posts
 * input_data exactly as given, so each test can see what was stored. The update test puts
 * anonymous_email_id back to null in finally. The last test relies on that when it asserts the
 * setting is null.
 */
package com.calvodex.servicedesk.compliance.pii;

import static com.calvodex.servicedesk.testsupport.TestApp.params;
import static com.calvodex.servicedesk.testsupport.TestApp.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testsupport.TestApp;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PIIServletTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    private static JSONObject settings() throws Exception {
        return new JSONObject(send("GET", "/PIIServlet", "administrator", params("action", "getGDPRSettings")).body());
    }

    private static HttpResponse<String> update(String login, String inputData) throws Exception {
        return send("POST", "/PIIServlet", login, params("action", "updateGDPRSettings", "input_data", inputData));
    }

    @Test
    void readsTheSettingsForAnAdminAndRedirectsARequester() throws Exception {
        HttpResponse<String> admin = send("GET", "/PIIServlet", "administrator", params("action", "getGDPRSettings"));
        assertEquals(200, admin.statusCode());
        // The settings arrive as a download named gdprSettings.json, and the body still parses as
        // JSON.
        assertEquals("attachment; filename=gdprSettings.json", admin.headers().firstValue("Content-Disposition").orElse(null));
        assertTrue(new JSONObject(admin.body()).has("anonymous_user_name"));

        HttpResponse<String> guest = send("GET", "/PIIServlet", "guest", params("action", "getGDPRSettings"));
        // A guest gets a 302 redirect to AuthError.jsp instead of the settings.
        assertEquals(302, guest.statusCode());
        assertTrue(guest.headers().firstValue("Location").orElse("").endsWith("/AuthError.jsp"));
    }

    @Test
    void updateStoresTheSettingsAndReadsThemBack() throws Exception {
        try {
            JSONObject reply = new JSONObject(update("administrator", "{\"anonymous_email_id\":\"gone@example.org\"}").body());
            assertEquals("success", reply.getJSONObject("response_status").getString("status"));
            assertEquals("The privacy settings have been saved.",
                    reply.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
            assertEquals("gone@example.org", reply.getJSONObject("gdpr_settings").getString("anonymous_email_id"));
            assertEquals("gone@example.org", settings().getString("anonymous_email_id"));
        } finally {
            // Runs even when an assertion fails, so the stored address never leaks into the other
            // tests.
            update("administrator", "{\"anonymous_email_id\":null}");
        }
    }

    @Test
    void updateWritesNothingOnGetBadInputOrAnUnknownSetting() throws Exception {
        HttpResponse<String> get = send("GET", "/PIIServlet", "administrator",
                params("action", "updateGDPRSettings", "input_data", "{\"anonymous_email_id\":\"get@example.org\"}"));
        // An update sent by GET is redirected, not applied.
        assertEquals(302, get.statusCode());

        // Truncated JSON yields an empty body, not a failure reply.
        assertEquals("", update("administrator", "{\"anonymous_email_id\":").body());

        // One unknown key fails the whole update with status_code 500. The valid address in the
        // same input is therefore not stored either, as the final check shows.
        JSONObject reply = new JSONObject(update("administrator", "{\"anonymous_email_id\":\"x@example.org\",\"no_such_setting\":1}").body());
        assertEquals("failure", reply.getJSONObject("response_status").getString("status"));
        assertEquals("500", reply.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("status_code"));

        HttpResponse<String> guest = update("guest", "{\"anonymous_email_id\":\"guest@example.org\"}");
        assertEquals(302, guest.statusCode());
        // Null here covers all four attempts: the GET, the bad JSON, the unknown key and the guest
        // post.
        assertTrue(settings().isNull("anonymous_email_id"));
    }
}
