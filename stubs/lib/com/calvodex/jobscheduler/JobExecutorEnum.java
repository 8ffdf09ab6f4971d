package com.calvodex.jobscheduler;

/** Stand-in for the job scheduler's kinds of jobs, each with the application's executor class. */
public enum JobExecutorEnum {

    APPROVAL_NOTIFICATION_JOB("com.calvodex.servicedesk.approval.job.ApprovalNotificationJobExecutor");

    private final String executorClass;

    JobExecutorEnum(String executorClass) {
        this.executorClass = executorClass;
    }

    JobExecutor newExecutor() throws ReflectiveOperationException {
        return Class.forName(executorClass).asSubclass(JobExecutor.class).getDeclaredConstructor().newInstance();
    }
}
