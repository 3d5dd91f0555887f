// Stand-in for the camera P2P SDK: one recording segment on the camera's SD card.
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

public class RecordListVO implements Serializable {

    private final String start_time;
    private final String end_time;
    private final String type;

    /** Times as "yyyyMMdd HH:mm:ss" in the camera's time; type "normal" or "alarm". */
    public RecordListVO(String start_time, String end_time, String type) {
        this.start_time = start_time;
        this.end_time = end_time;
        this.type = type;
    }

    public String getStart_time() {
        return start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public String getType() {
        return type;
    }
}
