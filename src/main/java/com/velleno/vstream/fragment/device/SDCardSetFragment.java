/*
 * Shows the name, total size, free space and status of a device's SD card, and lets a user with
 * set rights format it. setUpView registers the receiver, shows a loading dialog, asks
 * DevicesManage for card info and starts a watchdog thread. The info reply fills the text views
 * and stores sdcard_token, which the format confirmation needs before it calls formatSDcard. The
 * receiver, the watchdog and the format path share progressShow: the receiver clears it when it
 * closes the dialog, and the watchdog acts only while it is still true. A successful format reply
 * finishes the hosting activity.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.text.DecimalFormat;

public class SDCardSetFragment extends BaseFragment implements View.OnClickListener {
    private TextView tv_sdcard_name, tv_sdcard_total, tv_sdcard_available, tv_sdcard_status;
    private Button btn_sdcard_submit;
    private String DID;
    /**
     * Set from the info reply; a format is refused while it is empty, so a successful info reply
     * must come first.
     */
    private String sdcard_token;
    private AlertDialog dialog;
    /**
     * Device status codes that the receiver maps to localized text; any other code is shown as
     * received.
     */
    private static final String STATUS_READ_ONLY = "ro";              //SD卡只读状态
    private static final String STATUS_READ_WRITE = "rw";             //SD卡读写状态
    private static final String STATUS_FORMATTING = "formatting";  //SD卡正在格式化
    private Context mcontext;
    private ProgressDialog pd;
    private boolean isRegFilter = false;
    private boolean progressShow = false;
    /**
     * Start time of the watchdog, set on its first loop pass; 0 means it has not started yet.
     */
    private long timelong = 0l;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_sdcard, container, false);
        return view;
    }

    @Override
    protected void initView() {
        mcontext = getActivity();
        tv_page_title.setText(getString(R.string.set_sdcard));
        tv_sdcard_name = (TextView) getView().findViewById(R.id.tv_sdcard_name);
        tv_sdcard_total = (TextView) getView().findViewById(R.id.tv_sdcard_total);
        tv_sdcard_available = (TextView) getView().findViewById(R.id.tv_sdcard_available);
        tv_sdcard_status = (TextView) getView().findViewById(R.id.tv_sdcard_status);
        btn_sdcard_submit = (Button) getView().findViewById(R.id.btn_sdcard_submit);
        btn_sdcard_submit.setOnClickListener(this);
    }

    @Override
    protected void setUpView() {
        regFilter();
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        Bundle bundle = getArguments();
        DID = bundle.getString("DID");
        DevicesManage.getInstance().getSDcardInfo(DID);
        loadFailed();
    }

    /**
     * Polls every 100 ms. Once more than 5 seconds have passed since the first pass, it shows a
     * failure toast and dismisses the dialog if progressShow is still true, then stops either way.
     */
    private void loadFailed() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        long curtime = System.currentTimeMillis();
                        if (timelong == 0) {
                            timelong = curtime;
                        }
                        // Starting at 10000 ms, a pass at 15100 ms gives 5100 > 5000 and ends the
                        // loop.
                        if ((curtime - timelong) > 5 * 1000) {
                            if (progressShow) {
                                Toast.makeShort(mcontext, getString(R.string.sdcard_get_failed));
                                pd.dismiss();
                            }
                            break;
                        }
                        Thread.sleep(100);
                    }
                } catch (Exception e) {

                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        if (Utils.isFastDoubleClick())
            return;// 防止快速点击事件
        switch (v.getId()) {
            case R.id.btn_sdcard_submit:
                if (Utils.isSetAuth(mcontext, FList.getInstance().getDeviceVOById(DID)))
                    return;
                // One listener handles both dialog buttons, and only btn_ok starts a format. A
                // missing token returns before dismiss, so the confirmation stays open.
                dialog = Utils.dialog(getActivity(), getString(R.string.sdcard_format), getString(R.string.sdcard_comfirm_format), false, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Utils.isFastDoubleClick())
                            return;// 防止快速点击事件
                        if (view.getId() == R.id.btn_ok) {
                            if (Tools.isEmpty(sdcard_token)) {
                                Toast.makeLong(mcontext, getString(R.string.sdcard_notget_info));
                                return;
                            }
                            // The loading dialog stays up until a format or formatting-progress
                            // broadcast reaches the receiver.
                            progressShow = true;
                            pd = Utils.loading(mcontext, getString(R.string.loading));
                            DevicesManage.getInstance().formatSDcard(DID);
                        }
                        dialog.dismiss();
                    }
                });
                break;
            default:
                break;
        }
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The first broadcast of any filtered action closes a pending loading dialog.
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            String action = intent.getAction();
            if ("com.welteren.gcd10000.RET_GET_SDCARD_INFO".equals(action)) {
                String result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    sdcard_token = intent.getStringExtra("sdcard_token");
                    String sdcard_name = intent.getStringExtra("sdcard_name");
                    String total = intent.getStringExtra("total");
                    String available = intent.getStringExtra("available");
                    String status = intent.getStringExtra("status");
                    // Without both sizes nothing is shown, although sdcard_token has already been
                    // stored.
                    if (total == null || available == null)
                        return;
                    // An integer division by 1024 gives the number labelled MB, and a further
                    // float division gives GB. Total "31457280" gives 30720, then i = 30.0, shown
                    // as "30.00 GB". Values under 103 after the first step give less than 0.1 and
                    // keep the whole-number " MB" text.
                    total = Integer.parseInt(total) / 1024 + "";
                    float i = Float.valueOf(total) / 1024;
                    available = Integer.parseInt(available) / 1024 + "";
                    float j = Float.valueOf(available) / 1024;
                    DecimalFormat df = new DecimalFormat("0");
                    total = df.format(Float.valueOf(total)) + " MB";
                    available = df.format(Float.valueOf(available)) + " MB";
                    DecimalFormat df2 = new DecimalFormat("0.00");
                    if (i >= 0.1) {
                        total = df2.format(i) + " GB";
                    }
                    if (j >= 0.1) {
                        available = df2.format(j) + " GB";
                    }
                    tv_sdcard_name.setText(sdcard_name);
                    tv_sdcard_total.setText(total);
                    tv_sdcard_available.setText(available);
                    // Maps known status codes to localized text.
                    if (STATUS_READ_WRITE.equals(status)) {
                        status = getString(R.string.sdcard_status_rw);
                    } else if (STATUS_READ_ONLY.equals(status)) {
                        status = getString(R.string.sdcard_status_ro);
                    } else if (STATUS_FORMATTING.equals(status)) {
                        status = getString(R.string.sdcard_status_formatting);
                    }
                    tv_sdcard_status.setText(status);
                } else if ("failed".equalsIgnoreCase(result)) {
                    Toast.makeShort(mcontext, getString(R.string.sdcard_get_failed));
                } else {
                    Utils.errorMessage(mcontext, result);
                }
            } else if ("com.welteren.gcd10000.RET_FORMAT_SDCARD".equals(action)) {
                String result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    Toast.makeShort(mcontext, getString(R.string.sdcard_format_success));
                    getActivity().finish();
                } else {
                    Toast.makeShort(mcontext, getString(R.string.sdcard_format_failed));
                }
            } else if ("com.welteren.gcd10000.RET_GET_SDCARD_FORMATTING_PROCESS".equals(action)) {
                String result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    Toast.makeShort(mcontext, getString(R.string.sdcard_format_success));
                    getActivity().finish();
                } else {
                    Toast.makeShort(mcontext, getString(R.string.sdcard_format_failed));
                }
            }
        }
    };

    public void regFilter() {
        isRegFilter = true;
        IntentFilter intentFilter = new IntentFilter();
        // RET_DEVICECAP is in the filter, but the receiver has no branch for it, so it only
        // dismisses a pending loading dialog. Registration follows the same Android 13 split as
        // the record screen.
        intentFilter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        intentFilter.addAction("com.welteren.gcd10000.RET_GET_SDCARD_INFO");
        intentFilter.addAction("com.welteren.gcd10000.RET_FORMAT_SDCARD");
        intentFilter.addAction("com.welteren.gcd10000.RET_GET_SDCARD_FORMATTING_PROCESS");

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
        // Unregisters only if regFilter ran in setUpView.
        if (isRegFilter) {
            getActivity().unregisterReceiver(receiver);
        }

    }
}
