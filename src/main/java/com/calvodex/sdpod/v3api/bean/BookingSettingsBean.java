/*
 * Reads the booking switch and the interval kept between bookings; missing values give false and
 * 0.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * The asset booking settings: booking on or off, and the gap kept between bookings of an asset.
 */
public class BookingSettingsBean extends EntityBeanObject {

    public boolean isBookingEnabled() {
        return optBoolean("is_enabled");
    }

    /** The interval_time (minutes) in milliseconds. */
    public long getBookingIntervalTime() {
        // Converts minutes to milliseconds: 15 gives 15 × 60 × 1000 = 900000.
        return optLong("interval_time") * 60 * 1000;
    }
}
