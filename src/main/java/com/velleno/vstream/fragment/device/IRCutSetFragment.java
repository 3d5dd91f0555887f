/*
 * Loads one device's IR-cut mode when the page opens and sends a new mode when the user taps auto,
 * day or night. setUpView registers the broadcast receiver, shows a loading dialog and starts a
 * one-second timer whose first tick requests the mode. The reply stores the mode and redraws; a
 * missing reply ends in a timeout that closes the activity. A tap keeps its choice in pendingMode
 * and sends a SET request, and mode takes that value only when the SET reply is ok. The receiver
 * and the timeout handler share progressShow and pd, so whichever comes first dismisses the
 * dialog.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 红外夜视（IR-cut）设置
 * Shows the device's IR-cut mode and lets the user pick auto, day or night. The current mode is
 * loaded by a polling timer with a timeout, as on the mirror page. "time" is shown but not
 * offered (it needs a schedule); "unsupport" disables the choices.
 */
public class IRCutSetFragment extends BaseFragment implements View.OnClickListener {
    /**
     * These values are compared with the device's "mode" extra; only the first three are ever
     * sent.
     */
    private static final String MODE_AUTO = "auto";
    private static final String MODE_DAY = "day";
    private static final String MODE_NIGHT = "night";
    private static final String MODE_TIME = "time";
    private static final String MODE_UNSUPPORT = "unsupport";

    /**
     * Set by regFilter so that onDestroy unregisters the receiver only after it was registered.
     */
    private boolean isRegFilter = false;
    private Context mcontext;
    private TextView tv_ircut_mode;
    private RadioGroup rg_ircut;
    private RadioButton rb_ircut_auto;
    private RadioButton rb_ircut_day;
    private RadioButton rb_ircut_night;

    private String DID;
    /**
     * Every request here addresses channel "0", and nothing changes it.
     */
    private String channel = "0";
    /**
     * The mode the device last reported or accepted; pendingMode is the one a SET request asks for.
     */
    private String mode;
    private String pendingMode;
    /**
     * True while the loading dialog in pd is open; cleared by whichever of the receiver or the
     * timeout handler dismisses it first.
     */
    private boolean progressShow = false;
    private ProgressDialog pd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_ircut, container, false);
    }

    @Override
    protected void initView() {
        mcontext = getActivity();
        hideRightOperate();
        tv_page_title.setText(getString(R.string.set_ircut));

        tv_ircut_mode = getView().findViewById(R.id.tv_ircut_mode);
        rg_ircut = getView().findViewById(R.id.rg_ircut);
        rb_ircut_auto = getView().findViewById(R.id.rb_ircut_auto);
        rb_ircut_day = getView().findViewById(R.id.rb_ircut_day);
        rb_ircut_night = getView().findViewById(R.id.rb_ircut_night);
        rb_ircut_auto.setText(getString(R.string.ircut_auto));
        rb_ircut_day.setText(getString(R.string.ircut_day));
        rb_ircut_night.setText(getString(R.string.ircut_night));

        rb_ircut_auto.setOnClickListener(this);
        rb_ircut_day.setOnClickListener(this);
        rb_ircut_night.setOnClickListener(this);
    }

    @Override
    protected void setUpView() {
        // Registered before the timer starts, so a reply to the GET sent on the first tick cannot
        // arrive unheard.
        regFilter();
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));

        // DID must be set before the timer starts, because its first tick sends the GET.
        DID = getArguments().getString("DID");
        // mode is still null here, so this disables the three buttons and clears the check and the
        // text until the reply comes.
        showOperate();
        timeOutLoadOperate();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        String choice = null;
        if (id == R.id.rb_ircut_auto) {
            choice = MODE_AUTO;
        } else if (id == R.id.rb_ircut_day) {
            choice = MODE_DAY;
        } else if (id == R.id.rb_ircut_night) {
            choice = MODE_NIGHT;
        }
        // The radio button checks itself on tap; until the device accepts, the shown choice goes
        // back to the device's mode.
        showOperate();
        //防双击
        if (Utils.isFastDoubleClick() || choice == null || choice.equals(mode)) {
            // A fast repeat tap, an unknown view or the mode already in force sends nothing;
            // showOperate above has already put the check back.
            return;
        }
        if (Utils.isSetAuth(mcontext, FList.getInstance().getDeviceVOById(this.DID))) {
            // When Utils.isSetAuth returns true for this device, no request is sent.
            return;
        }
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        // mode keeps its old value until an ok SET reply copies pendingMode into it.
        pendingMode = choice;
        DevicesManage.getInstance().setIRcutSetting(DID, channel, choice);
    }

    /**
     * Checks the button of the current mode (none for time/unknown) and writes the mode text.
     */
    private void showOperate() {
        // The buttons stay disabled both before the first reply (mode null) and when the device
        // reports unsupport.
        boolean supported = mode != null && !MODE_UNSUPPORT.equals(mode);
        rb_ircut_auto.setEnabled(supported);
        rb_ircut_day.setEnabled(supported);
        rb_ircut_night.setEnabled(supported);
        if (MODE_AUTO.equals(mode)) {
            rg_ircut.check(R.id.rb_ircut_auto);
        } else if (MODE_DAY.equals(mode)) {
            rg_ircut.check(R.id.rb_ircut_day);
        } else if (MODE_NIGHT.equals(mode)) {
            rg_ircut.check(R.id.rb_ircut_night);
        } else {
            // time, unsupport, null and unknown values leave no button checked.
            rg_ircut.clearCheck();
        }
        String modeTxt = modeText(mode);
        // Null or unknown modes give an empty label instead of the format string with a blank.
        tv_ircut_mode.setText(modeTxt.isEmpty() ? "" : getString(R.string.ircut_current_mode, modeTxt));
    }

    /**
     * Maps a mode to its label, or to "" for null and for values not listed.
     */
    private String modeText(String mode) {
        if (MODE_AUTO.equals(mode)) {
            return getString(R.string.ircut_auto);
        } else if (MODE_DAY.equals(mode)) {
            return getString(R.string.ircut_day);
        } else if (MODE_NIGHT.equals(mode)) {
            return getString(R.string.ircut_night);
        } else if (MODE_TIME.equals(mode)) {
            return getString(R.string.ircut_time);
        } else if (MODE_UNSUPPORT.equals(mode)) {
            return getString(R.string.ircut_unsupport);
        }
        return "";
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a DID extra is handled as if it were for this device; only a
            // different DID is ignored.
            String did = intent.getStringExtra("DID");
            if (did != null && !did.equals(DID)) {
                return;
            }
            // Any matching reply, GET or SET, closes the open loading dialog.
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }

            String action = intent.getAction();
            if ("com.welteren.gcd10000.RET_GET_IRCUT_SETTING".equals(action)) {
                // Only the GET reply stops the timeout.
                if (timerClose != null) {
                    timerClose.cancel();
                }
                mode = intent.getStringExtra("mode");
                showOperate();
            } else if ("com.welteren.gcd10000.RET_SET_IRCUT_SETTING".equals(action)) {
                String ret = intent.getStringExtra("result");
                // On failure, mode is untouched, so showOperate puts the check back on the
                // device's mode.
                if (!"ok".equals(ret)) {
                    Utils.errorMessage(mcontext, ret);
                    showOperate();
                    return;
                }
                mode = pendingMode;
                showOperate();
                Toast.makeShort(mcontext, getString(R.string.save_success));
            }
        }
    };

    public void regFilter() {
        this.isRegFilter = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welteren.gcd10000.RET_GET_IRCUT_SETTING");
        intentFilter.addAction("com.welteren.gcd10000.RET_SET_IRCUT_SETTING");
        // API 33 and later take the not-exported flag; older versions register with a permission
        // string that senders must hold.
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
        // Stops the countdown so it cannot post the timeout after the page is destroyed.
        if (timerClose != null) {
            timerClose.cancel();
        }
        if (this.isRegFilter) {
            // mcontext was set to this same activity, so this removes the receiver registered in
            // regFilter.
            getActivity().unregisterReceiver(receiver);
        }
    }

    private Timer timerClose;
    /**
     * Countdown for the initial load, one step per second.
     */
    private int longest = 5;

    /**
     * Ticks at 0, 1, 2, 3 and 4 s. longest goes 5→4 on the first tick (sending the GET), then 4→3,
     * 3→2, 2→1 and 1→0, where the timeout fires. Cancelling timerClose from the receiver stops the
     * chain earlier.
     */
    private void timeOutLoadOperate() {
        timerClose = new Timer("time_out_load_ircut");
        timerClose.schedule(new TimerTask() {
            @Override
            public void run() {
                // The first tick sends the GET; about 4 s later the screen closes unless the
                // reply has cancelled the timer.
                if (longest-- == 5) {
                    DevicesManage.getInstance().getIRcutSetting(DID, channel);
                }

                if (longest == 0) {
                    // Reset so that a later call would start a full countdown again.
                    longest = 5;
                    timerClose.cancel();
                    // Timer threads cannot touch views, so the timeout is handed to mHandler.
                    mHandler.sendMessage(new Message());
                }
            }
        }, 0, 1000);
    }

    /**
     * Runs the timeout on the fragment's thread: closes the dialog, toasts and closes the page.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Skips the timeout once the fragment is detached, since getString needs an attached
            // fragment.
            if (!isAdded()) {
                return;
            }
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            Toast.makeShort(mcontext, getString(R.string.device_timeout));
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    };
}
