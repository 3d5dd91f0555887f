/*
 * Edits a device's timed-capture settings for SD card and FTP, each an on/off toggle plus an
 * interval. setUpView registers the receiver and sends an HTTP-style GET through cmd902, and a
 * GET_SET_CONFIG_BY_HTTP reply with a TimedCaptureConfig body fills the toggles and interval
 * texts. Tapping an interval opens an edit dialog whose buttons are handled by this fragment's
 * onClick, with dataType recording which interval it edits. The save action builds an XML body
 * from the current views and sends a PUT. A ResponseStatus reply with statusCode 0 closes the
 * activity, and progressShow and pd tie the loading dialog to that reply.
 */
package com.velleno.vstream.fragment.device;

import android.app.Activity;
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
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

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TimingCaptureSetFragment extends BaseFragment implements View.OnClickListener {

    private final static String TAG = TimingCaptureSetFragment.class.getSimpleName();
    /**
     * The selected state of these images is the enable flag. It is toggled on tap, set from the
     * device reply and read when saving.
     */
    private ImageView iv_sd_enable,iv_ftp_enable;
    /**
     * The interval views hold the text that is sent to the device, whether it came from the reply
     * or from the edit dialog.
     */
    private TextView tv_sd_interval,tv_ftp_interval,tv_sd_interval_title, tv_ftp_interval_title;

    private String DID;
    
    private Activity mcontext;
    /**
     * The open interval edit dialog, or null. OK and Cancel both clear it, so a second press does
     * nothing.
     */
    AlertDialog editDialog;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle
            savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_set_timing_capture, viewGroup, false);
    }

    private boolean isRegFilter = false;
    private DeviceVO vo = null;
    
    @Override
    protected void initView() {
        mcontext = getActivity();
        showRightOperate();
        tv_page_title.setText(getString(R.string.set_time_capture));
        modifyRightImage(R.drawable.device_save);
        right_operate.setOnClickListener(this);

        iv_sd_enable = getView().findViewById(R.id.iv_sd_enable);
        iv_ftp_enable = getView().findViewById(R.id.iv_ftp_enable);
        tv_sd_interval = getView().findViewById(R.id.tv_sd_interval);
        tv_ftp_interval = getView().findViewById(R.id.tv_ftp_interval);
        tv_ftp_interval_title = getView().findViewById(R.id.tv_ftp_interval_title);
        tv_sd_interval_title = getView().findViewById(R.id.tv_sd_interval_title);
        // The accepted range is appended to each title as fixed text.
        tv_sd_interval_title.setText(getString(R.string.timing_capture_sdcard_interval)+"(10~86400s)");
        tv_ftp_interval_title.setText(getString(R.string.timing_capture_ftp_interval)+"(10~86400s)");

        
        // The toggles and the interval texts all send their clicks to onClick.
        btnView(iv_sd_enable,iv_ftp_enable,tv_sd_interval,tv_ftp_interval);

    }

    /** 控件集合*/
    private void btnView(View... btn){
        for(View v:btn){
            v.setOnClickListener(this);
        }
    }

    @Override
    protected void setUpView() {
        // regFilter runs before cmd902 so that the reply to the GET has a receiver.
        DID = getArguments().getString("DID");
        vo = FList.getInstance().getDeviceVOById(DID);
        regFilter();
        
        // The reply to this GET reaches receiverCallback with a TimedCaptureConfig body.
        DevicesManage.getInstance().cmd902(DID, "GET /Snapshot/TimedCaptureCfg HTTP/1.1", "");
    }


    @Override
    public void onClick(View view) {
        // Rapid repeat taps are dropped for every id, the dialog buttons included.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        switch (view.getId()){
            case R.id.iv_ftp_enable:
                // Toggling only changes the view; nothing is sent until save.
                view.setSelected(!view.isSelected());
                break;
            case R.id.iv_sd_enable:
                view.setSelected(!view.isSelected());
                break;
            case R.id.btn_cancel:// 编辑间隔（取消）
                if (editDialog != null) {
                    editDialog.dismiss();
                    editDialog = null;
                }
                break;

            case R.id.btn_ok:// 编辑间隔（确定）
                
                if (editDialog != null) {
                    // The dialog's input has the id et_device_name. Its text goes to the interval
                    // that dataType names: 0 for SD, 1 for FTP.
                    EditText et_device_name = (EditText) editDialog.findViewById(R.id.et_device_name);
                    if (dataType == 0){
                        tv_sd_interval.setText(et_device_name.getText().toString());
                    }else {
                        tv_ftp_interval.setText(et_device_name.getText().toString());
                    }
                    editDialog.dismiss();
                    editDialog = null;
                }
                break;
            case R.id.tv_sd_interval:
                dataType = 0;
                // This fragment is passed as the click listener, so the dialog's btn_ok and
                // btn_cancel ids land in this same switch. The current interval text is handed to
                // Utils.dialogEdit.
                editDialog = Utils.dialogEdit(mcontext, tv_sd_interval.getText().toString(),
                        this, getString(R.string.timing_capture_sdcard_interval));
                break;
            case R.id.tv_ftp_interval:
                dataType = 1;
                editDialog = Utils.dialogEdit(mcontext, tv_ftp_interval.getText().toString(),
                        this, getString(R.string.timing_capture_ftp_interval));
                break;
            // Saving shows a loading dialog. A ResponseStatus reply or a failed request dismisses it.
            case R.id.right_operate:
                //验证修改配置权限
                DeviceVO vo = FList.getInstance().getDeviceVOById(this.DID);
                // When Utils.isSetAuth returns true for this device, the save stops before any
                // dialog or request.
                if (Utils.isSetAuth(mcontext, vo)) {
                    return;
                }
                //请求保存
                progressShow = true;
                pd = Utils.loading(mcontext, getString(R.string.loading));
                setTimingCapture();
                break;
            default:
                break;
        }
    }

    /**
     * 定时抓拍配置设置
     */
    private void setTimingCapture() {
        // Builds the body from the views as they are now: the FTP section first, then SD, each
        // with Enable and TimeInterval. The booleans append as true or false, and the interval
        // texts pass through escapeXml so that &, < and > typed by the user do not break the
        // document.
        boolean isSDEnable = iv_sd_enable.isSelected();
        String timeIntervalSD = escapeXml(tv_sd_interval.getText().toString());
        boolean isFTPEnable = iv_ftp_enable.isSelected();
        String timeIntervalFTP = escapeXml(tv_ftp_interval.getText().toString());

        StringBuffer xml = new StringBuffer();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        xml.append("<TimedCaptureConfig Version=\"1.0\">");
        xml.append("<TimedCaptureFTP Version=\"1.0\">");
        xml.append("<Enable>");
        xml.append(isFTPEnable);
        xml.append("</Enable>");
        xml.append("<TimeInterval>");
        xml.append(timeIntervalFTP);
        xml.append("</TimeInterval>");
        xml.append("</TimedCaptureFTP>");
        xml.append("<TimedCaptureSD Version=\"1.0\">");
        xml.append("<Enable>");
        xml.append(isSDEnable);
        xml.append("</Enable>");
        xml.append("<TimeInterval>");
        xml.append(timeIntervalSD);
        xml.append("</TimeInterval>");
        xml.append("</TimedCaptureSD>");
        xml.append("</TimedCaptureConfig>");

        Log.e(TAG, "param xml=" + xml.toString());
        // The request line and the XML body are joined into a single string for cmd902. The reply
        // comes back as a ResponseStatus document.
        String httpStbReq = "PUT /Snapshot/TimedCaptureCfg \r \n \r \n" + xml.toString();
        DevicesManage.getInstance().cmd902(DID, httpStbReq, "");
    }

    /** 转义用户输入中的XML特殊字符 */
    private static String escapeXml(String text) {
        // & must be replaced first so the entities added later are not escaped again. With this
        // order "a<b" becomes "a&lt;b"; with & last it would become "a&amp;lt;b".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Only one action is filtered. That action carries the replies to both the GET and the PUT,
     * which are told apart by the root element in the http extra.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        // Broadcasts from other apps are kept out: from Android 13 by the not-exported flag, and
        // before it, where that flag is ignored, by a signature permission that only this app holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mcontext.registerReceiver(receiverCallback, mFilter, Context.RECEIVER_NOT_EXPORTED);
        }else {
            mcontext.registerReceiver(receiverCallback, mFilter,
                    mcontext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }
    /**
     * True only while the save's loading dialog is open. It keeps the receiver from dismissing pd
     * when none was shown.
     */
    private boolean progressShow = false;
    ProgressDialog pd;

    /**
     * Which interval the open edit dialog changes: 0 for SD card, 1 for FTP.
     */
    private int dataType = 0;

    /**
     * Parses the http extra of each reply. With result ok, a TimedCaptureConfig body fills the
     * views and a ResponseStatus body settles a save. Any other result is logged and, only while a
     * save is pending, closes the dialog and reports failure.
     */
    BroadcastReceiver receiverCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(action)) {
                String result = intent.getStringExtra("result");
                String http = intent.getStringExtra("http");
                if (result.equals("ok")) {
                    Log.e(TAG, "http=" + http);

                    NodeList nodeList = null;
                    if (http.contains("<TimedCaptureConfig ") || http.contains("<TimedCaptureConfig>")) {
                        // Text before the root element is cut off so the parser sees only the XML,
                        // for example any status or header lines ahead of the body.
                        http = http.substring(http.indexOf("<TimedCaptureConfig"), http.length());
                        nodeList = Utils.getNodeList(http);
                        if (nodeList == null) {
                            return;
                        }

                        // Children other than TimedCaptureFTP and TimedCaptureSD are passed over,
                        // as are child elements other than Enable and TimeInterval.
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            Node node = nodeList.item(i); //每条为TimedCaptureFTP TimedCaptureSD
                            if (node.getNodeName().equals("TimedCaptureFTP")) {
                                NodeList childList = node.getChildNodes();
                                for (int j = 0; j < childList.getLength(); j++) {
                                    Node child = childList.item(j);
                                    Node valNode = child.getFirstChild();
                                    if (child.getNodeName().equals("Enable")) {
                                        String item = valNode.getTextContent();//是否开启
                                        // Boolean.parseBoolean gives true only for true in any
                                        // letter case, so any other text turns the toggle off.
                                        iv_ftp_enable.setSelected(Boolean.parseBoolean(item));
                                    } else if (child.getNodeName().equals("TimeInterval")) {
                                        String item = valNode.getTextContent(); //时间间隔
                                        tv_ftp_interval.setText(item);
                                    }
                                }
                            } else if (node.getNodeName().equals("TimedCaptureSD")) {
                                NodeList childList = node.getChildNodes();
                                for (int j = 0; j < childList.getLength(); j++) {
                                    Node child = childList.item(j);
                                    Node valNode = child.getFirstChild();
                                    if (child.getNodeName().equals("Enable")) {
                                        String item = valNode.getTextContent();
                                        iv_sd_enable.setSelected(Boolean.parseBoolean(item));
                                    } else if (child.getNodeName().equals("TimeInterval")) {
                                        String item = valNode.getTextContent();
                                        tv_sd_interval.setText(item);
                                    }
                                }
                            }
                        }
                    } else if (http.contains("<ResponseStatus ") || http.contains("<ResponseStatus>")) {
                        http = http.substring(http.indexOf("<ResponseStatus"), http.length());
                        // The loading dialog exists only after a save, so it is dismissed on
                        // this reply or on a failed request.
                        if (progressShow) {
                            progressShow = false;
                            pd.dismiss();
                        }
                        // A body that Utils.getNodeList cannot turn into a list counts as a failed
                        // save.
                        nodeList = Utils.getNodeList(http);
                        if (nodeList == null) {
                            Toast.makeShort(mcontext, getString(R.string.setting_save_failed));
                            return;
                        }

                        // statusCode stays "-1" when no statusCode element is present. Only a
                        // value of 0 counts as success and closes the screen.
                        String statusCode = "-1";
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            Node node = nodeList.item(i);
                            if (node.getNodeName().equals("statusCode")) {
                                Node valNode = node.getFirstChild();
                                // getNodeValue of the first child is the code's text when that
                                // child is a text node.
                                statusCode = valNode.getNodeValue();
                            }
                        }
                        // trim lets padding around the code pass, so ' 0 ' still counts as
                        // success.
                        if (!"0".equals(statusCode.trim())) {
                            Toast.makeShort(mcontext, getString(R.string.setting_save_failed));
                        } else {//设置成功
                            Toast.makeShort(mcontext, getString(R.string.save_success));
                            mcontext.finish();
                        }
                    }
                } else {
                    // A failed GET reaches this branch with progressShow false, so it is only
                    // logged. A failed save also closes the dialog and shows a toast.
                    Log.e(TAG, "get audio set failed,http=" + http);
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                        Toast.makeShort(mcontext, getString(R.string.setting_save_failed));
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isRegFilter) {
            // Clearing the flag means a later call does not unregister again.
            isRegFilter = false;
            getActivity().unregisterReceiver(receiverCallback);
        }
    }

    /**
     * Spinner adapter over ItemVO entries. It shows each entry's getValue text in the spinner_item
     * layout, both in the closed spinner and in its drop-down.
     */
    class MySpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

        private Context      context;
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
            // The position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and convertView is not reused.
            convertView = LayoutInflater.from(context).inflate(R.layout.spinner_item, null);
            TextView itemText = (TextView) convertView.findViewById(R.id.itemText);
            itemText.setText(getItem(position).getValue());
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            convertView = LayoutInflater.from(context).inflate(R.layout.spinner_item, null);
            TextView itemText = (TextView) convertView.findViewById(R.id.itemText);
            itemText.setText(getItem(position).getValue());
            return convertView;
        }
    }
}
