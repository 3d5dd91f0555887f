/*
 * Mutable bean whose fields all stay null until set. name and url have setters but no getters
 * here, so this class stores them but never hands them back.
 */
package com.velleno.vstream.entity;

/**
 * A push message as parsed from the payload, used to build the system notification.
 */
public class NotificationVO {
    private String type;
    private String did;
    private String date;
    private String name;
    private String url;
    private String title;
    private String content;

    public NotificationVO() {

    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    /**
     * The date is kept as a string in whatever form the payload gives it; the FCM service puts it
     * in front of the content, separated by a space, in the notification text.
     */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
