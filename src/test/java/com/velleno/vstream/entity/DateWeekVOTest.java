package com.velleno.vstream.entity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateWeekVOTest {

    @Test
    public void textIsTheDevicesDashSeparatedForm() {
        DateWeekVO start = new DateWeekVO(3, 0, 0, 2, 30, 0);
        assertEquals("3-0-0-2-30-0", start.toString());

        // The picker's week number is turned back to the device's before sending.
        DateWeekVO picked = new DateWeekVO(10, 4, 6, 3, 0, 15);
        picked.setNumber(picked.getNumber() == 4 ? 0 : picked.getNumber() + 1);
        String[] fields = picked.toString().split("-");
        assertEquals(6, fields.length);
        assertEquals("10", fields[0]);
        assertEquals("0", fields[1]);
        assertEquals("6", fields[2]);
        assertEquals("15", fields[5]);
    }
}
