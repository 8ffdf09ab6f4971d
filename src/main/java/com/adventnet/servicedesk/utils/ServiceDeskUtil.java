/*
 * A central singleton of helpers that read the current user from MDHThreadLocal and answer
 * questions about users, roles, sites, the licence edition, the build and server settings. Reads
 * go through DataAccessUtil, using single-table criteria or joined SelectQueries, and take the
 * first row. Writes build a row in an empty data object from constructDataObject and add it. It
 * also shapes request attributes for pages, such as sorted pairs and failure messages, and writes
 * the SystemLog rows that ErrorLogUtil relies on. Most lookups return null or a fixed fallback
 * when nothing matches.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.license.LicenseStandIn;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.server.utils.ServerConfiguration;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.Transaction;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The application's common helpers: the current user and roles, the edition and build, and system logs.
 */
public class ServiceDeskUtil {

    private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

    private ServiceDeskUtil() {
    }

    public static ServiceDeskUtil getInstance() {
        return INSTANCE;
    }

    /** The current user, or null when no user is in context (a scheduled run). */
    public Long getUserId() {
        // Reads the thread context on every call, so a thread that switches user sees the new id
        // at once.
        return MDHThreadLocal.getUserId();
    }

    /** The current user's login name, or "SYSTEM" when none is in context. */
    public String getLoginName() throws Exception {
        Long userId = getUserId();
        if (userId == null) {
            return "SYSTEM";
        }
        DataObject dob = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, Criteria.EQUAL));
        // Two cases give "SYSTEM": no user in context, and a user with no AaaLogin row.
        return dob.isEmpty() ? "SYSTEM" : (String) dob.getFirstValue("AaaLogin", "NAME");
    }

    /** Whether the current user holds the role. */
    public boolean isUserContainsRole(String roleName) throws Exception {
        Long userId = getUserId();
        // With no user in context there is no role, and no query is run.
        if (userId == null) {
            return false;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
        query.addSelectColumn(Column.getColumn("SDAuthorizedRole", "*"));
        // A chain of inner joins: the authorized role to its SDRole by SDROLEID = ROLEID, then to
        // the account, then to the login. A role counts only when every link exists.
        query.addJoin(new Join("SDAuthorizedRole", "SDRole", new String[]{"SDROLEID"}, new String[]{"ROLEID"}, Join.INNER_JOIN));
        query.addJoin(new Join("SDAuthorizedRole", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("SDRole", "NAME"), roleName, Criteria.EQUAL)));
        // Any matching row is enough; the content of the rows is not used.
        return !DataAccessUtil.getInstance().get(query).isEmpty();
    }

    public Long getSystemUser() {
        return MDHUsers.getInstance().getSystemUser();
    }

    public static boolean isMSPLicense() {
        return LicenseStandIn.isMSPEdition();
    }

    public static boolean isSCPLicense() {
        return LicenseStandIn.isSCPEdition();
    }

    public static boolean isMSPOrSCP() {
        return isMSPLicense() || isSCPLicense();
    }

    private static final Logger LOGGER = Logger.getLogger(ServiceDeskUtil.class.getName());

    /** Whether the module (e.g. "Assets") is enabled in ModuleSettings. */
    public boolean isModuleEnabled(String moduleName) throws Exception {
        DataObject dob = DataAccessUtil.getInstance().get("ModuleSettings", new Criteria(Column.getColumn("ModuleSettings", "MODULENAME"), moduleName, Criteria.EQUAL));
        // A missing row and a null or false ISENABLED all give false; Boolean.TRUE.equals avoids
        // unboxing a null.
        return !dob.isEmpty() && Boolean.TRUE.equals(dob.getFirstRow("ModuleSettings").getBoolean("ISENABLED"));
    }

    /**
     * Sets the request attribute to the hashtable's entries as a list of {key, value} pairs, in the
     * order of their values.
     */
    public static void getAsArrayList(Hashtable table, HttpServletRequest request, String attributeName) {
        ArrayList<Object[]> list = new ArrayList<>();
        for (Object key : table.keySet()) {
            list.add(new Object[]{key, table.get(key)});
        }
        // Values are compared as strings, so {a=2, b=10} sorts to b then a, since "10" precedes
        // "2". Pairs with equal values keep the hashtable's key order, which is not defined.
        list.sort(Comparator.comparing(pair -> String.valueOf(pair[1])));
        // The list replaces any attribute already set under that name.
        request.setAttribute(attributeName, list);
    }

    /** Rolls back the thread's transaction, if one is running; a failure is logged with the message. */
    public static void rollback(String failureMessage) {
        try {
            Transaction txn = ResourcesUtil.getInstance().getUserTransaction();
            // Only an active transaction is rolled back. Any exception, including one from getting
            // the transaction, is logged at SEVERE with the message and never thrown, so this can
            // be called from a catch block.
            if (txn.isActive()) {
                txn.rollback();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, failureMessage, e);
        }
    }

    /** Puts the failure message on the request (attribute failureMessage), XML-encoded when asked. */
    public static void addFailureMessage(HttpServletRequest request, String message, boolean encode) {
        // With encode true, markup in the message is XML-encoded and shows as text; with false the
        // message is set unchanged.
        request.setAttribute("failureMessage", encode ? XSSEncoder.getInstance().encodeXML(message) : message);
    }

    /**
     * Stores in the request attribute operation_failed the message of the database error: the
     * messages are keyed ER_DUP_ENTRY, ER_NO_REFERENCED_ROW, ER_BAD_NULL_ERROR and Default_Message.
     */
    public void handleException(int errorCode, HttpServletRequest request, Hashtable messages) {
        String key;
        switch (errorCode) {
            case DataAccessException.DUPLICATE_ENTRY:
                key = "ER_DUP_ENTRY";
                break;
            case DataAccessException.NO_REFERENCED_ROW:
                key = "ER_NO_REFERENCED_ROW";
                break;
            case DataAccessException.BAD_NULL:
                key = "ER_BAD_NULL_ERROR";
                break;
            default:
                key = "Default_Message";
        }
        // A code other than the three uses Default_Message. A specific key with no entry also
        // falls back to it, and if that is absent too the attribute is set to null, which the
        // servlet API treats as removing it.
        Object message = messages.get(key);
        request.setAttribute("operation_failed", message != null ? message : messages.get("Default_Message"));
    }

    /** Writes an entry to the system log (SystemLog) as the current user; returns its id. */
    public Long populateSystemLog(String module, String category, String message, String details, int logType, int severity) throws Exception {
        Row row = new Row("SystemLog");
        row.set("MODULE", module);
        row.set("CATEGORY", category);
        row.set("MESSAGE", message);
        row.set("DETAILS", details);
        row.set("LOGTYPE", logType);
        row.set("SEVERITY", severity);
        // USERID may be null when no user is in context.
        row.set("USERID", getUserId());
        row.set("LOGTIME", System.currentTimeMillis());
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        dob.addRow(row);
        DataAccessUtil.getInstance().add(dob);
        // The id is read from the same row object after the add, so it is whatever that row holds
        // once the add returns.
        return row.getLong("LOGID");
    }

    /** Whether the current user's view of assets is restricted: everyone but an SDAdmin. */
    public boolean isRestrictedAccess() throws Exception {
        // Any user without SDAdmin is restricted, and so is a call with no user in context.
        return !isUserContainsRole("SDAdmin");
    }

    /** The name of the site, or null when there is none. */
    public String getSiteName(Long siteId) throws Exception {
        return (String) DataAccessUtil.getInstance().get("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, Criteria.EQUAL)).getFirstValue("SiteDefinition", "SITENAME");
    }

    /** The application home folder, without a trailing separator. */
    public String getServerHomeDir() {
        return ServerConfiguration.getHomeDir().getPath();
    }

    /** The value of an attachment setting, or null when it is not set. */
    public String getAttachmentConfigParamValue(String paramName) throws Exception {
        DataObject dob = DataAccessUtil.getInstance().get("AttachmentConfigParams", new Criteria(Column.getColumn("AttachmentConfigParams", "PARAM_NAME"), paramName, Criteria.EQUAL));
        // The first row wins; a setting absent from the table gives null.
        return (String) dob.getFirstValue("AttachmentConfigParams", "PARAM_VALUE");
    }

    /** The folder attachments are stored under: the ATTACHMENT_PATH setting, or the home folder when it is empty. */
    public String getAttachmentPath() throws Exception {
        String path = getAttachmentConfigParamValue("ATTACHMENT_PATH");
        // A missing setting and an empty one both fall back to getServerHomeDir; a value of spaces
        // is used as it is.
        return path == null || path.isEmpty() ? getServerHomeDir() : path;
    }

    /** Whether the API call being served is made as the system user. */
    public boolean isSystemUserInAPI() {
        // The null check keeps equals off a null system user. A null thread user never equals a
        // set system user, so no context gives false.
        return getSystemUser() != null && getSystemUser().equals(MDHThreadLocal.getUserId());
    }

    /** Whether this is a remote (secondary) server: the setting server.remote. */
    public boolean isRemoteServer() {
        // parseBoolean accepts only "true", in any case; every other value, including "yes", means
        // false.
        return Boolean.parseBoolean(ServerConfiguration.get("server.remote", "false"));
    }

    /** The message of the key in the current user's locale. */
    public String getI18nMessageUserLocale(String key) {
        return new SDResourceBundle(getUserId()).getString(key);
    }

    /** The message of the key in the current user's locale, with the arguments put in its {0}, {1}... */
    public String getI18nMessageUserLocale(String key, Object[] args) {
        // MessageFormat treats a single quote as the start of quoted text, so in a message such as
        // "don't {0}" the quote must be doubled for {0} to be filled.
        return java.text.MessageFormat.format(getI18nMessageUserLocale(key), args);
    }

    /** Whether this is the asset-only build (setting build.asset). */
    public boolean isAssetBuild() {
        // The two builds are exact opposites, and only build.asset decides between them.
        return !isServiceDeskBuild();
    }

    /** Whether this is the service-desk build, not the asset-only one (the setting build.asset). */
    public boolean isServiceDeskBuild() {
        // When the setting is unset it defaults to "false", so the service-desk build is assumed.
        return !Boolean.parseBoolean(ServerConfiguration.get("build.asset", "false"));
    }

    /** The site of the user's department, or -1 when the user has none. */
    public Long getUserSite(Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
        query.addSelectColumn(Column.getColumn("SDUser", "*"));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
        // This is an inner join, so a user without a department, or with a department missing from
        // DepartmentDefinition, yields no row.
        query.addJoin(new Join("SDUser", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), userId, Criteria.EQUAL));
        Object site = DataAccessUtil.getInstance().get(query).getFirstValue("DepartmentDefinition", "SITEID");
        // No row and a department with a null SITEID both give -1; for example, a user with no
        // department returns -1.
        return site == null ? -1L : (Long) site;
    }

    /** The password given to imported users who bring none: GlobalConfig DEFAULT_PASSWORD of User. */
    public String getUserPassword() throws Exception {
        // Returns null when the setting is absent.
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("DEFAULT_PASSWORD", "User", null);
    }

    /** The additional fields (ColumnAliases) kept in the table. */
    public DataObject getUDFDO(String tableName) throws Exception {
        return DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, Criteria.EQUAL));
    }

    /** The users' additional fields: a vector of their columns and one of their names, in the same order. */
    public Vector getUserCustomModuleFields() throws Exception {
        Vector<String> columns = new Vector<>();
        Vector<String> aliases = new Vector<>();
        for (Iterator<Row> rows = getUDFDO("UserAdditionalFields").getRows("ColumnAliases"); rows.hasNext();) {
            Row row = rows.next();
            columns.add(row.getString("COLUMNNAME"));
            aliases.add(row.getString("ALIASNAME"));
        }
        Vector fields = new Vector();
        // Index 0 holds the columns and index 1 the names. Position i in each vector is the same
        // field, so both must be kept in step.
        fields.add(columns);
        fields.add(aliases);
        return fields;
    }

    /** Removes the contacts the user collected (ContactCollection). */
    public void handleUserDeleteForContactCollection(Long userId) throws Exception {
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ContactCollection", "OWNERID"), userId, Criteria.EQUAL));
    }

    // ------------------------------------------------------------------ purchase approvals and backup approvers

    /** The user's e-mail address, or null. */
    public String getUserEMailID(Long userId) throws Exception {
        // Returns null both for a missing user and for a user without an address.
        return (String) DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, Criteria.EQUAL)).getFirstValue("SDUser", "EMAILID");
    }

    /** The user's display name, or null. */
    public String getUserName(Long userId) throws Exception {
        return (String) DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, Criteria.EQUAL)).getFirstValue("AaaUser", "DISPLAY_NAME");
    }

    /** The scheme of links to the application. */
    public String getScheme() {
        return SDClientUtil.getRequestScheme();
    }

    /** The host[:port] of links to the application: the setting web.url. */
    public String getSDWebUrl() {
        // Without the setting, links point to localhost:8080.
        return ServerConfiguration.get("web.url", "localhost:8080");
    }

    /** Whether mails are HTML: the global setting HtmlNotification of Notification, on when not set. */
    public boolean isHtmlEnabledForNotification() throws Exception {
        // A missing setting means "true"; any stored value other than "true", in any case, turns
        // HTML off.
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("HtmlNotification", "Notification", "true"));
    }

    /** The date in the current user's date format, or the text for no date when the time is not positive. */
    public String getDateAsString(long time, String noDate) {
        // A new SimpleDateFormat is built on each call because that class is not thread-safe, and
        // the pattern is read each time. A time of 0 or -1 gives noDate.
        return time <= 0 ? noDate : new java.text.SimpleDateFormat(ResourcesUtil.getInstance().getUserDateFormat(getUserId())).format(new java.util.Date(time));
    }

    /** Links a sent notification to the purchase request it was about. */
    public void populateNotifyPR(Long notificationId, Long purchaseRequestId) throws Exception {
        Row row = new Row("NotifyPR");
        row.set("NOTIFICATIONID", notificationId);
        row.set("REQUESTID", purchaseRequestId);
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        dob.addRow(row);
        DataAccessUtil.getInstance().add(dob);
    }

    /** An instance of the class the setting util.&lt;key&gt; names, else of the default class; null when neither is given. */
    public static Object getUtilClassInstance(String key, String defaultClassName) throws Exception {
        String className = ServerConfiguration.get("util." + key, defaultClassName);
        // For example, key "mail" reads util.mail. A new instance is made on every call, and the
        // class needs an accessible no-argument constructor. An unknown class name throws
        // ClassNotFoundException.
        return className == null ? null : Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
