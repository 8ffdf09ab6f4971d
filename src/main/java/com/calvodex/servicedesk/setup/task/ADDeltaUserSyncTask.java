/*
 * Runs one delta Active Directory user sync for the "user" and "user_fromgroup" object types each
 * time the task engine calls it, and blocks until the sync finishes. It goes ahead only when the
 * predefined import password passes the password policy check and the full user sync schedule is
 * not running. Otherwise it either skips with a log line or records a system log entry and a
 * "pwd-policy-mismatch" notification. The progress entry for this schedule is set before the
 * running check and cleared in a finally block.
 */
package com.calvodex.servicedesk.setup.task;

import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.ads.fw.adsync.ADSyncUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ADDeltaUserSyncTask implements Task {

    Logger logger = Logger.getLogger(ADDeltaUserSyncTask.class.getName());

    public void executeTask(TaskContext taskCtx) {
        this.logger.log(Level.INFO, "Delta Sync::: ADDeltaUserSyncSchedule start..");
        try {
            if (ADUtil.getInstance().validPredefinedPassword()) {
                try {
                    ADUtil.updateProgressToCurrentADImportList("ADDeltaUserSyncSchedule", true);
                    // Starts as true, so a failed running check skips the delta sync instead of
                    // overlapping a full sync.
                    boolean isScheduleRunning = true;
                    try {
                        isScheduleRunning = ADUtil.getInstance().isScheduleRunning("ADFullUserSyncSchedule", "ADFullUserSyncTemplate");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!isScheduleRunning) {
                        this.logger.log(Level.INFO, "Delta Sync::: Full sync schedule not running, hence continuing with delta sync.");
                        ADSyncUtil.synchronizeDomains(false, new String[]{"user", "user_fromgroup"});
                        // Waiting here keeps the progress entry set until the sync has finished,
                        // because the finally block clears it right after.
                        ADSyncUtil.waitForDeltaSyncCompletion();
                    } else {
                        this.logger.log(Level.INFO, "Delta Sync::: Full sync schedule is running, hence delta sync is skipped");
                    }
                } finally {
                    ADUtil.updateProgressToCurrentADImportList("ADDeltaUserSyncSchedule", false);
                }
            } else {
                Long errorLogId = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "Active Directory", "Delta AD Sync not initiated as the Predefined Password configured for user import mismatches Password Policy Configuration under Security Settings. ", "", 1, 4);
                ADUtil.getInstance().updateUserOpNotify(errorLogId, 0L, "pwd-policy-mismatch", 0);
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed, so the end log line is still written.
            e.printStackTrace();
        }
        
        this.logger.log(Level.INFO, "Delta Sync::: ADDeltaUserSyncSchedule end..");
    }

    public void stopTask() {
    }



}
