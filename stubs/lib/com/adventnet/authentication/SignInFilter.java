/*
 * The user id and help desk are set in MDHThreadLocal only for the rest of the filter chain and
 * are cleared in finally, even when the chain throws; a header without a colon is taken whole as
 * the login name.
 */
package com.adventnet.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the sign-in service. It takes the login name from HTTP Basic authentication, finds the
 * user in the login table and sets the request's user and help desk in the application's
 * {@link MDHThreadLocal}. There is no password check; an unknown or missing login gets 401.
 */
public class SignInFilter implements Filter {

    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        String login = loginName(request.getHeader("Authorization"));
        Row user = login == null ? null : findLogin(login);
        if (user == null) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"ServiceDesk\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        try {
            Long userId = user.getLong("USER_ID");
            MDHThreadLocal.setUserId(userId);
            MDHThreadLocal.setHelpdeskId(helpdeskOf(userId));
            chain.doFilter(req, res);
        } finally {
            MDHThreadLocal.clear();
        }
    }

    private static String loginName(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        return colon < 0 ? decoded : decoded.substring(0, colon);
    }

    private static Row findLogin(String login) throws ServletException {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), login, Criteria.EQUAL, false));
            return DataAccess.get(query).getRow("AaaLogin");
        } catch (Exception e) {
            throw new ServletException("Sign-in failed", e);
        }
    }

    /** The first help desk the user belongs to, or null. */
    private static Long helpdeskOf(Long userId) throws ServletException {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("HelpDeskUsers"));
            query.addSelectColumn(Column.getColumn("HelpDeskUsers", "*"));
            query.setCriteria(new Criteria(Column.getColumn("HelpDeskUsers", "USERID"), userId, Criteria.EQUAL));
            query.addSortColumn(new SortColumn(Column.getColumn("HelpDeskUsers", "HELPDESKID"), true));
            DataObject dob = DataAccess.get(query);
            return (Long) dob.getFirstValue("HelpDeskUsers", "HELPDESKID");
        } catch (Exception e) {
            throw new ServletException("Sign-in failed", e);
        }
    }

    @Override
    public void destroy() {
    }
}
