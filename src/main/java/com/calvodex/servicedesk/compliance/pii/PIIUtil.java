/*
 * Reads and writes the privacy settings as name and value rows, and anonymizes users.
 * markDeletedUsersForAnonymization selects the named inactive users with their SDUser rows and
 * overwrites each personal field, either from the caller's map or from the settings that
 * getGDPRSettings returns. It then saves all the users in one update. The singleton's constructor
 * attaches a rotating file handler to the piihandling logger, which records each anonymized user
 * and the ids that were left alone.
 */
package com.calvodex.servicedesk.compliance.pii;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.ServerConfiguration;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The privacy (GDPR) settings, kept in the GDPRSettings table, and the anonymization of the personal
 * data of deleted users. What is done to personal data is written to the piihandling log files in
 * the logs folder of the application home.
 */
public class PIIUtil {

    private static Logger logger = Logger.getLogger(PIIUtil.class.getName());
    /**
     * Named piihandling; the constructor gives it its own files.
     */
    private static Logger piiLogger = Logger.getLogger("piihandling");

    private static final String TABLE = "GDPRSettings";
    private static final String ANONYMOUS_USER_NAME = "anonymous_user_name";
    private static final String ANONYMOUS_EMAIL_ID = "anonymous_email_id";

    /**
     * The personal fields of a user: table, column, the key of anonymousUserMap that gives its new
     * value, and the setting that gives the value when the map names none (null: the field is cleared).
     */
    private static final String[][] PERSONAL_FIELDS = {
        {"AaaUser", "FIRST_NAME", "first_name", ANONYMOUS_USER_NAME},
        {"AaaUser", "MIDDLE_NAME", "middle_name", null},
        {"AaaUser", "LAST_NAME", "last_name", null},
        {"AaaUser", "DISPLAY_NAME", "display_name", ANONYMOUS_USER_NAME},
        {"SDUser", "EMAILID", "email_id", ANONYMOUS_EMAIL_ID},
        {"SDUser", "PHONE", "phone", null},
        {"SDUser", "MOBILE", "mobile", null},
    };

    private static final PIIUtil INSTANCE = new PIIUtil();

    private PIIUtil() {
        try {
            File logDir = new File(ServerConfiguration.getHomeDir(), "logs");
            logDir.mkdirs();
            // Up to five files of 5,000,000 bytes each, rotated by the %g generation number and
            // appended to across restarts.
            FileHandler handler = new FileHandler(new File(logDir, "piihandling%g.log").getPath(), 5000000, 5, true);
            handler.setFormatter(new SimpleFormatter());
            piiLogger.addHandler(handler);
        } catch (Exception e) {
            // If the files cannot be opened, the logger still writes to its parent handlers, and
            // the class stays usable.
            logger.log(Level.SEVERE, "Cannot open the piihandling log : {0}", e.getMessage());
        }
    }

    public static PIIUtil getInstance() {
        return INSTANCE;
    }

    public JSONObject getGDPRSettings(HttpServletRequest request) throws Exception {
        return getGDPRSettings(new SDResourceBundle(request));
    }

    /** The settings by name; an anonymous user name not set is the bundle's default one. */
    public JSONObject getGDPRSettings(SDResourceBundle bnd) throws Exception {
        JSONObject settings = new JSONObject();
        Iterator<Row> rows = DataAccessUtil.getInstance().get(TABLE, null).getRows(TABLE);
        while (rows.hasNext()) {
            Row row = rows.next();
            Object value = row.get("SETTING_VALUE");
            // Only the anonymous user name falls back to the bundle's text; other unset settings
            // stay null.
            if (value == null && ANONYMOUS_USER_NAME.equals(row.get("SETTING_NAME"))) {
                value = bnd.getString("admin.privacysettings.anonymoususer.name");
            }
            // JSONObject.NULL keeps unset settings in the result, since put with a null value
            // would drop the key.
            settings.put(row.getString("SETTING_NAME"), value == null ? JSONObject.NULL : value);
        }
        return settings;
    }

    /** Stores the given settings; false, with nothing stored, when one of them is not a setting. */
    public boolean updateGDPRSettings(JSONObject settings) throws Exception {
        DataObject dob = DataAccessUtil.getInstance().get(TABLE, null);
        for (String name : settings.keySet()) {
            Row row = dob.getRow(TABLE, new Criteria(Column.getColumn(TABLE, "SETTING_NAME"), name, Criteria.EQUAL));
            if (row == null) {
                logger.log(Level.INFO, "Unknown privacy setting : {0}", name);
                // Returning before the update leaves every setting unchanged, even those already
                // set on the loaded rows.
                return false;
            }
            // A JSON null clears the setting; any other value is stored as its text, so true is
            // stored as the text true.
            row.set("SETTING_VALUE", settings.isNull(name) ? null : settings.get(name).toString());
            dob.updateRow(row);
        }
        DataAccessUtil.getInstance().update(dob);
        return true;
    }

    /**
     * Replaces the personal fields of the given users that are no longer active by the values
     * anonymousUserMap names, or else by the anonymous values of the settings. Unless user validation
     * is skipped, only users of the current help desk are touched.
     */
    public void markDeletedUsersForAnonymization(String compliance, String[] userIds, JSONObject anonymousUserMap) throws Exception {
        List<Long> ids = new ArrayList<Long>();
        for (String userId : userIds) {
            // Ids are trimmed and must parse as Long, or NumberFormatException is thrown before
            // any query runs.
            ids.add(Long.valueOf(userId.trim()));
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        query.addSelectColumn(Column.getColumn("SDUser", "*"));
        query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        // Only users whose status is not ACTIVE are selected, so active users are never anonymized
        // here.
        Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), ids, Criteria.IN)
                .and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", Criteria.NOT_EQUAL));
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        // The help desk join applies only when user validation is not skipped and a help desk is
        // set on the thread.
        if (!Boolean.TRUE.equals(MDHThreadLocal.skipUserValidation()) && helpdeskId != null) {
            query.addJoin(new Join("AaaUser", "HelpDeskUsers", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
            criteria = criteria.and(new Criteria(Column.getColumn("HelpDeskUsers", "HELPDESKID"), helpdeskId, Criteria.EQUAL));
        }
        query.setCriteria(criteria);
        DataObject dob = DataAccessUtil.getInstance().get(query);
        JSONObject settings = getGDPRSettings(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()));
        Iterator<Row> users = dob.getRows("AaaUser");
        while (users.hasNext()) {
            Row user = users.next();
            Row sdUser = dob.getRow("SDUser", user);
            List<String> replaced = new ArrayList<String>();
            for (String[] field : PERSONAL_FIELDS) {
                Row row = "AaaUser".equals(field[0]) ? user : sdUser;
                // A key present in the map wins, even with a null value, which clears the field.
                // Otherwise the field's setting is used, or null for fields that have none.
                // Example: a map holding only first_name X sets FIRST_NAME to X, DISPLAY_NAME to
                // the anonymous user name setting and EMAILID to the anonymous email setting, and
                // clears MIDDLE_NAME, LAST_NAME, PHONE and MOBILE.
                String value = anonymousUserMap.has(field[2]) ? valueOf(anonymousUserMap, field[2])
                        : field[3] == null ? null : valueOf(settings, field[3]);
                row.set(field[1], value);
                // Every field is listed as replaced, cleared ones included.
                replaced.add(field[2]);
            }
            dob.updateRow(user);
            dob.updateRow(sdUser);
            // Removing each found id leaves in ids only the users that were not anonymized, for
            // the log below.
            ids.remove(user.getLong("USER_ID"));
            piiLogger.log(Level.INFO, "{0}: personal data of user {1} anonymized ({2})", new Object[]{compliance, user.get("USER_ID"), String.join(", ", replaced)});
        }
        // All the users are written in one update after the loop.
        DataAccessUtil.getInstance().update(dob);
        if (!ids.isEmpty()) {
            piiLogger.log(Level.INFO, "{0}: users {1} left as they are: not found, still active or outside the help desk", new Object[]{compliance, ids});
        }
    }

    private static String valueOf(JSONObject obj, String key) {
        // A key that is absent or JSON null gives null, so a missing setting clears the field.
        return obj.isNull(key) ? null : obj.get(key).toString();
    }
}
