package com.velleno.vstream.entity;

/**
 * A daylight-saving switch point given by week: month 1..12, number (which week of the month),
 * week (weekday 0..6), hour, minute, second. toString() gives the form the device uses in
 * WeekModeStart/WeekModeStop, the six numbers joined by '-', e.g. "3-5-0-2-0-0".
 */
public class DateWeekVO {
    private int month;
    private int number;
    private int week;
    private int hour;
    private int minute;
    private int second;

    public DateWeekVO() {

    }

    public DateWeekVO(int month, int number, int week, int hour, int minute, int second) {
        this.month = month;
        this.number = number;
        this.week = week;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public int getMonth() {
        return month;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getWeek() {
        return week;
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

    @Override
    public String toString() {
        return month + "-" + number + "-" + week + "-" + hour + "-" + minute + "-" + second;
    }
}
