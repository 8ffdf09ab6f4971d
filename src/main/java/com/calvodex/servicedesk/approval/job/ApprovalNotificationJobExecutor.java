/*
 * Sends one queued approval mail as HTML. The job reads email, subject, description and helpdeskId
 * from its object store, runs the send under that help desk, and then puts back the help desk the
 * thread had before.
 */
package com.calvodex.servicedesk.approval.job;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.jobscheduler.JobExecutor;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * The job of an approval mail queued with the job scheduler: sends the stored email, subject and
 * description as HTML, in the help desk it was queued for (helpdeskId, when given).
 */
public class ApprovalNotificationJobExecutor implements JobExecutor {

    @Override
    public void execute(JobInput jobInput, JobInputObjectStore objectStore) throws Exception {
        Long previous = MDHThreadLocal.getHelpdesk();
        MDHThreadLocal.setHelpdeskId((Long) objectStore.getObject("helpdeskId"));
        try {
            NotificationFactory.getInstance().sendMailNotification((String) objectStore.getObject("email"), (String) objectStore.getObject("subject"),
                    (String) objectStore.getObject("description"), null, "text/html");
        } finally {
            // Restored in finally, so a failed send still leaves the thread on the help desk it
            // had before the job.
            MDHThreadLocal.setHelpdeskId(previous);
        }
    }
}
