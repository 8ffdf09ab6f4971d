/*
 * Serves Active Directory import. For an import, processUserData adds or updates one user per
 * directory entry and reports that user's manager DN, and setManagerAssociations groups users by
 * that DN. managerFieldUpdate then sets reporting_to once the users have ids. Around this flow,
 * the class checks settings and the password policy, syncs and links OUs, records notifications
 * and writes failed users to CSV. The running imports and the domain ids are held in static
 * concurrent collections shared by all threads.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.OUHandler;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.adsync.ADSyncUtil;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.UserImportUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NameNotFoundException;
import javax.naming.directory.SearchControls;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Active Directory import: its settings (ADImportSettings per domain, GlobalConfig of category
 * ADConfig), the OUs (ADOrganizationalUnits, ADOUsRelationInfo), imported users, and the
 * notifications of imports (ADImportNotification).
 */
public class ADUtil {

    private static final Logger LOGGER = Logger.getLogger(ADUtil.class.getName());
    private static final ADUtil INSTANCE = new ADUtil();

    /** The AD imports running now, by schedule or task name. */
    private static final Set<String> CURRENT_AD_IMPORTS = ConcurrentHashMap.newKeySet();
    /**
     * Maps a domain name to its DOMAINID for getDomainIDFromCache. Only ids that are found are
     * stored, so an unknown name is queried again on every call.
     */
    private static final Map<String, Long> DOMAIN_IDS = new ConcurrentHashMap<>();

    /** Milliseconds from the start of AD's integer times (1601-01-01 UTC) to the Unix epoch. */
    private static final long AD_EPOCH_OFFSET = 11644473600000L;

    /** User-facing messages for the sync framework's errors, by the error's kind. */
    private static final String[][] ERROR_MESSAGES = {
            {"CommunicationException", "The domain controller could not be reached."},
            {"AuthenticationException", "The domain's user name or password is wrong."},
            {"NameNotFoundException", "The selected OU or group is not in the domain."},
    };

    private ADUtil() {
    }

    public static ADUtil getInstance() {
        return INSTANCE;
    }

    public static void updateProgressToCurrentADImportList(String importName, boolean isRunning) {
        if (isRunning) {
            // The set holds each name once, so starting the same name twice and finishing it once
            // clears it.
            CURRENT_AD_IMPORTS.add(importName);
        } else {
            CURRENT_AD_IMPORTS.remove(importName);
        }
    }

    /**
     * Whether the predefined password of imported users (ServiceDeskUtil.getUserPassword) meets the
     * password policy: length, digits, special characters and both cases.
     */
    public boolean validPredefinedPassword() throws Exception {
        String password = ServiceDeskUtil.getInstance().getUserPassword();
        DataObject policies = DataAccessUtil.getInstance().get("PasswordPolicy", null);
        // With no policy row, any password passes, a null one included.
        if (policies.isEmpty()) {
            return true;
        }
        if (password == null) {
            return false;
        }
        // Only the first policy row is used.
        Row policy = policies.getFirstRow("PasswordPolicy");
        long digits = password.chars().filter(Character::isDigit).count();
        // Anything that is neither a letter nor a digit counts as special, spaces included.
        long specials = password.chars().filter(c -> !Character.isLetterOrDigit(c)).count();
        // Mixed case means the text changes under both toLowerCase and toUpperCase: "abc1!" is not
        // mixed, while "Abc1!" is.
        boolean mixedCase = !password.equals(password.toLowerCase()) && !password.equals(password.toUpperCase());
        // For example, with MIN_LENGTH 8, MIN_DIGITS 1, MIN_SPECIAL_CHARS 1 and MIXED_CASE on,
        // "Passw0rd!" has length 9, one digit, one special character and both cases, so it passes.
        // "password" fails on digits.
        return password.length() >= policy.getInt("MIN_LENGTH") && digits >= policy.getInt("MIN_DIGITS")
                && specials >= policy.getInt("MIN_SPECIAL_CHARS") && (mixedCase || !policy.getBoolean("MIXED_CASE"));
    }

    public boolean isScheduleRunning(String scheduleName, String templateName) throws Exception {
        return ResourcesUtil.getInstance().getTaskEngine().isScheduleRunning(scheduleName, templateName);
    }

    /**
     * Syncs the OUs of every domain in full, then links each OU without a parent link to its parent
     * (the OU whose DN its DN continues): a full sync stores OUs in the directory's order, before
     * their parents may be there.
     */
    public void syncOUsOfAllDomains() throws Exception {
        // The true argument asks for a full sync of OU objects only, and the wait ensures the sync
        // has finished before the rows below are read.
        ADSyncUtil.synchronizeDomains(true, new String[]{"organizationalUnit"});
        ADSyncUtil.waitForFullSyncCompletion();
        DataObject ous = DataAccessUtil.getInstance().get("ADOrganizationalUnits", null);
        Set<Long> linked = new HashSet<>();
        // OUIDs that already have a relation row are left alone, so running this again adds no
        // duplicate links.
        Iterator<Row> relations = DataAccessUtil.getInstance().get("ADOUsRelationInfo", null).getRows("ADOUsRelationInfo");
        while (relations.hasNext()) {
            linked.add(relations.next().getLong("OUID"));
        }
        Map<String, Long> byDN = new HashMap<>();
        List<Row> unlinked = new ArrayList<>();
        for (Iterator<Row> rows = ous.getRows("ADOrganizationalUnits"); rows.hasNext(); ) {
            Row ou = rows.next();
            // Keys join the domain id and the DN because the same DN can occur in two domains; the
            // DN match is on exact text, letter case included.
            byDN.put(ou.get("DOMAINID") + ":" + ou.getString("DISTINGUISHED_NAME"), ou.getLong("OUID"));
            if (!linked.contains(ou.getLong("OUID"))) {
                unlinked.add(ou);
            }
        }
        DataObject links = DataAccessUtil.getInstance().constructDataObject();
        for (Row ou : unlinked) {
            // The parent's key is built the same way from the DN that OUHandler.getParentString
            // returns. An OU whose parent is not a stored OU of the same domain stays unlinked.
            Long parentId = byDN.get(ou.get("DOMAINID") + ":" + new OUHandler().getParentString(ou.getString("DISTINGUISHED_NAME")));
            if (parentId != null) {
                Row link = new Row("ADOUsRelationInfo");
                link.set("OUID", ou.get("OUID"));
                link.set("PARENTOUID", parentId);
                links.addRow(link);
            }
        }
        // All links are added in one call, and nothing is written when none was found.
        if (!links.isEmpty()) {
            DataAccessUtil.getInstance().add(links);
        }
    }

    /** Records the import notification of the system log entry (ADImportNotification). */
    public void updateUserOpNotify(Long errorLogId, Long domainId, String notifyType, int userCount) throws Exception {
        Row row = new Row("ADImportNotification");
        row.set("LOGID", errorLogId);
        row.set("DOMAINID", domainId);
        row.set("NOTIFY_TYPE", notifyType);
        row.set("USER_COUNT", userCount);
        // NOTIFIEDTIME is the server's current time in epoch milliseconds.
        row.set("NOTIFIEDTIME", System.currentTimeMillis());
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        dob.addRow(row);
        DataAccessUtil.getInstance().add(dob);
    }

    /** The OUs the criteria match with their parent links; null when none matches. */
    public DataObject getOUDetails(Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADOrganizationalUnits"));
        query.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "*"));
        query.addSelectColumn(Column.getColumn("ADOUsRelationInfo", "*"));
        // The left join keeps OUs that have no relation row in the result, and the criteria may
        // use columns of either table.
        query.addJoin(new Join("ADOrganizationalUnits", "ADOUsRelationInfo", new String[]{"OUID"}, new String[]{"OUID"}, Join.LEFT_JOIN));
        query.setCriteria(criteria);
        DataObject dob = DataAccessUtil.getInstance().get(query);
        // Callers must check for null rather than for an empty DataObject.
        return dob.isEmpty() ? null : dob;
    }

    /** Adds the user to those reporting to the manager's DN. */
    public void setManagerAssociations(LinkedHashMap<String, JSONArray> managerAssociations, String managerDN, Long userId) {
        // computeIfAbsent creates the array when the manager's first user arrives. The
        // LinkedHashMap keeps managers in first-seen order, which managerFieldUpdate follows, and
        // a user added twice appears twice.
        managerAssociations.computeIfAbsent(managerDN, dn -> new JSONArray()).put(userId);
    }

    /** The id of the domain as set up for import (ADImportSettings), or null when it is not. */
    public Long getDomainIDFromCache(String domainName) throws Exception {
        Long domainId = DOMAIN_IDS.get(domainName);
        if (domainId == null) {
            // Two threads that miss the cache at the same time both run the query and store the
            // same id.
            domainId = (Long) DataAccessUtil.getInstance().get("ADImportSettings", new Criteria(Column.getColumn("ADImportSettings", "DOMAINNAME"), domainName, Criteria.EQUAL))
                    .getFirstValue("ADImportSettings", "DOMAINID");
            if (domainId != null) {
                DOMAIN_IDS.put(domainName, domainId);
            }
        }
        return domainId;
    }

    public HashMap<String, String> getADConfigDetails() throws Exception {
        HashMap<String, String> details = new HashMap<>();
        Iterator<Row> rows = DataAccessUtil.getInstance().get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "ADConfig", Criteria.EQUAL)).getRows("GlobalConfig");
        while (rows.hasNext()) {
            Row row = rows.next();
            // When a PARAMETER appears in two rows, the later row's value is kept; no ADConfig
            // rows give an empty map.
            details.put(row.getString("PARAMETER"), row.getString("PARAMVALUE"));
        }
        return details;
    }

    /** The user-facing message of a sync framework error, or null when there is none for it. */
    public String getErrorMessage(String frameworkMessage) {
        for (String[] message : ERROR_MESSAGES) {
            // Matching is by substring of the framework's message, and the first match in table
            // order wins. For example, "javax.naming.AuthenticationException: [LDAP: error code
            // 49]" gives the password message. A null message matches nothing.
            if (frameworkMessage != null && frameworkMessage.contains(message[0])) {
                return message[1];
            }
        }
        return null;
    }

    /** Whether the import kind (a column of ADImportSettings, e.g. GROUP_BASED_IMPORT_ENABLED) is on for the domain. */
    public boolean isImportEnabled(Long domainId, String importKind) throws Exception {
        Row settings = importSettings(domainId);
        // Boolean.TRUE.equals turns a missing settings row or an empty column into false.
        return settings != null && Boolean.TRUE.equals(settings.getBoolean(importKind));
    }

    /** The DNs of the groups whose users the domain imports, comma separated: only those not found in the directory when asked. */
    public String getCommaSeparatedSelectedGroups(Long domainId, boolean notFoundOnly) throws Exception {
        Row settings = importSettings(domainId);
        StringJoiner groups = new StringJoiner(", ");
        if (settings != null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSSyncObjects"));
            query.addSelectColumn(Column.getColumn("ADSSyncObjects", "*"));
            query.addJoin(new Join("ADSSyncObjects", "ADSDomainSettings", new String[]{"DOMAIN_ID"}, new String[]{"DOMAIN_ID"}, Join.INNER_JOIN));
            // The sync framework's objects are tied to the import settings through the domain
            // name, by way of ADSDomainSettings. Only objects of type user_fromgroup count as
            // group selections.
            Criteria criteria = new Criteria(Column.getColumn("ADSDomainSettings", "DOMAIN_NAME"), settings.getString("DOMAINNAME"), Criteria.EQUAL)
                    .and(Column.getColumn("ADSSyncObjects", "OBJECT_TYPE"), "user_fromgroup", Criteria.EQUAL);
            // With notFoundOnly, the rows are narrowed to those with IS_FOUND false; otherwise
            // every selected group is listed.
            query.setCriteria(notFoundOnly ? criteria.and(Column.getColumn("ADSSyncObjects", "IS_FOUND"), false, Criteria.EQUAL) : criteria);
            Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("ADSSyncObjects");
            while (rows.hasNext()) {
                groups.add(rows.next().getString("BASE_DN"));
            }
        }
        // The result is empty text when the domain has no settings or no selected groups. For
        // example, two groups give "CN=A,DC=x, CN=B,DC=x".
        return groups.toString();
    }

    /** Writes the users that failed to import, per domain, to ADImport/FailedUsers_&lt;log id&gt;.csv in the home folder. */
    public void addFailedUsersAsCSV(HashMap<String, List<String>> failedUsers, Long errorLogId) throws Exception {
        StringBuilder csv = new StringBuilder("Domain,Login Name\n");
        // Writes one line per login under its domain, with values written as given; an empty map
        // writes only the header.
        failedUsers.forEach((domain, logins) -> logins.forEach(login -> csv.append(domain).append(',').append(login).append('\n')));
        File file = new File(ServiceDeskUtil.getInstance().getServerHomeDir(), "ADImport/FailedUsers_" + errorLogId + ".csv");
        // Creates the ADImport folder under the home folder on first use. writeString writes UTF-8
        // and replaces any file with the same log id.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), csv);
    }

    private Row importSettings(Long domainId) throws Exception {
        DataObject dob = DataAccessUtil.getInstance().get("ADImportSettings", new Criteria(Column.getColumn("ADImportSettings", "DOMAINID"), domainId, Criteria.EQUAL));
        // Returns null when the domain has no import settings, and otherwise the first row.
        return dob.isEmpty() ? null : dob.getFirstRow("ADImportSettings");
    }

    /**
     * Adds the directory entry's user, or updates the user of its login name in the domain, through the
     * user API as the system user; its fields from the entry's attributes by the mapping (UDFs among
     * them by their udf_ names). Returns userStatus (added, updated or failed), userid and manager_dn
     * (the attribute mapped to reporting_to).
     */
    public HashMap processUserData(Properties adAttributes, Long domainId, String domainName, Properties mapping, Object unused) {
        HashMap<String, Object> result = new HashMap<>();
        // The status starts as failed, so an exception or a failed API call leaves that status and
        // no userid.
        result.put("userStatus", "failed");
        try {
            JSONObject fields = new JSONObject();
            JSONObject udfFields = new JSONObject();
            for (String field : mapping.stringPropertyNames()) {
                // Each directory attribute is a list of values, and only the first value is used.
                // Fields whose attribute is absent or empty are left out.
                List values = (List) adAttributes.get(mapping.getProperty(field));
                if (values != null && !values.isEmpty()) {
                    (field.startsWith("udf_") ? udfFields : fields).put(field, values.get(0));
                }
            }
            // reporting_to is removed from the user's fields and handed back as manager_dn, since
            // the manager is set by id later in managerFieldUpdate. It is null when no attribute
            // is mapped to it.
            result.put("manager_dn", fields.remove("reporting_to"));
            // This is set after the mapping, so it overrides any field mapped to domain.
            fields.put("domain", domainName);
            JSONObject user = UserImportUtil.getJsonForUserApi(fields, udfFields, "ad");
            // If the login already exists in the domain, the user is updated; otherwise it is
            // added.
            Long userId = getUserId(user.getString("login_name"), domainName);
            Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
            APIRequest request;
            if (userId == null) {
                request = SDPAPIUtil.invokeBulkAddAPI("user", null, new JSONArray().put(user), systemUser, true, true, true, true, null, false, true);
                if (SDPAPIUtil.isAPICallSuccessfull(request)) {
                    // The new id is read from the single element of the bulk add's response data.
                    userId = ((JSONArray) request.result.er.getData()).getJSONObject(0).getLong("id");
                }
            } else {
                request = SDPAPIUtil.invokeUpdateAPI("user", userId, null, user, systemUser, true, true, true, true, null, false, true);
            }
            if (SDPAPIUtil.isAPICallSuccessfull(request)) {
                // The status follows the operation the request reports, either add or update.
                result.put("userStatus", request.operation == EntityOperation.ADD ? "added" : "updated");
                result.put("userid", userId);
            } else {
                LOGGER.warning("The user " + user.getString("login_name") + " could not be imported: " + request.result.er.getResponseStatus());
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown, so the caller always gets a result map for the
            // entry.
            LOGGER.log(Level.WARNING, "The user of the entry could not be imported", e);
        }
        return result;
    }

    /**
     * Sets each manager's users' reporting_to to the manager: the manager's entry is read from the
     * directory for its login name (the attribute mapped to login_name).
     */
    public void managerFieldUpdate(LinkedHashMap<String, JSONArray> managerAssociations, ArrayList objectAttrib, String domainName, Long domainId, Properties mapping) throws Exception {
        Properties domain = ADSDomainHandler.getDomainCredentialValues(domainName);
        for (Map.Entry<String, JSONArray> association : managerAssociations.entrySet()) {
            List<Properties> managers;
            try {
                // OBJECT_SCOPE reads only the entry at the manager's DN, filtered to user objects.
                // A DN that is not in the directory skips that manager's users.
                managers = ADSNativeHandler.search(domain, association.getKey(), SearchControls.OBJECT_SCOPE, "(objectClass=user)", null, objectAttrib, false);
            } catch (NameNotFoundException e) {
                continue;
            }
            // If there is no entry, no mapped login attribute, or the manager is not yet a user in
            // the domain, the users' reporting_to is left unchanged.
            List logins = managers.isEmpty() ? null : (List) managers.get(0).get(mapping.getProperty("login_name"));
            Long managerId = logins == null ? null : getUserId((String) logins.get(0), domainName);
            if (managerId == null) {
                continue;
            }
            // Each user gets its own update call as the system user, carrying only reporting_to.
            for (Object userId : association.getValue()) {
                SDPAPIUtil.invokeUpdateAPI("user", (Long) userId, null, new JSONObject().put("reporting_to", new JSONObject().put("id", managerId)),
                        ServiceDeskUtil.getInstance().getSystemUser(), true, true, true, true, null, false, true);
            }
        }
    }

    /** The user of the login name in the domain, or null. */
    private Long getUserId(String loginName, String domainName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        query.addJoin(new Join("AaaLogin", "DomainInfo", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, Criteria.EQUAL, false)
                .and(new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, Criteria.EQUAL, false)));
        // Returns null when no login of that name exists in that domain. The join matches the
        // domain by name through DomainInfo.
        return (Long) DataAccessUtil.getInstance().get(query).getFirstValue("AaaLogin", "USER_ID");
    }

    /** An AD integer time (100-nanosecond intervals since 1601, e.g. accountExpires) in the current user's date format. */
    public String convertToDateFormat(String adTime) {
        // For example, "116444736000000000" divided by 10000 is 11644473600000 ms since 1601;
        // minus the offset, that gives 0, which is 1970-01-01 UTC. Text that is not a number
        // throws NumberFormatException.
        long millis = Long.parseLong(adTime) / 10000 - AD_EPOCH_OFFSET;
        // The pattern is the current user's date format, and SimpleDateFormat applies the JVM's
        // default time zone.
        return new SimpleDateFormat(ResourcesUtil.getInstance().getUserDateFormat(ServiceDeskUtil.getInstance().getUserId())).format(new Date(millis));
    }
}
