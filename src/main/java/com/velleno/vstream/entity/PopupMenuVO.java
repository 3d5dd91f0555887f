/*
 * Describes one popup menu item as a Serializable bean: an integer tag, a title, an icon resource,
 * a type and a location. The constructors fill growing prefixes of tag, title, icon, type and
 * location, and any field not passed stays null.
 */
package com.velleno.vstream.entity;

import java.io.Serializable;

/**
 * Popup菜单封装类
 */
public class PopupMenuVO implements Serializable {
    private static final long serialVersionUID = -7139111136670608744L;
    private Integer tag;        //标记
    private String title;       //文本标题
    private Integer icon;       //图标资源
    private Integer type;       //类型
    private Integer location;   //坐标位置

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    /**
     * Leaves all five fields null.
     */
    public PopupMenuVO() {
    }

    /**
     * 构造函数
     */
    public PopupMenuVO(Integer tag, String title) {
        this.tag = tag;
        this.title = title;
    }

    public PopupMenuVO(Integer tag, String title, Integer icon) {
        this.tag = tag;
        this.title = title;
        this.icon = icon;
    }

    /**
     * The only constructor that sets location.
     */
    public PopupMenuVO(Integer tag, String title, Integer icon, Integer type, Integer location) {
        this.tag = tag;
        this.title = title;
        this.icon = icon;
        this.type = type;
        this.location = location;
    }

    public PopupMenuVO(Integer tag, String title, Integer icon, Integer type) {
        this.tag = tag;
        this.title = title;
        this.icon = icon;
        this.type = type;
    }

    public Integer getTag() {
        return tag;
    }

    public void setTag(Integer tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getIcon() {
        return icon;
    }

    public void setIcon(Integer icon) {
        this.icon = icon;
    }

    public Integer getLocation() {
        return location;
    }

    public void setLocation(Integer location) {
        this.location = location;
    }
}
