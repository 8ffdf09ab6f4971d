/*
 * Exercises the SNMP configuration endpoint, which picks its handler from the method parameter:
 * the settings page, a JSON list of resource types and categories, MIB file upload and the MIB
 * list. Most calls go through TestApp.send, but uploads are built by hand as multipart bodies with
 * the upload helper. setAssets is public because other test classes toggle the Assets module with
 * it, and every caller switches the module back on in finally. The tests share one application and
 * its mibs folder, so each uploads a file with its own name.
 */
package com.calvodex.servicedesk.setup.action;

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

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class SNMPConfigurationActionTest {

    private static final String PATH = "/SNMPConfiguration.do";

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    /** Sets the Assets module on or off. */
    public static void setAssets(boolean enabled) throws Exception {
        // One update sets ISENABLED on every ModuleSettings row named Assets; it has effect until
        // it is called again, so it changes the behaviour of every later request in the run.
        UpdateQueryImpl query = new UpdateQueryImpl("ModuleSettings");
        query.setUpdateColumn("ISENABLED", enabled);
        query.setCriteria(new Criteria(Column.getColumn("ModuleSettings", "MODULENAME"), "Assets", Criteria.EQUAL));
        DataAccessUtil.getInstance().update(query);
    }

    /** POSTs a multipart body with the dispatch field and, when given, one file. */
    private static HttpResponse<String> upload(String login, String fileName, String content) throws Exception {
        // The nanosecond suffix gives each request its own boundary, which must not appear
        // anywhere in the part contents.
        String boundary = "----sd" + System.nanoTime();
        StringBuilder body = new StringBuilder();
        // The method field selects the upload handler, so it is always sent, with or without a
        // file part.
        body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"method\"\r\n\r\nuploadMIBFile\r\n");
        // When fileName is null only the method part is sent, which is how the test provokes a
        // failed upload.
        if (fileName != null) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"mibFile\"; filename=\"")
                    .append(fileName).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n").append(content).append("\r\n");
        }
        // A trailing double dash closes the multipart body; without it the parts are not properly
        // terminated.
        body.append("--").append(boundary).append("--\r\n");
        // Basic credentials are the login with an empty password; the request is built directly so
        // that the multipart body and its boundary header can be set.
        HttpRequest request = HttpRequest.newBuilder(URI.create(TestApp.url(PATH)))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((login + ":").getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void pageIsShownToTheAdministratorOnlyAndNotWithAssetsOff() throws Exception {
        HttpResponse<String> page = TestApp.send("GET", PATH, "administrator", TestApp.params("method", "viewSnmpConfigurationPage"));
        assertTrue(page.body().contains("<p id=\"tabName\">Admin</p>"), page.body());
        String refused = TestApp.send("GET", PATH, "guest", TestApp.params("method", "viewSnmpConfigurationPage")).body();
        // A guest gets a page that reports technicianAllowed false instead of the Admin tab.
        assertTrue(refused.contains("<p id=\"technicianAllowed\">false</p>"), refused);
        setAssets(false);
        try {
            String off = TestApp.send("GET", PATH, "administrator", TestApp.params("method", "viewSnmpConfigurationPage")).body();
            // With Assets off, the refusal comes before the role page, so the technicianAllowed
            // marker must be absent.
            assertTrue(off.contains("Not authorized") && !off.contains("technicianAllowed"), off);
        } finally {
            setAssets(true);
        }
    }

    @Test
    void resourceTypesAndCategoriesComeAsJson() throws Exception {
        HttpResponse<String> res = TestApp.send("GET", PATH, "administrator", TestApp.params("method", "getResourceTypeAndCategoryID"));
        // The JSON is sent as a download named after the method; the header is looked up by name,
        // and a missing header gives an empty string.
        assertEquals("attachment; filename=getResourceTypeAndCategoryID.json", res.headers().firstValue("Content-disposition").orElse(""));
        JSONObject json = new JSONObject(res.body());
        // Only the first entry of each array is checked: Asset leads the resource types, and IT
        // leads the categories.
        assertEquals("Asset", json.getJSONArray("resourceTypes").getJSONObject(0).getString("name"));
        assertEquals("IT", json.getJSONArray("categories").getJSONObject(0).getString("name"));
    }

    @Test
    void uploadStoresTheMibFileAndAuditsItAndWithoutAFileFails() throws Exception {
        JSONObject reply = new JSONObject(upload("administrator", "UPLOAD-TEST-MIB.mib", "UPLOAD-TEST-MIB DEFINITIONS ::= BEGIN END").body());
        assertEquals("The MIB file was uploaded.", reply.getString("toReturn"));
        // Uploads land under snmp/mibs in the application home, under the uploaded file name.
        File stored = new File(TestApp.home(), "snmp/mibs/UPLOAD-TEST-MIB.mib");
        assertEquals("UPLOAD-TEST-MIB DEFINITIONS ::= BEGIN END", Files.readString(stored.toPath()));
        // Each upload must leave a FileIOAudit row with the request path, the stored size and
        // path, user id 1 for the administrator, the operation name and the upload flag.
        DataObject audit = DataAccessUtil.getInstance().get("FileIOAudit", new Criteria(Column.getColumn("FileIOAudit", "FILENAME"), "UPLOAD-TEST-MIB.mib", Criteria.EQUAL));
        Row row = audit.getFirstRow("FileIOAudit");
        assertEquals("/SNMPConfiguration.do", row.get("REQUESTPATH"));
        assertEquals(stored.length(), row.get("FILESIZE"));
        assertEquals(stored.getPath(), row.get("FILEPATH"));
        assertEquals(1L, row.get("USERID"));
        assertEquals("Scan : SNMP Upload MIB", row.get("OPERATION"));
        assertEquals(true, row.get("ISUPLOAD"));

        // A body with no file part gets the failure text in the same toReturn field.
        assertEquals("The MIB file could not be uploaded.", new JSONObject(upload("administrator", null, null).body()).getString("toReturn"));
        // A guest's upload gets the role page back and writes nothing to disk.
        assertTrue(upload("guest", "GUEST-MIB.mib", "x").body().contains("technicianAllowed"));
        assertFalse(new File(TestApp.home(), "snmp/mibs/GUEST-MIB.mib").exists());
    }

    @Test
    void mibListNamesTheUploadedFiles() throws Exception {
        // The reply to this upload is not checked; the list must name the uploaded file either
        // way.
        upload("administrator", "LIST-TEST-MIB.mib", "LIST-TEST-MIB DEFINITIONS ::= BEGIN END");
        String list = TestApp.send("GET", PATH, "administrator", TestApp.params("method", "getMibList")).body();
        assertTrue(new JSONObject(list).getJSONArray("mibs").toList().contains("LIST-TEST-MIB.mib"), list);
    }

    @Test
    void aDemoBuildRefusesUploadsToEveryoneBeforeTheRoleCheck() throws Exception {
        // With the demo property set, even a guest gets the demo refusal rather than the role
        // page, and no file is written; the property is cleared in finally so later tests are not
        // in demo mode.
        System.setProperty("build.demo", "true");
        try {
            JSONObject reply = new JSONObject(upload("guest", "DEMO-MIB.mib", "x").body());
            assertEquals("This option is not available in the demo.", reply.getString("errorStr"));
            assertFalse(new File(TestApp.home(), "snmp/mibs/DEMO-MIB.mib").exists());
        } finally {
            System.clearProperty("build.demo");
        }
    }
}
