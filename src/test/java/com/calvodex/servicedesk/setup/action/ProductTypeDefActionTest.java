/*
 * Drives the product type page over HTTP as the administrator and then reads the tables directly,
 * so each test checks both the XML reply and what was stored. Requests go through add, replies are
 * read with tag, and rows fetches a table's rows by one column. All tests share one running
 * application and its data, so each test uses its own product type names. The assets-off test
 * turns the module back on in finally so that later requests are not refused.
 */
package com.calvodex.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.testsupport.TestApp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProductTypeDefActionTest {

    private static final String PATH = "/ProductTypeDef.do";

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    /**
     * POSTs an add request with category fixed at 1 and returns the raw reply body; resourceType
     * is passed through as given, which lets a test send a value that is not a number.
     */
    private static String add(String name, String resourceType) throws Exception {
        return TestApp.send("POST", PATH, "administrator", TestApp.params("mode", "add", "name", name, "category", "1", "resourceType", resourceType)).body();
    }

    /**
     * The group is greedy and the dot does not cross line breaks, so this returns the text from
     * the first opening tag to the last closing tag on one line; a missing tag gives null, and
     * Long.valueOf of that null then throws.
     */
    private static String tag(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">(.*)</" + tag + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Returns every row whose column equals value; an empty DataObject means there was no match.
     */
    private static DataObject rows(String table, String column, Object value) throws Exception {
        return DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, column), value, Criteria.EQUAL));
    }

    @Test
    void pageListsCategoriesAndResourceTypes() throws Exception {
        String page = TestApp.send("GET", PATH, "administrator", null).body();
        assertTrue(page.contains("<option value=\"2\">Non-IT</option>"), page);
        assertTrue(page.contains("<option value=\"3\">Consumable</option>"), page);
    }

    @Test
    void addingCreatesTheProductTypeAndForAnAssetItsCIType() throws Exception {
        String xml = add("Test Router", "1");
        assertEquals("200", tag(xml, "status"), xml);
        // The new key from the reply is used to find the ComponentType row and then the CIType row
        // that must point back at it.
        Long id = Long.valueOf(tag(xml, "id"));
        assertEquals("Test Router", rows("ComponentType", "COMPONENTTYPEID", id).getFirstValue("ComponentType", "COMPONENTTYPENAME"));
        assertEquals(id, rows("CIType", "CITYPENAME", "Test Router").getFirstValue("CIType", "COMPONENTTYPEID"));

        // Resource type 3 also returns status 200, but unlike resource type 1 it must leave no
        // CIType row of the same name.
        xml = add("Test Toner", "3");
        assertEquals("200", tag(xml, "status"), xml);
        assertTrue(rows("CIType", "CITYPENAME", "Test Toner").isEmpty());
    }

    @Test
    void takenHiddenOrDuplicateNamesAndGetAreRefused() throws Exception {
        // The reply to this first add is not checked; only the second add of the same name is
        // expected to fail with status -1.
        add("Test Switch", "2");
        String xml = add("Test Switch", "2");
        assertEquals("-1", tag(xml, "status"));
        assertEquals("The name {0} is already in use. [ Test Switch ]", tag(xml, "message"));
        // Department and Business Service already exist before any add, and each is refused with
        // its own message.
        assertEquals("The name Department is already in use.", tag(add("Department", "1"), "message"));
        assertEquals("The name Business Service belongs to a hidden CI type.", tag(add("Business Service", "1"), "message"));
        // The same parameters sent with GET are refused with Not authorized and add no row, so
        // adding needs a POST.
        String refused = TestApp.send("GET", PATH, "administrator", TestApp.params("mode", "add", "name", "Test Get", "resourceType", "1")).body();
        assertTrue(refused.contains("Not authorized"), refused);
        assertTrue(rows("ComponentType", "COMPONENTTYPENAME", "Test Get").isEmpty());
    }

    @Test
    void aFailingCITypeOrResourceTypeRollsTheProductTypeBack() throws Exception {
        // A CIType row named Test Taken CI is inserted directly, so the add below clashes at the
        // CI type step and must leave no ComponentType row behind.
        Row ciType = new Row("CIType");
        ciType.set("CITYPENAME", "Test Taken CI");
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        dob.addRow(ciType);
        DataAccessUtil.getInstance().add(dob);
        String xml = add("Test Taken CI", "1");
        assertEquals("-1", tag(xml, "status"));
        assertEquals("A CI type of this name already exists. [ Test Taken CI ]", tag(xml, "message"));
        assertTrue(rows("ComponentType", "COMPONENTTYPENAME", "Test Taken CI").isEmpty());

        // An unusable resource type of x gives only a generic message in the reply, while the
        // detail goes to SystemLog.
        xml = add("Test Bad Type", "x");
        assertEquals("The product type could not be added.", tag(xml, "message"));
        assertTrue(rows("ComponentType", "COMPONENTTYPENAME", "Test Bad Type").isEmpty());
        // The category must match exactly, trailing space included; getFirstValue reads the first
        // matching log row.
        assertEquals("Error while adding product type details.", rows("SystemLog", "CATEGORY", "Product Type ").getFirstValue("SystemLog", "MESSAGE"));
    }

    @Test
    void theWholeActionIsRefusedWithAssetsOff() throws Exception {
        // Uses the shared helper to turn Assets off; even the administrator's POST is then
        // refused, and nothing is stored.
        SNMPConfigurationActionTest.setAssets(false);
        try {
            assertTrue(add("Test Off", "1").contains("Not authorized"));
            assertTrue(rows("ComponentType", "COMPONENTTYPENAME", "Test Off").isEmpty());
        } finally {
            SNMPConfigurationActionTest.setAssets(true);
        }
    }
}
