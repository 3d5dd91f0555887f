/*
 * Edits the recording schedule for one device channel through three choices: on or off, all day or
 * on motion, and main or first sub stream. setUpView and onResume ask DevicesManage for the
 * current schedule. The registered receiver maps the reply's strings onto the selected state of
 * the image buttons. Submit turns that state into a week of identical daily schedules and sends
 * it. A successful set reply finishes the activity, and errors go to Utils.errorMessage.
 */
package com.velleno.vstream.fragment.device;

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
import android.widget.ImageView;

import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class Record3DSetFragment extends BaseFragment implements View.OnClickListener {
    private static final String SWITCH_ON = "on";
    private static final String SWITCH_OFF = "off";
    private static final String MAIN_STREAM = "mainstream";
    private static final String FIRST_SUB_STREAM = "firstsubstream";
    private static final String STREAMFORMAT_ALL_DAY = "all_day";
    private static final String STREAMFORMAT_MOTION = "motion";
    private boolean isRegFilter = false;

    private ProgressDialog pd;


    private Context mcontext;
    private ImageView iv_enable, iv_all_day, iv_motion, iv_record_main, iv_record_first;
    private String DID;
    private String currentChannel = "0";
    /**
     * Mirrors iv_enable's selected state. Both are set together on tap and when the schedule is
     * loaded.
     */
    private boolean isOnOff = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_record_3d, container, false);
    }

    @Override
    protected void initView() {
        mcontext = this.getActivity();
        tv_page_title.setText(getString(R.string.set_video));

        // The submit button is sized to 60 by 35 dp, converted to pixels and passed as text.
        String width = String.valueOf(PublicFunction.dip2px(mcontext, 60));
        String height = String.valueOf(PublicFunction.dip2px(mcontext, 35));
        modifyRightImage(0, getString(R.string.submit), width, height);
        showRightOperate();
        right_operate.setOnClickListener(this);
        //  init
        iv_enable = getView().findViewById(R.id.iv_enable);
        iv_all_day = getView().findViewById(R.id.iv_all_day);
        iv_motion = getView().findViewById(R.id.iv_motion);
        iv_record_main = getView().findViewById(R.id.iv_record_main);
        iv_record_first = getView().findViewById(R.id.iv_record_first);
        btnView(iv_enable,iv_all_day, iv_motion, iv_record_main, iv_record_first);
    }

    private void btnView(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    @Override
    protected void setUpView() {
        regFilter();//广播过滤注册
        DID = getArguments().getString("DID");

        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));

        DevicesManage.getInstance().getRecordSchedule(DID, currentChannel);
        // Default choices shown until the schedule reply replaces them. If the reply carries
        // unknown values, these stay.
        iv_all_day.setSelected(true);
        iv_record_first.setSelected(true);
    }

    @Override
    public void onClick(View v) {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.right_operate){
            // After submitSet the id falls through to the image-button checks below. It acts there
            // only if it equals one of their ids.
            right_operate.setSelected(!right_operate.isSelected());
            submitSet();
        }

        if (id == iv_record_main.getId()) {
            streamType(id);
        } else if (id == iv_record_first.getId()) {
            streamType(id);
        } else if (id == iv_enable.getId()) {
            if (isOnOff) {
                isOnOff = false;
                iv_enable.setSelected(false);
            } else {
                isOnOff = true;
                iv_enable.setSelected(true);
            }
        } else if (id == iv_all_day.getId()) {
            streamFormat(id);
        } else if (id == iv_motion.getId()) {
            streamFormat(id);
        }
    }

    private void submitSet() {
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));

        // Main stream is sent only when its button is selected. In every other case the first sub
        // stream is sent.
        String stream = iv_record_main.isSelected() ? MAIN_STREAM : FIRST_SUB_STREAM;
        // Every half hour of each day records the chosen way: 0 off, 3 on motion, 1 all day (timer).
        String type = !iv_enable.isSelected() ? "0" : iv_motion.isSelected() ? "3" : "1";
        // One character per half hour gives 48 per day. For example, enabled with motion selected
        // gives "3" repeated 48 times.
        StringBuffer time = new StringBuffer();
        for (int i = 0; i < 48; i++) {
            time.append(type);
        }
        JSONArray array = new JSONArray();
        // Days "0" to "6" all get the same time string. If building an object throws, the loop
        // stops and the array already built is still sent.
        for (int i = 0; i < 7; i++) {
            try {
                array.put(new JSONObject().accumulate("day", String.valueOf(i)).accumulate("time", time.toString()));
            } catch (Exception e) {
                break;
            }
        }
        DevicesManage.getInstance().setRecordSchedule(DID, currentChannel, stream, array.toString());
    }

    /**
     * Selects the button whose id matches and deselects the other, so exactly one is selected when
     * given either id.
     */
    private void streamType(int id) {
        iv_record_main.setSelected(iv_record_main.getId() == id);
        iv_record_first.setSelected(iv_record_first.getId() == id);
    }

    private void streamFormat(int id) {
        iv_all_day.setSelected(iv_all_day.getId() == id);
        iv_motion.setSelected(iv_motion.getId() == id);
    }


    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }

            String strAction = intent.getAction();
            // Nothing is done for device info beyond the dialog dismissal above.
            if ("com.welteren.gcd10000.RET_DEVICEINFO".equals(strAction)) {

            } else if ("com.welteren.gcd10000.RET_GET_RECORD_SCHEDULE".equals(strAction)) {
                String result = intent.getStringExtra("result");
                if (!"ok".equals(result)) {
                    Utils.errorMessage(mcontext, result);
                    return;
                }
                // The channel in the reply replaces currentChannel, so later submits and onResume
                // reloads use it.
                currentChannel = intent.getStringExtra("channel");
                String streamtype = intent.getStringExtra("streamtype");
                String aSwitch = intent.getStringExtra("switch");
                String streamformat = intent.getStringExtra("streamformat");


                if (MAIN_STREAM.equals(streamtype)) {
                    streamType(R.id.iv_record_main);
                } else if (FIRST_SUB_STREAM.equals(streamtype)) {
                    streamType(R.id.iv_record_first);
                }

                // A switch value that is neither "on" nor "off" leaves the toggle as it was.
                if (SWITCH_ON.equals(aSwitch)) {
                    isOnOff = true;
                    iv_enable.setSelected(isOnOff);
                } else if (SWITCH_OFF.equals(aSwitch)) {
                    isOnOff = false;
                    iv_enable.setSelected(isOnOff);
                }

                if (STREAMFORMAT_ALL_DAY.equals(streamformat)) {
                    streamFormat(R.id.iv_all_day);
                } else if (STREAMFORMAT_MOTION.equals(streamformat)) {
                    streamFormat(R.id.iv_motion);
                }
            } else if ("com.welteren.gcd10000.RET_SET_RECORD_SCHEDULE".equals(strAction)) {
                String result = intent.getStringExtra("result");
                if (!"ok".equals(result)) {
                    Utils.errorMessage(mcontext, result);
                    return;
                }
                Toast.makeShort(mcontext, getString(R.string.record_set_success));
                // Success ends the hosting activity, not just this fragment.
                Record3DSetFragment.this.getActivity().finish();
            }
        }
    };

    private boolean progressShow = false;

    // 注册广播
    public void regFilter() {
        isRegFilter = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        intentFilter.addAction("com.welteren.gcd10000.RET_GET_RECORD_SCHEDULE");
        intentFilter.addAction("com.welteren.gcd10000.RET_SET_RECORD_SCHEDULE");
        // From Android 13 the not-exported flag is used. Before that, the package's
        // signature-style permission string limits who can send to it.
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
        if (isRegFilter) {
            // The receiver was registered on mcontext, which is this same activity, so
            // unregistering through getActivity matches that registration.
            getActivity().unregisterReceiver(receiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // DID is null until setUpView has run, so a resume before then sends no request.
        if (DID != null) {
            DevicesManage.getInstance().getRecordSchedule(DID, currentChannel);
        }
    }
}
