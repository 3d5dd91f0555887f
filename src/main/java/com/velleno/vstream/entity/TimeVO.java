/*
 * Holds an hour, minute and second fixed at construction. The constructor checks no range, so any
 * int values are kept as given.
 */
package com.velleno.vstream.entity;

/**
 * A time of day.
 */
public class TimeVO {
    private int hour;
    private int minute;
    private int second;

    public TimeVO(int hour, int minute, int second) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }
}
