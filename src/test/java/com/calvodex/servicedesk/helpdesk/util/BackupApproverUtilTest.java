/*
 * Tests backup approver windows, in which an approver is covered by a backup between two times and
 * pending approvals may be moved to the backup. Setup and teardown reuse PRApprovalListenerTest,
 * so these tests share its running app and SMTP server and its helpers for requests, approval
 * paths and mail lookups. window creates a window through the backup_approvers API, sent makes a
 * pending approval, and the TestData helpers insert rows or read single values directly in SQL.
 * The sweep test also runs BackupApproverTask through the task engine and polls the database until
 * the task has run.
 */
package com.calvodex.servicedesk.helpdesk.util;

import static com.calvodex.servicedesk.purchase.listener.PRApprovalListenerTest.api;
import static com.calvodex.servicedesk.purchase.listener.PRApprovalListenerTest.approval;
import static com.calvodex.servicedesk.purchase.listener.PRApprovalListenerTest.mail;
import static com.calvodex.servicedesk.purchase.listener.PRApprovalListenerTest.path;
import static com.calvodex.servicedesk.purchase.listener.PRApprovalListenerTest.request;
import static com.calvodex.servicedesk.testsupport.TestData.exec;
import static com.calvodex.servicedesk.testsupport.TestData.sql;
import static com.calvodex.servicedesk.testsupport.TestData.user;
import static com.calvodex.servicedesk.testsupport.TestData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.helpdesk.task.BackupApproverTask;
import com.calvodex.servicedesk.purchase.listener.PRApprovalListenerTest;

import jakarta.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Backup approvers through the API servlet and the task engine, mails read at the SMTP stand-in. */
class BackupApproverUtilTest {

    /**
     * One day in milliseconds, 24 × 3600000. Window times and the SQL shift below are offsets from
     * now in these units.
     */
    static final long DAY = 86400000L;

    @BeforeAll
    static void start() throws Exception {
        PRApprovalListenerTest.start();
    }

    @AfterAll
    static void stop() {
        PRApprovalListenerTest.stop();
    }

    /**
     * Nests the approver, backup, from, to and move_pending_approvals fields inside a
     * backup_approver object. It returns the API reply, including any error code.
     */
    static JSONObject window(String login, long approver, long backup, long from, long to, boolean move) throws Exception {
        return api("POST", "/backup_approvers", login, new JSONObject().put("backup_approver", new JSONObject().put("user", new JSONObject().put("id", approver))
                .put("backup_approver", new JSONObject().put("id", backup)).put("from", from).put("to", to).put("move_pending_approvals", move)).toString());
    }

    /** A request whose level of one approval of the approver (rule "and" or "or") was sent; the level. */
    static JSONObject sent(long approver, String rule) throws Exception {
        // The technician login is built from the approver id, so each approver gets a technician
        // with its own name.
        JSONObject level = request(user("ba-tom" + approver, "ACTIVE"), rule, approver);
        api("PUT", path(level) + "/_send_notification", "administrator", null);
        return level;
    }

    /**
     * Reads the status_code of the first message only.
     */
    static int code(JSONObject reply) {
        return reply.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
    }

    @Test
    void aWindowOverlappingNoneMovesPendingApprovalsToTheBackupAndMailsBoth() throws Exception {
        long ann = user("ba-ann", "ACTIVE");
        long bea = user("ba-bea", "ACTIVE");
        exec("UPDATE AaaUser SET DISPLAY_NAME = 'Bea' WHERE USER_ID = ?", bea);
        JSONObject level = sent(ann, "and");
        // A purchase order with approval level 2 and a pending approval for Ann is inserted
        // directly in SQL. This checks that the move covers purchase orders as well as requests.
        long po = sql("INSERT INTO PurchaseOrder (PONAME, HELPDESKID) VALUES ('Toner', 1)");
        long poLevel = sql("INSERT INTO ApprovalLevel (\"LEVEL\", STATUSID) VALUES (2, 2)");
        exec("INSERT INTO Purchase_ApprovalLevel (APPROVAL_LEVEL_ID, ENTITYID) VALUES (?, ?)", poLevel, po);
        exec("INSERT INTO ApprovalDetails (APPROVAL_LEVEL_ID, APPROVERID, STATUSID) VALUES (?, ?, 2)", poLevel, ann);
        // Dan approves this or-level, so Ann's approval in it is no longer pending and must not be
        // moved. The loop further down checks that the backup gets no mail about it.
        JSONObject approved = request(user("ba-tom2", "ACTIVE"), "or", ann, user("ba-dan", "ACTIVE"));
        api("PUT", path(approved) + "/_send_notification", "administrator", null);
        api("PUT", path(approved) + "/" + approval(approved, 1) + "/_approve", "ba-dan", null);
        long now = System.currentTimeMillis();

        // A guest may not create a window and gets 4002.
        assertEquals(4002, code(window("guest", 2, bea, now, now + DAY, true)));
        // The window starts a minute in the past, so it is already open and the pending approvals
        // move at once.
        window("administrator", ann, bea, now - 60000, now + DAY, true);
        assertTrue(mail("ba-bea@example.org", "Purchase request " + level.getJSONObject("purchase_request").getLong("id") + " awaits").contains("(level 1)"));
        assertTrue(mail("ba-bea@example.org", "Purchase order " + po + " awaits").contains("\"Toner\" (level 2)"));
        assertTrue(mail("ba-ann@example.org", "Purchase order-" + po + " sent to Bea").contains("PurchaseOrder.do?module=view&poID=" + po));
        assertTrue(mail("ba-ann@example.org", "Backup approver from").contains("Bea approves for Jane Doe"));
        // Waits for the backup's own notice before the scan below, so that scan runs after the
        // mails from this window have been delivered.
        mail("ba-bea@example.org", "Backup approver from");
        for (MimeMessage m : PRApprovalListenerTest.smtp.getReceivedMessagesForDomain("ba-bea@example.org")) {
            assertFalse(m.getSubject().startsWith("Purchase request " + approved.getJSONObject("purchase_request").getLong("id") + " "));
        }
        // A window making Bea an approver overlaps her own backup duty by half a day and is
        // answered with 4001.
        assertEquals(4001, code(window("administrator", bea, user("ba-cid", "ACTIVE"), now + DAY / 2, now + 2 * DAY, false)));
    }

    @Test
    void theSweepMovesPendingApprovalsOnceTheWindowBegins() throws Exception {
        long ann = user("ba-ann5", "ACTIVE");
        long bea = user("ba-bea5", "ACTIVE");
        sent(ann, "and");
        long now = System.currentTimeMillis();
        // Starts three days ahead, so nothing is moved yet and IS_PENDING_MOVED stays false.
        long id = window("administrator", ann, bea, now + 3 * DAY, now + 4 * DAY, true).getJSONObject("backup_approver").getLong("id");
        assertEquals(false, value("SELECT IS_PENDING_MOVED FROM BackupApproverDetails WHERE BACKUPAPPROVERDETAILSID = ?", id));
        // Shifts the window into the present in SQL instead of waiting, so the sweep finds it
        // open.
        exec("UPDATE BackupApproverDetails SET FROM_DATE = ?, TO_DATE = ? WHERE BACKUPAPPROVERDETAILSID = ?", now - 60000, now + DAY, id);

        // Runs the task once, at once and off the test thread. The test therefore waits for the
        // task's mail and then polls the flag.
        Scheduler.getInstance().executeAsynchronously(BackupApproverTask.class.getName(), 0L, null, null, -1, null, "backup-approver-test");
        assertTrue(mail("ba-bea5@example.org", "awaits your approval").contains("(level 1)"));
        // Polls up to 50 times at 100 ms, about five seconds, because the flag may be set after
        // the mail has arrived.
        for (int i = 0; i < 50 && !Boolean.TRUE.equals(value("SELECT IS_PENDING_MOVED FROM BackupApproverDetails WHERE BACKUPAPPROVERDETAILSID = ?", id)); i++) {
            Thread.sleep(100);
        }
        assertEquals(true, value("SELECT IS_PENDING_MOVED FROM BackupApproverDetails WHERE BACKUPAPPROVERDETAILSID = ?", id));
    }

    @Test
    void theApproverIsToldWhenTheBackupActsAndADeletedBackupsWindowsEnd() throws Exception {
        long ann = user("ba-ann6", "ACTIVE");
        long bea = user("ba-bea6", "ACTIVE");
        JSONObject level = sent(ann, "or");
        long now = System.currentTimeMillis();
        // An open window for Ann and a future one for Cid, both with Bea as backup and without
        // moving pending approvals.
        long current = window("administrator", ann, bea, now - 60000, now + DAY, false).getJSONObject("backup_approver").getLong("id");
        long future = window("administrator", user("ba-cid6", "ACTIVE"), bea, now + 10 * DAY, now + 11 * DAY, false).getJSONObject("backup_approver").getLong("id");

        // Bea acts on Ann's approval as her backup. Under rule or, this one approval is enough.
        api("PUT", path(level) + "/" + approval(level, 0) + "/_approve", "ba-bea6", null);
        assertTrue(mail("ba-ann6@example.org", "Approved Purchase request-").contains("your backup approver Jane Doe Approved"));
        // Deleting the backup user removes her window that has not begun and ends the open one, so
        // the open window's TO_DATE is at most the current time.
        api("DELETE", "/users/" + bea, "administrator", null);
        assertEquals(0L, value("SELECT COUNT(*) FROM BackupApproverDetails WHERE BACKUPAPPROVERDETAILSID = ?", future));
        assertTrue((Long) value("SELECT TO_DATE FROM BackupApproverDetails WHERE BACKUPAPPROVERDETAILSID = ?", current) <= System.currentTimeMillis());
    }
}
