package com.calvodex.servicedesk.setup.task;

import static com.calvodex.servicedesk.setup.task.ADFullUserSyncTaskTest.BASE;
import static com.calvodex.servicedesk.setup.task.ADFullUserSyncTaskTest.logs;
import static com.calvodex.servicedesk.setup.task.ADFullUserSyncTaskTest.ou;
import static com.calvodex.servicedesk.setup.task.ADFullUserSyncTaskTest.parentOf;
import static com.calvodex.servicedesk.setup.task.ADFullUserSyncTaskTest.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.hosts.DirectoryStandIn;

class ADDeltaUserSyncTaskTest {

    private static DirectoryStandIn directory;
    /**
     * The directory is changed directly over this connection, so that the next delta run sees
     * those changes; it is closed before the directory is stopped.
     */
    private static LDAPConnection ldap;

    @BeforeAll
    static void start() throws Exception {
        directory = ADFullUserSyncTaskTest.startDirectory();
        ldap = directory.connect();
        // Without a prior full sync there would be no stored OUs or users for the delta to update.
        new ADFullUserSyncTask().executeTask(null);
    }

    @AfterAll
    static void stop() {
        ldap.close();
        directory.stop();
    }

    @Test
    void deltaSyncAppliesOnlyTheChangesInTheDirectory() throws Exception {
        String tier2 = "OU=Tier2,OU=Support," + BASE;
        // The Tier2 key is kept so that, after its parent is moved, the test can prove the row was
        // updated rather than recreated.
        Object tier2Id = ou("OUID", tier2);
        ldap.modify("CN=Bob Brown,OU=East,OU=Sales," + BASE, new Modification(ModificationType.REPLACE, "mail", "bob.brown@corp.example.com"));
        ldap.add("dn: CN=Dave Green,OU=Sales," + BASE, "objectClass: user", "sAMAccountName: dave", "givenName: Dave",
                "sn: Green", "mail: dave@corp.example.com", "department: Sales", "manager: CN=Alice Smith,OU=Sales," + BASE);
        // The Support OU keeps its name, but with a new superior it moves under Engineering, so
        // every DN below it changes too.
        ldap.modifyDN("OU=Support," + BASE, "OU=Support", true, "OU=Engineering," + BASE);
        // With no new superior this only renames Archive to Records in place.
        ldap.modifyDN("OU=Archive," + BASE, "OU=Records", true);
        ldap.delete("OU=Temp," + BASE);

        new ADDeltaUserSyncTask().executeTask(null);

        String moved = "OU=Support,OU=Engineering," + BASE;
        assertEquals("OU=Engineering," + BASE, parentOf(moved));
        // Tier2 keeps its OUID while both its DN and ADSPATH now contain the moved parent.
        assertEquals(tier2Id, ou("OUID", "OU=Tier2," + moved));
        assertEquals("OU=Tier2," + moved, ou("ADSPATH", "OU=Tier2," + moved));
        assertEquals("Records", ou("OUNAME", "OU=Records," + BASE));
        assertNull(ou("OUID", "OU=Temp," + BASE));
        assertEquals("bob.brown@corp.example.com", user("EMAILID", "bob"));
        assertEquals("Sales", user("DEPTNAME", "dave"));
        // The new user's manager DN resolves to Alice's user id in REPORTINGTO.
        assertEquals(user("USERID", "alice"), user("REPORTINGTO", "dave"));
        String summary = (String) ADFullUserSyncTaskTest.lastSummary();
        // The delta summary counts users from the OU, has no group section and ends with Delta
        // sync, unlike the full sync's summary.
        assertTrue(summary.contains("Users from selected OU - Total: 2") && !summary.contains("Group") && summary.endsWith("Delta sync"), summary);
    }

    @Test
    void deltaSyncIsSkippedWhileTheFullSyncRuns() throws Exception {
        // Runs FullSyncRunning under the full sync's schedule name, which blocks until the test
        // counts down end, so the full sync counts as running.
        Scheduler.getInstance().executeAsynchronously(FullSyncRunning.class.getName(), 0, "ADFullUserSyncSchedule", "ADFullUserSyncTemplate", 0, null, "ad-test");
        FullSyncRunning.started.await();
        try {
            // The directory rename is made after the full sync has started; the delta run must
            // neither apply it nor write any Active Directory log.
            ldap.modifyDN("OU=Engineering," + BASE, "OU=Development", true);
            long logs = logs();
            new ADDeltaUserSyncTask().executeTask(null);
            assertEquals("Engineering", ou("OUNAME", "OU=Engineering," + BASE));
            assertEquals(logs, logs());
        } finally {
            // The blocked task is released before the rename is reverted, so no later test sees a
            // running full sync or the changed name.
            FullSyncRunning.end.countDown();
            ldap.modifyDN("OU=Development," + BASE, "OU=Engineering", true);
        }
    }

    /** Stands for a run of the full sync schedule until the test ends it. */
    public static class FullSyncRunning implements Task {
        static final CountDownLatch started = new CountDownLatch(1);
        static final CountDownLatch end = new CountDownLatch(1);

        @Override
        public void executeTask(TaskContext context) throws Exception {
            started.countDown();
            end.await();
        }

        @Override
        public void stopTask() {
        }
    }
}
