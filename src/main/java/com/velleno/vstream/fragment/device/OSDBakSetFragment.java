/*
 * Shows and edits a device's on-screen display settings: the name text and its position, whether
 * the name and the time are drawn, and the time position. setUpView registers the broadcast
 * receiver, shows a loading dialog and asks DevicesManage for the current OSD of channel "0". The
 * reply broadcast fills the views and stops the retry timer. The apply button checks the fields
 * and sends them with setOSD, whose reply only reports success or an error. A one-second Timer
 * resends the request once and, if no reply arrives, closes the dialog and finishes the activity;
 * progressShow and pd are shared by the submit path, the receiver and the timer.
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
import android.text.Editable;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class OSDBakSetFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Set when regFilter runs, so onDestroy unregisters only a receiver that was registered.
     */
    private boolean isRegFilter = false;
    /**
     * True while pd is showing; whichever of the receiver or the timeout sees it first clears it
     * and dismisses pd, so each showing is dismissed once.
     */
    private boolean progressShow = false;
    private LinearLayout ll_osd_switch;
    private LinearLayout ll_osd_name;
    private LinearLayout ll_view_name;
    private LinearLayout ll_time_name;
    private LinearLayout ll_location_set;
    private TextView tv_view_name;
    private TextView tv_time_name;
    private TextView tv_osd_name;
    private EditText et_device_name;
    private EditText et_name_x;
    private EditText et_name_y;
    private EditText et_time_x;
    private EditText et_time_y;
    private ProgressDialog pd;
    private Button btn_ods_apply;
    private ImageView iv_view_name;
    private ImageView iv_view_time;
    private ImageView iv_osd_switch;
    private Context mcontext;
    private DeviceVO deviceVO;

    /**
     * The shown code only ever sends "0", with both the get and the set request.
     */
    private String channel = "0";
    private String DID;
    /**
     * Holds "on" or "off": loaded from the reply's "switch" extra, or set when the switch is
     * clicked.
     */
    private String onoff = "off";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_osd, container, false);
    }

    @Override
    protected void initView() {
        //初始化相关的信息设置
        mcontext = getActivity();
        hideRightOperate();

        tv_page_title.setText(getString(R.string.set_osd));

        ll_osd_switch = (LinearLayout) getView().findViewById(R.id.ll_osd_switch);
        ll_osd_name = (LinearLayout) getView().findViewById(R.id.ll_osd_name);
        ll_view_name = (LinearLayout) getView().findViewById(R.id.ll_view_name);
        ll_time_name = (LinearLayout) getView().findViewById(R.id.ll_time_name);
        ll_location_set = (LinearLayout) getView().findViewById(R.id.ll_location_set);

        tv_view_name = (TextView) getView().findViewById(R.id.tv_view_name);
        tv_time_name = (TextView) getView().findViewById(R.id.tv_time_name);
        tv_osd_name = (TextView) getView().findViewById(R.id.tv_osd_name);

        et_device_name = (EditText) getView().findViewById(R.id.et_device_name);
        et_device_name.setOnClickListener(this);
        et_name_x = (EditText) getView().findViewById(R.id.et_name_x);
        et_name_y = (EditText) getView().findViewById(R.id.et_name_y);
        et_time_x = (EditText) getView().findViewById(R.id.et_time_x);
        et_time_y = (EditText) getView().findViewById(R.id.et_time_y);

        btn_ods_apply = (Button) getView().findViewById(R.id.btn_ods_apply);
        iv_view_name = (ImageView) getView().findViewById(R.id.iv_view_name);
        iv_view_time = (ImageView) getView().findViewById(R.id.iv_view_time);
        iv_osd_switch = (ImageView) getView().findViewById(R.id.iv_osd_switch);
        btn_ods_apply.setOnClickListener(this);
        iv_view_name.setOnClickListener(this);
        iv_view_time.setOnClickListener(this);
        iv_osd_switch.setOnClickListener(this);

    }

    @Override
    protected void setUpView() {
        // Registered before the request is sent, so a fast reply is not missed.
        regFilter();
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        DID = getArguments().getString("DID");
        deviceVO = FList.getInstance().getDeviceVOById(DID);
        // The device type picks the layout: a non-IPC device keeps only the switch row, while an
        // IPC device keeps the name, time and position rows and the apply button but loses the
        // switch row.
        if (!"IPC".equals(deviceVO.getDevType())) {
            //不是IPC的就隐藏.
            hideView(ll_osd_name, ll_view_name, ll_time_name, ll_location_set, tv_view_name, tv_time_name, tv_osd_name, btn_ods_apply);
        } else {
            hideView(ll_osd_switch);
        }
        DevicesManage.getInstance().getOSD(DID, channel);
        // Started after the request; its first tick sends the request a second time.
        timeOutLoadOperate();
    }

    /**
     * hideView:隐藏界面view.
     *
     * @param hideViews
     */
    private void hideView(View... hideViews) {
        for (View view : hideViews) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // A second tap that comes too soon after the last is dropped.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.btn_ods_apply) {
            doSubmit();
        } else if (id == R.id.iv_view_name) {
            // Both branches flip the selected state; doSubmit reads selected as "yes", meaning the
            // name is drawn.
            boolean isname = iv_view_name.isSelected();
            if (isname == true) {
                iv_view_name.setSelected(!isname);
            } else {
                iv_view_name.setSelected(!isname);
            }
        } else if (id == R.id.iv_view_time) {
            boolean isTime = iv_view_time.isSelected();
            if (isTime) {
                iv_view_time.setSelected(!isTime);
            } else {
                iv_view_time.setSelected(!isTime);
            }
        } else if (id == R.id.et_device_name) {
            Editable text1 = et_device_name.getText();
            Selection.setSelection(text1, text1.length());
        } else if (id == R.id.iv_osd_switch) {
            // Uses the state before the click: unselected gives "on", selected gives "off". The
            // icon's selection is not changed here, only by the get reply.
            onoff = "off";
            if (!v.isSelected()) onoff = "on";
        }
    }

    private void doSubmit() {
        String name = et_device_name.getText().toString();
        boolean isShowName = iv_view_name.isSelected();
        boolean isShowTime = iv_view_time.isSelected();
        String name_show = isShowName ? "yes" : "no";
        String time_show = isShowTime ? "yes" : "no";
        String name_x = et_name_x.getText().toString();
        String name_y = et_name_y.getText().toString();
        String time_x = et_time_x.getText().toString();
        String time_y = et_time_y.getText().toString();
        // All five text fields must be non-empty; for example, a blank time Y field shows the
        // osd_is_null toast and nothing is sent.
        if (Tools.isEmpty(name) || Tools.isEmpty(name_x) ||
                Tools.isEmpty(name_y) || Tools.isEmpty(time_x) || Tools.isEmpty(time_y)) {
            Toast.makeShort(mcontext, getString(R.string.osd_is_null));
            return;
        }
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        // The two toggles go out as "yes" or "no"; the outcome comes back as RET_SET_OSD.
        DevicesManage.getInstance().setOSD(DID, channel, name_show, name, name_x, name_y, time_show, time_x, time_y);
    }

    /**
     * Created by timeOutLoadOperate and cancelled by the get reply, the timeout itself or
     * onDestroy.
     */
    private Timer timerClose;
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any registered broadcast, RET_DEVICECAP included, closes the loading dialog.
            if (progressShow == true) {
                progressShow = false;
                pd.dismiss();
            }

            if ("com.welteren.gcd10000.RET_GET_OSD".equals(intent.getAction())) {
                // Only the get reply stops the retry timer; the set reply leaves it alone.
                if (timerClose != null) {
                    timerClose.cancel();
                }
                String result = intent.getStringExtra("result");
                // A result other than "ok" is handed to Utils.errorMessage and the views keep
                // their current values.
                if ("ok".equals(result) == false) {
                    Utils.errorMessage(mcontext, result);
                    return;
                }
                onoff = intent.getStringExtra("switch");
                // Anything other than "on", including a missing extra, leaves the switch
                // unselected; the "yes" checks below work the same way.
                boolean isOpen = "on".equals(onoff);
                iv_osd_switch.setSelected(isOpen);

                String osd_name_show = intent.getStringExtra("osd_name_show");
                //设置设备osd名称显示
                boolean isShowName = "yes".equals(osd_name_show);
                iv_view_name.setSelected(isShowName);

                String osd_name_text = intent.getStringExtra("osd_name_text"); //设置OSD显示内容。
                et_device_name.setText(osd_name_text);
                String osd_name_x = intent.getStringExtra("osd_name_x");
                et_name_x.setText(osd_name_x);
                String osd_name_y = intent.getStringExtra("osd_name_y");
                et_name_y.setText(osd_name_y);

                String osd_time_show = intent.getStringExtra("osd_time_show");
                boolean isShowTime = "yes".equals(osd_time_show);
                iv_view_time.setSelected(isShowTime);
                String osd_time_x = intent.getStringExtra("osd_time_x");
                et_time_x.setText(osd_time_x);
                String osd_time_y = intent.getStringExtra("osd_time_y");
                et_time_y.setText(osd_time_y);


            } else if ("com.welteren.gcd10000.RET_SET_OSD".equals(intent.getAction())) {
                String result = intent.getStringExtra("result");
                if ("ok".equals(result) == false) {
                    Utils.errorMessage(mcontext, result);
                    return;
                }
                Toast.makeShort(mcontext, getString(R.string.osd_set_success));
            }
        }
    };

    /**
     * 注册监听
     */
    public void regFilter() {
        isRegFilter = true;
        // RET_DEVICECAP has no branch of its own in the receiver; it only takes part in closing
        // the dialog.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        filter.addAction("com.welteren.gcd10000.RET_GET_OSD");
        filter.addAction("com.welteren.gcd10000.RET_SET_OSD");
        // Broadcasts from other apps are kept out: from Android 13 by the not-exported flag, and
        // before it, where that flag is ignored, by a signature permission that only this app holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mcontext.registerReceiver(this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mcontext.registerReceiver(this.receiver, filter,
                    mcontext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timerClose != null) {
            timerClose.cancel();
        }
        if (isRegFilter == true) {
            // getActivity() is the same object mcontext was set to in initView, so this
            // unregisters from the context the receiver was registered with.
            getActivity().unregisterReceiver(receiver);
        }
    }

    /**
     * Created without a looper argument, it runs on the thread that built the fragment, so the
     * toast is shown there and not from the Timer thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeShort(mcontext, getString(R.string.device_timeout));
        }
    };
    /**
     * Countdown of timer ticks before giving up.
     */
    private int longest = 5;

    protected void timeOutLoadOperate() {
        timerClose = new Timer("time_out_load_operate");
        // Ticks run at 0, 1, 2, 3 and 4 seconds. The first sees 5, resends getOSD and leaves 4;
        // the fifth turns 1 into 0 and gives up, so the timeout fires about 4 seconds after start
        // unless a get reply cancels the timer first.
        timerClose.schedule(new TimerTask() {
            @Override
            public void run() {
                if (longest-- == 5) {//前一次没有回成，再发一次，再等5秒
                    DevicesManage.getInstance().getOSD(DID, channel);
                }

                if (longest == 0) {
                    // Cancelled first so no further tick resends or finishes again.
                    timerClose.cancel();
                    //超时后，关闭秒表，跳回。
                    if (progressShow == true) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    // The timeout toast is posted through mHandler because this code runs on the
                    // Timer thread.
                    mHandler.sendMessage(new Message());
                    // Leaves the screen, since there are no settings to edit without a reply.
                    getActivity().finish();
                }
            }
        }, 0, 1000);
    }
}
