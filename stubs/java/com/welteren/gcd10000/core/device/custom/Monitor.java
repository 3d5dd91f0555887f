// Stand-in for the camera P2P SDK's video view: shows the latest frame of the camera channel it is registered for,
// with zoom and pan (glRenderer) and the received data count (codeRate, in KB).
package com.welteren.gcd10000.core.device.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.welteren.gcd10000.core.P2PInterface;

public class Monitor extends View implements P2PInterface.IAVListener {

    /** Zoom and pan of the picture: scale 1 + m_rate / 20, offsets in parts of the view size. */
    public static class Renderer {
        public float m_rate, m_transX, m_transY;
    }

    public final Renderer glRenderer = new Renderer();
    public int codeRate;
    public boolean isPTZCap;
    public boolean support_zoom;

    private String did;
    private int mchannel = -1;
    private volatile Bitmap frame;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final ScaleGestureDetector scaler;

    public Monitor(Context context) {
        this(context, null);
    }

    public Monitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                glRenderer.m_rate = Math.max(0, Math.min(60, glRenderer.m_rate + (d.getScaleFactor() - 1) * 20));
                invalidate();
                return true;
            }
        });
    }

    public String getDID() {
        return did;
    }

    public void setDID(String did) {
        this.did = did;
    }

    public int getMchannel() {
        return mchannel;
    }

    public void setMchannel(int channel) {
        this.mchannel = channel;
    }

    public void clearDraw() {
        clearDraw(false);
    }

    /** Removes the shown picture; resetZoom also drops zoom and pan. */
    public void clearDraw(boolean resetZoom) {
        frame = null;
        if (resetZoom) {
            glRenderer.m_rate = glRenderer.m_transX = glRenderer.m_transY = 0;
        }
        postInvalidate();
    }

    /** I420 picture (Y, then U and V at half size) to an ARGB bitmap; null without data. */
    public static Bitmap convertBitmap(byte[] yuv, int width, int height) {
        if (yuv == null || width <= 0 || height <= 0 || yuv.length < width * height * 3 / 2) {
            return null;
        }
        int[] px = new int[width * height];
        int uBase = width * height, vBase = uBase + uBase / 4, cw = width / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = (y / 2) * cw + x / 2;
                int yy = (yuv[y * width + x] & 0xff) - 16, u = (yuv[uBase + c] & 0xff) - 128, v = (yuv[vBase + c] & 0xff) - 128;
                int r = (298 * yy + 409 * v + 128) >> 8, g = (298 * yy - 100 * u - 208 * v + 128) >> 8, b = (298 * yy + 516 * u + 128) >> 8;
                px[y * width + x] = Color.rgb(clamp(r), clamp(g), clamp(b));
            }
        }
        return Bitmap.createBitmap(px, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.BLACK);
        Bitmap bmp = frame;
        if (bmp == null || bmp.isRecycled() || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float fit = Math.min(getWidth() / (float) bmp.getWidth(), getHeight() / (float) bmp.getHeight());
        float s = fit * (1 + glRenderer.m_rate / 20f);
        float w = bmp.getWidth() * s, h = bmp.getHeight() * s;
        float left = (getWidth() - w) / 2 + glRenderer.m_transX * getWidth();
        float top = (getHeight() - h) / 2 + glRenderer.m_transY * getHeight();
        canvas.drawBitmap(bmp, null, new RectF(left, top, left + w, top + h), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!support_zoom) {
            return super.onTouchEvent(event);
        }
        scaler.onTouchEvent(event);
        super.onTouchEvent(event);
        return true;
    }

    @Override
    public void updateAVInfo(String did, int chn, int width, int height, String time) {
    }

    @Override
    public void updateMoreVFrame(String did, int chn, Bitmap bitmap) {
        frame = bitmap;
        postInvalidate();
    }

    @Override
    public void updateMoreDataAVInfo(String did, int chn, byte[] data, int length, int isKey, int width, int height,
                                     int clientNum, int reserved) {
        codeRate += Math.max(1, length / 1024);
    }

    @Override
    public void updateMoreDataAVInfoDate(String did, int chn, int seconds, byte status) {
    }

    @Override
    public void updateMoreYUVFrame(String did, int chn, byte[] yuv, int width, int height, int frameIndex, String exJSON) {
    }
}
