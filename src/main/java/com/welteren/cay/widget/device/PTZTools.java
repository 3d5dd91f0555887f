/*
 * Turns a drag on a video view into either a pan of the rendered picture or a pan-tilt command to
 * the device. ptzMonitorControl moves the renderer's translation in 0.04 steps until isBorder
 * reports the edge for that direction, and only then sends a command through DevicesManage.
 * ptzOperate sends a start command and schedules the matching stop.
 */
package com.welteren.cay.widget.device;

import android.os.Handler;
import android.util.Log;

import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.device.custom.yuv.GLFrameRenderer;
import com.welteren.gcd10000.core.global.DevicesManage;

public class PTZTools {

    private static final int BORDER_UP = 1;
    private static final int BORDER_DOWN = 2;
    private static final int BORDER_LEFT = 3;
    private static final int BORDER_RIGHT = 4;

    /**
     * The edge is reached when the translation times 80 meets the renderer's rate with the
     * direction's sign: down and left need trans*80 >= rate, and up and right need trans*80 <=
     * -rate. For example, with rate 2, trans_x 0.02 gives 1.6 and is not yet at the left edge;
     * after two more 0.04 steps it gives 8.
     */
    private static boolean isBorder(int whichDirect, float trans_xy, float rate) {
        switch (whichDirect) {
            case BORDER_UP:
                if (trans_xy * 80 <= -rate) return true;
                break;
            case BORDER_DOWN:
                if (trans_xy * 80 >= rate) return true;
                break;
            case BORDER_LEFT:
                if (trans_xy * 80 >= rate) return true;
                break;
            case BORDER_RIGHT:
                if (trans_xy * 80 <= -rate) return true;
                break;
        }
        return false;
    }

    /**
     * 画面未到边界时平移画面，到达边界后发送云台控制命令
     */
    public static void ptzMonitorControl(Monitor monitor, boolean horizontalFlag, boolean verticalFlag, float distanceX, float distanceY) {
        // Only the axis with the larger absolute distance counts, and its distance must exceed 100
        // in magnitude, or nothing happens. At the edge, a set horizontalFlag or verticalFlag
        // blocks the command for that axis. Otherwise the command distance is the drag divided by
        // 8, so a drag of 240 gives 30.
        int cmdDistance;
        GLFrameRenderer renderer = monitor.glRenderer;
        float rate = renderer.m_rate;
        float trans_x = renderer.m_transX;
        float trans_y = renderer.m_transY;
        String cmdCallBackString;
        if (Math.abs(distanceX) > Math.abs(distanceY)) {
            // 左右
            if (distanceX > 100) {
                if (!isBorder(BORDER_LEFT, trans_x, rate)) {
                    monitor.glRenderer.m_transX += 0.04f;
                    return;
                }
                cmdCallBackString = "right";
                if (horizontalFlag) return;
                cmdDistance = Math.abs((int) (distanceX / 8));
            } else if (distanceX < -100) {
                if (!isBorder(BORDER_RIGHT, trans_x, rate)) {
                    monitor.glRenderer.m_transX -= 0.04f;
                    return;
                }
                cmdCallBackString = "left";
                if (horizontalFlag) return;
                int distance = (int) (distanceX / 8);
                cmdDistance = Math.abs(distance);
            } else return;
        } else {
            // 上下
            if (distanceY > 100) {
                if (!isBorder(BORDER_DOWN, trans_y, rate)) {
                    monitor.glRenderer.m_transY += 0.04f;
                    return;
                }
                cmdCallBackString = "up";
                if (verticalFlag) return;
                cmdDistance = Math.abs((int) (distanceY / 8));
            } else if (distanceY < -100) {
                if (!isBorder(BORDER_UP, trans_y, rate)) {
                    monitor.glRenderer.m_transY -= 0.04f;
                    return;
                }
                cmdCallBackString = "down";
                if (verticalFlag) return;
                int distance = (int) (distanceY / 8);
                cmdDistance = Math.abs(distance);
            } else return;
        }

        ptzOperate(monitor.getDID(), String.valueOf(monitor.getMchannel()), cmdCallBackString, cmdDistance);
    }

    /**
     * Sends the start command, then posts the stop on a Handler of the calling thread, which
     * therefore needs a Looper. The delay is distance + 500 ms, so distance 30 stops after 530 ms.
     */
    private static void ptzOperate(final String did, final String channel, final String cmd,
                                   final int distance) {
        Log.i("PTZTools", "ptz operate channel=" + channel + ",cmd=" + cmd + ",distance=" + distance);
        DevicesManage.getInstance().ptzControl(did, channel, cmd, "5", String.valueOf(distance), "start");
        new Handler().postDelayed(new Runnable() { // 发送关闭ptz

            @Override
            public void run() {
                DevicesManage.getInstance().ptzControl(did, channel, cmd, "5", String.valueOf(distance), "stop");
            }
        }, distance + 500);
    }
}
