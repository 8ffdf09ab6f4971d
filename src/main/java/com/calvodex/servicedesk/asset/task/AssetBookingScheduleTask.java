/*
 * On each run, when booking is enabled, cancels the open items of bookings that have ended and
 * then sends the allocation reminder mails.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;

/**
 * The scheduled booking work: cancels the open items of bookings that have ended, and reminds the
 * booking technicians of bookings that start soon with assets still to allocate.
 */
public class AssetBookingScheduleTask implements Task {

    @Override
    public void executeTask(TaskContext context) throws Exception {
        AssetBookingUtil util = AssetBookingUtil.getInstance();
        // With booking disabled the run does nothing, neither cancelling nor reminding.
        if (util.isBookingEnabled()) {
            util.cancelInactiveBookings();
            util.sendBookingReminderNotification("Booking_Allocation_Reminder");
        }
    }

    @Override
    public void stopTask() {
    }
}
