/*
 * Builds the localized text of bell notifications and reads the notification-type table.
 * getDisplayMessage looks up a per-type message pattern in the recipient's bundle and fills in the
 * sender and a subject. The subject is normally the record id, but for account-locked it becomes
 * the user's login name, and a lock flag is added.
 */
package com.calvodex.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.text.MessageFormat;

import org.json.JSONObject;

/**
 * The technician space: the messages of the users' bell notifications and the notification types.
 */
public class TechnicianSpaceUtil {

    private static final TechnicianSpaceUtil INSTANCE = new TechnicianSpaceUtil();

    private TechnicianSpaceUtil() {
    }

    public static TechnicianSpaceUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The notification's message in the user's language (sdp.bellnotification.&lt;type&gt;: {0} the sender,
     * {1} the record). For account-locked the record is a user: {1} is their login, and
     * is_account_locked whether it is locked still.
     */
    public JSONObject getDisplayMessage(String senderName, Long moduleId, String notifyType, Long userId) throws Exception {
        JSONObject data = new JSONObject();
        // By default {1} shows the id itself, so module id 42 renders as 42.
        Object subject = moduleId;
        if ("account-locked".equals(notifyType)) {
            DataObject login = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), moduleId, Criteria.EQUAL));
            // Only a stored TRUE counts as locked; a null or missing ISLOCKED gives false.
            data.put("is_account_locked", Boolean.TRUE.equals(login.getFirstValue("AaaLogin", "ISLOCKED")));
            // Here moduleId is used as a user id to find the AaaLogin row, and its NAME replaces
            // the id in the message.
            subject = login.getFirstValue("AaaLogin", "NAME");
        }
        String message = new SDResourceBundle(userId).getString("sdp.bellnotification." + notifyType);
        // String.valueOf turns a null subject into the text null rather than throwing.
        data.put("display_message", MessageFormat.format(message, senderName, String.valueOf(subject)));
        return data;
    }

    /** The notification types (NotificationAttributes), each with whether it is common to all help desks. */
    public DataObject getNotificationAttributesDO() throws Exception {
        return DataAccessUtil.getInstance().get("NotificationAttributes", null);
    }
}
