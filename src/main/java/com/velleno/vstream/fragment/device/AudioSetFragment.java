/*
 * Shows one device's audio stream settings (input method, codec, input and output volume) and
 * saves edits back to it through text requests sent with DevicesManage cmd902. initView binds the
 * views and reads the device id from the arguments. setUpView registers a broadcast receiver,
 * fills the spinner and sends a GET. Every reply arrives in the receiver. An AudioStream reply
 * fills the controls. A ResponseStatus reply, sent after the OK button issues a PUT built from the
 * controls, closes the progress dialog and either toasts a failure or finishes the activity.
 * onDestroy unregisters the receiver only if it was registered.
 */
package com.velleno.vstream.fragment.device;

import android.app.Activity;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.ItemVO;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AudioSetFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private static final String TAG = AudioSetFragment.class.getSimpleName();
    Spinner s_type_value;
    TextView tv_format_value;
    TextView tv_input_volume;
    TextView tv_output_volume;
    SeekBar sb_input_volume;
    SeekBar sb_output_volume;
    Button btn_ok;

    /**
     * Activity captured in initView; setUpView, the receiver and the toasts all depend on it being
     * set first.
     */
    private Activity mcontext;
    private MySpinnerAdapter mySpinnerAdapter;
    /**
     * Set only by regFilter, so onDestroy never unregisters a receiver that was not registered.
     */
    private boolean isRegFilter = false;
    /**
     * Device id from the "DID" argument; it addresses every cmd902 request and reply handled here.
     */
    private String DID;
    private DeviceVO vo = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_set_audio, container, false);
    }

    @Override
    protected void initView() {
        mcontext = getActivity();
        hideRightOperate();
        tv_page_title.setText(getString(R.string.set_audio));

        s_type_value = (Spinner) getView().findViewById(R.id.s_type_value);
        tv_format_value = (TextView) getView().findViewById(R.id.tv_format_value);
        tv_input_volume = (TextView) getView().findViewById(R.id.tv_input_volume);
        tv_output_volume = (TextView) getView().findViewById(R.id.tv_output_volume);
        sb_input_volume = (SeekBar) getView().findViewById(R.id.sb_input_volume);
        sb_output_volume = (SeekBar) getView().findViewById(R.id.sb_output_volume);
        btn_ok = (Button) getView().findViewById(R.id.btn_ok);

        btn_ok.setOnClickListener(this);
        sb_input_volume.setOnSeekBarChangeListener(this);
        sb_output_volume.setOnSeekBarChangeListener(this);

        // The fragment requires arguments carrying "DID"; a missing bundle would throw here.
        Bundle b = getArguments();
        DID = b.getString("DID");
        vo = FList.getInstance().getDeviceVOById(DID);
    }

    @Override
    protected void setUpView() {
        // Registering before the GET is sent ensures the reply broadcast is not missed.
        regFilter();

        // The name (first argument) is what goes into the XML and is matched against the reply's
        // AudioInMethod; the second argument is the localized label shown in the spinner.
        itemList.add(new ItemVO("microphone", mcontext.getString(R.string.audio_microphone)));
        itemList.add(new ItemVO("line-in", mcontext.getString(R.string.audio_line_in)));
        mySpinnerAdapter = new MySpinnerAdapter(mcontext, itemList);
        // Once the adapter is set, the current values are requested; they are applied later, in
        // the receiver.
        s_type_value.setAdapter(mySpinnerAdapter);

        //查询当前音频参数
        DevicesManage.getInstance().cmd902(DID, "GET /Streams/AudioStream HTTP/1.0", "");
    }

    /**
     * Shared by the adapter and setAudio; list index equals spinner position, so position 1 maps
     * to "line-in".
     */
    List<ItemVO> itemList = new ArrayList();

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // If Utils.isSetAuth returns true for this device, nothing is sent and no dialog is
            // shown.
            case R.id.btn_ok:
                //检测是否管理员
                if (Utils.isSetAuth(mcontext, FList.getInstance().getDeviceVOById(DID))) {
                    return;
                }
                // Marks the dialog as open so the ResponseStatus branch of the receiver knows to
                // dismiss it.
                progressShow = true;
                pd = Utils.loading(mcontext, getString(R.string.loading));
                setAudio();
                break;
        }
    }

    /**
     * 设备参数
     */
    private void setAudio() {
        // The selected spinner position indexes itemList to get the protocol name, not the label.
        String name = itemList.get(s_type_value.getSelectedItemPosition()).getName();
        // The codec is not editable here; it writes back whatever the last GET reply put into this
        // text view.
        String format = tv_format_value.getText().toString();
        int inputVolume = sb_input_volume.getProgress();
        int outputVolume = sb_output_volume.getProgress();

        // With microphone, codec X and volumes 50 and 80, the body is an AudioStream element
        // holding AudioInMethod microphone, AudioInCodec X, AudioInVolume 50 and AudioOutVolume
        // 80.
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<AudioStream Version=\"1.0\">\n");
        sb.append("  <AudioInMethod>");
        sb.append(name);
        sb.append("</AudioInMethod>\n");
        sb.append("  <AudioInCodec>");
        sb.append(format);
        sb.append("</AudioInCodec>\n");
        sb.append("  <AudioInVolume>");
        sb.append(inputVolume);
        sb.append("</AudioInVolume>\n");
        sb.append("  <AudioOutVolume>");
        sb.append(outputVolume);
        sb.append("</AudioOutVolume>\n");
        sb.append("</AudioStream>\n");

        Log.e(TAG, "param xml=" + sb.toString());
        // The request line, separator and XML body travel as one string; the device's answer comes
        // back through the receiver as a ResponseStatus reply.
        DevicesManage.getInstance().cmd902(DID, "PUT /Streams/AudioStream \r \n \r \n" + sb.toString(), "");
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is ignored, so the labels also update when the receiver calls setProgress.
        if (seekBar.getId() == R.id.sb_input_volume) {
            tv_input_volume.setText(String.valueOf(progress));
        } else if (seekBar.getId() == R.id.sb_output_volume) {
            tv_output_volume.setText(String.valueOf(progress));
        }
    }

    /**
     * Required by the listener interface; nothing happens when dragging starts or stops.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Adapts itemList for the spinner, showing each item's value and leaving its name for the
     * protocol.
     */
    class MySpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
        private Context context;
        private List<ItemVO> list;

        public MySpinnerAdapter(Context context, List<ItemVO> list) {
            super();
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public ItemVO getItem(int pos) {
            return list.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            // A fresh row is inflated on every call; the recycled view passed in is not reused.
            view = LayoutInflater.from(context).inflate(R.layout.spinner_item, null);
            TextView textView = (TextView) view.findViewById(R.id.itemText);
            textView.setText(getItem(pos).getValue());
            return view;
        }

        @Override
        public View getDropDownView(int pos, View view, ViewGroup parent) {
            view = LayoutInflater.from(context).inflate(R.layout.spinner_item, null);
            TextView textView = (TextView) view.findViewById(R.id.itemText);
            textView.setText(getItem(pos).getValue());
            return view;
        }

    }

    //region 监听设备回调广播
    public void regFilter() {
        // Set before registering so onDestroy pairs every registration with an unregister.
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        // From API 33 the receiver is registered as not exported; older versions instead require
        // senders to hold a package-scoped permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mcontext.registerReceiver(receiverCallback, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mcontext.registerReceiver(receiverCallback, filter,
                    mcontext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * 设置返回
     */
    BroadcastReceiver receiverCallback = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(intent.getAction())) {
                String result = intent.getStringExtra("result");
                String http = intent.getStringExtra("http");
                // Any result other than "ok" is logged with the raw reply and otherwise ignored.
                if (!result.equals("ok")) {
                    Log.e(TAG, "get audio set failed,http=" + http);
                    return;
                }
                Log.e(TAG, "http=" + http);

                //获取音频参数
                DocumentBuilderFactory fctr = DocumentBuilderFactory.newInstance();
                DocumentBuilder bulr;
                Document doc = null;
                // The reply type is chosen by its root tag: AudioStream answers the GET,
                // ResponseStatus answers the PUT.
                if (http.contains("<AudioStream ") || http.contains("<AudioStream>")) {
                    String xml = http;
                    // Text before the root tag is dropped, so a reply such as "HTTP/1.0 200 OK"
                    // followed by headers and then the AudioStream element parses from that
                    // element onward.
                    xml = xml.substring(xml.indexOf("<AudioStream"), xml.length());
                    try {
                        bulr = fctr.newDocumentBuilder();
                        // On a parse error the exception is logged and the controls keep their
                        // current values.
                        doc = bulr.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                        return;
                    }

                    Node root = doc.getDocumentElement();
                    // Fields stay empty if their element is absent from the reply.
                    String method = "";
                    String format = "";
                    String inputVolume = "";
                    String outputVolume = "";

                    // Child nodes include whitespace text nodes; the name checks simply skip them.
                    NodeList list = root.getChildNodes();
                    Node node;
                    for (int i = 0; i < list.getLength(); i++) {
                        node = list.item(i);
                        if (node.getNodeName().equals("AudioInMethod"))
                        {
                            // The element's first child is its text node, so this reads the
                            // element's text content.
                            method = node.getFirstChild().getNodeValue();// 获取该子节点的值
                        } else if (node.getNodeName().equals("AudioInCodec"))
                        {
                            format = node.getFirstChild().getNodeValue();// 获取该子节点的值
                        } else if (node.getNodeName().equals("AudioInVolume"))
                        {
                            inputVolume = node.getFirstChild().getNodeValue();// 获取该子节点的值
                        } else if (node.getNodeName().equals("AudioOutVolume"))
                        {
                            outputVolume = node.getFirstChild().getNodeValue();// 获取该子节点的值
                        }
                    }

                    // The reply's method is matched against item names; if none matches, the
                    // spinner keeps its current selection.
                    int count = mySpinnerAdapter.getCount();
                    for (int i = 0; i < count; i++) {
                        if (method.equals(mySpinnerAdapter.getItem(i).getName())) {
                            s_type_value.setSelection(i, true);
                            break;
                        }
                    }
                    tv_format_value.setText(format);
                    // A reply volume of "50" sets progress 50, which also fires onProgressChanged.
                    sb_input_volume.setProgress(Integer.parseInt(inputVolume));
                    sb_output_volume.setProgress(Integer.parseInt(outputVolume));
                    tv_input_volume.setText(inputVolume);
                    tv_output_volume.setText(outputVolume);

                } else if (http.contains("<ResponseStatus ") || http.contains("<ResponseStatus>")) {
                    // The dialog is dismissed only when onClick opened it, so a stray
                    // ResponseStatus does not touch a null dialog.
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }

                    //ResponseStatus 提示消息
                    String xml = http;
                    xml = xml.substring(xml.indexOf("<ResponseStatus"), xml.length());
                    try {
                        bulr = fctr.newDocumentBuilder();
                        doc = bulr.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                        return;
                    }

                    Node root = doc.getDocumentElement();
                    // Defaults to "-1" when no statusCode element exists, which counts as a
                    // failure below.
                    String statusCode = "-1";
                    NodeList list = root.getChildNodes();
                    Node node;
                    for (int i = 0; i < list.getLength(); i++) {
                        node = list.item(i);
                        if (node.getNodeName().equals("statusCode"))
                            statusCode = node.getFirstChild().getNodeValue();
                    }

                    // Trimming accepts padded values such as " 0 ". Zero means success and closes
                    // the whole activity; any other value shows a failure toast and leaves the
                    // screen open.
                    if (!"0".equals(statusCode.trim())) {
                        com.welteren.core.utils.Toast.makeShort(mcontext, getString(R.string.setting_save_failed));
                    } else {
                        com.welteren.core.utils.Toast.makeShort(mcontext, getString(R.string.save_success));
                        mcontext.finish();
                    }

                }

            }
        }
    };

    /**
     * Shared between onClick, which opens the dialog, and the receiver, which closes it.
     */
    boolean progressShow = false;
    ProgressDialog pd;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isRegFilter) {
            // Unregisters from the same activity that regFilter registered with.
            getActivity().unregisterReceiver(receiverCallback);
        }
    }
    //endregion

}
