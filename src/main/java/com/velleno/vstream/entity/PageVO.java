/*
 * Holds a field name and a sort direction, filled through the two-argument constructor or the
 * setters. Neither value is checked, so null or any text is kept as given.
 */
package com.velleno.vstream.entity;

import java.io.Serializable;

/**
 * Sort order of a DAO query: " order by " + field + " " + sort.
 */
public class PageVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private String field;
    private String sort;

    public PageVO() {

    }

    public PageVO(String field, String sort) {
        this.field = field;
        this.sort = sort;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }
}
