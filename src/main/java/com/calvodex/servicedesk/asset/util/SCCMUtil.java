/*
 * Stores SCCM discovery sources and their scan schedules through the data layer. Adding and
 * updating share setSettings for the source's own columns and setSchedule for the Periodic and
 * Task_Input rows, which are linked to the source by SCHEDULE_ID. getSCCMDetailsDO is the lookup
 * behind deletion and behind getSCCMConnectionDetails. Deletion runs in a user transaction, so the
 * source and its schedule go together.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.Transaction;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.sql.Timestamp;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The SCCM discovery sources (SCCMConfigInfo) with their credential, their last scan
 * (SCCMLastScanMap) and their scan schedule in the task engine's tables: Periodic (START_DATE, and
 * TIME_PERIOD in hours) and Task_Input (SCHEDULE_TIME, the next scan). A source is saved from the
 * settings name, description, hostName, port, dbName, credId ("" for none), siteId (-1 for none),
 * schTime (first scan, epoch ms) and repeatFreq (days).
 */
public class SCCMUtil {

    private SCCMUtil() {
    }

    /** The source's SCCMConfigInfo row and its Credentials row, if it has one. */
    public static DataObject getSCCMDetailsDO(long sccmId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SCCMConfigInfo"));
        query.addSelectColumn(Column.getColumn("SCCMConfigInfo", "*"));
        query.addSelectColumn(Column.getColumn("Credentials", "*"));
        // A left join, so a source without a credential is still returned, just with no
        // Credentials row.
        query.addJoin(new Join("SCCMConfigInfo", "Credentials", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.LEFT_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("SCCMConfigInfo", "SCCMID"), sccmId, Criteria.EQUAL));
        return DataAccessUtil.getInstance().get(query);
    }

    /** Every source with its Task_Input, SCCMLastScanMap and last SCCMScanAudit rows. */
    public static DataObject getAllSCCMDO() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SCCMConfigInfo"));
        for (String table : new String[]{"SCCMConfigInfo", "Task_Input", "SCCMLastScanMap", "SCCMScanAudit"}) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.addJoin(new Join("SCCMConfigInfo", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("SCCMConfigInfo", "SCCMLastScanMap", new String[]{"SCCMID"}, new String[]{"SCCMID"}, Join.LEFT_JOIN));
        // SCCMScanAudit is joined through the last-scan map's AUDITID, so a source whose map names
        // no audit still appears.
        query.addJoin(new Join("SCCMLastScanMap", "SCCMScanAudit", new String[]{"AUDITID"}, new String[]{"AUDITID"}, Join.LEFT_JOIN));
        return DataAccessUtil.getInstance().get(query);
    }

    /** Deletes the source, its last-scan map and its schedule; fails for an unknown source. */
    public static void deleteSCCMConfiguration(Long sccmId) throws Exception {
        // The schedule id is read before the transaction, because the SCCMConfigInfo row that
        // holds it is deleted first.
        Row row = getSCCMDetailsDO(sccmId).getRow("SCCMConfigInfo");
        if (row == null) {
            throw new IllegalArgumentException("No SCCM configuration " + sccmId);
        }
        Transaction txn = ResourcesUtil.getInstance().getUserTransaction();
        txn.begin();
        try {
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SCCMConfigInfo", "SCCMID"), sccmId, Criteria.EQUAL));
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), row.get("SCHEDULE_ID"), Criteria.EQUAL));
            txn.commit();
        } catch (Exception e) {
            // Any failure rolls both deletes back and is rethrown.
            txn.rollback();
            throw e;
        }
    }

    /** HOSTNAME, PORT, DBNAME and, with a credential, USERNAME and PASSWORD of the source. */
    public static Properties getSCCMConnectionDetails(Long sccmId) throws Exception {
        DataObject dob = getSCCMDetailsDO(sccmId);
        // The source must exist: for an unknown id this row is null and the next line throws a
        // NullPointerException.
        Row row = dob.getRow("SCCMConfigInfo");
        Properties props = new Properties();
        props.setProperty("HOSTNAME", row.getString("HOSTNAME"));
        props.setProperty("PORT", row.getString("PORT"));
        props.setProperty("DBNAME", row.getString("DBNAME"));
        Row credential = dob.getRow("Credentials");
        // A credential row without a user name adds no login, and a null password becomes an empty
        // string.
        if (credential != null && credential.get("USERNAME") != null) {
            props.setProperty("USERNAME", credential.getString("USERNAME"));
            props.setProperty("PASSWORD", credential.getString("PASSWORD") == null ? "" : credential.getString("PASSWORD"));
        }
        return props;
    }

    /** Adds the source with its schedule and an empty last-scan map; returns the new rows. */
    public static DataObject addSCCMSettings(JSONObject config) throws Exception {
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        Row periodic = new Row("Periodic");
        Row taskInput = new Row("Task_Input");
        // Task_Input and the source both take the new Periodic row's schedule id before anything
        // is added, so all the rows are linked when they are added together.
        taskInput.set("SCHEDULE_ID", periodic.get("SCHEDULE_ID"));
        setSchedule(periodic, taskInput, config);
        Row sccm = new Row("SCCMConfigInfo");
        setSettings(sccm, config);
        sccm.set("SCHEDULE_ID", periodic.get("SCHEDULE_ID"));
        Row lastScan = new Row("SCCMLastScanMap");
        lastScan.set("SCCMID", sccm.get("SCCMID"));
        dob.addRow(periodic);
        dob.addRow(taskInput);
        dob.addRow(sccm);
        dob.addRow(lastScan);
        return DataAccessUtil.getInstance().add(dob);
    }

    /** Updates the source named by sccmId and its schedule; an unknown source gives an empty data object. */
    public static DataObject updateSCCMSettings(JSONObject config) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SCCMConfigInfo"));
        for (String table : new String[]{"SCCMConfigInfo", "Periodic", "Task_Input"}) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.addJoin(new Join("SCCMConfigInfo", "Periodic", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Periodic", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("SCCMConfigInfo", "SCCMID"), Long.valueOf(config.getString("sccmId")), Criteria.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(query);
        // Because of the inner joins, a source with no Periodic or Task_Input row also comes back
        // empty, and nothing is updated.
        if (dob.isEmpty()) {
            return dob;
        }
        setSettings(dob.getRow("SCCMConfigInfo"), config);
        setSchedule(dob.getRow("Periodic"), dob.getRow("Task_Input"), config);
        return DataAccessUtil.getInstance().update(dob);
    }

    private static void setSettings(Row sccm, JSONObject config) {
        sccm.set("NAME", config.getString("name"));
        sccm.set("DESCRIPTION", config.optString("description"));
        sccm.set("HOSTNAME", config.getString("hostName"));
        sccm.set("PORT", Long.valueOf(config.getString("port")));
        sccm.set("DBNAME", config.getString("dbName"));
        String credId = config.optString("credId");
        // An empty or absent credId stores no credential.
        sccm.set("CREDENTIALID", credId.isEmpty() ? null : Long.valueOf(credId));
        long siteId = Long.parseLong(config.optString("siteId", "-1"));
        sccm.set("ASSOCIATEDTOSITE", siteId == -1 ? null : siteId);
    }

    /** The schedule from schTime and repeatFreq; the next scan is the first one not yet past. */
    private static void setSchedule(Row periodic, Row taskInput, JSONObject config) {
        long start = Long.parseLong(config.getString("schTime"));
        // repeatFreq is in days and TIME_PERIOD in hours, so a repeatFreq of 7 stores 168.
        long periodHours = Long.parseLong(config.getString("repeatFreq")) * 24;
        periodic.set("START_DATE", new Timestamp(start));
        periodic.set("TIME_PERIOD", periodHours);
        long next = start;
        long now = System.currentTimeMillis();
        // A first scan that is still in the future, or a period of zero, is used as the next scan
        // unchanged.
        if (next < now && periodHours > 0) {
            long period = periodHours * 3600000L;
            // Moves the next scan past now by whole periods. Example: a start 50 hours ago with a
            // 24-hour period gives 50/24 = 2, plus 1, so next is start + 72 hours, 22 hours from
            // now. A start exactly 48 hours ago also moves three periods, to 24 hours from now.
            next += ((now - next) / period + 1) * period;
        }
        taskInput.set("SCHEDULE_TIME", new Timestamp(next));
    }
}
