/*
 * Exercises the custom_modules endpoint as administrator and as guest, checking replies and then
 * the CustomModule and AdminAuditHistory tables. add creates a module with one empty layout and
 * returns its id; a refusal test shows that a missing or empty layouts list is rejected. Each test
 * uses its own module names, because creating a second module with an existing name fails.
 */
package com.calvodex.sdpod.v3api.listener;

import static com.calvodex.servicedesk.testsupport.TestApp.api;
import static com.calvodex.servicedesk.testsupport.TestData.sql;
import static com.calvodex.servicedesk.testsupport.TestData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testsupport.TestApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CustomModuleListenerTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    /**
     * One layout whose sections list is empty; both add and the duplicate attempt use it.
     */
    private static final String LAYOUTS = ",\"layouts\":[{\"sections\":[]}]";

    private static long add(String name) throws Exception {
        return api("POST", "/custom_modules", "administrator", "{\"custom_module\":{\"name\":\"" + name + "\"" + LAYOUTS + "}}")
                .getJSONObject("custom_module").getLong("id");
    }

    @Test
    void deletingAModuleRemovesItsAuditHistoryOnly() throws Exception {
        long id = add("Vehicles");
        // Two audit rows share entity id 7 but differ in module name. Deleting the Vehicles module
        // must remove only the row under its name.
        sql("INSERT INTO AdminAuditHistory (MODULE, ENTITYID, OPERATION) VALUES ('Vehicles', 7, 'add')");
        sql("INSERT INTO AdminAuditHistory (MODULE, ENTITYID, OPERATION) VALUES ('Printers', 7, 'add')");
        JSONObject reply = api("DELETE", "/custom_modules/" + id, "administrator", null);
        assertEquals("success", reply.getJSONObject("response_status").getString("status"));
        assertEquals(0L, value("SELECT COUNT(*) FROM AdminAuditHistory WHERE MODULE = 'Vehicles'"));
        assertEquals(1L, value("SELECT COUNT(*) FROM AdminAuditHistory WHERE MODULE = 'Printers'"));
    }

    @Test
    void crudAndListPagingWithSearchCriteria() throws Exception {
        long first = add("Crud Alpha");
        add("Crud Beta");
        add("Crud Gamma");
        // Three modules start with "Crud". With row_count 2 and start_index 2, the page holds the
        // second and third matches, so "Crud Beta" comes first. total_count is 3, and
        // has_more_rows is false because the page already reaches the last match.
        String criteria = "{\"field\":\"name\",\"condition\":\"starts with\",\"value\":\"Crud\"}";
        JSONObject page = api("GET", "/custom_modules", "administrator",
                "{\"list_info\":{\"row_count\":2,\"start_index\":2,\"get_total_count\":true,\"search_criteria\":" + criteria + "}}");
        JSONArray modules = page.getJSONArray("custom_modules");
        assertEquals(2, modules.length());
        assertEquals("Crud Beta", modules.getJSONObject(0).getString("name"));
        assertEquals(3, page.getJSONObject("list_info").getInt("total_count"));
        assertFalse(page.getJSONObject("list_info").getBoolean("has_more_rows"));

        // A PUT with only a description changes that field and leaves the name as it was.
        JSONObject updated = api("PUT", "/custom_modules/" + first, "administrator", "{\"custom_module\":{\"description\":\"d\"}}");
        assertEquals("d", updated.getJSONObject("custom_module").getString("description"));
        assertEquals("Crud Alpha", api("GET", "/custom_modules/" + first, "administrator", null).getJSONObject("custom_module").getString("name"));
        // The edit is expected at index 1 of the history, and its diff names the description
        // field.
        JSONArray history = api("GET", "/custom_modules/" + first + "/_history", "administrator", null).getJSONArray("history");
        assertEquals("edit", history.getJSONObject(1).getString("operation"));
        assertEquals("description", history.getJSONObject(1).getJSONArray("diff").getJSONObject(0).getJSONObject("field").getString("name"));

        api("DELETE", "/custom_modules/" + first, "administrator", null);
        // Once deleted, the module can no longer be fetched; the reply carries 4007.
        JSONObject gone = api("GET", "/custom_modules/" + first, "administrator", null);
        assertEquals(4007, gone.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
    }

    @Test
    void refusalsLeaveNothingWritten() throws Exception {
        // A module without a name is refused with 4012.
        JSONObject missing = api("POST", "/custom_modules", "administrator", "{\"custom_module\":{\"description\":\"x\"}}");
        assertEquals(4012, missing.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
        // Leaving out layouts and sending an empty layouts array are both refused with 4012 on
        // "layouts". Code and field are joined into one string so that a failure shows both.
        for (String layouts : new String[]{"", ",\"layouts\":[]"}) {
            JSONObject noLayout = api("POST", "/custom_modules", "administrator", "{\"custom_module\":{\"name\":\"U\"" + layouts + "}}");
            assertEquals("4012 layouts", noLayout.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code") + " "
                    + noLayout.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
        }
        // An unknown field is refused, and the message names "colour".
        JSONObject unknown = api("POST", "/custom_modules", "administrator", "{\"custom_module\":{\"name\":\"U\",\"colour\":\"red\"}}");
        assertEquals("colour", unknown.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
        // The same kind of creation made as guest is refused with 4002.
        JSONObject requester = api("POST", "/custom_modules", "guest", "{\"custom_module\":{\"name\":\"ByGuest\"}}");
        assertEquals(4002, requester.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
        add("Twice");
        // A second module named 'Twice' makes the request fail.
        JSONObject duplicate = api("POST", "/custom_modules", "administrator", "{\"custom_module\":{\"name\":\"Twice\"" + LAYOUTS + "}}");
        assertEquals("failed", duplicate.getJSONObject("response_status").getString("status"));
        // None of the refused creations wrote a row, and the duplicate attempt left only the first
        // 'Twice'.
        assertTrue((Long) value("SELECT COUNT(*) FROM CustomModule WHERE NAME IN ('U', 'ByGuest')") == 0L);
        assertEquals(1L, value("SELECT COUNT(*) FROM CustomModule WHERE NAME = 'Twice'"));
    }
}
