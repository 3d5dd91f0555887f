/*
 * Shows live video for one channel of a device with two draggable labels, the device name and the
 * time, so the user can edit the name, switch each label on or off and move them. setUpView
 * registers the broadcast receiver, opens the stream and sends a GET for the channel's OSD
 * settings. The receiver parses the reply into the toggles, the name field and device-space
 * positions, and getOSDPosition turns those into pixel margins. Drags update the pixel fields;
 * saving converts them back with setOSDPosition and sends a PUT with an XML body. A ResponseStatus
 * reply carrying statusCode 0 closes the screen, and onDestroy undoes the registration and the
 * stream.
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
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.DateConvertUtils;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.OnDragTouchListener;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OSDSetFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG="OSDSetFragment";
    private Activity mcontext;
    private RelativeLayout rl_content;
    private LinearLayout ll_osd_name,ll_osd_time;
    private TextView tv_osd_name,tv_osd_time;
    private  EditText et_device_name;
    private ImageView iv_view_name, iv_view_time;
    private Monitor m_monitor;
    /**
     * Device id read from the fragment arguments under "DID" and passed to every DevicesManage
     * call.
     */
    private String DID;
    private DeviceVO deviceVO;


    /**
     * Set by regFilter so that onDestroy unregisters the receiver only when it was registered, and
     * only once.
     */
    private boolean isRegFilter = false;
    /**
     * True while the loading dialog is shown; the receiver and the timer both clear it before
     * dismissing, so the dialog is dismissed once.
     */
    private boolean progressShow = false;
    private ProgressDialog pd;
    /**
     * Zero-based channel; request paths use the next number, so "0" becomes /Pictures/1/OSD.
     */
    private String channel = "0";
    public int quality = 5;
    OnDragTouchListener dragTouch;
    /**
     * Pixel size of the preview area, used as the scale when positions are converted to and from
     * the XML values.
     */
    private int viewWidth,viewHeight;
    /**
     * Pixel offsets of the two labels inside rl_content, written by drags or by getOSDPosition.
     */
    private int nameViewX,nameViewY,timeViewX,timeViewY;
    /**
     * Positions on the 703 by 575 scale sent in the XML, filled from the device reply or by
     * setOSDPosition.
     */
    private int namePosX,namePosY,timePosX,timePosY;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_osd, container, false);
    }

    @Override
    protected void initView() {
        // Kept for the dialog, the toasts, receiver registration and finishing the activity.
        mcontext = getActivity();
        showRightOperate();
        tv_page_title.setText(getString(R.string.set_osd));
        modifyRightImage(R.drawable.device_save);
        right_operate.setOnClickListener(this);
        et_device_name =  getView().findViewById(R.id.et_device_name);
        iv_view_name = getView().findViewById(R.id.iv_view_name);
        iv_view_time = getView().findViewById(R.id.iv_view_time);
        rl_content = getView().findViewById(R.id.rl_content);
        ll_osd_name = getView().findViewById(R.id.ll_osd_name);
        ll_osd_time = getView().findViewById(R.id.ll_osd_time);
        tv_osd_name = getView().findViewById(R.id.tv_osd_name);
        tv_osd_time = getView().findViewById(R.id.tv_osd_time);
        m_monitor = getView().findViewById(R.id.monitor_view);

        // Name field taps move the cursor, and the two icons work as on/off toggles through their
        // selected state.
        btnView(et_device_name,iv_view_name,iv_view_time);
        // One listener serves both labels; onDragged tells them apart by view id.
        dragTouch = new OnDragTouchListener();
        ll_osd_name.setOnTouchListener(dragTouch);
        ll_osd_time.setOnTouchListener(dragTouch);
        // Set once from the current time and not refreshed afterwards.
        tv_osd_time.setText(DateConvertUtils.convertDate(new Date(), "yyyy-MM-dd HH:mm:ss"));

    }

    @Override
    protected void setUpView() {
        // Registered before any request is sent, so the receiver is already in place when replies
        // arrive.
        regFilter();
        progressShow = true;
        // The dialog stays up until the first broadcast reaches receiverCallback.
        pd = Utils.loading(mcontext, getString(R.string.loading));
        DID = getArguments().getString("DID");
        deviceVO = FList.getInstance().getDeviceVOById(DID);

        m_monitor.setDID(DID);
        m_monitor.setMchannel(Integer.parseInt(channel));
        // The monitor is registered as the listener for this device and channel before the stream
        // opens; onDestroy reverses both steps.
        DevicesManage.getInstance().regAVListener(DID, Integer.parseInt(channel),m_monitor);
        DevicesManage.getInstance().openVideoStream(DID, channel, String.valueOf(quality), null);
        String newchannel = String.valueOf(Integer.parseInt(channel)+1);
        // The receiver handles a reply containing an <OSD> element as mode 1.
        DevicesManage.getInstance().cmd902(DID,"GET /Pictures/" + newchannel + "/OSD", "");

        int width1 = getResources().getDisplayMetrics().widthPixels;
        // The cast requires rl_content's parent to be a LinearLayout, and the value is the height
        // declared in the layout, not a measured one.
        viewHeight =((LinearLayout.LayoutParams) rl_content.getLayoutParams()).height;
        // Width is taken as the screen width minus 120 pixels, not measured from the view.
        viewWidth = width1-120;

        Log.e(TAG,"width="+viewWidth+",height="+viewHeight);
        dragTouch.setOnDraggableClickListener(new OnDragTouchListener.OnDraggableClickListener() {
            @Override
            public void onDragged(View view, int x, int y) {
                if(view.getId()==R.id.ll_osd_name){
                    nameViewX = x;
                    nameViewY = y;
                    // Y is capped at viewHeight, for example y 700 with viewHeight 600 is stored
                    // as 600, which setOSDPosition maps to 575; X is stored unchanged.
                    if(nameViewY>=viewHeight){
                        nameViewY = viewHeight;
                    }

                }else if(view.getId()==R.id.ll_osd_time){
                    timeViewX = x;
                    timeViewY = y;
                    if(timeViewY>=viewHeight){
                        timeViewY = viewHeight;
                    }

                }
                Log.e(TAG,"draggable left="+x+",top="+y);
            }

            // Plain clicks on a label do nothing.
            @Override
            public void onClick(View view) {

            }
        });
    }


    private void btnView(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        // A second click that comes too soon after the previous one is ignored.
        if (Utils.isFastDoubleClick())
            return;
        switch (view.getId()) {
            case R.id.et_device_name:
                Editable etable = et_device_name.getText();
                // Moves the cursor to the end of the current text.
                Selection.setSelection(etable, etable.length());
                break;
            case R.id.right_operate:
                // Submission happens only when Utils.isSetAuth returns false for this device.
                if (!Utils.isSetAuth(mcontext, FList.getInstance().getDeviceVOById(DID))) {
                    doSubmit();
                }
                break;
            case R.id.iv_view_name:
            case R.id.iv_view_time:
                // doSubmit reads this selected state as the label's Enable flag.
                view.setSelected(!view.isSelected());
                break;
            default:
                break;
        }
    }

    private void doSubmit() {
        String deviceName = et_device_name.getText().toString();
        boolean nameViewEn = iv_view_name.isSelected();
        boolean timeViewEn = iv_view_time.isSelected();
        // Runs before the XML is built so the Pos fields hold the latest dragged positions.
        setOSDPosition();
        StringBuffer df = new StringBuffer();
        df.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        df.append("<OSD>");
        df.append("<DisplayTime>");
        df.append("<Enable>");
        // Booleans are written as "true" or "false", the form the receiver reads back with
        // Boolean.parseBoolean.
        df.append(timeViewEn);
        df.append("</Enable>");
        df.append("<PosX>");
        df.append(timePosX);
        df.append("</PosX>");
        df.append("<PosY>");
        df.append(timePosY);
        df.append("</PosY>");
        df.append("</DisplayTime>");

        df.append("<DisplayName>");
        df.append("<Enable>");
        df.append(nameViewEn);
        df.append("</Enable>");
        df.append("<PosX>");
        df.append(namePosX);
        df.append("</PosX>");
        df.append("<PosY>");
        df.append(namePosY);
        df.append("</PosY>");
        df.append("<Name>");
        // escape markup characters so the name cannot break the XML
        df.append(TextUtils.htmlEncode(deviceName));
        df.append("</Name>");
        df.append("</DisplayName>");

        df.append("</OSD>");


        Log.e(TAG,"param xml="+df);
        String newchannel = String.valueOf(Integer.parseInt(channel)+1);
        // Method, path, a blank-line separator and the XML body are joined into one string; the
        // save result is handled in mode 2 of the receiver.
        DevicesManage.getInstance().cmd902(DID,"PUT /Pictures/" + newchannel + "/OSD" + " \r\n\r\n " + df.toString(),"");
    }

    /**
     * Any of the four registered actions dismisses the loading dialog, but only
     * GET_SET_CONFIG_BY_HTTP is parsed.
     */
    BroadcastReceiver receiverCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(intent.getAction())) {
                String result = intent.getStringExtra("result");
                String xml = intent.getStringExtra("http");
                // Any result other than "ok" is only logged, and the fields stay unchanged.
                if (!result.equals("ok")) {
                    Log.e(TAG, "get audio set failed,http=" + xml);
                } else {
                    Log.e(TAG, "http=" + xml);
                    String strXML = "";

                    int mode = 0;
                    // An <OSD> element marks a settings reply (mode 1) and <ResponseStatus> marks
                    // a save reply (mode 2); text before the element is cut off, and a reply with
                    // neither is ignored.
                    if (xml.contains("<OSD ") || xml.contains("<OSD>")) {
                        strXML = xml.substring(xml.indexOf("<OSD"), xml.length());
                        mode = 1;
                    } else if (xml.contains("<ResponseStatus ") || xml.contains("<ResponseStatus>")) {
                        strXML = xml.substring(xml.indexOf("<ResponseStatus"), xml.length());
                        mode = 2;
                    }
                    if (mode == 0)
                        return;
                    // A null list from Utils.getNodeList stops processing without changing any
                    // field.
                    NodeList aiSetLst = Utils.getNodeList(strXML);
                    if (aiSetLst == null) {
                        return;
                    }
                    if (mode == 1) {
                        Node aiSetNode;
                        NodeList aiSetCfgLst;
                        for (int i = 0; i < aiSetLst.getLength(); ++i) {
                            aiSetNode = aiSetLst.item(i);
                            if (aiSetNode.getNodeName().equals("DisplayTime")) {

                                aiSetCfgLst = aiSetNode.getChildNodes();
                                for (int j = 0; j < aiSetCfgLst.getLength(); ++j) {
                                    Node aiCfgNode = aiSetCfgLst.item(j);
                                    if (aiCfgNode.getNodeName().equals("Enable")) {
                                        String audioTalkPorts = aiCfgNode.getTextContent();
                                        // Boolean.parseBoolean gives true only for "true" in any
                                        // case, so any other text switches the toggle off.
                                        iv_view_time.setSelected(Boolean.parseBoolean(audioTalkPorts));
                                    }
                                    else if (aiCfgNode.getNodeName().equals("PosX")) {
                                        String streamType = aiCfgNode.getTextContent();
                                        // Empty text keeps the previous value, while non-numeric
                                        // text makes Integer.parseInt throw NumberFormatException.
                                        if (streamType != null && streamType.length() > 0) {
                                            timePosX = Integer.parseInt(streamType);
                                        }
                                    }
                                    else if (aiCfgNode.getNodeName().equals("PosY")) {
                                        String streamType = aiCfgNode.getTextContent();
                                        if (streamType != null && streamType.length() > 0) {
                                            timePosY = Integer.parseInt(streamType);
                                        }
                                    }
                                }
                            }
                            else if (aiSetNode.getNodeName().equals("DisplayName")) {
                                aiSetCfgLst = aiSetNode.getChildNodes();
                                for (int j = 0; j < aiSetCfgLst.getLength(); ++j) {
                                    Node aiCfgNode = aiSetCfgLst.item(j);
                                    if (aiCfgNode.getNodeName().equals("Enable")) {
                                        String audioTalkPorts = aiCfgNode.getTextContent();
                                        iv_view_name.setSelected(Boolean.parseBoolean(audioTalkPorts));
                                    } else if (aiCfgNode.getNodeName().equals("PosX")) {
                                        String streamType = aiCfgNode.getTextContent();
                                        if(streamType!=null&&streamType.length()>0)
                                            namePosX = Integer.parseInt(streamType);
                                    } else if (aiCfgNode.getNodeName().equals("PosY")) {
                                        String streamType = aiCfgNode.getTextContent();
                                        if(streamType!=null&&streamType.length()>0)
                                            namePosY = Integer.parseInt(streamType);
                                    } else if (aiCfgNode.getNodeName().equals("Name")) {
                                        // The same name fills both the edit field and the label
                                        // drawn over the video.
                                        String deviceName = aiCfgNode.getTextContent();
                                        et_device_name.setText(deviceName);
                                        tv_osd_name.setText(deviceName);
                                    }
                                }
                            }
                        }
                        // Runs even when some elements were missing; those positions keep their
                        // earlier values, 0 by default.
                        getOSDPosition();
                    } else if (mode == 2) {
                        if (progressShow) {
                            progressShow = false;
                            pd.dismiss();
                        }
                        Node sourceNode;
                        // "-1" stays only when no statusCode element is present; only a code of
                        // 0 counts as success and closes the screen.
                        String statusCode = "-1";
                        // When statusCode appears more than once, the last one wins.
                        for (int i = 0; i < aiSetLst.getLength(); ++i) {
                            sourceNode = aiSetLst.item(i);
                            if (sourceNode.getNodeName().equals("statusCode")) {
                                statusCode = sourceNode.getFirstChild().getNodeValue();
                            }
                        }

                        if (!"0".equals(statusCode.trim())) {
                            Toast.makeShort(mcontext, getString(R.string.setting_save_failed));
                        } else {
                            Toast.makeShort(mcontext, getString(R.string.save_success));
                            // Closes the whole host activity, not just this fragment.
                            mcontext.finish();
                        }
                    }
                }
            }
        }
    };

    private void   getOSDPosition(){
        // Device space to pixels, e.g. namePosX 351 with viewWidth 960 gives (351/703)*960 =
        // 479.3, rounded to 479.
        nameViewX =Math.round((namePosX/703.0f)*viewWidth);
        // For example namePosY 288 with viewHeight 600 gives (288/575)*600 = 300.5, rounded to
        // 301.
        nameViewY=Math.round((namePosY/575.0f)*viewHeight);
        RelativeLayout.LayoutParams nameLayoutParams = (RelativeLayout.LayoutParams)ll_osd_name.getLayoutParams();
        // Margins are measured from the top-left of rl_content, so these pixel offsets place each
        // label.
        nameLayoutParams.setMargins(nameViewX,nameViewY,0,0);

        // Same mapping as the name label, applied to the time position.
        timeViewX = Math.round((timePosX/703.0f)*viewWidth);
        timeViewY = Math.round((timePosY/575.0f)*viewHeight);
        RelativeLayout.LayoutParams timeLayoutParams = (RelativeLayout.LayoutParams)ll_osd_time.getLayoutParams();
        timeLayoutParams.setMargins(timeViewX,timeViewY,0,0);
    }

    private void setOSDPosition(){
        // Pixels back to device space, e.g. 479/960*703 = 350.8, rounded to 351. Both directions
        // round, so loading and then saving without dragging keeps the value.
        namePosX = Math.round(nameViewX/(float)viewWidth*703);
        // Reverse of the Y example above: 301/600*575 = 288.5, rounded back to 288.
        namePosY = Math.round(nameViewY/(float)viewHeight*575);
        timePosX = Math.round(timeViewX/(float)viewWidth*703);
        timePosY = Math.round(timeViewY/(float)viewHeight*575);
    }
    /**
     * Four actions are registered, but only GET_SET_CONFIG_BY_HTTP carries data this fragment
     * reads.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        intentFilter.addAction("com.welteren.gcd10000.RET_GET_OSD");
        intentFilter.addAction("com.welteren.gcd10000.RET_SET_OSD");
        intentFilter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 the flag keeps other apps out; before it, a signature permission does.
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
            // getActivity() is the same activity that mcontext holds from initView, where the
            // receiver was registered.
            getActivity().unregisterReceiver(receiverCallback);
        }
        if (m_monitor != null) {
            // Closes the stream and removes the listener that setUpView added for the same device
            // and channel.
            DevicesManage.getInstance().closeVideoStream(DID, channel);
            DevicesManage.getInstance().unregAVListener(DID, Integer.parseInt(channel), m_monitor);
            m_monitor.clearDraw();
        }
    }
    /**
     * Countdown for timeOutLoadOperate, starting at 5.
     */
    private int longest = 5;
    /**
     * Built on the main thread, so the toast runs there even when the message is sent from the
     * timer thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message paramAnonymousMessage) {
            Toast.makeShort(mcontext, getString(R.string.device_timeout));
        }
    };
    private Timer timerClose;

    /**
     * Ticks once a second starting at once: the first tick requests the OSD and leaves longest at
     * 4, and ticks two to five count down to 0, so about four seconds after the start the timer
     * stops, dismisses the dialog, shows the timeout toast and finishes the activity.
     */
    protected void timeOutLoadOperate() {
        timerClose = new Timer("time_out_load_operate");
        this.timerClose.schedule(new TimerTask() {
            @Override
            public void run() {
                // Post-decrement compares the old value, so only the first tick, while longest is
                // still 5, calls getOSD.
                if (longest-- == 5) {
                    DevicesManage.getInstance().getOSD(DID, channel);
                }
                if (longest == 0) {
                    OSDSetFragment.this.timerClose.cancel();
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    mHandler.sendMessage(new Message());
                    getActivity().finish();
                }
            }
        }, 0, 1000l);
    }
}
