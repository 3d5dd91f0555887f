package com.velleno.vstream.entity;

/**
 * An entry of the alarm list.
 */
public class AlarmVO {
    private String id;
    private String name;

    public AlarmVO(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
