package com.adventnet.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Stand-in for the task engine. It runs the {@link Task} class of each enabled schedule of its tables
 * (Schedule, with its period in Periodic and its next run time in Task_Input) on a timer, and one-time
 * tasks after a delay. A schedule runs one run at a time; which schedules are running can be asked by
 * name and template. Each schedule and each pool of one-time tasks has a thread of its own. The task
 * class of a template is in TaskTemplate.
 */
public class Scheduler {

    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());

    private static final Scheduler INSTANCE = new Scheduler();

    private final Map<String, ScheduledExecutorService> pools = new ConcurrentHashMap<>();

    /** The running tasks, by schedule name and template (one-time runs without a name by a key of their own). */
    private final Map<Object, Task> running = new ConcurrentHashMap<>();

    private Scheduler() {
    }

    public static Scheduler getInstance() {
        return INSTANCE;
    }

    /**
     * Puts every enabled schedule on its timer. The setting schedule.&lt;name&gt;.period (seconds), read
     * through settings, takes the place of a schedule's period in Periodic while it is set. A schedule
     * whose task class is not there is skipped.
     */
    public synchronized void start(Function<String, String> settings) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule"));
        query.addSelectColumn(Column.getColumn("Schedule", "*"));
        query.addSelectColumn(Column.getColumn("Periodic", "*"));
        query.addJoin(new Join("Schedule", "Periodic", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("Schedule", "IS_ENABLED"), true, Criteria.EQUAL));
        DataObject dob = DataAccess.get(query);
        Iterator<Row> rows = dob.getRows("Schedule");
        while (rows.hasNext()) {
            Row schedule = rows.next();
            Row periodic = dob.getRow("Periodic", schedule);
            String name = schedule.getString("SCHEDULE_NAME");
            String taskClassName = schedule.getString("TASK_CLASS");
            try {
                Class.forName(taskClassName).asSubclass(Task.class);
            } catch (ClassNotFoundException e) {
                LOGGER.warning("Schedule " + name + " skipped: its task class " + taskClassName + " is not in the build");
                continue;
            }
            String period = settings.apply("schedule." + name + ".period");
            long periodMillis = period != null ? TimeUnit.SECONDS.toMillis(Long.parseLong(period.trim()))
                    : TimeUnit.valueOf(periodic.getString("UNIT_OF_TIME")).toMillis(periodic.getLong("TIME_PERIOD"));
            long now = System.currentTimeMillis();
            Timestamp startDate = (Timestamp) periodic.get("START_DATE");
            long first = startDate == null ? now + periodMillis : startDate.getTime();
            if (first < now) {
                first += ((now - first) / periodMillis + 1) * periodMillis;
            }
            Long scheduleId = schedule.getLong("SCHEDULE_ID");
            Object key = Arrays.asList(name, schedule.getString("TEMPLATE_NAME"));
            long[] nextRun = {first};
            setNextRunTime(scheduleId, first);
            pool(name).scheduleAtFixedRate(() -> {
                nextRun[0] += periodMillis;
                setNextRunTime(scheduleId, nextRun[0]);
                run(key, taskClassName, new TaskContext(null), 0);
            }, first - now, periodMillis, TimeUnit.MILLISECONDS);
            LOGGER.info("Schedule " + name + " runs " + taskClassName + " every " + periodMillis / 1000 + " s from " + new Timestamp(first));
        }
    }

    /**
     * Runs the task class once after delay milliseconds in the named pool, with the payload in its
     * context. A run given a schedule name counts as that schedule (and template) running, and is skipped
     * while the schedule runs; a run that throws is tried again up to retries times.
     */
    public void executeAsynchronously(String taskClassName, long delay, String scheduleName, String templateName,
                                      int retries, JSONObject payload, String poolName) throws Exception {
        Class.forName(taskClassName).asSubclass(Task.class);
        Object key = scheduleName == null ? new Object() : Arrays.asList(scheduleName, templateName);
        pool(poolName).schedule(() -> run(key, taskClassName, new TaskContext(payload), retries), delay, TimeUnit.MILLISECONDS);
    }

    public boolean isScheduleRunning(String scheduleName, String templateName) {
        return running.containsKey(Arrays.asList(scheduleName, templateName));
    }

    /** The task class of the template in TaskTemplate. */
    public String getTaskClassName(String templateName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("TaskTemplate"));
        query.addSelectColumn(Column.getColumn("TaskTemplate", "*"));
        query.setCriteria(new Criteria(Column.getColumn("TaskTemplate", "TEMPLATE_NAME"), templateName, Criteria.EQUAL));
        DataObject dob = DataAccess.get(query);
        if (dob.isEmpty()) {
            throw new DataAccessException("No task template " + templateName);
        }
        return (String) dob.getFirstValue("TaskTemplate", "TASK_CLASS");
    }

    /** Asks the running tasks to stop and ends the engine's threads. */
    public synchronized void stop() {
        for (Task task : running.values()) {
            try {
                task.stopTask();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Stopping a task failed", e);
            }
        }
        pools.values().forEach(ScheduledExecutorService::shutdownNow);
        try {
            for (ScheduledExecutorService pool : pools.values()) {
                pool.awaitTermination(10, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pools.clear();
    }

    private ScheduledExecutorService pool(String name) {
        return pools.computeIfAbsent(name, n -> Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "TaskEngine-" + n);
            thread.setDaemon(true);
            return thread;
        }));
    }

    private void run(Object key, String taskClassName, TaskContext context, int retries) {
        try {
            Task task = Class.forName(taskClassName).asSubclass(Task.class).getDeclaredConstructor().newInstance();
            if (running.putIfAbsent(key, task) != null) {
                LOGGER.info(key + " is still running; this run of " + taskClassName + " is skipped");
                return;
            }
            try {
                for (int attempt = 0; ; attempt++) {
                    try {
                        task.executeTask(context);
                        break;
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Task " + taskClassName + " failed", e);
                        if (attempt >= retries) {
                            break;
                        }
                    }
                }
            } finally {
                running.remove(key);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Task " + taskClassName + " could not be run", e);
        }
    }

    private void setNextRunTime(Long scheduleId, long time) {
        try {
            UpdateQuery update = new UpdateQueryImpl("Task_Input");
            update.setUpdateColumn("SCHEDULE_TIME", new Timestamp(time));
            update.setCriteria(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, Criteria.EQUAL));
            DataAccess.update(update);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "The next run time of schedule " + scheduleId + " could not be written", e);
        }
    }
}
