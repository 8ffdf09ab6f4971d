/*
 * Exercises the request_timers endpoint as administrator and uses one rule created through
 * request_rules as the rule reference inside stages. timer posts a request_timer named "timer" and
 * splices extra JSON straight after the name, and status pulls response_status.status out of a
 * reply. Replies are read back from their JSON envelopes. One test writes rows directly with
 * TestData.sql to put a timer under a different module, bypassing the endpoint, so that the list
 * can be shown to leave it out.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.testsupport.TestApp.api;
import static com.calvodex.servicedesk.testsupport.TestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testsupport.TestApp;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TimerHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    /**
     * fields is appended directly after "name":"timer" with no separator, so a non-empty value
     * must start with a comma. Passing "" posts a timer that has only its name.
     */
    private static JSONObject timer(String fields) throws Exception {
        return api("POST", "/request_timers", "administrator", "{\"request_timer\":{\"name\":\"timer\"" + fields + "}}");
    }

    private static String status(JSONObject reply) {
        return reply.getJSONObject("response_status").getString("status");
    }

    @Test
    void timerIsAddedWithValidatedCriteriaAndReadWithStagesInOrder() throws Exception {
        long rule = api("POST", "/request_rules", "administrator", "{\"request_rule\":{\"name\":\"timed\"}}").getJSONObject("request_rule").getLong("id");
        // Stages are sent in the order 2 then 1. Stage 2 has an after_rule and an initial delay on
        // created_time, and stage 1 has a during_rule. The read-back below expects the stages
        // sorted by stage_number, with each rule list present even when it was not sent.
        long id = timer(",\"criteria\":[{\"field\":\"subject\",\"condition\":\"contains\",\"value\":\"printer\"}],\"stages\":["
                + "{\"stage_number\":2,\"after_rules\":[{\"rule\":{\"id\":" + rule + "}}],\"initial_delay_configuration\":{\"field\":\"created_time\"}},"
                + "{\"stage_number\":1,\"during_rules\":[{\"rule\":{\"id\":" + rule + "}}]}]").getJSONObject("request_timer").getLong("id");
        JSONObject bean = api("GET", "/request_timers/" + id, "administrator", null).getJSONObject("request_timer");
        assertEquals("printer", bean.getJSONArray("criteria").getJSONObject(0).getString("value"));
        // The input gives no module; the reply reports "request", the module of the entity behind
        // the endpoint.
        assertEquals("request", bean.getJSONObject("module").getString("name"));
        JSONArray stages = bean.getJSONArray("stages");
        assertEquals(1, stages.getJSONObject(0).getInt("stage_number"));
        assertEquals(rule, stages.getJSONObject(0).getJSONArray("during_rules").getJSONObject(0).getJSONObject("rule").getLong("id"));
        assertTrue(stages.getJSONObject(0).getJSONArray("after_rules").isEmpty());
        assertEquals(rule, stages.getJSONObject(1).getJSONArray("after_rules").getJSONObject(0).getJSONObject("rule").getLong("id"));

        // A criterion on an unknown field is refused, and the first message points at "criteria".
        JSONObject refused = timer(",\"criteria\":[{\"field\":\"no_such_field\",\"condition\":\"is\",\"value\":\"x\"}]");
        assertEquals("criteria", refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
    }

    @Test
    void metaInfoPointsAtTheModulesCriteriaRulesAndDateFields() throws Exception {
        JSONObject fields = api("GET", "/request_timers/_metainfo", "administrator", null).getJSONObject("metainfo").getJSONObject("fields");
        // The criteria href targets the requests metainfo with a "for" value of
        // request_timer.criteria. stages has no href of its own and nests its child fields
        // instead.
        assertEquals("/api/v3/requests/_metainfo?input_data={\"for\":\"request_timer.criteria\"}", fields.getJSONObject("criteria").getString("href"));
        JSONObject stages = fields.getJSONObject("stages");
        assertFalse(stages.has("href"));
        JSONObject children = stages.getJSONObject("fields");
        assertEquals("/api/v3/request_rules/_metainfo", children.getJSONObject("during_rules").getString("href"));
        assertEquals("/api/v3/request_rules/_metainfo", children.getJSONObject("after_rules").getString("href"));
        assertTrue(children.has("repeat_configuration"));
        // initial_delay_configuration must offer exactly one field, created_time. Its key set is
        // compared as a one-element JSON array.
        assertEquals(new JSONArray().put("created_time").toString(),
                new JSONArray(children.getJSONObject("initial_delay_configuration").getJSONObject("fields").keySet()).toString());
    }

    @Test
    void listHasOnlyTheTimersOfTheEntitysModule() throws Exception {
        long mine = timer("").getJSONObject("request_timer").getLong("id");
        // The inner sql inserts a new module named 'change_timer', and its returned id becomes the
        // MODULEID of the timer inserted by the outer sql. The outer call returns that timer's id.
        long other = sql("INSERT INTO WFTimer (NAME, MODULEID, TIMERTYPE) VALUES ('other', ?, 'timer')",
                sql("INSERT INTO ModuleDefinition (NAME) VALUES ('change_timer')"));
        // row_count 100 widens the page so that this test's timer lies within it, even with timers
        // left by other tests. The list must hold that timer and leave out the other module's
        // timer.
        JSONArray list = api("GET", "/request_timers", "administrator", "{\"list_info\":{\"row_count\":100}}").getJSONArray("request_timers");
        Set<Long> ids = new HashSet<>();
        // JSONArray.forEach hands over plain Object elements, hence the cast before reading each
        // id.
        list.forEach(t -> ids.add(((JSONObject) t).getLong("id")));
        assertTrue(ids.contains(mine), list.toString());
        assertFalse(ids.contains(other), list.toString());
    }

    @Test
    void onlyAdministratorsAndTheSystemUserReadTimers() throws Exception {
        // Only the reply status is compared: guest is refused and the system login succeeds.
        assertEquals("failed", status(api("GET", "/request_timers", "guest", null)));
        assertEquals("success", status(api("GET", "/request_timers", "system", null)));
    }
}
