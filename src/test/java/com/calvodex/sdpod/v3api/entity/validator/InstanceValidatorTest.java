/*
 * Exercises validation of custom-module records through the JSON API. Setup defines a Vendor
 * module with name, city and rating fields, and a Contact sub-entity whose parent is Vendor. The
 * tests check that a valid record is stored with its module and can be renamed, and that fields
 * off the layout or of the wrong type are refused with nothing stored. They also check that
 * contacts can only be added under a vendor, and that deleting a module removes its cm_ endpoint.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static com.calvodex.servicedesk.testsupport.TestApp.api;
import static com.calvodex.servicedesk.testsupport.TestData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.testsupport.TestApp;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InstanceValidatorTest {

    /**
     * Set once in start and read by the tests to compare a record's module id.
     */
    private static String moduleId;

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        // As the tests show, a module named Vendor is then reached at /cm_vendors, with each
        // record under cm_vendor.
        moduleId = api("POST", "/custom_modules", "administrator", "{\"custom_module\":{\"name\":\"Vendor\",\"layouts\":[{\"sections\":[{\"fields\":"
                + "[{\"name\":\"name\"},{\"name\":\"city\",\"type\":\"string\"},{\"name\":\"rating\",\"type\":\"long\"}]}]}]}}")
                .getJSONObject("custom_module").getString("id");
        // Contact is a sub-entity of Vendor, so its records are added under a vendor's path.
        api("POST", "/custom_modules", "administrator", "{\"custom_module\":{\"name\":\"Contact\",\"entity_type\":\"sub_entity\",\"parent_module\":{\"id\":\""
                + moduleId + "\"},\"layouts\":[{\"sections\":[{\"fields\":[{\"name\":\"name\"}]}]}]}}");
    }

    private static JSONObject failure(JSONObject reply) {
        // Only the first message is read, so each failing call is expected to report a single
        // field.
        return reply.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
    }

    @Test
    void aValidRecordIsStoredWithItsModule() throws Exception {
        JSONObject rec = api("POST", "/cm_vendors", "administrator", "{\"cm_vendor\":{\"name\":\"Acme\",\"cm_fields\":{\"city\":\"Paris\",\"rating\":4}}}")
                .getJSONObject("cm_vendor");
        assertEquals(moduleId, rec.getJSONObject("module").getString("id"));
        assertEquals("Paris", rec.getJSONObject("cm_fields").getString("city"));
        // Checks the stored row directly, not only the reply, passing the record id as a long.
        assertEquals(Long.valueOf(moduleId), value("SELECT MODULEID FROM CustomModuleRecord WHERE RECORDID = ?", rec.getLong("id")));
        // The update sends only name, and the reply must carry the new name.
        assertEquals("Acme Ltd", api("PUT", "/cm_vendors/" + rec.getString("id"), "administrator", "{\"cm_vendor\":{\"name\":\"Acme Ltd\"}}")
                .getJSONObject("cm_vendor").getString("name"));
    }

    @Test
    void fieldsOutsideTheLayoutAreRefused() throws Exception {
        // has_attachments is an entity field but not on the layout, so it is refused. city is
        // refused at the top level because the layout's own fields go inside cm_fields.
        assertEquals("has_attachments", failure(api("POST", "/cm_vendors", "administrator", "{\"cm_vendor\":{\"name\":\"X\",\"has_attachments\":true}}")).getString("field"));
        assertEquals("city", failure(api("POST", "/cm_vendors", "administrator", "{\"cm_vendor\":{\"city\":\"Paris\"}}")).getString("field"));
        // A field inside cm_fields is reported in dot notation.
        assertEquals("cm_fields.colour", failure(api("POST", "/cm_vendors", "administrator", "{\"cm_vendor\":{\"cm_fields\":{\"colour\":\"red\"}}}")).getString("field"));
        JSONObject badType = failure(api("POST", "/cm_vendors", "administrator", "{\"cm_vendor\":{\"cm_fields\":{\"rating\":\"high\"}}}"));
        assertEquals(4001, badType.getInt("status_code"));
        // None of the refused calls may have stored anything: no row named X and no cm_fields
        // holding colour.
        assertEquals(0L, value("SELECT COUNT(*) FROM CustomModuleRecord WHERE NAME = 'X' OR CM_FIELDS LIKE '%colour%'"));
    }

    @Test
    void subEntityRecordsOnlyThroughTheirParent() throws Exception {
        // Adding a contact at its own top-level path fails with the invalid-url code 4007.
        assertEquals(4007, failure(api("POST", "/cm_contacts", "administrator", "{\"cm_contact\":{\"name\":\"Bob\"}}")).getInt("status_code"));
        String parent = api("POST", "/cm_vendors", "administrator", "{\"cm_vendor\":{\"name\":\"Initech\"}}").getJSONObject("cm_vendor").getString("id");
        // Through the parent's path the contact gets its parent, and listing under the same parent
        // then finds exactly this one contact.
        JSONObject contact = api("POST", "/cm_vendors/" + parent + "/cm_contacts", "administrator", "{\"cm_contact\":{\"name\":\"Bob\"}}").getJSONObject("cm_contact");
        assertEquals(parent, contact.getJSONObject("parent").getString("id"));
        assertEquals(1, api("GET", "/cm_vendors/" + parent + "/cm_contacts", "administrator", null).getJSONArray("cm_contacts").length());
    }

    @Test
    void aDeletedModulesRecordsAreNoLongerAnEntity() throws Exception {
        // A module whose layout has an empty section list still gets a list endpoint that
        // succeeds.
        String id = api("POST", "/custom_modules", "administrator", "{\"custom_module\":{\"name\":\"Temp\",\"layouts\":[{\"sections\":[]}]}}")
                .getJSONObject("custom_module").getString("id");
        assertEquals("success", api("GET", "/cm_temps", "administrator", null).getJSONObject("response_status").getString("status"));
        api("DELETE", "/custom_modules/" + id, "administrator", null);
        // After the delete, /cm_temps fails on the url field, as createRequest does for an unknown
        // entity.
        assertEquals("url", failure(api("GET", "/cm_temps", "administrator", null)).getString("field"));
    }
}
