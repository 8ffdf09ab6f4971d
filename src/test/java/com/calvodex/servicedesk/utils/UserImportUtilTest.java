/*
 * Checks the JSON that UserImportUtil.getJsonForUserApi builds for the user API from an imported
 * user and its custom fields. The application is started once in @BeforeAll because the expected
 * domain id and pick-list values are read from the running application's database through
 * TestData.value.
 */
package com.calvodex.servicedesk.utils;

import static com.calvodex.servicedesk.testsupport.TestData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calvodex.servicedesk.testsupport.TestApp;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UserImportUtilTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    private static JSONObject udfs() {
        // The shared custom fields: a padded single-line value, a multi-line value with CRLF
        // endings and a date given as a number string.
        return new JSONObject().put("udf_sline_1", " E-7 ").put("udf_mline_3", "1 Main St\r\nSpringfield").put("udf_date_4", "133485408000000000");
    }

    @Test
    void importedUserBecomesAUserAPIPayload() throws Exception {
        // 120 characters: the expected name keeps them all, while login_name is expected to be cut
        // to 100.
        String login = "x".repeat(120);
        JSONObject json = UserImportUtil.getJsonForUserApi(new JSONObject().put("login_name", login).put("domain", "IMPORTED")
                .put("department", " IT Services "), udfs().put("udf_pick_2", "Evening"), "ad");
        assertEquals(login, json.getString("name"));
        assertEquals(100, json.getString("login_name").length());
        assertEquals("Welcome@123", json.getString("password"));
        assertEquals(value("SELECT DOMAINID FROM DomainInfo WHERE DOMAINNAME = 'IMPORTED'"), json.getJSONObject("domain").getLong("id"));
        // The padded department name is expected to match the department with id "1", which comes
        // back as a string.
        assertEquals("1", json.getJSONObject("department").getString("id"));
        JSONObject fields = json.getJSONObject("user_udf_fields");
        assertEquals("E-7", fields.getString("udf_sline_1"));
        assertEquals("1 Main St\nSpringfield", fields.getString("udf_mline_3"));
        // SimpleDateFormat uses the JVM's default time zone, so the expected text depends on where
        // the test runs, just as the converted value would.
        assertEquals(new SimpleDateFormat("dd MMM yyyy, HH:mm").format(new Date(1704067200000L)), fields.getString("udf_date_4"));
        // Exactly one row is expected, so the new pick-list value "Evening" has to be stored once.
        assertEquals(1L, value("SELECT COUNT(*) FROM UDFPickListValues WHERE PICKVALUE = 'Evening'"));
    }

    @Test
    void blanksUnknownDepartmentsMissingLoginsAndSamlLimits() throws Exception {
        // With the source "saml" even the non-blank multi-line and date fields are expected to be
        // dropped, and the blank single-line value with them.
        JSONObject json = UserImportUtil.getJsonForUserApi(new JSONObject().put("login_name", "sam").put("department", "Nowhere"),
                udfs().put("udf_sline_1", "  "), "saml");
        assertFalse(json.has("department"));
        assertEquals("{}", json.getJSONObject("user_udf_fields").toString());
        // Input without login_name must throw, whatever the exception type.
        assertThrows(Exception.class, () -> UserImportUtil.getJsonForUserApi(new JSONObject(), new JSONObject(), "ad"));
    }
}
