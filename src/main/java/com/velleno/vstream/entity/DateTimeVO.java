/*
 * Mutable holder of six clock fields. The no-argument constructor leaves every field at 0, which
 * falls outside the month and day ranges, so an object made that way holds month 0 and day 0 until
 * its setters are called.
 */
package com.velleno.vstream.entity;

/**
 * A date and time of the device clock: month 1..12, day 1..31, hour 0..23.
 */
public class DateTimeVO {
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;

    public DateTimeVO() {

    }

    /**
     * Fields go in year-to-second order and are stored as given with no range check, so a month of
     * 13 or an hour of 24 is kept as it is.
     */
    public DateTimeVO(int year, int month, int day, int hour, int minute, int second) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }
}
