/*
 * Reads bell notifications through the REST API and checks how they are rendered for display:
 * message text, the account-lock flag, the date label of client_time and the helpdesk details.
 * Rows are written straight into UserBellNotification with times relative to now. list keys the
 * reply by notification type, so each user is expected to have one row per type. When a second
 * helpdesk exists, messages get the helpdesk name appended, except for the account-locked one.
 */
package com.calvodex.sdpod.v3api.transformer;

import static com.calvodex.servicedesk.testsupport.TestApp.api;
import static com.calvodex.servicedesk.testsupport.TestData.sql;
import static com.calvodex.servicedesk.testsupport.TestData.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testsupport.TestApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UserBellNotificationTransformerTest {

    /**
     * 24 × 3,600,000 = 86,400,000 ms.
     */
    private static final long DAY = 86400000L;

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    private static Map<String, JSONObject> list(String login) throws Exception {
        JSONArray array = api("GET", "/bell_notifications", login, null).getJSONArray("bell_notifications");
        Map<String, JSONObject> byType = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            // A later entry of the same type replaces an earlier one in the map.
            byType.put(array.getJSONObject(i).getString("type"), array.getJSONObject(i));
        }
        return byType;
    }

    @Test
    void theUsersNotificationsForDisplay() throws Exception {
        long tech = user("belltech", "ACTIVE", "ViewTechnician");
        long locked = user("locked.user", "ACTIVE");
        sql("UPDATE AaaLogin SET ISLOCKED = TRUE WHERE USER_ID = ?", locked);
        long now = System.currentTimeMillis();
        // HELPDESKID is always 1; MODULEID holds the locked user's id for account-locked and a
        // record number for the other types.
        String notify = "INSERT INTO UserBellNotification (USERID, OWNERID, NOTIFY_TYPE, MODULEID, HELPDESKID, NOTIFIEDTIME) VALUES (?, ?, ?, ?, 1, ?)";
        sql(notify, tech, null, "account-locked", locked, now);
        sql(notify, tech, 2, "record-assigned", 42, now - DAY);
        sql(notify, tech, 2, "approval-pending", 43, now - 10 * DAY);
        // This row belongs to user 1, so belltech sees three of the four rows.
        sql(notify, 1, 2, "approval-pending", 44, now);

        Map<String, JSONObject> shown = list("belltech");
        assertEquals(3, shown.size());
        JSONObject lock = shown.get("account-locked");
        assertEquals("The login locked.user is locked.", lock.getString("display_message"));
        assertTrue(lock.getBoolean("is_account_locked"));
        // now gives "Today", one day back "Yesterday", and ten days back a date in the "MMM d,
        // yyyy" pattern of the default locale and time zone.
        assertEquals("Today", lock.getJSONObject("client_time").getString("date"));
        JSONObject assigned = shown.get("record-assigned");
        // Owner 2 is named as guest and the record number comes from MODULEID.
        assertEquals("guest assigned record 42 to you.", assigned.getString("display_message"));
        assertEquals("Yesterday", assigned.getJSONObject("client_time").getString("date"));
        assertFalse(assigned.has("is_account_locked"));
        assertEquals(new SimpleDateFormat("MMM d, yyyy").format(new Date(now - 10 * DAY)),
                shown.get("approval-pending").getJSONObject("client_time").getString("date"));
        JSONObject helpdesk = assigned.getJSONObject("helpdesk");
        assertEquals("IT Help Desk", helpdesk.getString("name"));
        assertEquals("Active", helpdesk.getString("status"));
        // is_owner is false in belltech's list but true for the row in the administrator's list.
        assertFalse(helpdesk.getBoolean("is_owner"));
        assertTrue(list("administrator").get("approval-pending").getJSONObject("helpdesk").getBoolean("is_owner"));

        // A second helpdesk makes the record message end with " - IT Help Desk" while the
        // account-lock message stays as it was; the row is removed in finally.
        long second = sql("INSERT INTO HelpDeskDetails (NAME) VALUES ('HR Desk')");
        try {
            shown = list("belltech");
            assertEquals("guest assigned record 42 to you. - IT Help Desk", shown.get("record-assigned").getString("display_message"));
            assertEquals("The login locked.user is locked.", shown.get("account-locked").getString("display_message"));
        } finally {
            sql("DELETE FROM HelpDeskDetails WHERE ID = ?", second);
        }
    }
}
