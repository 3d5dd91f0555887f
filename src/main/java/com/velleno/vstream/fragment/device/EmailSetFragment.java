/*
 * Loads a device's SMTP alert-mail settings, shows them in an editable form, and sends either a
 * test mail request or the edited settings back to the device. setUpView registers
 * receiverCallback, shows a loading dialog, fills the interval and security spinner lists and
 * sends a GET through DevicesManage.cmd902. The reply comes back as a broadcast whose HTTP body is
 * parsed into an EmailInfoVO and written into the views by initEmailInfo. Saving validates the
 * form, rebuilds the EmailInfoVO (keeping the config mode and schedule from the loaded one),
 * serializes it to XML and sends a PUT. operateType records whether a test or a save was sent
 * last, so the shared ResponseStatus reply shows the matching toast.
 */
package com.velleno.vstream.fragment.device;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.core.utils.ValidateUtil;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.entity.EmailInfoVO;
import com.velleno.vstream.entity.ItemVO;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as the click listener for every toggle image, the test button and the title bar's
 * right-hand save action, so onClick dispatches on the view id.
 */
public class EmailSetFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = EmailSetFragment.class.getSimpleName();

    /**
     * The hosting activity, captured in initView; toasts, the loading dialog and receiver
     * registration all go through it.
     */
    private Context mcontext;
    private LinearLayout ll_content;
    /**
     * These images work as switches: their selected state is the only record of enable, auth and
     * snapshot, and setEmailInfo reads it back when saving.
     */
    private ImageView iv_enable, iv_auth_enable, iv_attach_snapshot,iv_eye_pwd;
    private EditText et_host, et_port, et_sender_addr, et_sender_psw, et_receiver1, et_receiver2, et_receiver3, et_subject, et_content;
    private Spinner s_interval;
    private Spinner sp_security;
    private Button btn_test_email;

    /**
     * Device id from the fragment arguments; every cmd902 call is addressed to it.
     */
    private String DID;
    /**
     * Settings parsed from the last GET reply. It stays null until that reply arrives, and
     * setEmailInfo does nothing while it is null. Each save replaces it with the edited values.
     */
    private EmailInfoVO email;

    /**
     * Lets onDestroy unregister only when regFilter actually ran.
     */
    private boolean isRegFilter = false;
    /**
     * True while the loading dialog pd is up. Readers clear it before calling dismiss, so the
     * dialog is dismissed once per show.
     */
    private boolean progressShow = false;
    /**
     * In both lists, an ItemVO name is the value exchanged with the device and its value is the
     * label shown. Spinner positions index straight into these lists.
     */
    private List<ItemVO> intervalList = new ArrayList<>();
    private List<ItemVO> securityList = new ArrayList<>();
    /**
     * Created only by timeOutLoadOperate; a settings reply cancels it so the timeout does not
     * fire.
     */
    private Timer timerClose;
    private ProgressDialog pd;

    private boolean mIsShow = false;        // 是否显示密码

    /**
     * Set by testEmail and setEmailInfo and read when a ResponseStatus reply arrives, to choose
     * between the test-mail and save messages.
     */
    private int operateType = 0;   // 0 test mail; 1 modify email info

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_email, container, false);
    }

    @Override
    protected void initView() {
        // Assigned before anything else because the handlers and setUpView use mcontext for
        // toasts, dialogs and receiver registration.
        mcontext = getActivity();

        // The right-hand title action becomes the save button; onClick routes R.id.right_operate
        // to setEmailInfo.
        showRightOperate();
        tv_page_title.setText(getString(R.string.set_email));
        modifyRightImage(R.drawable.device_save);
        right_operate.setOnClickListener(this);

        ll_content = (LinearLayout) getView().findViewById(R.id.ll_content);

        iv_enable = (ImageView) getView().findViewById(R.id.iv_enable);
        iv_auth_enable = (ImageView) getView().findViewById(R.id.iv_auth_enable);
        iv_attach_snapshot = (ImageView) getView().findViewById(R.id.iv_attach_snapshot);
        iv_eye_pwd = (ImageView) getView().findViewById(R.id.iv_eye_pwd);
        // Only click listeners are attached here; the selected states are set later from the
        // device reply in initEmailInfo.
        initBtnOperate(iv_enable, iv_auth_enable, iv_attach_snapshot,iv_eye_pwd);

        et_host = (EditText) getView().findViewById(R.id.et_host);
        et_port = (EditText) getView().findViewById(R.id.et_port);
        sp_security = (Spinner) getView().findViewById(R.id.sp_security);
        et_sender_addr = (EditText) getView().findViewById(R.id.et_sender_addr);
        et_sender_psw = (EditText) getView().findViewById(R.id.et_sender_psw);
        et_receiver1 = (EditText) getView().findViewById(R.id.et_receiver1);
        et_receiver2 = (EditText) getView().findViewById(R.id.et_receiver2);
        et_receiver3 = (EditText) getView().findViewById(R.id.et_receiver3);
        s_interval = (Spinner) getView().findViewById(R.id.s_interval);
        et_subject = (EditText) getView().findViewById(R.id.et_subject);
        et_content = (EditText) getView().findViewById(R.id.et_content);
        btn_test_email = (Button) getView().findViewById(R.id.btn_test_email);

        btn_test_email.setOnClickListener(this);
    }

    // 初始化按钮事件
    private void initBtnOperate(ImageView... views) {
        // Every passed view shares this fragment as its listener, so onClick must handle each of
        // their ids.
        for (ImageView iv : views) {
            iv.setOnClickListener(this);
        }
    }

    @Override
    protected void setUpView() {
        // The receiver is registered before the GET below is sent, so a fast reply is not lost.
        regFilter();

        // The flag is raised together with the dialog; the first broadcast of any registered
        // action clears it and dismisses the dialog.
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));

        // The fragment must be created with an argument bundle holding "DID", or getArguments()
        // returns null here.
        DID = getArguments().getString("DID");

        // Names are minute counts as strings, e.g. name "5" with label "5" plus the localized
        // minute word; initEmailInfo and setEmailInfo convert them to and from seconds.
        intervalList.add(new ItemVO("1", "1" + getString(R.string.minute)));
        intervalList.add(new ItemVO("3", "3" + getString(R.string.minute)));
        intervalList.add(new ItemVO("5", "5" + getString(R.string.minute)));
        intervalList.add(new ItemVO("10", "10" + getString(R.string.minute)));

        MySpinnerAdapter intervalAdapter = new MySpinnerAdapter(getActivity(), intervalList);
        s_interval.setAdapter(intervalAdapter);

        // Names are the raw SMTPTLS values; initEmailInfo must match them exactly, so the SSL
        // entry is stored under name "on" and only labelled "SSL".
        securityList.add(new ItemVO("off", getString(R.string.off)));
        securityList.add(new ItemVO("on", "SSL"));
        securityList.add(new ItemVO("TLS", "TLS"));
        securityList.add(new ItemVO("STARTTLS", "STARTTLS"));

        MySpinnerAdapter securityAdapter = new MySpinnerAdapter(getActivity(), securityList);
        sp_security.setAdapter(securityAdapter);

        // Requests the current settings; the answer is handled by receiverCallback under the
        // generic HTTP-config action.
        DevicesManage.getInstance().cmd902(DID, "GET /Network/Email", "");
    }

    @Override
    public void onClick(View v) {
        // Repeated taps within Utils' double-click window are dropped, so one tap cannot send the
        // same command twice.
        if(Utils.isFastDoubleClick()){
            return;
        }
        int id = v.getId();
        // Turning mail off only hides ll_content and leaves the fields filled, so a later save
        // still sends them along with Enable=false.
        if (id == R.id.iv_enable) {
            boolean isSelect = iv_enable.isSelected();
            if (isSelect) {
                ll_content.setVisibility(View.GONE);
            } else {
                ll_content.setVisibility(View.VISIBLE);
            }
            iv_enable.setSelected(!isSelect);
        } else if (id == R.id.iv_auth_enable) {
            boolean is_auth = iv_auth_enable.isSelected();
            iv_auth_enable.setSelected(!is_auth);
        } else if (id == R.id.iv_attach_snapshot) {
            boolean is_attach = iv_attach_snapshot.isSelected();
            iv_attach_snapshot.setSelected(!is_attach);
        } else if (id == R.id.iv_eye_pwd) {
            pwdShow();
        } else if (id == R.id.btn_test_email) {
            // When Utils.isSetAuth returns true for this device, the test mail is not sent; the
            // save branch below uses the same check.
            if(Utils.isSetAuth(mcontext, FList.getInstance().getDeviceVOById(DID))){
                return;
            }
            testEmail();
        } else if (id == R.id.right_operate) {
            if(Utils.isSetAuth(mcontext, FList.getInstance().getDeviceVOById(DID))){
                return;
            }
            setEmailInfo();
        }
    }

    /**
     * mIsShow holds the current mode: false means masked, so the first tap reveals the password
     * and the second masks it again.
     */
    private void pwdShow(){
        if(!mIsShow){
            iv_eye_pwd.setSelected(true);
            et_sender_psw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }else{
            iv_eye_pwd.setSelected(false);
            et_sender_psw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // Changing the input type puts the cursor back at the start, so it is moved to the end of
        // the existing text.
        Editable edit = et_sender_psw.getText();
        Selection.setSelection(edit, edit.length());
        mIsShow = !mIsShow;
    }

    private void testEmail() {
        // Marks the pending reply as a test, so a ResponseStatus reply shows the test-mail toasts
        // rather than the save ones. The PUT has no body.
        operateType = 0;
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        DevicesManage.getInstance().cmd902(DID, "PUT /System/SendTestEmail", "");
    }

    private void initEmailInfo(EmailInfoVO email) {
        // Boolean.parseBoolean accepts only "true", ignoring case, so a missing, empty or other
        // value such as "1" turns mail off and hides the form.
        String enable = email.getEnable();
        if (!Tools.isEmpty(enable) && Boolean.parseBoolean(enable)) {
            iv_enable.setSelected(true);
            ll_content.setVisibility(View.VISIBLE);
        } else {
            iv_enable.setSelected(false);
            ll_content.setVisibility(View.GONE);
        }

        String auth_enable = email.getAuth_enable();
        if (!Tools.isEmpty(auth_enable) && Boolean.parseBoolean(auth_enable)) {
            iv_auth_enable.setSelected(true);
        } else {
            iv_auth_enable.setSelected(false);
        }

        String attach_snapshot = email.getAttach_snapshot();
        if (!Tools.isEmpty(attach_snapshot) && Boolean.parseBoolean(attach_snapshot)) {
            iv_attach_snapshot.setSelected(true);
        } else {
            iv_attach_snapshot.setSelected(false);
        }
        String host = email.getHost();
        String port = email.getPort();
        String security = email.getSecurity();
        String sender_addr = email.getSender_addr();
        String sender_psw = email.getSender_psw();
        String receiver_1 = email.getReceiver_1();
        String receiver_2 = email.getReceiver_2();
        String receiver_3 = email.getReceiver_3();
        String interval = email.getInterval();

        et_host.setText(host);
        et_port.setText(port);

        // Linear search for the device's SMTPTLS value among the list names. With no match, or a
        // null value, index ends equal to the list size and the spinner keeps its current
        // position.
        int index = 0;
        for (ItemVO item : securityList) {
            String name = item.getName();
            if (name.equals(security)) {
                break;
            }
            ++index;
        }
        if (index < securityList.size()) {
            sp_security.setSelection(index, true);
        }

        et_sender_addr.setText(sender_addr);
        et_sender_psw.setText(sender_psw);
        // The hint shows only while the field is empty, that is, when the device sent no password.
        et_sender_psw.setHint("******");

        et_receiver1.setText(receiver_1);
        et_receiver2.setText(receiver_2);
        et_receiver3.setText(receiver_3);

        // the device reports the interval in seconds, the list holds minutes
        index = 0;
        for (ItemVO item : intervalList) {
            String name = item.getName();
            // Seconds are divided by 60 with integer division: "300" gives "5", which matches
            // index 2. "90" gives "1", and a value such as "30" gives "0", which matches nothing.
            if (interval != null && name.equals(String.valueOf(Integer.parseInt(interval) / 60))) {
                break;
            }
            ++index;
        }
        if (index < intervalList.size()) {
            s_interval.setSelection(index, true);
        }

        // Null subject or content become empty text rather than being passed on.
        et_subject.setText(email.getSubject() == null ? "" : email.getSubject());
        et_content.setText(email.getContent() != null ? email.getContent() : "");
    }

    private void setEmailInfo() {
        // Set before validation, so a later ResponseStatus reply is reported as a save even if
        // this attempt stops at a check below.
        operateType = 1;
        boolean enable = iv_enable.isSelected();
        boolean auth_enable = iv_auth_enable.isSelected();
        boolean attach_snapshot = iv_attach_snapshot.isSelected();

        String host = et_host.getText().toString();
        String port = et_port.getText().toString();
        String sender_addr = et_sender_addr.getText().toString();
        String sender_psw = et_sender_psw.getText().toString();
        // The spinner position is used as an index into securityList, so choosing the "SSL" label
        // sends the name "on".
        String security = securityList.get(sp_security.getSelectedItemPosition()).getName();
        String receiver_1 = et_receiver1.getText().toString();
        String receiver_2 = et_receiver2.getText().toString();
        String receiver_3 = et_receiver3.getText().toString();
        // The item name is the minute value of the chosen entry; the device takes seconds, as it
        // reports them (see initEmailInfo), e.g. "5" is sent as "300".
        String interval = String.valueOf(Integer.parseInt(intervalList.get(s_interval.getSelectedItemPosition()).getName()) * 60);
        String subject = et_subject.getText().toString();
        String content = et_content.getText().toString();
        // The checks run in order and stop at the first failure, each showing a toast that names
        // the offending field.
        if (Tools.isEmpty(host)) {
            Toast.makeShort(mcontext, getString(R.string.email_field_required, getString(R.string.email_host)));
            return;
        }
        if (Tools.isEmpty(port)) {
            Toast.makeShort(mcontext, getString(R.string.email_field_required, getString(R.string.email_port)));
            return;
        }
        if (Tools.isEmpty(sender_addr)) {
            Toast.makeShort(mcontext, getString(R.string.email_field_required, getString(R.string.email_sender_addr)));
            return;
        }
        String regex = "^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$";
        if (!ValidateUtil.check(regex, sender_addr)) {
            Toast.makeShort(mcontext, getString(R.string.email_format_error, getString(R.string.email_sender_addr)));
            return;
        }

        if (Tools.isEmpty(security)) {
            Toast.makeShort(mcontext, getString(R.string.email_field_required, getString(R.string.email_security)));
            return;
        }

        // Receivers are optional; each one is format-checked only when it is filled in.
        if (!Tools.isEmpty(receiver_1)) {
            if (!ValidateUtil.check(regex, receiver_1)) {
                Toast.makeShort(mcontext, getString(R.string.email_format_error, getString(R.string.email_receiver1)));
                return;
            }
        }
        if (!Tools.isEmpty(receiver_2)) {
            if (!ValidateUtil.check(regex, receiver_2)) {
                Toast.makeShort(mcontext, getString(R.string.email_format_error, getString(R.string.email_receiver2)));
                return;
            }
        }
        if (!Tools.isEmpty(receiver_3)) {
            if (!ValidateUtil.check(regex, receiver_3)) {
                Toast.makeShort(mcontext, getString(R.string.email_format_error, getString(R.string.email_receiver3)));
                return;
            }
        }

        if (Tools.isEmpty(interval)) {
            Toast.makeShort(mcontext, getString(R.string.email_field_required, getString(R.string.email_interval)));
            return;
        }

        // Saving needs settings loaded from the device, because config mode and schedule are
        // copied from them; before the GET reply, nothing is sent.
        if (email == null) {
            return;
        }
        // These two values have no field in the form; carrying them over lets the save return them
        // unchanged.
        String config_mode = email.getConfigMode();
        String schedule = email.getSchedule();


        // The loaded object is replaced by the edited values, so a second save in the same session
        // starts from these.
        email = new EmailInfoVO(String.valueOf(enable), host, port, String.valueOf(auth_enable), security, sender_addr,
                sender_psw, receiver_1, receiver_2, receiver_3, String.valueOf(attach_snapshot), interval, subject ,content, config_mode);
        email.setSchedule(schedule);
        try {
            // The settings are serialized as the EMail XML body; booleans go out as the strings
            // "true" and "false" produced by String.valueOf.
            StringBuffer buffer = new StringBuffer();
            buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            buffer.append("<EMail Version=\"1.0\">");
            buffer.append("<Enable>");
            buffer.append(email.getEnable());
            buffer.append("</Enable>");
            buffer.append("<SMTPServer>");
            buffer.append(escapeXml(email.getHost()));
            buffer.append("</SMTPServer>");
            buffer.append("<SMTPPort>");
            buffer.append(escapeXml(email.getPort()));
            buffer.append("</SMTPPort>");
            buffer.append("<SMTPAuthMethod>");
            buffer.append(email.getAuth_enable());
            buffer.append("</SMTPAuthMethod>");
            buffer.append("<SenderEmailAddress>");
            buffer.append(email.getSender_addr());
            buffer.append("</SenderEmailAddress>");
            // With an empty password field no SenderEmailPassword element is written at all, so
            // saving without retyping sends no password element.
            if(email.getSender_psw()!=null&&email.getSender_psw().length()>0){
                buffer.append("<SenderEmailPassword>");
                buffer.append(escapeXml(email.getSender_psw()));
                buffer.append("</SenderEmailPassword>");
            }
            buffer.append("<AttachedSnapshot>");
            buffer.append(email.getAttach_snapshot());
            buffer.append("</AttachedSnapshot>");
            buffer.append("<ConfigMode>");
            buffer.append(email.getConfigMode());
            buffer.append("</ConfigMode>");
            buffer.append("<RefreshIntervals>");
            buffer.append(email.getInterval());
            buffer.append("</RefreshIntervals>");
            buffer.append("<Topic>");
            buffer.append(escapeXml(email.getSubject()));
            buffer.append("</Topic>");
            buffer.append("<Message>");
            buffer.append(escapeXml(email.getContent()));
            buffer.append("</Message>");
            // The security choice is nested in its own SMTPTLSConfig element, which is also where
            // the parser in receiverCallback reads it back.
            buffer.append("<SMTPTLSConfig Version=\"1.0\">");
            buffer.append("<SMTPTLS>");
            buffer.append(email.getSecurity());
            buffer.append("</SMTPTLS>");
            buffer.append("</SMTPTLSConfig>");
            buffer.append("<ReceiverList Version=\"1.0\" >");
            // Receivers carry fixed IDs 1 to 3 by field. A non-null but blank field still yields a
            // Receiver element with an empty address.
            if (receiver_1 != null) {
                buffer.append("<Receiver>");
                buffer.append("<ID>");
                buffer.append("1");
                buffer.append("</ID>");
                buffer.append("<EmailAddress>");
                buffer.append(receiver_1);
                buffer.append("</EmailAddress>");
                buffer.append("</Receiver>");
            }
            if (receiver_2 != null) {
                buffer.append("<Receiver>");
                buffer.append("<ID>");
                buffer.append("2");
                buffer.append("</ID>");
                buffer.append("<EmailAddress>");
                buffer.append(receiver_2);
                buffer.append("</EmailAddress>");
                buffer.append("</Receiver>");
            }
            if (receiver_3 != null) {
                buffer.append("<Receiver>");
                buffer.append("<ID>");
                buffer.append("3");
                buffer.append("</ID>");
                buffer.append("<EmailAddress>");
                buffer.append(receiver_3);
                buffer.append("</EmailAddress>");
                buffer.append("</Receiver>");
            }
            buffer.append("</ReceiverList>");
            // The schedule is the raw Schedule element text captured when the settings were
            // parsed, spliced in verbatim.
            if (email.getSchedule() != null) {
                buffer.append(email.getSchedule());
            }
            buffer.append("</EMail>");
            // The command text has a request line, a blank line and then the XML body, like an
            // HTTP request. The outcome arrives later as a broadcast handled by receiverCallback.
            DevicesManage.getInstance().cmd902(DID, "PUT /Network/Email \r\n\r\n " + buffer.toString(), "");
        } catch (Exception e) {
        }
    }

    // escapes free text so it cannot break the XML sent to the device
    private static String escapeXml(String text) {
        // Null passes through unchanged.
        if (text == null) {
            return null;
        }
        // Ampersands are replaced first. Otherwise the "&" in the entities added afterwards would
        // be escaped again: "a<b" must give "a&lt;b", not "a&amp;lt;b".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Handles replies for every action registered in regFilter. Any reply first dismisses a
     * pending loading dialog.
     */
    BroadcastReceiver receiverCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(progressShow){
                progressShow = false;
                pd.dismiss();
            }
            String action = intent.getAction();
            String result = "";
            if ("com.welteren.gcd10000.RET_GET_EMAIL_SETTING".equals(action)) {
                // A settings reply means the device answered, so a running timeout timer is
                // stopped.
                if (null != timerClose) {
                    timerClose.cancel();
                }

                result = intent.getStringExtra("result");

            } else if ("com.welteren.gcd10000.RET_SET_EMAIL_SETTING".equals(action)) {       // 设置邮件返回
                result = intent.getStringExtra("result");
                if (!"ok".equals(result)) {
                    return;
                }
                Toast.makeShort(mcontext, getString(R.string.email_modify_success));
                EmailSetFragment.this.getActivity().finish();

            } else if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(action)) {
                String result_flag = intent.getStringExtra("result");
                String http = intent.getStringExtra("http");

                if(!result_flag.equals("ok")){
                    Log.e(TAG, "get email set failed,http="+http);
                    return;
                }

                Log.e(TAG, "get email set ok");
                int type = 0;
                String xmlStr = "";

                // The body's root element picks the handling. EMail is a settings reply (type 1),
                // ResponseStatus answers a PUT (type 2), and anything else is ignored. The
                // substring drops everything before the root tag, such as headers.
                if (http.contains("<EMail ") || http.contains("<EMail>")) {
                    if (null != timerClose) {
                        timerClose.cancel();
                    }
                    xmlStr = http.substring(http.indexOf("<EMail"), http.length());
                    type = 1;
                } else if (http.contains("<ResponseStatus ") || http.contains("<ResponseStatus>")) {
                    xmlStr = http.substring(http.indexOf("<ResponseStatus"), http.length());
                    type = 2;
                }

                if (type == 0) {
                    return;
                }

                // A null node list from Utils.getNodeList means the body could not be used, and
                // the reply is dropped.
                NodeList nodeList = Utils.getNodeList(xmlStr);
                if (nodeList == null) {
                    return;
                }

                if(type==1){
                    // A fresh object is built for every settings reply, so elements missing from
                    // the reply leave their fields unset and do not keep older values.
                    email = new EmailInfoVO();
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        // Elements are matched by name only; if an element appears twice, the
                        // later one overwrites the earlier.
                        if (node.getNodeName().equals("Enable")) {
                            String enable = node.getTextContent().toString();
                            email.setEnable(enable);
                        } else if (node.getNodeName().equals("SMTPServer")) {
                            String host = node.getTextContent().toString();
                            email.setHost(host);
                        } else if (node.getNodeName().equals("SMTPPort")) {
                            String port = node.getTextContent().toString();
                            email.setPort(port);
                        } else if (node.getNodeName().equals("SMTPAuthMethod")) {
                            String auth_enable = node.getTextContent().toString();
                            email.setAuth_enable(auth_enable);
                        } else if (node.getNodeName().equals("SenderEmailAddress")) {
                            String sender_addr = node.getTextContent().toString();
                            email.setSender_addr(sender_addr);
                        } else if (node.getNodeName().equals("SenderEmailPassword")) {
                            String sender_psw = node.getTextContent().toString();
                            email.setSender_psw(sender_psw);
                        } else if (node.getNodeName().equals("AttachedSnapshot")) {
                            String attach_snapshot = node.getTextContent().toString();
                            email.setAttach_snapshot(attach_snapshot);
                        } else if (node.getNodeName().equals("RefreshIntervals")) {
                            String interval = node.getTextContent().toString();
                            email.setInterval(interval);
                        } else if (node.getNodeName().equals("Topic")) {
                            String subject = node.getTextContent().toString();
                            email.setSubject(subject);
                        } else if (node.getNodeName().equals("Message")) {
                            String content = node.getTextContent().toString();
                            email.setContent(content);
                        } else if (node.getNodeName().equals("ConfigMode")) {
                            String config_mode = node.getTextContent().toString();
                            email.setConfigMode(config_mode);
                        } else if (node.getNodeName().equals("Schedule")) {
                            // The Schedule element is cut out of the whole reply as text. Newlines
                            // are removed first because "." does not match them. The greedy prefix
                            // removes everything up to the last "<Schedule", and the suffix
                            // removes everything after the first "</Schedule>". For example,
                            // "<EMail><A/><Schedule><X/></Schedule></EMail>" becomes
                            // "<Schedule><X/></Schedule>".
                            String schedule = xmlStr.replaceAll("\n", "").replaceAll(".+\\<Schedule", "<Schedule").replaceAll("\\<\\/Schedule\\>.+", "</Schedule>");
                            email.setSchedule(schedule);
                        } else if (node.getNodeName().equals("ReceiverList")) {
                            // id counts Receiver elements in document order, ignoring their ID
                            // child. The first three fill receivers 1 to 3, and any further ones
                            // are skipped. Whitespace text nodes fail the name check and are not
                            // counted.
                            NodeList receivelist = node.getChildNodes();
                            int id = 0;
                            for (int ir = 0; ir < receivelist.getLength(); ir++) {
                                Node receive = receivelist.item(ir);
                                if (receive.getNodeName().equals("Receiver")) {
                                    NodeList receives = receive.getChildNodes();
                                    for (int j = 0; j < receives.getLength(); j++) {
                                        Node re = receives.item(j);
                                        if (re.getNodeName().equals("EmailAddress")) {
                                            if (id == 0) {
                                                email.setReceiver_1(re.getTextContent().toString());
                                            } else if (id == 1) {
                                                email.setReceiver_2(re.getTextContent().toString());
                                            } else if (id == 2) {
                                                email.setReceiver_3(re.getTextContent().toString());
                                            }
                                        }
                                    }
                                    id++;
                                }
                            }
                        } else if (node.getNodeName().equals("SMTPTLSConfig")) {
                            // Only the SMTPTLS child is read; its text is later matched against
                            // the securityList names.
                            NodeList smptTLSConfigList = node.getChildNodes();
                            for (int j = 0; j < smptTLSConfigList.getLength(); j++) {
                                Node smptTLSConfig = smptTLSConfigList.item(j);
                                if (smptTLSConfig.getNodeName().equals("SMTPTLS")) {
                                    String smptTLS = smptTLSConfig.getTextContent().toString();
                                    email.setSecurity(smptTLS);
                                }
                            }
                        }
                    }
                    // The parsed settings are applied to the views right away, which also makes a
                    // save possible, since email is now non-null.
                    initEmailInfo(email);
                }else if(type == 2){
                    if(progressShow){
                        progressShow = false;
                        pd.dismiss();
                    }
                    // Starts at "-1" so a reply with no statusCode counts as a failure; only "0"
                    // is treated as success.
                    String ret = "-1";
                    for(int i = 0;i < nodeList.getLength(); i++){
                        Node node = nodeList.item(i);
                        if(node.getNodeName().equals("statusCode")){
                            ret = node.getFirstChild().getNodeValue();
                        }
                    }
                    if("0".equals(ret)){
                        // operateType is still whatever the last test or save set, which ties this
                        // status to that request.
                        if(operateType == 0){
                            Toast.makeShort(mcontext, getString(R.string.email_test_mail_success));
                        }else{
                            Toast.makeShort(mcontext, getString(R.string.email_modify_success));
                        }
                    }else{
                        if(operateType == 0){
                            Toast.makeShort(mcontext, getString(R.string.email_test_mail_failed));
                        }else{
                            Toast.makeShort(mcontext, getString(R.string.setting_save_failed));
                        }
                    }
                }
            }
        }
    };

    public void regFilter() {
        // Set before registering, so onDestroy knows it must unregister.
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        filter.addAction("com.welteren.gcd10000.RET_GET_EMAIL_SETTING");
        filter.addAction("com.welteren.gcd10000.RET_SET_EMAIL_SETTING");
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        // Broadcasts from other apps are kept out: from Android 13 by the not-exported flag, and
        // before it, where that flag is ignored, by a signature permission that only this app holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mcontext.registerReceiver(receiverCallback, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mcontext.registerReceiver(receiverCallback, filter,
                    mcontext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * The receiver was registered on mcontext, the same activity that getActivity() returns here,
     * so this removes that registration.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isRegFilter) {
            getActivity().unregisterReceiver(receiverCallback);
        }
    }

    /**
     * Shows each ItemVO's value as the label, and its item id is the list position. This keeps a
     * spinner's selected position aligned with the list it was built from.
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
            // The closed spinner and its drop-down rows use the same layout and label, built
            // freshly for each call.
            View view = LayoutInflater.from(context).inflate(R.layout.spinner_item, null);
            TextView tv = (TextView) view.findViewById(R.id.itemText);
            tv.setText(getItem(position).getValue());
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.spinner_item, null);
            TextView tv = (TextView) view.findViewById(R.id.itemText);
            tv.setText(getItem(position).getValue());
            return view;
        }
    }

    // 超时处理
    private int longest = 5;
    /**
     * Bound to the looper of the thread that constructs the fragment. The timer thread sends it a
     * message so the unsupported-device toast is shown on that thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeShort(mcontext, getString(R.string.device_unsupport));
        }
    };

    /**
     * Runs a one-second countdown on a background timer. On timeout it closes the dialog, reports
     * the device as unsupported and finishes the activity.
     */
    private void timeOutLoadOperate() {
        timerClose = new Timer("time_out_load_operate");
        TimerTask task = new TimerTask() {
            public void run() {
                // The comparison uses the value before the decrement. When the counter reads 10 on
                // a tick, the GET is resent and the counter drops to 9. Starting from 5, no resend
                // happens and the fifth tick brings it to 0.
                if (longest-- == 10) {
                    DevicesManage.getInstance().cmd902(DID, "GET /Network/Email", "");
                }

                // At 0 the counter is reset to 10, the timer is cancelled, and the loading dialog
                // is dismissed if it is still shown.
                if (longest == 0) {
                    longest = 10;
                    timerClose.cancel();
                    if(progressShow){
                        progressShow = false;
                        pd.dismiss();
                    }
                    mHandler.sendMessage(new Message());
                    EmailSetFragment.this.getActivity().finish();
                }
            }

        };
        timerClose.schedule(task, 0, 1000L);// 每隔1秒执行一次
    }
}
