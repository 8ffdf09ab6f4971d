/*
 * Sends a queued booking mail from the task's JSON payload, then logs the message id the send
 * returned, with the notification name and the booking id.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Mails a booking notification that AssetBookingUtil queued (template AssetBookingNotificationTemplate):
 * its message, as HTML, with its subject to its to and cc addresses.
 */
public class AssetBookingNotificationTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(AssetBookingNotificationTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        JSONObject notification = taskContext.getPayload();
        // The to address is required, since getString throws when it is absent. Subject and
        // message fall back to empty strings, and a missing cc is passed as null.
        String messageId = NotificationFactory.getInstance().sendMailNotification(notification.getString(AssetBookingUtil.NOTIFICATION_TO),
                notification.optString(AssetBookingUtil.NOTIFICATION_SUBJECT), notification.optString(AssetBookingUtil.NOTIFICATION_MESSAGE),
                notification.optString(AssetBookingUtil.NOTIFICATION_CC, null), "text/html");
        // Logged only after the send, so a failed send is not logged here but propagates out of
        // the task.
        LOGGER.info(notification.optString(AssetBookingUtil.NOTIFICATION_NAME) + " of booking " + notification.opt(AssetBookingUtil.NOTIFICATION_BOOKINGID) + " sent: " + messageId);
    }

    /** A mail being sent is not broken off. */
    @Override
    public void stopTask() {
    }
}
