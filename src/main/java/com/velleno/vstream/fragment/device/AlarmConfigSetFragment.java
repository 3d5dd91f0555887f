/*
 * Lets the user view and change a device's audio alarm settings (enable flag, sound type,
 * duration, volume) by exchanging XML with the device through DevicesManage.cmd902. setUpView
 * registers a broadcast receiver and then sends GET requests for the alarm and audio stream
 * configs. The replies arrive as broadcasts, and the receiver sorts each XML body by its root tag.
 * An alarm config reply fills the spinners, toggle and slider; an audio stream reply is cached in
 * string fields; a status reply reports the save result and finishes the activity when the save
 * succeeded. Pressing OK builds an AudioAlarm XML body from the controls and sends it as a PUT.
 */
package com.velleno.vstream.fragment.device;

import android.app.Activity;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.ItemVO;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AlarmConfigSetFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "AlarmConfigSetFragment";
    /**
     * Host activity captured in initView; it is used for strings, adapters, receiver registration,
     * toasts and finishing after a successful save.
     */
    private Activity mcontext;

    /**
     * Device id read from the "DID" argument; every cmd902 request is addressed with it.
     */
    private String DID;
    /**
     * Set only by regFilter, so onDestroy unregisters the receiver only when it was registered.
     */
    private boolean isRegFilter = false;

    private DeviceVO vo = null;

    /**
     * Values last read from an AudioStream reply (kind 3). They start empty and are written back
     * unchanged by setAudio, except outVolume, which setAlarmConfig also overwrites with the
     * slider value.
     */
    String inMethod = "";
    String inCodec = "";
    String inVolume = "";
    String outVolume = "";

    ImageView iv_alarm_no;
    Spinner s_sound_type;
    Spinner s_sound_timelong;
    SeekBar sb_sound_size;
    TextView tv_sound_size;
    Button btn_ok;

    /**
     * Each ItemVO name is the value sent to or read from the device, and its value is the label
     * shown. Spinner positions index straight into these lists because the adapters wrap the same
     * list objects.
     */
    List<ItemVO> typeList = new ArrayList<ItemVO>();
    List<ItemVO> timelongList = new ArrayList<ItemVO>();

    private MySpinnerAdapter myTypeAdapter;
    private MySpinnerAdapter myTimelongAdapter;


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_set_alarm_config, container, false);
    }

    @Override
    protected void initView() {
        mcontext = getActivity();
        hideRightOperate();
        tv_page_title.setText(getString(R.string.set_alarm_sound));

        iv_alarm_no = (ImageView) getView().findViewById(R.id.iv_alarm_no);
        iv_alarm_no.setOnClickListener(this);
        s_sound_type = (Spinner) getView().findViewById(R.id.s_sound_type);
        s_sound_timelong = (Spinner) getView().findViewById(R.id.s_sound_timelong);
        tv_sound_size = (TextView) getView().findViewById(R.id.tv_sound_size);
        sb_sound_size = (SeekBar) getView().findViewById(R.id.sb_sound_size);
        btn_ok = (Button) getView().findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
        sb_sound_size.setOnSeekBarChangeListener(this);
        // getArguments must carry "DID"; the device record is looked up from FList by it.
        DID = getArguments().getString("DID");
        vo = FList.getInstance().getDeviceVOById(DID);
    }

    @Override
    protected void setUpView() {
        // The receiver is registered before the GET requests below, so it is already listening
        // when their broadcast replies arrive. This step also uses mcontext, so initView must have
        // run first.
        regFilter();
        typeList.add(new ItemVO("alarm", mcontext.getString(R.string.alarm_sound_type_alarm)));
        typeList.add(new ItemVO("dog", mcontext.getString(R.string.alarm_sound_type_dog)));

        myTypeAdapter = new MySpinnerAdapter(mcontext, typeList);
        s_sound_type.setAdapter(myTypeAdapter);

        // Names are the Delay values exchanged with the device and labels are what the user sees:
        // choosing "20s" sends Delay 10, and a reply with Delay 20 selects "30s".
        timelongList.add(new ItemVO("5", "10s"));
        timelongList.add(new ItemVO("10", "20s"));
        timelongList.add(new ItemVO("20", "30s"));

        myTimelongAdapter = new MySpinnerAdapter(mcontext, timelongList);
        s_sound_timelong.setAdapter(myTimelongAdapter);

        // Both replies come back asynchronously through receiverCallback, in whichever order the
        // device answers.
        DevicesManage.getInstance().cmd902(DID, "GET /System/AudioAlarmConfig", "");
        DevicesManage.getInstance().cmd902(DID, "GET /Streams/AudioStream HTTP/1.0", "");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_ok) {
            DeviceVO deviceVO = FList.getInstance().getDeviceVOById(DID);
            // When Utils.isSetAuth returns true, the save is abandoned before any request is
            // built.
            if (Utils.isSetAuth(mcontext, deviceVO)) {
                return;
            }
            setAlarmConfig();
        } else if (id == R.id.iv_alarm_no) {
            // The image's selected state serves as the alarm Enable flag; setAlarmConfig reads it,
            // and the device reply sets it.
            boolean selected = iv_alarm_no.isSelected();
            iv_alarm_no.setSelected(!selected);
        }
    }

    private void setAlarmConfig() {
        boolean selected = iv_alarm_no.isSelected();
        // Selected positions map straight to list indices; for example, position 1 of the type
        // spinner gives "dog".
        String type = typeList.get(s_sound_type.getSelectedItemPosition()).getName();
        String delay = timelongList.get(s_sound_timelong.getSelectedItemPosition()).getName();
        int volume = sb_sound_size.getProgress();
        // Keeps outVolume in step with the slider, so a later setAudio sends this volume as
        // AudioOutVolume.
        outVolume = String.valueOf(volume);
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<AudioAlarm Version=\"1.0\">\n");
        sb.append("<Enable>");
        // Appends the boolean as "true" or "false", the same text Boolean.parseBoolean reads back
        // from a reply.
        sb.append(selected);
        sb.append("</Enable>\n");
        sb.append("<Type>");
        sb.append(type);
        sb.append("</Type>\n");
        sb.append("<Delay>");
        sb.append(delay);
        sb.append("</Delay>\n");
        sb.append("<Volume>");
        sb.append(volume);
        sb.append("</Volume>\n");
        sb.append("</AudioAlarm>");

        Log.e(TAG, "param xml=" + sb.toString());
        // The XML body follows the request line and separator in one string. The device's answer
        // arrives as a ResponseStatus broadcast, handled as kind 2.
        DevicesManage.getInstance().cmd902(DID, "PUT /System/AudioAlarmConfig \r \n \r \n" + sb.toString(), "");
    }

    /**
     * Sends an AudioStream body built from the cached fields, so any field that no AudioStream
     * reply has filled goes out as an empty element.
     */
    private void setAudio() {
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<AudioStream Version=\"1.0\">\n");
        sb.append("<AudioInMethod>");
        sb.append(inMethod);
        sb.append("</AudioInMethod>\n");
        sb.append("<AudioInCodec>");
        sb.append(inCodec);
        sb.append("</AudioInCodec>\n");
        sb.append("<AudioInVolume>");
        sb.append(inVolume);
        sb.append("</AudioInVolume>\n");
        sb.append("<AudioOutVolume>");
        sb.append(outVolume);
        sb.append("</AudioOutVolume>\n");
        sb.append("</AudioStream>\n");
        Log.e(TAG, "param xml=" + sb.toString());
        DevicesManage.getInstance().cmd902(DID, "PUT /Streams/AudioStream \r \n \r \n" + sb.toString(), "");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.sb_sound_size) {
            tv_sound_size.setText(String.valueOf(progress));
        }
    }

    /**
     * Rows show ItemVO.getValue, while the fragment reads getName by position when building the
     * request.
     */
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
            // convertView is ignored, so each call inflates a new row for the shown item.
            View view = LayoutInflater.from(context).inflate(R.layout.spinner_item, null);
            TextView itemText = (TextView) view.findViewById(R.id.itemText);
            ItemVO item = getItem(position);
            itemText.setText(item.getValue());
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.spinner_item, null);
            TextView itemText = (TextView) view.findViewById(R.id.itemText);
            ItemVO item = getItem(position);
            itemText.setText(item.getValue());
            return view;
        }

    }

    BroadcastReceiver receiverCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action is handled. The result extra must be "ok"; otherwise the reply is
            // logged and dropped.
            if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(intent.getAction())) {
                String result = intent.getStringExtra("result");
                String http = intent.getStringExtra("http");
                if (!result.equals("ok")) {
                    Log.e(TAG, "get audio set failed,http=" + http);
                    return;
                }
                Log.e(TAG, "http=" + http);
                // kind records which reply arrived: 1 alarm config, 2 status of a PUT, 3 audio
                // stream, 0 unrecognised and ignored.
                int kind = 0;

                //cmd=AudioAlarmConfig
                if (http.contains("<AudioAlarm ") || http.contains("<AudioAlarm>")) {
                    // Cuts away any text before the root element; for example, "HTTP/1.0 200 OK
                    // ... <AudioAlarm Version=...>" keeps only the part from "<AudioAlarm". The
                    // tests run in this order, so a body holding both AudioAlarm and
                    // ResponseStatus is treated as kind 1.
                    http = http.substring(http.indexOf("<AudioAlarm"), http.length());
                    kind = 1;
                } else if (http.contains("<ResponseStatus ") || http.contains("<ResponseStatus>")) {
                    http = http.substring(http.indexOf("<ResponseStatus"), http.length());
                    kind = 2;
                } //AudioStream
                else if (http.contains("<AudioStream ") || http.contains("<AudioStream>")) {
                    http = http.substring(http.indexOf("<AudioStream"), http.length());
                    kind = 3;
                }

                if (kind == 0) {
                    return;
                }

                // A null result from Utils.getNodeList ends handling without touching the UI.
                NodeList nodeList = Utils.getNodeList(http);
                if (nodeList == null) {
                    return;
                }

                if (kind == 1) {
                    String Enable = "";
                    String Type = "";
                    String Delay = "";
                    String Volume = "";
                    Node node = null;
                    // Each matching element overwrites its variable, so the last one in nodeList
                    // wins; a missing element leaves the empty string.
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        node = nodeList.item(i);
                        if (node.getNodeName().equals("Enable")) {
                            Enable = node.getFirstChild().getNodeValue();
                        }
                        if (node.getNodeName().equals("Type")) {
                            Type = node.getFirstChild().getNodeValue();
                        }
                        if (node.getNodeName().equals("Delay")) {
                            Delay = node.getFirstChild().getNodeValue();
                        }
                        if (node.getNodeName().equals("Volume")) {
                            Volume = node.getFirstChild().getNodeValue();
                        }
                    }

                    int count = myTypeAdapter.getCount();
                    // When no item name matches the reply, the spinner keeps its current
                    // selection.
                    for (int i = 0; i < count; i++) {
                        if (Type.equals(myTypeAdapter.getItem(i).getName())) {
                            s_sound_type.setSelection(i, true);
                            break;
                        }
                    }

                    count = myTimelongAdapter.getCount();
                    for (int i = 0; i < count; i++) {
                        if (Delay.equals(myTimelongAdapter.getItem(i).getName())) {
                            s_sound_timelong.setSelection(i, true);
                            break;
                        }
                    }

                    iv_alarm_no.setSelected(Boolean.parseBoolean(Enable));
                    // setProgress also fires onProgressChanged; the next line then shows the
                    // reply's text exactly as received.
                    sb_sound_size.setProgress(Integer.parseInt(Volume));
                    tv_sound_size.setText(Volume);
                } else if (kind == 2) {
                    // "-1" stands for no statusCode element. Only a statusCode of 0 counts as
                    // success and closes the activity.
                    String resp = "-1";
                    Node node = null;
                    // Scans every node, so the last statusCode element found decides the result.
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        node = nodeList.item(i);
                        if (node.getNodeName().equals("statusCode")) {
                            resp = node.getFirstChild().getNodeValue();
                        }
                    }

                    if (!"0".equals(resp)) {
                        Toast.makeShort(mcontext, getString(R.string.setting_save_failed));
                    } else {
                        Toast.makeShort(mcontext, getString(R.string.save_success));
                        mcontext.finish();
                    }
                } else if (kind == 3) {
                    Node node = null;
                    // The values are only cached here and nothing in the UI changes; setAudio
                    // reads these fields.
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        node = nodeList.item(i);
                        if (node.getNodeName().equals("AudioInMethod")) {
                            inMethod = node.getFirstChild().getNodeValue();
                        } else if (node.getNodeName().equals("AudioInCodec")) {
                            inCodec = node.getFirstChild().getNodeValue();
                        } else if (node.getNodeName().equals("AudioInVolume")) {
                            inVolume = node.getFirstChild().getNodeValue();
                        } else if (node.getNodeName().equals("AudioOutVolume")) {
                            outVolume = node.getFirstChild().getNodeValue();
                        }
                    }
                }
            }
        }
    };

    /**
     * Registers receiverCallback on the host activity rather than the fragment. onDestroy
     * unregisters through getActivity, so both calls rely on the same activity.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        // Broadcasts from other apps are kept out: from Android 13 by the not-exported flag, and
        // before it, where that flag is ignored, by a signature permission that only this app holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mcontext.registerReceiver(receiverCallback, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else
            mcontext.registerReceiver(receiverCallback, intentFilter,
                    mcontext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isRegFilter) {
            // Pairs with the registration in setUpView; without it, the activity would keep
            // delivering broadcasts to this receiver after the fragment is destroyed.
            getActivity().unregisterReceiver(receiverCallback);
        }
    }
}
