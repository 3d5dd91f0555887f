// Stand-in for the camera P2P SDK: one Wi-Fi access point seen by a camera (RET_GET_AP_LIST "apList").
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

public class APListVO implements Serializable {

    private final String ssid;
    private final String signal;
    private boolean selected;

    public APListVO(String ssid, String signal) {
        this.ssid = ssid;
        this.signal = signal;
    }

    public String getSsid() {
        return ssid;
    }

    /** Signal strength as text, 0..100. */
    public String getSignal() {
        return signal;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
