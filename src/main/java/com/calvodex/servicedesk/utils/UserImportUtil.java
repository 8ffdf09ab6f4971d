/*
 * Builds the JSON payload for adding a user from a map of default fields and a map of custom (udf)
 * fields. getJsonForUserApi copies the default fields, fills in display name and password when
 * absent, truncates lengths, and swaps the raw domain, department and site strings for id objects.
 * Each custom field goes through getProperValueForUDF, which uses getAttributeId and
 * getAttributeInfo to find the field's type, normalises the value, and may add a new pick-list
 * option through addPickListValue. On an MSP license the account id is placed in MSPThreadLocal
 * before the domain lookup, and a non-empty domain clears it afterwards.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.admin.util.CSVUtil;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UserImportUtil {

    private static final Logger LOGGER = Logger.getLogger(UserImportUtil.class.getName());

    /**
     * Limits the string fields to the specific length if the string length is
     * greater than the limit. Acts as null-safe.
     *
     * @param field    String inputted by the user.
     * @param maxChars Length upto which the string has to be truncated.
     * @return String truncated to the max length.
     */
    public static String limitField(String field, int maxChars) {
        // A null field, or one within the limit, is returned as is; limitField("abcdef", 4) gives
        // "abcd", while a negative maxChars on a non-empty field makes substring throw.
        if (field != null && field.length() > maxChars) {
            field = field.substring(0, maxChars);
        }
        return field;
    }

    /**
     * Limits the string fields to the specific length if the string length is
     * greater than the limit. Acts as null-safe.
     *
     * @param json     Input JSONObject containing the various fields
     * @param field    Field name
     * @param maxChars Length upto which the string has to be truncated.
     */
    public static void limitField(JSONObject json, String field, int maxChars) {
        // A missing key reads as null, and org.json's put with a null value removes the key, so an
        // absent field stays absent; a non-String value fails the cast.
        json.put(field, limitField((String) json.opt(field), maxChars));
    }

    /**
     * The "from" argument changes behaviour only when it equals "saml", which triggers the
     * account/site fallback below and rejects date-time and multi-line custom fields.
     */
    public static JSONObject getJsonForUserApi(JSONObject defaultInputJson, JSONObject udfInputJson, String from) throws Exception {

        if (!defaultInputJson.has(UserDefaultField.LOGIN_NAME.fieldName())) {
            throw new Exception("login_name is required to add an user");
        }

        JSONObject userApiJson = new JSONObject();

        // Only top-level entries are copied, so later puts and removes leave the caller's JSON
        // untouched, though nested objects are shared.
        for (String key : defaultInputJson.keySet()) {
            userApiJson.put(key, defaultInputJson.get(key));
        }

        String displayName = (String) userApiJson.opt(UserDefaultField.DISPLAY_NAME.fieldName());
        // The fallback is taken before the login name is capped, so a 120-character login with no
        // display name yields a 120-character display name, while the login itself is cut to 100.
        if (displayName == null) {
            displayName = userApiJson.getString(UserDefaultField.LOGIN_NAME.fieldName());
        }
        displayName = limitField(displayName, 150);
        userApiJson.put(UserDefaultField.DISPLAY_NAME.fieldName(), displayName);

        if (userApiJson.opt(UserDefaultField.PASSWORD.fieldName()) == null) {
            userApiJson.put(UserDefaultField.PASSWORD.fieldName(), ServiceDeskUtil.getInstance().getUserPassword()); // No I18N
        }

        if (ServiceDeskUtil.isMSPLicense()) {
            // getString throws when the "account" key is missing, so on an MSP license every input
            // must carry an account.
            String accountName = userApiJson.getString("account");
            HashMap previousmap = MSPThreadLocal.get();
            if (accountName != null) {
                // Concatenating with "" turns a null id into the text "null" rather than leaving
                // the entry unset.
                String accId = MSPFactory.getAccountUtil().getMSPAccountId(accountName) + "";
                previousmap.put("1", accId);
                MSPThreadLocal.set(previousmap);
            }
        }

        limitField(userApiJson, UserDefaultField.LOGIN_NAME.fieldName(), 100);

        // Only a non-empty domain is replaced by an object holding its resolved id; an empty or
        // absent domain is left as it was.
        if (!(userApiJson.optString(UserDefaultField.DOMAIN.fieldName()).isEmpty())) {
            JSONObject domainJSON = new JSONObject();
            String domain = limitField(userApiJson.getString(UserDefaultField.DOMAIN.fieldName()), 100);
            domainJSON.put("id", CSVAssetUtil.getInstance().getDomainId(domain, true)); // No I18N
            if (ServiceDeskUtil.isMSPLicense()) {
                MSPThreadLocal.remove();
            }
            userApiJson.put(UserDefaultField.DOMAIN.fieldName(), domainJSON);
        }

        JSONObject deptJSON = new JSONObject();
        // "None" marks that no department was resolved, and only a different id puts a department
        // object back into the payload.
        String departmentID = "None";

        try {
            String department = limitField(userApiJson.optString(UserDefaultField.DEPARTMENT.fieldName(), "").trim(), 100);
            String site = limitField(userApiJson.optString(UserDefaultField.SITE.fieldName(), "").trim(), 250);
            // Blank department or site strings become null, so the lookups receive null rather
            // than an empty string.
            department = department.isEmpty() ? null : department;
            site = site.isEmpty() ? null : site;
            // For SAML on MSP or SCP, a missing site falls back to the account's default site; on
            // an MSP license the department is then resolved using the account, while otherwise no
            // department is looked up and the account becomes a {"name": ...} object, or is
            // dropped when empty.
            if (ServiceDeskUtil.isMSPOrSCP() && "saml".equals(from)) {
                String account = userApiJson.optString(UserDefaultField.ACCOUNT.fieldName());
                if (account != null && site == null) {
                    Long accId = MSPFactory.getAccountUtil().getMSPAccountId(account);
                    if (accId != null) {
                        site = ServiceDeskUtil.getInstance().getSiteName(MSPFactory.getAccountUtil().getDefaultSiteForAccount(accId));
                    }
                }
                if (ServiceDeskUtil.isMSPLicense()) {
                    departmentID = CSVUtil.getInstance().getDepartmentID(department, site, null, null, account, from);
                } else {
                    JSONObject accountJSON = new JSONObject();
                    if (account.isEmpty()) {
                        userApiJson.remove(UserDefaultField.ACCOUNT.fieldName());
                    } else {
                        accountJSON.put("name", account.isEmpty() ? null : account);
                        userApiJson.put(UserDefaultField.ACCOUNT.fieldName(), accountJSON);
                    }
                }
            } else {
                departmentID = CSVUtil.getInstance().getDepartmentID(department, site, null, null, null, from);
            }
        } finally {
            // Runs even when a lookup throws, so the raw department and site strings never remain;
            // on an MSP license the account is always removed, while the SCP path keeps its
            // account object.
            userApiJson.remove(UserDefaultField.DEPARTMENT.fieldName());
            userApiJson.remove(UserDefaultField.SITE.fieldName());
            if (ServiceDeskUtil.isMSPLicense()) {
                userApiJson.remove(UserDefaultField.ACCOUNT.fieldName());
            }
        }

        if (!"None".equals(departmentID)) {
            deptJSON.put("id", departmentID); // No I18N
            userApiJson.put(UserDefaultField.DEPARTMENT.fieldName(), deptJSON);
        }

        JSONObject udfJson = new JSONObject();
        // Each key is handled on its own, so one failing field, such as a date-time value from
        // SAML or an unknown key, is printed and left out while the others are still added.
        for (String key : udfInputJson.keySet()) {
            try {
                String value = getProperValueForUDF(key, udfInputJson.getString(key), from);
                udfJson.put(key, value);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        userApiJson.put("user_udf_fields", udfJson);
        return userApiJson;
    }

    public static String getProperValueForUDF(String key, String value, String from) throws Exception {
        Long attributeId = getAttributeId(key);
        JSONObject fieldInfoJson = getAttributeInfo(attributeId);
        // A value that is empty after trimming becomes null, so "  " is treated the same as no
        // value.
        if (value != null) {
            value = value.trim();
            if ("".equals(value)) {
                value = null;
            }
        }
        String fieldType = fieldInfoJson.getString("fieldType");
        if ("date-time".equals(fieldType)) {               //No I18N
            if ("saml".equals(from)) {                     //No I18N
                throw new Exception("date-time not supported in SAML"); //No I18N
            }
            // Only an all-digit value is converted; any other text passes through unchanged.
            if (value != null && value.matches("\\d*")) {
                value = ADUtil.getInstance().convertToDateFormat(value);
            }
        }

        // The key prefix, not the field type, decides this; a null value reaches addPickListValue,
        // which then adds nothing.
        if (key.startsWith("udf_pick")) {
            addPickListValue(value, attributeId, fieldInfoJson);
        }

        if (key.startsWith("udf_mline")) {
            // Value will be null if none is provided
            if (value != null) {
                if ("saml".equals(from)) {
                    throw new Exception("multi-line is not supported in SAML"); //No I18N
                }
                // "a\r\nb" becomes "a\nb", so stored line breaks use a single character.
                value = value.replace("\r\n", "\n"); //No I18N
            }
        }

        return value;
    }

    public static void addPickListValue(String value, Long attributeId, JSONObject fieldInfoJson) {
        try {
            // The "values" property must be a String array; anything else fails the cast and ends
            // in the catch below.
            ArrayList<String> pickListValues = new ArrayList<>(Arrays.asList((String[]) fieldInfoJson.get("values")));
            if (!pickListValues.contains(value)) {
                if (value != null) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("attDescription", String.valueOf(fieldInfoJson.get("description"))); // No I18N
                    map.put("templateId", String.valueOf(fieldInfoJson.get("templateId"))); // No I18N
                    map.put("attributeId", String.valueOf(attributeId)); // No I18N
                    map.put("attName", String.valueOf(fieldInfoJson.get("fieldName"))); // No I18N
                    map.put("attDefaultValue", String.valueOf(fieldInfoJson.get("defaultValue"))); // No I18N
                    map.put("fieldType", String.valueOf(fieldInfoJson.get("fieldType"))); // No I18N
                    map.put("encryptValue", String.valueOf(fieldInfoJson.get("encryptValue"))); // No I18N
                    map.put("isPii", String.valueOf(fieldInfoJson.get("isPii"))); // No I18N
                    // The new option travels under "addPick" together with the field's existing
                    // properties, which are copied as strings, so a missing property becomes the
                    // text "null".
                    map.put("addPick", value); // No I18N
                    Long uid = AdditionalFieldUtil.updateCIAttribute(map);
                    // A result of -1 is only logged, and every exception is swallowed, so a
                    // pick-list failure never stops the user import.
                    if (uid == -1) {
                        LOGGER.log(Level.INFO, "Failed while updating the picklist");
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred while handling picklist field");
            e.printStackTrace();
        }
    }

    public static Map<String, String> getUdfAliasMap() throws Exception {
        Vector userCustomModuleFields = ServiceDeskUtil.getInstance().getUserCustomModuleFields();
        // Index 0 holds field names and index 1 their aliases, paired by position; an alias vector
        // shorter than the field vector makes get throw.
        Vector<String> fieldVector = (Vector<String>) userCustomModuleFields.get(0);
        Vector<String> aliasVector = (Vector<String>) userCustomModuleFields.get(1);
        Map<String, String> map = new HashMap<>();
        if (fieldVector != null && fieldVector.size() > 0) {
            for (int i = 0; i < fieldVector.size(); i++) {
                map.put(fieldVector.get(i), aliasVector.get(i));
            }
        }
        return map;
    }

    public static Long getAttributeId(String key) throws Exception {
        Long attributeId = null;
        DataObject dObject = ServiceDeskUtil.getInstance().getUDFDO("UserAdditionalFields"); // No I18N
        // Returns the COLUMNALIASESID of the ColumnAliases row whose API_NAME equals the key, or
        // null when the data object is empty or nothing matches.
        if (dObject != null && !dObject.isEmpty()) {
            Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), key, Criteria.EQUAL); // No I18N
            Row row = dObject.getRow("ColumnAliases", crit); // No I18N
            if (row != null) {
                attributeId = (Long) row.get("COLUMNALIASESID"); // No I18N
            }
        }
        return attributeId;
    }

    public static JSONObject getAttributeInfo(Long attributeId) throws Exception {
        // The template is the "user" entity, so only user custom fields are described.
        Long templateId = CustomModuleUtil.getEntityID("user");
        JSONObject fieldAttributeJson = null;
        try {
            fieldAttributeJson = AdditionalFieldUtil.getAttributeProperties(attributeId, templateId);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Error obtained while getting the picklist values");
            e.printStackTrace();
        }
        return fieldAttributeJson;
    }
}
