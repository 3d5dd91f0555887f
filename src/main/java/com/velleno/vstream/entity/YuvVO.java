package com.velleno.vstream.entity;

/**
 * The last decoded frame of a channel (YUV420 bytes and its size), kept to redraw or snapshot it.
 * The bytes are copied, since the decoder reuses its buffer for the next frame.
 */
public class YuvVO {
    private final byte[] yuvDatas;
    private final int width;
    private final int height;

    public YuvVO(byte[] yuv, int width, int height) {
        this.yuvDatas = yuv == null ? null : yuv.clone();
        this.width = width;
        this.height = height;
    }

    public byte[] getYuvDatas() {
        return yuvDatas;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
