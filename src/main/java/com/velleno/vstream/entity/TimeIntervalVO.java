package com.velleno.vstream.entity;

import com.welteren.gcd10000.core.entity.RecordListVO;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A recording segment on the playback time bar. Start and end are seconds from midnight of the
 * segment's start day ("yyyyMMdd HH:mm:ss" or "yyyyMMdd HHmmss"); a segment that runs past
 * midnight ends after 86400. type is the record type ("alarm", "motion", "ai", ...).
 */
public class TimeIntervalVO {
    private static final long DAY_SECONDS = 24 * 3600;

    private final long startTime;
    private final long endTime;
    private final String type;

    public TimeIntervalVO(RecordListVO record) {
        String start = record.getStart_time();
        String end = record.getEnd_time();
        startTime = secondsOfDay(start);
        long endSeconds = secondsOfDay(end);
        long startDay = dayNumber(start);
        long endDay = dayNumber(end);
        if (startDay >= 0 && endDay > startDay) {
            endSeconds += (endDay - startDay) * DAY_SECONDS;
        }
        endTime = Math.max(startTime, endSeconds);
        type = record.getType();
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getType() {
        return type;
    }

    /** Seconds from midnight of the time part; 0 when there is none. */
    private static long secondsOfDay(String dateTime) {
        if (dateTime == null) {
            return 0;
        }
        String time = dateTime.trim();
        int space = time.indexOf(' ');
        if (space < 0) {
            return 0;
        }
        time = time.substring(space + 1).replace(":", "");
        if (time.length() < 6) {
            return 0;
        }
        try {
            int h = Integer.parseInt(time.substring(0, 2));
            int m = Integer.parseInt(time.substring(2, 4));
            int s = Integer.parseInt(time.substring(4, 6));
            return h * 3600L + m * 60L + s;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The day of the "yyyyMMdd" prefix as days since 1970-01-01; -1 when it cannot be read. */
    private static long dayNumber(String dateTime) {
        if (dateTime == null || dateTime.trim().length() < 8) {
            return -1;
        }
        try {
            String date = dateTime.trim();
            Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            c.clear();
            c.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1,
                    Integer.parseInt(date.substring(6, 8)));
            return c.getTimeInMillis() / (DAY_SECONDS * 1000);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
