/*
 * Runs once when the container starts and once when it stops. Start brings up the custom folder,
 * the database, the entities and the schedulers in dependency order, and stop takes the schedulers
 * down before the database. Any failure during start aborts it with one unchecked exception.
 */
package com.adventnet.servicedesk.server.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.h2.tools.RunScript;

/**
 * The start of the application: opens the database at the configured URL, creating it from
 * conf/schema.sql and conf/data.sql when it is empty, registers the API entities of the custom
 * modules and starts the task engine and the job scheduler. The files under the home's custom folder
 * (fonts, custom CSS) are served at /custom/.
 */
public class SDStartupListener implements ServletContextListener {

    private static final Logger LOGGER = Logger.getLogger(SDStartupListener.class.getName());

    @Override
    public void contextInitialized(ServletContextEvent event) {
        try {
            // The folder is created before it is set as the "custom" servlet's resourceBase, so
            // that servlet always serves an existing folder, possibly an empty one. The deployment
            // must declare a servlet registered as "custom".
            File custom = new File(ServerConfiguration.getHomeDir(), "custom");
            custom.mkdirs();
            event.getServletContext().getServletRegistration("custom").setInitParameter("resourceBase", custom.getPath());
            DataAccess.initialize(ServerConfiguration.get("db.url"), ServerConfiguration.get("db.user", "sa"),
                    ServerConfiguration.get("db.password", ""));
            // This must follow DataAccess.initialize, since the emptiness check takes its
            // connection from DataAccess.
            createDatabaseIfEmpty();
            DynamicEntity.registerAll();
            Scheduler.getInstance().start(ServerConfiguration::get);
            JobScheduler.start();
            LOGGER.info("Started with home " + ServerConfiguration.getHomeDir());
        } catch (Exception e) {
            // contextInitialized cannot throw checked exceptions, so every failure is rethrown
            // unchecked with its cause kept.
            throw new IllegalStateException("The application could not start", e);
        }
    }

    private void createDatabaseIfEmpty() throws Exception {
        try (Connection con = DataAccess.getConnection(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) {
            rs.next();
            // Any table in the PUBLIC schema counts as an existing database, so both scripts are
            // skipped; a database that holds only some of its tables is left as it is.
            if (rs.getInt(1) > 0) {
                return;
            }
            LOGGER.info("Creating the database");
            // The schema runs first because data.sql fills the tables that schema.sql creates, and
            // both scripts run on the same connection.
            runScript(con, "/conf/schema.sql");
            runScript(con, "/conf/data.sql");
        }
    }

    private void runScript(Connection con, String resource) throws Exception {
        try (InputStream in = getClass().getResourceAsStream(resource);
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            RunScript.execute(con, reader);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        // Shutdown runs in the reverse of start order, so the schedulers are down before the
        // database closes.
        Scheduler.getInstance().stop();
        JobScheduler.stop();
        DataAccess.shutdown();
    }
}
