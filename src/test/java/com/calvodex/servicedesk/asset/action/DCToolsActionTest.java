/*
 * Drives the DCTools.do endpoint over HTTP through TestApp. The GET page renders one action for a
 * workstation, and the POST relay turns a JSON action into console URLs. All tests share one
 * DCServerStandIn, started once before the class. Its URL is published through the dc.server.url
 * system property so the application builds its links against it, and both are torn down after the
 * class. A test that changes a shared row, such as the IS_OLD_CUSTOMER parameter, puts it back in
 * a finally block so the other tests see the default state.
 */
package com.calvodex.servicedesk.asset.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.testsupport.TestApp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.hosts.DCServerStandIn;

class DCToolsActionTest {

    private static final String PATH = "/DCTools.do";

    private static DCServerStandIn dc;

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        // The argument 0 is passed as is, and every expected link below is built from dc.url()
        // rather than from a fixed address.
        dc = DCServerStandIn.start(0);
        System.setProperty("dc.server.url", dc.url());
    }

    @AfterAll
    static void stop() {
        // Cleared before stopping, so no later test class in the same JVM picks up the address of
        // a stopped server.
        System.clearProperty("dc.server.url");
        dc.stop();
    }

    /**
     * Renders the remote action page for the given login and workstation. requestId is fixed at 7,
     * which the first test expects echoed back in the page.
     */
    private static String page(String login, String wsName) throws Exception {
        return TestApp.send("GET", PATH, login, TestApp.params("operation", "AssetAction", "dcaction", "remote", "wsName", wsName, "requestId", "7")).body();
    }

    /**
     * Always posts as administrator. The body is returned raw because a malformed data value
     * yields an empty body rather than JSON.
     */
    private static String relay(String data) throws Exception {
        return TestApp.send("POST", PATH, "administrator", TestApp.params("operation", "AssetAction_Post", "data", data)).body();
    }

    @Test
    void actionPageForAKnownWorkstationAndPrivilegeErrorForAnUnknownOne() throws Exception {
        String page = page("administrator", "WS-001");
        assertTrue(page.contains("<span id=\"action\">remote</span>") && page.contains("<span id=\"wsName\">WS-001</span>")
                && page.contains("<span id=\"requestId\">7</span>"), page);
        // An unknown workstation name gives no error status. It gives a page with
        // technicianAllowed false and the privilege message.
        String refused = page("administrator", "NO-SUCH-WS");
        assertTrue(refused.contains("<p id=\"technicianAllowed\">false</p>"), refused);
        assertTrue(refused.contains("<p id=\"ErrorMsg\">You do not have the privilege to view this workstation.</p>"), refused);
    }

    @Test
    void aRestrictedUserReachesOnlyTheWorkstationsTheyOwn() throws Exception {
        // Adds a workstation that the guest login is not expected to own. SystemInfo points back
        // at the resource through WORKSTATIONID, so both rows go into one DataObject.
        Row resource = new Row("Resources");
        resource.set("RESOURCENAME", "WS-NOT-GUESTS");
        Row systemInfo = new Row("SystemInfo");
        systemInfo.set("WORKSTATIONID", resource.get("RESOURCEID"));
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        dob.addRow(resource);
        dob.addRow(systemInfo);
        DataAccessUtil.getInstance().add(dob);
        // The lowercase name is echoed exactly as sent, so the page shows ws-001 and not a
        // normalised form.
        assertTrue(page("guest", "ws-001").contains("<span id=\"wsName\">ws-001</span>"));
        assertTrue(page("guest", "WS-NOT-GUESTS").contains("id=\"ErrorMsg\""));
    }

    @Test
    void relayRewritesTheConsoleUrlWithATicketAndKeepsTheFragment() throws Exception {
        JSONObject reply = new JSONObject(relay("{\"action\":\"remote\",\"wsName\":\"WS-001\"}"));
        // Pattern.quote makes the URL prefix literal, so the ? and & in it are not regex syntax.
        // The 36-character group of hex digits and dashes captures the ticket, and
        // #/remote-control must follow it. For example, a ticket shaped 8-4-4-4-12 has 32 hex
        // digits plus 4 dashes.
        Matcher m = Pattern.compile(Pattern.quote(dc.url() + "/webclient/rds?computer=WS-001&isUserHasCallAccess=true&integrationMode=true&ticket=")
                + "([0-9a-f-]{36})#/remote-control").matcher(reply.getString("rds_uri"));
        assertTrue(m.matches(), reply.toString());
        // The captured ticket must exist as a PluginAuthTicket row owned by USERID 1, the id this
        // test expects for the administrator login.
        DataObject ticket = DataAccessUtil.getInstance().get("PluginAuthTicket", new Criteria(Column.getColumn("PluginAuthTicket", "TICKET"), m.group(1), Criteria.EQUAL));
        assertEquals(1L, ticket.getFirstValue("PluginAuthTicket", "USERID"));
        // The work-log link is checked without isUserHasCallAccess, and a successful remote action
        // carries no sdp_status at all.
        assertTrue(reply.getString("WorkLogUrl").contains("?computer=WS-001&integrationMode=true&ticket="), reply.toString());
        assertFalse(reply.has("sdp_status"));

        String chat = new JSONObject(relay("{\"action\":\"chat\",\"wsName\":\"WS-001\"}")).getString("chat_uri");
        assertTrue(chat.startsWith(dc.url() + "/webclient/chat?computer=WS-001&integrationMode=true&ticket="), chat);
        // Of the three actions, only shutdown is expected to answer with sdp_status success.
        // Remote and chat answer with URLs.
        assertEquals("success", new JSONObject(relay("{\"action\":\"shutdown\",\"wsName\":\"WS-001\"}")).getString("sdp_status"));
        assertEquals("", relay("{not json"));
    }

    @Test
    void remoteControlWithoutCallAccessFailsForANewCustomer() throws Exception {
        // With callAccess false, the reply still carries an rds_uri with a ticket, next to the
        // failed status and code 80006.
        JSONObject reply = new JSONObject(relay("{\"action\":\"remote\",\"wsName\":\"WS-001\",\"callAccess\":false}"));
        assertEquals("failed", reply.getString("sdp_status"));
        assertEquals("80006", reply.getString("errorDesc"));
        assertTrue(reply.getString("rds_uri").contains("&integrationMode=true&ticket="));

        // Sets the IS_OLD_CUSTOMER parameter to true. The same query object is reused in finally
        // with the value false, so the row is restored even when the assertion fails.
        UpdateQueryImpl oldCustomer = new UpdateQueryImpl("DCParameters");
        oldCustomer.setUpdateColumn("PARAMVALUE", "true");
        oldCustomer.setCriteria(new Criteria(Column.getColumn("DCParameters", "PARAMNAME"), "IS_OLD_CUSTOMER", Criteria.EQUAL));
        DataAccessUtil.getInstance().update(oldCustomer);
        try {
            // For an old customer the same request reports no status at all, so the refusal
            // depends on this parameter.
            assertFalse(new JSONObject(relay("{\"action\":\"remote\",\"wsName\":\"WS-001\",\"callAccess\":false}")).has("sdp_status"));
        } finally {
            oldCustomer.setUpdateColumn("PARAMVALUE", "false");
            DataAccessUtil.getInstance().update(oldCustomer);
        }
    }
}
