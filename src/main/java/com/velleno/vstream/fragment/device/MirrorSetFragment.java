/*
 * Lets the user set the image mirror mode ("up-down", "left-right", "center" or "disable") on
 * channel "0" of the device given by the "DID" argument. setUpView registers the receiver, shows a
 * loading dialog, and starts a timer that asks for the current mode once and closes the page if no
 * reply arrives within about four seconds. Each tap sends setMirrorMode, and the broadcast replies
 * update the icons and show a toast. The mode field is shared: onClick sets it before a request, a
 * get reply overwrites it, and the set reply and showOperate read it.
 */
package com.velleno.vstream.fragment.device;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class MirrorSetFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Set by regFilter and checked in onDestroy, so unregisterReceiver runs only if registration
     * happened.
     */
    private boolean isRegFilter = false;
    private Context mcontext;
    private ImageView iv_up_down;
    private ImageView iv_left_right;
    private ImageView iv_center;

    private String DID;
    /**
     * True while pd is showing; it guards dismiss in the receiver and the timer, so the dialog is
     * closed only once.
     */
    private boolean progressShow = false;
    private ProgressDialog pd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_mirror, container, false);
    }

    @Override
    protected void initView() {
        mcontext = getActivity();
        hideRightOperate();
        tv_page_title.setText(getString(R.string.set_mirror));

        iv_up_down = getView().findViewById(R.id.iv_up_down);
        iv_left_right = getView().findViewById(R.id.iv_left_right);
        iv_center = getView().findViewById(R.id.iv_center);

        iv_up_down.setOnClickListener(this);
        iv_left_right.setOnClickListener(this);
        iv_center.setOnClickListener(this);
    }

    @Override
    protected void setUpView() {
        regFilter();
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));

        // DID must be read before the timer starts, because the timer's first tick uses it.
        DID = getArguments().getString("DID");
        timeOutLoadOperate();
        // All icons start cleared until the device reports its mode.
        showOperate(false);
    }

    /**
     * Every get and set request uses channel "0".
     */
    private String channel = "0";
    private String mode = "disable";

    @Override
    public void onClick(View view) {
        //防双击
        if (Utils.isFastDoubleClick()) {
            return;
        }
        int id = view.getId();
        boolean selected_up_down = iv_up_down.isSelected();
        boolean selected_left_right = iv_left_right.isSelected();
        boolean selected_center = iv_center.isSelected();

        // Tapping the icon that is already selected turns mirroring off. For example, with up-down
        // selected, tapping up-down sends "disable", while tapping left-right sends "left-right".
        boolean disable = false;
        if (selected_up_down && (id == iv_up_down.getId())) {
            disable = true;
        }
        if (selected_left_right && (id == iv_left_right.getId())) {
            disable = true;
        }
        if (selected_center && (id == iv_center.getId())) {
            disable = true;
        }

        // The permission check comes after the double-tap guard and before any dialog or request,
        // so a refused tap changes nothing.
        if (Utils.isSetAuth(mcontext, FList.getInstance().getDeviceVOById(this.DID))) {
            return;
        }

        if (disable) {
            progressShow = true;
            pd = Utils.loading(mcontext, getString(R.string.loading));
            mode = "disable";
            DevicesManage.getInstance().setMirrorMode(DID, channel, mode);
        } else if (id == R.id.iv_up_down) {
            progressShow = true;
            pd = Utils.loading(mcontext, getString(R.string.loading));
            mode = "up-down";
            DevicesManage.getInstance().setMirrorMode(DID, channel, mode);
        } else if (id == R.id.iv_left_right) {
            progressShow = true;
            pd = Utils.loading(mcontext, getString(R.string.loading));
            mode = "left-right";
            DevicesManage.getInstance().setMirrorMode(DID, channel, mode);
        } else if (id == R.id.iv_center) {
            progressShow = true;
            pd = Utils.loading(mcontext, getString(R.string.loading));
            mode = "center";
            DevicesManage.getInstance().setMirrorMode(DID, channel, mode);
        }
    }

    /**
     * Clears all three icons, then, when selected is true, marks the one that matches mode. An
     * unknown mode leaves all of them cleared.
     */
    private void showOperate(boolean selected) {
        iv_up_down.setSelected(false);
        iv_left_right.setSelected(false);
        iv_center.setSelected(false);

        if (selected) {
            if ("up-down".equals(mode)) {
                iv_up_down.setSelected(true);
            } else if ("left-right".equals(mode)) {
                iv_left_right.setSelected(true);
            } else if ("center".equals(mode)) {
                iv_center.setSelected(true);
            }
        }
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action this receiver gets closes the loading dialog, including RET_DEVICECAP,
            // which has no branch of its own.
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }

            String action = intent.getAction();
            if ("com.welteren.gcd10000.RET_GET_MIRROR_MODE".equals(action)) {
                // The get reply stops the timeout timer, so the page is not closed after it has
                // heard from the device.
                if (timerClose != null) {
                    timerClose.cancel();
                }

                String ret = intent.getStringExtra("result");
                if (!"ok".equals(ret)) {
                    Utils.errorMessage(mcontext, ret);
                    return;
                }

                // The device's mode replaces the field. A value outside the four known modes
                // leaves the icons as they were and shows the toast with an empty mode name.
                mode = intent.getStringExtra("mode");
                String currentMode = "";
                if ("disable".equals(mode)) {
                    currentMode = getString(R.string.mirror_disable);
                    showOperate(false);
                } else if ("up-down".equals(mode)) {
                    currentMode = getString(R.string.mirror_up_down) + getString(R.string.mirror_mode_name);
                    showOperate(true);
                } else if ("left-right".equals(mode)) {
                    currentMode = getString(R.string.mirror_left_right) + getString(R.string.mirror_mode_name);
                    showOperate(true);
                } else if ("center".equals(mode)) {
                    currentMode = getString(R.string.mirror_center) + getString(R.string.mirror_mode_name);
                    showOperate(true);
                }
                Toast.makeShort(mcontext, getString(R.string.mirror_current_mode, currentMode));
            } else if ("com.welteren.gcd10000.RET_SET_MIRROR_MODE".equals(action)) {
                String ret = intent.getStringExtra("result");
                if (!"ok".equals(ret)) {
                    Utils.errorMessage(mcontext, ret);
                    return;
                }
                String mirrorMode = "";
                // The set reply carries no mode extra, so the icons and message follow the mode
                // that onClick stored before sending.
                if ("disable".equals(mode)) {
                    mirrorMode = getString(R.string.mirror_disable);
                    showOperate(false);
                } else if ("up-down".equals(mode)) {
                    mirrorMode = getString(R.string.mirror_set) + getString(R.string.mirror_up_down) + getString(R.string.mirror_mode_name);
                    showOperate(true);
                } else if ("left-right".equals(mode)) {
                    mirrorMode = getString(R.string.mirror_set) + getString(R.string.mirror_left_right) + getString(R.string.mirror_mode_name);
                    showOperate(true);
                } else if ("center".equals(mode)) {
                    mirrorMode = getString(R.string.mirror_set) + getString(R.string.mirror_center) + getString(R.string.mirror_mode_name);
                    showOperate(true);
                }

                Toast.makeShort(mcontext, getString(R.string.mirror_mode_info, mirrorMode));
            }
        }
    };

    public void regFilter() {
        this.isRegFilter = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        intentFilter.addAction("com.welteren.gcd10000.RET_GET_MIRROR_MODE");
        intentFilter.addAction("com.welteren.gcd10000.RET_SET_MIRROR_MODE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mcontext.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mcontext.registerReceiver(receiver, intentFilter,
                    mcontext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here stops the timer from sending requests or finishing the activity after
        // the page is destroyed.
        if (timerClose != null) {
            timerClose.cancel();
        }
        if (this.isRegFilter) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    private Timer timerClose;
    private int longest = 5;

    private void timeOutLoadOperate() {
        timerClose = new Timer("time_out_load_operate");
        timerClose.schedule(new TimerTask() {
            @Override
            public void run() {
                // The post-decrement makes the first tick, at 0 ms, send the single getMirrorMode
                // request and leave longest at 4. Ticks at 1, 2, 3 and 4 seconds bring it to 0,
                // and the timeout then resets it to 5, closes the dialog, shows the toast and
                // finishes the activity.
                if (longest-- == 5) {
                    DevicesManage.getInstance().getMirrorMode(DID, channel);
                }

                if (longest == 0) {
                    longest = 5;
                    timerClose.cancel();
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    // The toast goes through mHandler, so it is shown on the thread that created
                    // the handler rather than on the timer thread.
                    mHandler.sendMessage(new Message());
                    getActivity().finish();
                }
            }
        }, 0, 1000);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this fragment.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeShort(mcontext, getString(R.string.device_timeout));
        }
    };


}
