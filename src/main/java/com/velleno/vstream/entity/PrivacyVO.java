/*
 * Holds one privacy region as a Serializable bean: an id plus the top-left and bottom-right corner
 * coordinates of a rectangle. Coordinates are kept as strings exactly as set, and nothing here
 * converts them to numbers or compares the corners.
 */
package com.velleno.vstream.entity;

import java.io.Serializable;

/**
 * 隐私区域信息类
 */
public class PrivacyVO implements Serializable {
    private static final long serialVersionUID = 3086207267932795151L;
    private String id;
    private String topLeftX;                    //左上角X坐标
    private String topLeftY;                    //左上角Y坐标
    private String bottomRightX;                //右下角X坐标
    private String bottomRightY;                //右下角Y坐标

    /**
     * Leaves the id and all four coordinates null.
     */
    public PrivacyVO() {

    }

    /**
     * 构造函数
     * @param id
     * @param topLeftX
     * @param topLeftY
     * @param bottomRightX
     * @param bottomRightY
     */
    public PrivacyVO(String id, String topLeftX, String topLeftY, String bottomRightX, String bottomRightY) {
        // Arguments follow the field order: the top-left corner, then the bottom-right corner,
        // with x before y for each.
        this.id = id;
        this.topLeftX = topLeftX;
        this.topLeftY = topLeftY;
        this.bottomRightX = bottomRightX;
        this.bottomRightY = bottomRightY;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTopLeftX() {
        return topLeftX;
    }

    public void setTopLeftX(String topLeftX) {
        this.topLeftX = topLeftX;
    }

    public String getTopLeftY() {
        return topLeftY;
    }

    public void setTopLeftY(String topLeftY) {
        this.topLeftY = topLeftY;
    }

    public String getBottomRightX() {
        return bottomRightX;
    }

    public void setBottomRightX(String bottomRightX) {
        this.bottomRightX = bottomRightX;
    }

    public String getBottomRightY() {
        return bottomRightY;
    }

    public void setBottomRightY(String bottomRightY) {
        this.bottomRightY = bottomRightY;
    }
}
