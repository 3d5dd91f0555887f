/*
 * Shows a live video preview of one device channel and lets the user adjust five picture values
 * (brightness, contrast, saturation, hue, sharpness) with seek bars. setUpView registers a
 * broadcast receiver, opens the stream and sends a GET for the channel's Color resource. The
 * receiver parses the XML reply into the string fields, and getImage pushes those fields into the
 * seek bars and labels. Saving builds a Color XML body from the same fields and sends it as a PUT;
 * a ResponseStatus reply comes back through the same receiver and shows a success or failure
 * toast. onDestroy unregisters the receiver and tears down the stream.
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * @函数功能:图像设置
 **/

public class ImageSetFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "ImageSetFragment";


    /**
     * Set from getActivity in initView and used for the loading dialog, receiver registration and
     * toasts.
     */
    private Activity mcontext;
    /**
     * Set by regFilter so onDestroy calls unregisterReceiver only after a registration, and only
     * once.
     */
    private boolean isRegFilter = false;
    private Monitor m_monitor;

    private Button btn_reset_default;                                            //系统默认
    private SeekBar sb_brightness, sb_contrast, sb_saturation, sb_hue, sb_sharpness;
    private TextView tv_brightness, tv_contrast, tv_saturation, tv_hue, tv_sharpness;
    /**
     * Zero-based channel index kept as text; device URLs use index + 1, so "0" addresses
     * /Images/1/Color.
     */
    private String channel = "0";
    private ProgressDialog pd;
    /**
     * True while the loading dialog pd is on screen; every dismissal path clears it first, so
     * dismiss runs at most once per showing.
     */
    private boolean progressShow = false;
    private DeviceVO deviceVO;
    private String DID;
    /**
     * Sent to openVideoStream as the stream quality, converted to text.
     */
    public int quality = 5;
    private String mode;
    /**
     * Picture values are held as text because they come from and go into XML; getImage parses them
     * with Integer.parseInt.
     */
    private String brightness;
    private String contrast;
    private String saturation;
    private String hue;
    private String sharpness;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_image, container, false);
    }

    @Override
    protected void initView() {
        mcontext = getActivity();
        showRightOperate();
        tv_page_title.setText(getString(R.string.set_image));
        modifyRightImage(R.drawable.device_save);
        // The fragment is the click listener for the save icon and the reset button, and the
        // change listener for all five seek bars; the callbacks tell views apart by id.
        right_operate.setOnClickListener(this);


        m_monitor = (Monitor) this.getView().findViewById(R.id.monitor_view);
        btn_reset_default = (Button) this.getView().findViewById(R.id.btn_reset_default);
        sb_brightness = (SeekBar) this.getView().findViewById(R.id.sb_brightness);
        sb_contrast = (SeekBar) this.getView().findViewById(R.id.sb_contrast);
        sb_saturation = (SeekBar) this.getView().findViewById(R.id.sb_saturation);
        sb_hue = (SeekBar) this.getView().findViewById(R.id.sb_hue);
        sb_sharpness = (SeekBar) this.getView().findViewById(R.id.sb_sharpness);
        tv_brightness = (TextView) this.getView().findViewById(R.id.tv_brightness);
        tv_contrast = (TextView) this.getView().findViewById(R.id.tv_contrast);
        tv_saturation = (TextView) this.getView().findViewById(R.id.tv_saturation);
        tv_hue = (TextView) this.getView().findViewById(R.id.tv_hue);
        tv_sharpness = (TextView) this.getView().findViewById(R.id.tv_sharpness);
        sb_brightness.setOnSeekBarChangeListener(this);
        sb_contrast.setOnSeekBarChangeListener(this);
        sb_saturation.setOnSeekBarChangeListener(this);
        sb_hue.setOnSeekBarChangeListener(this);
        sb_sharpness.setOnSeekBarChangeListener(this);


        btnView(btn_reset_default);


    }

    @Override
    protected void setUpView() {
        // The receiver is registered before the GET is sent, so the reply broadcast can be caught.
        regFilter();
        progressShow = true;
        // The dialog stays up until the first matching broadcast reaches receiverCallback.
        pd = Utils.loading(mcontext, getString(R.string.loading));
        DID = getArguments().getString("DID");

        deviceVO = FList.getInstance().getDeviceVOById(DID);
        m_monitor.setDID(DID);
        m_monitor.setMchannel(Integer.parseInt(channel));
        // The monitor is registered as the audio/video listener for this DID and channel before
        // the stream is opened, so it can draw the incoming frames.
        DevicesManage.getInstance().regAVListener(DID, Integer.parseInt(channel), m_monitor);

        DevicesManage.getInstance().openVideoStream(DID, channel, String.valueOf(quality), null);
        // Converts the zero-based channel to the device's one-based path segment, e.g. "0" becomes
        // "1".
        String channel_tmp = String.valueOf(Integer.parseInt(channel) + 1);
        String url = "GET /Images/" + channel_tmp + "/Color";
        // The reply is expected as a GET_SET_CONFIG_BY_HTTP broadcast, with the XML in the "http"
        // extra.
        DevicesManage.getInstance().cmd902(DID, url, "");

    }


    /**
     * Attaches this fragment as click listener to every view passed in.
     */
    private void btnView(View... v) {

        for (View k : v) {
            k.setOnClickListener(this);
        }

    }


    @Override
    public void onClick(View v) {
        // Taps that come too fast are dropped, and when Utils.isSetAuth returns true for the
        // device record the click is ignored.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        if (Utils.isSetAuth(mcontext, FList.getInstance().getDeviceVOById(DID)))
            return;


        int vid = v.getId();

        switch (vid) {
            case R.id.right_operate:
                doSubmit();
                break;
            case R.id.btn_reset_default:
                // Reset sets all five values to "50", shows them through getImage, then saves them
                // to the device at once.
                this.sharpness = "50";
                this.hue = "50";
                this.saturation = "50";
                this.contrast = "50";
                this.brightness = "50";
                getImage();
                doSubmit();
                break;
        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Runs for user drags and for setProgress calls from getImage alike, since fromUser is not
        // checked. Each field is therefore rewritten with the bar's actual progress, which can
        // differ from the text that was set if the bar clamped it.
        switch (seekBar.getId()) {
            case R.id.sb_brightness:
                this.brightness = String.valueOf(progress);
                tv_brightness.setText(brightness);
                break;
            case R.id.sb_contrast:
                this.contrast = String.valueOf(progress);
                tv_contrast.setText(contrast);
                break;
            case R.id.sb_saturation:
                this.saturation = String.valueOf(progress);
                tv_saturation.setText(saturation);
                break;
            case R.id.sb_hue:
                this.hue = String.valueOf(progress);
                tv_hue.setText(hue);
                break;
            case R.id.sb_sharpness:
                this.sharpness = String.valueOf(progress);
                tv_sharpness.setText(sharpness);
                break;

        }


    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    private void doSubmit() {
        // Mode is always sent as "manual", whatever value the device reported.
        this.mode = "manual";
        StringBuffer sb = new StringBuffer();
        // With all values at "50", the body is
        // <Color><Mode>manual</Mode><Brightness>50</Brightness> …
        // <Sharpness>50</Sharpness></Color> after the XML declaration.
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<Color>");
        sb.append("<Mode>");
        sb.append(this.mode);
        sb.append("</Mode>");

        sb.append("<Brightness>");
        sb.append(this.brightness);
        sb.append("</Brightness>");

        sb.append("<Contrast>");
        sb.append(this.contrast);
        sb.append("</Contrast>");


        sb.append("<Saturation>");
        sb.append(this.saturation);
        sb.append("</Saturation>");

        sb.append("<Hue>");
        sb.append(this.hue);
        sb.append("</Hue>");

        sb.append("<Sharpness>");
        sb.append(this.sharpness);
        sb.append("</Sharpness>");


        sb.append("</Color>");
        Log.e(TAG, "param xml=" + sb);
        String ch_tmp = String.valueOf(Integer.parseInt(this.channel) + 1);

        // The request line, a blank CRLF pair and the XML body are passed to cmd902 as one string.
        String url = "PUT /Images/" + ch_tmp + "/Color \r\n\r\n " + sb.toString();
        DevicesManage.getInstance().cmd902(this.DID, url, "");


    }


    private void getImage() {
        // Throws NumberFormatException on non-numeric text; the receiver catches it. Bars set
        // before the failing value keep their new positions.
        sb_brightness.setProgress(Integer.parseInt(this.brightness));
        sb_contrast.setProgress(Integer.parseInt(this.contrast));
        sb_saturation.setProgress(Integer.parseInt(this.saturation));
        sb_hue.setProgress(Integer.parseInt(this.hue));
        sb_sharpness.setProgress(Integer.parseInt(this.sharpness));

        tv_brightness.setText(this.brightness);
        tv_contrast.setText(this.contrast);
        tv_saturation.setText(this.saturation);
        tv_hue.setText(this.hue);
        tv_sharpness.setText(this.sharpness);

    }


    /**
     * 注册广播
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter itfilter = new IntentFilter();
        // Three actions are registered, and any of them dismisses the loading dialog, but only
        // GET_SET_CONFIG_BY_HTTP is parsed.
        itfilter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        itfilter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        itfilter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        // From API 33, dynamic receivers need an export flag. Older versions register with a
        // permission named after the package instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mcontext.registerReceiver(receiverCallback, itfilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mcontext.registerReceiver(receiverCallback, itfilter,
                    mcontext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    BroadcastReceiver receiverCallback = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(intent.getAction())) {
                String ret = intent.getStringExtra("result");
                String xmlText = intent.getStringExtra("http");
                // Any result other than "ok" is logged and the reply is ignored.
                if (!ret.equals("ok")) {
                    Log.e(TAG, "get audio set failed,http=" + xmlText);
                    return;
                }
                Log.e(TAG, "http=" + xmlText);
                int type = 0;
                String xml = "";
                // The reply type decides handling: 1 for a Color document, 2 for a ResponseStatus.
                // The substring drops whatever text precedes that element, so only the XML is
                // parsed.
                if (xmlText.contains("<Color ") || xmlText.contains("<Color>")) {
                    type = 1;
                    xml = xmlText.substring(xmlText.indexOf("<Color"), xmlText.length());
                } else if (xmlText.contains("<ResponseStatus ") || xmlText.contains("<ResponseStatus>")) {
                    type = 2;
                    xml = xmlText.substring(xmlText.indexOf("<ResponseStatus"), xmlText.length());
                }
                if (type == 0) return;
                NodeList nodeList = Utils.getNodeList(xml);
                // An unparsable document ends handling here, and the fields keep their earlier
                // values.
                if (nodeList == null) return;
                if (type == 1) {
                    // Elements with other names are skipped; a value element missing from the
                    // reply leaves its field unchanged.
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);

                        if (node.getNodeName()
                                .equals("Mode")) {
                            ImageSetFragment.this.mode = node.getFirstChild()
                                    .getTextContent();
                        } else if (node.getNodeName()
                                .equals("Brightness")) {
                            ImageSetFragment.this.brightness = node.getFirstChild()
                                    .getTextContent();
                        } else if (node.getNodeName()
                                .equals("Contrast")) {
                            ImageSetFragment.this.contrast = node.getFirstChild()
                                    .getTextContent();
                        } else if (node.getNodeName()
                                .equals("Saturation")) {
                            ImageSetFragment.this.saturation = node.getFirstChild()
                                    .getTextContent();
                        } else if (node.getNodeName()
                                .equals("Hue")) {
                            ImageSetFragment.this.hue = node.getFirstChild()
                                    .getTextContent();
                        } else if (node.getNodeName()
                                .equals("Sharpness")) {
                            ImageSetFragment.this.sharpness = node.getFirstChild()
                                    .getTextContent();
                        }

                    }
                    try {
                        getImage();
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "invalid color value, http=" + xmlText);
                    }
                } else if (type == 2) {
                    // progressShow was cleared at the top of onReceive when the dialog was
                    // showing, so this check only dismisses if it was set again in between.
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    // If no statusCode element is present, the value stays "-1" and the save
                    // counts as failed. Only a value of 0 counts as success.
                    String statusCode = "-1";
                    // If several statusCode elements appear, the last one wins.
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        if (node.getNodeName()
                                .equals("statusCode")) {
                            statusCode = node.getFirstChild()
                                    .getNodeValue();
                        }
                    }
                    // Surrounding whitespace is trimmed, so " 0 " counts as success; any other
                    // value, including the default "-1", shows the failure toast.
                    if (!"0".equals(statusCode.trim())) {
                        Toast.makeShort(mcontext, getString(R.string.setting_save_failed));
                    } else {
                        Toast.makeShort(mcontext, getString(R.string.save_success));
                    }

                }


            }
        }
    };

    /**
     * Countdown for timeOutLoadOperate, decremented once per timer tick.
     */
    private int longest = 5;
    private Timer timerClose;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered only when regFilter ran and it has not been unregistered
        // yet.
        if (isRegFilter) {
            isRegFilter = false;
            getActivity().unregisterReceiver(receiverCallback);
        }
        // Clears the drawing, closes the stream and removes the listener, undoing what setUpView
        // set up for the same DID and channel.
        if(m_monitor != null){
            m_monitor.clearDraw();
            DevicesManage.getInstance().closeVideoStream(DID, channel);
            DevicesManage.getInstance().unregAVListener(DID, Integer.parseInt(channel), m_monitor);
        }
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the fragment. It lets the timer thread show the timeout toast there.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeShort(mcontext, getString(R.string.device_timeout));
        }

    };

    /**
     * Ticks start at once and repeat every 1000 ms on a Timer thread. Tick 1 sees longest == 5,
     * requests the OSD and leaves 4. Ticks 2 to 4 count down to 1. Tick 5, about 4 s in, leaves 0:
     * the timer is cancelled, the dialog dismissed, the timeout toast posted and the activity
     * finished.
     */
    protected void timeOutLoadOperate() {
        timerClose = new Timer("time_out_load_operate");
        timerClose.schedule(new TimerTask() {
            public void run() {
                if (longest-- == 5) {
                    DevicesManage.getInstance().getOSD(DID, channel);

                }
                if (longest == 0) {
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
