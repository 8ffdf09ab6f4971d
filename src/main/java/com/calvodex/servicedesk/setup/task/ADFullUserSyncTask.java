/*
 * Runs a full Active Directory sync each time the task engine calls it: organizational units of
 * all domains first, then users for the "user" and "user_fromgroup" object types, waiting for
 * completion. It runs only when the predefined import password passes the password policy check.
 * Otherwise a system log entry and a "pwd-policy-mismatch" notification are recorded. Unlike the
 * delta task, it does not check whether another sync schedule is running.
 */
package com.calvodex.servicedesk.setup.task;

import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.ads.fw.adsync.ADSyncUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ADFullUserSyncTask implements Task {
    Logger logger = Logger.getLogger(ADFullUserSyncTask.class.getName());

    public ADFullUserSyncTask() {}

    public void executeTask(TaskContext taskCtx) {
        this.logger.log(Level.INFO, "Full Sync::: ADFullUserSyncTask start..");
        try {
            if (ADUtil.getInstance().validPredefinedPassword()) {
                try {
                    ADUtil.updateProgressToCurrentADImportList("ADFullUserSyncTask", true);
                    try {
                        // An OU sync failure is only logged, so the user sync below still runs.
                        ADUtil.getInstance().syncOUsOfAllDomains();
                    } catch (Exception e) {
                        this.logger.log(Level.SEVERE, "Exception while syncing ous");
                        e.printStackTrace();
                    }
                    ADSyncUtil.synchronizeDomains(true, new String[]{"user", "user_fromgroup"});
                    ADSyncUtil.waitForFullSyncCompletion();
                } finally {
                    // Cleared in finally so that a failing sync still resets this task's progress
                    // entry.
                    ADUtil.updateProgressToCurrentADImportList("ADFullUserSyncTask", false);
                }
            } else {
                Long errorLogId = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "Active Directory", "Full AD Sync not initiated as the Predefined Password configured for user import mismatches Password Policy Configuration under Security Settings. ", "", 1, 4);
                ADUtil.getInstance().updateUserOpNotify(errorLogId, 0L, "pwd-policy-mismatch", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        this.logger.log(Level.INFO, "Full Sync::: ADFullUserSyncTask end..");
    }

    public void stopTask() {
    }
}
