/*
 * Gives the system user id and resolves a user's login account, caching the answer per user.
 * getAccountId joins AaaAccount to AaaLogin on LOGIN_ID and filters on the user.
 * removeAccountIdCache must be called when a login changes, so the cached id is dropped and the
 * next call reads it again.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Users across the help desks.
 */
public class MDHUsers {

    /** The built-in user that scheduled and internal work runs as (seeded in data.sql). */
    private static final Long SYSTEM_USER = 3L;

    private static final MDHUsers INSTANCE = new MDHUsers();

    private MDHUsers() {
    }

    public static MDHUsers getInstance() {
        return INSTANCE;
    }

    public Long getSystemUser() {
        return SYSTEM_USER;
    }

    /** The login account (AaaAccount) of each user, as read. */
    private final Map<Long, Long> accountIds = new ConcurrentHashMap<>();

    /** The id of the user's login account, or null when the user has no login. */
    public Long getAccountId(Long userId) throws Exception {
        Long accountId = accountIds.get(userId);
        if (accountId == null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccount"));
            query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
            query.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
            query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, Criteria.EQUAL));
            // If several account rows match, the id of the first row is returned.
            accountId = (Long) DataAccess.get(query).getFirstValue("AaaAccount", "ACCOUNT_ID");
            // A missing account is not cached, so each call for a user with no login queries
            // again; ConcurrentHashMap also rejects null values.
            if (accountId != null) {
                accountIds.put(userId, accountId);
            }
        }
        return accountId;
    }

    /** Forgets the user's login account, after the login changed or went. */
    public void removeAccountIdCache(Long userId) {
        accountIds.remove(userId);
    }
}
