/*
 * Checks how attachments drive a record's has_attachments flag. start creates, once, a custom
 * module "Doc" with a name field and an attachments field, and the API exposes it as cm_docs and
 * cm_doc. Attachments are added both under a record's attachments sub-path and inside the record's
 * own input. record re-reads a record, so every flag check sees what was stored rather than an
 * earlier reply.
 */
package com.calvodex.sdpod.v3api.listener;

import static com.calvodex.servicedesk.testsupport.TestApp.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testsupport.TestApp;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AttachmentListenerTest {

    /**
     * One attachment body is reused for every upload; the first test reads the stored file back
     * and expects the text "hello".
     */
    private static final String FILE = "{\"name\":\"n.txt\",\"content\":\"aGVsbG8=\"}";

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        api("POST", "/custom_modules", "administrator", "{\"custom_module\":{\"name\":\"Doc\",\"layouts\":[{\"sections\":[{\"fields\":"
                + "[{\"name\":\"name\"},{\"name\":\"attachments\"}]}]}]}}");
    }

    private static JSONObject record(String path) throws Exception {
        return api("GET", path, "administrator", null).getJSONObject("cm_doc");
    }

    @Test
    void attachingUnderARecordAndDeletingTheLastOne() throws Exception {
        String rec = "/cm_docs/" + api("POST", "/cm_docs", "administrator", "{\"cm_doc\":{\"name\":\"R1\"}}").getJSONObject("cm_doc").getString("id");
        JSONObject first = api("POST", rec + "/attachments", "administrator", "{\"attachment\":" + FILE + "}").getJSONObject("attachment");
        String second = api("POST", rec + "/attachments", "administrator", "{\"attachment\":" + FILE + "}").getJSONObject("attachment").getString("id");
        // The attachment reply's path is resolved against TestApp.home() to reach the stored file.
        assertEquals("hello", Files.readString(new File(TestApp.home(), first.getString("path")).toPath()));
        assertTrue(record(rec).getBoolean("has_attachments"));

        // Deleting one of two attachments keeps the flag true. Only deleting the last one clears
        // the flag and leaves the attachments list empty.
        api("DELETE", rec + "/attachments/" + first.getString("id"), "administrator", null);
        assertTrue(record(rec).getBoolean("has_attachments"));
        api("DELETE", rec + "/attachments/" + second, "administrator", null);
        assertFalse(record(rec).getBoolean("has_attachments"));
        assertEquals(0, record(rec).getJSONArray("attachments").length());
    }

    @Test
    void attachmentsInTheRecordsOwnInput() throws Exception {
        // Two attachments in the creation input set the flag on the creation reply itself.
        JSONObject added = api("POST", "/cm_docs", "administrator", "{\"cm_doc\":{\"name\":\"R2\",\"attachments\":[" + FILE + "," + FILE + "]}}").getJSONObject("cm_doc");
        assertTrue(added.getBoolean("has_attachments"));
        String rec = "/cm_docs/" + added.getString("id");
        String kept = added.getJSONArray("attachments").getJSONObject(1).getString("id");

        // An update that lists only the kept id drops the other attachment. Sending an empty list
        // then drops the rest and clears the flag.
        JSONObject updated = api("PUT", rec, "administrator", "{\"cm_doc\":{\"attachments\":[{\"id\":\"" + kept + "\"}]}}").getJSONObject("cm_doc");
        assertEquals(1, updated.getJSONArray("attachments").length());
        assertTrue(updated.getBoolean("has_attachments"));
        assertFalse(api("PUT", rec, "administrator", "{\"cm_doc\":{\"attachments\":[]}}").getJSONObject("cm_doc").getBoolean("has_attachments"));
    }
}
