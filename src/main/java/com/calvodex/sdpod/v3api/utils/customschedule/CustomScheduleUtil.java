/*
 * Switches custom schedules on and off and turns their report arguments into names. The switch
 * writes the same SCHEDULE_ID and IS_ENABLED columns in two tables, all through setEnabled: the
 * task engine's Schedule through handleEnableStatus, and CustomSchedule through
 * updateCustomSchedule. getReportNamesObj builds the id-to-name map that
 * convertArugumentsIdsToReportNames reads. The map is built once and can be reused over many
 * argument strings.
 */
package com.calvodex.sdpod.v3api.utils.customschedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.StringJoiner;

import org.json.JSONObject;

/**
 * Custom schedules: each is a schedule of the task engine (Periodic and Schedule) with its details in
 * CustomSchedule; its arguments are report ids, separated by commas.
 */
public class CustomScheduleUtil {

    /**
     * getInstance returns this one shared instance. The constructor stays public, so other
     * instances can still be made, and the class keeps no state.
     */
    private static final CustomScheduleUtil INSTANCE = new CustomScheduleUtil();

    public CustomScheduleUtil() {
    }

    public static CustomScheduleUtil getInstance() {
        return INSTANCE;
    }

    /** The task engine's schedule of the custom schedule, or null when there is no such custom schedule. */
    public Long getCustomScheduleSchedulderId(Long customScheduleId, Long userId) throws Exception {
        DataObject dob = DataAccessUtil.getInstance().get("CustomSchedule", new Criteria(Column.getColumn("CustomSchedule", "SCHEDULE_ID"), customScheduleId, Criteria.EQUAL));
        return (Long) dob.getFirstValue("CustomSchedule", "SCHEDULE_ID");
    }

    /** Switches the schedule on or off in the task engine; false when there is no such schedule. */
    public boolean handleEnableStatus(Long schedulerId, boolean enable) throws Exception {
        // The null check short-circuits, so no update is issued when no scheduler id was found.
        return schedulerId != null && setEnabled("Schedule", schedulerId, enable);
    }

    /** Sets the custom schedule's own enabled flag; false when there is no such custom schedule. */
    public boolean updateCustomSchedule(Long customScheduleId, boolean enable, Long userId) throws Exception {
        return setEnabled("CustomSchedule", customScheduleId, enable);
    }

    /**
     * The table name alone is the parameter because both tables share the column names. The result
     * comes from the row count: 0 rows means the id matched nothing and gives false.
     */
    private static boolean setEnabled(String table, Long scheduleId, boolean enable) throws Exception {
        UpdateQuery update = new UpdateQueryImpl(table);
        update.setUpdateColumn("IS_ENABLED", enable);
        update.setCriteria(new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, Criteria.EQUAL));
        return DataAccessUtil.getInstance().update(update) > 0;
    }

    /** Report id to report name, of every report. */
    public JSONObject getReportNamesObj() throws Exception {
        JSONObject names = new JSONObject();
        Iterator<Row> rows = DataAccessUtil.getInstance().get("Reports", null).getRows("Reports");
        while (rows.hasNext()) {
            Row row = rows.next();
            // Keys are the id's string form, so the trimmed pieces of an argument string look them
            // up directly.
            names.put(row.get("REPORTID").toString(), row.getString("REPORTNAME"));
        }
        return names;
    }

    /** The arguments with each report id replaced by the report's name (an unknown id stays). */
    public String convertArugumentsIdsToReportNames(String argumentsValue, JSONObject reportNames) {
        // An empty or blank string is returned as given, untrimmed. A null string fails here, so
        // callers must pass at least an empty one.
        if (argumentsValue.trim().isEmpty()) {
            return argumentsValue;
        }
        StringJoiner names = new StringJoiner(", ");
        for (String id : argumentsValue.split(",")) {
            // An unknown id falls back to the trimmed id itself. For example, "3, 7" with {"3":
            // "Daily"} gives "Daily, 7", and "3,,7" keeps its empty middle piece as "Daily, , 7".
            names.add(reportNames.optString(id.trim(), id.trim()));
        }
        return names.toString();
    }
}
