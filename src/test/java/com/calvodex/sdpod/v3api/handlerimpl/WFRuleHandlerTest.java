/*
 * Checks the request_rules endpoint together with the wfrule_groups and wfactions endpoints,
 * always calling as administrator through call. Small helpers build the pieces a rule needs. group
 * makes a request-module group of a module type, action makes an action with optional extra
 * fields, rule posts a rule from braceless JSON fields, and ruleIn places a rule in a group under
 * the same module type. assertRefused reads the first message of a failed reply and uses the whole
 * reply as the failure text. Tests mix API calls with direct TestData.sql inserts and read columns
 * back with TestData.value.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.testsupport.TestApp.api;
import static com.calvodex.servicedesk.testsupport.TestData.sql;
import static com.calvodex.servicedesk.testsupport.TestData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.testsupport.TestApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WFRuleHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    private static JSONObject call(String method, String path, String input) throws Exception {
        return api(method, path, "administrator", input);
    }

    private static long id(JSONObject reply, String name) {
        return reply.getJSONObject(name).getLong("id");
    }

    /**
     * optString with a null default lets a caller pass null to expect a message with no field, as
     * the associated-workflows call without an id does.
     */
    private static void assertRefused(JSONObject reply, int code, String field) {
        JSONObject message = reply.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
        assertEquals(code, message.getInt("status_code"), reply.toString());
        assertEquals(field, message.optString("field", null), reply.toString());
    }

    /** A request-module group of the module type. */
    private static long group(String moduleType) throws Exception {
        // The module type also goes into the group's name, so groups made for different types get
        // different names.
        return id(call("POST", "/wfrule_groups", "{\"wfrule_group\":{\"name\":\"G " + moduleType + "\",\"module\":{\"name\":\"request\"},\"module_type\":\""
                + moduleType + "\"}}"), "wfrule_group");
    }

    /**
     * more is spliced after the name with no separator, so it must start with a comma or be empty.
     */
    private static long action(String more) throws Exception {
        return id(call("POST", "/wfactions", "{\"wfaction\":{\"name\":\"act\"" + more + "}}"), "wfaction");
    }

    /**
     * The name part already ends with a comma, so fields must not start with one. An empty fields
     * would leave a trailing comma and invalid JSON.
     */
    private static JSONObject rule(String fields) throws Exception {
        return call("POST", "/request_rules", "{\"request_rule\":{\"name\":\"rule\"," + fields + "}}");
    }

    private static long ruleIn(long group, String moduleType) throws Exception {
        return id(rule("\"group\":{\"id\":" + group + "},\"module_type\":\"" + moduleType + "\""), "request_rule");
    }

    @Test
    void addedRuleTakesNextOrderOfItsGroupAndKeepsItsActionsOrder() throws Exception {
        // One rule already sits in the new group, so the rule added below must be given order 2.
        long group = group("add");
        ruleIn(group, "add");
        long first = action("");
        long second = action("");
        // Actions are sent with second at order 1 and first at order 2. The loop below matches
        // each action by id rather than by position, so it checks that each action keeps the order
        // it was sent with, whatever order the reply lists them in.
        JSONObject bean = rule("\"group\":{\"id\":" + group + "},\"module_type\":\"add\",\"events\":{\"name\":\"create\"},"
                + "\"criteria\":[{\"field\":\"subject\",\"condition\":\"contains\",\"value\":\"printer\"}],"
                + "\"actions\":[{\"id\":" + second + ",\"order\":1},{\"id\":" + first + ",\"order\":2}]}").getJSONObject("request_rule");
        assertEquals(2, bean.getInt("order"));
        assertEquals("request", bean.getJSONObject("module").getString("name"));
        JSONArray actions = bean.getJSONArray("actions");
        for (int i = 0; i < actions.length(); i++) {
            assertEquals(actions.getJSONObject(i).getLong("id") == second ? 1 : 2, actions.getJSONObject(i).getInt("order"));
        }
        // A criterion on an unknown field is refused with 4001 on "criteria"; this rule names no
        // group.
        assertRefused(rule("\"criteria\":[{\"field\":\"no_such_field\",\"condition\":\"is\",\"value\":\"x\"}]"), 4001, "criteria");
    }

    @Test
    void eventGroupOrExtendedModuleOutsideTheModulesConfigurationIsRefused() throws Exception {
        // A new module and a group under it are written straight into the tables, outside the
        // request module.
        long other = sql("INSERT INTO ModuleDefinition (NAME) VALUES ('problem_add')");
        long otherGroup = sql("INSERT INTO WFRuleGroup (NAME, MODULEID) VALUES ('PG', ?)", other);
        // Each call sends one value outside the request module's configuration, and the refusal
        // must name that field. The four cases are an event 'delete', a group of another module, a
        // group whose module type differs from the rule's, and an extended module other than
        // request.
        assertRefused(rule("\"events\":{\"name\":\"delete\"}"), 4001, "events");
        assertRefused(rule("\"group\":{\"id\":" + otherGroup + "}"), 4001, "group");
        assertRefused(rule("\"group\":{\"id\":" + group("incident") + "},\"module_type\":\"service\""), 4001, "group");
        assertRefused(rule("\"extended_module\":{\"name\":\"problem_add\"}"), 4001, "extended_module");
    }

    @Test
    void organizeSwapsTheOrdersOfRulesInAGroup() throws Exception {
        long group = group("organize");
        // Three rules in a fresh group take orders 1, 2 and 3 in turn, following the next-order
        // rule checked above. c stays at 3 throughout the test.
        long a = ruleIn(group, "organize");
        long b = ruleIn(group, "organize");
        long c = ruleIn(group, "organize");
        // Swapping a (order 1) and b (order 2) succeeds. The rows then hold ORDERID 2 and 1, and
        // one SystemLog row for request_rule records the 'Rules Organized Successfully' message.
        String swap = "{\"request_rules\":[{\"id\":" + a + ",\"order\":2},{\"id\":" + b + ",\"order\":1}]}";
        assertEquals("success", call("PUT", "/request_rules/_organize", swap).getJSONObject("response_status").getString("status"));
        assertEquals(2L, value("SELECT ORDERID FROM WFRule WHERE RULEID = ?", a));
        assertEquals(1L, value("SELECT ORDERID FROM WFRule WHERE RULEID = ?", b));
        assertEquals(1L, value("SELECT COUNT(*) FROM SystemLog WHERE MODULE = 'request_rule' AND MESSAGE LIKE 'Rules Organized Successfully%'"));

        // After the swap, a and b hold 2 and 1. Sending 3 with 2, or 9 with 1, is refused with
        // 4001 on "order".
        assertRefused(call("PUT", "/request_rules/_organize", "{\"request_rules\":[{\"id\":" + a + ",\"order\":3},{\"id\":" + b + ",\"order\":2}]}"), 4001, "order");
        assertRefused(call("PUT", "/request_rules/_organize", "{\"request_rules\":[{\"id\":" + a + ",\"order\":9},{\"id\":" + b + ",\"order\":1}]}"), 4001, "order");
        // Putting a sub-rule in the same organize request as a group rule is refused on "id". The
        // refused request leaves c's ORDERID at 3, as the check after it shows.
        long subRule = id(rule("\"is_subrule\":true"), "request_rule");
        assertRefused(call("PUT", "/request_rules/_organize", "{\"request_rules\":[{\"id\":" + c + ",\"order\":3},{\"id\":" + subRule + ",\"order\":1}]}"), 4001, "id");
        assertEquals(3L, value("SELECT ORDERID FROM WFRule WHERE RULEID = ?", c));
    }

    @Test
    void ruleWithItsActionsAndSubRulesIsDeletedAndListedAsAssociatedWorkflow() throws Exception {
        // Builds a chain of four rows: a sub-rule with its own action, an action that runs the
        // sub-rule through sub_rules, and a parent rule holding that action. Deleting the parent
        // must remove all four.
        long subAction = action("");
        long subRule = id(rule("\"is_subrule\":true,\"actions\":[{\"id\":" + subAction + "}]"), "request_rule");
        long runSub = action(",\"sub_rules\":{\"id\":" + subRule + "}");
        long parent = id(rule("\"actions\":[{\"id\":" + runSub + ",\"order\":1}]"), "request_rule");

        // _get_associated_workflows needs list_info with these module and rule_type criteria.
        // Given the sub-rule's id, it must list exactly the parent rule that reaches it through
        // the action.
        String criteria = "\"search_criteria\":[{\"field\":\"module\",\"value\":\"request\"},{\"field\":\"rule_type\",\"value\":\"business_rule\"}]";
        JSONArray associated = call("GET", "/request_rules/" + subRule + "/_get_associated_workflows", "{\"list_info\":{\"row_count\":5," + criteria + "}}")
                .getJSONArray("request_rules");
        assertEquals(1, associated.length());
        assertEquals(parent, associated.getJSONObject(0).getLong("id"));
        // Without an id in the path, the call is refused with 4001 and no field. With an id but no
        // list_info, or list_info without search_criteria, it is refused with 4012 naming the
        // missing path.
        assertRefused(call("GET", "/request_rules/_get_associated_workflows", "{\"list_info\":{" + criteria + "}}"), 4001, null);
        assertRefused(call("GET", "/request_rules/" + subRule + "/_get_associated_workflows", "{}"), 4012, "list_info");
        assertRefused(call("GET", "/request_rules/" + subRule + "/_get_associated_workflows", "{\"list_info\":{}}"), 4012, "list_info.search_criteria");

        // Deleting the parent removes it together with the sub-rule and both actions, which the
        // two counts prove.
        assertEquals("success", call("DELETE", "/request_rules/" + parent, null).getJSONObject("response_status").getString("status"));
        assertEquals(0L, value("SELECT COUNT(*) FROM WFRule WHERE RULEID IN (?, ?)", parent, subRule));
        assertEquals(0L, value("SELECT COUNT(*) FROM WFAction WHERE ACTIONID IN (?, ?)", runSub, subAction));
    }

    @Test
    void metaInfoIsRewrittenForTheModule() throws Exception {
        // module_type incident in the input rewrites the metainfo. module is hidden, criteria
        // points at the requests metainfo and allows empty, and the group href filters on
        // incident. Under actions, sub_rules becomes a lookup of the two sub_types whose href
        // carries "for":"incident".
        JSONObject fields = call("GET", "/request_rules/_metainfo", "{\"module_type\":\"incident\"}").getJSONObject("metainfo").getJSONObject("fields");
        assertFalse(fields.has("module"));
        assertEquals("/api/v3/requests/_metainfo?input_data={\"for\":\"request_rule.criteria\"}", fields.getJSONObject("criteria").getString("href"));
        assertTrue(fields.getJSONObject("criteria").getBoolean("allow_empty"));
        assertTrue(fields.getJSONObject("criteria_custom_function").getString("href").startsWith("/api/v3/custom_functions?input_data={\"list_info\""));
        assertTrue(fields.getJSONObject("group").getString("href").contains("\"value\":\"incident\""));
        JSONObject actions = fields.getJSONObject("actions");
        assertFalse(actions.has("href"));
        assertFalse(actions.getJSONObject("fields").has("name"));
        JSONObject subRules = actions.getJSONObject("fields").getJSONObject("sub_rules");
        assertEquals("lookup", subRules.getString("type"));
        assertEquals("[\"field_update\",\"custom_function\"]", subRules.getJSONArray("sub_type").toString());
        assertEquals("/api/v3/request_rules/_metainfo?input_data={\"for\":\"incident\"}", subRules.getString("href"));
    }

    @Test
    void allowedValuesAreTheModulesOnly() throws Exception {
        // A group in another module is written directly, so the allowed-values calls have
        // something they must leave out.
        long other = sql("INSERT INTO ModuleDefinition (NAME) VALUES ('problem_allowed')");
        sql("INSERT INTO WFRuleGroup (NAME, MODULEID) VALUES ('Other module group', ?)", other);
        // The events offered are exactly create and edit, in that order.
        JSONArray events = call("GET", "/request_rules/events/_allowed_values", null).getJSONArray("wfevents");
        assertEquals("create,edit", events.getJSONObject(0).getString("name") + "," + events.getJSONObject(1).getString("name"));
        assertEquals(2, events.length());
        JSONArray modules = call("GET", "/request_rules/extended_module/_allowed_values", null).getJSONArray("modules");
        assertEquals(1, modules.length());
        assertEquals("request", modules.getJSONObject(0).getString("name"));
        // Every group offered must belong to request, so the group inserted above cannot appear.
        JSONArray groups = call("GET", "/request_rules/group/_allowed_values", "{\"list_info\":{\"row_count\":100}}").getJSONArray("wfrule_groups");
        for (int i = 0; i < groups.length(); i++) {
            assertEquals("request", groups.getJSONObject(i).getJSONObject("module").getString("name"));
        }
    }

    @Test
    void listAndGetShowOnlyTheEntitysModuleRuleTypeAndSubRuleFlag() throws Exception {
        // Four rules share the name 'scope' and each breaks one condition at most: one is in
        // another module, one has rule type 'other', one has the sub-rule flag set, and own
        // matches all three. The name-filtered list must return only own, and fetching any of the
        // others by id is refused with 4007 on "id".
        long other = sql("INSERT INTO ModuleDefinition (NAME) VALUES ('problem_list')");
        long otherModule = sql("INSERT INTO WFRule (NAME, MODULEID, RULETYPE, ISSUBRULE) VALUES ('scope', ?, 'business_rule', FALSE)", other);
        long otherType = sql("INSERT INTO WFRule (NAME, MODULEID, RULETYPE, ISSUBRULE) VALUES ('scope', (SELECT MODULEID FROM ModuleDefinition WHERE NAME = 'request'), 'other', FALSE)");
        long subRule = sql("INSERT INTO WFRule (NAME, MODULEID, RULETYPE, ISSUBRULE) VALUES ('scope', (SELECT MODULEID FROM ModuleDefinition WHERE NAME = 'request'), 'business_rule', TRUE)");
        long own = sql("INSERT INTO WFRule (NAME, MODULEID, RULETYPE, ISSUBRULE) VALUES ('scope', (SELECT MODULEID FROM ModuleDefinition WHERE NAME = 'request'), 'business_rule', FALSE)");
        JSONArray listed = call("GET", "/request_rules", "{\"list_info\":{\"search_criteria\":{\"field\":\"name\",\"value\":\"scope\"}}}").getJSONArray("request_rules");
        assertEquals(1, listed.length());
        assertEquals(own, listed.getJSONObject(0).getLong("id"));
        for (long id : new long[]{otherModule, otherType, subRule}) {
            assertRefused(call("GET", "/request_rules/" + id, null), 4007, "id");
        }
    }

    @Test
    void aRuleTypeWithoutModuleDefaultScopesTheListAndAScopeThatFailsFailsIt() throws Exception {
        // Two rows with no MODULEID differ only in rule type. Both entities registered below map
        // WFRule through WFRuleHandler with rule_type defaulting to approval_rule, but only
        // typed_rule declares is_subrule.
        long own = sql("INSERT INTO WFRule (NAME, RULETYPE, ISSUBRULE) VALUES ('typed', 'approval_rule', FALSE)");
        sql("INSERT INTO WFRule (NAME, RULETYPE, ISSUBRULE) VALUES ('typed', 'business_rule', FALSE)");
        String fields = "{\"table\":\"WFRule\",\"handler\":\"WFRuleHandler\",\"fields\":[{\"name\":\"id\",\"column\":\"RULEID\",\"type\":\"long\",\"identifier\":true},"
                + "{\"name\":\"name\",\"column\":\"NAME\",\"type\":\"string\"},{\"name\":\"module\",\"column\":\"MODULEID\",\"type\":\"lookup\",\"entity\":\"module\"},"
                + "{\"name\":\"rule_type\",\"column\":\"RULETYPE\",\"type\":\"string\",\"default\":\"approval_rule\"}";
        Entity.register(new Entity("typed_rule", new JSONObject(fields + ",{\"name\":\"is_subrule\",\"column\":\"ISSUBRULE\",\"type\":\"boolean\",\"default\":false}]}")) { });
        Entity.register(new Entity("unflagged_rule", new JSONObject(fields + "]}")) { });
        try {
            // The module field has no default, so the rule_type default alone scopes the list to
            // the approval_rule row.
            JSONArray listed = call("GET", "/typed_rules", "{\"list_info\":{\"search_criteria\":{\"field\":\"name\",\"value\":\"typed\"}}}").getJSONArray("typed_rules");
            assertEquals(1, listed.length());
            assertEquals(own, listed.getJSONObject(0).getLong("id"));
            // The entity without an is_subrule field cannot be scoped the same way, and listing it
            // fails as a whole.
            assertEquals("failed", call("GET", "/unflagged_rules", null).getJSONObject("response_status").getString("status"));
        } finally {
            Entity.unregister("typed_rule");
            Entity.unregister("unflagged_rule");
        }
    }
}
