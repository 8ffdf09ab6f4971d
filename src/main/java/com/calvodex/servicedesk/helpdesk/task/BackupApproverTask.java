/*
 * Runs as a task-engine job whose every execution delegates to the shared utility's sweep of
 * pending approvals; the task keeps no state of its own, and stopTask does nothing.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.helpdesk.util.BackupApproverUtil;

/**
 * The backup approvers' sweep (schedule BackupApproverSchedule): moves the pending approvals of
 * approvers whose backup's window has begun to the backup.
 */
public class BackupApproverTask implements Task {

    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        BackupApproverUtil.getInstance().movePendingApprovals();
    }

    /** A sweep stops between approvers only when its run ends. */
    @Override
    public void stopTask() {
    }
}
