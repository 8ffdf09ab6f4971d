package com.calvodex.jobscheduler;

/** Stand-in for the job scheduler's executor: what a job of one kind does. */
public interface JobExecutor {

    void execute(JobInput jobInput, JobInputObjectStore objectStore) throws Exception;
}
