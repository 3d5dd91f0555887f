/*
 * Drives the settings screen for one camera-type device: it reads the device from the launching
 * Intent, fills the identity fields, and asks DevicesManage for a chain of device queries whose
 * answers come back as broadcasts. The stateReceiver handles each reply by writing a row's value
 * text, recording it in deviceDetail, showing or hiding setting rows, and for some replies sending
 * the next query. The loading flag and loadingDialog are shared by the receiver, the Handler, a
 * three-second timeout and onDestroy, and whichever runs first closes the dialog. Saving goes to
 * local storage or to a web service depending on a preference. Tapping a row unregisters the
 * receiver and opens DeviceSetFragActivity for that setting.
 */
package com.welteren.cay.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lib.net.http.client.HttpUtil;

import lib.core.common.utils.text.StringUtils;

import com.welteren.cay.adapter.ItemListAdapter;
import com.welteren.cay.data.FileRecordHelper;
import com.welteren.cay.entity.DateTimeVO;
import com.welteren.cay.entity.DeviceDetailVO;
import com.welteren.cay.entity.DeviceVO;
import com.welteren.cay.entity.ItemVO;
import com.welteren.cay.entity.UserVO;
import com.welteren.cay.util.DialogUtils;
import com.welteren.cay.global.FList;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as the click listener for every settings row and toolbar icon, and as the item listener of
 * the PTZ speed list dialog, because onClick passes this to DialogUtils.showListDialog.
 */
public class DeviceSetActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = DeviceSetActivity.class.getSimpleName();
    /**
     * Read only in onCreate, to fetch the isLocal flag.
     */
    private SharedPreferences prefs;
    private LinearLayout itemsLayout;
    private ImageView qrCodeView, refreshView;
    private EditText deviceIdEdit, deviceNameEdit, usernameEdit, passwordEdit, statusEdit;
    /**
     * Each settings row is a LinearLayout paired with a TextView divider in the matching *Line
     * field; the code keeps the two in the same visibility state, usually by copying the layout's
     * visibility onto the line.
     */
    private LinearLayout timeLayout, securityLayout, networkLayout, wifiLayout, mirrorLayout, videoLayout, emailLayout, rebootResetLayout, upgradeLayout, ircutLayout, sdcardLayout, ftpLayout,
            deviceInfoLayout, motionLayout, userLayout, privacyLayout, audioLayout, alarmSoundLayout, shareLayout, humanDetectionLayout, timeCaptureLayout, alarmCaptureLayout, osdLayout, codecCfgLayout, oximeterLayout, imageLayout;
    private TextView timeLine, securityLine, networkLine, wifiLine, mirrorLine, videoLine, emailLine, rebootResetLine, upgradeLine, ircutLine, sdcardLine,
            ftpLine, motionLine, privacyLine, audioLine, alarmSoundLine, shareLine, humanDetectionLine, timeCaptureLine, osdLine, codecCfgLine,
            ptzSpeedLine, maskDetectLine, faceRecognitionLine, tempMonitoringLine, oximeterLine;
    /**
     * Value labels inside the rows; receiver branches overwrite them with "label: value" text
     * built from each reply.
     */
    private TextView timeValue, networkValue, videoValue, motionValue, sdcardValue, rebootResetValue, mirrorValue, ptzSpeedValue;
    private LinearLayout ptzSpeedLayout, maskDetectLayout, faceRecognitionLayout, tempMonitoringLayout;
    /**
     * Opened by loadDeviceInfo; it is only dismissed while loading is true, so the flag must be
     * set whenever this dialog is showing.
     */
    private ProgressDialog loadingDialog;
    private Context context;
    private DeviceVO deviceVO;
    /**
     * Created in onCreate before any query is sent; receiver branches store reply values here, and
     * the Time reply later reads the stored zone back.
     */
    private DeviceDetailVO deviceDetail;
    /**
     * Chooses the save path: true writes to FList and the device file, false sends changes to the
     * web service.
     */
    private boolean isLocal = false;
    /**
     * Prevents a second unregisterReceiver call, which would throw, when both onClick and
     * onDestroy try to unregister.
     */
    private boolean receiverRegistered = false;
    private String did;
    private String deviceName;
    /**
     * True only from loadDeviceInfo until the first of these runs: the timeout, a failed
     * network-info reply, a ResponseStatus reply, a Handler message or onDestroy. Each of them
     * clears it before dismissing, so the dialog is dismissed once.
     */
    private boolean loading = false;
    /**
     * The ten PTZ speed choices "1" to "10", filled by loadDeviceInfo; the list position equals
     * speed minus one, which onClick relies on when preselecting.
     */
    private List<ItemVO> items = new ArrayList<ItemVO>();
    private ItemListAdapter speedAdapter;
    /**
     * Holds the whole PTZConfig XML from the last PTZConfig reply; updatePtzSpeed edits only its
     * Speed element and sends the rest back unchanged. Until such a reply arrives it is empty.
     */
    private String ptzConfigXml = "";
    /**
     * Kept in a field so the OK listener created in saveDeviceInfo can dismiss the same dialog.
     */
    AlertDialog infoDialog = null;
    /**
     * Set while the speed list is open and cleared in onItemClick after dismissal.
     */
    private AlertDialog ptzDialog;
    @SuppressLint("SimpleDateFormat")
    BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        public void onReceive(Context receiverContext, Intent intent) {
            String action = intent.getAction();
            // Only the device-state branch reads this id; the other replies are taken to be about
            // this screen's did.
            String intentDid = intent.getStringExtra("DID");
            // State changes are broadcast for many devices. Devices that FList does not report as
            // local are ignored; for local ones FList is updated, and deviceVO only when the id is
            // this screen's.
            if ("com.welteren.gcd10000.GET_DEVICES_STATE".equals(action)) {
                int status = intent.getIntExtra("status", 0);
                if (!FList.getInstance().isLocalDevice(intentDid)) {
                    return;
                }
                if (intentDid.equals(did)) {
                    deviceVO.setIsOnline(status);
                }
                FList.getInstance().setState(intentDid, status);
            } else if ("com.welteren.gcd10000.RET_RESUME_FACTORY".equals(action)) {
                String result = intent.getStringExtra("result");
                // Any result other than "ok", including a missing one, goes to showResultError,
                // and no success toast is shown.
                if (!"ok".equals(result)) {
                    DialogUtils.showResultError(context, result);
                    return;
                }
                Toast.makeShort(DeviceSetActivity.this.context, getString(R.string.resume_factory_success));
            } else if ("com.welteren.gcd10000.RET_DEVICEINFO".equals(action)) {
                String fullVersion = intent.getStringExtra("version");
                if (!StringUtils.isEmpty(fullVersion)) {
                    // Strips line breaks from the version text, so "V1.2\n" becomes "V1.2".
                    if (fullVersion.contains("\n")) {
                        fullVersion = fullVersion.replaceAll("\n", "");
                    }
                }
                String devType = intent.getStringExtra("dev_type");
                deviceDetail.setVersion(fullVersion);
                deviceDetail.setDevType(devType);
                // Capabilities are asked for twice: by the direct call, answered as RET_DEVICECAP,
                // and by an HTTP-style cmd902 request whose XML reply is parsed in the
                // GET_SET_CONFIG_BY_HTTP branch.
                DevicesManage.getInstance().getDeviceCap(did);
                DevicesManage.getInstance().cmd902(did, "GET /System/DeviceCap","");
                DevicesManage.getInstance().getDeviceSysTime(did);
                // For ids of type "N" or "D" the cascade stops after capability and time queries,
                // so their network, SD, mirror, IR-cut, record and prompt values are never
                // requested.
                if(DialogUtils.isDidType(did,"N") || DialogUtils.isDidType(did,"D")){
                    return;
                }else {
                    DevicesManage.getInstance().getNetcardInfo(did);
                    DevicesManage.getInstance().getSDcardInfo(did);

                    // Ids not of type "Q" whose devType is neither K100 nor Y100 get mirror and
                    // IR-cut queries. All other devices get record schedule and audio prompt
                    // queries, and K100/Y100 also get the mirror query. For example, a "Q" id with
                    // devType K100 gets record, prompt and mirror, but no IR-cut.
                    if (!DialogUtils.isDidType(did,"Q") && !DialogUtils.isDevTypeOf(deviceVO.getDevType(),"K100","Y100")) {
                        DevicesManage.getInstance().getMirrorMode(did, "0");
                        DevicesManage.getInstance().getIRcutSetting(did, "0");
                    } else {
                        DevicesManage.getInstance().getRecordSchedule(did, "0");
                        DevicesManage.getInstance().getVencPrompt(did);
                        if (DialogUtils.isDevTypeOf(deviceVO.getDevType(),"K100","Y100")) {
                            DevicesManage.getInstance().getMirrorMode(did, "0");
                        }
                    }
                }
            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_DEVICECAP")) {
                // When sd is not "yes" the branch returns before the PTZ check. "no" hides the SD
                // row; any other value, including a missing one, leaves it alone. The PTZ row is
                // only changed by this reply when sd is "yes".
                if (!"yes".equals(intent.getStringExtra("sd"))) {
                    if ("no".equals(intent.getStringExtra("sd"))) {
                        sdcardLayout.setVisibility(View.GONE);
                        sdcardLine.setVisibility(View.GONE);
                    }
                    return;
                }
                String ptz = intent.getStringExtra("ptz");
                // A PTZ-capable device also gets a PTZ/Config request, whose reply fills
                // ptzSpeedValue and stores the XML that updatePtzSpeed later edits.
                if ("yes".equals(ptz)) {
                    ptzSpeedLayout.setVisibility(View.VISIBLE);
                    ptzSpeedLine.setVisibility(View.VISIBLE);
                    DevicesManage.getInstance().cmd902(did, "GET /PTZ/Config","");
                } else {
                    ptzSpeedLayout.setVisibility(View.GONE);
                    ptzSpeedLine.setVisibility(View.GONE);
                }
                Log.i(TAG, "ptz=" + ptz);
            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_GET_DEVICETIME")) {
                // The pattern "zzz" keeps only the short zone name of the device's time zone, not
                // the time itself.
                Calendar calendar = (Calendar) intent.getSerializableExtra("time");
                SimpleDateFormat sdf = new SimpleDateFormat("zzz");
                sdf.setTimeZone(calendar.getTimeZone());
                String devTimeZone = sdf.format(calendar.getTime());
                deviceDetail.setDevTime(devTimeZone);
                // The zone is stored before the System/Time request is sent, so the Time reply
                // parsed below can append it in brackets after the formatted time.
                DevicesManage.getInstance().cmd902(did, "GET /System/Time","");


            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_GET_NETWORK_INFO")) {
                String result = intent.getStringExtra("result");
                // A failed reply also closes the loading dialog, so the screen is not left blocked
                // until the timeout.
                if (!"ok".equals(result)) {
                    if (loading) {
                        loading = false;
                        loadingDialog.dismiss();
                    }
                    DialogUtils.showResultError(context, result);
                    return;
                }
                String netcardType = intent.getStringExtra("netcardType");
                String type = "";
                // "wired1" and "wired2" both show as wired and "wifi" as wireless. Any other value
                // shows empty text, but the raw value is still stored in deviceDetail.
                if ("wired1".equals(netcardType) || "wired2".equals(netcardType)) {
                    type = getString(R.string.network_type_wire);
                } else if ("wifi".equals(netcardType)) {
                    type = getString(R.string.network_type_wireless);
                }
                deviceDetail.setNetwork(netcardType);
                networkValue.setText(type);

            }else if (intent.getAction().equals("com.welteren.gcd10000.RET_GET_NETCFG")) {
                ArrayList<NetworkVO> list = (ArrayList<NetworkVO>) intent.getSerializableExtra("network");
                int i = 0;
                String netcardType = "";
                // Only the first entry of the list (i == 0) decides the label and the stored type;
                // later entries are counted but ignored. For a list [wire, wireless] the row shows
                // the wired label. An empty list leaves the row text empty.
                for (NetworkVO network : list) {
                    String type = network.getType();
                    if(i==0){
                        if("wireless".equals(type)){
                            netcardType = getString(R.string.wifi_network_type)+": "+getString(R.string.network_type_wireless);
                        }else if("wire".equals(type)){
                            netcardType = getString(R.string.wifi_network_type)+": "+getString(R.string.network_type_wire);
                        }
                        deviceDetail.setNetwork(type);
                    }
                    i++;
                }
                networkValue.setText(netcardType);

            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_GET_MIRROR_MODE")) {
                String mode = intent.getStringExtra("mode");
                String type = "";
                // Unknown modes fall through with an empty value, so the row reads "label: " with
                // nothing after it.
                if ("disable".equals(mode)) {
                    type = getString(R.string.mirror_disable);
                } else if ("up-down".equals(mode)) {
                    type = getString(R.string.mirror_up_down);
                } else if ("left-right".equals(mode)) {
                    type = getString(R.string.mirror_left_right);
                } else if ("center".equals(mode)) {
                    type = getString(R.string.mirror_center);
                }
                mirrorValue.setText(getString(R.string.mirror_mode) + ": " + type);

            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_GET_RECORD_SCHEDULE")) {
                String rsSwitch = intent.getStringExtra("switch");
                String on = getString(R.string.record_on_off);
                String type = "";
                // Values other than "on" or "off" return early, keeping the previous row text and
                // the stored switch unchanged.
                if ("on".equals(rsSwitch)) {
                    type = on + ": " + getString(R.string.on);
                } else if ("off".equals(rsSwitch)) {
                    type = on + ": " + getString(R.string.off);
                } else {
                    return;
                }
                videoValue.setText(type);
                deviceDetail.setRecordSwitch(rsSwitch);

            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_GET_MOTION")) {
                String sensitivity = intent.getStringExtra("sensitivity");
                String type = "";
                // "disable" uses the receive-message label; the three sensitivities use the
                // sensitivity label. An unknown value gives empty text, and the composed label
                // text, not the raw value, is what goes into deviceDetail.
                if ("disable".equals(sensitivity)) {
                    String motionReceiveMsg = getString(R.string.motion_receive_msg);
                    String motionDisable = getString(R.string.motion_disable);
                    type = motionReceiveMsg + ": " + motionDisable;
                } else if ("low".equals(sensitivity)) {
                    String motionSensitivity = getString(R.string.motion_sensitivity);
                    String motionLow = getString(R.string.motion_low);
                    type = motionSensitivity + ": " + motionLow;
                } else if ("middle".equals(sensitivity)) {
                    String motionSensitivity = getString(R.string.motion_sensitivity);
                    String motionMiddle = getString(R.string.motion_middle);
                    type = motionSensitivity + ": " + motionMiddle;
                } else if ("high".equals(sensitivity)) {
                    String motionSensitivity = getString(R.string.motion_sensitivity);
                    String motionHigh = getString(R.string.motion_high);
                    type = motionSensitivity + ": " + motionHigh;
                }
                motionValue.setText(type);
                deviceDetail.setAlarmSwitch(type);

            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_GET_SDCARD_INFO")) {
                String type = getString(R.string.sdcard_exists);
                String result = intent.getStringExtra("result");
                String available = intent.getStringExtra("available");
                // Available space is divided by 1024 and labelled MB, so it is read as kilobytes.
                // The division is integer, and any result of 103 MB or more switches to GB with
                // two decimals. Examples: "51200" gives 50 → "50 MB"; "512000" gives 500 →
                // 500/1024 → "0.49 GB"; "2097152" gives 2048 → "2.00 GB".
                if ("ok".equals(result) && !StringUtils.isEmpty(available)){
                    type = getString(R.string.sdcard_available);
                    int num = Integer.parseInt(available) / 1024;
                    String unit = "MB";
                    String result1 = new DecimalFormat("0").format(num) + " " + unit;
                    if (num >= 102.4) {
                        unit = "GB";
                        result1 = new DecimalFormat("0.00").format((float) num / Float.parseFloat("1024")) + " " + unit;
                    }
                    type = type + ": " + result1;
                }
                // Without an "ok" result and a non-empty value, the row shows only the "exists"
                // text and the raw available value, which may be null, is still stored.
                sdcardValue.setText(type);
                deviceDetail.setSdCard(available);

            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_GET_IRCUT_SETTING")) {
                String mode = intent.getStringExtra("mode");
                String type = "";
                // Five modes map to labels; an unknown mode gives empty text while the raw mode is
                // still stored.
                if ("auto".equals(mode)) {
                    type = getString(R.string.ircut_auto);
                } else if ("day".equals(mode)) {
                    type = getString(R.string.ircut_day);
                } else if ("night".equals(mode)) {
                    type = getString(R.string.ircut_night);
                } else if ("time".equals(mode)) {
                    type = getString(R.string.ircut_time);
                } else if ("unsupport".equals(mode)) {
                    type = getString(R.string.ircut_unsupport);
                }
                ((TextView) findViewById(R.id.tv_set_ircut)).setText(type);
                deviceDetail.setIrcut( mode);

            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_GET_VENC_PROMPT")) {
                String switch_ = intent.getStringExtra("switch");
                String type = "";
                // Anything but "on", including a missing extra, shows the off label.
                if ("on".equals(switch_)) {
                    type = getString(R.string.on);
                } else {
                    type = getString(R.string.off);
                }
                rebootResetValue.setText(getString(R.string.device_alert_audio) + ": " + type);
                deviceDetail.setPromptSwitch(switch_);
            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_DEVICECAP")) {
                Bundle b = intent.getExtras();
                for (String key : b.keySet()) {
                    String v = b.getString(key);
                    Log.e(TAG, "key=" + key + ",value=" + v);
                }
                String sd = intent.getStringExtra("sd");
                String hdd = intent.getStringExtra("hdd");
                String audio = intent.getStringExtra("audio");
                String twoWayAudio = intent.getStringExtra("two_way_audio");
                String alarm_in = intent.getStringExtra("alarmin");
                String alarm_out = intent.getStringExtra("alarmout");
                String push = intent.getStringExtra("push");
                String other = intent.getStringExtra("other");

                Log.i(TAG, "push=" + push);

                if ("no".equals(sd)) {
                    sdcardLayout.setVisibility(View.GONE);
                    sdcardLine.setVisibility(View.GONE);
                }
                if ("yes".equals(hdd)) {

                }

                if ("yes".equals(audio)) {

                }
                if ("yes".equals(twoWayAudio)) {

                }

                if ("yes".equals(alarm_in)) {

                }

                if ("yes".equals(alarm_out)) {

                }
                if ("yes".equals(other)) {

                }

            } else if (intent.getAction().equals("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP")) {
                String result = intent.getStringExtra("result");
                String http = intent.getStringExtra("http");
                if (result.equals("ok")) {
                    Log.e(TAG, "http=" + http);
                    // The root element of the reply decides how it is parsed
                    int type = 0;
                    if (http.contains("<Device ") || http.contains("<Device>")) {
                        type = 1;
                        http = http.substring(http.indexOf("<Device"), http.length());
                    } else if (http.contains("<ResponseStatus ") || http.contains("<ResponseStatus>")) {
                        type = 2;
                        http = http.substring(http.indexOf("<ResponseStatus"), http.length());
                    } else if (http.contains("<PTZConfig ") || http.contains("<PTZConfig>")) {
                        type = 3;
                        http = http.substring(http.indexOf("<PTZConfig"), http.length());
                        // Stored before parsing so updatePtzSpeed has the full document to edit
                        // even if the speed text cannot be read below.
                        ptzConfigXml = http;
                    } else if (http.contains("<UserList ") || http.contains("<UserList>")) {
                        type = 4;
                        http = http.substring(http.indexOf("<UserList"), http.length());
                    } else if (http.contains("<Time ") || http.contains("<Time>")) {
                        type = 5;
                        http = http.substring(http.indexOf("<Time"), http.length());
                    } else {
                        // Replies with none of these roots are not parsed at all.
                        http = "";
                    }
                    if (http != null && http.length() > 0) {
                        // The loops below look for names such as FunctionList, statusCode and
                        // SystemTime directly in this list. A null result from the parser abandons
                        // the reply.
                        NodeList nodeList = DialogUtils.parseXml(http);
                        if(nodeList==null){
                            return;
                        }
                        // Device capabilities: each boolean element shows its row when its text is
                        // "true" (Boolean.parseBoolean ignores case) and hides it for any other
                        // text. The divider line is then copied from the row so the pair match.
                        if (type == 1) {
                            for (int i = 0; i < nodeList.getLength(); i++) {
                                Node node = nodeList.item(i);
                                if (node.getNodeName().equals("FunctionList")) {
                                    NodeList node1 = node.getChildNodes();
                                    for (int j = 0; j < node1.getLength(); j++) {
                                        Node nodeChild = node1.item(j);
                                        if (nodeChild.getNodeName().equals("WIFI")) {
                                            // WIFI reads the text of its first child node, while
                                            // the other flags read the element's whole text
                                            // content.
                                            String tempValue = nodeChild.getFirstChild().getTextContent();
                                            if (tempValue != null && tempValue.length() > 0 && Boolean.parseBoolean(tempValue)) {
                                                wifiLayout.setVisibility(View.VISIBLE);
                                            } else {
                                                wifiLayout.setVisibility(View.GONE);
                                            }
                                            wifiLine.setVisibility(wifiLayout.getVisibility());
                                        } else if (nodeChild.getNodeName().equals("FTP")) {
                                            String tempValue = nodeChild.getTextContent();
                                            if (tempValue != null && tempValue.length() > 0 && Boolean.parseBoolean(tempValue)) {
                                                ftpLayout.setVisibility(View.VISIBLE);
                                            } else {
                                                ftpLayout.setVisibility(View.GONE);
                                            }
                                            ftpLine.setVisibility(ftpLayout.getVisibility());
                                        } else if (nodeChild.getNodeName().equals("Email")) {
                                            String tempValue = nodeChild.getTextContent();
                                            if (tempValue != null && tempValue.length() > 0 && Boolean.parseBoolean(tempValue)) {
                                                emailLayout.setVisibility(View.VISIBLE);
                                            } else {
                                                emailLayout.setVisibility(View.GONE);
                                            }
                                            emailLine.setVisibility(emailLayout.getVisibility());
                                        } else if (nodeChild.getNodeName().equals("WiredNetwork")) {
                                            String tempValue = nodeChild.getTextContent();
                                            if (tempValue != null && tempValue.length() > 0 && Boolean.parseBoolean(tempValue)) {
                                                networkLayout.setVisibility(View.VISIBLE);
                                            } else {
                                                networkLayout.setVisibility(View.GONE);
                                            }
                                            networkLine.setVisibility(networkLayout.getVisibility());
                                        }  else if (nodeChild.getNodeName().equals("TimeSnapshot")) {
                                            String tempValue = nodeChild.getTextContent();
                                            if (tempValue != null && tempValue.length() > 0 && Boolean.parseBoolean(tempValue)) {
                                                timeCaptureLayout.setVisibility(View.VISIBLE);
                                            } else {
                                                timeCaptureLayout.setVisibility(View.GONE);
                                            }
                                            timeCaptureLine.setVisibility(timeCaptureLayout.getVisibility());
                                        } else if (nodeChild.getNodeName().equals("SD")) {
                                            String tempValue = nodeChild.getTextContent();
                                            if (tempValue != null && tempValue.length() > 0 && Boolean.parseBoolean(tempValue)) {
                                                sdcardLayout.setVisibility(View.VISIBLE);
                                            } else {
                                                sdcardLayout.setVisibility(View.GONE);
                                            }
                                            sdcardLine.setVisibility(sdcardLayout.getVisibility());
                                        } else if (nodeChild.getNodeName().equals("ShakingHead")) {
                                            String tempValue = nodeChild.getTextContent();
                                            if (tempValue != null && tempValue.length() > 0 && Boolean.parseBoolean(tempValue)) {
                                                ptzSpeedLayout.setVisibility(View.VISIBLE);
                                                ptzSpeedLine.setVisibility(View.VISIBLE);
                                                DevicesManage.getInstance().cmd902(did, "GET /PTZ/Config","");
                                            } else {
                                                ptzSpeedLayout.setVisibility(View.GONE);
                                            }
                                            ptzSpeedLine.setVisibility(ptzSpeedLayout.getVisibility());
                                        } else if (nodeChild.getNodeName().equals("AudioAlarm")) {
                                            String tempValue = nodeChild.getTextContent();
                                            if (tempValue != null && tempValue.length() > 0 && Boolean.parseBoolean(tempValue)) {
                                                alarmSoundLayout.setVisibility(View.VISIBLE);
                                            } else {
                                                alarmSoundLayout.setVisibility(View.GONE);
                                            }
                                            alarmSoundLine.setVisibility(alarmSoundLayout.getVisibility());
                                        } else if (nodeChild.getNodeName().equals("FaceFunction")) {
                                            NodeList node2 = nodeChild.getChildNodes();
                                            for (int k = 0; k < node2.getLength(); k++) {
                                                Node nodeChild2 = node2.item(k);
                                                if (nodeChild2.getNodeName().equals("FaceReco")) {
                                                    String tempValue = nodeChild2.getTextContent();
                                                    if (tempValue != null && tempValue.length() > 0 && Boolean.parseBoolean(tempValue)) {
                                                        faceRecognitionLayout.setVisibility(View.VISIBLE);
                                                    } else {
                                                        faceRecognitionLayout.setVisibility(View.GONE);
                                                    }
                                                    faceRecognitionLine.setVisibility(faceRecognitionLayout.getVisibility());
                                                }
                                            }
                                        }
                                    }
                                } else if (node.getNodeName().equals("FunctionListAboutChannel")) {
                                    NodeList node1 = node.getChildNodes();
                                    for (int j = 0; j < node1.getLength(); j++) {
                                        Node nodeChild = node1.item(j);
                                        if (nodeChild.getNodeName().equals("ChannelList")) {
                                            NodeList channels = nodeChild.getChildNodes();
                                            for (int k = 0; k < channels.getLength(); k++) {
                                                Node channel = channels.item(k);
                                                if (channel.getNodeName().equals("Channel")) {
                                                    NodeList channelItems = channel.getChildNodes();
                                                    for (int m = 0; m < channelItems.getLength(); m++) {
                                                        Node channelItem = channelItems.item(m);
                                                        if (channelItem.getNodeName().equals("SmartEvent")) {
                                                            NodeList events = channelItem.getChildNodes();
                                                            for (int n = 0; n < events.getLength(); n++) {
                                                                Node event = events.item(n);
                                                                if (event.getNodeName().equals("PeopleDetect")) {
                                                                    String tempValue = event.getFirstChild().getTextContent();
                                                                    if (tempValue != null && Boolean.parseBoolean(tempValue)) {
                                                                        humanDetectionLayout.setVisibility(View.VISIBLE);
                                                                    } else {
                                                                        humanDetectionLayout.setVisibility(View.GONE);
                                                                    }
                                                                    humanDetectionLine.setVisibility(humanDetectionLayout.getVisibility());
                                                                }
                                                            }
                                                        } else if (channelItem.getNodeName().equals("Audio")) {
                                                            String tempValue = channelItem.getTextContent();
                                                            if (tempValue != null && Boolean.parseBoolean(tempValue)) {
                                                                audioLayout.setVisibility(View.VISIBLE);
                                                            } else {
                                                                audioLayout.setVisibility(View.GONE);
                                                            }
                                                            audioLine.setVisibility(audioLayout.getVisibility());
                                                        } else if (channelItem.getNodeName().equals("FaceTemperatureDetect")) {
                                                            String tempValue = channelItem.getTextContent();
                                                            if (tempValue != null && Boolean.parseBoolean(tempValue)) {
                                                                faceRecognitionLayout.setVisibility(View.VISIBLE);
                                                            } else {
                                                                faceRecognitionLayout.setVisibility(View.GONE);
                                                            }
                                                            faceRecognitionLine.setVisibility(faceRecognitionLayout.getVisibility());
                                                            tempMonitoringLayout.setVisibility(faceRecognitionLayout.getVisibility());
                                                            tempMonitoringLine.setVisibility(faceRecognitionLayout.getVisibility());
                                                        } else if (channelItem.getNodeName().equals("MaskDetect")) {
                                                            NodeList maskItems = channelItem.getChildNodes();
                                                            for (int n = 0; n < maskItems.getLength(); n++) {
                                                                Node maskItem = maskItems.item(n);
                                                                if (maskItem.getNodeName().equals("Support")) {
                                                                    String tempValue = maskItem.getTextContent();
                                                                    if (tempValue != null && Boolean.parseBoolean(tempValue)) {
                                                                        maskDetectLayout.setVisibility(View.VISIBLE);
                                                                        maskDetectLine.setVisibility(View.VISIBLE);
                                                                    } else {
                                                                        maskDetectLayout.setVisibility(View.GONE);
                                                                        maskDetectLine.setVisibility(View.GONE);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (type == 2) {
                            if (loading) {
                                loading = false;
                                loadingDialog.dismiss();
                            }
                            // Stays "-1" when no statusCode element is present, which leads to the
                            // failure toast.
                            String statusCode = "-1";
                            for (int i = 0; i < nodeList.getLength(); i++) {
                                Node node = nodeList.item(i);
                                if (node.getNodeName().equals("statusCode")) {
                                    // If several statusCode elements appear, the last one wins.
                                    statusCode = node.getFirstChild().getNodeValue();
                                }
                            }
                            // Status "16007" ends handling with no toast. "0" shows success, and
                            // any other value, including the default "-1", shows the failure
                            // toast.
                            if(statusCode.equals("16007")){
                                return;
                            }
                            if ("0".equals(statusCode)) {
                                Toast.makeShort(context, getString(R.string.save_success));
                            } else {
                                Toast.makeShort(context, getString(R.string.setting_save_failed));
                            }
                        }else if(type == 3){
                            for (int i = 0; i < nodeList.getLength(); i++) {
                                Node node = nodeList.item(i);
                                if (node.getNodeName().equals("PTZConfigChannel")) {
                                    NodeList node1 = node.getChildNodes();
                                    for (int j = 0; j < node1.getLength(); j++) {
                                        Node nodeChild = node1.item(j);
                                        if (nodeChild.getNodeName().equals("Enable")) {

                                        } else if (nodeChild.getNodeName().equals("Speed")) {
                                            // The speed text is shown as is. onClick later parses
                                            // it to preselect the list, so it is expected to be a
                                            // number from 1 to 10.
                                            String tempValue = nodeChild.getFirstChild().getTextContent();
                                            ptzSpeedValue.setText(tempValue);
                                        }
                                    }
                                }
                            }
                        }else if(type == 4){
                            List<UserVO> listUser = new ArrayList<UserVO>();
                            for (int i = 0; i < nodeList.getLength(); i++) {
                                Node node = nodeList.item(i);
                                if (node.getNodeName().equals("User")) {
                                    NodeList node1 = node.getChildNodes();
                                    UserVO userVO = new UserVO();
                                    for (int j = 0; j < node1.getLength(); j++) {
                                        Node nodeChild = node1.item(j);
                                        String tag = nodeChild.getNodeName();
                                        if (tag.equals("UserName")) {
                                            userVO.setUsername(nodeChild.getTextContent());
                                        }
                                        if (tag.equals("ID")) {
                                            userVO.setId(nodeChild.getTextContent());
                                        }
                                        if (tag.equals("IPAddress")) {
                                            userVO.setIpAddress(nodeChild.getTextContent());
                                        }
                                        if (tag.equals("MACAddress")) {
                                            userVO.setMacAddress(nodeChild.getTextContent());
                                        }
                                        if (tag.equals("UserLevel")) {
                                            userVO.setLevel(nodeChild.getTextContent());
                                        }
                                    }

                                    listUser.add(userVO);
                                }
                            }
                        }else if(type == 5){
                            for (int i = 0; i < nodeList.getLength(); i++) {
                                Node node = nodeList.item(i);
                                if ("SystemTime".equals(node.getNodeName())) {
                                    String time = node.getTextContent();
                                    DateTimeVO dateTimeVO = parseDateTime(time);
                                    String total = formatDateTime(dateTimeVO);
                                    total = total + " ("+deviceDetail.getDevTime()+")";
                                    timeValue.setText(total);
                                }
                            }
                        }
                    }
                } else {
                    // A failed reply is only logged; it does not close the loading dialog.
                    Log.e(TAG, "get audio set failed,http=" + http);
                }
            }
        }
    };

    /**
     * Builds "year-MM-dd HH:mm:ss". The year is appended as is and the other five fields get a
     * leading zero below ten, so month 3, day 9, hour 7, minute 5, second 0 give "-03-09 07:05:00"
     * after the year.
     */
    private String formatDateTime(DateTimeVO dateTime){
        StringBuffer sb = new StringBuffer();
        sb.append(dateTime.getYear());
        sb.append("-");
        sb.append(padTwoDigits(dateTime.getMonth()));
        sb.append("-");
        sb.append(padTwoDigits(dateTime.getDay()));
        sb.append(" ");
        sb.append(padTwoDigits(dateTime.getHour()));
        sb.append(":");
        sb.append(padTwoDigits(dateTime.getMinute()));
        sb.append(":");
        sb.append(padTwoDigits(dateTime.getSecond()));
        return sb.toString();
    }
    /**
     * Values 0 to 9 gain a leading zero, so 7 becomes "07" and 12 stays "12".
     */
    private String padTwoDigits(int val){
        String returnValue = String.valueOf(val);
        if(val<=9){
            returnValue = "0"+val;
        }
        return returnValue;
    }
    /**
     * Reads fixed positions: characters 0–3 year, 4–5 month, 6–7 day, and, skipping the separator
     * at index 8, 9–10 hour, 11–12 minute, 13–14 second. A shorter or non-numeric string throws;
     * the error is only logged, and the fields already parsed keep their values.
     */
    private DateTimeVO parseDateTime(String dateTime){
        DateTimeVO dateTimeVO = new DateTimeVO() ;
        try {
            dateTimeVO.setYear(Integer.parseInt(dateTime.substring(0,4)));
            dateTimeVO.setMonth(Integer.parseInt(dateTime.substring(4,6)));
            dateTimeVO.setDay(Integer.parseInt(dateTime.substring(6,8)));
            dateTimeVO.setHour(Integer.parseInt(dateTime.substring(9,11)));
            dateTimeVO.setMinute(Integer.parseInt(dateTime.substring(11,13)));
            dateTimeVO.setSecond(Integer.parseInt(dateTime.substring(13,15)));

        }catch (Exception e){
            Log.e(TAG,e.getMessage(),e);
        }
        return dateTimeVO;
    }
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (loading) {
                loading = false;
                loadingDialog.dismiss();
            }
            switch (msg.what) {
                // what == -1 means the request failed and there is no JSON to read.
                case -1:
                    Toast.makeShort(context, R.string.server_data_exception);
                    break;
                default:
                    // Otherwise obj holds the JSON reply. exit_code "0" copies the edited deviceVO
                    // into FList and shows success; any other code shows failure. Each of up to
                    // three requests from updateDeviceOnServer gets its own toast.
                    String result = msg.obj.toString();
                    try {
                        JSONObject json = new JSONObject(result);
                        String code = json.optString("exit_code");
                        if ("0".equals(code)) {
                            FList.getInstance().update(deviceVO);
                            Toast.makeShort(context, getString(R.string.modify_device_success));
                        } else {
                            Toast.makeShort(context, getString(R.string.modify_device_fail));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString(), e);
                    }
                    break;
            }
        }
    };

    /**
     * Used for devices whose dtype is "2": hides a fixed set of rows and their lines. Rows not
     * listed here, such as wifi, ftp, audio, privacy and user, keep whatever state they had.
     */
    private void hideAllLayouts() {
        timeLayout.setVisibility(View.GONE);
        timeLine.setVisibility(View.GONE);
        securityLayout.setVisibility(View.GONE);
        securityLine.setVisibility(View.GONE);
        networkLayout.setVisibility(View.GONE);
        networkLine.setVisibility(View.GONE);
        mirrorLayout.setVisibility(View.GONE);
        mirrorLine.setVisibility(View.GONE);
        videoLayout.setVisibility(View.GONE);
        videoLine.setVisibility(View.GONE);
        emailLayout.setVisibility(View.GONE);
        emailLine.setVisibility(View.GONE);
        upgradeLayout.setVisibility(View.GONE);
        upgradeLine.setVisibility(View.GONE);
        ircutLayout.setVisibility(View.GONE);
        ircutLine.setVisibility(View.GONE);
        sdcardLayout.setVisibility(View.GONE);
        sdcardLine.setVisibility(View.GONE);
        rebootResetLayout.setVisibility(View.GONE);
        rebootResetLine.setVisibility(View.GONE);
        motionLayout.setVisibility(View.GONE);
        motionLine.setVisibility(View.GONE);
        osdLayout.setVisibility(View.GONE);
        osdLine.setVisibility(View.GONE);
        codecCfgLayout.setVisibility(View.GONE);
        codecCfgLine.setVisibility(View.GONE);
    }

    /**
     * Registers the activity as click listener on each view; onClick tells them apart by view id.
     */
    private void setClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    /**
     * Fills the identity fields from deviceVO, sets rows by device type, opens the loading dialog,
     * then sends the getDeviceInfo query that starts the receiver's cascade.
     */
    private void loadDeviceInfo() {
        deviceIdEdit.setText(did);
        deviceNameEdit.setText(deviceVO.getName());
        usernameEdit.setText(deviceVO.getUsername());
        passwordEdit.setText(deviceVO.getPassword());
        String status = getString(R.string.offline);
        // Only getIsOnline() == 1 counts as online; any other value shows offline.
        if (deviceVO.getIsOnline() == 1) {
            status = getString(R.string.online);
        }
        statusEdit.setText(status);
        // PANEL devices hide privacy, motion, video, mirror and PTZ speed. Other devices show the
        // first four again, overriding what initViews set, and leave the PTZ row to the capability
        // replies.
        if(deviceVO!=null && deviceVO.getDevType()!=null && "PANEL".equals(deviceVO.getDevType())) {
            privacyLayout.setVisibility(View.GONE);
            privacyLine.setVisibility(View.GONE);
            motionLayout.setVisibility(View.GONE);
            motionLine.setVisibility(View.GONE);
            videoLayout.setVisibility(View.GONE);
            videoLine.setVisibility(View.GONE);
            mirrorLayout.setVisibility(View.GONE);
            mirrorLine.setVisibility(View.GONE);
            ptzSpeedLayout.setVisibility(View.GONE);
            ptzSpeedLine.setVisibility(View.GONE);
        } else {
            privacyLayout.setVisibility(View.VISIBLE);
            privacyLine.setVisibility(View.VISIBLE);
            motionLayout.setVisibility(View.VISIBLE);
            motionLine.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.VISIBLE);
            videoLine.setVisibility(View.VISIBLE);
            mirrorLayout.setVisibility(View.VISIBLE);
            mirrorLine.setVisibility(View.VISIBLE);
        }
        // The flag is set together with the dialog so every later dismiss path, including the
        // timeout below, knows there is something to close.
        loading = true;
        loadingDialog = DialogUtils.showLoading(context, getString(R.string.loading));
        DevicesManage.getInstance().getDeviceInfo(did);
        // Safety timeout: if no reply has closed the dialog after 3000 ms it is closed here. A
        // posted Runnable runs directly and does not go through handleMessage.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loading) {
                    loading = false;
                    loadingDialog.dismiss();
                }
            }
        }, 3000);
        // Appends ten entries whose name and value are both "1" to "10". This runs once per
        // activity because initData is only called from onCreate; a second call would double the
        // list.
        for (int i = 1; i <= 10; i++) {
            items.add(new ItemVO(String.valueOf(i), String.valueOf(i), false));
        }
        speedAdapter = new ItemListAdapter(context, items);
    }

    @SuppressLint("NewApi")
    private void initViews() {
        showRightOperate();
        // Turns the title bar's right button into the save action, handled in onClick as
        // R.id.right_operate.
        right_operate.setBackground(getDrawable(R.drawable.device_save));
        right_operate.setOnClickListener(this);
        itemsLayout = findViewById(R.id.ll_set_items);
        qrCodeView = (ImageView) findViewById(R.id.iv_qr_code);
        qrCodeView.setOnClickListener(this);
        deviceIdEdit = (EditText) findViewById(R.id.et_device_id);
        deviceNameEdit = (EditText) findViewById(R.id.et_device_name);
        usernameEdit = (EditText) findViewById(R.id.et_device_username);
        passwordEdit = (EditText) findViewById(R.id.et_device_password);
        statusEdit = (EditText) findViewById(R.id.et_device_status);
        refreshView = (ImageView) findViewById(R.id.iv_device_fresh);
        refreshView.setOnClickListener(this);

        timeLayout = (LinearLayout) findViewById(R.id.ll_set_time);
        securityLayout = (LinearLayout) findViewById(R.id.ll_set_security);
        networkLayout = (LinearLayout) findViewById(R.id.ll_set_network);
        wifiLayout = (LinearLayout) findViewById(R.id.ll_set_wifi);
        mirrorLayout = (LinearLayout) findViewById(R.id.ll_set_mirror);
        videoLayout = (LinearLayout) findViewById(R.id.ll_set_video);
        emailLayout = (LinearLayout) findViewById(R.id.ll_set_email);
        rebootResetLayout = (LinearLayout) findViewById(R.id.ll_set_reboot_reset);
        upgradeLayout = (LinearLayout) findViewById(R.id.ll_device_upgrade);
        ircutLayout = (LinearLayout) findViewById(R.id.ll_set_ircut);
        sdcardLayout = (LinearLayout) findViewById(R.id.ll_set_sdcard);
        ftpLayout = (LinearLayout) findViewById(R.id.ll_set_ftp);
        ftpLine = (TextView) findViewById(R.id.tv_set_ftp_line);
        deviceInfoLayout = (LinearLayout) findViewById(R.id.ll_set_device_info);
        TextView deviceInfoLine = (TextView) findViewById(R.id.tv_set_device_info_line);
        motionLayout = (LinearLayout) findViewById(R.id.ll_set_motion);
        motionLine = (TextView) findViewById(R.id.tv_set_motion_line);
        userLayout = (LinearLayout) findViewById(R.id.ll_set_user);
        TextView userLine = (TextView) findViewById(R.id.tv_set_user_line);
        privacyLayout = (LinearLayout) findViewById(R.id.ll_set_privacy);
        privacyLine = (TextView) findViewById(R.id.tv_set_privacy_line);
        audioLayout = (LinearLayout) findViewById(R.id.ll_set_audio);
        audioLine = (TextView) findViewById(R.id.tv_set_audio_line);
        alarmSoundLayout = (LinearLayout) findViewById(R.id.ll_set_alarm_sound);
        alarmSoundLine = (TextView) findViewById(R.id.tv_set_alarm_sound_line);
        humanDetectionLayout = (LinearLayout) findViewById(R.id.ll_set_human_detection);
        humanDetectionLine = (TextView) findViewById(R.id.tv_set_human_detection_line);
        timeCaptureLayout = (LinearLayout) findViewById(R.id.ll_set_time_capture);
        timeCaptureLine = (TextView) findViewById(R.id.tv_set_time_capture_line);
        alarmCaptureLayout = (LinearLayout) findViewById(R.id.ll_set_alarm_capture);
        TextView alarmCaptureLine = (TextView) findViewById(R.id.tv_set_alarm_capture_line);
        // Human detection, share and oximeter rows start hidden; only a later capability reply can
        // show human detection again.
        humanDetectionLayout.setVisibility(View.GONE);
        humanDetectionLine.setVisibility(View.GONE);

        timeLine = (TextView) findViewById(R.id.tv_set_time_line);
        securityLine = (TextView) findViewById(R.id.tv_set_security_line);
        networkLine = (TextView) findViewById(R.id.tv_set_network_line);
        wifiLine = (TextView) findViewById(R.id.tv_set_wifi_line);
        mirrorLine = (TextView) findViewById(R.id.tv_set_mirror_line);
        videoLine = (TextView) findViewById(R.id.tv_set_video_line);
        emailLine = (TextView) findViewById(R.id.tv_set_email_line);
        rebootResetLine = (TextView) findViewById(R.id.tv_set_reboot_reset_line);
        upgradeLine = (TextView) findViewById(R.id.tv_device_upgrade_line);
        ircutLine = (TextView) findViewById(R.id.tv_set_ircut_line);
        sdcardLine = (TextView) findViewById(R.id.tv_set_sdcard_line);
        osdLayout = (LinearLayout) findViewById(R.id.ll_set_osd);
        osdLine = (TextView) findViewById(R.id.tv_set_osd_line);
        codecCfgLayout = (LinearLayout) findViewById(R.id.ll_set_codec_cfg);
        codecCfgLine = (TextView) findViewById(R.id.tv_set_codec_cfg_line);

        imageLayout = (LinearLayout) findViewById(R.id.ll_set_image);
        TextView imageLine = (TextView) findViewById(R.id.tv_set_image_line);
        ptzSpeedLayout = (LinearLayout) findViewById(R.id.ll_set_ptz_speed);
        ptzSpeedValue = (TextView) findViewById(R.id.tv_set_ptz_speed);
        ptzSpeedLine = (TextView) findViewById(R.id.tv_set_ptz_speed_line);

        shareLayout = (LinearLayout) findViewById(R.id.ll_set_share);
        shareLine = (TextView) findViewById(R.id.tv_set_share_line);
        shareLayout.setVisibility(View.GONE);
        shareLine.setVisibility(View.GONE);

        timeValue = (TextView) findViewById(R.id.tv_set_time);
        networkValue = (TextView) findViewById(R.id.tv_set_network);
        videoValue = (TextView) findViewById(R.id.tv_set_video);
        motionValue = (TextView) findViewById(R.id.tv_set_motion);
        sdcardValue = (TextView) findViewById(R.id.tv_set_sdcard);
        rebootResetValue = (TextView) findViewById(R.id.tv_set_reboot_reset);
        TextView upgradeValue = (TextView) findViewById(R.id.tv_device_upgrade);
        mirrorValue = (TextView) findViewById(R.id.tv_set_mirror);
        TextView ircutValue = (TextView) findViewById(R.id.tv_set_ircut);

        maskDetectLayout = (LinearLayout) findViewById(R.id.ll_set_mask_detect);
        faceRecognitionLayout = (LinearLayout) findViewById(R.id.ll_set_face_recognition);
        tempMonitoringLayout = (LinearLayout) findViewById(R.id.ll_set_temp_monitoring);
        maskDetectLine = (TextView) findViewById(R.id.tv_set_mask_detect_line);
        faceRecognitionLine = (TextView) findViewById(R.id.tv_set_face_recognition_line);
        tempMonitoringLine = (TextView) findViewById(R.id.tv_set_temp_monitoring_line);
        oximeterLayout = (LinearLayout) findViewById(R.id.ll_oximeter);
        oximeterLine = (TextView) findViewById(R.id.tv_oximeter_line);
        oximeterLayout.setVisibility(View.GONE);
        oximeterLine.setVisibility(View.GONE);

        // ptzSpeedValue is a plain TextView but is registered too, because tapping the speed value
        // opens the speed list dialog.
        setClickListeners(
                timeLayout, securityLayout, networkLayout, wifiLayout, mirrorLayout, videoLayout, emailLayout,
                rebootResetLayout, upgradeLayout, ircutLayout, sdcardLayout, motionLayout, osdLayout, codecCfgLayout,
                shareLayout, oximeterLayout, audioLayout, alarmSoundLayout, humanDetectionLayout, userLayout,
                privacyLayout, ftpLayout, deviceInfoLayout, timeCaptureLayout, imageLayout, ptzSpeedValue,
                alarmCaptureLayout, maskDetectLayout, faceRecognitionLayout, tempMonitoringLayout
        );
        String channelCount = deviceVO.getChannelCount();
        // A channel count above 1 shows only the reboot/reset row; a missing, empty or
        // single-channel count shows the single-channel set.
        if (channelCount != null && channelCount.length() > 0 && Integer.parseInt(channelCount) > 1) {
            showMultiChannelLayouts();
        } else {
            showSingleChannelLayouts();
        }
        // dtype "2" hides the fixed set in hideAllLayouts. The motion row is then shown again
        // unless DialogUtils.isAuthLevel reports auth level "3".
        if (!StringUtils.isEmpty(deviceVO) && deviceVO.getDtype() != null && "2".equals(deviceVO.getDtype())) {
            hideAllLayouts();
            if (!DialogUtils.isAuthLevel(deviceVO.getDtype(), deviceVO.getAuth(), "3")) {
                motionLayout.setVisibility(View.VISIBLE);
                motionLine.setVisibility(View.VISIBLE);
            }
        }
    }

    private void saveDeviceInfo() {
        // Reads the three edited fields and writes them into deviceVO before choosing local or
        // server storage.
        String name = deviceNameEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        String username = usernameEdit.getText().toString();
        // An empty name field falls back to the hint text, so the device never gets an empty name.
        String newName = StringUtils.isEmpty(name) ? deviceNameEdit.getHint().toString() : name;
        Log.i(TAG, "update device info");
        deviceVO.setName(newName);
        deviceVO.setPassword(password);
        deviceVO.setUsername(username);
        // Local mode updates the in-memory list and the saved file at once. Server mode only sends
        // requests; FList is updated later by the Handler when a reply carries exit_code "0".
        if (isLocal) {
            FList.getInstance().update(deviceVO);
            FileRecordHelper.saveDevice(context, deviceVO);
        } else {
            updateDeviceOnServer(deviceVO);
        }
        // The success dialog appears as soon as the save is handed off. In server mode the
        // Handler's toasts report each request's real outcome.
        infoDialog = DialogUtils.showAlertDialog(this, getString(R.string.alert_info),
                getString(R.string.modify_device_success), true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                infoDialog.dismiss();
            }
        });
    }

    // Sends one request per changed field: password, name, username
    private void updateDeviceOnServer(DeviceVO vo) {
        // One JSONObject is reused for all three requests; put replaces the same three keys each
        // time, so each request body carries only its own field.
        StringBuffer url = new StringBuffer();
        url.append("https://cloud.example/tool/webapi/private/index.php/updatecam/");
        JSONObject json = new JSONObject();
        try {
            // Changes are found by comparing with the FList copy, which in server mode has not
            // been updated yet. When FList has no entry for the id, no request is sent.
            DeviceVO savedDevice = FList.getInstance().getDeviceVOById(vo.getDid());
            if (savedDevice != null && !savedDevice.getPassword().equals(vo.getPassword())) {
                String password = vo.getPassword();
                json.put("param_id", "0x11");
                json.put("value", password);
                json.put("cam_uid", vo.getDid());
                HttpUtil.request(handler, url.toString(), 2, json.toString());
            }
            if (savedDevice != null && !savedDevice.getName().equals(vo.getName())) {
                String name = vo.getName();
                json.put("param_id", "0x12");
                json.put("value", name);
                json.put("cam_uid", vo.getDid());
                HttpUtil.request(handler, url.toString(), 2, json.toString());
            }
            if (savedDevice != null && !savedDevice.getUsername().equals(vo.getUsername())) {
                String username = vo.getUsername();
                json.put("param_id", "0x16");
                json.put("value", username);
                json.put("cam_uid", vo.getDid());
                HttpUtil.request(handler, url.toString(), 2, json.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    private void updatePtzSpeed(String speed) {
        // The regex is greedy and "." does not match line breaks, so everything from the first
        // <Speed> to the last </Speed> on one line is replaced. For example "<Speed>3</Speed>"
        // with speed "7" becomes "<Speed>7</Speed>".
        String xml = ptzConfigXml.replaceAll("\\<Speed\\>.+\\<\\/Speed\\>", "<Speed>" + speed + "</Speed>");
        Log.e(TAG, "param xml=" + xml);
        // The command has a request line, a blank line, then the XML body, in the same style as
        // the GET commands sent elsewhere.
        DevicesManage.getInstance().cmd902(did, "PUT /PTZ/Config \r\n\r\n " + xml, "");
    }

    private void initData() {
        // The receiver is registered before loadDeviceInfo sends the first query, so the earliest
        // replies are not lost.
        registerStateReceiver();
        loadDeviceInfo();
    }

    private void showSingleChannelLayouts() {
        networkLayout.setVisibility(View.VISIBLE);
        networkLine.setVisibility(View.VISIBLE);
        mirrorLayout.setVisibility(View.VISIBLE);
        mirrorLine.setVisibility(View.VISIBLE);
        videoLayout.setVisibility(View.VISIBLE);
        videoLine.setVisibility(View.VISIBLE);
        ircutLayout.setVisibility(View.VISIBLE);
        ircutLine.setVisibility(View.VISIBLE);
        rebootResetLayout.setVisibility(View.VISIBLE);
        rebootResetLine.setVisibility(View.VISIBLE);
        sdcardLayout.setVisibility(View.VISIBLE);
        sdcardLine.setVisibility(View.VISIBLE);
        motionLayout.setVisibility(View.VISIBLE);
        motionLine.setVisibility(View.VISIBLE);
        osdLayout.setVisibility(View.VISIBLE);
        osdLine.setVisibility(View.VISIBLE);
    }

    private void showMultiChannelLayouts() {
        rebootResetLayout.setVisibility(View.VISIBLE);
        rebootResetLine.setVisibility(View.VISIBLE);
    }

    public void registerStateReceiver() {
        // Marked registered before registration so onClick and onDestroy will unregister it later.
        receiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        filter.addAction("com.welteren.gcd10000.RET_GET_NETWORK_INFO");
        filter.addAction("com.welteren.gcd10000.RET_GET_NETCFG");
        filter.addAction("com.welteren.gcd10000.RET_GET_DEVICETIME");
        filter.addAction("com.welteren.gcd10000.RET_GET_RECORD_SCHEDULE");
        filter.addAction("com.welteren.gcd10000.RET_GET_MOTION");
        filter.addAction("com.welteren.gcd10000.RET_GET_SDCARD_INFO");
        filter.addAction("com.welteren.gcd10000.RET_GET_VENC_PROMPT");
        filter.addAction("com.welteren.gcd10000.RET_GET_MIRROR_MODE");
        filter.addAction("com.welteren.gcd10000.RET_GET_IRCUT_SETTING");
        filter.addAction("com.welteren.gcd10000.RET_RESUME_FACTORY");
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        // From Android 13, RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out. Earlier
        // versions instead require senders to hold this package's permission string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(stateReceiver, filter,
                    context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 from a child screen is passed up to this screen's caller, with the child's
        // data when there is any, and this screen closes.
        if (resultCode == 1) {
            if (data != null) {
                setResult(resultCode, data);
            }
            finish();
        } else if (resultCode == 888 && data != null) {
            boolean isMotion = data.getBooleanExtra("isMotion", false);
            String offText = getString(R.string.motion_receive_msg) + ": " + getString(R.string.off);
            String text = isMotion
                    ? getString(R.string.motion_receive_msg) + ": " + getString(R.string.on) : offText;
            motionValue.setText(text);
            deviceDetail.setAlarmSwitch(String.valueOf(isMotion));
        }
    }

    @Override
    public void onClick(View view) {
        // Fast repeat taps are dropped before any action runs.
        if (DialogUtils.isFastClick()) {
            return;
        }
        int id = view.getId();
        // The QR code, refresh, save and speed-value taps stay on this screen and return before
        // the receiver is unregistered.
        if (id == R.id.iv_qr_code) {
            Intent intent = new Intent(this, ShareActivity.class);
            intent.putExtra("DID", did);
            startActivity(intent);
            return;
        }
        if (id == R.id.iv_device_fresh) {
            DevicesManage.getInstance().checkStatus(did);
            return;
        }
        if (id == R.id.right_operate) {
            saveDeviceInfo();
            return;
        }
        if (id == R.id.tv_set_ptz_speed) {
            // The permission check runs on the FList copy of the device; when it reports no
            // permission the list does not open.
            if (DialogUtils.checkNoPermission(context, FList.getInstance().getDeviceVOById(did))) {
                return;
            }
            String speed = ptzSpeedValue.getText().toString();
            // Marks the current speed in the list: "4" selects index 3. Earlier selections are not
            // cleared here; onItemClick clears them when a choice is made.
            if (speed != null && speed.length() > 0) {
                items.get(Integer.parseInt(speed) - 1).setSelected(Boolean.TRUE);
                speedAdapter.setItems(items);
            }
            ptzDialog = DialogUtils.showListDialog(context, false, speedAdapter, this);
            return;
        }
        // Any other tap leaves for a sub-screen, so the receiver is unregistered first and replies
        // stop updating this screen.
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(stateReceiver);
        }
        // && binds tighter than ||, so only the user and security rows are permission-checked;
        // every other row opens directly. The row's view id is passed as "type" so the sub-screen
        // knows which setting to show, and request code 1 matches onActivityResult.
        if (id != R.id.ll_set_user && id != R.id.ll_set_security
                || !DialogUtils.checkNoPermission(this, FList.getInstance().getDeviceVOById(did))) {
            Intent intent = new Intent(this, DeviceSetFragActivity.class);
            intent.putExtra("type", id);
            intent.putExtra("DID", did);
            intent.putExtra("name", deviceName);
            intent.putExtra("devType", deviceVO.getDevType());
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_set);
        // context must be set before initViews and initData, which pass it to DialogUtils and use
        // it to register the receiver.
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        isLocal = prefs.getBoolean("isLocal", false);
        initTitleView();
        tv_page_title.setText(getString(R.string.device_set));
        Intent intent = getIntent();
        did = intent.getStringExtra("DID");
        deviceName = intent.getStringExtra("name");
        deviceVO = (DeviceVO) intent.getSerializableExtra("deviceVO");
        // deviceDetail exists before initData registers the receiver, since reply branches write
        // into it.
        deviceDetail = new DeviceDetailVO(did, deviceName);
        initViews();
        initData();
        // The settings list stays visible only for an online device whose password is not flagged
        // invalid (getValidPwd() == 1 shows a toast) and whose auth is not "3". Offline devices,
        // invalid passwords and auth "3" all fall through and hide the list.
        if (deviceVO == null || deviceVO.getIsOnline().intValue() == 1) {
            if (!StringUtils.isEmpty(deviceVO.getValidPwd()) && deviceVO.getValidPwd().intValue() == 1) {
                Toast.makeShort(context, context.getString(R.string.pwd_error));
            } else if (StringUtils.isEmpty(deviceVO.getAuth()) || !"3".equals(deviceVO.getAuth())) {
                itemsLayout.setVisibility(View.VISIBLE);
                return;
            }
        }
        itemsLayout.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skipped when onClick already unregistered the receiver before opening a sub-screen.
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(stateReceiver);
        }
        // Closes the loading dialog if the screen ends while a load is still running.
        if (loading) {
            loading = false;
            loadingDialog.dismiss();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Single choice: every item is cleared, the tapped one is marked, the row shows its value
        // and the list dialog closes. The item's name, equal to its value here, is then sent as
        // the new speed.
        ItemVO item = items.get(position);
        items.forEach(other -> other.setSelected(Boolean.FALSE));
        item.setSelected(Boolean.TRUE);
        items.set(position, item);
        ptzSpeedValue.setText(item.getValue());
        AlertDialog dialog = ptzDialog;
        if (dialog != null) {
            dialog.dismiss();
            ptzDialog = null;
        }
        updatePtzSpeed(item.getName());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
