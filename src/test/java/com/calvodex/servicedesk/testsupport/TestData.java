/*
 * Each helper opens its own connection from DataAccess, binds its parameters by position with
 * setObject, and closes the statement and connection with try-with-resources. No helper groups
 * statements in a transaction. user chains sql calls, passing each insert's generated key into the
 * next insert.
 */
package com.calvodex.servicedesk.testsupport;

import com.adventnet.persistence.DataAccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Rows a test makes in the running application's database, with generated keys.
 */
public final class TestData {

    private TestData() {
    }

    /** Runs the statement; returns the generated key, or -1 when none. */
    public static long sql(String sql, Object... params) throws Exception {
        try (Connection con = DataAccess.getConnection();
             PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                // Only the first column of the first generated key row is read.
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }

    /** Runs an update or delete. */
    public static void exec(String sql, Object... params) throws Exception {
        try (Connection con = DataAccess.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }

    /** The first column of the query's first row, or null. */
    public static Object value(String sql, Object... params) throws Exception {
        try (Connection con = DataAccess.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // A first column that is SQL NULL also gives null, so it cannot be told apart from
                // an empty result.
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /** A user of help desk 1 with a login, personal data, the status and the roles. */
    public static long user(String login, String status, String... roles) throws Exception {
        // The key of this row is the user id, which every later insert and the return value reuse.
        long id = sql("INSERT INTO AaaUser (FIRST_NAME, MIDDLE_NAME, LAST_NAME, DISPLAY_NAME) VALUES ('Jane', 'Q', 'Doe', 'Jane Doe')");
        sql("INSERT INTO SDUser (USERID, STATUS, EMAILID, PHONE, MOBILE) VALUES (?, ?, ?, '555-0100', '555-0101')", id, status, login + "@example.org");
        long loginId = sql("INSERT INTO AaaLogin (USER_ID, NAME) VALUES (?, ?)", id, login);
        long accountId = sql("INSERT INTO AaaAccount (LOGIN_ID) VALUES (?)", loginId);
        for (String role : roles) {
            // INSERT ... SELECT adds nothing when no role has the name, so a misspelt role fails
            // silently; a repeated name adds the role twice.
            sql("INSERT INTO SDAuthorizedRole (ACCOUNT_ID, SDROLEID) SELECT ?, ROLEID FROM SDRole WHERE NAME = ?", accountId, role);
        }
        // Help desk 1 is fixed here; SignInFilter signs the user in to the lowest help desk id the
        // user belongs to.
        sql("INSERT INTO HelpDeskUsers (HELPDESKID, USERID) VALUES (1, ?)", id);
        return id;
    }
}
