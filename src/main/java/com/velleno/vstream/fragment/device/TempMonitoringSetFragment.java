/*
 * Shows and edits a device's body-temperature monitoring settings: the detection switch, unit,
 * normal range, compensation, on-video overlays and alarm actions. setUpView registers the
 * broadcast receiver and sends four GET requests through DevicesManage.cmd902. Each reply arrives
 * as a GET_SET_CONFIG_BY_HTTP broadcast, is matched by its root element, copied into the string
 * fields, and redrawn by getTempMonitoring. Clicks only change view state until the save icon runs
 * setTempMonitoring, which copies the views back into the same fields and sends four PUT documents
 * on a worker thread. A successful ResponseStatus reply closes the activity, and onDestroy
 * unregisters the receiver.
 */
package com.velleno.vstream.fragment.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.ItemListAdapter;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.ItemVO;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The fragment is both the click listener for every control wired in initView and the item
 * listener for the unit dialog, so one callback switches on the view id and the other on the list
 * position.
 */
public class TempMonitoringSetFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = TempMonitoringSetFragment.class.getSimpleName();
    /**
     * Default normal-range limits written into the two limit fields when the user picks a unit in
     * the dialog; the Celsius pair also fills the first tip line before any device reply arrives.
     */
    private static final String NORMAL_DOWN_C = "35.6";
    private static final String NORMAL_UP_C = "37.2";
    private static final String NORMAL_DOWN_F = "96.1";
    private static final String NORMAL_UP_F = "99.0";

    /**
     * Host activity captured in initView; used for strings, dialogs, toasts, receiver registration
     * and finishing the screen after a successful save.
     */
    private Activity mcontext;

    private TextView tv_temp_unit, tv_tip_normal, tv_tip_compensation;
    private EditText et_temp_normal_down, et_temp_normal_up, et_temp_compens_value;
    private ImageView iv_human_head, iv_temp_enable, iv_osd_display, iv_temp_compensation, iv_voice_alarm, iv_alarm_output, iv_push_notifcation, iv_send_email;
    private Button btn_temp_compens_value;
    private ItemListAdapter itemListAdapter;
    private AlertDialog alertDialog;

    private boolean isRegFilter = false;
    private DeviceVO vo = null;
    private String DID;


    private String channelID;
    /**
     * Unit choices in dialog order: index 0 is Centigrade and index 1 is Fahrenheit. onItemClick
     * depends on this order, and getTempMonitoring matches item names against temperatureType.
     */
    List<ItemVO> unitList = new ArrayList<>();


    /**
     * Mirrors of the detection config kept as the device's text; enable flags hold "true" or
     * "false" and are read with Boolean.parseBoolean, so any other text reads as off.
     */
    private String enable = "false";
    private String temperatureType;
    private String normalTemperatureDownLimit;
    private String normalTemperatureUpLimit;
    private String temperatureReviseEnable = "false";
    private String temperatureReviseValue;

    /**
     * Mirror of the Enable element of the OSD overlay config.
     */
    private String osdEnable = "false";

    /**
     * Alarm-action values are "Enable" or "Disable"; only an exact "Enable" lights the matching
     * icon. disableWhiteListLinkage and alarmOut2 have no control here and are sent back as last
     * received.
     */
    private String voiceAlert;
    private String disableWhiteListLinkage;
    private String pushToPhone;
    private String alarmOut1;
    private String alarmOut2;
    private String sendEmail;

    private String enableFaceTrackFrame = "false";
    private String enableBackEndSuperposition = "false";
    private String subEnableFaceTrackFrame = "false";
    private String subEnableBackEndSuperposition = "false";
    private String secondEnableFaceTrackFrame = "false";
    private String secondEnableBackEndSuperposition = "false";
    private String enableFaceStatistcs = "false";
    /**
     * enableRecognition and openDoorMode come from the FaceBaseConfig reply and are written back
     * unchanged on save, so the only value this screen changes in that document is
     * OverlayHumanBox.
     */
    private String enableRecognition = "false";
    private String openDoorMode;

    /**
     * "1" shows the human-head marker icon as selected and any other value as unselected; saving
     * writes "1" or "2".
     */
    private String overlayHumanBox = "2";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_temp_monitoring, container, false);
    }

    @Override
    protected void initView() {
        mcontext = getActivity();
        // tv_page_title, right_operate and modifyRightImage come from BaseFragment; the right-hand
        // icon becomes the save button and routes to onClick.
        tv_page_title.setText(getString(R.string.set_temp_monitoring));
        modifyRightImage(R.drawable.device_save);
        right_operate.setOnClickListener(this);

        tv_temp_unit = (TextView) getView().findViewById(R.id.tv_temp_unit);
        et_temp_normal_down = (EditText) getView().findViewById(R.id.et_temp_normal_down);
        et_temp_normal_up = (EditText) getView().findViewById(R.id.et_temp_normal_up);
        et_temp_compens_value = (EditText) getView().findViewById(R.id.et_temp_compens_value);
        btn_temp_compens_value = (Button) getView().findViewById(R.id.btn_temp_compens_value);

        tv_tip_normal = (TextView) getView().findViewById(R.id.tv_tip_normal);
        tv_tip_compensation = (TextView) getView().findViewById(R.id.tv_tip_compensation);

        iv_human_head = (ImageView) getView().findViewById(R.id.iv_human_head);
        iv_temp_enable = (ImageView) getView().findViewById(R.id.iv_temp_enable);
        iv_osd_display = (ImageView) getView().findViewById(R.id.iv_osd_display);
        iv_temp_compensation = (ImageView) getView().findViewById(R.id.iv_temp_compensation);

        iv_voice_alarm = (ImageView) getView().findViewById(R.id.iv_voice_alarm);
        iv_alarm_output = (ImageView) getView().findViewById(R.id.iv_alarm_output);
        iv_push_notifcation = (ImageView) getView().findViewById(R.id.iv_push_notifcation);
        iv_send_email = (ImageView) getView().findViewById(R.id.iv_send_email);

        // Every listed view shares the single onClick handler; the two limit EditTexts have no
        // case in the switch, so their clicks fall through it.
        btnView(et_temp_normal_down, et_temp_normal_up, et_temp_compens_value, btn_temp_compens_value, tv_temp_unit, iv_human_head, iv_temp_enable, iv_osd_display, iv_temp_compensation,
                iv_voice_alarm, iv_alarm_output, iv_push_notifcation, iv_send_email);

        // The device id from the fragment arguments addresses every cmd902 request and the
        // Utils.isSetAuth check on save.
        DID = getArguments().getString("DID");
        vo = FList.getInstance().getDeviceVOById(DID);
    }

    /**
     * Registers this fragment as the click listener on each given view.
     */
    private void btnView(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }


    @Override
    protected void setUpView() {
        // The receiver is registered before any request is sent, so no reply to the GETs below can
        // arrive unheard.
        regFilter();
        // Centigrade starts selected, so the stream below finds an item and get() has a value to
        // return.
        unitList.add(new ItemVO("Centigrade", mcontext.getString(R.string.set_temp_unit_c), true));
        unitList.add(new ItemVO("Fahrenheit", mcontext.getString(R.string.set_temp_unit_f), false));

        ItemVO itemVOS = unitList.stream()
                .filter(vo -> vo.getSelected())
                .findFirst()
                .get();
        String unit = itemVOS.getValue();

        tv_temp_unit.setText(unit);
        // Until the device answers, the tips show the Celsius constants and fixed compensation
        // bounds of -2 to +2, each followed by the unit label.
        tv_tip_normal.setText(mcontext.getString(R.string.set_temp_tip_one) + NORMAL_DOWN_C + unit + " ~ " + NORMAL_UP_C + unit);
        tv_tip_compensation.setText(mcontext.getString(R.string.set_temp_tip_two) + "-2" + unit + " ~ +2" + unit);
        // Four reads, one per config document; replies come back through receiverCallback in any
        // order, and each one redraws the whole screen.
        DevicesManage.getInstance().cmd902(DID, "GET /FaceReco/1/BaseConfig ", "");
        DevicesManage.getInstance().cmd902(DID, "GET /FaceTemperatureDetect/1/FaceTemperatureDetectConfig", "");
        DevicesManage.getInstance().cmd902(DID, "GET /FaceTemperatureDetect/1/OverlayFaceTemperatureOnOSD", "");
        DevicesManage.getInstance().cmd902(DID, "GET /FaceTemperatureDetect/1/FaceTemperatureAbnormalAlarmConfig", "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_operate:
                // When Utils.isSetAuth returns true for this device, the save is dropped and
                // nothing is sent.
                if (Utils.isSetAuth(mcontext, FList.getInstance().getDeviceVOById(DID))) {
                    return;
                }
                setTempMonitoring();
                break;
            case R.id.tv_temp_unit://单位
                // A fresh adapter is built for each dialog over the shared unitList, so selection
                // flags set earlier carry over.
                itemListAdapter = new ItemListAdapter(mcontext, unitList);
                alertDialog = Utils.dialog(mcontext, false, itemListAdapter, this);
                break;
            case R.id.iv_human_head://在视频中显示体温监测标识
            case R.id.iv_temp_enable://体温监测
            case R.id.iv_osd_display://始终在视频中显示体温
            case R.id.iv_voice_alarm://语音报警
            case R.id.iv_alarm_output: //触发报警输出
            case R.id.iv_push_notifcation: //推送手机报警
            case R.id.iv_send_email://发送邮件
                // Plain toggles; their selected state is read only when saving.
                v.setSelected(!v.isSelected());
                break;
            case R.id.iv_temp_compensation://体温补偿
                // The compensation value can be typed only while compensation is on.
                boolean newSelected = !v.isSelected();
                v.setSelected(newSelected);
                et_temp_compens_value.setEnabled(newSelected);
                break;
            case R.id.btn_temp_compens_value: //补偿值正负切换
                // Button selected means "+" and unselected means "-". The text follows the new
                // state: a button that was unselected becomes selected and shows "+".
                boolean bSelected = btn_temp_compens_value.isSelected();
                btn_temp_compens_value.setSelected(!bSelected);
                if (!bSelected) {
                    btn_temp_compens_value.setText("+");
                } else {
                    btn_temp_compens_value.setText("-");
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Exactly one unit stays selected: all flags are cleared, then the tapped item's is set.
        for (ItemVO vo : unitList) {
            vo.setSelected(false);
        }
        ItemVO itemVO = unitList.get(position);
        itemVO.setSelected(true);
        itemListAdapter.updateListData(unitList);
        // The item name, "Centigrade" or "Fahrenheit", is what goes into the TemperatureType
        // element on save.
        temperatureType = itemVO.getName();
        tv_temp_unit.setText(itemVO.getValue());
        // Position 1 is Fahrenheit by unitList order. Switching unit resets both limits to that
        // unit's defaults rather than converting typed values: choosing Fahrenheit sets 96.1 and
        // 99.0, and the compensation tip bounds become -3.5 and +3.6.
        if (position == 1) {
            et_temp_normal_down.setText(NORMAL_DOWN_F);
            et_temp_normal_up.setText(NORMAL_UP_F);
            tv_tip_normal.setText(mcontext.getString(R.string.set_temp_tip_one) + NORMAL_DOWN_F + itemVO.getValue() + " ~ " + NORMAL_UP_F + itemVO.getValue());
            tv_tip_compensation.setText(mcontext.getString(R.string.set_temp_tip_two) + "-3.5" + itemVO.getValue() + " ~ +3.6" + itemVO.getValue());
        } else {
            et_temp_normal_down.setText(NORMAL_DOWN_C);
            et_temp_normal_up.setText(NORMAL_UP_C);
            tv_tip_normal.setText(mcontext.getString(R.string.set_temp_tip_one) + NORMAL_DOWN_C + itemVO.getValue() + " ~ " + NORMAL_UP_C + itemVO.getValue());
            tv_tip_compensation.setText(mcontext.getString(R.string.set_temp_tip_two) + "-2" + itemVO.getValue() + " ~ +2" + itemVO.getValue());
        }
        // The unit dialog opened from tv_temp_unit is closed once the choice is applied.
        alertDialog.dismiss();
    }

    /**
     * Redraws every control from the mirrored fields. Each reply handler calls it, so fields whose
     * reply has not arrived yet are shown from their initial values.
     */
    private void getTempMonitoring() {
        iv_human_head.setSelected("1".equals(overlayHumanBox)?true:false);
        iv_temp_enable.setSelected(Boolean.parseBoolean(enable));
        iv_osd_display.setSelected(Boolean.parseBoolean(osdEnable));
        iv_temp_compensation.setSelected(Boolean.parseBoolean(temperatureReviseEnable));

        et_temp_normal_down.setText(normalTemperatureDownLimit);
        et_temp_normal_up.setText(normalTemperatureUpLimit);
        // Sign and magnitude are split: a negative nonzero value sets the button to "-", and the
        // field shows the digits without the minus. E.g. "-1.5" gives "-" and "1.5"; "-0" has
        // absolute value 0, so it gives "+" and "0"; null gives "+" and an empty field.
        if (temperatureReviseValue != null && temperatureReviseValue.contains("-") && Math.abs(Float.parseFloat(temperatureReviseValue)) > 0) {
            btn_temp_compens_value.setSelected(false);
            btn_temp_compens_value.setText("-");
        } else {
            btn_temp_compens_value.setSelected(true);
            btn_temp_compens_value.setText("+");
        }
        et_temp_compens_value.setText(temperatureReviseValue != null ? temperatureReviseValue.replaceAll("-", "") : "");
        // The compensation field is editable exactly when compensation is on, matching the toggle
        // in onClick.
        if (Boolean.parseBoolean(temperatureReviseEnable)){
            et_temp_compens_value.setEnabled(true);
        }else {
            et_temp_compens_value.setEnabled(false);
        }
        // Fallback label if temperatureType matches no item, such as before the detection config
        // arrives.
        String unit = mcontext.getString(R.string.set_temp_unit_c);
        String tipTwo = "-2";
        String tipTwoAlise = "+2";
        // Compensation bounds for the tip: -2 to +2 for Celsius, -3.5 to +3.6 for Fahrenheit,
        // matching onItemClick.
        if ("Fahrenheit".equals(temperatureType)) {
            tipTwo = "-3.5";
            tipTwoAlise = "+3.6";
        }
        // Syncs the dialog's selection flags with the device unit, so the next dialog opens with
        // that unit checked.
        for (ItemVO vo : unitList) {
            if (vo.getName().equals(temperatureType)) {
                vo.setSelected(true);
                unit = vo.getValue();
            }else {
                vo.setSelected(false);
            }
        }
        tv_temp_unit.setText(unit);

        iv_voice_alarm.setSelected("Enable".equals(voiceAlert) ? true : false);
        iv_push_notifcation.setSelected("Enable".equals(pushToPhone) ? true : false);
        iv_alarm_output.setSelected("Enable".equals(alarmOut1) ? true : false);
        iv_send_email.setSelected("Enable".equals(sendEmail) ? true : false);

        // Unlike setUpView and onItemClick, the range tip here shows the device's limits, not the
        // constants.
        tv_tip_normal.setText(mcontext.getString(R.string.set_temp_tip_one) + normalTemperatureDownLimit + unit + " ~ " + normalTemperatureUpLimit + unit);
        tv_tip_compensation.setText(mcontext.getString(R.string.set_temp_tip_two) + tipTwo + unit + " ~ " + tipTwoAlise + unit);
    }

    /**
     * Copies view state into the mirrored fields on the UI thread, then builds and sends the XML
     * on a worker thread that reads those fields.
     */
    private void setTempMonitoring() {

        // The human-head icon maps to "1" when selected, else "2".
        overlayHumanBox = iv_human_head.isSelected()?"1":"2";

        enable = String.valueOf(iv_temp_enable.isSelected());
        osdEnable = String.valueOf(iv_osd_display.isSelected());
        normalTemperatureDownLimit = et_temp_normal_down.getText().toString();
        normalTemperatureUpLimit = et_temp_normal_up.getText().toString();
        temperatureReviseEnable = String.valueOf(iv_temp_compensation.isSelected());

        voiceAlert = iv_voice_alarm.isSelected()?"Enable":"Disable";
        pushToPhone = iv_push_notifcation.isSelected()?"Enable":"Disable";
        alarmOut1 = iv_alarm_output.isSelected()?"Enable":"Disable";
        sendEmail = iv_send_email.isSelected()?"Enable":"Disable";

        // Only the "-" state prefixes a minus. E.g. "0.5" with "-" becomes "-0.5"; "0" stays "0"
        // because it parses to zero; text that is not a number is logged and sent as typed.
        boolean selected = btn_temp_compens_value.isSelected();
        temperatureReviseValue = et_temp_compens_value.getText().toString();
        if (!selected) {
            try {
                if (Float.parseFloat(temperatureReviseValue) != 0) {
                    temperatureReviseValue = "-" + temperatureReviseValue;
                }
            } catch (NumberFormatException e) {
                Log.w(TAG, "compensation value is not a number: " + temperatureReviseValue);
            }
        }

        // The requests run off the UI thread; any exception is only logged, and success or failure
        // shows up later as a ResponseStatus broadcast.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Element names and order match what the type 1 branch of receiverCallback
                    // reads, except ChannelID, which is not sent.
                    StringBuffer xml = new StringBuffer();
                    xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                    xml.append("<FaceTemperatureDetectConfig Version=\"1.0\">");

                    xml.append("<Enable>");
                    xml.append(enable);
                    xml.append("</Enable>");

                    xml.append("<TemperatureType>");
                    xml.append(temperatureType);
                    xml.append("</TemperatureType>");

                    xml.append("<NormalTemperatureDownLimit>");
                    xml.append(normalTemperatureDownLimit);
                    xml.append("</NormalTemperatureDownLimit>");

                    xml.append("<NormalTemperatureUpLimit>");
                    xml.append(normalTemperatureUpLimit);
                    xml.append("</NormalTemperatureUpLimit>");

                    xml.append("<TemperatureReviseEnable>");
                    xml.append(temperatureReviseEnable);
                    xml.append("</TemperatureReviseEnable>");

                    xml.append("<TemperatureReviseValue>");
                    xml.append(temperatureReviseValue);
                    xml.append("</TemperatureReviseValue>");

                    xml.append("</FaceTemperatureDetectConfig>");


                    StringBuffer osdXML = new StringBuffer();
                    osdXML.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                    osdXML.append("<OverlayTemperatureOnOSDConfig Version=\"1.0\">");
                    osdXML.append("<Enable>");
                    osdXML.append(osdEnable);
                    osdXML.append("</Enable>");
                    osdXML.append("</OverlayTemperatureOnOSDConfig>");


                    // Carries the four user toggles plus disableWhiteListLinkage and alarmOut2 as
                    // read from the device.
                    StringBuffer abnormalXML = new StringBuffer();
                    abnormalXML.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                    abnormalXML.append("<FaceTemperatureAbnormalAlarmConfig Version=\"1.0\">");
                    abnormalXML.append("<VoiceAlert>");
                    abnormalXML.append(voiceAlert);
                    abnormalXML.append("</VoiceAlert>");
                    abnormalXML.append("<DisableWhiteListLinkage>");
                    abnormalXML.append(disableWhiteListLinkage);
                    abnormalXML.append("</DisableWhiteListLinkage>");
                    abnormalXML.append("<PushToPhone>");
                    abnormalXML.append(pushToPhone);
                    abnormalXML.append("</PushToPhone>");
                    abnormalXML.append("<AlarmOut1>");
                    abnormalXML.append(alarmOut1);
                    abnormalXML.append("</AlarmOut1>");
                    abnormalXML.append("<AlarmOut2>");
                    abnormalXML.append(alarmOut2);
                    abnormalXML.append("</AlarmOut2>");
                    abnormalXML.append("<Email>");
                    abnormalXML.append(sendEmail);
                    abnormalXML.append("</Email>");
                    abnormalXML.append("</FaceTemperatureAbnormalAlarmConfig>");


                    // Unlike the other three documents, this root element carries no Version
                    // attribute.
                    StringBuffer faceXML = new StringBuffer();
                    faceXML.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                    faceXML.append("<FaceBaseConfig>");
                    faceXML.append("<EnableRecognition>");
                    faceXML.append(enableRecognition);
                    faceXML.append("</EnableRecognition>");
                    faceXML.append("<OpenDoorMode>");
                    faceXML.append(openDoorMode);
                    faceXML.append("</OpenDoorMode>");
                    faceXML.append("<OverlayHumanBox>");
                    faceXML.append(overlayHumanBox);
                    faceXML.append("</OverlayHumanBox>");
                    faceXML.append("</FaceBaseConfig>");

                    Log.i(TAG, "param xml=" + xml.toString());
                    // Each PUT request line is followed by a blank line (CRLF CRLF) and then the
                    // XML body, in HTTP message form; the four documents go out in this fixed
                    // order.
                    DevicesManage.getInstance().cmd902(DID, "PUT /FaceTemperatureDetect/1/FaceTemperatureDetectConfig \r\n\r\n" + xml.toString(), "");
                    Log.i(TAG, "param osdXML=" + osdXML.toString());
                    DevicesManage.getInstance().cmd902(DID, "PUT /FaceTemperatureDetect/1/OverlayFaceTemperatureOnOSD \r\n\r\n" + osdXML.toString(), "");
                    Log.i(TAG, "param abnormalXML=" + abnormalXML.toString());
                    DevicesManage.getInstance().cmd902(DID, "PUT /FaceTemperatureDetect/1/FaceTemperatureAbnormalAlarmConfig \r\n\r\n" + abnormalXML.toString(), "");
                    Log.i(TAG, "param faceXML=" + faceXML.toString());
                    DevicesManage.getInstance().cmd902(DID, "PUT /FaceReco/1/BaseConfig \r\n\r\n" + faceXML.toString(), "");
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }).start();
    }


    /**
     * Listens on the host activity for the two device broadcast actions; the flag lets onDestroy
     * unregister only what was registered.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        mFilter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        // Broadcasts from other apps are kept out: from Android 13 by the not-exported flag, and
        // before it, where that flag is ignored, by a signature permission that only this app holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mcontext.registerReceiver(receiverCallback, mFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mcontext.registerReceiver(receiverCallback, mFilter,
                    mcontext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    BroadcastReceiver receiverCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welteren.gcd10000.RET_DEVICEINFO".equals(action)) {
            } else if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(action)) {
                // A result other than "ok" ends handling with a log entry.
                String result = intent.getStringExtra("result");
                String http = intent.getStringExtra("http");
                if (!result.equals("ok")) {
                    Log.e(TAG, "get audio set failed,http=" + http);
                    return;
                }
                Log.e(TAG, "http=" + http);
                // The reply kind is chosen by the first root tag found in the order below. The tag
                // must be followed by a space or '>', so a longer tag name that starts with the
                // same text does not match. The substring drops any header text before the tag.
                String xml = "";
                int type = 0;
                if (http.contains("<FaceTemperatureDetectConfig ") || http.contains("<FaceTemperatureDetectConfig>")) {
                    xml = http.substring(http.indexOf("<FaceTemperatureDetectConfig"), http.length());
                    type = 1;

                } else if (http.contains("<ResponseStatus ") || http.contains("<ResponseStatus>")) {
                    xml = http.substring(http.indexOf("<ResponseStatus"), http.length());
                    type = 2;

                } else if (http.contains("<OverlayTemperatureOnOSDConfig ") || http.contains("<OverlayTemperatureOnOSDConfig>")) {
                    xml = http.substring(http.indexOf("<OverlayTemperatureOnOSDConfig"), http.length());
                    type = 3;

                } else if (http.contains("<FaceTemperatureAbnormalAlarmConfig ") || http.contains("<FaceTemperatureAbnormalAlarmConfig>")) {
                    xml = http.substring(http.indexOf("<FaceTemperatureAbnormalAlarmConfig"), http.length());
                    type = 4;
                } else if (http.contains("<FaceBaseConfig ") || http.contains("<FaceBaseConfig>")) {
                    xml = http.substring(http.indexOf("<FaceBaseConfig"), http.length());
                    type = 5;
                }

                // Replies carrying none of these roots are ignored.
                if (type == 0) {
                    return;
                }
                // Each branch scans the returned nodes by name; an element that is absent leaves
                // its field unchanged.
                NodeList nodeList = Utils.getNodeList(xml);
                if (nodeList == null) {
                    return;
                }

                // Detection config: stores the switch, unit, limits and compensation, then
                // redraws.
                if (type == 1) {//体温检测-AI测温
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        if (node.getNodeName().equals("ChannelID")) {
                            channelID = node.getTextContent();
                        } else if (node.getNodeName().equals("Enable")) {
                            enable = node.getTextContent();
                        } else if (node.getNodeName().equals("TemperatureType")) {
                            temperatureType = node.getTextContent();
                        } else if (node.getNodeName().equals("NormalTemperatureDownLimit")) {
                            normalTemperatureDownLimit = node.getTextContent();
                        } else if (node.getNodeName().equals("NormalTemperatureUpLimit")) {
                            normalTemperatureUpLimit = node.getTextContent();
                        } else if (node.getNodeName().equals("TemperatureReviseEnable")) {
                            temperatureReviseEnable = node.getTextContent();
                        } else if (node.getNodeName().equals("TemperatureReviseValue")) {
                            temperatureReviseValue = node.getTextContent();
                        }
                    }
                    getTempMonitoring();
                } else if (type == 2) {//保存配置的返回值
                    // The status stays "-1" when no statusCode element is present. Any value but 0
                    // counts as a failure; 0 counts as success and closes the screen. So
                    // the first successful ResponseStatus finishes the activity, even though up to
                    // four PUT replies may follow.
                    String statusCode = "-1";
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        if (node.getNodeName().equals("statusCode")) {
                            // The first child's value is the element's text.
                            statusCode = node.getFirstChild().getNodeValue();
                        }
                    }
                    if (!"0".equals(statusCode)) {
                        Toast.makeShort(mcontext, getString(R.string.setting_save_failed));
                    } else {
                        Toast.makeShort(mcontext, getString(R.string.save_success));
                        mcontext.finish();
                    }
                } else if (type == 3) {//体温-显示配置
                    // OSD config: only Enable is used here, stored as osdEnable.
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        if (node.getNodeName().equals("ChannelID")) {
                            channelID = node.getTextContent();
                        } else if (node.getNodeName().equals("Enable")) {
                            osdEnable = node.getTextContent();
                        }
                    }
                    getTempMonitoring();
                } else if (type == 4) {//体温-预警配置
                    // Alarm config: all six action values are kept, including the two without
                    // controls, so a later save sends them back.
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        if (node.getNodeName().equals("ChannelID")) {
                            channelID = node.getTextContent();
                        } else if (node.getNodeName().equals("VoiceAlert")) {
                            voiceAlert = node.getTextContent();
                        } else if (node.getNodeName().equals("DisableWhiteListLinkage")) {
                            disableWhiteListLinkage = node.getTextContent();
                        } else if (node.getNodeName().equals("PushToPhone")) {
                            pushToPhone = node.getTextContent();
                        } else if (node.getNodeName().equals("AlarmOut1")) {
                            alarmOut1 = node.getTextContent();
                        } else if (node.getNodeName().equals("AlarmOut2")) {
                            alarmOut2 = node.getTextContent();
                        } else if (node.getNodeName().equals("Email")) {
                            sendEmail = node.getTextContent();
                        }
                    }
                    getTempMonitoring();
                } else if (type == 5) {//人证基本参数
                    // Face base config: OverlayHumanBox drives the head-marker icon; the other two
                    // values are kept for the next save.
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        if (node.getNodeName().equals("EnableRecognition")) {
                            enableRecognition = node.getTextContent();
                        } else if (node.getNodeName().equals("OpenDoorMode")) {
                            openDoorMode = node.getTextContent();
                        } else if (node.getNodeName().equals("OverlayHumanBox")) {
                            overlayHumanBox = node.getTextContent();
                        }
                    }
                    getTempMonitoring();
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guarded by the flag, so nothing is unregistered when regFilter never ran; clearing it
        // makes a repeat call do nothing.
        if (isRegFilter) {
            isRegFilter = false;
            getActivity().unregisterReceiver(receiverCallback);
        }
    }

}
