/*
 * Drives the personalizations endpoint through TestApp.api under different logins, then checks
 * both the JSON replies and the UserPersonalize rows through TestData.value. save and read wrap a
 * record in the same "personalization" envelope and differ only in the HTTP method. Both tests
 * rely on the application that start brings up once before any test runs. The two tests use
 * different keys, so neither test's row counts depend on the other's saves.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.testsupport.TestApp.api;
import static com.calvodex.servicedesk.testsupport.TestData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.testsupport.TestApp;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PersonalizationEntityHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    private static JSONObject save(String login, String record) throws Exception {
        return api("POST", "/personalizations", login, "{\"personalization\":" + record + "}");
    }

    /**
     * The key to look up travels in the request body, so even this GET carries a body, built the
     * same way as in save.
     */
    private static JSONObject read(String login, String record) throws Exception {
        return api("GET", "/personalizations", login, "{\"personalization\":" + record + "}");
    }

    @Test
    void saveStoresPerUserAndHelpDeskReplacingTheEarlierOne() throws Exception {
        save("administrator", "{\"key\":\"grid\",\"data\":{\"cols\":1}}");
        // A second save with the same key replaces the first rather than adding a row. The reply
        // shows cols 2, and the count of rows for that key and help desk stays at 1.
        JSONObject saved = save("administrator", "{\"key\":\"grid\",\"data\":{\"cols\":2}}").getJSONObject("personalization");
        // The reply's key is "grid_1", not the "grid" that was sent, and the row is found under
        // that stored key with HELPDESKID 1.
        assertEquals("grid_1", saved.getString("key"));
        assertEquals(2, saved.getJSONObject("data").getInt("cols"));
        assertEquals(1L, value("SELECT COUNT(*) FROM UserPersonalize WHERE PERSONALIZEKEY = 'grid_1' AND HELPDESKID = 1"));
        // Setting both is_userbased and is_portalspecific to false stores the row with a null
        // HELPDESKID, which the next count checks.
        save("administrator", "{\"key\":\"shared\",\"is_userbased\":false,\"is_portalspecific\":false,\"data\":{}}");
        assertEquals(1L, value("SELECT COUNT(*) FROM UserPersonalize WHERE PERSONALIZEKEY = 'shared' AND HELPDESKID IS NULL"));
    }

    @Test
    void getPrefersTheUsersOwnThenTheSharedOne() throws Exception {
        // Two records share the key "layout": a shared one saved by administrator and guest's own.
        // A read returns the user's own record first and falls back to the shared one, so guest
        // gets "guest" and administrator, who has no own record, gets "shared".
        save("administrator", "{\"key\":\"layout\",\"is_userbased\":false,\"data\":{\"by\":\"shared\"}}");
        save("guest", "{\"key\":\"layout\",\"data\":{\"by\":\"guest\"}}");
        assertEquals("guest", read("guest", "{\"key\":\"layout\"}").getJSONObject("personalization").getJSONObject("data").getString("by"));
        assertEquals("shared", read("administrator", "{\"key\":\"layout\"}").getJSONObject("personalization").getJSONObject("data").getString("by"));
        // A key with nothing saved is not an error; the reply holds an empty data object.
        assertEquals(0, read("guest", "{\"key\":\"none\"}").getJSONObject("personalization").getJSONObject("data").length());
        // A read with no key at all fails, and its first message carries status code 4012 naming
        // the field "key".
        JSONObject failure = read("guest", "{}").getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
        assertEquals(4012, failure.getInt("status_code"));
        assertEquals("key", failure.getString("field"));
    }
}
