/*
 * Shows and edits the video encoding settings of one device's streams: the main stream and up to
 * two sub streams. On setup it registers a broadcast receiver and asks the device for its stream
 * capabilities. The XML reply fills mainList and codecList, then initStreamData rebuilds the
 * spinners from them, and getStreamInfo asks for the selected stream's current config. That config
 * reply selects the matching spinner items and stores the values the screen does not edit. Tapping
 * a stream tab repeats the rebuild-and-fetch for that stream. Apply builds a StreamConfig XML body
 * and sends it as a PUT, and a ResponseStatus reply with statusCode 0 closes the activity.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fragment that handles its own tab and apply-button clicks and its spinner selections, and gets
 * every device reply through receiverCallback.
 */
public class CodecCfgSetFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private static final String TAG = CodecCfgSetFragment.class.getName();

    /**
     * Set in regFilter so that onDestroy unregisters the receiver only if it was registered.
     */
    private boolean isRegFilter = false;
    private Activity mcontext;
    /**
     * True while pd is on screen. The receiver and the failure path in doSubmit clear it when they
     * dismiss pd, so the same dialog is not dismissed twice.
     */
    private boolean progressShow = false;
    private ProgressDialog pd;
    /**
     * Device id read from the fragment arguments. It is the target of every command and is used to
     * look up the device for the permission check.
     */
    private String DID;
    private TextView tv_main;//主码流
    private TextView tv_first;//第一子码流
    private TextView tv_second;//第二子码流

    private Spinner sp_stream_type;//码流类型
    private Spinner sp_code_algorithm;//编码算法
    private Spinner sp_resolution;//分辨率
    private Spinner sp_frame_rate;//帧率
    private Spinner sp_rate_type;//码率类型
    private Spinner sp_picture_level;//图像质量
    private Spinner sp_code_rate;//码率值

    private Button btn_codec_cfg_apply;
    private LinearLayout ll_picture_level;
    private LinearLayout ll_code_rate;
    private TextView tv_picture_level_line;
    private TextView tv_code_rate_line;
    /**
     * Zero-based channel index. Requests add one to it, so "0" becomes the path segment "1".
     */
    private String channel = "0";
    /**
     * Replaced by the which_stream extra of a RET_GET_CODEC_CFG reply.
     */
    private String which_stream = "main";
    /**
     * Stream of the selected tab: "1" main, "2" first sub, "3" second sub. It goes into the PUT
     * path and the ID element, and it decides whether the main or the sub resolution list is used.
     */
    private String streamId = "1";
    private static final String STREAM_MAIN = "1";
    private static final String STREAM_SUB_ONE = "2";
    private static final String STREAM_SUB_TWO = "3";
    /**
     * Main stream resolution as "width*height", taken from the last main stream config. While it
     * is empty, the sub tabs find no resolution list.
     */
    private String currentMainStream = "";
    /**
     * RTSP URI from the Transport element of the last StreamConfig. doSubmit sends it back
     * unchanged, apart from escaping.
     */
    private String rtsp = "";
    /**
     * Read from the last StreamConfig and sent back as read. It stays empty until a config has
     * been parsed.
     */
    private String keyFrameInterval = "";
    private Timer timerClose;
    /**
     * Arrays behind the resolution spinner for the main and sub tabs. doSubmit indexes them with
     * the spinner position, so their order must stay the same as the adapter's.
     */
    private String[] resolutionMains = null;
    private String[] resolutionSubs = null;

    /**
     * One entry per MainStreamCapability element, each with its own sub and second-sub lists. It
     * is cleared and rebuilt on every capability reply.
     */
    private List<StreamCapabilityVO> mainList = new ArrayList<StreamCapabilityVO>();
    /**
     * Codecs in reply order. Index j here is position j in the algorithm spinner, because
     * initStreamData builds that adapter from this list.
     */
    private List<CodecCapabilityVO> codecList = new ArrayList<CodecCapabilityVO>();


    /**
     * Only inflates the layout. Views are looked up later, in initView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_codec_cfg, container, false);
        return view;
    }

    /**
     * Looks up the views and wires the listeners. Of the spinners, only rate type and code rate
     * get selection callbacks.
     */
    @Override
    protected void initView() {
        mcontext = getActivity();
        hideRightOperate();
        tv_page_title.setText(getString(R.string.set_codec_cfg));
        tv_main = getView().findViewById(R.id.tv_main);
        tv_first = getView().findViewById(R.id.tv_first);
        tv_second = getView().findViewById(R.id.tv_second);
        tv_main.setOnClickListener(this);
        tv_first.setOnClickListener(this);
        tv_second.setOnClickListener(this);

        // The main tab starts selected, to match the default streamId of "1".
        tv_main.setSelected(true);
        tv_first.setSelected(false);
        tv_second.setSelected(false);

        sp_stream_type = getView().findViewById(R.id.sp_stream_type);
        sp_code_algorithm = getView().findViewById(R.id.sp_code_algorithm);
        sp_resolution = getView().findViewById(R.id.sp_resolution);
        sp_frame_rate = getView().findViewById(R.id.sp_frame_rate);
        sp_rate_type = getView().findViewById(R.id.sp_rate_type);
        // Selecting a rate type switches between the picture-quality row and the bitrate row, in
        // onItemSelected.
        sp_rate_type.setOnItemSelectedListener(this);
        sp_picture_level = getView().findViewById(R.id.sp_picture_level);
        sp_code_rate = getView().findViewById(R.id.sp_code_rate);
        sp_code_rate.setOnItemSelectedListener(this);

        btn_codec_cfg_apply = getView().findViewById(R.id.btn_codec_cfg_apply);
        btn_codec_cfg_apply.setOnClickListener(this);

        ll_picture_level = getView().findViewById(R.id.ll_picture_level);
        ll_code_rate = getView().findViewById(R.id.ll_code_rate);
        tv_picture_level_line = getView().findViewById(R.id.tv_picture_level_line);
        tv_code_rate_line = getView().findViewById(R.id.tv_code_rate_line);
    }


    /**
     * Layout for VBR: the picture-quality row and its divider are shown, and the bitrate row and
     * its divider are hidden.
     */
    private void showPicLevel() {
        ll_picture_level.setVisibility(View.VISIBLE);
        tv_picture_level_line.setVisibility(View.VISIBLE);
        ll_code_rate.setVisibility(View.GONE);
        tv_code_rate_line.setVisibility(View.GONE);
    }

    /**
     * Layout for a fixed bitrate: the reverse of showPicLevel.
     */
    private void showCodeRate() {
        ll_picture_level.setVisibility(View.GONE);
        tv_picture_level_line.setVisibility(View.GONE);
        ll_code_rate.setVisibility(View.VISIBLE);
        tv_code_rate_line.setVisibility(View.VISIBLE);
    }

    /**
     * The receiver is registered before any command goes out, so the reply cannot arrive unheard.
     * The loading dialog shown here is dismissed by the first broadcast received.
     */
    @Override
    protected void setUpView() {
        regFilter();
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));

        // The fragment needs a "DID" string in its arguments.
        DID = getArguments().getString("DID");
        // Gives every spinner resource-based content until the capability reply replaces the
        // algorithm, resolution and frame-rate lists.
        initData();
        // The zero-based channel becomes the one-based path segment: "0" gives "1".
        String channEl_ = String.valueOf(Integer.parseInt(channel) + 1);
        // Capability request. Its reply comes as GET_SET_CONFIG_BY_HTTP with a StreamCapability
        // body, and handling it leads on to getStreamInfo.
        DevicesManage.getInstance().cmd902(DID, "GET /Streams/" + channEl_ + "/CapabilityV2", "");

    }


    /**
     * Asks for one stream's current config. For example, streamId "2" on channel "0" sends "GET
     * /Streams/1/2 HTTP/1.0". The StreamConfig reply is parsed in receiverCallback.
     */
    private void getStreamInfo(String streamId) {
        //准备更新数据
        String channEl_ = String.valueOf(Integer.parseInt(channel) + 1);
        DevicesManage.getInstance().cmd902(DID, "GET /Streams/" + channEl_ + "/" + streamId + " HTTP/1.0", "");
    }

    /**
     * Loads the starting spinner contents from string arrays. initStreamData later replaces the
     * algorithm, resolution and frame-rate adapters with capability-based ones.
     */
    private void initData() {
        String[] stream_type = getResources().getStringArray(R.array.codec_cfg_stream_type);
        ArrayAdapter<String> stream_type_ap = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, stream_type);
        stream_type_ap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_stream_type.setAdapter(stream_type_ap);

        String[] code_algorithm = getResources().getStringArray(R.array.codec_cfg_algorithms);
        sp_code_algorithm.setAdapter(getAdapter(code_algorithm));

        String[] resolutions = getResources().getStringArray(R.array.codec_cfg_resolutions);
        sp_resolution.setAdapter(getAdapter(resolutions));

        List<String> fps = new ArrayList<>();
        // 25 labels, so position p stands for p+1 frames per second.
        for (int i = 1; i <= 25; i++) {
            fps.add(getString(R.string.codec_cfg_frame_some, String.valueOf(i)));
        }
        String[] fps_ = fps.toArray(new String[0]);
        sp_frame_rate.setAdapter(getAdapter(fps_));

        String[] rate_types = getResources().getStringArray(R.array.codec_cfg_rate_types);
        sp_rate_type.setAdapter(getAdapter(rate_types));

        String[] picture_levels = getResources().getStringArray(R.array.picture_levels);
        sp_picture_level.setAdapter(getAdapter(picture_levels));

        String[] code_rates = getResources().getStringArray(R.array.codec_cfg_code_rates);
        sp_code_rate.setAdapter(getAdapter(code_rates));
    }

    /**
     * Wraps an array in an adapter with the platform's standard spinner item and drop-down
     * layouts.
     */
    private ArrayAdapter<String> getAdapter(String[] s) {
        ArrayAdapter<String> adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, s);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }


    /**
     * Apply checks setting permission first and then submits. Each tab highlights itself, sets
     * streamId, rebuilds the spinners from the cached capabilities, then fetches that stream's
     * config.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_codec_cfg_apply) {
            // When Utils.isSetAuth returns true, nothing is sent.
            if (Utils.isSetAuth(mcontext, FList.getInstance().getDeviceVOById(DID))) {
                return;
            }
            doSubmit();
        } else if (id == R.id.tv_main) {
            operateView(v);
            streamId = "1";
            // The lists are rebuilt before the config request, so the reply selects among this
            // stream's own resolutions and codecs.
            initStreamData(streamId);
            getStreamInfo(streamId);
        } else if (id == R.id.tv_first) {
            operateView(v);
            streamId = "2";
            initStreamData(streamId);
            getStreamInfo(streamId);
        } else if (id == R.id.tv_second) {
            operateView(v);
            streamId = "3";
            initStreamData(streamId);
            getStreamInfo(streamId);
        }
    }

    /**
     * Resets all three tabs to the plain drawable and unselected state, then marks only the tapped
     * view as selected.
     */
    private void operateView(View v) {
        tv_main.setBackground(getResources().getDrawable(R.drawable.border_rectangle_stream));
        tv_first.setBackground(getResources().getDrawable(R.drawable.border_rectangle_stream));
        tv_second.setBackground(getResources().getDrawable(R.drawable.border_rectangle_stream));

        tv_main.setSelected(false);
        tv_first.setSelected(false);
        tv_second.setSelected(false);
        v.setBackground(getResources().getDrawable(R.drawable.border_rectangle_set));
        v.setSelected(true);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Only rate-type changes are handled. Position 0 shows the quality row and position 1 shows
     * the bitrate row; any other position leaves the layout as it was.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.sp_rate_type) {
            switch (position) {
                case 0:
                    showPicLevel();
                    break;
                case 1:
                    showCodeRate();
                    break;
            }
        }

    }

    /**
     * Reads every spinner, converts positions to device values, and sends them as a StreamConfig
     * XML body. The answer comes back as a ResponseStatus reply in receiverCallback.
     */
    private void doSubmit() {
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        // Position 1 sends "VideoAndAudio", and any other position sends "Video".
        String stream_type_ = sp_stream_type.getSelectedItemPosition() == 1 ? "VideoAndAudio" : "Video";
        int resolutionPosition = sp_resolution.getSelectedItemPosition();
        // Both lists stay empty until the capability and main-stream replies have filled them.
        if (resolutionPosition < 0 || sp_code_algorithm.getSelectedItem() == null) {
            progressShow = false;
            pd.dismiss();
            Toast.makeShort(mcontext, getString(R.string.setting_save_failed));
            return;
        }
        String code_algorithm = sp_code_algorithm.getSelectedItem().toString();
        // Resolution items are "width*height". The star is escaped because split takes a regular
        // expression, so "1920*1080" gives {"1920", "1080"}.
        String[] wh = new String[2];
        // Streams "2" and "3" use the sub list, and everything else uses the main list.
        if (streamId != null && streamId.length() > 0 && Integer.parseInt(streamId) > 1) {
            if (resolutionSubs != null) {
                wh = resolutionSubs[resolutionPosition].split("\\*");
            }
        } else {
            if (resolutionMains != null) {
                wh = resolutionMains[resolutionPosition].split("\\*");
            }
        }
        // Frame rate is sent in hundredths. Position 24 means 25 fps and is sent as 2500, and the
        // config parser divides by 100 again.
        int fps = (sp_frame_rate.getSelectedItemPosition() + 1) * 100;
        String rate_type;
        // Position 1 is CBR and 2 is SmartAVC. Position 0, or -1 when nothing is selected, falls
        // through to VBR.
        int rateTypeIndex = sp_rate_type.getSelectedItemPosition();
        if (rateTypeIndex == 1) rate_type = "CBR";
        else if (rateTypeIndex == 2) rate_type = "SmartAVC";
        else rate_type = "VBR";
        // The quality position is sent as is. When FixedQuality comes back in a config, the same
        // number is used as the position.
        int quality = sp_picture_level.getSelectedItemPosition();
        // Bitrate position to device value: for example, position 3 gives "1024".
        String bitade_cbr = convertBitrate(sp_code_rate.getSelectedItemPosition());

        StringBuffer stringBuffer = new StringBuffer();
        // The element names, including ResolutionHeigth and keyFrameInterval, are the same names
        // the StreamConfig parser in receiverCallback reads.
        stringBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        stringBuffer.append("<StreamConfig Version=\"1.0\">");
        stringBuffer.append("<ID>").append(streamId).append("</ID>");
        stringBuffer.append("<StreamType>").append(stream_type_).append("</StreamType>");
        stringBuffer.append("<VideoCodecType>").append(code_algorithm).append("</VideoCodecType>");
        stringBuffer.append("<ResolutionWidth>").append(wh[0]).append("</ResolutionWidth>");
        stringBuffer.append("<ResolutionHeigth>").append(wh[1]).append("</ResolutionHeigth>");
        stringBuffer.append("<FrameRate>").append(fps).append("</FrameRate>");
        stringBuffer.append("<BitrateType>").append(rate_type).append("</BitrateType>");
        stringBuffer.append("<Bitrate>").append(bitade_cbr).append("</Bitrate>");
        stringBuffer.append("<FixedQuality>").append(quality).append("</FixedQuality>");
        // Values the screen does not edit are sent back as they were last read.
        stringBuffer.append("<keyFrameInterval>").append(keyFrameInterval).append("</keyFrameInterval>");
        stringBuffer.append("<Transport Version=\"1.0\">");
        // The URI is escaped so that characters such as & or < cannot break the XML body.
        stringBuffer.append("<RTSPURI>").append(escapeXml(rtsp)).append("</RTSPURI>");
        stringBuffer.append("</Transport>");
        stringBuffer.append("</StreamConfig>");
        // Request line, a blank line, then the XML body. The path uses a fixed "/Streams/1/"
        // followed by the selected streamId.
        DevicesManage.getInstance().cmd902(DID,
                "PUT /Streams/1/" + streamId + "  \r\n\r\n " + stringBuffer.toString(), "");
    }


    /**
     * 注册广播接受监听
     */
    public void regFilter() {
        // Set before registering, so onDestroy knows to unregister.
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        // Registered actions. receiverCallback acts on RET_GET_CODEC_CFG, RET_SET_CODEC_CFG and
        // GET_SET_CONFIG_BY_HTTP.
        filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        filter.addAction("com.welteren.gcd10000.RET_GET_CODEC_CFG");
        filter.addAction("com.welteren.gcd10000.RET_SET_CODEC_CFG");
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
     * Central reply handler. Every broadcast first closes a pending loading dialog, then is
     * dispatched by action: extras-based config, extras-based set result, or a raw HTTP XML body.
     */
    BroadcastReceiver receiverCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            // 取消等待页面
            if (progressShow) {
                // Cleared before dismissing, so a later broadcast does not dismiss the same dialog
                // again.
                progressShow = false;
                pd.dismiss();
            }
            String action = intent.getAction();
            // Config delivered as separate extras rather than XML. The pending timer, if any, is
            // stopped here.
            if ("com.welteren.gcd10000.RET_GET_CODEC_CFG".equals(action)) {
                if (timerClose != null)
                    timerClose.cancel();
                String result = intent.getStringExtra("result");
                // Any result other than "ok" shows the error and leaves the spinners as they were.
                if (!"ok".equals(result)) {
                    Utils.errorMessage(mcontext, result);
                    return;
                }
                sp_code_algorithm.setSelection(0);
                String only_video = intent.getStringExtra("only_video");
                // A missing value, or anything that is not "true", selects position 1 (video and
                // audio). Only "true" selects position 0 (video only).
                if (Tools.isEmpty(only_video) || !Boolean.parseBoolean(only_video)) {
                    sp_stream_type.setSelection(1);
                } else sp_stream_type.setSelection(0);
                String resolution = intent.getStringExtra("resolution");
                String fps = intent.getStringExtra("fps");
                // The fps extra is a one-based frame count, so "25" selects position 24.
                sp_frame_rate.setSelection(Integer.parseInt(fps) - 1);
                String bitrate_type = intent.getStringExtra("bitrate_type");
                // "VBR" selects position 0 and the quality row. Every other value selects position
                // 1 and the bitrate row.
                if ("VBR".equals(bitrate_type)) {
                    showPicLevel();
                    sp_rate_type.setSelection(0);
                } else {
                    showCodeRate();
                    sp_rate_type.setSelection(1);
                }
                String picture_quality_when_vbr = intent.getStringExtra("picture_quality_when_vbr");
                // Maps the quality name to its spinner position. Unknown names give 0.
                int code = convertPicLevels(picture_quality_when_vbr);
                sp_picture_level.setSelection(code);

                String bitrate_when_cbr = intent.getStringExtra("bitrate_when_cbr");
                // Maps the numeric bitrate to its spinner position. For example, "2048" gives 5.
                code = convertBitrate(bitrate_when_cbr);
                sp_code_rate.setSelection(code);
                which_stream = intent.getStringExtra("which_stream");
            } else if ("com.welteren.gcd10000.RET_SET_CODEC_CFG".equals(action)) {
                String result = intent.getStringExtra("result");
                if (!"ok".equals(result)) {
                    Utils.errorMessage(mcontext, result);
                    return;
                }
                Toast.makeShort(mcontext, getString(R.string.codec_cfg_set_success));
                getActivity().finish();
            } else if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(action)) {
                String result = intent.getStringExtra("result");
                String xml = intent.getStringExtra("http");
                if (!result.equals("ok")) {
                    Log.e(TAG, "get audio set failed,http=" + xml);
                    return;
                }
                Log.e(TAG, "http=" + xml);
                // Takes the text from the root tag to the end, which drops anything before the
                // XML, such as headers.
                String json = "";
                /*** 0-无解析数据 1-streamConfig 2-ResponseStatus 3- StreamCapability**/
                int parseT = 0;
                // Tags are tested in this order and the first match wins. Both the "<Tag " form
                // and the "<Tag>" form are accepted.
                if (xml.contains("<StreamConfig ") || xml.contains("<StreamConfig>")) {
                    json = xml.substring(xml.indexOf("<StreamConfig"), xml.length());
                    parseT = 1;
                } else if (xml.contains("<ResponseStatus ") || xml.contains("<ResponseStatus>")) {
                    json = xml.substring(xml.indexOf("<ResponseStatus"), xml.length());
                    parseT = 2;
                } else if (xml.contains("<StreamCapability ") || xml.contains("<StreamCapability>")) {
                    json = xml.substring(xml.indexOf("<StreamCapability"), xml.length());
                    parseT = 3;
                }

                if (parseT == 0) {//无解析数据
                    return;
                }
                // A null node list from Utils.getNodeList ends handling without changes.
                NodeList nodeList = Utils.getNodeList(json);
                if (nodeList == null) {
                    return;
                }
                if (parseT == 1) {
                    Node n;
                    // Width and height arrive as separate elements. They are held here and
                    // combined after the loop, because matching needs the whole "w*h" string.
                    String resolutionType = "";
                    String resolutionHeigth = "";
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        n = nodeList.item(i);
                        String nodeName = n.getNodeName();
                        if (nodeName.equals("ID")) {
                            String ID = n.getTextContent();
                        } else if (nodeName.equals("StreamType")) {
                            if ("Video".equals(n.getTextContent())) {
                                sp_stream_type.setSelection(0, true);
                            } else sp_stream_type.setSelection(1, true);
                        } else if (nodeName.equals("VideoCodecType")) {//编码算法
                            String codec = n.getTextContent();
                            // codecList order matches the algorithm adapter, so the matching index
                            // is the spinner position.
                            for (int j = 0; j < codecList.size(); j++) {
                                if (codecList.get(j).getCodec().equals(codec))
                                    sp_code_algorithm.setSelection(j, true);
                            }
                        } else if (nodeName.equals("ResolutionWidth")) {//分辨率
                            resolutionType = n.getTextContent();
                        } else if (nodeName.equals("ResolutionHeigth")) {
                            resolutionHeigth = n.getTextContent();
                        } else if (nodeName.equals("FrameRate")) {//帧率
                            String frameRate = n.getTextContent();
                            // FrameRate is in hundredths: "2500" gives 25 and selects position 24.
                            int frameRat = Integer.parseInt(frameRate) / 100;
                            sp_frame_rate.setSelection(frameRat - 1);
                        } else if (nodeName.equals("BitrateType")) {
                            String rateType = n.getTextContent();
                            if ("VBR".equals(rateType)) {
                                showPicLevel();
                                sp_rate_type.setSelection(0, true);
                            } else if ("SmartAVC".equals(rateType)) {
                                sp_rate_type.setSelection(2, true);
                            } else {
                                showCodeRate();
                                sp_rate_type.setSelection(1, true);
                            }

                        } else if (nodeName.equals("Bitrate")) {//码率值
                            // The bitrate value is mapped to its spinner position through
                            // convertBitrate(String).
                            String rateType = n.getTextContent();
                            int rateT = convertBitrate(rateType);
                            sp_code_rate.setSelection(rateT);
                        } else if (nodeName.equals("FixedQuality")) {
                            String quality = n.getTextContent();
                            // FixedQuality is used directly as the quality position, mirroring
                            // doSubmit.
                            sp_picture_level.setSelection(Integer.parseInt(quality));
                        } else if (nodeName.equals("keyFrameInterval")) {
                            // Stored only so that doSubmit can send it back.
                            keyFrameInterval = n.getTextContent();
                        } else if (nodeName.equals("Transport")) {
                            // The RTSP URI is nested one level down, inside Transport.
                            NodeList child = n.getChildNodes();
                            for (int j = 0; j < child.getLength(); j++) {
                                Node c = child.item(j);
                                String cNodeName = c.getNodeName();
                                if (cNodeName.equals("RTSPURI")) {
                                    rtsp = c.getTextContent();
                                }
                            }
                        }
                    }
                    //重新格式化为 主码流
                    String mainResolution = resolutionType + "*" + resolutionHeigth;
                    // Only the main stream's config records currentMainStream. The sub tabs use it
                    // to find their resolution lists.
                    if (STREAM_MAIN.equals(streamId)) {
                        currentMainStream = mainResolution;
                    }
                    // Selects the spinner item whose text equals "w*h". With no match, the
                    // selection stays unchanged.
                    for (int i = 0; i < sp_resolution.getCount(); i++) {
                        if (mainResolution.equals(sp_resolution.getItemAtPosition(i).toString())) {
                            sp_resolution.setSelection(i, true);
                        }
                    }
                } else if (parseT == 2) {
                    // "-1" stays in place when no statusCode element is present.
                    String statusCode = "-1";
                    Node n = null;
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        n = nodeList.item(i);
                        if (n.getNodeName().equals("statusCode")) {
                            // The value is the text of the element's first child.
                            statusCode = n.getFirstChild().getNodeValue();
                        }
                    }
                    // "-1" means no statusCode element was found. Only a statusCode of 0
                    // counts as success and closes the screen.
                    if (!"0".equals(statusCode.trim())) {
                        Toast.makeShort(mcontext, getString(R.string.setting_save_failed));
                    } else {
                        Toast.makeShort(mcontext, getString(R.string.save_success));
                        mcontext.finish();
                    }
                } else if (parseT == 3) {
                    // Both lists are cleared first, so a repeated capability reply replaces the
                    // entries instead of adding to them.
                    codecList.clear();
                    mainList.clear();
                    Node n;
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        n = nodeList.item(i);
                        // Expected nesting: MainStreamCapabilityList, then MainStreamCapability,
                        // then ID, ResolutionWidth, ResolutionHeigth, MaxFrameRate and the
                        // optional SubStreamCapabilityList and SecondStreamCapabilityList, each
                        // holding StreamCapability elements.
                        if (n.getNodeName().equals("MainStreamCapabilityList")) {
                            NodeList child = n.getChildNodes();
                            Node c;
                            for (int j = 0; j < child.getLength(); j++) {
                                c = child.item(j);
                                StreamCapabilityVO vo = new StreamCapabilityVO();
                                // Only MainStreamCapability elements are read and added. Other
                                // child nodes, such as whitespace text, match no name and are
                                // skipped.
                                if (c.getNodeName().equals("MainStreamCapability")) {
                                    NodeList cChild = c.getChildNodes();
                                    Node cc;
                                    for (int k = 0; k < cChild.getLength(); k++) {
                                        cc = cChild.item(k);
                                        if (cc.getNodeName().equals("ID")) {
                                            vo.setId(Integer.parseInt(cc.getFirstChild().getTextContent()));
                                        } else if (cc.getNodeName().equals("ResolutionWidth")) {
                                            vo.setResolutionWidth(Integer.parseInt(cc.getFirstChild().getTextContent()));
                                        } else if (cc.getNodeName().equals("ResolutionHeigth")) {
                                            vo.setResolutionHeigth(Integer.parseInt(cc.getFirstChild().getTextContent()));
                                        } else if (cc.getNodeName().equals("MaxFrameRate")) {
                                            vo.setMaxFrameRate(Integer.parseInt(cc.getFirstChild().getTextContent()));
                                        } else if (cc.getNodeName().equals("SubStreamCapabilityList")) {
                                            NodeList ccChild = cc.getChildNodes();
                                            // One list per main capability, holding the first sub
                                            // stream's resolutions for that main resolution.
                                            List<StreamCapabilityVO> subs = new ArrayList<StreamCapabilityVO>();
                                            for (int l = 0; l < ccChild.getLength(); l++) {
                                                Node ccc = ccChild.item(l);
                                                if (ccc.getNodeName().equals("StreamCapability")) {
                                                    StreamCapabilityVO streamCapabilityVO = new StreamCapabilityVO();
                                                    NodeList cccChild = ccc.getChildNodes();
                                                    for (int m = 0; m < cccChild.getLength(); m++) {
                                                        Node cccc = cccChild.item(m);
                                                        if (cccc.getNodeName().equals("ID")) {
                                                            streamCapabilityVO.setId(Integer.parseInt(cccc.getFirstChild().getTextContent()));
                                                        } else if (cccc.getNodeName().equals("ResolutionWidth")) {
                                                            streamCapabilityVO.setResolutionWidth(Integer.parseInt(cccc.getFirstChild().getTextContent()));
                                                        } else if (cccc.getNodeName().equals("ResolutionHeigth")) {
                                                            streamCapabilityVO.setResolutionHeigth(Integer.parseInt(cccc.getFirstChild().getTextContent()));
                                                        } else if (cccc.getNodeName().equals("MaxFrameRate")) {
                                                            streamCapabilityVO.setMaxFrameRate(Integer.parseInt(cccc.getFirstChild().getTextContent()));
                                                        }
                                                    }
                                                    // Each sub entry keeps its main entry as parent.
                                                    // setSubs is given the same list after each add, so
                                                    // vo ends up holding all the entries.
                                                    streamCapabilityVO.setParent(vo);
                                                    subs.add(streamCapabilityVO);
                                                    vo.setSubs(subs);
                                                }
                                            }
                                        } else if (cc.getNodeName().equals("SecondStreamCapabilityList")) {
                                            // The second-sub tab becomes visible only when some
                                            // main capability has a SecondStreamCapabilityList.
                                            tv_second.setVisibility(View.VISIBLE);
                                            NodeList ccChild = cc.getChildNodes();
                                            // One list per main capability for the second sub
                                            // stream. initStreamData reads it through getMobiles
                                            // when streamId is "3".
                                            List<StreamCapabilityVO> mobiles = new ArrayList<StreamCapabilityVO>();
                                            for (int l = 0; l < ccChild.getLength(); l++) {
                                                Node ccc = ccChild.item(l);
                                                if (ccc.getNodeName().equals("StreamCapability")) {
                                                    StreamCapabilityVO streamCapabilityVO = new StreamCapabilityVO();
                                                    NodeList cccChild = ccc.getChildNodes();
                                                    for (int m = 0; m < cccChild.getLength(); m++) {
                                                        Node cccc = cccChild.item(m);
                                                        if (cccc.getNodeName().equals("ID")) {
                                                            streamCapabilityVO.setId(Integer.parseInt(cccc.getFirstChild().getTextContent()));
                                                        } else if (cccc.getNodeName().equals("ResolutionWidth")) {
                                                            streamCapabilityVO.setResolutionWidth(Integer.parseInt(cccc.getFirstChild().getTextContent()));
                                                        } else if (cccc.getNodeName().equals("ResolutionHeigth")) {
                                                            streamCapabilityVO.setResolutionHeigth(Integer.parseInt(cccc.getFirstChild().getTextContent()));
                                                        } else if (cccc.getNodeName().equals("MaxFrameRate")) {
                                                            streamCapabilityVO.setMaxFrameRate(Integer.parseInt(cccc.getFirstChild().getTextContent()));
                                                        }
                                                    }
                                                    streamCapabilityVO.setParent(vo);
                                                    mobiles.add(streamCapabilityVO);
                                                    vo.setMobiles(mobiles);
                                                }
                                            }
                                        }
                                    }
                                    // The order of mainList is the order of the main resolution
                                    // spinner, and so the order doSubmit indexes.
                                    mainList.add(vo);
                                }
                            }
                        } else if (n.getNodeName().equals("CodecCapabilityList")) {
                            NodeList child = n.getChildNodes();
                            Node c;
                            for (int j = 0; j < child.getLength(); j++) {
                                c = child.item(j);
                                // Codec entries are matched by the lower-case name
                                // "streamCodecCapability".
                                if (c.getNodeName().equals("streamCodecCapability")) {
                                    CodecCapabilityVO vo = new CodecCapabilityVO();

                                    NodeList cChild = c.getChildNodes();
                                    Node cc;
                                    for (int k = 0; k < cChild.getLength(); k++) {
                                        cc = cChild.item(k);
                                        if (cc.getNodeName().equals("ID")) {
                                            vo.setId(cc.getFirstChild().getTextContent());
                                        } else if (cc.getNodeName().equals("Codec")) {
                                            vo.setCodec(cc.getFirstChild().getTextContent());
                                        }

                                    }
                                    codecList.add(vo);
                                }
                            }
                        }
                    }
                    // With the capabilities known, the spinners for the current tab are rebuilt
                    // and its config is requested. This is the second step of the chain started in
                    // setUpView.
                    initStreamData(streamId);
                    getStreamInfo(streamId);
                }
            }
        }
    };

    /**
     * 初始化界面数据
     *
     * @param streamId
     */
    private void initStreamData(String streamId) {
        String[] codec = new String[codecList.size()];
        int i = 0;
        for (CodecCapabilityVO item : codecList) {
            codec[i] = item.getCodec();
            i++;
        }
        sp_code_algorithm.setAdapter(getAdapter(codec));

        i = 0;
        int maxFrameRate = 25;
        if (STREAM_MAIN.equals(streamId)) {
            resolutionMains = new String[mainList.size()];
            for (StreamCapabilityVO item : mainList) {
                // The frame-rate limit comes from the first entry only.
                if (i <= 0) maxFrameRate = item.getMaxFrameRate();
                resolutionMains[i] = item.getResolutionWidth() + "*" + item.getResolutionHeigth();
                i++;
            }
            sp_resolution.setAdapter(getAdapter(resolutionMains));
        } else {
            List<StreamCapabilityVO> subList = new ArrayList<>();
            // While currentMainStream is empty, subList stays empty and the resolution spinner has
            // no items. doSubmit then sees position -1 and reports failure without sending.
            if (currentMainStream.length() > 0) {
                if (STREAM_SUB_TWO.equals(streamId)) {
                    subList = mainList.stream().filter(data -> (data.getResolutionWidth() + "*" + data.getResolutionHeigth()).equals(currentMainStream)).findFirst().map(StreamCapabilityVO::getMobiles).orElse(null);
                } else {
                    subList = mainList.stream().filter(data -> (data.getResolutionWidth() + "*" + data.getResolutionHeigth()).equals(currentMainStream)).findFirst().map(StreamCapabilityVO::getSubs).orElse(null);
                }
            }
            // null comes back when no main resolution matches, or when the matching entry had no
            // list of the requested kind. Both cases become an empty list.
            if (subList == null) {
                subList = new ArrayList<>();
            }
            resolutionSubs = new String[subList.size()];
            i = 0;
            for (StreamCapabilityVO item : subList) {
                if (i <= 0) maxFrameRate = item.getMaxFrameRate();
                resolutionSubs[i] = item.getResolutionWidth() + "*" + item.getResolutionHeigth();
                i++;
            }
            sp_resolution.setAdapter(getAdapter(resolutionSubs));
        }
        // For example, a maxFrameRate of 30 gives labels for 1 to 30, with position p meaning p+1.
        List<String> fps = new ArrayList<>();
        for (int j = 1; j <= maxFrameRate; j++) {
            fps.add(getString(R.string.codec_cfg_frame_some, String.valueOf(j)));
        }
        String[] fps_ = fps.toArray(new String[0]);
        sp_frame_rate.setAdapter(getAdapter(fps_));
    }


    private String[] convertMainResolution(int resolution) {
        String[] mainResolution = {"1280", "720"};
        if (resolution == 3) {
            mainResolution[0] = "704";
            mainResolution[1] = "576";
        } else if (resolution == 2) {
            //720P
            mainResolution[0] = "1280";
            mainResolution[1] = "720";
        } else if (resolution == 1) {//960
            mainResolution[0] = "1280";
            mainResolution[1] = "960";
        } else if (resolution == 0) {//1080
            mainResolution[0] = "1920";
            mainResolution[1] = "1080";
        }
        return mainResolution;
    }

    private String[] convertSubResolution(int resolution) {
        String[] subResolution = {"352", "288"};
        if (resolution == 2) {
            subResolution[0] = "352";
            subResolution[1] = "288";
        } else if (resolution == 1) {
            subResolution[0] = "640";
            subResolution[1] = "360";
        } else if (resolution == 0) {
            subResolution[0] = "704";
            subResolution[1] = "576";
        }
        return subResolution;
    }

    /**
     * Maps the quality names from RET_GET_CODEC_CFG to positions 0 to 5. Any other value, null
     * included, gives 0.
     */
    private int convertPicLevels(String picture_quality_when_vbr) {
        int quality = 0;
        if ("lowest".equals(picture_quality_when_vbr)) {
            quality = 0;
        } else if ("lower".equals(picture_quality_when_vbr)) {
            quality = 1;
        } else if ("low".equals(picture_quality_when_vbr)) {
            quality = 2;
        } else if ("middle".equals(picture_quality_when_vbr)) {
            quality = 3;
        } else if ("higher".equals(picture_quality_when_vbr)) {
            quality = 4;
        } else if ("highest".equals(picture_quality_when_vbr)) {
            quality = 5;
        }
        return quality;
    }

    /**
     * Turns a numeric bitrate into its spinner position, from 128 at position 0 to 12288 at
     * position 12. A number not in the table gives 0.
     */
    private int convertBitrate(String bitrate_when_cbr) {
        int bitrate = 0;
        switch (Integer.parseInt(bitrate_when_cbr)) {
            case 128:
                bitrate = 0;
                break;
            case 256:
                bitrate = 1;
                break;
            case 512:
                bitrate = 2;
                break;
            case 1024:
                bitrate = 3;
                break;
            case 1536:
                bitrate = 4;
                break;
            case 2048:
                bitrate = 5;
                break;
            case 3072:
                bitrate = 6;
                break;
            case 4096:
                bitrate = 7;
                break;
            case 5120:
                bitrate = 8;
                break;
            case 6144:
                bitrate = 9;
                break;
            case 8192:
                bitrate = 10;
                break;
            case 10240:
                bitrate = 11;
                break;
            case 12288:
                bitrate = 12;
                break;
        }
        return bitrate;
    }

    /**
     * Inverse of the String-based convertBitrate: position to device value. Positions outside 1 to
     * 12, including 0 and -1, give "128".
     */
    private String convertBitrate(int position) {
        String bitrate = "128";
        switch (position) {
            case 1:
                bitrate = "256";
                break;
            case 2:
                bitrate = "512";
                break;
            case 3:
                bitrate = "1024";
                break;
            case 4:
                bitrate = "1536";
                break;
            case 5:
                bitrate = "2048";
                break;
            case 6:
                bitrate = "3072";
                break;
            case 7:
                bitrate = "4096";
                break;
            case 8:
                bitrate = "5120";
                break;
            case 9:
                bitrate = "6144";
                break;
            case 10:
                bitrate = "8192";
                break;
            case 11:
                bitrate = "10240";
                break;
            case 12:
                bitrate = "12288";
                break;
        }
        return bitrate;
    }

    private String convertPicLevels(int position) {
        String quality = "lowest";
        if (position == 1) {
            quality = "lower";
        } else if (position == 2) {
            quality = "low";
        } else if (position == 3) {
            quality = "middle";
        } else if (position == 4) {
            quality = "higher";
        } else if (position == 5) {
            quality = "highest";
        }
        return quality;
    }

    /**
     * & is replaced first, so the & inside entities added by the later replacements is not escaped
     * again. For example, "a&b<c" becomes "a&amp;b&lt;c".
     */
    private static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters through getActivity(), the same activity that mcontext holds from initView
        // and that registered the receiver.
        if (isRegFilter) {
            getActivity().unregisterReceiver(receiverCallback);
        }
    }


    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeShort(mcontext, getString(R.string.device_timeout));
        }
    };

    private int longest = 5;

    private void timeOutLoadOperate() {
        timerClose = new Timer("time_out_load_operate_codec_cfg");
        timerClose.schedule(new TimerTask() {

            @Override
            public void run() {
                if (longest-- == 5)
                    DevicesManage.getInstance().getCodecCfg(DID, channel, which_stream);
                if (longest == 0) {
                    timerClose.cancel();
                    // 取消等待页面
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    mHandler.handleMessage(new Message());
                    getActivity().finish();

                }
            }
        }, 0, 1000);
    }

    //编码类型
    class CodecCapabilityVO implements Serializable {
        /**
         * Codec capability id, kept as the text read from the ID element.
         */
        String id;
        /**
         * Codec name, shown in the algorithm spinner and compared with VideoCodecType in configs.
         */
        String codec;

        public CodecCapabilityVO() {
        }

        public CodecCapabilityVO(String id, String codec) {
            this.id = id;
            this.codec = codec;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getCodec() {
            return codec;
        }

        public void setCodec(String codec) {
            this.codec = codec;
        }
    }

    //码流类型
    class StreamCapabilityVO implements Serializable {
        /**
         * Numeric ID parsed from the capability element.
         */
        int id;
        /**
         * For sub and second-sub entries, the main capability they were listed under. It is not
         * set on main entries.
         */
        StreamCapabilityVO parent;
        /**
         * Width and height are combined as "width*height" for spinner items and for matching
         * against currentMainStream.
         */
        int resolutionWidth;
        int resolutionHeigth;
        /**
         * Read from MaxFrameRate. Only the first entry of a list sets the frame-rate spinner's
         * length.
         */
        int maxFrameRate;
        List<StreamCapabilityVO> subs; //二级码流数据列表
        List<StreamCapabilityVO> mobiles; //三级码流数据列表

        public StreamCapabilityVO() {
        }

        public StreamCapabilityVO(int id, int resolutionWidth, int resolutionHeigth, int maxFrameRate) {
            this.id = id;
            this.resolutionWidth = resolutionWidth;
            this.resolutionHeigth = resolutionHeigth;
            this.maxFrameRate = maxFrameRate;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public StreamCapabilityVO getParent() {
            return parent;
        }

        public void setParent(StreamCapabilityVO parent) {
            this.parent = parent;
        }

        public int getResolutionWidth() {
            return resolutionWidth;
        }

        public void setResolutionWidth(int resolutionWidth) {
            this.resolutionWidth = resolutionWidth;
        }

        public int getResolutionHeigth() {
            return resolutionHeigth;
        }

        public void setResolutionHeigth(int resolutionHeigth) {
            this.resolutionHeigth = resolutionHeigth;
        }

        public int getMaxFrameRate() {
            return maxFrameRate;
        }

        public void setMaxFrameRate(int maxFrameRate) {
            this.maxFrameRate = maxFrameRate;
        }

        public List<StreamCapabilityVO> getSubs() {
            return subs;
        }

        public void setSubs(List<StreamCapabilityVO> subs) {
            this.subs = subs;
        }

        public List<StreamCapabilityVO> getMobiles() {
            return mobiles;
        }

        public void setMobiles(List<StreamCapabilityVO> mobiles) {
            this.mobiles = mobiles;
        }
    }
}
