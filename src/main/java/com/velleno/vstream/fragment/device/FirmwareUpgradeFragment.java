/*
 * Drives a firmware upgrade for one device through a request and broadcast-reply cycle with
 * DevicesManage. setUpView registers the receiver, asks for device info and starts a one-second
 * timer. Replies update the version labels and store the upgrade token in m_random. The user's
 * confirmation sends setDeviceUpdate. The timer then polls progress, one request per reply, until
 * 100%, and then polls online status. The timer thread only posts numbered messages, and mhandler
 * applies them to the views.
 */
package com.velleno.vstream.fragment.device;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class FirmwareUpgradeFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = FirmwareUpgradeFragment.class.getSimpleName();
    private Context mcontext;
    private ProgressDialog pd;
    /**
     * m_random is the token from GET_DEVICE_VERSION that setDeviceUpdate sends back; until it is
     * non-empty the timer does nothing and the upgrade button only shows a toast.
     */
    private String DID, isUpdate, m_random;
    private boolean progressShow = false;
    private LinearLayout ll_current_version, ll_latest_version, ll_upgrade, ll_progress_upgrade;
    private TextView tv_device_did, tv_current_version, tv_latest_version, tv_progress_upgrade, tv_upgrade_success, tv_upgrade_rate;
    private ProgressBar pb_upgrade;
    private Button btn_upgrade;
    private AlertDialog dialog;
    private boolean isRegFilter = false;
    private int progressValue = 0;
    private Timer mTimer;
    /**
     * Gate shared by the timer and the receiver: set by a successful SET_DEVICE_UPDATE and by each
     * progress reply, cleared by the timer when it sends a progress request, so at most one
     * request is outstanding.
     */
    private boolean isProgressCall = false;
    /**
     * Number of gated ticks skipped before the first progress request, giving 2 idle seconds after
     * the upgrade starts.
     */
    private int progressLoad = 2;
    /**
     * Ticks to wait at 100% before the first status check; the first check comes on the 21st tick,
     * after which it is reset to 3 so checks repeat every 4th tick.
     */
    private int statusTimer = 20;
    /**
     * Post-decremented once per tick at 100%: from 120 it reaches the value 0 on the 121st such
     * tick, which posts the timeout message.
     */
    private int timerout = 60 * 2;//设备升级程序升级超时时间,秒
    /**
     * Set only by a GET_DEVICES_STATE reply with status 1 for this device; it ends the timer and
     * enables the tap that returns to the caller.
     */
    private boolean isSuccess = false;
    private String name;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_firmware_upgrade, container, false);
        return ret;
    }

    /**
     * Binds the views and routes clicks on both the upgrade button and the progress row to
     * onClick.
     */
    @Override
    protected void initView() {
        mcontext = getActivity();
        tv_page_title.setText(getString(R.string.check_device_update));
        tv_device_did = getView().findViewById(R.id.tv_device_did);
        ll_current_version = getView().findViewById(R.id.ll_current_version);
        ll_latest_version = getView().findViewById(R.id.ll_latest_version);
        ll_upgrade = getView().findViewById(R.id.ll_upgrade);
        ll_progress_upgrade = getView().findViewById(R.id.ll_progress_upgrade);
        ll_current_version.setVisibility(View.VISIBLE);
        ll_latest_version.setVisibility(View.VISIBLE);
        tv_current_version = getView().findViewById(R.id.tv_current_version);
        tv_latest_version = getView().findViewById(R.id.tv_latest_version);
        pb_upgrade = getView().findViewById(R.id.pb_upgrade);
        tv_progress_upgrade = getView().findViewById(R.id.tv_progress_upgrade);
        tv_upgrade_success = getView().findViewById(R.id.tv_upgrade_success);
        tv_upgrade_rate = getView().findViewById(R.id.tv_upgrade_rate);
        btn_upgrade = getView().findViewById(R.id.btn_upgrade);
        btn_upgrade.setOnClickListener(this);
        ll_upgrade.setOnClickListener(this);
    }

    @Override
    protected void setUpView() {
        // Registered before any request goes out so that replies to the requests below cannot be
        // missed.
        regFilter();
        Bundle bundle = getArguments();
        DID = bundle.getString("DID");
        name = bundle.getString("name");
        tv_device_did.setText(name);
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        // The answer arrives as RET_DEVICEINFO and fills the current-version label.
        DevicesManage.getInstance().getDeviceInfo(DID);


        // First run after 5 s, then every second; runs on the Timer's own thread, so UI changes go
        // through mhandler.
        mTimer = new Timer("device_upgrade_progress_timer");
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (Tools.isEmpty(m_random)) return;

                if (!isProgressCall) {
                    return;
                }

                if (progressLoad > 0) {//开始读进度前延时
                    progressLoad--;
                } else {//读进度
                    if (progressValue >= 100) {//升级完成
                        // Sent once: after 0 the counter goes negative and never equals 0 again.
                        if (timerout-- == 0) {
                            mhandler.sendEmptyMessage(102);
                        }

                        // Hides the progress row once; later ticks find it gone and do not repeat
                        // message 100.
                        if (ll_progress_upgrade.getVisibility() == View.VISIBLE) {
                            mhandler.sendEmptyMessage(100);
                        }

                        // Stops the timer here because nothing more needs polling once the device
                        // is back online.
                        if (isSuccess) {
                            mhandler.sendEmptyMessage(101);
                            Timer timer = mTimer;
                            mTimer = null;
                            if (timer != null) {
                                timer.cancel();
                            }
                        } else {//等待设备上线
                            Log.i(TAG, "upgrade checkStatus call statusTimer=" + statusTimer);
                            // With statusTimer at 20 this returns on 20 ticks; at 0 it falls
                            // through, goes to -1 and the check is sent.
                            if (statusTimer-- > 0) {
                                return;
                            }
                            Log.i(TAG, "upgrade checkStatus call");
                            DevicesManage.getInstance().checkStatus(DID);
                            statusTimer = 3;
                        }
                    } else {
                        Log.i(TAG, "upgrade getDeviceUpdateStatus call");
                        // Below 100 the tick clears the flag, so later ticks idle until
                        // the GET_DEVICE_UPDATE_STATUS answer sets it again.
                        isProgressCall = false;
                        DevicesManage.getInstance().getDeviceUpdateStatus(DID);
                    }
                }


            }
        }, 1000 * 5, 1000);
    }

    /**
     * A Handler built with no arguments uses the looper of the thread that creates the fragment,
     * so these view updates run there. 100 shows completion, 101 shows success, 102 reports a
     * timeout and closes the activity.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    ll_progress_upgrade.setVisibility(View.GONE);
                    tv_progress_upgrade.setVisibility(View.GONE);
                    tv_upgrade_success.setVisibility(View.VISIBLE);
                    tv_upgrade_success.setText(getString(R.string.device_upgrade_complete));
                    break;
                case 101:
                    tv_upgrade_success.setText(getString(R.string.upgrade_successful));
                    break;
                case 102:
                    Toast.makeShort(mcontext, getString(R.string.device_timeout));
                    getActivity().finish();
                    break;
            }
        }
    };

    /**
     * Every action except RET_DEVICEINFO and GET_DEVICE_UPDATE_STATUS is handled without checking
     * the DID extra.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String devAction;
            if ("com.welteren.gcd10000.GET_DEVICES_STATE".equals(action)) {
                devAction = intent.getStringExtra("DID");
                // Status replies for other devices are ignored; the comparison ignores case.
                if (!DID.equalsIgnoreCase(devAction)) {//不是当前设备
                    return;
                }

                int result = intent.getIntExtra("status", 0);
                Log.i(TAG, "upgrade checkStatus result=" + result);
                if (result == 1) {
                    isSuccess = true;
                }
            } else if ("com.welteren.gcd10000.RET_DEVICEINFO".equals(action)) {
                String version = intent.getStringExtra("version");
                String ver = version;
                // Newlines are removed so a multi-line version string fits in one label.
                if (!Tools.isEmpty(version) && ver.contains("\n")) {
                    ver = version.replaceAll("\n", "");
                }
                tv_current_version.setText(ver);
            } else if ("com.welteren.gcd10000.GET_DEVICE_VERSION".equals(action)) {
                if (progressShow) {
                    progressShow = false;
                    pd.dismiss();
                }

                String isSTAmode = intent.getStringExtra("isSTAmode");
                // isUpdate and m_random are stored before the STA check, so onClick sees them even
                // when the LAN toast below is shown.
                isUpdate = intent.getStringExtra("isUpdate");
                m_random = intent.getStringExtra("random");
                if (Tools.isEmpty(isSTAmode) || (!Tools.isEmpty(isSTAmode) && !Boolean.parseBoolean(isSTAmode))) {//非站点模式或未取到站点升级信息
                    Toast.makeShort(mcontext, getString(R.string.current_device_no_lan));
                    return;
                }

                String boardVersion = intent.getStringExtra("boardVersion");
                String serverVersion = intent.getStringExtra("serverVersion");
                if (!Tools.isEmpty(boardVersion)) {
                    tv_current_version.setText(boardVersion);
                }
                // With no server version the latest label repeats the board version, for example
                // "1.2" in both.
                if (Tools.isEmpty(serverVersion)) {
                    serverVersion = boardVersion;
                }
                tv_latest_version.setText(serverVersion);
            } else if ("com.welteren.gcd10000.SET_DEVICE_UPDATE".equals(action)) {
                if (progressShow) {
                    progressShow = false;
                    pd.dismiss();
                }

                String result = intent.getStringExtra("result");
                // Either toast, both or neither may show, depending on the isSTAmode and isUpdate
                // extras of the failure.
                if ("failed".equals(result)) {
                    String isSTAmode = intent.getStringExtra("isSTAmode");
                    String isUpdate = intent.getStringExtra("isUpdate");
                    if (Tools.isEmpty(isSTAmode) || (!Tools.isEmpty(isSTAmode) && !Boolean.parseBoolean(isSTAmode))) {
                        Toast.makeShort(mcontext, getString(R.string.current_device_no_lan));
                    }
                    if (Tools.isEmpty(isUpdate) || (!Tools.isEmpty(isUpdate) && !Boolean.parseBoolean(isUpdate))) {
                        Toast.makeShort(mcontext, getString(R.string.current_latest_version));
                    }
                } else {
                    ll_upgrade.setVisibility(View.VISIBLE);
                    btn_upgrade.setVisibility(View.GONE);
                    // Setting the flag makes the timer start its progressLoad countdown and then
                    // poll.
                    if (!isProgressCall) {
                        isProgressCall = true;
                        tv_progress_upgrade.setText(getString(R.string.upgrading));
                    }
                }
            } else if ("com.welteren.gcd10000.GET_DEVICE_UPDATE_STATUS".equals(action)) {
                // A missing extra reads as 0. Setting the flag again lets the next tick send one
                // more progress request.
                progressValue = intent.getIntExtra("progress", 0);
                pb_upgrade.setProgress(progressValue);
                tv_upgrade_rate.setText(progressValue + "%");
                isProgressCall = true;
            }
        }
    };

    /**
     * isRegFilter lets onDestroy unregister only after a registration has happened.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        filter.addAction("com.welteren.gcd10000.GET_DEVICE_VERSION");
        filter.addAction("com.welteren.gcd10000.SET_DEVICE_UPDATE");
        filter.addAction("com.welteren.gcd10000.GET_DEVICE_UPDATE_STATUS");
        final int SDK_INT = Build.VERSION.SDK_INT;
        if (SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 the flag keeps other apps out; before it, a signature permission does.
            mcontext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mcontext.registerReceiver(receiver, filter,
                    mcontext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_upgrade) {
            // The upgrade is offered only when isUpdate parses as true; null, empty or any other
            // text shows the up-to-date toast.
            if (Tools.isEmpty(isUpdate) || (!Tools.isEmpty(isUpdate) && !Boolean.parseBoolean(isUpdate))) {
                Toast.makeShort(mcontext, getString(R.string.current_latest_version));
                return;
            }

            if (Tools.isEmpty(m_random)) {
                Toast.makeShort(mcontext, getString(R.string.current_latest_version));
                return;
            }
            // Any button in the dialog dismisses it; only btn_ok shows the loader and starts the
            // upgrade, whose reply comes as SET_DEVICE_UPDATE.
            dialog = Utils.dialogUpgrade(mcontext, getString(R.string.ready_start_upgrade), getString(R.string.device_upgrade_explain), view -> {
                if (view.getId() == R.id.btn_ok) {
                    progressShow = true;
                    pd = Utils.loading(mcontext, getString(R.string.loading));
                    DevicesManage.getInstance().setDeviceUpdate(DID, m_random);
                }
                dialog.dismiss();
            }, getString(R.string.upgrade));
        } else if (id == R.id.ll_upgrade) {
            // Before online success is confirmed, taps on the progress row do nothing.
            if (!isSuccess) return;
            Intent intent = new Intent();
            intent.putExtra("DID", DID);
            // Result code 1 with the DID tells the calling activity which device finished its
            // upgrade.
            getActivity().setResult(1, intent);
            getActivity().finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters at most once, because the flag is cleared first.
        if (isRegFilter) {
            isRegFilter = false;
            mcontext.unregisterReceiver(receiver);
        }

        Timer timer = mTimer;
        mTimer = null;
        if (timer != null) {
            timer.cancel();
        }
        // Drops queued messages, so a pending 102 cannot call finish or touch views after destroy.
        mhandler.removeCallbacksAndMessages(null);
    }
}
