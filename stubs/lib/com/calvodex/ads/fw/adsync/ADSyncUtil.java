package com.calvodex.ads.fw.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.ServerConfiguration;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NameNotFoundException;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapName;

/**
 * Stand-in for the AD sync framework's sync runs. {@link #synchronizeDomains} syncs each domain of
 * ADSDomainSettings on a thread of its own, handing what the domain controller gives to a new handler
 * of the class the setting ads.sync.handler names, in this order: initialize(domain, object types,
 * first sync of the domain); per object type, and per base DN of the domain's enabled ADSSyncObjects
 * rows ("" for the whole domain; a group's DN for user_fromgroup), initialize(type, full, filter,
 * attributes, baseDN) whose returned filter is searched, handleDeletedObjects("initial") before a full
 * OU search, addRow per object, handleDeletedObjects("completed") after an OU search (or "error" after
 * a failed full one); last postNativeUpdation(IS_FULL_SYNC_ATTEMPT, ERROR_MESSAGE). A delta sync asks
 * only for objects whose usnChanged is past the highest one of the last run of that type and base DN
 * (ADSSyncResults of the domain's ADSADSynchronization row), and takes the domain's changed OUs before
 * its users. The OU search includes the domain object, the root of the domain's OUs.
 */
public class ADSyncUtil {

    private static final Logger LOGGER = Logger.getLogger(ADSyncUtil.class.getName());
    private static final String OU = "organizationalUnit";
    private static final String OU_FILTER = "(|(objectClass=organizationalUnit)(objectClass=domainDNS))";
    private static final String USER_FILTER = "(&(objectClass=user)(!(objectClass=computer)))";
    private static final List<String> OU_ATTRIBUTES = Arrays.asList("objectGUID", "distinguishedName", "name", "usnChanged");
    private static final List<String> USER_ATTRIBUTES = Arrays.asList("objectGUID", "distinguishedName", "name", "usnChanged",
            "sAMAccountName", "givenName", "sn", "displayName", "mail", "telephoneNumber", "mobile", "department", "title", "manager");

    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "ADSync");
        thread.setDaemon(true);
        return thread;
    });
    private static final List<Future<?>> FULL_SYNCS = new ArrayList<>();
    private static final List<Future<?>> DELTA_SYNCS = new ArrayList<>();

    public static void synchronizeDomains(boolean isFullSync, String[] objectTypes) throws Exception {
        List<Future<?>> runs = isFullSync ? FULL_SYNCS : DELTA_SYNCS;
        for (String domainName : ADSDomainHandler.getDomainNames()) {
            Future<?> run = POOL.submit(() -> synchronizeDomain(domainName, isFullSync, objectTypes));
            synchronized (runs) {
                runs.add(run);
            }
        }
    }

    public static void waitForFullSyncCompletion() throws Exception {
        waitFor(FULL_SYNCS);
    }

    public static void waitForDeltaSyncCompletion() throws Exception {
        waitFor(DELTA_SYNCS);
    }

    private static void waitFor(List<Future<?>> runs) throws Exception {
        while (true) {
            Future<?> run;
            synchronized (runs) {
                if (runs.isEmpty()) {
                    return;
                }
                run = runs.get(0);
            }
            run.get();
            synchronized (runs) {
                runs.remove(run);
            }
        }
    }

    /** Stops syncing the object type of the domain: under the base DN only, when one is given. */
    public static void disableSync(Long domainId, String objectType, String baseDN) throws Exception {
        UpdateQuery update = new UpdateQueryImpl("ADSSyncObjects");
        update.setUpdateColumn("IS_ENABLED", false);
        Criteria criteria = new Criteria(Column.getColumn("ADSSyncObjects", "DOMAIN_ID"), domainId, Criteria.EQUAL)
                .and(Column.getColumn("ADSSyncObjects", "OBJECT_TYPE"), objectType, Criteria.EQUAL);
        update.setCriteria(baseDN == null ? criteria : criteria.and(Column.getColumn("ADSSyncObjects", "BASE_DN"), baseDN, Criteria.EQUAL));
        CommonUtil.getPersistence().update(update);
    }

    /** The parent DNs of the table's objects under the base DN that the running full sync has not seen. */
    public static List<String> getUnknownObjectsBaseDN(String tableName, String dnColumn, String baseDN) throws Exception {
        Set<String> parents = new LinkedHashSet<>();
        Iterator<Row> rows = CommonUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, "IS_DELETED"), ADSyncConstants.UNKNOWN, Criteria.EQUAL)
                .and(Column.getColumn(tableName, dnColumn), baseDN, Criteria.CONTAINS)).getRows(tableName);
        while (rows.hasNext()) {
            LdapName dn = new LdapName(rows.next().getString(dnColumn).replace("\\/", "/"));
            parents.add(dn.getPrefix(dn.size() - 1).toString());
        }
        return new ArrayList<>(parents);
    }

    /** The GUIDs (in braces) of the domain's deleted objects that were last under one of the DNs. */
    public static List<String> getDeletedObjectsGUIDs(String domainName, List<String> baseDNs) throws Exception {
        StringBuilder filter = new StringBuilder("(&(isDeleted=TRUE)(|");
        for (int i = 0; i < baseDNs.size(); i++) {
            filter.append("(lastKnownParent={").append(i).append("})");
        }
        List<String> guids = new ArrayList<>();
        Properties domain = ADSDomainHandler.getDomainCredentialValues(domainName);
        for (Properties object : ADSNativeHandler.search(domain, "CN=Deleted Objects," + domain.getProperty("NAMING_CONTEXT"),
                SearchControls.SUBTREE_SCOPE, filter.append("))").toString(), baseDNs.toArray(), List.of("objectGUID"), true)) {
            guids.add("{" + ((List) object.get("objectGUID")).get(0) + "}");
        }
        return guids;
    }

    private static void synchronizeDomain(String domainName, boolean isFullSync, String[] objectTypes) {
        try {
            Properties domain = ADSDomainHandler.getDomainCredentialValues(domainName);
            DataObject syncObjects = CommonUtil.getPersistence().get("ADSSyncObjects", new Criteria(Column.getColumn("ADSSyncObjects", "DOMAIN_ID"), domain.getProperty("DOMAIN_ID"), Criteria.EQUAL)
                    .and(Column.getColumn("ADSSyncObjects", "IS_ENABLED"), true, Criteria.EQUAL));
            ArrayList<String> objects = new ArrayList<>();
            if (!isFullSync && !Arrays.asList(objectTypes).contains(OU)) {
                objects.add(OU);
            }
            objects.addAll(Arrays.asList(objectTypes));
            objects.removeIf(type -> syncObjects.getRow("ADSSyncObjects", new Criteria(Column.getColumn("ADSSyncObjects", "OBJECT_TYPE"), type, Criteria.EQUAL)) == null);
            if (objects.isEmpty()) {
                return;
            }
            DataObject sync = CommonUtil.getPersistence().get("ADSADSynchronization", new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainName, Criteria.EQUAL));
            boolean isNewlyAdded = sync.isEmpty();
            if (isNewlyAdded) {
                Row row = new Row("ADSADSynchronization");
                row.set("DOMAIN_NAME", domainName);
                sync.addRow(row);
                CommonUtil.getPersistence().update(sync);
            }
            Long syncId = sync.getFirstRow("ADSADSynchronization").getLong("AD_SYNC_ID");
            ADSADSyncImpl handler = (ADSADSyncImpl) Class.forName(ServerConfiguration.get("ads.sync.handler")).getDeclaredConstructor().newInstance();
            handler.initialize(domainName, objects, isNewlyAdded);
            Hashtable<String, Object> result = new Hashtable<>();
            result.put("IS_FULL_SYNC_ATTEMPT", isFullSync);
            sync:
            for (String type : objects) {
                Iterator<Row> rows = syncObjects.getRows("ADSSyncObjects");
                while (rows.hasNext()) {
                    Row syncObject = rows.next();
                    if (type.equals(syncObject.getString("OBJECT_TYPE"))) {
                        String error = synchronizeObjects(handler, domain, syncId, syncObject, isFullSync);
                        if (error != null) {
                            result.put("ERROR_MESSAGE", error);
                            break sync;
                        }
                    }
                }
            }
            handler.postNativeUpdation(result);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "The sync of domain " + domainName + " failed", e);
        }
    }

    /** Searches one object type under one base DN and records the results; returns the error, or null. */
    private static String synchronizeObjects(ADSADSyncImpl handler, Properties domain, Long syncId, Row syncObject, boolean isFullSync) throws Exception {
        String type = syncObject.getString("OBJECT_TYPE");
        String baseDN = syncObject.getString("BASE_DN");
        boolean isOU = OU.equals(type);
        DataObject results = CommonUtil.getPersistence().get("ADSSyncResults", ADSyncHandler.resultCriteria(syncId, type, baseDN));
        Row result = results.isEmpty() ? new Row("ADSSyncResults") : results.getFirstRow("ADSSyncResults");
        long usn = result.get("USN_VALUE") == null ? 0 : result.getLong("USN_VALUE");
        String filter = isOU ? OU_FILTER : USER_FILTER;
        if (!isFullSync) {
            filter = "(&" + filter + "(usnChanged>=" + (usn + 1) + "))";
        }
        ArrayList<String> attributes = new ArrayList<>(isOU ? OU_ATTRIBUTES : USER_ATTRIBUTES);
        filter = handler.initialize(type, isFullSync, filter, attributes, baseDN);
        String error = null;
        int count = 0;
        try {
            if (isOU && isFullSync) {
                handler.handleDeletedObjects("initial");
            }
            for (Properties object : find(domain, type, baseDN, filter, attributes, syncObject)) {
                object.put("domainName", new ArrayList<>(List.of(domain.getProperty("DOMAIN_NAME"))));
                handler.addRow(object);
                usn = Math.max(usn, Long.parseLong((String) ((List) object.get("usnChanged")).get(0)));
                count++;
            }
            if (isOU) {
                handler.handleDeletedObjects("completed");
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Searching " + type + " objects of " + domain.getProperty("DOMAIN_NAME") + " failed", e);
            error = e.toString();
            if (isOU && isFullSync) {
                handler.handleDeletedObjects("error");
            }
        }
        result.set("AD_SYNC_ID", syncId);
        result.set("OBJECT_TYPE", type);
        result.set("BASE_DN", baseDN);
        result.set("USN_VALUE", usn);
        result.set("OBJECT_COUNT", count);
        result.set("ERROR_MESSAGE", error);
        result.set("SYNC_TIME", System.currentTimeMillis());
        if (results.isEmpty()) {
            results.addRow(result);
        }
        CommonUtil.getPersistence().update(results);
        return error;
    }

    /** The objects under the base DN (the domain when empty), or a group's members; marks whether a group was found. */
    private static List<Properties> find(Properties domain, String type, String baseDN, String filter, List<String> attributes, Row syncObject) throws Exception {
        if (!"user_fromgroup".equals(type)) {
            return ADSNativeHandler.search(domain, baseDN.isEmpty() ? domain.getProperty("NAMING_CONTEXT") : baseDN, SearchControls.SUBTREE_SCOPE, filter, null, attributes, false);
        }
        List<Properties> members = new ArrayList<>();
        List<Properties> group;
        try {
            group = ADSNativeHandler.search(domain, baseDN, SearchControls.OBJECT_SCOPE, "(objectClass=group)", null, List.of("member"), false);
        } catch (NameNotFoundException e) {
            group = List.of();
        }
        UpdateQuery found = new UpdateQueryImpl("ADSSyncObjects");
        found.setUpdateColumn("IS_FOUND", !group.isEmpty());
        found.setCriteria(new Criteria(Column.getColumn("ADSSyncObjects", "ID"), syncObject.get("ID"), Criteria.EQUAL));
        CommonUtil.getPersistence().update(found);
        for (Properties entry : group) {
            for (Object member : (List) entry.getOrDefault("member", List.of())) {
                members.addAll(ADSNativeHandler.search(domain, (String) member, SearchControls.OBJECT_SCOPE, filter, null, attributes, false));
            }
        }
        return members;
    }
}
