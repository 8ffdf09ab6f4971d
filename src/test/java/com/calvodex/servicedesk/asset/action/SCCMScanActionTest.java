/*
 * Exercises the SCCMScan.do endpoint, which saves, reads, lists, tests and deletes SCCM database
 * sources together with their scan schedules. Before the class, a SCCMDatabaseStandIn database
 * named CM_TEST with one login is started. Two Credentials rows are added, one with that login's
 * password and one with a different password, so a test can pick a login that connects or one that
 * fails. Requests go through TestApp as administrator, and conf builds the sccmConf form value
 * that save expects. Each test saves its sources under distinct names, because all tests share one
 * database and getAll lists every source saved so far.
 */
package com.calvodex.servicedesk.asset.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.setup.action.SNMPConfigurationActionTest;
import com.calvodex.servicedesk.testsupport.TestApp;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.hosts.SCCMDatabaseStandIn;

class SCCMScanActionTest {

    private static final String PATH = "/SCCMScan.do";
    /**
     * Set to one hour (3600000 ms) past class load, so the first scheduled scan always lies in the
     * future. The same value is expected back as SCHTIME, as SCHEDULE_TIME and inside the
     * formatted dates.
     */
    private static final long FIRST_SCAN = System.currentTimeMillis() + 3600000L;

    private static SCCMDatabaseStandIn db;
    private static Long credential;
    private static Long wrongPassword;

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        db = SCCMDatabaseStandIn.start(0, "CM_TEST", "tester", "right-pw");
        credential = addCredential("SCCM test login", "right-pw");
        wrongPassword = addCredential("SCCM wrong password", "wrong-pw");
    }

    @AfterAll
    static void stop() {
        db.stop();
    }

    /**
     * The generated CREDENTIALID is read from the row after add, and save sends it as credId.
     */
    private static Long addCredential(String name, String password) throws Exception {
        Row row = new Row("Credentials");
        row.set("NAME", name);
        row.set("USERNAME", "tester");
        row.set("PASSWORD", password);
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        dob.addRow(row);
        DataAccessUtil.getInstance().add(dob);
        return row.getLong("CREDENTIALID");
    }

    /**
     * Builds a JSON array of name/value objects from flat pairs, stepping two at a time. Every
     * value goes through String.valueOf, so port 1433 becomes "1433" and a credId of "0" stays
     * "0". Port and credId are typed Object so a test can pass either a number or a string.
     */
    private static String conf(String name, Object port, Object credId) {
        JSONArray conf = new JSONArray();
        Object[] pairs = {"name", name, "description", "Test site", "hostName", "localhost", "port", port, "dbName", "CM_TEST",
            "credId", credId, "siteId", "1", "schTime", FIRST_SCAN, "repeatFreq", "2"};
        for (int i = 0; i < pairs.length; i += 2) {
            conf.put(new JSONObject().put("name", pairs[i]).put("value", String.valueOf(pairs[i + 1])));
        }
        return new JSONObject().put("sccmConf", conf).toString();
    }

    /**
     * Parses every reply as JSON, so it suits only actions that answer JSON. GET requests that
     * expect the Not authorized page call TestApp.send directly.
     */
    private static JSONObject send(String method, String... params) throws Exception {
        return new JSONObject(TestApp.send(method, PATH, "administrator", TestApp.params(params)).body());
    }

    private static long save(String name) throws Exception {
        return send("POST", "action", "save", "sccmConf", conf(name, db.port(), credential)).getLong("SCCMID");
    }

    @Test
    void saveAddsTheSourceWithItsScheduleAndTestsItOnRequest() throws Exception {
        // With testNow true, save also runs a connection test and reports it separately under
        // TESTNOW. ACTION tells an ADD from an UPDATE.
        JSONObject reply = send("POST", "action", "save", "sccmConf", conf("SCCM Add", db.port(), credential), "testNow", "true");
        assertEquals("ADD", reply.getString("ACTION"));
        assertEquals("SUCCESS", reply.getString("status"));
        assertEquals("SUCCESS", reply.getString("TESTNOW"));
        DataObject sccm = DataAccessUtil.getInstance().get("SCCMConfigInfo", new Criteria(Column.getColumn("SCCMConfigInfo", "SCCMID"), reply.getLong("SCCMID"), Criteria.EQUAL));
        // The schedule is found through SCHEDULE_ID on the saved source. Periodic holds its period
        // and Task_Input holds its first run time.
        Object scheduleId = sccm.getFirstValue("SCCMConfigInfo", "SCHEDULE_ID");
        DataObject periodic = DataAccessUtil.getInstance().get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, Criteria.EQUAL));
        // A repeatFreq of 2 is expected to be stored as a TIME_PERIOD of 48, that is, 2 times 24.
        assertEquals(48L, periodic.getFirstValue("Periodic", "TIME_PERIOD"));
        DataObject task = DataAccessUtil.getInstance().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, Criteria.EQUAL));
        assertEquals(new Timestamp(FIRST_SCAN), task.getFirstValue("Task_Input", "SCHEDULE_TIME"));

        // Port 1 is not the database's port, so the immediate connection test is expected to
        // report FAILURE.
        assertEquals("FAILURE", send("POST", "action", "save", "sccmConf", conf("SCCM Wrong Port", 1, credential), "testNow", "true").getString("TESTNOW"));
    }

    @Test
    void saveRefusesEmptyValuesAMissingCredentialAnEmptySccmidAndGet() throws Exception {
        // An empty name fails the save, and so does an sccmid parameter that is present but empty.
        assertEquals("FAILED", send("POST", "action", "save", "sccmConf", conf("", db.port(), credential)).getString("status"));
        assertEquals("FAILED", send("POST", "action", "save", "sccmid", "", "sccmConf", conf("SCCM Empty Id", db.port(), credential)).getString("status"));
        // The same save sent by GET is refused with the Not authorized page instead of JSON.
        assertTrue(TestApp.send("GET", PATH, "administrator", TestApp.params("action", "save", "sccmConf", conf("SCCM Get", db.port(), credential))).body().contains("Not authorized"));
        // Skips the rest of the test on Windows. Elsewhere, a credId of 0 is expected to fail with
        // STATUS FAILURE and ISLINUX TRUE, upper-case keys unlike the lower-case status above.
        assumeFalse(System.getProperty("os.name").contains("Windows"));
        JSONObject reply = send("POST", "action", "save", "sccmConf", conf("SCCM No Login", db.port(), "0"));
        assertEquals("FAILURE", reply.getString("STATUS"));
        assertEquals("TRUE", reply.getString("ISLINUX"));
    }

    @Test
    void saveWithSccmidUpdatesTheSourceAndGetReadsItBack() throws Exception {
        long id = save("SCCM Before");
        // Passing the saved sccmid turns the save into an UPDATE. The new name, port 1433 and the
        // wrong-password credential must all replace the old values.
        JSONObject reply = send("POST", "action", "save", "sccmid", String.valueOf(id), "sccmConf", conf("SCCM After", 1433, wrongPassword));
        assertEquals("UPDATE", reply.getString("ACTION"));
        assertEquals("SUCCESS", reply.getString("status"));
        JSONObject got = send("GET", "action", "get", "sccmid", String.valueOf(id));
        assertEquals("SCCM After", got.getString("SCCMNAME"));
        assertEquals(1433, got.getInt("PORT"));
        assertEquals("SCCM wrong password", got.getString("CREDNAME"));
        // siteId 1 from conf is read back as the site name Head Office. The schedule time comes
        // back both as raw milliseconds and as a display string formatted in the default time zone
        // and locale.
        assertEquals("Head Office", got.getString("SITENAME"));
        assertEquals(FIRST_SCAN, got.getLong("SCHTIME"));
        assertEquals(2, got.getInt("REPEATFREQ"));
        assertEquals(new SimpleDateFormat("dd MMM yyyy, HH:mm:ss").format(FIRST_SCAN), got.getString("SCHTIMEDISPLAY"));
    }

    @Test
    void testConnectsToTheDatabaseAndFailsWithAWrongPasswordOrPort() throws Exception {
        // The test action reads a saved source by sccmid and connects with its stored values. Only
        // the source with the right credential and the database's port succeeds.
        assertEquals("SUCCESS", send("GET", "action", "test", "sccmid", String.valueOf(save("SCCM Test"))).getString("STATUS"));
        long wrong = send("POST", "action", "save", "sccmConf", conf("SCCM Bad Login", db.port(), wrongPassword)).getLong("SCCMID");
        assertEquals("FAILURE", send("GET", "action", "test", "sccmid", String.valueOf(wrong)).getString("STATUS"));
        long badPort = send("POST", "action", "save", "sccmConf", conf("SCCM Bad Port", 1, credential)).getLong("SCCMID");
        assertEquals("FAILURE", send("GET", "action", "test", "sccmid", String.valueOf(badPort)).getString("STATUS"));
    }

    @Test
    void getAllListsSourcesWithFirstScanDefaultsOrTheirLastScan() throws Exception {
        // fresh never gets an audit row, so it keeps the first-scan defaults. scanned is linked to
        // a hand-made audit row below.
        long fresh = save("SCCM Fresh");
        long scanned = save("SCCM Scanned");
        Row audit = new Row("SCCMScanAudit");
        audit.set("DEVICESUCCESSCOUNT", 12L);
        audit.set("SCANSTATUS", true);
        audit.set("COMMENT", "Scanned");
        audit.set("STARTTIME", new Timestamp(FIRST_SCAN));
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        dob.addRow(audit);
        DataAccessUtil.getInstance().add(dob);
        // Saving a source is expected to create its SCCMLastScanMap row. Pointing that row's
        // AUDITID at the new audit makes it the source's last scan.
        DataObject map = DataAccessUtil.getInstance().get("SCCMLastScanMap", new Criteria(Column.getColumn("SCCMLastScanMap", "SCCMID"), scanned, Criteria.EQUAL));
        map.getFirstRow("SCCMLastScanMap").set("AUDITID", audit.get("AUDITID"));
        DataAccessUtil.getInstance().update(map);

        JSONArray all = send("GET", "action", "getAll").getJSONArray("SCCMDETAILS");
        JSONObject first = null;
        JSONObject last = null;
        // Finds both sources by SCCMID among all listed sources. Each ternary keeps the previous
        // match, so a missing source leaves its variable null and the assertions below throw.
        for (int i = 0; i < all.length(); i++) {
            first = all.getJSONObject(i).getLong("SCCMID") == fresh ? all.getJSONObject(i) : first;
            last = all.getJSONObject(i).getLong("SCCMID") == scanned ? all.getJSONObject(i) : last;
        }
        // Formatted to minutes, unlike the seconds in SCHTIMEDISPLAY, so it matches NEXTSCANTIME
        // and STARTTIME as the list shows them.
        String next = new SimpleDateFormat("dd MMM yyyy, HH:mm").format(FIRST_SCAN);
        assertEquals(next, first.getString("NEXTSCANTIME"));
        assertEquals("Head Office", first.getString("SITENAME"));
        // SCANSTATUS is a JSON boolean false for the unscanned source but the string "true" for
        // the scanned one, so the two checks compare exact types.
        assertEquals(false, first.get("SCANSTATUS"));
        assertEquals("The first scan has not run yet.", first.getString("SCANDESC"));
        assertEquals("0", first.getString("LASTSCANID"));
        // Audit values come back as strings: the device count 12 as "12", just as the unscanned
        // source's LASTSCANID came back as "0".
        assertEquals("12", last.getString("TOTALSCANNEDCOUNT"));
        assertEquals("true", last.get("SCANSTATUS"));
        assertEquals(next, last.getString("STARTTIME"));
    }

    @Test
    void deleteRemovesTheSourceAndItsScheduleAndAnUnknownOneFails() throws Exception {
        long id = save("SCCM Delete");
        Object scheduleId = DataAccessUtil.getInstance().get("SCCMConfigInfo", new Criteria(Column.getColumn("SCCMConfigInfo", "SCCMID"), id, Criteria.EQUAL)).getFirstValue("SCCMConfigInfo", "SCHEDULE_ID");
        // Delete sent by GET is refused, so the source still exists for the POST that follows.
        assertTrue(TestApp.send("GET", PATH, "administrator", TestApp.params("action", "delete", "sccmid", String.valueOf(id))).body().contains("Not authorized"));
        assertEquals("SUCCESS", send("POST", "action", "delete", "sccmid", String.valueOf(id)).getString("STATUS"));
        assertFalse(send("GET", "action", "getAll").toString().contains("SCCM Delete"));
        // Deleting the source also removes its Periodic row, found through the SCHEDULE_ID read
        // before the delete.
        assertTrue(DataAccessUtil.getInstance().get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, Criteria.EQUAL)).isEmpty());
        // A second delete of the same id fails and leaves a SystemLog row carrying the exact
        // failure message.
        assertEquals("FAILURE", send("POST", "action", "delete", "sccmid", String.valueOf(id)).getString("STATUS"));
        assertFalse(DataAccessUtil.getInstance().get("SystemLog", new Criteria(Column.getColumn("SystemLog", "MESSAGE"), "Failed to delete the SCCM: ", Criteria.EQUAL)).isEmpty());
    }

    @Test
    void pagesAreShownWithAssetsOnAndRefusedWithAssetsOff() throws Exception {
        // Without parameters the endpoint renders the Admin tab page rather than JSON.
        assertTrue(TestApp.send("GET", PATH, "administrator", null).body().contains("<p id=\"tabName\">Admin</p>"));
        String add = TestApp.send("GET", PATH, "administrator", TestApp.params("action", "showSCCMpopUp", "editSCCM", "5")).body();
        assertTrue(add.contains("<span id=\"editSCCM\">5</span>"), add);
        // Turns assets off through SNMPConfigurationActionTest's helper and always back on in
        // finally, because the other tests in the run expect assets on.
        SNMPConfigurationActionTest.setAssets(false);
        try {
            assertTrue(TestApp.send("GET", PATH, "administrator", TestApp.params("action", "getAll")).body().contains("Not authorized"));
        } finally {
            SNMPConfigurationActionTest.setAssets(true);
        }
    }
}
