/*
 * Reads notification templates from NotificationContent, fills their $name variables from JSON
 * details, mails the result over SMTP, and records sent mails in the Notification table. The
 * message id that sendMailNotification returns is the value populateNotificationTable stores. Mail
 * settings are read from ServerConfiguration on every send, and no mail session is kept between
 * calls.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.ServerConfiguration;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Matcher;

import org.json.JSONObject;

/**
 * The notifications the application sends, as NotificationContent configures them, and the mail
 * they go out by (the SMTP server of the settings mail.smtp.host and mail.smtp.port, from mail.from).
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
        // A missing type or a null column gives null.
        Object value = getNotificationDetails(notificationType).getFirstValue("NotificationContent", entry);
        return value == null ? null : value.toString();
    }

    /** The NotificationContent row of the notification type (none when there is no such type). */
    public DataObject getNotificationDetails(String notificationType) throws Exception {
        // The type is matched exactly as given. If several rows share one type they all come back,
        // and getNotificationConfigEntry uses the first.
        return DataAccessUtil.getInstance().get("NotificationContent",
                new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, Criteria.EQUAL));
    }

    /** The NotificationContent row of the id. */
    public DataObject getNotificationDetails(Long notificationContentId) throws Exception {
        return DataAccessUtil.getInstance().get("NotificationContent",
                new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), notificationContentId, Criteria.EQUAL));
    }

    /**
     * Mails the body, of the content type (e.g. text/html), to the addresses of to and cc (lists
     * separated by commas; cc may be null or empty); gives the mail's message id.
     */
    public String sendMailNotification(String to, String subject, String body, String cc, String contentType) throws Exception {
        Properties props = new Properties();
        // Host and port fall back to localhost and 25 when the settings are absent, and a fresh
        // Session is built for each mail.
        props.put("mail.smtp.host", ServerConfiguration.get("mail.smtp.host", "localhost"));
        props.put("mail.smtp.port", ServerConfiguration.get("mail.smtp.port", "25"));
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(new InternetAddress(ServerConfiguration.get("mail.from", "servicedesk@localhost")));
        // parse accepts comma-separated lists and throws AddressException for a malformed address
        // before anything is sent.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        // A null or empty cc sets no CC header.
        if (cc != null && !cc.isEmpty()) {
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
        }
        message.setSubject(subject, "UTF-8");
        // The charset is appended to the given type, so "text/html" becomes "text/html;
        // charset=UTF-8".
        message.setContent(body, contentType + "; charset=UTF-8");
        Transport.send(message);
        // This is read after send, because Transport.send saves the message and saving assigns the
        // Message-ID header.
        return message.getMessageID();
    }

    // ------------------------------------------------------------------ purchase approvals

    /** Mails as {@link #sendMailNotification(String, String, String, String, String)} does; the other arguments carry nothing for it. */
    public String sendMailNotification(String to, String subject, String body, String cc, String contentType, String bcc, String replyTo,
                                       HashMap headers) throws Exception {
        return sendMailNotification(to, subject, body, cc, contentType);
    }

    /** The subject and body of the notification type's template, each $&lt;name&gt; of the details replaced by its value. */
    public String[] getNotificationContent(String notificationType, JSONObject details) throws Exception {
        // The subject comes first and the body second. Either may be null when the template lacks
        // it, and then it stays null.
        String[] content = {getNotificationConfigEntry(notificationType, "SUBJECT"), getNotificationConfigEntry(notificationType, "CONTENT")};
        for (int i = 0; i < content.length; i++) {
            for (String name : details.keySet()) {
                if (content[i] != null) {
                    // The \b after the name stops $name from matching inside $names, and
                    // quoteReplacement makes $ and \ in values literal. For example, details
                    // {"name":"Ann"} turn "Hi $name" into "Hi Ann" but leave "$names" alone.
                    content[i] = content[i].replaceAll("\\$" + name + "\\b", Matcher.quoteReplacement(String.valueOf(details.get(name))));
                }
            }
        }
        return content;
    }

    /** Records a sent mail (sender, subject, body, message id, recipients, now); its id. */
    public Long populateNotificationTable(Long notificationId, Long senderId, String subject, String description, String cc, String messageId,
                                          String recipients, String bcc, String module, Long moduleId) throws Exception {
        Row row = new Row("Notification");
        row.set("SENDERID", senderId);
        row.set("SUBJECT", subject);
        row.set("DESCRIPTION", description);
        row.set("MESSAGEID", messageId);
        row.set("RECIPIENTS", recipients);
        // The date is the time of recording, taken when this method runs.
        row.set("NOTIFICATIONDATE", System.currentTimeMillis());
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        dob.addRow(row);
        DataAccessUtil.getInstance().add(dob);
        // NOTIFICATIONID is read back from the same row once add has stored it.
        return row.getLong("NOTIFICATIONID");
    }
}
