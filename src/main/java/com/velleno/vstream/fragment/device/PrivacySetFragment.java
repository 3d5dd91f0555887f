/*
 * Lets the user turn privacy masking on or off for channel 0 of one device and draw up to four
 * masked zones over its live video. setUpView shows a loading dialog, registers the receiver, asks
 * for device info and opens the stream on a worker thread. When device info comes back, the
 * receiver sends GET /Pictures/1/Mosaic. The XML reply is parsed into privacyList and drawn on
 * DrawMonitor. Saving turns the drawn zones back into device coordinates and sends them with PUT.
 * A ResponseStatus reply with code 0 finishes the activity.
 */
package com.velleno.vstream.fragment.device;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;
import com.velleno.vstream.entity.PrivacyVO;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.device.DrawMonitor;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PrivacySetFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = PrivacySetFragment.class.getName();

    /**
     * Set by regFilter so onDestroy unregisters the receiver at most once, and only if it was
     * registered.
     */
    private boolean isRegFilter = false;

    private ProgressDialog pd;

    private Context mcontext;

    private RelativeLayout rl_content;
    private TextView tv_enable_line, tv_content_line;
    private Button btn_clear, btn_all;

    private ImageView iv_enable;
    private DrawMonitor m_monitor;
    private int viewWidth, viewHeight;
    /**
     * Zero-based channel index kept as a string; requests to the device use it plus one, so "0"
     * becomes path segment "1".
     */
    private String channel = "0";

    /**
     * Holds "true" or "false" as text so it can go straight into the Enable element and come back
     * from it.
     */
    private String privacyEnable = "false";

    /**
     * Passed as text to openVideoStream when the preview stream is opened.
     */
    public int quality = 5;
    /**
     * Reused for both directions: filled from the device reply by getPrivacyInfo and rebuilt from
     * the drawn zones by privacySubmit, and cleared at the start of each.
     */
    private List<PrivacyVO> privacyList = new ArrayList<>();
    private String DID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_privacy, container, false);
    }

    @Override
    protected void initView() {
        // Every later call that needs a Context uses this activity, including receiver
        // registration and unregistration.
        mcontext = getActivity();
        tv_page_title.setText(getString(R.string.set_privacy));
        showRightOperate();
        modifyRightImage(R.drawable.device_save);
        right_operate.setOnClickListener(this);

        iv_enable = getView().findViewById(R.id.iv_enable);
        rl_content = getView().findViewById(R.id.rl_content);
        m_monitor = getView().findViewById(R.id.monitor_view);
        tv_enable_line = getView().findViewById(R.id.tv_enable_line);
        tv_content_line = getView().findViewById(R.id.tv_content_line);
        btn_clear = getView().findViewById(R.id.btn_clear);
        btn_all = getView().findViewById(R.id.btn_all);

        iv_enable.setOnClickListener(this);
        btn_clear.setOnClickListener(this);
        btn_all.setOnClickListener(this);
    }

    @Override
    protected void setUpView() {
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        regFilter();//广播过滤注册
        DID = getArguments().getString("DID");
        DevicesManage.getInstance().getDeviceInfo(DID);

        // Limits the monitor to four zones; each zone becomes one Region element on save.
        m_monitor.setMaxDraw(4);
        m_monitor.setDID(DID);
        m_monitor.setMchannel(Integer.parseInt(channel));
        // The monitor is registered as the audio/video listener for this device and channel, so
        // frames from the stream opened below are drawn on it.
        DevicesManage.getInstance().regAVListener(DID, Integer.parseInt(channel), m_monitor);

        RelativeLayout.LayoutParams pm = (RelativeLayout.LayoutParams) m_monitor.getLayoutParams();

        // match_parent width: screen width minus the horizontal margins
        viewWidth = pm.width == -1 ? m_monitor.getResources().getDisplayMetrics().widthPixels - 120 : pm.width;
        // Height is taken as given, so viewHeight is only a pixel size if the layout sets a fixed
        // height.
        viewHeight = pm.height;
        Log.e(TAG, "width=" + viewWidth + ",height=" + viewHeight);
        // openVideoStream runs off the main thread, so setUpView returns without waiting for the
        // stream to open.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DevicesManage.getInstance().openVideoStream(
                        DID, channel, String.valueOf(quality), null);
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        // Taps that follow too closely on the one before are dropped, so one tap cannot send two
        // saves.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.right_operate) {
            // If Utils.isSetAuth returns true for this device, nothing is submitted.
            if (Utils.isSetAuth(mcontext, FList.getInstance().getDeviceVOById(DID)))
                return;
            privacySubmit();
        } else if (id == R.id.iv_enable) {
            // The toggle only updates the UI and privacyEnable; the device is not told until save.
            boolean isSelected = iv_enable.isSelected();
            iv_enable.setSelected(!isSelected);
            showOrHide(!isSelected);
            privacyEnable = String.valueOf(!isSelected);
        } else if (id == R.id.btn_clear) {
            if (m_monitor != null) {
                m_monitor.clearZoneDraw();
            }
        } else if (id == R.id.btn_all) {
            if (m_monitor != null) {
                m_monitor.selectZoneAll();
            }
        }
    }

    /**
     * Shows or hides the zone editor and its buttons as a group, so masking zones can only be
     * drawn while masking is on.
     */
    private void showOrHide(boolean isSelected) {
        int v = isSelected ? View.VISIBLE : View.GONE;
        rl_content.setVisibility(v);
        m_monitor.setVisibility(v);
        tv_enable_line.setVisibility(v);
        tv_content_line.setVisibility(v);
        btn_clear.setVisibility(v);
        btn_all.setVisibility(v);
    }

    private void privacySubmit() {
        // Re-reads the toggle so the saved Enable matches what is on screen.
        privacyEnable = String.valueOf(iv_enable.isSelected());
        privacyList.clear();
        // Region IDs are numbered from 1 in drawing order, counting only zones that have both
        // corners.
        int i = 1;
        List<DrawMonitor.PointVO> pl = m_monitor.getAllPoint();
        // convert view coordinates to the device's 704x576 coordinate space
        for (DrawMonitor.PointVO point : pl) {
            Point startPaint = point.getStartPaint();
            Point endPaint = point.getEndPaint();
            // 仅按下未拖动的区域还没有终点
            if (startPaint == null || endPaint == null) {
                continue;
            }
            // Scales by 703 and 575, the largest valid indices, and truncates. For example, with
            // viewWidth 960 and x = 480, 480 / 960 * 703 = 351.5, which becomes 351.
            int sx = (int) (startPaint.x / (float) viewWidth * 703);
            int sy = (int) (startPaint.y / (float) viewHeight * 575);
            int ex = (int) (endPaint.x / (float) viewWidth * 703);
            int ey = (int) (endPaint.y / (float) viewHeight * 575);
            privacyList.add(new PrivacyVO(
                    String.valueOf(i), String.valueOf(sx), String.valueOf(sy),
                    String.valueOf(ex), String.valueOf(ey)));
            i++;
        }

        // Builds the Mosaic document by hand. With no complete zones, MosaicRegionList is sent
        // empty, which clears every region on the device.
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        sb.append("<Mosaic Version=\"1.0\">");
        sb.append("<Enable>");
        sb.append(privacyEnable);
        sb.append("</Enable>");
        sb.append("<MosaicRegionList Version=\"1.0\">");
        privacyList.forEach(privacyVO -> {
            sb.append("<Region Version=\"1.0\">");
            sb.append("<ID>").append((privacyVO.getId())).append("</ID>");
            sb.append("<TopLeftX>").append((privacyVO.getTopLeftX())).append("</TopLeftX>");
            sb.append("<TopLeftY>").append((privacyVO.getTopLeftY())).append("</TopLeftY>");
            sb.append("<BottomRightX>").append((privacyVO.getBottomRightX())).append("</BottomRightX>");
            sb.append("<BottomRightY>").append((privacyVO.getBottomRightY())).append("</BottomRightY>");
            sb.append("</Region>");
        });
        sb.append("</MosaicRegionList>");
        sb.append("</Mosaic>");
        String channelNo = String.valueOf(Integer.parseInt(channel) + 1);
        // The request line, a blank line and the XML body travel together in one cmd902 string.
        // The result comes back later as a GET_SET_CONFIG_BY_HTTP broadcast with a ResponseStatus
        // body.
        DevicesManage.getInstance().cmd902(DID, "PUT /Pictures/" + channelNo + "/Mosaic \r\n\r\n " + sb.toString(), "");
    }


    /**
     * Walks the parsed nodes by element name. Only Enable and MosaicRegionList are read, and any
     * other element is skipped. Each Region becomes one PrivacyVO whose fields stay unset if their
     * element is absent.
     */
    private void getPrivacyInfo(NodeList nl) {
        privacyList.clear();
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node.getNodeName().equals("Enable")) {
                privacyEnable = node.getFirstChild().getNodeValue();
            } else if (node.getNodeName().equals("MosaicRegionList")) {
                NodeList childNodes = node.getChildNodes();
                for (int k = 0; k < childNodes.getLength(); k++) {
                    Node node1 = childNodes.item(k);
                    if (node1.getNodeName().equals("Region")) {
                        NodeList childNodes1 = node1.getChildNodes();
                        PrivacyVO privacyVO = new PrivacyVO();
                        for (int m = 0; m < childNodes1.getLength(); m++) {
                            Node node2 = childNodes1.item(m);
                            if (node2.getNodeName().equals("ID")) {
                                privacyVO.setId(node2.getFirstChild().getNodeValue());
                            } else if (node2.getNodeName().equals("TopLeftX")) {
                                privacyVO.setTopLeftX(node2.getFirstChild().getNodeValue());
                            } else if (node2.getNodeName().equals("TopLeftY")) {
                                privacyVO.setTopLeftY(node2.getFirstChild().getNodeValue());
                            } else if (node2.getNodeName().equals("BottomRightX")) {
                                privacyVO.setBottomRightX(node2.getFirstChild().getNodeValue());
                            } else if (node2.getNodeName().equals("BottomRightY")) {
                                privacyVO.setBottomRightY(node2.getFirstChild().getNodeValue());
                            }
                        }
                        privacyList.add(privacyVO);
                    }
                }
            }
        }

        // The parsed text goes through Boolean.parseBoolean, so any value other than "true"
        // (ignoring case) shows masking as off.
        iv_enable.setSelected(Boolean.parseBoolean(privacyEnable));
        showOrHide(Boolean.parseBoolean(privacyEnable));

        List<DrawMonitor.PointVO> list = new ArrayList<>();
        for (PrivacyVO privacyVO : privacyList) {
            String sx = privacyVO.getTopLeftX();
            String sy = privacyVO.getTopLeftY();
            String ex = privacyVO.getBottomRightX();
            String ey = privacyVO.getBottomRightY();
            // Reverses the save scaling. Device x 351 on a 960-pixel view gives 351 / 703 * 960 =
            // 479.3, which becomes 479, so a zone saved and reloaded can move by a pixel.
            int ssx = (int) (Float.valueOf(sx) / 703 * viewWidth);
            int ssy = (int) (Float.valueOf(sy) / 575 * viewHeight);
            int eex = (int) (Float.valueOf(ex) / 703 * viewWidth);
            int eey = (int) (Float.valueOf(ey) / 575 * viewHeight);
            Point sp = new Point(ssx, ssy);
            Point ep = new Point(eex, eey);
            list.add(new DrawMonitor.PointVO(sp, ep));
        }
        // 初始化绘制
        m_monitor.initData(list);
    }


    /**
     * Handles both the device-info reply that starts the load and the HTTP-style replies to GET
     * and PUT.
     */
    BroadcastReceiver receiverCallback = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The loading dialog shown in setUpView is dismissed on the first broadcast of either
            // action. Later broadcasts skip this step.
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            String strAction = intent.getAction();

            if ("com.welteren.gcd10000.RET_DEVICEINFO".equals(strAction)) {
                String channelNo = String.valueOf(Integer.parseInt(channel) + 1);
                DevicesManage.getInstance().cmd902(DID, "GET /Pictures/" + channelNo + "/Mosaic", "");
            } else if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(strAction)) {
                String result = intent.getStringExtra("result");
                String http = intent.getStringExtra("http");
                if (!result.equals("ok")) { // 错误
                    Log.e(TAG, "get privacy set failed,http=" + http);
                    return;
                }
                Log.e(TAG, "http=" + http);
                String xml;
                int type = 0;//0:错误,1:查询,2:结果
                // The body is told apart by its root element, and Mosaic is checked first.
                // Everything before the root, such as the status line and headers, is cut off
                // before parsing.
                if (http.contains("<Mosaic ") || http.contains("<Mosaic>")) {
                    xml = http.substring(http.indexOf("<Mosaic"), http.length());
                    type = 1;
                } else if (http.contains("<ResponseStatus ") || http.contains("<ResponseStatus>")) {
                    xml = http.substring(http.indexOf("<ResponseStatus"), http.length());
                    type = 2;
                } else {
                    return;
                }
                NodeList nl = Utils.getNodeList(xml);
                if (type == 1) {
                    getPrivacyInfo(nl);
                } else if (type == 2) {
                    // The "-1" sentinel means failure when no statusCode element exists. Only a
                    // code of 0 is reported as success.
                    String statusCode = "-1";
                    for (int i = 0; i < nl.getLength(); i++) {
                        Node node = nl.item(i);
                        String nodeName = node.getNodeName();
                        if (nodeName.equals("statusCode")) {
                            statusCode = node.getFirstChild().getNodeValue();
                        }
                    }

                    // Trimming lets a code with surrounding whitespace still count as 0.
                    if (!"0".equals(statusCode.trim())) {
                        Toast.makeShort(mcontext, getString(R.string.setting_save_failed));
                    } else {
                        Toast.makeShort(mcontext, getString(R.string.save_success));
                        PrivacySetFragment.this.getActivity().finish();
                    }
                }

            }
        }

    };

    /**
     * Any message, whatever it holds, shows the device-timeout toast.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeShort(mcontext, getString(R.string.device_timeout));
        }
    };

    /**
     * True only while a loading dialog from setUpView is showing.
     */
    private boolean progressShow = false;

    // 注册广播
    public void regFilter() {
        // The flag is set before registration, so onDestroy expects a registration to exist once
        // this has run.
        isRegFilter = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        intentFilter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        // From Android 13 the flag keeps other apps out; before it, a signature permission does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mcontext.registerReceiver(receiverCallback, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mcontext.registerReceiver(receiverCallback, intentFilter,
                    mcontext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Releases resources in reverse of setUp: the receiver, then the stream, then the monitor's
     * listener, then the drawn zones.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isRegFilter) {
            isRegFilter = false;
            mcontext.unregisterReceiver(receiverCallback);
        }
        if (m_monitor != null) {
            DevicesManage.getInstance().closeVideoStream(DID, channel);
            DevicesManage.getInstance().unregAVListener(DID, Integer.parseInt(channel), m_monitor);
            m_monitor.clearDraw();
        }
    }
}
