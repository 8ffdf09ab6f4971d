/*
 * Checks application startup against the test application. A first start must leave a database
 * file under the home folder and the seeded SDAdmin role with id 1. A restart on the same home
 * must still let users be created through the JSON API as administrator, linked through
 * reporting_to by id, and read back.
 */
package com.adventnet.servicedesk.server.utils;

import static com.calvodex.servicedesk.testsupport.TestApp.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.testsupport.TestApp;

import java.io.File;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SDStartupListenerTest {

    @Test
    void startCreatesTheDatabaseFromSchemaAndSeedData() throws Exception {
        TestApp.start();
        assertTrue(new File(TestApp.home(), "db/servicedesk.mv.db").isFile());
        DataObject roles = DataAccessUtil.getInstance().get("SDRole", new Criteria(Column.getColumn("SDRole", "NAME"), "SDAdmin", Criteria.EQUAL));
        // Compared as a Long, matching the type the id column gives back.
        assertEquals(1L, roles.getFirstValue("SDRole", "ROLEID"));
    }

    @Test
    void aSecondStartOnTheSameHomeJoinsUsersByTheirOwnKey() throws Exception {
        TestApp.restart();
        String boss = user("{\"name\":\"Restart Boss\",\"login_name\":\"rboss\",\"email_id\":\"rboss@example.org\"}");
        // The second user refers to the first by the id string from its POST reply, so the link
        // only works when ids made after a restart resolve.
        user("{\"name\":\"Restart Check\",\"login_name\":\"rcheck1\",\"email_id\":\"rcheck1@example.org\",\"reporting_to\":{\"id\":\"" + boss + "\"}}");
        assertEquals("rboss@example.org", api("GET", "/users/" + boss, "administrator", null).getJSONObject("user").getString("email_id"));
    }

    private static String user(String json) throws Exception {
        JSONObject reply = api("POST", "/users", "administrator", "{\"user\":" + json + "}");
        // The whole reply is the assertion message, so a failure shows the server's messages.
        assertEquals("success", reply.getJSONObject("response_status").getString("status"), reply.toString());
        return reply.getJSONObject("user").getString("id");
    }
}
