// Stand-in for the maker's task engine: runs tasks on a fixed schedule with java.util.concurrent.
package com.adventnet.taskengine;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler {

    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
    private static final Scheduler INSTANCE = new Scheduler();

    private ScheduledExecutorService executor;

    public static Scheduler getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        executor = Executors.newScheduledThreadPool(2);
        LOGGER.log(Level.INFO, "Task engine started");
    }

    /** Runs the task after the delay and then every period, both in seconds; a failed run is logged and the next one still runs. */
    public synchronized void scheduleTask(String taskName, Task task, long delaySeconds, long periodSeconds) {
        executor.scheduleAtFixedRate(() -> {
            try {
                task.executeTask(new TaskContext());
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "Task " + taskName + " failed", e);
            }
        }, delaySeconds, periodSeconds, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        executor.shutdownNow();
        LOGGER.log(Level.INFO, "Task engine stopped");
    }
}
