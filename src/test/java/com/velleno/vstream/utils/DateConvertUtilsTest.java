package com.velleno.vstream.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Date;

public class DateConvertUtilsTest {

    @Test
    public void convertsBetweenTheAppsPatterns() {
        // Push time "yyyyMMddHHmmss" shown as "yyyy-MM-dd HH:mm:ss".
        Date pushed = DateConvertUtils.convertStrByDate("20240305070809", "yyyyMMddHHmmss");
        assertEquals("2024-03-05 07:08:09", DateConvertUtils.convertDate(pushed, "yyyy-MM-dd HH:mm:ss"));

        // Record times, with literal digits in the pattern for the end of the day.
        Date start = DateConvertUtils.convertStrByDate("20240305 07:08:09", "yyyyMMdd HH:mm:ss");
        assertEquals("20240305 07:08:09", DateConvertUtils.convertDate(start, "yyyyMMdd HH:mm:ss"));
        assertEquals("20240305 23:59:59", DateConvertUtils.convertDate(start, "yyyyMMdd 23:59:59"));
        assertEquals("070000", DateConvertUtils.convertDate(start, "HH0000"));

        // A day-only pattern reads the date part of a full time, so later days compare later.
        Date day1 = DateConvertUtils.convertStrByDate("2024-03-05 23:00:00", "yyyy-MM-dd");
        Date day2 = DateConvertUtils.convertStrByDate("2024-03-06 01:00:00", "yyyy-MM-dd");
        assertTrue(day2.getTime() > day1.getTime());
        assertEquals("2024-03-05 00:00:00", DateConvertUtils.convertDate(day1, "yyyy-MM-dd HH:mm:ss"));
    }

    @Test
    public void unreadableInputGivesNull() {
        assertNull(DateConvertUtils.convertStrByDate("not a date", "yyyy-MM-dd HH:mm:ss"));
        assertNull(DateConvertUtils.convertStrByDate(null, "yyyy-MM-dd"));
        assertNull(DateConvertUtils.convertDate(null, "yyyy-MM-dd"));
    }
}
