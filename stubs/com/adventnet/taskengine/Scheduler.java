// Stand-in for the maker's task engine: runs tasks on a fixed schedule, once, or as the enabled rows of table Schedule say, with java.util.concurrent.
package com.adventnet.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler {

    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
    private static final Scheduler INSTANCE = new Scheduler();

    private ScheduledExecutorService executor;
    private final Map<String, Future<?>> scheduled = new ConcurrentHashMap<>();
    private final Map<String, Long> lastRuns = new ConcurrentHashMap<>();

    public static Scheduler getInstance() {
        return INSTANCE;
    }

    /** Starts the engine with the enabled rows of table Schedule. */
    public synchronized void start() {
        executor = Executors.newScheduledThreadPool(2);
        LOGGER.log(Level.INFO, "Task engine started");
        try {
            Iterator rows = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "ISENABLED"), true, QueryConstants.EQUAL)).getRows("Schedule");
            while (rows.hasNext()) {
                scheduleFromTable(((Row) rows.next()).getString("SCHEDULE_NAME"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Schedules not read", e);
        }
    }

    /** Runs the task after the delay and then every period, both in seconds; a failed run is logged and the next one still runs. */
    public synchronized void scheduleTask(String taskName, Task task, long delaySeconds, long periodSeconds) {
        executor.scheduleAtFixedRate(() -> run(taskName, task, new TaskContext()), delaySeconds, periodSeconds, TimeUnit.SECONDS);
    }

    /** Runs the task class once, after the delay in seconds, with the parameters. */
    public synchronized void executeAsynchronously(String taskClass, long delaySeconds, Object schedule, Object taskInput, Integer retries, HashMap params, String pool) {
        executor().schedule(() -> run(taskClass, newTask(taskClass), new TaskContext(params)), delaySeconds, TimeUnit.SECONDS);
    }

    /**
     * (Re)starts the row of table Schedule: its TASK_CLASS runs at START_TIME (epoch ms) and every
     * TIME_PERIOD UNIT_OF_TIME after, from the next of those times on, while the row is there,
     * enabled and unchanged. Parameter Current_Helpdesk is the name's suffix after "_".
     */
    public synchronized void scheduleFromTable(String scheduleName) throws Exception {
        unschedule(scheduleName);
        Row row = scheduleRow(scheduleName);
        long next = nextRunTime(row);
        if (next >= 0) {
            scheduled.put(scheduleName, executor().schedule(() -> runScheduled(scheduleName, row), next - System.currentTimeMillis(), TimeUnit.MILLISECONDS));
        }
    }

    public synchronized void unschedule(String scheduleName) {
        Future<?> future = scheduled.remove(scheduleName);
        if (future != null) {
            future.cancel(false);
        }
    }

    /** When the schedule runs next (epoch ms), or -1 when it does not. */
    public long getNextRunTime(String scheduleName) throws Exception {
        return nextRunTime(scheduleRow(scheduleName));
    }

    /** When the schedule last ran (epoch ms), or 0 when it has not run. */
    public long getLastRunTime(String scheduleName) {
        return lastRuns.getOrDefault(scheduleName, 0L);
    }

    public synchronized void stop() {
        executor.shutdownNow();
        scheduled.clear();
        LOGGER.log(Level.INFO, "Task engine stopped");
    }

    private void runScheduled(String scheduleName, Row planned) {
        try {
            Row row = scheduleRow(scheduleName);
            if (row == null || !Boolean.TRUE.equals(row.getBoolean("ISENABLED")) || !row.get("START_TIME").equals(planned.get("START_TIME"))
                    || !row.get("TIME_PERIOD").equals(planned.get("TIME_PERIOD"))) {
                return;
            }
            Map<String, Object> params = new HashMap<>();
            params.put("Current_Helpdesk", Long.valueOf(scheduleName.substring(scheduleName.lastIndexOf('_') + 1)));
            lastRuns.put(scheduleName, System.currentTimeMillis());
            run(scheduleName, newTask(row.getString("TASK_CLASS")), new TaskContext(params));
            scheduleFromTable(scheduleName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Schedule " + scheduleName + " failed", e);
        }
    }

    private static void run(String taskName, Task task, TaskContext context) {
        try {
            task.executeTask(context);
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Task " + taskName + " failed", e);
        }
    }

    private static Task newTask(String taskClass) {
        try {
            return (Task) Class.forName(taskClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return new Task() {
                public void executeTask(TaskContext context) throws TaskExecutionException {
                    throw new TaskExecutionException("No task class " + taskClass, e);
                }

                public void stopTask() {
                }
            };
        }
    }

    private static Row scheduleRow(String scheduleName) throws Exception {
        return DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL)).getRow("Schedule");
    }

    private static long nextRunTime(Row row) {
        if (row == null || !Boolean.TRUE.equals(row.getBoolean("ISENABLED")) || row.get("START_TIME") == null || row.get("TIME_PERIOD") == null) {
            return -1;
        }
        long start = row.getLong("START_TIME");
        long period = TimeUnit.valueOf(row.getString("UNIT_OF_TIME").toUpperCase()).toMillis(row.getLong("TIME_PERIOD"));
        long now = System.currentTimeMillis();
        return start >= now || period <= 0 ? start : start + ((now - start) / period + 1) * period;
    }

    private synchronized ScheduledExecutorService executor() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newScheduledThreadPool(2);
        }
        return executor;
    }
}
