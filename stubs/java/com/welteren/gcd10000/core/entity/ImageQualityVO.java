// Stand-in for the camera P2P SDK: image quality settings of a stream.
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

public class ImageQualityVO implements Serializable {

    private String result = "ok";
    private VideoVO video;

    public VideoVO getVideo() {
        return video;
    }

    public void setVideo(VideoVO video) {
        this.video = video;
    }

    public static class VideoVO implements Serializable {

        private String quality;

        public void setQuality(String quality) {
            this.quality = quality;
        }
    }
}
