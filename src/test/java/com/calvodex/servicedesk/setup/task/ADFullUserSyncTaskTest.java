package com.calvodex.servicedesk.setup.task;

import static com.calvodex.servicedesk.testsupport.TestData.exec;
import static com.calvodex.servicedesk.testsupport.TestData.sql;
import static com.calvodex.servicedesk.testsupport.TestData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testsupport.TestApp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.hosts.DirectoryStandIn;

class ADFullUserSyncTaskTest {

    static final String BASE = DirectoryStandIn.BASE;
    private static DirectoryStandIn directory;

    /** Starts the application and a directory for the seeded domain CORP. */
    static DirectoryStandIn startDirectory() throws Exception {
        TestApp.start();
        // The port is read back from the started directory and written to CORP's settings, which
        // is how the sync task finds it.
        DirectoryStandIn started = DirectoryStandIn.start(0);
        exec("UPDATE ADSDomainSettings SET PORT_NO = ? WHERE DOMAIN_NAME = 'CORP'", started.port());
        return started;
    }

    /**
     * The column name is joined into the SQL text, so it must be one of the test's own constant
     * column names; the DN is a bound parameter.
     */
    static Object ou(String column, String dn) throws Exception {
        return value("SELECT " + column + " FROM ADOrganizationalUnits WHERE DISTINGUISHED_NAME = ?", dn);
    }

    static Object parentOf(String dn) throws Exception {
        // Joins the relation row of the OU to the OU named by PARENTOUID and returns that parent's
        // DN, or null if there is no relation.
        return value("SELECT p.DISTINGUISHED_NAME FROM ADOUsRelationInfo r JOIN ADOrganizationalUnits o ON o.OUID = r.OUID "
                + "JOIN ADOrganizationalUnits p ON p.OUID = r.PARENTOUID WHERE o.DISTINGUISHED_NAME = ?", dn);
    }

    /** The SDUser column of the user of the login in domain CORP (the department's name for DEPTNAME). */
    static Object user(String column, String login) throws Exception {
        // The LEFT JOIN keeps users with no department, for whom DEPTNAME is null, and the domain
        // filter keeps logins of other domains out.
        return value("SELECT " + column + " FROM SDUser u JOIN AaaLogin l ON l.USER_ID = u.USERID JOIN DomainInfo d ON d.DOMAINID = l.DOMAINID "
                + "LEFT JOIN DepartmentDefinition t ON t.DEPTID = u.DEPTID WHERE l.NAME = ? AND d.DOMAINNAME = 'CORP'", login);
    }

    static long logs() throws Exception {
        // Counts the Active Directory log rows, so a test can prove that a run wrote none.
        return (Long) value("SELECT COUNT(*) FROM SystemLog WHERE CATEGORY = 'Active Directory'");
    }

    static Object lastSummary() throws Exception {
        // Highest LOGID wins, so this is the summary of the most recent sync of either kind.
        return value("SELECT MESSAGE FROM SystemLog WHERE MESSAGE LIKE 'Active Directory import records detail%' ORDER BY LOGID DESC LIMIT 1");
    }

    @BeforeAll
    static void start() throws Exception {
        directory = startDirectory();
    }

    @AfterAll
    static void stop() {
        directory.stop();
    }

    @Test
    void fullSyncStoresTheDomainsOUsAndImportsItsUsers() throws Exception {
        // The reupdate count is taken beforehand because earlier runs may already have added some.
        Object reupdates = value("SELECT COUNT(*) FROM IntegrationActions WHERE ACTION = 'reupdate'");
        // An OU that exists only in the table and not in the directory; the full sync must remove
        // it.
        sql("INSERT INTO ADOrganizationalUnits (DOMAINID, OUNAME, DISTINGUISHED_NAME, ADSPATH, OBJECT_GUID) VALUES (1, 'Gone', ?, ?, '{00000000-0000-0000-0000-000000000001}')",
                "OU=Gone," + BASE, "OU=Gone," + BASE);

        new ADFullUserSyncTask().executeTask(null);

        String east = "OU=East,OU=Sales," + BASE;
        assertEquals("East", ou("OUNAME", east));
        // The GUID is stored as lower-case hex in braces, in groups of 8, 4, 4, 4 and 12.
        assertTrue(((String) ou("OBJECT_GUID", east)).matches("\\{[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}}"));
        assertEquals("OU=Sales," + BASE, parentOf(east));
        assertEquals(BASE, parentOf("OU=Sales," + BASE));
        assertNull(ou("OUID", "OU=Gone," + BASE));
        assertEquals(8L, value("SELECT COUNT(*) FROM ADOrganizationalUnits WHERE DOMAINID = 1"));
        String summary = (String) lastSummary();
        assertTrue(summary.contains("Users from selected OU - Total: 2") && summary.contains("Users from selected Group - Total: 1") && summary.endsWith("Full sync"), summary);
        // The notification is tied to the summary through its LOGID and has the user-count type.
        assertEquals("user-count", value("SELECT n.NOTIFY_TYPE FROM ADImportNotification n JOIN SystemLog l ON l.LOGID = n.LOGID WHERE l.MESSAGE = ?", summary));
        assertEquals("Sales", user("DEPTNAME", "bob"));
        assertEquals(user("USERID", "alice"), user("REPORTINGTO", "bob"));
        assertEquals("carol@corp.example.com", user("EMAILID", "carol"));
        // One full sync adds exactly one reupdate integration action.
        assertEquals((Long) reupdates + 1, value("SELECT COUNT(*) FROM IntegrationActions WHERE ACTION = 'reupdate'"));
    }

    @Test
    void aPredefinedPasswordAgainstThePolicyStopsTheSync() throws Exception {
        // A predefined password that fails the policy must stop the sync before it starts, and the
        // finally block restores the earlier value.
        exec("UPDATE GlobalConfig SET PARAMVALUE = 'welcome1' WHERE PARAMETER = 'DEFAULT_PASSWORD'");
        try {
            // An unchanged latest SYNC_TIME shows that no sync result was recorded.
            Object syncs = value("SELECT MAX(SYNC_TIME) FROM ADSSyncResults");
            new ADFullUserSyncTask().executeTask(null);
            assertEquals(syncs, value("SELECT MAX(SYNC_TIME) FROM ADSSyncResults"));
            assertEquals("pwd-policy-mismatch", value("SELECT n.NOTIFY_TYPE FROM ADImportNotification n JOIN SystemLog l ON l.LOGID = n.LOGID "
                    + "WHERE l.MESSAGE LIKE 'Full AD Sync not initiated%'"));
        } finally {
            exec("UPDATE GlobalConfig SET PARAMVALUE = 'Welcome@123' WHERE PARAMETER = 'DEFAULT_PASSWORD'");
        }
    }

    @Test
    void anUnreachableDomainControllerKeepsTheOUsAndIsReported() throws Exception {
        // A successful run first makes sure the East OU is stored before the controller is made
        // unreachable.
        new ADFullUserSyncTask().executeTask(null);
        // Port 1 has no directory behind it, so the next run cannot reach the domain controller.
        exec("UPDATE ADSDomainSettings SET PORT_NO = 1 WHERE DOMAIN_NAME = 'CORP'");
        try {
            new ADFullUserSyncTask().executeTask(null);
            // A failed connection must not mark the stored OUs as deleted.
            assertEquals(0, ou("IS_DELETED", "OU=East,OU=Sales," + BASE));
            assertEquals("domain-error", value("SELECT n.NOTIFY_TYPE FROM ADImportNotification n JOIN SystemLog l ON l.LOGID = n.LOGID "
                    + "WHERE l.MESSAGE LIKE '%Failure reason - The domain controller could not be reached.%Full sync'"));
        } finally {
            exec("UPDATE ADSDomainSettings SET PORT_NO = ? WHERE DOMAIN_NAME = 'CORP'", directory.port());
        }
    }
}
