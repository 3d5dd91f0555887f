package com.velleno.vstream.entity;

import static org.junit.Assert.assertEquals;

import com.welteren.gcd10000.core.entity.RecordListVO;

import org.junit.Test;

public class TimeIntervalVOTest {

    @Test
    public void recordTimesBecomeSecondsOfTheDay() {
        TimeIntervalVO alarm = new TimeIntervalVO(new RecordListVO("20240305 01:02:03", "20240305 01:32:03", "alarm"));
        assertEquals(3723, alarm.getStartTime());
        assertEquals(3723 + 1800, alarm.getEndTime());
        assertEquals("alarm", alarm.getType());

        // Compact times read the same.
        TimeIntervalVO compact = new TimeIntervalVO(new RecordListVO("20240305 000000", "20240305 235959", "normal"));
        assertEquals(0, compact.getStartTime());
        assertEquals(86399, compact.getEndTime());

        // A segment running past midnight ends after 24 h, also across a month end.
        TimeIntervalVO night = new TimeIntervalVO(new RecordListVO("20240229 23:00:00", "20240301 01:00:00", "normal"));
        assertEquals(23 * 3600, night.getStartTime());
        assertEquals(25 * 3600, night.getEndTime());
    }
}
