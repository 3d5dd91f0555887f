/*
 * Turns a fling on a zoomed Monitor into either a pan of its renderer or a pan-tilt command to the
 * camera. The dominant axis decides, and a speed of 100 or less on that axis does nothing. While
 * the view is not at the border of its zoomed picture, each fling shifts the renderer's m_transX
 * or m_transY by 0.04. Once isBorder reports the edge, a start command goes out through
 * DevicesManage, followed after a delay by a matching stop.
 */
package com.velleno.vstream.widget.device;

import android.os.Handler;
import android.util.Log;

import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;

/**
 * ptz控制
 */
public class PTZTools {
    private static final int BORDER_UP = 1;//上边界
    private static final int BORDER_DOWN = 2; //下边界
    private static final int BORDER_LEFT = 3;//左边界
    private static final int BORDER_RIGHT = 4; //右边界
    /**
     * @param isUpBoundry  是否上镜头到达边界
     * @param isDownBoundry 是否下镜头到达边界
     * @param velocityX 水平速度值
     * @param velocityY 垂直速度值
     */
    public static void ptzMonitorControl(Monitor monitor, boolean isUpBoundry, boolean isDownBoundry,float velocityX, float velocityY ){
        // These values are read once for the border test; the pan steps below write the renderer
        // fields directly.
        float rateW = monitor.glRenderer.m_rate;        //宽长比
        float m_transX = monitor.glRenderer.m_transX;   //水平缩放移动端比例
        float m_transY = monitor.glRenderer.m_transY;   //垂直缩放移动端比例
        // When both magnitudes are equal, the vertical branch is taken.
        if (Math.abs(velocityX) > Math.abs(velocityY)) {
            if(velocityX > 100){  //右移动
                // A rightward fling pans until the left border test passes, then sends right; e.g.
                // with rate 1 and m_transX 0, p is 0, so the view pans to 0.04, where p is 3.2 and
                // the next fling sends the command.
                if(isBorder(BORDER_LEFT,m_transX,rateW)){
                    // isUpBoundry gates the right, left and up commands; isDownBoundry gates only
                    // down.
                    if(velocityX > 100 && !isUpBoundry){
                        //云台往右移动
                        int sex = Math.abs((int) (velocityX / 8));
                        ptzOperate(monitor.getDID(), String.valueOf(monitor.getMchannel()), "right", sex);
                    }
                }else {
                    monitor.glRenderer.m_transX = monitor.glRenderer.m_transX + 0.04f;
                }
            }else if(velocityX < -100){
                if(isBorder(BORDER_RIGHT,m_transX,rateW)) {
                    if (velocityX < -100 && !isUpBoundry) {
                        //云台往左移动
                        int sex = Math.abs((int) (velocityX / 8));
                        ptzOperate(monitor.getDID(), String.valueOf(monitor.getMchannel()), "left", sex);
                    }
                }else {
                    monitor.glRenderer.m_transX = monitor.glRenderer.m_transX - 0.04f;
                }
            }
        }else{
            // Vertical mapping: a positive velocityY tests BORDER_DOWN and sends up; a negative
            // one tests BORDER_UP and sends down.
            if(velocityY >100) {
                if(isBorder(BORDER_DOWN,m_transY,rateW)) {
                    if (velocityY > 100 && !isUpBoundry) {
                        int sex = Math.abs((int) (velocityY / 8));
                        ptzOperate(monitor.getDID(), String.valueOf(monitor.getMchannel()), "up", sex);
                    }
                }else {
                    monitor.glRenderer.m_transY = monitor.glRenderer.m_transY + 0.04f;
                }
            }else if(velocityY < -100){
                if(isBorder(BORDER_UP,m_transY,rateW)){
                    if (velocityY < -100 && !isDownBoundry) {
                        int sex = Math.abs((int) (velocityY / 8));
                        ptzOperate(monitor.getDID(), String.valueOf(monitor.getMchannel()), "down", sex);
                    }
                }else {
                    monitor.glRenderer.m_transY = monitor.glRenderer.m_transY - 0.04f;
                }
            }
        }
    }

    /**
     * ptz操作
     * @param DID 设备Id
     * @param channel 通道
     * @param control 控制方位
     * @param sex　速度
     */
    private static void ptzOperate(final String DID, final String channel, final String control,final int sex) {
        // Sends start with the fixed argument "5" and the speed, then posts the matching stop sex
        // + 500 ms later, e.g. 600 ms for a speed of 100.
        Log.i("PTZTools", "ptz operate channel=" + channel + ",cmd=" + control + ",distance=" + sex);
        DevicesManage.getInstance().ptzControl(DID,channel,control,"5",String.valueOf(sex),"start");
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the UI thread.
        Handler handler = new Handler();
        //延时发送一条停止
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DevicesManage.getInstance().ptzControl(DID,channel,control,"5",String.valueOf(sex),"stop");
            }
        }, sex+500);
    }

    /**
     * 判断是否到达边界
     * @param direction 方向
     * @param distance  与中心的距离
     * @param rate      宽长比
     */
    private static boolean isBorder(int direction,float distance,float rate){
        // p scales the offset by 80 and is compared with the width-to-length rate: left and down
        // count as a border when p >= rate, up and right when p <= -rate. For example, rate 1.5
        // and distance -0.02 give p = -1.6, which is a border for up and right. Unknown directions
        // return false.
        float p = distance*80;
        switch (direction){
            case BORDER_UP:                     //上
                if(p<= -rate){
                    return true;
                }
                break;
            case BORDER_DOWN:                   //下
                if(p >= rate){
                    return true;
                }
                break;
            case BORDER_LEFT:                   //左
                if(p >= rate){
                    return true;
                }
                break;
            case BORDER_RIGHT:                  //右
                if(p <= -rate){
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }
}
