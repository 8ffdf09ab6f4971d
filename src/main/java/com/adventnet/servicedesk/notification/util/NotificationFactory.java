package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The notifications the application sends, as NotificationContent configures them.
 */
public class NotificationFactory {

    private static final NotificationFactory INSTANCE = new NotificationFactory();

    private NotificationFactory() {
    }

    public static NotificationFactory getInstance() {
        return INSTANCE;
    }

    /** A column (CONTENT or SUBJECT) of the notification type's template, or null when there is none. */
    public String getNotificationConfigEntry(String notificationType, String entry) throws Exception {
        Object value = DataAccessUtil.getInstance().get("NotificationContent",
                new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, 0)).getFirstValue("NotificationContent", entry);
        return value == null ? null : value.toString();
    }
}
