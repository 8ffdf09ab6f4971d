/*
 * A singleton that groups the lookups other helpers need: message bundles by locale, the thread's
 * transaction, the task scheduler, user display settings and pass-through database calls to
 * DataAccessUtil. Per-user lookups do not read the user id and return one value for everyone:
 * English and the server's date pattern.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Transaction;
import com.adventnet.servicedesk.server.utils.ServerConfiguration;
import com.adventnet.taskengine.Scheduler;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Access to the application's resources: message bundles, the user transaction and the database.
 */
public class ResourcesUtil {

    private static final String BUNDLE = "conf.ApplicationResources";

    private static final ResourcesUtil INSTANCE = new ResourcesUtil();

    private ResourcesUtil() {
    }

    public static ResourcesUtil getInstance() {
        return INSTANCE;
    }

    public ResourceBundle getResourceBundle(HttpServletRequest request) {
        // Uses the locale the request declares, which the servlet API takes from its
        // Accept-Language header, falling back to the server default.
        return getResourceBundle(request.getLocale());
    }

    public ResourceBundle getResourceBundle(Locale locale) {
        // ResourceBundle.getBundle falls back through less specific locales to the base bundle,
        // throws MissingResourceException when none exists, and caches the bundles it loads.
        return ResourceBundle.getBundle(BUNDLE, locale);
    }

    /** The user's locale; users have no locale of their own here, so English. */
    public Locale getLocale(Long userId) {
        // The id is not read, so every user gets English and SDResourceBundle built for any user
        // sees the same bundle.
        return Locale.ENGLISH;
    }

    /** The thread's transaction. */
    public Transaction getUserTransaction() {
        return Transaction.getInstance();
    }

    /** The date pattern shown to the user: the server's setting user.date.format, users having none of their own. */
    public String getUserDateFormat(Long userId) {
        // The pattern feeds SimpleDateFormat in ServiceDeskUtil.getDateAsString, so the setting
        // must be a pattern that class accepts.
        return ServerConfiguration.get("user.date.format", "dd MMM yyyy, HH:mm");
    }

    /** All columns of the table's rows that match the criteria. */
    public DataObject get(String tableName, Criteria criteria) throws Exception {
        return DataAccessUtil.getInstance().get(tableName, criteria);
    }

    /** The task engine. */
    public Scheduler getTaskEngine() {
        return Scheduler.getInstance();
    }

    /** The task class registered for the task template. */
    public String getTaskClassName(String templateName) throws Exception {
        return Scheduler.getInstance().getTaskClassName(templateName);
    }

    /** Deletes the rows the criteria match in its table. */
    public int delete(Criteria criteria) throws Exception {
        return DataAccessUtil.getInstance().delete(criteria);
    }

    /** The rows the query selects. */
    public DataObject get(SelectQuery query) throws Exception {
        return DataAccessUtil.getInstance().get(query);
    }

    /** Runs the update; the number of rows it changed. */
    public int update(UpdateQuery query) throws Exception {
        return DataAccessUtil.getInstance().update(query);
    }
}
