/*
 * Shows pan-tilt-zoom controls for one device channel and sends each command through the
 * DevicesManage singleton, using the DID and channel read from the fragment arguments. Holding an
 * arrow button sends a start command on touch-down and a stop command on release. Zoom, focus and
 * auto are sent on click, as are preset set/goto and cruise start/clear. The cruise-edit dialog
 * only lists preset, dwell-time and speed rows in its own layout. A broadcast receiver, registered
 * in onActivityCreated and unregistered in onDestroy, logs the device replies and shows a toast
 * for preset results, chosen by presetOpt as set at click time.
 */
package com.velleno.vstream.fragment.device;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.ListviewAdapter;
import com.velleno.vstream.entity.PTZInfoVO;
import com.velleno.vstream.utils.Utils;

import java.util.ArrayList;

/**
 * 设备控制
 */
public class DeviceControlFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    private static final String TAG = "DeviceControlFragment";
    /**
     * Device id from the "DID" argument; it stays null when the fragment has no arguments, and
     * every command sends it as is.
     */
    private String DID;
    /**
     * Starts at "0" but is overwritten by the "channel" argument, which Bundle.getString returns
     * as null if that key is missing. setCurrentChannel can change it later.
     */
    private String channel = "0";
    /**
     * Fixed speed value passed with every ptzControl and ptzNormal command.
     */
    private String speed = "5";
    private ImageView iv_ptz_up;
    private ImageView iv_ptz_left;
    private ImageView iv_ptz_auto;
    private ImageView iv_ptz_right;
    private ImageView iv_ptz_down;
    private ImageView iv_zoom_plus;
    private ImageView iv_zoom_reduce;
    private ImageView iv_focus_plus;
    private ImageView iv_focus_reduce;
    private Spinner sp_preset, sp_cruise, sp_track;
    private ImageView iv_preset_modify;
    private ImageView iv_preset_play;
    private ImageView iv_cruise_modify;
    private ImageView iv_cruise_play;
    private ImageView iv_cruise_delete;
    private ImageView iv_track_modify;
    private ImageView iv_track_play;
    private ImageView iv_track_delete;
    private Spinner sp_preset_point;
    private Spinner sp_residence_time;
    private Spinner sp_cruise_speed;
    private LinearLayout ll_all_content;
    private AlertDialog dialogCruise;
    /**
     * Last preset action clicked: 0 none, 1 "set", 2 "goto". The receiver reads it to pick the
     * toast, and it is never reset.
     */
    private int presetOpt = 0;
    /**
     * Shared by all four arrows, so while one arrow is held a touch-down on another sends no start
     * until the first is released.
     */
    private boolean isHoldDown = false;
    int viewId = 0;
    /**
     * Lets onDestroy unregister the receiver only after regFilter has run.
     */
    private boolean isRegFilter = false;
    /**
     * Last cruise command sent ("start" or "clear"), or "" before any. ptzOperate also sends it as
     * the direction for the auto button.
     */
    private String cmd = "";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_device_control,container,false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run first, because initData fills spinners that initView looks up;
        // registering the receiver between them does not depend on either.
        initView();
        regFilter();
        initData();
    }

    protected void initView() {
        iv_ptz_up = getView().findViewById(R.id.iv_ptz_up);
        iv_ptz_left = getView().findViewById(R.id.iv_ptz_left);
        iv_ptz_auto = getView().findViewById(R.id.iv_ptz_auto);
        iv_ptz_right = getView().findViewById(R.id.iv_ptz_right);
        iv_ptz_down = getView().findViewById(R.id.iv_ptz_down);
        iv_zoom_reduce = getView().findViewById(R.id.iv_zoom_reduce);
        iv_zoom_plus = getView().findViewById(R.id.iv_zoom_plus);
        iv_focus_reduce = getView().findViewById(R.id.iv_focus_reduce);
        iv_focus_plus = getView().findViewById(R.id.iv_focus_plus);
        sp_preset = getView().findViewById(R.id.sp_preset);
        sp_cruise = getView().findViewById(R.id.sp_cruise);
        sp_track = getView().findViewById(R.id.sp_track);
        iv_preset_modify = getView().findViewById(R.id.iv_preset_modify);
        iv_preset_play = getView().findViewById(R.id.iv_preset_play);
        iv_cruise_modify = getView().findViewById(R.id.iv_cruise_modify);
        iv_cruise_play = getView().findViewById(R.id.iv_cruise_play);
        iv_cruise_delete = getView().findViewById(R.id.iv_cruise_delete);
        iv_track_modify = getView().findViewById(R.id.iv_track_modify);
        iv_track_play = getView().findViewById(R.id.iv_track_play);
        iv_track_delete = getView().findViewById(R.id.iv_track_delete);
        // The four arrows get click listeners here and touch listeners below. onClick has no
        // branch for arrow ids, so their clicks do nothing.
        loadBtn(iv_ptz_up, iv_ptz_left, iv_ptz_auto, iv_ptz_right, iv_ptz_down, iv_focus_plus, iv_focus_reduce, iv_zoom_plus, iv_zoom_reduce);
        loadTouch(iv_ptz_up, iv_ptz_left, iv_ptz_right, iv_ptz_down);
        loadClickBtn(iv_preset_modify, iv_preset_play, iv_cruise_modify, iv_cruise_play, iv_cruise_delete,
                iv_track_modify, iv_track_play, iv_track_delete);

        // Arguments are read after the listeners are set, but no command can be sent before this
        // method returns.
        Bundle bundle = getArguments();
        if (bundle != null) {
            DID = bundle.getString("DID");
            channel = bundle.getString("channel");
        }
    }

    private void initData(){
        // 预置点
        ArrayList<String> presets = new ArrayList<>();
        // Labels 1 to 256; the preset buttons send the selected label text itself as the point
        // number.
        for (int i = 1; i <= 256; i++) {
            presets.add(String.valueOf(i));
        }
        ArrayAdapter<String> preset_adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, presets);
        preset_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_preset.setAdapter(preset_adapter);
        // 巡航 和 轨迹
        ArrayList<String> crusies_tracks = new ArrayList<>();
        // A single adapter with labels 1 to 16 backs both the cruise and track spinners, so both
        // offer the same choices.
        for (int i = 1; i <= 16; i++) {
            crusies_tracks.add(String.valueOf(i));
        }
        ArrayAdapter<String> cruise_track_adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, crusies_tracks);
        cruise_track_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_cruise.setAdapter(cruise_track_adapter);
        sp_track.setAdapter(cruise_track_adapter);
    }

    private void loadTouch(ImageView... iv) {
        for (ImageView btn : iv) {
            btn.setOnTouchListener(this);
        }
    }

    private void loadClickBtn(ImageView... iv) {
        for (ImageView btn : iv) {
            btn.setOnClickListener(this);
        }
    }

    private void loadBtn(ImageView... iv) {
        for (ImageView btn : iv) {
            btn.setOnClickListener(this);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // DOWN sets isHoldDown and starts the arrow's move; UP or CANCEL clears it and stops the
        // move.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!isHoldDown) {
                    isHoldDown = true;
                    ptzOperate(v.getId(), "start");
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isHoldDown) {
                    isHoldDown = false;
                    ptzOperate(v.getId(), "stop");
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (isHoldDown) {
                    isHoldDown = false;
                    ptzOperate(v.getId(), "stop");
                }
                break;

        }
        // Returning false leaves the event unconsumed, so the view's normal click handling still
        // runs after a press.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Returns early on a click that Utils.isFastDoubleClick reports as too soon after the last
        // one, so no command is sent twice.
        if(Utils.isFastDoubleClick()){
            return;
        }

        if(v.getId() == R.id.iv_preset_modify){
            // Recorded before the command is sent, so the RET_PTZ_PRESET reply shows the "updated"
            // toast.
            presetOpt = 1;
            String point = sp_preset.getSelectedItem().toString();
            // Sends "set" with the selected label, for example "12" when item 12 is chosen.
            DevicesManage.getInstance().ptzPreset(DID, channel, "set", point);
        }else if(v.getId() == R.id.iv_preset_play){
            presetOpt = 2;
            String point = sp_preset.getSelectedItem().toString();
            DevicesManage.getInstance().ptzPreset(DID, channel, "goto", point);
        }else if(v.getId() == R.id.iv_cruise_modify){
            // Only the old reference is dropped here; the earlier dialog is not dismissed before a
            // new one is built.
            if (dialogCruise != null) {
                dialogCruise = null;
            }
            dialogCruise = dialogCruise();
        }else if(v.getId() == R.id.iv_cruise_play){
            cmd = "start";
            // Sends the zero-based position, not the label, so choosing "1" sends "0".
            int indexLine = sp_cruise.getSelectedItemPosition();
            DevicesManage.getInstance().ptzCruise(DID,channel,cmd, String.valueOf(indexLine),null,null,null);
        }else if(v.getId() == R.id.iv_cruise_delete){
            cmd = "clear";
            int indexLine = sp_cruise.getSelectedItemPosition();
            DevicesManage.getInstance().ptzCruise(DID,channel,cmd, String.valueOf(indexLine),null,null,null);
        }else if(v.getId() == R.id.iv_track_modify){
            // 轨迹按键不做处理
        }else if(v.getId() == R.id.iv_track_play){

        }else if(v.getId() == R.id.iv_track_delete){

        }else if(v.getId() == R.id.btn_add){
            // Only appends a row to the dialog's list; no device command is sent.
            addIndex();
        }else if(v.getId() == R.id.btn_clear){
            cmd = "clear";
            // Clears the cruise picked on the main screen's spinner, then empties the rows shown
            // in the dialog.
            int indexLine = sp_cruise.getSelectedItemPosition();
            DevicesManage.getInstance().ptzCruise(DID,channel,cmd, String.valueOf(indexLine),null,null,null);
            clearIndex();
        }else if(v.getId() == R.id.btn_close){
            // The close button exists only inside the dialog, so dialogCruise has been assigned
            // when this runs.
            dialogCruise.dismiss();
            dialogCruise = null;
        }else if(v.getId() == R.id.iv_ptz_auto || v.getId() == R.id.iv_zoom_plus || v.getId() == R.id.iv_zoom_reduce
                || v.getId() == R.id.iv_focus_plus || v.getId() == R.id.iv_focus_reduce){
            // These buttons send one command per click. Auto goes through ptzControl with "start";
            // zoom and focus go through ptzNormal, which ignores the "start" argument.
            ptzOperate(v.getId(), "start");
        }
    }

    @SuppressLint("InflateParams")
    private AlertDialog dialogCruise() {
        // The dialog is shown before setContentView is called, because AlertDialog installs its
        // own content when first shown and would replace a layout set earlier.
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setView(new EditText(getActivity()));
        dialog.show();
        View view2 = LayoutInflater.from(getActivity()).inflate(R.layout.layout_ptz_cruise_dialog, null, false);
        // These fields are replaced each time the dialog is built, and addIndex reads the most
        // recent ones.
        sp_preset_point = view2.findViewById(R.id.sp_preset_point);
        sp_residence_time = view2.findViewById(R.id.sp_residence_time);
        sp_cruise_speed = view2.findViewById(R.id.sp_cruise_speed);
        ll_all_content = view2.findViewById(R.id.ll_all_content);
        ArrayList<String> indexLine = new ArrayList<>();
        // Option lists: 256 preset points, 20 dwell times (shown as seconds in each row) and 10
        // speeds, all labelled from 1.
        for (int i = 1; i <= 256; i++) {
            indexLine.add(String.valueOf(i));
        }
        ListviewAdapter listviewAdapter = new ListviewAdapter(getActivity(), indexLine);
        sp_preset_point.setAdapter(listviewAdapter);
        ArrayList<String> residenceTime = new ArrayList<>();
        for (int i = 1; i <= 20; i++) {
            residenceTime.add(String.valueOf(i));
        }
        ListviewAdapter residenceTimeAdapter = new ListviewAdapter(getActivity(), residenceTime);
        sp_residence_time.setAdapter(residenceTimeAdapter);
        ArrayList<String> cruiseSpeed = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            cruiseSpeed.add(String.valueOf(i));
        }
        ListviewAdapter cruiseSpeedAdapter = new ListviewAdapter(getActivity(), cruiseSpeed);
        sp_cruise_speed.setAdapter(cruiseSpeedAdapter);
        Button btn_add = view2.findViewById(R.id.btn_add);
        // The dialog buttons share the fragment's onClick, which tells them apart by id.
        btn_add.setOnClickListener(this);
        Button btn_clear = view2.findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener(this);
        Button btn_close = view2.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(this);
        dialog.setContentView(view2);
        return dialog;
    }

    private void addIndex() {
        // ll_all_content is set only when the cruise dialog is built, so before that there is
        // nowhere to add a row.
        if (ll_all_content == null) {
            return;
        }
        LinearLayout linear = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                PublicFunction.dip2px(getActivity(), 35));
        linear.setLayoutParams(params);
        linear.setGravity(Gravity.CENTER_VERTICAL);
        linear.setOrientation(LinearLayout.HORIZONTAL);
        // Positions are turned back into labels by adding 1; for example position 4 becomes 5.
        int indexLine = sp_preset_point.getSelectedItemPosition() + 1;
        int time = sp_residence_time.getSelectedItemPosition() + 1;
        int cruiseSpeed = sp_cruise_speed.getSelectedItemPosition() + 1;
        // Builds three equal-weight cells (point, time with " s", speed). Because of the i < 2
        // check, only two 0.3 dp vertical dividers are added, one between each pair of cells.
        for (int i = 0; i < 3; i++) {
            String content = "";
            switch (i) {
                case 0:
                    content = String.valueOf(indexLine);
                    break;
                case 1:
                    content = String.valueOf(time) + " s";
                    break;
                case 2:
                    content = String.valueOf(cruiseSpeed);
                    break;
            }
            TextView text = new TextView(getActivity());
            LinearLayout.LayoutParams ttp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            ttp.weight = 1;
            text.setGravity(Gravity.CENTER);
            text.setLayoutParams(ttp);
            text.setText(content);

            TextView textDiv = new TextView(getActivity());
            LinearLayout.LayoutParams divp = new LinearLayout.LayoutParams(PublicFunction.dip2px(getActivity(), 0.3f),
                    ViewGroup.LayoutParams.MATCH_PARENT);
            textDiv.setBackgroundColor(getResources().getColor(R.color.gray));
            textDiv.setLayoutParams(divp);
            linear.addView(text);
            if (i < 2) {
                linear.addView(textDiv);
            }
        }
        // A 0.4 dp horizontal line is added under each row, so each row adds two children to
        // ll_all_content.
        TextView textDiv2 = new TextView(getActivity());
        LinearLayout.LayoutParams divp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                PublicFunction.dip2px(getActivity(), 0.4f));
        textDiv2.setBackgroundColor(getResources().getColor(R.color.gray));
        textDiv2.setLayoutParams(divp2);

        ll_all_content.addView(linear);
        ll_all_content.addView(textDiv2);
    }

    private void clearIndex() {
        if (ll_all_content == null) {
            return;
        }
        // Removes every row and its divider line; the spinners keep their selections.
        ll_all_content.removeAllViews();
    }

    public void setCurrentChannel(String channel) {
        // Later commands and capability logs use the new channel; DID stays as it was.
        this.channel = channel;
    }

    /**
     * 云台操作
     * @param vId 按键id
     * @param cmd 动作(停止，转动)
     */
    private void ptzOperate(int vId, String cmd) {
        // Maps a button id to a command. cmd is "start" or "stop" for the arrows and auto, and
        // zoom and focus ignore it. An unknown id sends nothing.
        if (vId == R.id.iv_ptz_up) {
            ptzControl(channel, "up", cmd);
        } else if (vId == R.id.iv_ptz_left) {
            ptzControl(channel, "left", cmd);
        } else if (vId == R.id.iv_ptz_auto) {
            // The direction sent here is the cruise field cmd, not a literal, so it is "" until a
            // cruise button has been clicked.
            ptzControl(channel, this.cmd, cmd);
        } else if (vId == R.id.iv_ptz_right) {
            ptzControl(channel, "right", cmd);
        } else if (vId == R.id.iv_ptz_down){
            ptzControl(channel, "down", cmd);
        }else if (vId == R.id.iv_zoom_reduce){
            ptzNormal(channel,"zoomout");
        } else if (vId == R.id.iv_zoom_plus){
            ptzNormal(channel,"zoomin");
        } else if (vId == R.id.iv_focus_reduce){
            ptzNormal(channel,"focus_near");
        } else if (vId == R.id.iv_focus_plus){
            ptzNormal(channel,"focus_far");
        }
    }

    /**
     * 开启轨迹
     * @param indexLine 轨迹id
     */
    private void ptzTrack(String indexLine) {
        // Sends the track index with the current DID and channel and a fixed "0".
        DevicesManage.getInstance().ptzTrack(DID, channel, indexLine, "0");
    }

    /**
     * 云台控制
     * @param channel 通道
     * @param cmd 按键指令
     * @param cmd2 动作
     */
    private void ptzControl(String channel, String cmd, String cmd2){
        // The button command and the start/stop action go on either side of the shared speed and a
        // fixed "0".
        DevicesManage.getInstance().ptzControl(DID, channel, cmd, speed, "0", cmd2);
    }

    private void ptzNormal(String channel, String cmd){
        // Sends a fixed "500" and a null last argument along with the shared speed.
        DevicesManage.getInstance().ptzNormal(DID, channel, cmd, speed, "500", null);
    }

    public void regFilter() {
        // The flag is set before registering, so onDestroy unregisters whenever this method has
        // been entered.
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_PTZ_CAP");
        filter.addAction("com.welteren.gcd10000.RET_PTZ_CRUISE");
        filter.addAction("com.welteren.gcd10000.RET_PTZ_NORMAL");
        filter.addAction("com.welteren.gcd10000.RET_PTZ_PRESET");
        filter.addAction("com.welteren.gcd10000.RET_PTZ_TRACK");
        // Broadcasts from other apps are kept out: from Android 13 by the not-exported flag, and
        // before it, where that flag is ignored, by a signature permission that only this app holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter,
                    getActivity().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed before the fragment goes away so its window does not outlive the
        // host activity.
        if (dialogCruise != null) {
            dialogCruise.dismiss();
            dialogCruise = null;
        }
        if (isRegFilter) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    /**
     * Built when the fragment is constructed, so it already exists when regFilter registers it.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.welteren.gcd10000.RET_PTZ_NORMAL")) {
                String result = intent.getStringExtra("result");
                Log.e(TAG, "RET_PTZ_NORMAL result:" + result);
            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_PTZ_TRACK")) {
                String result = intent.getStringExtra("result");
                Log.e(TAG, "RET_PTZ_TRACK result:" + result);
            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_PTZ_CAP")) {
                String result = intent.getStringExtra("result");
                // Replies other than "ok" are ignored. parseBoolean yields false for a null or
                // non-"true" extra, while parseInt throws on a null or non-numeric count and is
                // caught below.
                if ("ok".equals(result)) {
                    String ptzSupport = intent.getStringExtra("ptzSupport");
                    String homeSupport = intent.getStringExtra("homeSupport");
                    String maxPresetCnt = intent.getStringExtra("maxPresetCnt");
                    String maxTrackCnt = intent.getStringExtra("maxTrackCnt");
                    String maxCruiseCnt = intent.getStringExtra("maxCruiseCnt");

                    try {
                        PTZInfoVO ptzInfoVO = new PTZInfoVO(DID, channel, Boolean.parseBoolean(ptzSupport),
                                Boolean.parseBoolean(homeSupport), Integer.parseInt(maxPresetCnt),
                                Integer.parseInt(maxTrackCnt), Integer.parseInt(maxCruiseCnt));
                        // The capability object is only logged; no control is enabled or limited
                        // by it.
                        Log.e(TAG, "ptzInfoVO:" + ptzInfoVO.toString());
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "RET_PTZ_CAP invalid count: " + e.getMessage());
                    }
                }
            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_PTZ_PRESET")) {
                String result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    // The toast follows the most recent preset click, so a reply arriving after a
                    // later click shows that click's message. No toast is shown while presetOpt is
                    // 0.
                    if (presetOpt == 1) {
                        Toast.makeShort(getActivity(),getString(R.string.ptz_preset_update));
                    } else if (presetOpt == 2) {
                        Toast.makeShort(getActivity(),getString(R.string.ptz_preset_run));
                    }
                }
                // Every preset reply is logged, whatever its result.
                Log.e(TAG, "ptz_preset result:" + result);
            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_PTZ_CRUISE")) {
                String result = intent.getStringExtra("result");
                Log.e(TAG, "RET_PTZ_CRUISE result:" + result);
            }
        }
    };


}
