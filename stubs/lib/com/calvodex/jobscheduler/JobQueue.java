package com.calvodex.jobscheduler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the job scheduler's queue: a one-time job runs its executor with its input on the
 * scheduler's worker thread; a failure is logged.
 */
public class JobQueue {

    private static final Logger LOGGER = Logger.getLogger(JobQueue.class.getName());

    private JobQueue() {
    }

    public static void addOneTimeJobToQueue(JobInput jobInput, JobInputObjectStore objectStore, JobExecutorEnum executorType) throws Exception {
        JobExecutor executor = executorType.newExecutor();
        JobScheduler.submit(() -> {
            try {
                executor.execute(jobInput, objectStore);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Job " + executorType + " " + jobInput.getDetails() + " failed", e);
            }
        });
    }
}
