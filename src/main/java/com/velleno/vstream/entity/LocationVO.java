package com.velleno.vstream.entity;

/**
 * One cell of the weekly schedule grid: row is the half-hour slot (0..47), column the weekday
 * (1..7, column 0 holds the time label). Cells are equal when row and column match, so a cell is
 * found with list.indexOf(new LocationVO(row, column)).
 */
public class LocationVO {
    private int row;
    private int column;
    private int position;
    private int color;
    private int type;
    private String title;

    public LocationVO() {

    }

    public LocationVO(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /** A colour resource id, 0 when the cell has none. */
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocationVO)) {
            return false;
        }
        LocationVO other = (LocationVO) o;
        return row == other.row && column == other.column;
    }

    @Override
    public int hashCode() {
        return row * 31 + column;
    }
}
