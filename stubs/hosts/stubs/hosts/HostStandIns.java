package stubs.hosts;

import com.adventnet.servicedesk.server.utils.ServerConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Starts the host stand-ins on the localhost ports of conf/server.properties: the endpoint-management
 * (DC) server on dc.standin.port, and the SCCM database server on sccm.standin.port with the database
 * sccm.standin.database and the login sccm.standin.user / sccm.standin.password, the SMTP server
 * (GreenMail) on smtp.standin.port with its IMAP server on imap.standin.port, and the Active Directory
 * domain controller on ldap.standin.port. Runs until stopped
 * (mvn -q exec:java).
 */
public final class HostStandIns {

    private HostStandIns() {
    }

    public static void main(String[] args) throws Exception {
        DCServerStandIn dc = DCServerStandIn.start(Integer.parseInt(ServerConfiguration.get("dc.standin.port")));
        SCCMDatabaseStandIn sccm = SCCMDatabaseStandIn.start(Integer.parseInt(ServerConfiguration.get("sccm.standin.port")),
                ServerConfiguration.get("sccm.standin.database"), ServerConfiguration.get("sccm.standin.user"), ServerConfiguration.get("sccm.standin.password"));
        GreenMail mail = new GreenMail(new ServerSetup[]{
                new ServerSetup(Integer.parseInt(ServerConfiguration.get("smtp.standin.port")), "localhost", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(Integer.parseInt(ServerConfiguration.get("imap.standin.port")), "localhost", ServerSetup.PROTOCOL_IMAP)});
        mail.start();
        DirectoryStandIn ldap = DirectoryStandIn.start(Integer.parseInt(ServerConfiguration.get("ldap.standin.port")));
        System.out.println("DC server stand-in at " + dc.url());
        System.out.println("Directory stand-in at ldap://localhost:" + ldap.port() + ", domain " + DirectoryStandIn.BASE);
        System.out.println("SCCM database stand-in at localhost:" + sccm.port() + ", database " + ServerConfiguration.get("sccm.standin.database"));
        System.out.println("SMTP stand-in at localhost:" + mail.getSmtp().getPort() + ", its IMAP at localhost:" + mail.getImap().getPort());
        Thread.currentThread().join();
    }
}
