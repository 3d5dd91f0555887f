package com.velleno.vstream.entity;

/**
 * An option in a list or spinner: name is the code sent to the device or used as a key, value is
 * the label shown. selected stays null until set, so callers test it against null first.
 */
public class ItemVO {
    private String name;
    private String value;
    private Boolean selected;

    public ItemVO(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public ItemVO(String name, String value, boolean selected) {
        this.name = name;
        this.value = value;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
