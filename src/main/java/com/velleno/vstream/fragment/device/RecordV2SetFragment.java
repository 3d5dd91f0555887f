/*
 * Shows and edits one channel's version-2 record schedule: record type (event or sequence), stream
 * (main or sub) and one daily time block. setUpView registers receiverCallback and then sends a
 * GET through DevicesManage.cmd902. The device's reply comes back as a GET_SET_CONFIG_BY_HTTP
 * broadcast whose XML fills streamType, recordType and timeBlock0 and refreshes the views. The
 * toggle images, the stream spinner and the time dialog change those same fields, and the save
 * button sends them back as a PUT with an XML body. The receiver and submitSet rely on mcontext
 * and the views bound in initView.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.DateNumericAdapter;
import com.velleno.vstream.entity.ItemVO;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RecordV2SetFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private final static String TAG = RecordV2SetFragment.class.getSimpleName();
    ImageView iv_sequence_record,iv_event_record;
    Spinner s_record_stream;
    private Context mcontext;
    private ProgressDialog pd;
    /**
     * Set whenever a loading dialog is shown; the receiver dismisses pd only while it is true and
     * then clears it, so one reply closes one dialog.
     */
    private boolean progressShow = false;
    private String DID;// 设备ID
    /**
     * Zero-based channel index kept as a string; each request adds one to it, so "0" addresses
     * /Record/1/.
     */
    private String currentChannel = "0";
    private TextView tv_record_time;
    /**
     * Current settings that submitSet sends; these defaults hold until the device's reply
     * overwrites them. timeBlock0 has the form HH:MM-HH:MM, e.g. "08:05-18:30".
     */
    String streamType = "main",recordType="EventRecord",timeBlock0="";
    /**
     * Maps the device's stream codes to the localized labels shown in the spinner.
     */
    Map<String,String> streamMap = new HashMap<String,String>();
    private MySpinnerAdapter defenseAdapter;
    /**
     * Spinner rows in fixed order, main then sub; the receiver relies on this order when it
     * selects row 0 for main and row 1 otherwise.
     */
    private List<ItemVO> defenseList = new ArrayList<ItemVO>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_recordv2, container, false);
        return view;
    }

    @Override
    protected void initView() {
        mcontext = getActivity();
        tv_page_title.setText(getString(R.string.set_video));
        modifyRightImage(R.drawable.device_save);
        showRightOperate();
        right_operate.setOnClickListener(this);
        // The labels must be in the map before the list items below read them from it.
        streamMap.put("main",getString(R.string.set_record_v2_stream_hd));
        streamMap.put("sub",getString(R.string.set_record_v2_stream_ld));

        s_record_stream = (Spinner) getView().findViewById(R.id.s_record_stream);
        tv_record_time = (TextView) getView().findViewById(R.id.tv_record_time);
        iv_sequence_record = (ImageView) getView().findViewById(R.id.iv_sequence_record);
        iv_event_record = (ImageView) getView().findViewById(R.id.iv_event_record);

        iv_sequence_record.setOnClickListener(this);
        iv_event_record.setOnClickListener(this);
        getView().findViewById(R.id.ll_record_time).setOnClickListener(this);

        defenseList.add(new ItemVO("main",streamMap.get("main")));
        defenseList.add(new ItemVO("sub",streamMap.get("sub")));
        defenseAdapter = new MySpinnerAdapter(mcontext,defenseList);
        s_record_stream.setAdapter(defenseAdapter);
        s_record_stream.setOnItemSelectedListener(this);
    }

    @Override
    protected void setUpView() {
        regFilter();
        Bundle bundle = getArguments();
        // The device ID comes from the fragment arguments under key "DID"; every request here and
        // in submitSet targets it.
        DID = bundle.getString("DID");
        // Any of the filtered broadcasts, including this info reply, dismisses the loading dialog
        // in the receiver; only GET_SET_CONFIG_BY_HTTP updates the fields.
        DevicesManage.getInstance().getDeviceInfo(DID);
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));

        // Converts the zero-based channel to the device's one-based path, e.g. "0" becomes
        // /Record/1/RecordScheduleV2.
        int channels = Integer.parseInt(currentChannel) + 1;
        String cmd = "GET /Record/"+channels+"/RecordScheduleV2";
        // The reply arrives asynchronously as a broadcast, so regFilter has to run before this
        // request is sent.
        DevicesManage.getInstance().cmd902(DID,cmd,"");
    }

    @Override
    public void onClick(View v) {
        if (Utils.isFastDoubleClick())
            return;// 防止快速点击事件
        switch (v.getId()) {
            case R.id.right_operate:
                // When Utils.isSetAuth returns true for this device, nothing is saved.
                if (Utils.isSetAuth(mcontext, FList.getInstance().getDeviceVOById(DID)))
                    return;
                // Flips the save button's selected state on each save as a visual toggle, then
                // sends the settings.
                boolean isSelected = right_operate.isSelected();
                right_operate.setSelected(!isSelected);
                submitSet();
                break;
            case R.id.ll_record_time://录像时间段
                dialogDateTime(mcontext);
                break;
            case R.id.iv_sequence_record:
            case R.id.iv_event_record:
                // Both images act as one toggle: tapping either one flips recordType between the
                // two values, even if it is already selected. Afterwards exactly one image shows
                // as selected.
                recordType = recordType.equals("EventRecord")?"SequenceRecord":"EventRecord";
                iv_event_record.setSelected(recordType.equals("EventRecord"));
                iv_sequence_record.setSelected(recordType.equals("SequenceRecord"));
                break;
            default:
                break;
        }
    }

    private void submitSet(){
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));

        // Builds the body by plain string concatenation of the current fields. ChannelID and
        // Enable are fixed literals; the channel in the request path comes from currentChannel.
        String cmdxml = "<RecordScheduleV2 Version=\"1.0\"><ChannelID>1</ChannelID><Enable>true</Enable><RecordType>"+recordType+"</RecordType><StreamType>"+streamType+"</StreamType><TimeBlock_0>"+timeBlock0+"</TimeBlock_0></RecordScheduleV2>";
        int channels = Integer.parseInt(currentChannel) + 1;
        // Request line, separator and XML body are joined into one string for cmd902. The answer
        // arrives as a GET_SET_CONFIG_BY_HTTP broadcast, where a ResponseStatus reply only
        // dismisses the dialog.
        String cmd = "PUT /Record/"+channels+"/RecordScheduleV2 \r \n \r \n" + cmdxml;
        DevicesManage.getInstance().cmd902(DID,cmd,"");
    }

    /**
     * Tracks registration so that onDestroy unregisters only after regFilter has registered.
     */
    boolean isRegFilter = false;
    public void regFilter() {
        isRegFilter = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        intentFilter.addAction("com.welteren.gcd10000.RET_GET_RECORD_SCHEDULE");
        intentFilter.addAction("com.welteren.gcd10000.RET_SET_RECORD_SCHEDULE");
        intentFilter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");

        // From Android 13 (TIRAMISU), dynamic receivers must declare whether they are exported,
        // and RECEIVER_NOT_EXPORTED limits delivery to this app. Older versions instead require
        // senders to hold a permission whose name is built from the package.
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
        if (isRegFilter) {
            isRegFilter = false;
            // mcontext was set from getActivity(), so this unregisters from the activity that
            // registered the receiver.
            getActivity().unregisterReceiver(receiverCallback);
        }
    }

    BroadcastReceiver receiverCallback = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Closes any loading dialog on the first broadcast of any filtered action, before
            // checking which action arrived.
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(intent.getAction())) {
                String result = intent.getStringExtra("result");
                String http = intent.getStringExtra("http");
                // Any result other than "ok" only logs the reply and leaves the fields unchanged.
                if (!result.equals("ok")) {
                    Log.e(TAG, "get audio set failed,http=" + http);
                    return;
                }
                Log.e(TAG, "http="+http);
                int flag = 0;
                String cfg = "";
                // Picks the reply type by its root tag, matching both the "<RecordScheduleV2 "
                // form with attributes and the bare "<RecordScheduleV2>" form. flag 1 means a
                // schedule, 2 a ResponseStatus, and 0 neither, which ends handling.
                if (http.contains("<RecordScheduleV2 ") || http.contains("<RecordScheduleV2>")) {
                    // Drops any text before the root tag, so Utils.getNodeList receives XML that
                    // starts at the element.
                    cfg = http.substring(http.indexOf("<RecordScheduleV2"), http.length());
                    flag = 1;
                } else if (http.contains("<ResponseStatus ") || http.contains("<ResponseStatus>")) {
                    cfg = http.substring(http.indexOf("<ResponseStatus"), http.length());
                    flag = 2;
                }
                if (flag == 0) {
                    return;
                }
                NodeList nodeList = Utils.getNodeList(cfg);
                if (nodeList == null) {
                    return;
                }
                // Only a schedule reply updates state; a ResponseStatus reply goes no further
                // here.
                if (flag == 1) {
                    // Reads each known child by name; a child that is missing leaves the earlier
                    // value in place.
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        if (node.getNodeName().equals("StreamType")) {
                            streamType = node.getTextContent();
                        } else if (node.getNodeName().equals("RecordType")) {
                            recordType = node.getTextContent();
                        } else if (node.getNodeName().equals("TimeBlock_0")) {
                            timeBlock0 = node.getTextContent();
                        }
                    }
                    iv_event_record.setSelected(recordType.equals("EventRecord"));
                    iv_sequence_record.setSelected(recordType.equals("SequenceRecord"));
                    // Any stream other than "main" selects row 1, the sub stream.
                    s_record_stream.setSelection(streamType.equals("main")?0:1);
                    tv_record_time.setText(timeBlock0);
                }
            }
        }
    };


    /**
     * 显示录像时间段选择对话框
     */
    public AlertDialog dialogDateTime(final Context context) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        try {
            // The no-title feature has to be requested before show(); the default content is then
            // replaced at the end with setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
            LayoutInflater inflater = LayoutInflater.from(context);

            View view = inflater.inflate(R.layout.layout_datetime_dialog, null, false);
            final WheelView date_start_hour = (WheelView) view.findViewById(R.id.date_start_hour);
            final WheelView date_start_minute = (WheelView) view.findViewById(R.id.date_start_minute);
            final WheelView date_start_second = (WheelView) view.findViewById(R.id.date_start_second);
            final WheelView date_end_hour = (WheelView) view.findViewById(R.id.date_hour);
            final WheelView date_end_minute = (WheelView) view.findViewById(R.id.date_minute);
            // The seconds wheels are filled, but the format on confirm keeps only hours and
            // minutes.
            final WheelView date_second = (WheelView) view.findViewById(R.id.date_second);

            Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
            Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);

            btn_ok.setOnClickListener(new View.OnClickListener() { // 确定
                @Override
                public void onClick(View arg0) {

                    // getCurrentItem returns the wheel index, which equals the value because each
                    // adapter starts at 0. Start 8:5 and end 18:30 give "08:05-18:30". Only the
                    // field and the label change here; nothing is sent until save.
                    timeBlock0 = String.format("%02d:%02d-%02d:%02d", date_start_hour.getCurrentItem(), date_start_minute.getCurrentItem(), date_end_hour.getCurrentItem(), date_end_minute.getCurrentItem());
                    tv_record_time.setText(timeBlock0);

                    dialog.dismiss();
                }
            });

            btn_cancel.setOnClickListener(new View.OnClickListener() { // 取消
                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                }
            });

            // 初始化时间控件值
            DateNumericAdapter hAdapter = new DateNumericAdapter(context, 0, 23);
            date_start_hour.setViewAdapter(hAdapter);
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            date_start_hour.setCurrentItem(hour);
            // Cyclic wheels wrap around, so scrolling past 23 reaches 0.
            date_start_hour.setCyclic(true);

            DateNumericAdapter mAdapter = new DateNumericAdapter(context, 0, 59);
            date_start_minute.setViewAdapter(mAdapter);
            date_start_minute.setCurrentItem(calendar.get(Calendar.MINUTE));
            date_start_minute.setCyclic(true);

            DateNumericAdapter sAdapter = new DateNumericAdapter(context, 0, 59);
            date_start_second.setViewAdapter(sAdapter);
            date_start_second.setCurrentItem(calendar.get(Calendar.SECOND));
            date_start_second.setCyclic(true);

            DateNumericAdapter hAdapter2 = new DateNumericAdapter(context, 0, 23);
            date_end_hour.setViewAdapter(hAdapter2);
            date_end_hour.setCurrentItem(hour);
            date_end_hour.setCyclic(true);
            DateNumericAdapter mAdapter2 = new DateNumericAdapter(context, 0, 59);
            date_end_minute.setViewAdapter(mAdapter2);
            date_end_minute.setCurrentItem(calendar.get(Calendar.MINUTE));
            date_end_minute.setCyclic(true);
            DateNumericAdapter sAdapter2 = new DateNumericAdapter(context, 0, 59);
            date_second.setViewAdapter(sAdapter2);
            date_second.setCurrentItem(calendar.get(Calendar.SECOND));
            date_second.setCyclic(true);

            // Reads fixed positions of HH:MM-HH:MM: hours at 0-2 and 6-8, minutes at 3-5 and 9-11.
            // "08:05-18:30" gives 8, 5, 18 and 30. A slice that is not numeric throws
            // NumberFormatException, which the catch below handles.
            if (timeBlock0 != null &&  timeBlock0.length()>=11) {
                int hour_start = Integer.parseInt(timeBlock0.substring(0,2));
                date_start_hour.setCurrentItem(hour_start);

                int minute_start = Integer.parseInt(timeBlock0.substring(3,5));
                date_start_minute.setCurrentItem(minute_start);

                int second_start = 0;
                date_start_second.setCurrentItem(second_start);

                int hour_end = Integer.parseInt(timeBlock0.substring(6,8));
                date_end_hour.setCurrentItem(hour_end);

                int minute_end = Integer.parseInt(timeBlock0.substring(9,11));
                date_end_minute.setCurrentItem(minute_end);

                int second_end = 0;
                date_second.setCurrentItem(second_end);
            }
            dialog.setContentView(view);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return dialog;
    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
        switch (arg0.getId()) {
            case R.id.s_record_stream:
                // Looks up the row's code through the spinner's selected position and stores it in
                // streamType, e.g. row 1 stores "sub".
                streamType = defenseList.get(s_record_stream.getSelectedItemPosition()).getName();
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }


    /**
     * Spinner adapter over ItemVO rows: each row displays getValue (the label), while getName
     * supplies the code. Both view methods inflate spinner_item fresh on every call and ignore
     * convertView.
     */
    class MySpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
        private List<ItemVO> list;
        private Context context;

        public MySpinnerAdapter(Context context, List<ItemVO> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return this.list.size();
        }

        @Override
        public ItemVO getItem(int position) {
            return this.list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.spinner_item, null);
            TextView itemText = (TextView) convertView.findViewById(R.id.itemText);
            itemText.setText(getItem(position).getValue());
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.spinner_item, null);
            TextView itemText = (TextView) convertView.findViewById(R.id.itemText);
            itemText.setText(getItem(position).getValue());
            return convertView;
        }

    }
}
