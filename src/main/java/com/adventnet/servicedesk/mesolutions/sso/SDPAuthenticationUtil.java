/*
 * Issues one-time tickets that let a plugin console sign in the current help-desk user. Each call
 * stores a PluginAuthTicket row with the session, user and time, then hands back the console URL
 * carrying the ticket.
 */
package com.adventnet.servicedesk.mesolutions.sso;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.UUID;

/**
 * Sign-in to plugin consoles (the endpoint-management server's) from a help-desk session.
 */
public class SDPAuthenticationUtil {

    private static final SDPAuthenticationUtil INSTANCE = new SDPAuthenticationUtil();

    private SDPAuthenticationUtil() {
    }

    public static SDPAuthenticationUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The URL with a new one-time ticket of the session and current user as its parameter
     * "ticket"; the ticket is kept in PluginAuthTicket for the plugin to check.
     */
    public String appendTicketToPluginURL(String url, String sessionId) throws Exception {
        // A random UUID gives a new ticket on every call, even for the same session.
        String ticket = UUID.randomUUID().toString();
        Row row = new Row("PluginAuthTicket");
        row.set("TICKET", ticket);
        row.set("SESSIONID", sessionId);
        row.set("USERID", ServiceDeskUtil.getInstance().getUserId());
        row.set("CREATEDTIME", System.currentTimeMillis());
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        dob.addRow(row);
        // The row is stored before the URL is returned, so the ticket already exists when the
        // plugin receives it.
        DataAccessUtil.getInstance().add(dob);
        // "?" starts the query string and "&" extends an existing one. For example "/console"
        // gives "/console?ticket=…" and "/console?a=1" gives "/console?a=1&ticket=…".
        return url + (url.contains("?") ? "&" : "?") + "ticket=" + ticket;
    }
}
