/*
 * Opening one embedded connection first creates the database file with the given user as its
 * login.
 */
package stubs.hosts;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.h2.tools.Server;

/**
 * Stand-in for an SCCM site database server: an H2 TCP server on localhost holding one database of
 * the given name (in a temporary folder), whose only login is the given user and password.
 */
public final class SCCMDatabaseStandIn {

    private final Server server;

    private SCCMDatabaseStandIn(Server server) {
        this.server = server;
    }

    /** Starts the stand-in on the port (0: any free port). */
    public static SCCMDatabaseStandIn start(int port, String database, String user, String password) throws Exception {
        File baseDir = Files.createTempDirectory("sccm-db").toFile();
        try (Connection con = DriverManager.getConnection("jdbc:h2:" + new File(baseDir, database).getPath(), user, password)) {
            con.isValid(1);
        }
        Server server = Server.createTcpServer("-tcpPort", String.valueOf(port), "-baseDir", baseDir.getPath()).start();
        return new SCCMDatabaseStandIn(server);
    }

    public int port() {
        return server.getPort();
    }

    public void stop() {
        server.stop();
    }
}
