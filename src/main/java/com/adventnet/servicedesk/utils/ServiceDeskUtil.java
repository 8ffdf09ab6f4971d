package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.license.LicenseStandIn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.ServerConfiguration;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;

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
        return MDHThreadLocal.getUserId();
    }

    /** The current user's login name, or "SYSTEM" when none is in context. */
    public String getLoginName() throws Exception {
        Long userId = getUserId();
        if (userId == null) {
            return "SYSTEM";
        }
        DataObject dob = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
        return dob.isEmpty() ? "SYSTEM" : (String) dob.getFirstValue("AaaLogin", "NAME");
    }

    /** Whether the current user holds the role. */
    public boolean isUserContainsRole(String roleName) throws Exception {
        Long userId = getUserId();
        if (userId == null) {
            return false;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
        query.addSelectColumn(Column.getColumn("SDAuthorizedRole", "*"));
        query.addJoin(new Join("SDAuthorizedRole", "SDRole", new String[]{"SDROLEID"}, new String[]{"ROLEID"}, 2));
        query.addJoin(new Join("SDAuthorizedRole", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2));
        query.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0)
                .and(new Criteria(Column.getColumn("SDRole", "NAME"), roleName, 0)));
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

    /** The application home folder, without a trailing separator. */
    public String getServerHomeDir() {
        return ServerConfiguration.getHomeDir().getPath();
    }

    /** The value of an attachment setting, or null when it is not set. */
    public String getAttachmentConfigParamValue(String paramName) throws Exception {
        DataObject dob = DataAccessUtil.getInstance().get("AttachmentConfigParams", new Criteria(Column.getColumn("AttachmentConfigParams", "PARAM_NAME"), paramName, 0));
        return (String) dob.getFirstValue("AttachmentConfigParams", "PARAM_VALUE");
    }

    /** The folder attachments are stored under: the ATTACHMENT_PATH setting, or the home folder when it is empty. */
    public String getAttachmentPath() throws Exception {
        String path = getAttachmentConfigParamValue("ATTACHMENT_PATH");
        return path == null || path.isEmpty() ? getServerHomeDir() : path;
    }

    /** Writes an entry of the system log. */
    public void populateSystemLog(String module, String category, String message, String details, int severity, int logType) throws Exception {
        Row row = new Row("SystemLog");
        row.set("MODULE", module);
        row.set("CATEGORY", category);
        row.set("MESSAGE", message);
        row.set("DETAILS", details);
        row.set("SEVERITY", severity);
        row.set("LOG_TYPE", logType);
        row.set("LOGTIME", System.currentTimeMillis());
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        dob.addRow(row);
        DataAccessUtil.getInstance().add(dob);
    }
}
