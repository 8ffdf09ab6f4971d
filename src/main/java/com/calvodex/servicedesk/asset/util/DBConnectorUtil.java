/*
 * Builds a JDBC URL from the connection properties and the configured template, signs in with an
 * optional user and password, and reports whether the connection is valid. The connection is held
 * in a field: keepConnection decides whether testConnection closes it, and otherwise close
 * releases it.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.servicedesk.server.utils.ServerConfiguration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A JDBC connection to an SCCM site database, from the connection details HOSTNAME, PORT, DBNAME and,
 * when a credential is used, USERNAME and PASSWORD. The URL follows the setting sccm.jdbc.url
 * ({host}, {port}, {database}), SQL Server's form by default.
 */
public class DBConnectorUtil implements AutoCloseable {

    private static final Logger LOGGER = Logger.getLogger(DBConnectorUtil.class.getName());

    private static final String DEFAULT_URL = "jdbc:sqlserver://{host}:{port};databaseName={database}";

    private final Properties connectionProps;
    private final boolean keepConnection;
    private Connection connection;

    /** keepConnection: whether the connection a test opened stays open for further use. */
    public DBConnectorUtil(Properties connectionProps, boolean keepConnection) {
        this.connectionProps = connectionProps;
        this.keepConnection = keepConnection;
    }

    /** Whether the database can be reached and signed in to. */
    public boolean testConnection() {
        try {
            // HOSTNAME, PORT and DBNAME must all be set: a missing one makes replace throw a
            // NullPointerException, which the SQLException handler does not catch.
            String url = ServerConfiguration.get("sccm.jdbc.url", DEFAULT_URL)
                    .replace("{host}", connectionProps.getProperty("HOSTNAME"))
                    .replace("{port}", connectionProps.getProperty("PORT"))
                    .replace("{database}", connectionProps.getProperty("DBNAME"));
            Properties login = new Properties();
            // Without USERNAME, no user or password is passed to the driver.
            if (connectionProps.getProperty("USERNAME") != null) {
                login.setProperty("user", connectionProps.getProperty("USERNAME"));
                login.setProperty("password", connectionProps.getProperty("PASSWORD", ""));
            }
            // The login timeout is a DriverManager-wide setting, so it also applies to every
            // connection opened through DriverManager afterwards.
            DriverManager.setLoginTimeout(10);
            connection = DriverManager.getConnection(url, login);
            return connection.isValid(10);
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Cannot connect to the SCCM database: " + e.getMessage());
            return false;
        } finally {
            // Runs after success and failure alike, so without keepConnection no connection
            // outlives the test.
            if (!keepConnection) {
                close();
            }
        }
    }

    @Override
    public void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, "Cannot close the SCCM connection", e);
            }
            // Cleared so that a second close does nothing.
            connection = null;
        }
    }
}
