package com.velleno.vstream.entity;

import java.io.Serializable;

/**
 * A remembered Wi-Fi network (table t_wifi); null fields are left out of queries.
 */
public class WiFiVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private String ssid;
    private String pwd;

    public WiFiVO() {

    }

    public WiFiVO(String ssid) {
        this.ssid = ssid;
    }

    public WiFiVO(String ssid, String pwd) {
        this.ssid = ssid;
        this.pwd = pwd;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPwd() {
        return pwd;
    }
}
