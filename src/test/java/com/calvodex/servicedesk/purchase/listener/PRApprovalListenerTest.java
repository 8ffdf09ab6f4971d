/*
 * Tests purchase request approvals through the REST API: creating a request with an approval
 * level, sending it for approval, approving, rejecting, and deleting approvals or levels. The
 * public static helpers and the GreenMail SMTP server are shared with BackupApproverUtilTest,
 * which calls start and stop itself. Application mail reaches this server because start publishes
 * its port as mail.smtp.port, and tests then wait for messages by address and subject. Where the
 * API does not show database state, it is checked directly with TestData.value.
 */
package com.calvodex.servicedesk.purchase.listener;

import static com.calvodex.servicedesk.testsupport.TestData.exec;
import static com.calvodex.servicedesk.testsupport.TestData.user;
import static com.calvodex.servicedesk.testsupport.TestData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testsupport.TestApp;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Purchase request approvals through the API servlet, mails read at the SMTP stand-in. */
public class PRApprovalListenerTest {

    /**
     * Public and static so that BackupApproverUtilTest can read received mail directly.
     */
    public static GreenMail smtp;

    @BeforeAll
    public static void start() throws Exception {
        TestApp.start();
        // The setup asks for port 0, so the port in use is read back from the running SMTP service
        // and published as mail.smtp.port.
        smtp = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
    }

    @AfterAll
    public static void stop() {
        // Cleared before the server stops, so later classes do not send mail to a closed port.
        System.clearProperty("mail.smtp.port");
        smtp.stop();
    }

    public static JSONObject api(String method, String path, String login, String input) throws Exception {
        return TestApp.api(method, path, login, input);
    }

    /** Subject and body of the last mail to the address whose subject has the text, waited for. */
    public static String mail(String address, String subject) throws Exception {
        // Retries 50 times with 100 ms between tries, about five seconds, because mail may arrive
        // after the API call returns. Each pass keeps the last matching message, so a later mail
        // with the same subject shadows an older one.
        for (int i = 0; i < 50; i++) {
            String found = null;
            for (MimeMessage m : smtp.getReceivedMessagesForDomain(address)) {
                found = m.getSubject().contains(subject) ? m.getSubject() + "\n" + GreenMailUtil.getBody(m) : found;
            }
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no mail '" + subject + "' to " + address);
    }

    /** A request of the technician with a level (rule "and" or "or") of approvals of the approvers; the level. */
    public static JSONObject request(long technician, String rule, long... approvers) throws Exception {
        // The request is created first and only its id is kept. The level is then posted as level
        // 1 with one approval per approver in the given order, the order that approval(level, i)
        // relies on.
        long pr = api("POST", "/purchase_requests", "administrator", "{\"purchase_request\":{\"title\":\"Laptops\",\"technician\":{\"id\":" + technician + "}}}")
                .getJSONObject("purchase_request").getLong("id");
        JSONArray approvals = new JSONArray();
        for (long approver : approvers) {
            approvals.put(new JSONObject().put("approver", new JSONObject().put("id", approver)));
        }
        return api("POST", "/purchase_requests/" + pr + "/approval_levels", "administrator", new JSONObject().put("pr_approval_level", new JSONObject()
                .put("level", 1).put("rule", new JSONObject().put("value", rule)).put("approvals", approvals)).toString()).getJSONObject("pr_approval_level");
    }

    /**
     * The approvals URL of a level. Action calls append /_send_notification or an approval id to
     * it.
     */
    public static String path(JSONObject level) {
        return "/purchase_requests/" + level.getJSONObject("purchase_request").getLong("id") + "/approval_levels/" + level.getLong("id") + "/approvals";
    }

    static String status(JSONObject level) throws Exception {
        return api("GET", "/purchase_requests/" + level.getJSONObject("purchase_request").getLong("id"), "administrator", null)
                .getJSONObject("purchase_request").getJSONObject("status").getString("name");
    }

    /**
     * Index i follows the order of the approvers passed to request.
     */
    public static long approval(JSONObject level, int i) {
        return level.getJSONArray("approvals").getJSONObject(i).getLong("id");
    }

    @Test
    void sendingALevelMailsItsApproversAndMakesTheRequestPending() throws Exception {
        long ann = user("pr-ann", "ACTIVE");
        long ned = user("pr-ned", "ACTIVE");
        // Ned has no email address, so sending lists him under empty_email_approvals while the
        // mailed approver appears under mail_sent_success_approvals.
        exec("UPDATE SDUser SET EMAILID = NULL WHERE USERID = ?", ned);
        exec("UPDATE AaaUser SET DISPLAY_NAME = 'Ned' WHERE USER_ID = ?", ned);
        JSONObject level = request(user("pr-tom", "ACTIVE"), "and", ann, ned);

        JSONObject sent = api("PUT", path(level) + "/_send_notification", "administrator", null).getJSONObject("approval");
        assertEquals("[\"Jane Doe\"]", sent.getJSONArray("mail_sent_success_approvals").toString());
        assertEquals("[\"Ned\"]", sent.getJSONArray("empty_email_approvals").toString());
        assertTrue(mail("pr-ann@example.org", "awaits your approval").contains("(level 1) awaits your approval: http://localhost:8080/PurchaseRequest.do?task=viewPR"));
        assertEquals("Pending Approval", status(level));
        // After sending, both approvals, Ned's included, are counted with STATUSID 2.
        assertEquals(2L, value("SELECT COUNT(*) FROM ApprovalDetails WHERE APPROVAL_LEVEL_ID = ? AND STATUSID = 2", level.getLong("id")));
    }

    @Test
    void theLastApprovalApprovesTheRequestAndARejectionRejectsIt() throws Exception {
        long ann = user("pr-ann2", "ACTIVE");
        long bob = user("pr-bob2", "ACTIVE");
        JSONObject level = request(user("pr-tom2", "ACTIVE"), "and", ann, bob);
        api("PUT", path(level) + "/_send_notification", "administrator", null);
        // Bob acting on Ann's approval is refused with 4002.
        assertEquals(4002, api("PUT", path(level) + "/" + approval(level, 0) + "/_approve", "pr-bob2", null)
                .getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
        api("PUT", path(level) + "/" + approval(level, 0) + "/_approve", "pr-ann2", "{\"approval\":{\"comments\":\"fine\"}}");
        // Under rule and, the request stays pending until every approval of the level has been
        // given.
        assertEquals("Pending Approval", status(level));
        api("PUT", path(level) + "/" + approval(level, 1) + "/_approve", "pr-bob2", null);
        assertEquals("Approved", status(level));
        assertTrue(mail("pr-tom2@example.org", "is approved").contains("is Approved."));
        long pr = level.getJSONObject("purchase_request").getLong("id");
        // The request history is expected to hold exactly two diffs, both with current value A.
        assertEquals("A,A", value("SELECT LISTAGG(d.CURRENT_VALUE, ',') FROM PRHistory h JOIN PRHistoryDiff d ON d.HISTORYID = h.HISTORYID WHERE h.REQUESTID = ?", pr));

        level = request(user("pr-tom3", "ACTIVE"), "or", ann, bob);
        api("PUT", path(level) + "/_send_notification", "administrator", null);
        // Under rule or, one rejection rejects the request. The comment carries HTML and a dollar
        // sign so that escaping can be checked.
        api("PUT", path(level) + "/" + approval(level, 0) + "/_reject", "pr-ann2", "{\"approval\":{\"comments\":\"too <b>dear</b> at $5\"}}");
        assertEquals("Rejected", status(level));
        JSONObject rejected = api("GET", "/purchase_requests/" + level.getJSONObject("purchase_request").getLong("id") + "/approval_levels/" + level.getLong("id"),
                "administrator", null).getJSONObject("pr_approval_level");
        // Through the API the comment comes back unescaped, with status Denied and Ann recorded as
        // the actor.
        assertEquals("Denied " + ann + " too <b>dear</b> at $5", rejected.getJSONObject("status").getString("name") + " "
                + rejected.getJSONObject("action_taken_by").getLong("id") + " " + rejected.getString("comments"));
        // ApprovalHistory also keeps the raw comment, together with STATUSID 4.
        assertEquals(ann + " too <b>dear</b> at $5 4", value("SELECT APPROVEDBY || ' ' || CAST(COMMENTS AS VARCHAR) || ' ' || STATUSID FROM ApprovalHistory WHERE APPROVAL_LEVEL_ID = ?",
                level.getLong("id")));
        String mail = mail("pr-tom3@example.org", "is rejected");
        // The mail body escapes the comment: < and > become entities, and $ becomes &#36;.
        assertTrue(mail.contains("too &lt;b&gt;dear&lt;/b&gt; at &#36;5 http://localhost:8080/PurchaseRequest.do?task=viewPR&requestId="), mail);
        // The other approver of the rejected level is mailed as well.
        assertTrue(mail("pr-bob2@example.org", "is rejected").startsWith("Purchase request"));
        assertEquals("R", value("SELECT d.CURRENT_VALUE FROM PRHistory h JOIN PRHistoryDiff d ON d.HISTORYID = h.HISTORYID WHERE h.REQUESTID = ?",
                level.getJSONObject("purchase_request").getLong("id")));
    }

    @Test
    void deletesAreRefusedOrRecomputeTheStatusAndAnApprovalAddedToAnApprovedRequestReopensIt() throws Exception {
        long ann = user("pr-ann4", "ACTIVE");
        JSONObject level = request(user("pr-tom4", "ACTIVE"), "and", ann);
        String levelPath = "/purchase_requests/" + level.getJSONObject("purchase_request").getLong("id") + "/approval_levels/" + level.getLong("id");
        // Before sending, deleting the level's only approval is refused with 4201. After sending,
        // deleting the whole level is refused with the same code.
        assertEquals(4201, api("DELETE", path(level) + "/" + approval(level, 0), "administrator", null)
                .getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
        api("PUT", path(level) + "/_send_notification", "administrator", null);
        assertEquals(4201, api("DELETE", levelPath, "administrator", null)
                .getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
        api("PUT", path(level) + "/" + approval(level, 0) + "/_approve", "pr-ann4", null);
        assertEquals("Approved", status(level));

        // Adding an approver to an approved level puts the request back to Open. It also resets
        // every approval of the level, including the one already given, to STATUSID 1.
        long added = api("POST", path(level), "administrator", "{\"pr_approval\":{\"approver\":{\"id\":" + user("pr-bob4", "ACTIVE") + "}}}")
                .getJSONObject("pr_approval").getLong("id");
        assertEquals("Open", status(level));
        assertEquals(0L, value("SELECT COUNT(*) FROM ApprovalDetails WHERE APPROVAL_LEVEL_ID = ? AND STATUSID <> 1", level.getLong("id")));
        // Once the added approval is removed, sending again and approving bring the request back
        // to Approved.
        api("DELETE", path(level) + "/" + added, "administrator", null);
        api("PUT", path(level) + "/_send_notification", "administrator", null);
        api("PUT", path(level) + "/" + approval(level, 0) + "/_approve", "pr-ann4", null);
        assertEquals("Approved", status(level));
        // With the level's status set to 1 in SQL, deleting the level is expected to leave the
        // request Open.
        exec("UPDATE ApprovalLevel SET STATUSID = 1 WHERE APPROVAL_LEVEL_ID = ?", level.getLong("id"));
        api("DELETE", levelPath, "administrator", null);
        assertEquals("Open", status(level));
    }
}
