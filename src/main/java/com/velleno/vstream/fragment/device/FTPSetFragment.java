/*
 * Shows and edits a device's FTP upload settings. On setup it registers a broadcast receiver,
 * shows a loading dialog and sends "GET /Network/FTP" through cmd902. The reply arrives as a
 * GET_SET_CONFIG_BY_HTTP broadcast, and its XML fills the switches and text fields. Saving reads
 * the fields back, escapes them into an FTP XML document and sends it as a PUT. The device's
 * ResponseStatus reply reaches the same receiver, which tells the two replies apart only by the
 * root element the text contains and then shows a failure toast or closes the activity.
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
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.io.ByteArrayInputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FTPSetFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = FTPSetFragment.class.getName();


    ImageView iv_enable,iv_passive_mode;
    LinearLayout ll_content;
    TextView tv_upload_content,tv_status;
    EditText et_server,et_port,et_username,et_password,et_save_folder;
    Button btn_ftp_submit,btn_ftp_test;

    /**
     * Set in initView and used afterwards by the receiver, toasts and the save path, so those need
     * initView to have run first.
     */
    private Activity mcontext;
    /**
     * Becomes true only inside regFilter, so onDestroy unregisters the receiver only when it was
     * registered.
     */
    private boolean isRegFilter = false;
    private String DID;
    /**
     * Guards pd so it is dismissed at most once: the first broadcast of any registered action
     * after setUpView closes it.
     */
    private boolean progressShow = false;
    private ProgressDialog pd;
    /**
     * Handles both the settings load reply and the save reply. Both arrive under the same action
     * and are told apart by the XML root element found in the "http" extra.
     */
    BroadcastReceiver receiverCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // Runs before the action check, so a RET_DEVICECAP broadcast also closes the loading
            // dialog.
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }

            if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(arg1.getAction())) {
                String rel = arg1.getStringExtra("result");
                String http = arg1.getStringExtra("http");
                // A result other than "ok" only logs and leaves the fields as they are.
                if (!rel.equals("ok")) {
                    Log.e(TAG, "get audio set failed,http=" + http);
                    return;
                }

                Log.e(TAG, "get ftp set ok");
                Document document = null;
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                // Reject DTDs so device responses cannot pull in external entities
                try {
                    documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                }
                // Everything before the first "<FTP" is dropped so the parser starts at the root
                // element. For "HTTP/1.0 200 OK\r\n\r\n<FTP>...</FTP>", only "<FTP>...</FTP>" is
                // parsed.
                if (http.contains("<FTP ") || http.contains("<FTP>")) {
                    http = http.substring(http.indexOf("<FTP"), http.length());
                    try {
                        document = documentBuilderFactory.newDocumentBuilder().parse(new ByteArrayInputStream(http.getBytes("UTF-8")));
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        return;
                    }
                    // Only direct children of the root are read. Whitespace text nodes are named
                    // "#text", match no case and are skipped.
                    NodeList nodeList = document.getDocumentElement().getChildNodes();
                    for (int loop = 0; loop < nodeList.getLength(); loop++) {
                        Node rootNode = nodeList.item(loop);
                        String curNode = rootNode.getNodeName();

                        if (curNode.equals("Enable")) {
                            String value = rootNode.getTextContent();
                            // parseBoolean accepts "true" in any letter case. Any other text,
                            // including an empty element, counts as disabled and hides the
                            // settings panel.
                            if(Boolean.parseBoolean(value)){
                                ll_content.setVisibility(View.VISIBLE);
                            }else {
                                ll_content.setVisibility(View.GONE);
                            }
                            iv_enable.setSelected(Boolean.parseBoolean(value));
                        } else if (curNode.equals("UserName")) {
                            String value = rootNode.getTextContent();
                            et_username.setText(value);
                        } else if (curNode.equals("Password")) {
                            String value = rootNode.getTextContent();
                            et_password.setText(value);
                        } else if (curNode.equals("IPAddress")) {
                            String value = rootNode.getTextContent();
                            et_server.setText(value);
                        } else if (curNode.equals("Port")) {
                            String value = rootNode.getTextContent();
                            et_port.setText(value);
                        } else if (curNode.equals("TransferContentTypeMask")) {
                            // Shown where the save reads it back from.
                            String value = rootNode.getTextContent();
                            tv_upload_content.setText(value);
                        } else if (curNode.equals("FTPMode")) {
                            String value = rootNode.getTextContent();
                            // Only the exact text "Active" clears the passive switch. "PASV", an
                            // empty value or anything else sets it.
                            if("Active".equals(value)){
                                iv_passive_mode.setSelected(false);
                            }else {
                                iv_passive_mode.setSelected(true);
                            }
                        } else if (curNode.equals("StorageDirectory")) {
                            String value = rootNode.getTextContent();
                            et_save_folder.setText(value);
                        } else if (curNode.equals("Status")) {
                            String value = rootNode.getTextContent();
                            tv_status.setText(value);
                        }
                    }
                } else if (http.contains("<ResponseStatus ") || http.contains("<ResponseStatus>")) {
                    http = http.substring(http.indexOf("<ResponseStatus"), http.length());
                    try {
                        document = documentBuilderFactory.newDocumentBuilder().parse(new ByteArrayInputStream(http.getBytes("UTF-8")));
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        Toast.makeShort(mcontext, getString(R.string.setting_save_failed));
                        return;
                    }
                    NodeList nodeList = document.getDocumentElement().getChildNodes();
                    // "-1" marks that no statusCode element was found. Only a code of 0 is
                    // reported as a successful save.
                    String statuCode = "-1";
                    for (int loop = 0; loop < nodeList.getLength(); loop++) {
                        Node rootNode = nodeList.item(loop);
                        String curNode = rootNode.getNodeName();
                        if (curNode.equals("statusCode")) {
                            // If several statusCode elements appear, the last one read wins.
                            statuCode = rootNode.getFirstChild().getNodeValue();
                        }
                    }
                    if (!"0".equals(statuCode)) {
                        Toast.makeShort(mcontext, getString(R.string.setting_save_failed));
                    } else {
                        Toast.makeShort(mcontext, getString(R.string.save_success));
                        // A successful save closes the hosting activity, so the screen is left
                        // only after the device returns code 0.
                        mcontext.finish();
                    }
                }
            }

        }
    };
    // 计时等待结果
    private Timer timerClose;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The views are looked up later in initView through getView(), which only works after this
        // layout has been returned.
        return inflater.inflate(R.layout.fragment_set_ftp, container, false);
    }

    @Override
    protected void initView() {
        // The hosting activity is kept for the receiver, toasts, dialogs and finish().
        mcontext = getActivity();

        // tv_page_title and right_operate belong to the inherited title bar. The right image
        // becomes a save button handled in onClick.
        tv_page_title.setText(getString(R.string.set_ftp));
        modifyRightImage(R.drawable.device_save);
        right_operate.setOnClickListener(this);

        ll_content = getView().findViewById(R.id.ll_content);
        et_server = getView().findViewById(R.id.et_server);
        et_port = getView().findViewById(R.id.et_port);
        et_username = getView().findViewById(R.id.et_username);
        et_password = getView().findViewById(R.id.et_password);
        et_save_folder = getView().findViewById(R.id.et_save_folder);

        iv_enable = getView().findViewById(R.id.iv_enable);
        iv_passive_mode = getView().findViewById(R.id.iv_passive_mode);
        tv_upload_content = getView().findViewById(R.id.tv_upload_content);
        tv_status = getView().findViewById(R.id.tv_status);

        btn_ftp_submit = getView().findViewById(R.id.btn_ftp_submit);
        btn_ftp_test = getView().findViewById(R.id.btn_ftp_test);


        // tv_upload_content and tv_status get listeners too, but their onClick cases do nothing.
        initBtnOperate(iv_enable, iv_passive_mode, tv_upload_content, tv_status, btn_ftp_submit, btn_ftp_test);
    }

    /**
     * Registers this fragment as the click listener of each given view.
     */
    private void initBtnOperate(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    @Override
    protected void setUpView() {
        // The receiver is registered before the request is sent, so it is already listening when
        // the reply arrives.
        regFilter();

        progressShow = true;
        // The dialog stays up until the receiver dismisses it. If no broadcast arrives, nothing
        // here closes it.
        pd = Utils.loading(mcontext, getString(R.string.loading));

        // The device id comes from the "DID" argument and is used by every later request and by
        // the save permission check.
        DID = getArguments().getString("DID");

        // The third argument is passed empty. The reply comes back through receiverCallback.
        DevicesManage.getInstance().cmd902(DID, "GET /Network/FTP HTTP/1.0", "");
    }

    @Override
    public void onClick(View v) {
        // Taps that come too soon after the previous one are ignored.
        if(Utils.isFastDoubleClick()){
            return;
        }

        switch (v.getId()) {
            case R.id.iv_enable:
                // Uses the same rule as loading: selected means enabled, and the settings panel is
                // shown only then.
                boolean isSelected = iv_enable.isSelected();
                if(isSelected){
                    ll_content.setVisibility(View.GONE);
                }else {
                    ll_content.setVisibility(View.VISIBLE);
                }
                iv_enable.setSelected(!isSelected);
                break;
            case R.id.iv_passive_mode:
                boolean passive_mode = iv_passive_mode.isSelected();
                iv_passive_mode.setSelected(!passive_mode);
                break;
            case R.id.tv_upload_content:
                break;
            case R.id.tv_status:

                break;
            case R.id.btn_ftp_test:
                ftpTest();
                break;
            case R.id.btn_ftp_submit:
            // The form button and the title bar save image share this path.
            case R.id.right_operate:
                // When Utils.isSetAuth returns true for this device, the save stops here.
                // setFTPInfo runs only when it returns false.
                boolean isAuth = Utils.isSetAuth(mcontext, FList.getInstance().getDeviceVOById(DID));
                if(isAuth){
                    return;
                }
                setFTPInfo();
                break;
        }
    }

    /**
     * Sends a fixed ConnectionConfig body to "/Network/WifiParamTest". Nothing from the form
     * fields goes into it, and no branch of the receiver parses a ConnectionConfig reply.
     */
    private void ftpTest() {
        StringBuffer reqstr = new StringBuffer();
        reqstr.append("<?xml version=\"1.0\" encoding=\"utf 8\"?>");
        reqstr.append("<ConnectionConfig>");
        reqstr.append("<SSID>< req,xs:string----></SSID>");
        reqstr.append("<MACAddress>< ro,req,xs:string----></MACAddress>");
        reqstr.append("<NetworkType>< req,xs:string,managed,Ad hoc----></NetworkType>");
        reqstr.append("<AuthMode><!--req,xs:string,OPEN,SHRED,WEPAUTO,WPAPSK,WPA2PSK,WPANONE,WPA,WPA2,NOPASSWORD--></AuthMode>");
        reqstr.append("<WEP>");
        reqstr.append("<KeyID><!--req,xs:integer,\u201d1-4\u201d--></KeyID>");
        reqstr.append("<keyList>");
        reqstr.append("<Key>");
        reqstr.append("<ID><!\u2014req,xs:integer--></ID>");
        reqstr.append("<KeyType><!\u2014req,xs:string,\u201dHEX,ASCII\u201d--></KeyType>");
        reqstr.append("<KeyValue><!--opt,xs:string--></KeyValue>");
        reqstr.append("</Key>");
        reqstr.append("</keyList>");
        reqstr.append("</WEP>");
        reqstr.append("<WPA>");
        reqstr.append("<EncryptType><!--req,xs:string,NONE,WEP,TKIP,AES--></EncryptType>");
        reqstr.append("<Key>");
        reqstr.append("<KeyType><!--req,xs:string,\u201dASCII\u201d--></KeyType>");
        reqstr.append("<KeyValueBase64><!--req,xs:string,\u201dthe length of the source string is 8-31, and this value will be codec by base64\u201d--></KeyValueBase64>");
        reqstr.append("</key>");
        reqstr.append("</WPA>");
        reqstr.append("</ConnectionConfig>");
        Log.e(TAG, "param xml=" + reqstr.toString());
        // The request line, a blank line (\r\n\r\n), then the body, laid out like an HTTP message.
        DevicesManage.getInstance().cmd902(DID, "PUT /Network/WifiParamTest \r\n\r\n " + reqstr.toString(), "");
    }

    /**
     * Collects the form state, checks the two required fields, builds the FTP XML and sends it
     * with PUT. The device's ResponseStatus reply is handled by receiverCallback.
     */
    private void setFTPInfo(){
        boolean enable = iv_enable.isSelected();
        boolean passive_mode = iv_passive_mode.isSelected();
        String server = et_server.getText().toString();
        String port = et_port.getText().toString();
        String username = et_username.getText().toString();
        String password = et_password.getText().toString();
        String save_folder = et_save_folder.getText().toString();
        String status = tv_status.getText().toString();
        String upload_content = tv_upload_content.getText().toString();

        // Only the server and port are required, checked in that order, so only the first missing
        // one is reported. The other fields may be empty.
        if (Tools.isEmpty(server)) {
            Toast.makeShort(mcontext, getString(R.string.email_field_required, getString(R.string.email_host)));
            return;
        }
        if (Tools.isEmpty(port)) {
            Toast.makeShort(mcontext, getString(R.string.email_field_required, getString(R.string.email_port)));
            return;
        }
        StringBuffer buffer = new StringBuffer();
        // Field values are added to the XML with XML special characters escaped.
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        buffer.append("<FTP");
        buffer.append(" Version=\"1.0\"");
        buffer.append(" xmlns=\"http://schema.example/ver10/XMLSchema\">");
        buffer.append("<Enable>");
        // Appended as "true" or "false", which the load step reads back with parseBoolean.
        buffer.append(enable);
        buffer.append("</Enable>");

        buffer.append("<UserName>");
        buffer.append(escapeXml(username));
        buffer.append("</UserName>");

        buffer.append("<Password>");
        buffer.append(escapeXml(password));
        buffer.append("</Password>");

        buffer.append("<IPAddress>");
        buffer.append(escapeXml(server));
        buffer.append("</IPAddress>");

        buffer.append("<Port>");
        buffer.append(escapeXml(port));
        buffer.append("</Port>");

        buffer.append("<TransferContentTypeMask>");
        buffer.append(escapeXml(upload_content));
        buffer.append("</TransferContentTypeMask>");

        buffer.append("<FTPMode>");
        // Written in the words the load step reads: "Active" clears the passive switch, anything
        // else sets it.
        buffer.append(passive_mode ? "PASV" : "Active");
        buffer.append("</FTPMode>");

        buffer.append("<StorageDirectory>");
        buffer.append(escapeXml(save_folder));
        buffer.append("</StorageDirectory>");

        buffer.append("<Status>");
        buffer.append(escapeXml(status));
        buffer.append("</Status>");

        buffer.append("</FTP>");
        // There is no blank-line space before the XML, unlike ftpTest's request.
        DevicesManage.getInstance().cmd902(DID, "PUT /Network/FTP \r\n\r\n" + buffer.toString(), "");
    }

    /**
     * Replaces "&" first so the "&" in entities added by later replacements is not escaped again.
     * For example, "a<b&c" becomes "a&lt;b&amp;c".
     */
    private static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    public void regFilter() {
        isRegFilter = true;
        IntentFilter myIntentFilter = new IntentFilter();
        // RET_DEVICECAP is received too, but the receiver only acts on GET_SET_CONFIG_BY_HTTP. For
        // this action it only dismisses the loading dialog.
        myIntentFilter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        myIntentFilter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");

        // Broadcasts from other apps are kept out: from Android 13 by the not-exported flag, and
        // before it, where that flag is ignored, by a signature permission that only this app holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mcontext.registerReceiver(receiverCallback, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mcontext.registerReceiver(receiverCallback, myIntentFilter,
                    mcontext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses getActivity() rather than mcontext, so the fragment must still be attached here.
        if (isRegFilter) {
            getActivity().unregisterReceiver(receiverCallback);
        }
    }

    /**
     * Countdown for timeOutLoadOperate, in timer ticks. It starts at 5 and is put back to 5 when
     * the timeout fires.
     */
    private int longest = 5;
    /**
     * Bound to the looper of the thread that constructs the fragment. The timer posts to it so the
     * toast is shown there instead of on the timer thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeShort(mcontext,
                    getString(R.string.device_unsupport));
        }
    };

    /**
     * Starts a one-second timer whose first tick runs immediately. The first tick asks the device
     * for its email settings, and the fifth tick ends the wait.
     */
    private void timeOutLoadOperate() {
        timerClose = new Timer("time_out_load_operate");
        timerClose.schedule(new TimerTask() {

            @Override
            public void run() {
                // Request the settings only on the first tick
                if (longest-- == 5) {
                    DevicesManage.getInstance().getEmailSetting(DID);
                }
                // Trace: ticks one to five take longest from 5 down to 0, so this branch runs on
                // the fifth tick, about four seconds after start. It then resets the counter,
                // stops the timer, closes the dialog, posts the unsupported-device toast and
                // finishes the activity.
                if (longest == 0) {
                    longest = 5;
                    timerClose.cancel();
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    mHandler.sendMessage(new Message());
                    getActivity().finish();
                }
            }
        }, 0, 1000);
    }

}
