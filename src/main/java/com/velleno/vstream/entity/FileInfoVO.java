/*
 * Holds one file entry as a Serializable bean: its path, a selection flag, a did value and an
 * image type.
 */
package com.velleno.vstream.entity;

import java.io.Serializable;

/**
 * FileInfo
 */
public class FileInfoVO implements Serializable {
    private static final long serialVersionUID = 2765533168879288257L;
    private String path;                    //文件地址
    /**
     * Defaults to false, so the no-argument and three-argument constructors leave it false rather
     * than null; only the two-argument constructor or the setter can make it null.
     */
    private Boolean isSelected = false;     //是否选择
    private String did;
    private String imgType;                 //图像类型

    public FileInfoVO() {
    }

    public FileInfoVO(String path, Boolean isSelected) {
        this.path = path;
        this.isSelected = isSelected;
    }

    /**
     * Leaves isSelected at its false default.
     */
    public FileInfoVO(String path,String did,String imgType) {
        this.path = path;
        this.did = did;
        this.imgType = imgType;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(Boolean selected) {
        isSelected = selected;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getImgType() {
        return imgType;
    }

    public void setImgType(String imgType) {
        this.imgType = imgType;
    }
}
