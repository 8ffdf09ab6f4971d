/*
 * Turns "today" or "yesterday" into a range of epoch milliseconds in the server's default time
 * zone.
 */
package com.adventnet.servicedesk.common;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Hashtable;

/**
 * Date ranges of named periods.
 */
public class DateTime {

    private DateTime() {
    }

    /** The first (date1) and last (date2) millisecond of the day named, "today" or "yesterday", in the server's time zone. */
    public static Hashtable<String, Long> determine_From_To_Times(String period) {
        int daysBack;
        // A null period makes the string switch throw NullPointerException, and any name other
        // than the two throws IllegalArgumentException.
        switch (period) {
            case "today":
                daysBack = 0;
                break;
            case "yesterday":
                daysBack = 1;
                break;
            default:
                throw new IllegalArgumentException("Unknown period " + period);
        }
        LocalDate day = LocalDate.now().minusDays(daysBack);
        Hashtable<String, Long> times = new Hashtable<>();
        times.put("date1", day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        // date2 is the next midnight minus one millisecond, so the range ends at 23:59:59.999 even
        // on days of 23 or 25 hours when clocks change.
        times.put("date2", day.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1);
        return times;
    }
}
