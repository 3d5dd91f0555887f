/*
 * Shows and edits a camera's face-mask alarm settings for the device whose id comes in the "DID"
 * argument: which mask condition raises an alarm, plus three linkage switches (voice alert, alarm
 * output 1, email). setUpView registers the broadcast receiver, then sends GET requests for the
 * AlarmConfig and AlarmLinkage resources through DevicesManage.cmd902. The receiver parses XML
 * from the broadcast into the string fields alarmConfig, voiceAlert, alarmOut1 and sendEmail, and
 * getMaskDetect copies them onto the list and icons. Saving reads the icons back into those fields
 * and sends two PUT requests with XML bodies; a ResponseStatus reply with statusCode 0 closes the
 * page.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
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

public class MaskDetectSetFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "MaskDetectSetFragment";
    private Activity mcontext;
    private TextView tv_mask_detect;
    private ImageView iv_voice_alarm;
    private ImageView iv_alarm_output;
    private ImageView iv_send_email;
    private boolean isRegFilter = false;
    private String DID;
    private DeviceVO vo = null;
    /**
     * Holds the three alarm choices in a fixed order, so a tapped list position maps straight to
     * an entry. Only "NoAlarm" starts selected, and its name is the value sent to the device.
     */
    List<ItemVO> detectList = new ArrayList<>();
    private AlertDialog alertDialog;
    private ItemListAdapter itemListAdapter;

    /**
     * Device values kept as text: alarmConfig holds an ItemVO name, and the other three hold
     * "true" or "false". They are written by the receiver and by setMaskDetect, and read by
     * getMaskDetect.
     */
    private String alarmConfig = "";
    private String voiceAlert = "false";
    private String alarmOut1 = "false";
    private String sendEmail = "false";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_mask_detect, container, false);
    }


    @Override
    protected void initView() {
        mcontext = getActivity();
        tv_page_title.setText(getString(R.string.set_mask_detect));
        modifyRightImage(R.drawable.device_save);
        right_operate.setOnClickListener(this);

        tv_mask_detect = getView().findViewById(R.id.tv_mask_detect);
        iv_voice_alarm = getView().findViewById(R.id.iv_voice_alarm);
        iv_alarm_output = getView().findViewById(R.id.iv_alarm_output);
        iv_send_email = getView().findViewById(R.id.iv_send_email);

        btnView(tv_mask_detect, iv_voice_alarm, iv_alarm_output, iv_send_email);

        // The same DID is used for every request and for the permission check on save.
        DID = getArguments().getString("DID");
        vo = FList.getInstance().getDeviceVOById(DID);
    }


    private void btnView(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    @Override
    protected void setUpView() {
        // The receiver is registered before the GET requests go out, so replies that arrive at
        // once are not lost.
        regFilter();

        detectList.add(new ItemVO("NoAlarm", mcontext.getString(R.string.set_mask_disable), true));
        detectList.add(new ItemVO("HasMaskAlarm", mcontext.getString(R.string.set_mask_has_alarm), false));
        detectList.add(new ItemVO("NoMaskAlarm", mcontext.getString(R.string.set_mask_no_alarm), false));

        DevicesManage.getInstance().cmd902(DID, "GET /FaceMaskDetect/AlarmConfig", "");
        DevicesManage.getInstance().cmd902(DID, "GET /FaceMaskDetect/AlarmLinkage", "");
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.right_operate) {//保存
            // When isSetAuth returns true, nothing is sent; the device is looked up again here
            // rather than taken from vo.
            if (Utils.isSetAuth(mcontext, FList.getInstance().getDeviceVOById(this.DID))) {
                return;
            }
            setMaskDetect();
        } else if (id == R.id.tv_mask_detect) {
            // A new adapter wraps the shared detectList each time the dialog opens. The fragment
            // is passed as the item-click listener, so a tap reaches onItemClick, which needs both
            // alertDialog and itemListAdapter to be set here.
            itemListAdapter = new ItemListAdapter(mcontext, detectList);
            alertDialog = Utils.dialog(mcontext, false, itemListAdapter, MaskDetectSetFragment.this);
        } else if (id == R.id.iv_voice_alarm) {
            // The toggles change only the icon state; nothing is sent until save, which reads
            // isSelected() back.
            iv_voice_alarm.setSelected(!iv_voice_alarm.isSelected());
        } else if (id == R.id.iv_alarm_output) {
            iv_alarm_output.setSelected(!iv_alarm_output.isSelected());
        } else if (id == R.id.iv_send_email) {
            iv_send_email.setSelected(!iv_send_email.isSelected());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        for (ItemVO vo : detectList) {
            vo.setSelected(false);
        }
        ItemVO vo = detectList.get(position);
        vo.setSelected(true);
        itemListAdapter.updateListData(detectList);
        alarmConfig = vo.getName();
        tv_mask_detect.setText(vo.getValue());
        alertDialog.dismiss();
    }

    /**
     * Marks only the list entry whose name equals alarmConfig and shows its label. If no name
     * matches, for example while alarmConfig is still "", every entry is cleared and the label is
     * left as it was. Boolean.parseBoolean is true only for "true" in any letter case, so any
     * other device text, such as "1", turns a switch off.
     */
    private void getMaskDetect() {
        detectList.forEach(vo -> {
            if (alarmConfig.equals(vo.getName())) {
                vo.setSelected(true);
                tv_mask_detect.setText(vo.getValue());
            } else {
                vo.setSelected(false);
            }
        });

        iv_voice_alarm.setSelected(Boolean.parseBoolean(voiceAlert));
        iv_alarm_output.setSelected(Boolean.parseBoolean(alarmOut1));
        iv_send_email.setSelected(Boolean.parseBoolean(sendEmail));
    }

    /**
     * AlarmConfig
     * FaceDetectMaskAlarm.AlarmConfig text
     * <p>
     * AlarmLinkage
     * FaceMaskAlarmLinkage.VoiceAlert text
     * FaceMaskAlarmLinkage.AlarmOut1 text
     * FaceMaskAlarmLinkage.EmailAlert text
     */
    private void setMaskDetect() {
        // The icon states are written back into the fields first, so the linkage body below
        // carries exactly what the user sees.
        voiceAlert = String.valueOf(iv_voice_alarm.isSelected());
        alarmOut1 = String.valueOf(iv_alarm_output.isSelected());
        sendEmail = String.valueOf(iv_send_email.isSelected());

        StringBuffer sb = new StringBuffer();
        // If no reply or choice has set alarmConfig, this sends an empty AlarmConfig element.
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
                .append("<FaceDetectMaskAlarm Version=\"1.0\">\n")
                .append("<AlarmConfig>")
                .append(alarmConfig)
                .append("</AlarmConfig>\n")
                .append("</FaceDetectMaskAlarm>");
        Log.e(TAG, "param xml=" + sb.toString());
        // The request text is the method and path, then the "\r \n \r \n" separator, then the XML
        // body.
        DevicesManage.getInstance().cmd902(DID, "PUT /FaceMaskDetect/AlarmConfig \r \n \r \n" + sb.toString(), "");

        StringBuffer sb2 = new StringBuffer();
        sb2.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
                .append("<FaceMaskAlarmLinkage Version=\"1.0\">\n")
                .append("<VoiceAlert>")
                .append(voiceAlert)
                .append("</VoiceAlert>\n")
                .append("<AlarmOut1>")
                .append(alarmOut1)
                .append("</AlarmOut1>\n")
                .append("<EmailAlert>")
                .append(sendEmail)
                .append("</EmailAlert>\n")
                .append("</FaceMaskAlarmLinkage>");
        Log.e(TAG, "param xml=" + sb2.toString());
        DevicesManage.getInstance().cmd902(DID, "PUT /FaceMaskDetect/AlarmLinkage \r \n \r \n" + sb2.toString(), "");
    }

    //作为Spiner的Adapter
    class MySpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
        private Context context;
        private List<ItemVO> list;

        public MySpinnerAdapter(Context context, List<ItemVO> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public ItemVO getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.spinner_item, null);
            ItemVO vo = getItem(position);

            TextView textview = (TextView) view.findViewById(R.id.itemText);
            textview.setText(vo.getValue());
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.spinner_item, null);
            ItemVO vo = getItem(position);
            TextView textview = (TextView) view.findViewById(R.id.itemText);
            textview.setText(vo.getValue());
            return view;
        }
    }

    /**
     * Handles every reply with the GET_SET_CONFIG_BY_HTTP action and tells the replies apart by
     * the root element found in the "http" extra.
     */
    BroadcastReceiver receiverCallback = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(intent.getAction())) {
                String result = intent.getStringExtra("result");
                String http = intent.getStringExtra("http");
                if (result.equals("ok")) {
                    Log.e(TAG, "http=" + http);
                    String xml = "";
                    int type = 0;
                    // Both "<Name " and "<Name>" are checked, so the tag matches with or without
                    // attributes. The substring starts at the tag and drops any text before it.
                    // FaceDetectMaskAlarm is tested first, then ResponseStatus, then
                    // FaceMaskAlarmLinkage.
                    if (http.contains("<FaceDetectMaskAlarm ") || http.contains("<FaceDetectMaskAlarm>")) {
                        xml = http.substring(http.indexOf("<FaceDetectMaskAlarm"), http.length());
                        type = 1;
                    } else if (http.contains("<ResponseStatus ") || http.contains("<ResponseStatus>")) {
                        xml = http.substring(http.indexOf("<ResponseStatus"), http.length());
                        type = 2;
                    } else if (http.contains("<FaceMaskAlarmLinkage ") || http.contains("<FaceMaskAlarmLinkage>")) {
                        xml = http.substring(http.indexOf("<FaceMaskAlarmLinkage"), http.length());
                        type = 3;
                    }

                    // A reply without a known root, or XML that getNodeList cannot turn into
                    // nodes, is ignored without a message.
                    if (type == 0) return;
                    NodeList nodes = Utils.getNodeList(xml);
                    if (nodes == null) return;

                    if (type == 1) {
                        for (int i = 0; i < nodes.getLength(); i++) {
                            Node node = nodes.item(i);
                            // If AlarmConfig appears more than once, the last one wins.
                            if (node.getNodeName().equals("AlarmConfig")) {
                                alarmConfig = node.getTextContent();
                            }
                        }
                        getMaskDetect();
                    } else if (type == 2) {
                        // "-1" means no statusCode was found. Only a statusCode of 0 counts as a
                        // successful save.
                        String statusCode = "-1";
                        for (int i = 0; i < nodes.getLength(); i++) {
                            Node node = nodes.item(i);
                            if (node.getNodeName().equals("statusCode")) {
                                // The text of the first child of the statusCode element is used as
                                // the code.
                                statusCode = node.getFirstChild().getNodeValue();
                            }
                        }
                        if (!"0".equals(statusCode)) {
                            Toast.makeShort(mcontext, getString(R.string.setting_save_failed));
                        } else {
                            Toast.makeShort(mcontext, getString(R.string.save_success));
                            // Finishing the activity closes the page on the first successful
                            // status. Each save sends two PUT requests, and either reply can
                            // trigger this.
                            mcontext.finish();
                        }
                    } else if (type == 3) {
                        for (int i = 0; i < nodes.getLength(); i++) {
                            Node node = nodes.item(i);
                            // Linkage fields missing from the reply keep their previous values, so
                            // getMaskDetect shows the old state for them.
                            if (node.getNodeName().equals("VoiceAlert")) {
                                voiceAlert = node.getTextContent();
                            } else if (node.getNodeName().equals("AlarmOut1")) {
                                alarmOut1 = node.getTextContent();
                            } else if (node.getNodeName().equals("EmailAlert")) {
                                sendEmail = node.getTextContent();
                            }
                        }
                        getMaskDetect();
                    }
                } else {
                    Log.e(TAG, "get audio set failed,http=" + http);
                }

            }
        }
    };


    /**
     * Broadcasts from other apps are kept out: from Android 13 by the not-exported flag, and
     * before it, where that flag is ignored, by a signature permission that only this app holds.
     */
    public void regFilter() {
        this.isRegFilter = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mcontext.registerReceiver(receiverCallback, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mcontext.registerReceiver(receiverCallback, intentFilter,
                    mcontext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag ensures unregisterReceiver is called only after a registration and only once;
        // Android throws IllegalArgumentException for a receiver that is not registered.
        if (this.isRegFilter) {
            this.isRegFilter = false;
            getActivity().unregisterReceiver(receiverCallback);//注销
        }
    }
}
