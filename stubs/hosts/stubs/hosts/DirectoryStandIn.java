/*
 * Seed entries and entries added later are both stamped with a GUID and a USN before they are
 * stored.
 */
package stubs.hosts;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedDeleteRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedDeleteResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyDNResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldif.LDIFReader;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for an Active Directory domain controller: an UnboundID in-memory LDAP server on localhost
 * holding the domain corp.example.com (NetBIOS name CORP) with OUs, a group and users. Like a domain
 * controller it gives every object an objectGUID (binary), counts each change in usnChanged (six
 * digits, so that the schema-less server's string ordering is the numeric one), shows the computed
 * attributes distinguishedName and name, and keeps deleted objects as tombstones (isDeleted,
 * lastKnownParent) in CN=Deleted Objects, which searches show only with the Show Deleted control.
 */
public final class DirectoryStandIn {

    public static final String BASE = "DC=corp,DC=example,DC=com";
    public static final String BIND_DN = "CN=sdp-sync,CN=Users," + BASE;
    public static final String BIND_PASSWORD = "sync-pw";
    private static final String DELETED = "CN=Deleted Objects," + BASE;
    private static final String SHOW_DELETED = "1.2.840.113556.1.4.417";

    private static final String LDIF = String.join("\n",
            "dn: " + BASE, "objectClass: top", "objectClass: domain", "objectClass: domainDNS", "dc: corp", "",
            "dn: " + DELETED, "objectClass: container", "cn: Deleted Objects", "isDeleted: TRUE", "",
            "dn: OU=Sales," + BASE, "objectClass: organizationalUnit", "ou: Sales", "",
            "dn: OU=East,OU=Sales," + BASE, "objectClass: organizationalUnit", "ou: East", "",
            "dn: OU=Engineering," + BASE, "objectClass: organizationalUnit", "ou: Engineering", "",
            "dn: OU=Support," + BASE, "objectClass: organizationalUnit", "ou: Support", "",
            "dn: OU=Tier2,OU=Support," + BASE, "objectClass: organizationalUnit", "ou: Tier2", "",
            "dn: OU=Archive," + BASE, "objectClass: organizationalUnit", "ou: Archive", "",
            "dn: OU=Temp," + BASE, "objectClass: organizationalUnit", "ou: Temp", "",
            user("Alice Smith", "OU=Sales", "alice", "Alice", "Smith", "Sales", null),
            user("Bob Brown", "OU=East,OU=Sales", "bob", "Bob", "Brown", "Sales", "CN=Alice Smith,OU=Sales," + BASE),
            user("Carol White", "OU=Engineering", "carol", "Carol", "White", "Engineering", null),
            "dn: CN=Engineers,OU=Engineering," + BASE, "objectClass: top", "objectClass: group", "cn: Engineers",
            "sAMAccountName: Engineers", "member: CN=Carol White,OU=Engineering," + BASE, "");

    private static String user(String cn, String ou, String login, String first, String last, String department, String manager) {
        return String.join("\n", "dn: CN=" + cn + "," + ou + "," + BASE, "objectClass: top", "objectClass: person",
                "objectClass: organizationalPerson", "objectClass: user", "cn: " + cn, "sAMAccountName: " + login,
                "givenName: " + first, "sn: " + last, "displayName: " + cn, "mail: " + login + "@corp.example.com",
                "department: " + department, "title: Staff", "telephoneNumber: 555-0199")
                + (manager == null ? "" : "\nmanager: " + manager) + "\n";
    }

    private final InMemoryDirectoryServer server;
    private final AtomicLong usn = new AtomicLong(100000);

    private DirectoryStandIn(int port) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", port));
        config.addAdditionalBindCredentials(BIND_DN, BIND_PASSWORD);
        config.addInMemoryOperationInterceptor(new DomainController());
        server = new InMemoryDirectoryServer(config);
        try (LDIFReader reader = new LDIFReader(new java.io.BufferedReader(new StringReader(LDIF)))) {
            for (Entry entry = reader.readEntry(); entry != null; entry = reader.readEntry()) {
                stamp(entry);
                server.add(entry);
            }
        }
        server.startListening();
    }

    /** Starts the stand-in on the port (0: any free port). */
    public static DirectoryStandIn start(int port) throws Exception {
        return new DirectoryStandIn(port);
    }

    public int port() {
        return server.getListenPort();
    }

    /** A connection over LDAP, for a test to change the directory as an administrator would. */
    public LDAPConnection connect() throws LDAPException {
        return new LDAPConnection("localhost", port(), BIND_DN, BIND_PASSWORD);
    }

    public void stop() {
        server.shutDown(true);
    }

    /** A new object's GUID (fixed by its DN, so a restarted stand-in keeps them) and its first USN. */
    private void stamp(Entry entry) {
        if (!entry.hasAttribute("objectGUID")) {
            // A name-based UUID of the lower-cased DN, unlike Active Directory, which assigns each
            // new object a GUID that does not depend on its name; an object deleted and re-created
            // under the same DN here gets the same GUID again.
            UUID guid = UUID.nameUUIDFromBytes(entry.getDN().toLowerCase().getBytes(StandardCharsets.UTF_8));
            entry.addAttribute("objectGUID", ByteBuffer.allocate(16).putLong(guid.getMostSignificantBits()).putLong(guid.getLeastSignificantBits()).array());
        }
        entry.setAttribute("usnChanged", String.valueOf(usn.incrementAndGet()));
    }

    private final class DomainController extends InMemoryOperationInterceptor {

        @Override
        public void processAddRequest(InMemoryInterceptedAddRequest request) {
            Entry entry = request.getRequest().toEntry();
            stamp(entry);
            request.setRequest(new AddRequest(entry));
        }

        @Override
        public void processModifyRequest(InMemoryInterceptedModifyRequest request) {
            ModifyRequest modify = request.getRequest().duplicate();
            modify.addModification(new Modification(ModificationType.REPLACE, "usnChanged", String.valueOf(usn.incrementAndGet())));
            request.setRequest(modify);
        }

        @Override
        public void processModifyDNResult(InMemoryInterceptedModifyDNResult result) {
            if (result.getResult().getResultCode() == ResultCode.SUCCESS) {
                try {
                    String superior = result.getRequest().getNewSuperiorDN();
                    String parent = superior != null ? superior : new DN(result.getRequest().getDN()).getParentString();
                    server.modify(result.getRequest().getNewRDN() + "," + parent,
                            new Modification(ModificationType.REPLACE, "usnChanged", String.valueOf(usn.incrementAndGet())));
                } catch (LDAPException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        @Override
        public void processDeleteRequest(InMemoryInterceptedDeleteRequest request) throws LDAPException {
            request.setProperty("entry", server.getEntry(request.getRequest().getDN()));
        }

        @Override
        public void processDeleteResult(InMemoryInterceptedDeleteResult result) {
            Entry deleted = (Entry) result.getProperty("entry");
            if (result.getResult().getResultCode() == ResultCode.SUCCESS && deleted != null) {
                try {
                    RDN rdn = deleted.getParsedDN().getRDN();
                    // The tombstone name carries a random UUID where Active Directory uses the
                    // object's own objectGUID, and it keeps every attribute of the deleted entry
                    // where Active Directory strips most of them.
                    Entry tombstone = new Entry(rdn.getAttributeNames()[0] + "=" + rdn.getAttributeValues()[0] + " DEL:"
                            + UUID.randomUUID() + "," + DELETED, deleted.getAttributes());
                    tombstone.setAttribute("isDeleted", "TRUE");
                    tombstone.setAttribute("lastKnownParent", deleted.getParentDNString());
                    tombstone.setAttribute("usnChanged", String.valueOf(usn.incrementAndGet()));
                    server.add(tombstone);
                } catch (LDAPException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        @Override
        public void processSearchEntry(InMemoryInterceptedSearchEntry result) {
            Entry entry = result.getSearchEntry().duplicate();
            try {
                if (entry.getParsedDN().isDescendantOf(DELETED, true) && !result.getRequest().hasControl(SHOW_DELETED)) {
                    result.setSearchEntry(null);
                    return;
                }
                entry.setAttribute("distinguishedName", entry.getDN());
                entry.setAttribute("name", entry.getParsedDN().getRDN().getAttributeValues()[0]);
            } catch (LDAPException e) {
                throw new IllegalStateException(e);
            }
            result.setSearchEntry(entry);
        }
    }
}
