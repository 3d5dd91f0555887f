/*
 * Lets the user draw an alarm detection area over live video from one device channel. onCreate
 * binds the Monitor view to the DID and channel extras, registers it as the audio/video listener
 * and opens the stream; onDestroy undoes these steps in reverse. Buttons reset the cover view to a
 * preset polygon with 0 or 3–8 as its argument, and save closes the screen only when
 * coverView.savePoints() returns true.
 */
package com.velleno.vstream.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;
import com.velleno.vstream.widget.LuPolygonAreaCoverView;

public class LuPolygonAreaActivity extends BaseActivity implements View.OnClickListener {

    LuPolygonAreaCoverView coverView;
    ImageView iv_line_3;
    ImageView iv_line_4;
    ImageView iv_line_5;
    ImageView iv_line_6;
    ImageView iv_line_7;
    ImageView iv_line_8;
    ImageView iv_line_0;
    private Monitor mMonitor;
    /**
     * Filled from the "DID" and "channel" extras in onCreate; getStringExtra returns null when
     * "DID" is missing, so curDid can end up null.
     */
    private String curDid = "";
    private int curChanel = 0;
    public int quality = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_polygon_area);
        initTitleView();
        showLeftOpreate();
        tv_page_title.setText(R.string.alarm_detection_area);
        iv_line_0 = findViewById(R.id.iv_line_0);
        iv_line_0.setOnClickListener(this);
        iv_line_3 = findViewById(R.id.iv_line_3);
        iv_line_3.setOnClickListener(this);
        iv_line_4 = findViewById(R.id.iv_line_4);
        iv_line_4.setOnClickListener(this);
        iv_line_5 = findViewById(R.id.iv_line_5);
        iv_line_5.setOnClickListener(this);
        iv_line_6 = findViewById(R.id.iv_line_6);
        iv_line_6.setOnClickListener(this);
        iv_line_7 = findViewById(R.id.iv_line_7);
        iv_line_7.setOnClickListener(this);
        iv_line_8 = findViewById(R.id.iv_line_8);
        iv_line_8.setOnClickListener(this);
        coverView = findViewById(R.id.cover_view);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_clear).setOnClickListener(this);
        mMonitor = findViewById(R.id.live_monitor);
        curDid = getIntent().getStringExtra("DID");
        curChanel = getIntent().getIntExtra("channel", 0);
        // The monitor is given its DID and channel and registered as a listener before the stream
        // is opened, so it is in place to receive frames; the stream is opened at quality level
        // "5" with the channel passed as a string.
        setMonitor(curDid, curChanel, mMonitor);
        regMonitor(curDid, curChanel, mMonitor);
        openStream(curDid, curChanel + "", "5", "");
    }

    private void setMonitor(String _curDid, int _curChanel, Monitor monitor) {
        monitor.setDID(_curDid);
        monitor.setMchannel(_curChanel);
    }

    private void regMonitor(String _curDid, int _curChanel, Monitor monitor) {
        DevicesManage.getInstance().regAVListener(_curDid, _curChanel, monitor);
    }

    /**
     * Only the DID, channel and quality level reach DevicesManage; the source argument passed on
     * is always null.
     */
    private void openStream(String _curDid, String _curChanel, String quality_level, String sourceID) {
        DevicesManage.getInstance().openVideoStream(_curDid, _curChanel, quality_level, null);
    }

    private void unRegMonitor(String _curDid, int _curChanel, Monitor monitor) {
        DevicesManage.getInstance().unregAVListener(_curDid, _curChanel, monitor);
    }

    private void closeStream(String _curDid, String _curChanel) {
        DevicesManage.getInstance().closeVideoStream(_curDid, _curChanel);
    }

    /**
     * Resets the monitor to an empty DID and channel -1 after it has been unregistered and the
     * stream closed.
     */
    private void clearMonitor(Monitor monitor) {
        monitor.setDID("");
        monitor.setMchannel(-1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is removed before the stream is closed, the reverse of the order used in
        // onCreate.
        unRegMonitor(curDid, curChanel, mMonitor);
        closeStream(curDid, curChanel + "");
        clearMonitor(mMonitor);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_line_0:
                coverView.setDefaultPolygon(0);
                break;
            case R.id.iv_line_3:
                coverView.setDefaultPolygon(3);
                break;
            case R.id.iv_line_4:
                coverView.setDefaultPolygon(4);
                break;
            case R.id.iv_line_5:
                coverView.setDefaultPolygon(5);
                break;
            case R.id.iv_line_6:
                coverView.setDefaultPolygon(6);
                break;
            case R.id.iv_line_7:
                coverView.setDefaultPolygon(7);
                break;
            case R.id.iv_line_8:
                coverView.setDefaultPolygon(8);
                break;
            case R.id.btn_save:
                saveBtnAction();
                break;
            case R.id.btn_clear:
                // Clearing uses the same call as the iv_line_0 button, setDefaultPolygon(0).
                coverView.setDefaultPolygon(0);
                break;
        }
    }

    /**
     * The screen stays open when savePoints() returns false.
     */
    void saveBtnAction() {
        if (coverView.savePoints()) {
            finish();
        }
    }
}
