package com.calvodex.jobscheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the job scheduler: one worker thread that runs the one-time jobs of {@link JobQueue} in
 * the order they were queued. Started and stopped by the application's start listener.
 */
public class JobScheduler {

    private static ExecutorService worker;

    private JobScheduler() {
    }

    public static synchronized void start() {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "JobScheduler");
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    /** Stops taking jobs and waits a while for the queued ones. */
    public static synchronized void stop() {
        if (worker != null) {
            worker.shutdown();
            try {
                worker.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            worker = null;
        }
    }

    public static synchronized boolean isJobSchedulerRunning() {
        return worker != null;
    }

    static synchronized void submit(Runnable job) {
        if (worker == null) {
            throw new IllegalStateException("The job scheduler is not running");
        }
        worker.execute(job);
    }
}
