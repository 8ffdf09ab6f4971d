/*
 * Serves SNMP discovery setup. It lists resource types and categories from the asset layer as
 * sorted id-name pairs, lists the MIB files in the mibs folder under the server root, and stores
 * uploaded MIB files there. Listing and upload both go through getMibDir, so they always use the
 * same folder. Uploads report their outcome as a localized message instead of throwing an
 * IOException.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SNMP discovery set-up: the resource types and categories discovered devices can be given, and the
 * MIB files kept in the snmp/mibs folder of the server's root.
 */
public class SnmpConfigurationUtil {

    private static final Logger LOGGER = Logger.getLogger(SnmpConfigurationUtil.class.getName());

    private static final SnmpConfigurationUtil INSTANCE = new SnmpConfigurationUtil();

    private SnmpConfigurationUtil() {
    }

    public static SnmpConfigurationUtil getInstance() {
        return INSTANCE;
    }

    /** {"resourceTypes":[{"id","name"}...], "categories":[{"id","name"}...]}, in id order. */
    public JSONObject getResourceTypeAndCategoryID() throws Exception {
        JSONObject result = new JSONObject();
        result.put("resourceTypes", toArray(AssetUtil.getInstance().getResourceTypeDetails()));
        result.put("categories", toArray(AssetUtil.getInstance().getCategoryDetails()));
        return result;
    }

    /** {"mibs":[file names]}, the MIB files uploaded so far, in name order. */
    public JSONObject getMibList() {
        String[] names = getMibDir().list();
        // list() gives null when the folder is missing, as before the first upload, so the reply
        // is then an empty list.
        if (names == null) {
            names = new String[0];
        }
        Arrays.sort(names);
        return new JSONObject().put("mibs", new JSONArray(names));
    }

    /**
     * Saves the uploaded MIB file in the MIB folder under its own name, replacing one of that name;
     * replies {"toReturn": message, "fileName": name} on success, or {"toReturn": failure message}.
     */
    public JSONObject uploadMIBFile(UploadedFileItem item) {
        // Messages are looked up in the language of the current user.
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        JSONObject result = new JSONObject();
        try {
            File dir = getMibDir();
            // Creates the folder on first upload; its result is not checked, so a failure shows up
            // as the copy's IOException.
            dir.mkdirs();
            // The target takes the uploaded file's own name, and REPLACE_EXISTING lets a second
            // upload of that name overwrite the first.
            Files.copy(item.getUploadedFile().toPath(), new File(dir, item.getFileName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            result.put("toReturn", bnd.getString("sdp.admin.snmp.mib.upload.success"));
            result.put("fileName", item.getFileName());
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "The MIB file could not be saved", e);
            result.put("toReturn", bnd.getString("sdp.admin.snmp.mib.upload.failed"));
        }
        return result;
    }

    private File getMibDir() {
        // The root directory is joined directly to snmp, so its value must already end with a
        // separator.
        return new File(SDDataManager.getInstance().getRootDir() + "snmp" + File.separator + "mibs");
    }

    private static JSONArray toArray(Hashtable table) {
        JSONArray array = new JSONArray();
        // The TreeMap sorts entries by the natural order of their ids, so the ids must be mutually
        // comparable, and the output order does not depend on the Hashtable's iteration order.
        new TreeMap<Object, Object>(table).forEach((id, name) -> array.put(new JSONObject().put("id", id).put("name", name)));
        return array;
    }
}
