/*
 * Tests the custom schedule API against the test application. Enabling and disabling a schedule
 * must change both the Schedule and the CustomSchedule rows. Edits must show in a history that
 * gives report names and execution type labels. A server flagged remote must refuse every call.
 * Schedules are created through add and checked both through the API and with direct SQL.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.testsupport.TestApp.api;
import static com.calvodex.servicedesk.testsupport.TestData.sql;
import static com.calvodex.servicedesk.testsupport.TestData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.testsupport.TestApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CustomScheduleHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    /**
     * Every schedule is a script run with time_period 24. name and arguments are joined into the
     * JSON without escaping, so they must not contain quotes.
     */
    private static long add(String name, String arguments) throws Exception {
        return api("POST", "/custom_schedules", "administrator", "{\"custom_schedule\":{\"name\":\"" + name + "\",\"arguments\":\"" + arguments
                + "\",\"execution_type\":\"script\",\"time_period\":24}}").getJSONObject("custom_schedule").getLong("id");
    }

    private static int code(JSONObject reply) {
        // Reads the status code of the first message in a refused reply.
        return reply.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
    }

    @Test
    void enableAndDisableSwitchTheEngineScheduleAndTheRecord() throws Exception {
        long id = add("Switch", "");
        JSONObject off = api("PUT", "/custom_schedules/" + id + "/_disable", "administrator", null).getJSONObject("custom_schedule");
        assertEquals("Custom schedule disabled successfully.", off.getString("message"));
        // The reply to _disable carries a message and the schedule's id.
        assertEquals(id, off.getLong("id"));
        // The engine's Schedule row and the module's CustomSchedule row must change together.
        assertEquals(false, value("SELECT IS_ENABLED FROM Schedule WHERE SCHEDULE_ID = ?", id));
        assertEquals(false, value("SELECT IS_ENABLED FROM CustomSchedule WHERE SCHEDULE_ID = ?", id));
        api("PUT", "/custom_schedules/" + id + "/_enable", "administrator", null);
        assertEquals(true, value("SELECT IS_ENABLED FROM Schedule WHERE SCHEDULE_ID = ?", id));
        assertEquals(true, api("GET", "/custom_schedules/" + id, "administrator", null).getJSONObject("custom_schedule").getBoolean("is_enabled"));

        // An unknown id and a guest user are both refused, each with its own code.
        assertEquals(4001, code(api("PUT", "/custom_schedules/999999/_enable", "administrator", null)));
        assertEquals(4002, code(api("PUT", "/custom_schedules/" + id + "/_disable", "guest", null)));
        // The guest's refused disable must leave the engine schedule enabled.
        assertEquals(true, value("SELECT IS_ENABLED FROM Schedule WHERE SCHEDULE_ID = ?", id));
    }

    @Test
    void historyShowsReportNamesExecutionLabelsAndTheName() throws Exception {
        // sql gives back the new row's key, which is then used as a report id in the schedule's
        // arguments.
        long first = sql("INSERT INTO Reports (REPORTNAME) VALUES ('Aging')");
        long second = sql("INSERT INTO Reports (REPORTNAME) VALUES ('Backlog')");
        long id = add("Weekly", String.valueOf(first));
        // One edit changes both arguments and execution_type, so its history entry holds two diffs
        // in that order.
        api("PUT", "/custom_schedules/" + id, "administrator",
                "{\"custom_schedule\":{\"arguments\":\"" + first + "," + second + "\",\"execution_type\":\"custom_function\"}}");
        api("PUT", "/custom_schedules/" + id, "administrator", "{\"custom_schedule\":{\"name\":\"Weekly 2\"}}");
        // Three entries are expected in order: the add, the two-field edit and the rename.
        JSONArray history = api("GET", "/custom_schedules/" + id + "/_history", "administrator", null).getJSONArray("history");
        assertEquals(3, history.length());
        JSONArray edit = history.getJSONObject(1).getJSONArray("diff");
        // Arguments show as report names joined by a comma and a space, not as the stored ids.
        assertEquals("Aging", edit.getJSONObject(0).getString("previous_value"));
        assertEquals("Aging, Backlog", edit.getJSONObject(0).getString("current_value"));
        // execution_type shows as a label, so script appears as Script and custom_function as
        // Custom function.
        assertEquals("Script", edit.getJSONObject(1).getString("previous_value"));
        assertEquals("Custom function", edit.getJSONObject(1).getString("current_value"));
        assertEquals("Weekly", history.getJSONObject(2).getJSONArray("diff").getJSONObject(0).getString("previous_value"));
        // Every entry shows the schedule's current name, Weekly 2, even the ones made before the
        // rename.
        for (int i = 0; i < 3; i++) {
            assertEquals("Weekly 2", history.getJSONObject(i).getJSONObject("custom_schedule").getString("name"));
        }
    }

    @Test
    void aRemoteServerRefusesEveryCall() throws Exception {
        long id = add("Remote", "");
        // The system property applies to the whole JVM, so it is cleared in finally to keep later
        // tests in the same run from seeing a remote server.
        System.setProperty("server.remote", "true");
        try {
            assertEquals(4002, code(api("GET", "/custom_schedules", "administrator", null)));
            assertEquals(4002, code(api("PUT", "/custom_schedules/" + id + "/_disable", "administrator", null)));
        } finally {
            System.clearProperty("server.remote");
        }
        // The refused disable must leave the record enabled.
        assertEquals(true, value("SELECT IS_ENABLED FROM CustomSchedule WHERE SCHEDULE_ID = ?", id));
    }
}
