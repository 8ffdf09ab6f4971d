/*
 * Only the outermost commit or rollback touches the connection, and it always clears the thread's
 * state first, then restores auto-commit and closes the connection, even when the commit or
 * rollback throws; a commit or rollback without a begin throws.
 */
package com.adventnet.persistence;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the persistence framework's user transaction. The transaction is bound to the thread;
 * a begin inside a running transaction opens a savepoint, and its commit or rollback ends only that
 * savepoint, so nested work joins the outer transaction and can be undone on its own.
 */
public final class Transaction {

    private static final Transaction INSTANCE = new Transaction();

    private static final ThreadLocal<State> STATE = new ThreadLocal<>();

    private static final class State {
        private final Connection connection;
        private final Deque<Savepoint> savepoints = new ArrayDeque<>();

        private State(Connection connection) {
            this.connection = connection;
        }
    }

    private Transaction() {
    }

    public static Transaction getInstance() {
        return INSTANCE;
    }

    /** The connection of the thread's transaction, or null when none is running. */
    static Connection currentConnection() {
        State state = STATE.get();
        return state == null ? null : state.connection;
    }

    public boolean isActive() {
        return STATE.get() != null;
    }

    public void begin() throws DataAccessException {
        try {
            State state = STATE.get();
            if (state == null) {
                Connection con = DataAccess.getConnection();
                con.setAutoCommit(false);
                STATE.set(new State(con));
            } else {
                state.savepoints.push(state.connection.setSavepoint());
            }
        } catch (SQLException e) {
            throw new DataAccessException("Cannot begin a transaction", e);
        }
    }

    public void commit() throws DataAccessException {
        State state = requireState();
        try {
            if (state.savepoints.isEmpty()) {
                try {
                    state.connection.commit();
                } finally {
                    close(state);
                }
            } else {
                state.connection.releaseSavepoint(state.savepoints.pop());
            }
        } catch (SQLException e) {
            throw new DataAccessException("Cannot commit the transaction", e);
        }
    }

    public void rollback() throws DataAccessException {
        State state = requireState();
        try {
            if (state.savepoints.isEmpty()) {
                try {
                    state.connection.rollback();
                } finally {
                    close(state);
                }
            } else {
                state.connection.rollback(state.savepoints.pop());
            }
        } catch (SQLException e) {
            throw new DataAccessException("Cannot roll the transaction back", e);
        }
    }

    private State requireState() throws DataAccessException {
        State state = STATE.get();
        if (state == null) {
            throw new DataAccessException("No transaction is running");
        }
        return state;
    }

    private void close(State state) throws SQLException {
        STATE.remove();
        state.connection.setAutoCommit(true);
        state.connection.close();
    }
}
