/*
 * Implements a fragment screen for one device's motion, human and polygon-area alarm settings,
 * exchanging XML with the device through DevicesManage.cmd902 and receiving the replies as
 * broadcasts. setUpView fills the spinners from fixed value lists, builds a schedule grid of 48
 * rows by 8 columns, registers the receiver and then sends four GET requests. The receiver picks
 * each reply's type by its root element and copies the values into the spinners, the checkboxes,
 * the static polygonArr and the grid. Saving reads the same widgets back and sends four PUT
 * requests, with the grid encoded as seven strings of 48 characters. Spinner positions index
 * directly into the shared ItemVO lists, so each adapter and its list must stay in step.
 */
package com.velleno.vstream.fragment.device;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.LuPolygonAreaActivity;
import com.velleno.vstream.adapter.RecordAdapter;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.ItemVO;
import com.velleno.vstream.entity.LocationVO;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as its own click, grid-item and spinner-selection listener, so onClick, onItemClick and
 * onItemSelected each dispatch by view id or grid position.
 */
public class HumanDetectSetFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    Spinner s_motion_detection,s_motion_sensitivity,s_human_detection,s_human_sensitivity,s_face_track,s_defense_time;
    CheckBox cb_trigger_message,cb_trigger_record,cb_trigger_push,cb_trigger_snapshot,cb_trigger_ftp,cb_trigger_beep_alert;
    LinearLayout ll_motion_sensitivity,ll_human_sensitivity,ll_trigger,ll_face_track,ll_detection,ll_defense;
    TextView tv_detection_line,tv_defense_line;
    LinearLayout ll_calendar;
    TextView tv_week_all,tv_week_sun,tv_week_mon,tv_week_tue,tv_week_wed,tv_week_thu,tv_week_fri,tv_week_sat;
    GridView gv_record_list;
    Button btn_detection_area,btn_save;
    private LinearLayout ll_operate;
    private Button btn_ok,btn_all,btn_clear;
    private static final String TAG = "AlarmSetFragment";
    private Activity mactivity;
    private DeviceVO vo;
    private String DID;
    private boolean isRegFilter = false;
    public int quality = 5;
    private MySpinnerAdapter humanDetectionAdapter;//人型检测
    private MySpinnerAdapter motionDetectionAdapter;//智能移动侦测
    private MySpinnerAdapter humanSensitivityAdapter;//人型灵敏度
    private MySpinnerAdapter motionSensitivityAdapter;//移动灵敏度
    private MySpinnerAdapter trackAdapter;//人脸跟踪
    private MySpinnerAdapter defenseAdapter;//布防时间
    private RecordAdapter recordAdapter;
    private static final String ITEM_OFF = "0";
    private static final String ITEM_ON = "1";
    private String channel = "0";
    /**
     * Holds "true" or "false" as text, taken from a PolygonDetectPlan reply or from the defense
     * spinner, and written into the AllDay element on save.
     */
    private String allDay = "false";
    /**
     * Two entries named "true" and "false", shared by the motion and human detection spinners; the
     * selected spinner position is used as an index into this list when saving.
     */
    private List<ItemVO> detectionList = new ArrayList<>();
    private List<ItemVO> trackList = new ArrayList<>();
    /**
     * Names "high", "middle" and "low" in that order; the motion and human sensitivity spinners
     * both wrap this one list.
     */
    private List<ItemVO> sensiList = new ArrayList<>();
    /**
     * Holds "true" (all day) at position 0 and "false" (custom) at position 1; position 0 is the
     * spinner's starting choice, which is why initView hides the calendar.
     */
    private List<ItemVO> defenseList = new ArrayList<>();
    /**
     * Grid cells built by handlerData in row-major order, 48 rows by 8 columns; column 0 holds the
     * time labels and columns 1 to 7 the days, and a cell counts as armed when its color is
     * R.color.pass_green.
     */
    private List<LocationVO> locationList = new ArrayList<>();
    /**
     * Schedule strings, one per day column, each a run of "1" and "0" characters, one per grid
     * row; savePolygonDetectPlan reads indexes 0 to 6.
     */
    private List<String> timeList = new ArrayList<>();
    private List<String> regionxList = new ArrayList<>();
    private Map<String, Boolean> regionMap = new TreeMap<>();
    /**
     * Static, so every instance of this fragment shares it; it is cleared and refilled from each
     * PolygonConfig reply and serialized as Point elements by savePolygonConfig.
     */
    public static List<Point> polygonArr = new ArrayList<>();
    //region regFilter
    public void regFilter() {
        // Marks the receiver as registered, so onDestroy unregisters it only if this method ran.
        this.isRegFilter = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        // Broadcasts from other apps are kept out: from Android 13 by the not-exported flag, and
        // before it, where that flag is ignored, by a signature permission that only this app holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            mactivity.registerReceiver(this.receiverCallback, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else {
            mactivity.registerReceiver(this.receiverCallback, intentFilter,
                    mactivity.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Handles every device reply for this screen; the reply body arrives in the "http" extra and
     * is ignored unless the "result" extra is "ok".
     */
    BroadcastReceiver receiverCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(intent.getAction())) {
                String result = intent.getStringExtra("result");
                String http = intent.getStringExtra("http");
                // Failed requests are dropped without any message, leaving the widgets as they
                // were.
                if (!result.equals("ok")) return;
                String requestURL = "";
                String needParsing = "";
                int type = 0;
                // Root elements are tested in this order, so a body that contains several known
                // tags is handled as the first one found here; the parse text then runs from that
                // tag to the end of the body.
                if (http.contains("<PeopleDetectV1 ") || http.contains("<PeopleDetectV1>")) {
                    needParsing = http.substring(http.indexOf("<PeopleDetectV1"), http.length());
                    type = 1;
                }
                else if (http.contains("<Motion ") || http.contains("<Motion>")) {
                    needParsing = http.substring(http.indexOf("<Motion"), http.length());
                    type = 3;
                }
                else if (http.contains("<PolygonDetectPlan ") || http.contains("<PolygonDetectPlan>")) {
                    needParsing = http.substring(http.indexOf("<PolygonDetectPlan"), http.length());
                    type = 4;
                }
                else if (http.contains("<PolygonConfig ") || http.contains("<PolygonConfig>")) {
                    needParsing = http.substring(http.indexOf("<PolygonConfig"), http.length());
                    type = 5;
                }
                else if (http.contains("<ResponseStatus ") || http.contains("<ResponseStatus>")) {
                    needParsing = http.substring(http.indexOf("<ResponseStatus"), http.length());
                    type = 2;
                }
                // Replies with none of the five root elements are dropped.
                if(type == 0) return;
                NodeList nodeList = Utils.getNodeList(needParsing);
                if (nodeList == null) return;
                if(type == 1){//人型检测
                    // Defaults apply when an element is missing from the reply: sensitivity high,
                    // tracking off and detection off.
                    String sensiTxt = "high",trackTxt = "false",enable = "false";
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        String nodeName = node.getNodeName();
                        if(nodeName.equals("Enable")) {
                            enable = node.getTextContent();
                        }else if(nodeName.equals("SenstiveV1")) {
                            int senstive = Integer.parseInt(node.getTextContent());
                            // Maps the numeric level back to a label: up to 15 is low, 16 to 25 is
                            // middle and above 25 is high, so 20 gives middle. saveHumanParam
                            // writes 15, 25 and 35, which map back to low, middle and high.
                            sensiTxt = senstive <= 15 ? "low" : senstive <= 25 ? "middle" : "high";
                        }else if(nodeName.equals("Track")){
                            trackTxt = node.getTextContent();
                        }
                    }

                    // Each spinner is moved to the item whose name equals the parsed text; if none
                    // matches, the selection stays as it was. setSelection fires onItemSelected,
                    // which updates which rows are visible.
                    int trackCount = s_face_track.getCount();
                    for (int i = 0; i < trackCount; i++) {
                        ItemVO item = trackAdapter.getItem(i);
                        String name = item.getName();
                        if(trackTxt.equals(name)){
                            s_face_track.setSelection(i,true);
                            break;
                        }
                    }

                    int sensiCount = s_human_sensitivity.getCount();
                    for (int i = 0; i < sensiCount; i++) {
                        ItemVO item = humanSensitivityAdapter.getItem(i);
                        String name = item.getName();
                        if(sensiTxt.equals(name)){
                            s_human_sensitivity.setSelection(i,true);
                            break;
                        }
                    }

                    int detectionCount = s_human_detection.getCount();
                    for (int i = 0; i < detectionCount; i++) {
                        ItemVO item = humanDetectionAdapter.getItem(i);
                        String name = item.getName();
                        if(enable.equals(name)){
                            s_human_detection.setSelection(i,true);
                            break;
                        }
                    }

                }else if(type == 3){//智能移动侦测
                    // Unlike the human reply, motion sensitivity arrives as the label itself and
                    // is matched against the sensiList names directly.
                    String sensiTxt = "high",enable = "false";
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        String nodeName = node.getNodeName();
                        if(nodeName.equals("Enable")) {
                            enable = node.getTextContent();
                        }else if(nodeName.equals("Senstive")) {
                            sensiTxt = node.getTextContent();
                        }
                    }

                    int sensiCount = s_motion_sensitivity.getCount();
                    for (int i = 0; i < sensiCount; i++) {
                        ItemVO item = motionSensitivityAdapter.getItem(i);
                        String name = item.getName();
                        if(sensiTxt.equals(name)){
                            s_motion_sensitivity.setSelection(i,true);
                            break;
                        }
                    }

                    int detectionCount = s_motion_detection.getCount();
                    for (int i = 0; i < detectionCount; i++) {
                        ItemVO item = motionDetectionAdapter.getItem(i);
                        String name = item.getName();
                        if(enable.equals(name)){
                            s_motion_detection.setSelection(i,true);
                            break;
                        }
                    }

                }else if(type == 4){//布防时间
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        String nodeName = node.getNodeName();
                        // The parsed AllDay text is kept in the field as well, but
                        // savePolygonDetectPlan overwrites it from the spinner before sending.
                        if(nodeName.equals("AllDay")) {
                            allDay = node.getTextContent();
                        }else if(nodeName.equals("TimeBlockList")) {
                            NodeList nodeList2 = node.getChildNodes();
                            // timeIndex advances on every TimeBlock_ element, so a block is kept
                            // only when the nth such element is named TimeBlock_n. TimeBlock_0
                            // followed by TimeBlock_1 both match, while a list that starts at
                            // TimeBlock_1 matches nothing.
                            int timeIndex = 0;
                            for (int i1 = 0; i1 < nodeList2.getLength(); i1++) {
                                Node node2 = nodeList2.item(i1);
                                String nodeName2 = node2.getNodeName();
                                if (nodeName2.contains("TimeBlock_")) {
                                    if (nodeName2.equals("TimeBlock_" + (timeIndex++))) {
                                        timeList.add(node2.getTextContent());
                                    }
                                }
                            }
                        }
                    }
                    // The defense spinner follows the parsed AllDay text, and its selection event
                    // then shows or hides the calendar.
                    int count = s_defense_time.getCount();
                    for (int i = 0; i < count; i++) {
                        ItemVO item = defenseAdapter.getItem(i);
                        String name = item.getName();
                        if(allDay.equals(name)){
                            s_defense_time.setSelection(i,true);
                            break;
                        }
                    }

                    // Repaints the grid from timeList; when AllDay is "true", every day cell is
                    // painted armed regardless of the strings.
                    getAlarmTime(Boolean.parseBoolean(allDay));

                }else if(type == 5){//Polygon detect setting
                    String mailStatus = "false",pushEnable = "false",recordEnable = "false",snapshotEnable = "false",ftpEnable = "false",beepAlertEnable = "false";
                    // The previous polygon is discarded before this reply's points are added, so
                    // polygonArr then holds only these points, in document order.
                    polygonArr.clear();
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        String nodeName = node.getNodeName();
                        if(nodeName.equals("PolygonLineNum")) {
                            Integer.parseInt(node.getTextContent());
                        } else if (nodeName.equals("Point")) {
                            NodeList pointChildList = node.getChildNodes();
                            // A Point element that lacks PosX or PosY keeps 0 for that coordinate,
                            // the default of android.graphics.Point.
                            Point point = new Point();
                            for (int i1 = 0; i1 < pointChildList.getLength(); i1++) {
                                Node pointNode = pointChildList.item(i1);
                                String pointNodeName = pointNode.getNodeName();
                                if (pointNodeName.equals("PosX")) {
                                    int posX = Integer.parseInt(pointNode.getTextContent());
                                    point.x = posX;
                                } else if (pointNodeName.equals("PosY")) {
                                    int posY = Integer.parseInt(pointNode.getTextContent());
                                    point.y = posY;
                                }
                            }
                            polygonArr.add(point);
                        }else if(nodeName.equals("Trigger")) {
                            NodeList triggerChildList = node.getChildNodes();
                            for (int i1 = 0; i1 < triggerChildList.getLength(); i1++) {
                                Node triggerNode = triggerChildList.item(i1);
                                String triggerNodeName = triggerNode.getNodeName();
                                if (triggerNodeName.equals("Push")) {
                                    pushEnable = Utils.getNodeValue(triggerNode.getChildNodes(), "Enable");
                                } else if (triggerNodeName.equals("Snapshot")) {
                                    snapshotEnable = Utils.getNodeValue(triggerNode.getChildNodes(), "Enable");
                                } else if (triggerNodeName.equals("Mail")) {
                                    mailStatus = Utils.getNodeValue(triggerNode.getChildNodes(), "Enable");
                                } else if (triggerNodeName.equals("Record")) {
                                    recordEnable = Utils.getNodeValue(triggerNode.getChildNodes(), "Enable");
                                } else if (triggerNodeName.equals("BeepAlert")) {
                                    beepAlertEnable = Utils.getNodeValue(triggerNode.getChildNodes(), "Enable");
                                } else if (triggerNodeName.equals("Ftp")) {
                                    ftpEnable = Utils.getNodeValue(triggerNode.getChildNodes(), "Enable");
                                }
                            }

                        }
                    }
                    // Boolean.parseBoolean gives true only for "true", ignoring case, so an empty
                    // or other value leaves the checkbox unchecked.
                    cb_trigger_message.setChecked(Boolean.parseBoolean(mailStatus));
                    cb_trigger_push.setChecked(Boolean.parseBoolean(pushEnable));
                    cb_trigger_record.setChecked(Boolean.parseBoolean(recordEnable));
                    cb_trigger_snapshot.setChecked(Boolean.parseBoolean(snapshotEnable));
                    cb_trigger_ftp.setChecked(ftpEnable == null ? false : Boolean.parseBoolean(ftpEnable));
                    cb_trigger_beep_alert.setChecked(Boolean.parseBoolean(beepAlertEnable));
                }else if (type == 2) {
                    // "-1" stands for no statusCode element; only 0 means success below.
                    String statusCode = "-1";
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        String nodeName = node.getNodeName();
                        // statusCode and requestURL are each read from the first child node of
                        // their element.
                        if (nodeName.equals("statusCode")) {
                            statusCode = node.getFirstChild().getNodeValue();
                        } else if (nodeName.equals("requestURL")) {
                            requestURL = node.getFirstChild().getNodeValue();
                        }
                    }
                    // Save sends four PUTs, but only the reply for the PolygonSchedule request
                    // shows a toast, so one save produces one message. Any statusCode other than 0
                    // counts as a failure.
                    if (requestURL.contains("PolygonSchedule")) {
                        if (!"0".equals(statusCode)) {
                            Toast.makeShort(mactivity, getString(R.string.setting_save_failed));
                        } else {
                            Toast.makeShort(mactivity, getString(R.string.save_success));
                        }
                    }
                }
            }
        }
    };
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is cleared before unregistering, so repeated calls unregister at most once.
        if (isRegFilter) {
            isRegFilter = false;
            getActivity().unregisterReceiver(receiverCallback);
        }
    }
    //endregion
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_human_detect,container,false);
    }
    @Override
    protected void initView() {
        // mactivity is captured here and is used by setUpView, the receiver and the adapters, so
        // initView must run before setUpView.
        mactivity = getActivity();
        tv_page_title.setText(getString(R.string.set_alarm));
        // The device id must be passed as the "DID" argument; every request this screen sends is
        // addressed with it.
        DID = getArguments().getString("DID");
        vo = FList.getInstance().getDeviceVOById(DID);
        s_motion_detection = (Spinner)getView().findViewById(R.id.s_motion_detection);
        s_motion_sensitivity = (Spinner)getView().findViewById(R.id.s_motion_sensitivity);
        s_human_detection = (Spinner)getView().findViewById(R.id.s_human_detection);
        s_human_sensitivity = (Spinner)getView().findViewById(R.id.s_human_sensitivity);
        s_face_track = (Spinner)getView().findViewById(R.id.s_face_track);
        s_defense_time = (Spinner)getView().findViewById(R.id.s_defense_time);
        // Only the three spinners that control row visibility get the selection listener; the
        // sensitivity and tracking spinners are only read on save.
        s_motion_detection.setOnItemSelectedListener(this);
        s_human_detection.setOnItemSelectedListener(this);
        s_defense_time.setOnItemSelectedListener(this);

        cb_trigger_message = (CheckBox)getView().findViewById(R.id.cb_trigger_message);
        cb_trigger_record = (CheckBox)getView().findViewById(R.id.cb_trigger_record);
        cb_trigger_push = (CheckBox)getView().findViewById(R.id.cb_trigger_push);
        cb_trigger_snapshot = (CheckBox)getView().findViewById(R.id.cb_trigger_snapshot);
        cb_trigger_ftp = (CheckBox)getView().findViewById(R.id.cb_trigger_ftp);
        cb_trigger_beep_alert = (CheckBox)getView().findViewById(R.id.cb_trigger_beep_alert);

        ll_face_track = (LinearLayout)getView().findViewById(R.id.ll_face_track);
        ll_motion_sensitivity = (LinearLayout)getView().findViewById(R.id.ll_motion_sensitivity);
        ll_human_sensitivity = (LinearLayout)getView().findViewById(R.id.ll_human_sensitivity);
        ll_trigger = (LinearLayout)getView().findViewById(R.id.ll_trigger);
        ll_detection = (LinearLayout)getView().findViewById(R.id.ll_detection);
        ll_defense = (LinearLayout)getView().findViewById(R.id.ll_defense);
        tv_detection_line = (TextView)getView().findViewById(R.id.tv_detection_line);
        tv_defense_line = (TextView)getView().findViewById(R.id.tv_defense_line);
        gv_record_list = (GridView)getView().findViewById(R.id.gv_record_list);
        // Taps on grid cells toggle schedule cells through onItemClick.
        gv_record_list.setOnItemClickListener(this);

        ll_calendar = (LinearLayout)getView().findViewById(R.id.ll_calendar);
        btn_detection_area = (Button)getView().findViewById(R.id.btn_detection_area);
        btn_detection_area.setOnClickListener(this);
        btn_save = (Button)getView().findViewById(R.id.btn_save);
        btn_save.setOnClickListener(this);
        tv_week_all = (TextView)getView().findViewById(R.id.tv_week_all);
        tv_week_sun = (TextView)getView().findViewById(R.id.tv_week_sun);
        tv_week_mon = (TextView)getView().findViewById(R.id.tv_week_mon);
        tv_week_tue = (TextView)getView().findViewById(R.id.tv_week_tue);
        tv_week_wed = (TextView)getView().findViewById(R.id.tv_week_wed);
        tv_week_thu = (TextView)getView().findViewById(R.id.tv_week_thu);
        tv_week_fri = (TextView)getView().findViewById(R.id.tv_week_fri);
        tv_week_sat = (TextView)getView().findViewById(R.id.tv_week_sat);

        // The eight week labels route their clicks to onClick, where the all label toggles the
        // whole grid and each day label toggles one column.
        btnView(tv_week_all, tv_week_sun, tv_week_mon, tv_week_tue, tv_week_wed, tv_week_thu, tv_week_fri, tv_week_sat);
        // Hidden at start because the defense spinner begins on all day; onItemSelected shows it
        // when custom is picked.
        ll_calendar.setVisibility(View.GONE);

    }

    @Override
    protected void setUpView() {
        // The receiver is registered before any GET is sent, so no reply can arrive unheard.
        regFilter();
        //人形检测
        detectionList.add(new ItemVO("true",mactivity.getString(R.string.motion_open)));
        detectionList.add(new ItemVO("false",mactivity.getString(R.string.close)));
        // motionDetectionAdapter and humanDetectionAdapter wrap the same detectionList, just as
        // the two sensitivity adapters wrap sensiList.
        motionDetectionAdapter = new MySpinnerAdapter(mactivity, detectionList);
        s_motion_detection.setAdapter(motionDetectionAdapter);

        humanDetectionAdapter = new MySpinnerAdapter(mactivity, detectionList);
        s_human_detection.setAdapter(humanDetectionAdapter);

        //人脸跟踪
        trackList.add(new ItemVO("true",mactivity.getString(R.string.motion_open)));
        trackList.add(new ItemVO("false",mactivity.getString(R.string.close)));
        trackAdapter = new MySpinnerAdapter(mactivity, trackList);
        s_face_track.setAdapter(trackAdapter);

        //灵敏度
        sensiList.add(new ItemVO("high",mactivity.getString(R.string.high)));
        sensiList.add(new ItemVO("middle",mactivity.getString(R.string.middle)));
        sensiList.add(new ItemVO("low",mactivity.getString(R.string.low)));
        motionSensitivityAdapter = new MySpinnerAdapter(mactivity, sensiList);
        s_motion_sensitivity.setAdapter(motionSensitivityAdapter);

        humanSensitivityAdapter = new MySpinnerAdapter(mactivity, sensiList);
        s_human_sensitivity.setAdapter(humanSensitivityAdapter);

        defenseList.add(new ItemVO("true",mactivity.getString(R.string.all_day)));
        defenseList.add(new ItemVO("false",mactivity.getString(R.string.custom)));
        defenseAdapter = new MySpinnerAdapter(mactivity, defenseList);
        s_defense_time.setAdapter(defenseAdapter);
        // The grid and recordAdapter must exist before the PolygonSchedule reply arrives, because
        // the receiver repaints them through getAlarmTime.
        handlerData();
        // Requests the four settings groups; each reply comes back through receiverCallback, which
        // tells them apart by root element, not by the order they were sent.
        DevicesManage.getInstance().cmd902(DID, "GET /Alarm/1/PolygonConfig HTTP/1.0", new String());
        DevicesManage.getInstance().cmd902(DID, "GET /Alarm/1/PolygonSchedule HTTP/1.0", new String());
        DevicesManage.getInstance().cmd902(DID, "GET /Pictures/1/Motion HTTP/1.0", new String());
        DevicesManage.getInstance().cmd902(DID, "GET /Pictures/1/PeopleDetectV1 HTTP/1.0", new String());
    }

    @Override
    public void onClick(View v) {
        // The day labels pass 1 for Sunday through 7 for Saturday, which is the grid column
        // weekOperate toggles; column 0 is the time-label column.
        int id = v.getId();
        if (id == R.id.btn_save) {
            savePeopleConfig();
            } else if (id == R.id.btn_detection_area) {
            detectionArea();
            } else if (id == R.id.tv_week_all) {
            allOperate();
            } else if (id == R.id.tv_week_sun) {
            weekOperate(1);
            } else if (id == R.id.tv_week_mon) {
            weekOperate(2);
            } else if (id == R.id.tv_week_tue) {
            weekOperate(3);
            } else if (id == R.id.tv_week_wed) {
            weekOperate(4);
            } else if (id == R.id.tv_week_thu) {
            weekOperate(5);
            } else if (id == R.id.tv_week_fri) {
            weekOperate(6);
            } else if (id == R.id.tv_week_sat) {
            weekOperate(7);
        }
    }

    private void detectionArea() {
        // Opens the polygon area screen for the same device, with request code 110.
        Intent intent = new Intent(getContext(), LuPolygonAreaActivity.class);
        intent.putExtra("DID", DID);
        startActivityForResult(intent,110);
    }

    private void savePeopleConfig(){
        // Each of the four PUTs reads the widgets on its own; only savePolygonDetectPlan changes
        // fields, namely allDay and timeList, before building its body.
        saveMotionParam();//Motion
        saveHumanParam();//Human detection v1
        savePolygonConfig();//PolygonConfig
        savePolygonDetectPlan();//Polygon detect plan
    }

    //智能侦测
    void saveMotionParam(){
        // The selected position indexes the list the adapter wraps, so the name read is the device
        // value, "true"/"false" or "high"/"middle"/"low", not the text shown.
        String detection = detectionList.get(s_motion_detection.getSelectedItemPosition()).getName();
        String sensi = sensiList.get(s_motion_sensitivity.getSelectedItemPosition()).getName();
        // Only Enable and Senstive carry values here; every other element is sent empty.
        String xml = "<Motion Version=\"1.0\"><Enable>"+detection+"</Enable><Senstive>"+sensi+"</Senstive><VoiceType></VoiceType><BroadcastCount></BroadcastCount><Trigger Version=\"1.0\"><NotifyAMS Version=\"1.0\"><Enable></Enable></NotifyAMS><BeepAlert Version=\"1.0\"><Enable></Enable></BeepAlert><FullScreen Version=\"1.0\"><Enable></Enable></FullScreen><Mail Version=\"1.0\"><Enable></Enable></Mail><Ftp Version=\"1.0\"><Enable></Enable></Ftp><Push Version=\"1.0\"><Enable></Enable></Push><AlarmOut Version=\"1.0\"><Enable></Enable><AlarmOutMask></AlarmOutMask></AlarmOut><Snapshot Version=\"1.0\"><Enable></Enable><SnapshotMask></SnapshotMask></Snapshot><Record Version=\"1.0\"><Enable></Enable><RecordMask></RecordMask></Record><PTZ Version=\"1.0\"><Enable></Enable><PTZActionList Version=\"1.0\"><PTZAction Version=\"1.0\"><ChannelID>1</ChannelID><ActionName></ActionName><ActionNum></ActionNum></PTZAction></PTZActionList></PTZ><FaceMask Version=\"1.0\"><Enable></Enable></FaceMask><LightAlarm Version=\"1.0\"><Enable></Enable></LightAlarm></Trigger><Schedule Version=\"1.0\"><AllDay></AllDay><TimeBlockList Version=\"1.0\"><TimeBlock_0></TimeBlock_0><TimeBlock_1></TimeBlock_1><TimeBlock_2></TimeBlock_2><TimeBlock_3></TimeBlock_3><TimeBlock_4></TimeBlock_4><TimeBlock_5></TimeBlock_5><TimeBlock_6></TimeBlock_6></TimeBlockList></Schedule><MotionRegionList Version=\"1.0\" /><VoiceAlarmSchedule Version=\"1.0\"><AllDay></AllDay><DayMode></DayMode><TimeBlockList Version=\"1.0\"><TimeBlock_0></TimeBlock_0><TimeBlock_1></TimeBlock_1><TimeBlock_2></TimeBlock_2><TimeBlock_3></TimeBlock_3><TimeBlock_4></TimeBlock_4><TimeBlock_5></TimeBlock_5><TimeBlock_6></TimeBlock_6></TimeBlockList></VoiceAlarmSchedule></Motion>";
        // The request line and the XML body are joined by the literal separator "\r \n \r \n ";
        // the GET requests in setUpView use a request line ending in HTTP/1.0 with no body.
        DevicesManage.getInstance().cmd902(DID, "PUT /Pictures/1/Motion \r \n \r \n " + xml, "");
    }

    //人形检测
    void saveHumanParam(){
        String detection = detectionList.get(s_human_detection.getSelectedItemPosition()).getName();
        String sensi = sensiList.get(s_human_sensitivity.getSelectedItemPosition()).getName();
        String track = trackList.get(s_face_track.getSelectedItemPosition()).getName();
        // Converts the label to the device's numeric level: middle gives 25, high gives 35 and
        // anything else gives 15; the receiver's thresholds turn these back into the same labels.
        int sensiValue = sensi.equals("middle") ? 25 : sensi.equals("high") ? 35 : 15;
        // The number goes into SenstiveV1, while Senstive is left empty.
        String xml = "<PeopleDetectV1 Version=\"1.0\"><Enable>"+detection+"</Enable><Senstive></Senstive><Track>"+track+"</Track><AIH265Plus></AIH265Plus><AIFace></AIFace><MainStreamOverlay></MainStreamOverlay><SubStreamOverlay></SubStreamOverlay><IsPushPeopleImage></IsPushPeopleImage><SenstiveV1>"+sensiValue+"</SenstiveV1><TrackZoom></TrackZoom><Trigger Version=\"1.0\"><NotifyAMS Version=\"1.0\"><Enable></Enable></NotifyAMS><BeepAlert Version=\"1.0\"><Enable></Enable></BeepAlert><FullScreen Version=\"1.0\"><Enable></Enable></FullScreen><Mail Version=\"1.0\"><Enable></Enable></Mail><Ftp Version=\"1.0\"><Enable></Enable></Ftp><Push Version=\"1.0\"><Enable></Enable></Push><AlarmOut Version=\"1.0\"><Enable></Enable><AlarmOutMask></AlarmOutMask></AlarmOut><Snapshot Version=\"1.0\"><Enable></Enable><SnapshotMask></SnapshotMask></Snapshot><Record Version=\"1.0\"><Enable></Enable><RecordMask></RecordMask></Record><PTZ Version=\"1.0\"><Enable></Enable><PTZActionList Version=\"1.0\"><PTZAction Version=\"1.0\"><ChannelID>1</ChannelID><ActionName></ActionName><ActionNum></ActionNum></PTZAction></PTZActionList></PTZ><FaceMask Version=\"1.0\"><Enable></Enable></FaceMask><LightAlarm Version=\"1.0\"><Enable></Enable></LightAlarm></Trigger><Schedule Version=\"1.0\"><AllDay></AllDay><TimeBlockList Version=\"1.0\"><TimeBlock_0></TimeBlock_0><TimeBlock_1></TimeBlock_1><TimeBlock_2></TimeBlock_2><TimeBlock_3></TimeBlock_3><TimeBlock_4></TimeBlock_4><TimeBlock_5></TimeBlock_5><TimeBlock_6></TimeBlock_6></TimeBlockList></Schedule><PeopleDetectRegionList Version=\"1.0\"><Region Version=\"1.0\"><ID></ID><TopLeftX></TopLeftX><TopLeftY></TopLeftY><BottomRightX></BottomRightX><BottomRightY></BottomRightY></Region></PeopleDetectRegionList></PeopleDetectV1>";
        DevicesManage.getInstance().cmd902(DID, "PUT /Pictures/1/PeopleDetectV1 \r \n \r \n " + xml, "");
    }

    void savePolygonConfig(){
        String motionDetect = detectionList.get(s_motion_detection.getSelectedItemPosition()).getName();
        String humanDetect = detectionList.get(s_human_detection.getSelectedItemPosition()).getName();
        boolean mail = cb_trigger_message.isChecked();
        boolean push = cb_trigger_push.isChecked();
        boolean record = cb_trigger_record.isChecked();
        boolean snapshot = cb_trigger_snapshot.isChecked();
        boolean ftp = cb_trigger_ftp.isChecked();
        boolean beepAlert = cb_trigger_beep_alert.isChecked();
        // len is both the point count and PolygonLineNum: three points give PolygonLineNum 3
        // followed by three Point elements in list order, and an empty list sends 0 with no Point
        // elements.
        int len = polygonArr.size();
        String sss = "";
        for (int i = 0; i < len; i++) {
            Point point = polygonArr.get(i);
            sss += "<Point Version=\"1.0\"><PosX>" + point.x + "</PosX><PosY>" + point.y + "</PosY></Point>";
        }
        // UseForMotionDetect and UseForPeopleDetect copy the two detection spinners, and each
        // trigger Enable is its checkbox state concatenated as "true" or "false".
        String xml = "<PolygonConfig Version=\"1.0\"><ChannelID>1</ChannelID><PolygonLineNum>" + len + "</PolygonLineNum><Direction></Direction><TrackZoom></TrackZoom>" + sss + "<PolygonUseful Version=\"1.0\"><UseForMotionDetect>"+motionDetect+"</UseForMotionDetect><UseForPeopleDetect>"+humanDetect+"</UseForPeopleDetect><UseForFaceDetect></UseForFaceDetect><UseForCarDetect></UseForCarDetect></PolygonUseful><Trigger Version=\"1.0\"><NotifyAMS Version=\"1.0\"><Enable></Enable></NotifyAMS><BeepAlert Version=\"1.0\"><Enable>"+beepAlert+"</Enable></BeepAlert><FullScreen Version=\"1.0\"><Enable></Enable></FullScreen><Mail Version=\"1.0\"><Enable>"+mail+"</Enable></Mail><Ftp Version=\"1.0\"><Enable>"+ftp+"</Enable></Ftp><Push Version=\"1.0\"><Enable>"+push+"</Enable></Push><AlarmOut Version=\"1.0\"><Enable></Enable><AlarmOutMask></AlarmOutMask></AlarmOut><Snapshot Version=\"1.0\"><Enable>"+snapshot+"</Enable><SnapshotMask></SnapshotMask></Snapshot><Record Version=\"1.0\"><Enable>"+record+"</Enable><RecordMask></RecordMask></Record><PTZ Version=\"1.0\"><Enable></Enable><PTZActionList Version=\"1.0\"><PTZAction Version=\"1.0\"><ChannelID>1</ChannelID><ActionName></ActionName><ActionNum></ActionNum></PTZAction></PTZActionList></PTZ><LightAlarm Version=\"1.0\"><Enable></Enable></LightAlarm></Trigger></PolygonConfig>";
        DevicesManage.getInstance().cmd902(DID, "PUT /Alarm/1/PolygonConfig \r \n \r \n " + xml, "");
    }

    void savePolygonDetectPlan(){
        // allDay is refreshed from the spinner and timeList is rebuilt from the grid right before
        // use, so grid edits made since the last reply are what gets sent.
        allDay = defenseList.get(s_defense_time.getSelectedItemPosition()).getName();
        setAlarmTime(Boolean.parseBoolean(allDay));
        // Reads timeList indexes 0 to 6, so it needs the seven strings setAlarmTime produces from
        // a grid built by handlerData; the strings are sent even when AllDay is "true".
        String xml = "<PolygonDetectPlan Version=\"1.0\"><ChannelID>825191795</ChannelID><AllDay>"+allDay+"</AllDay><TimeBlockList Version=\"1.0\"><TimeBlock_0>"+timeList.get(0)+"</TimeBlock_0><TimeBlock_1>"+timeList.get(1)+"</TimeBlock_1><TimeBlock_2>"+timeList.get(2)+"</TimeBlock_2><TimeBlock_3>"+timeList.get(3)+"</TimeBlock_3><TimeBlock_4>"+timeList.get(4)+"</TimeBlock_4><TimeBlock_5>"+timeList.get(5)+"</TimeBlock_5><TimeBlock_6>"+timeList.get(6)+"</TimeBlock_6></TimeBlockList></PolygonDetectPlan>";
        DevicesManage.getInstance().cmd902(DID, "PUT /Alarm/1/PolygonSchedule \r \n \r \n " + xml, "");
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int itemId = parent.getId();
        if(itemId == R.id.s_motion_detection){//移动侦测 下拉框 选择事件监听
            // Motion sensitivity is shown only while motion detection is "true".
            boolean enable = Boolean.parseBoolean(detectionList.get(s_motion_detection.getSelectedItemPosition()).getName());
            if(!enable)ll_motion_sensitivity.setVisibility(View.GONE);
            else ll_motion_sensitivity.setVisibility(View.VISIBLE);
        }else if(itemId == R.id.s_human_detection){//人型检测 下拉框 选择事件监听
            boolean enable = Boolean.parseBoolean(detectionList.get(s_human_detection.getSelectedItemPosition()).getName());
            // The human sensitivity and face tracking rows are hidden together when human
            // detection is off.
            if(!enable){
                ll_human_sensitivity.setVisibility(View.GONE);
                ll_face_track.setVisibility(View.GONE);
            }
            else {
                ll_human_sensitivity.setVisibility(View.VISIBLE);
                ll_face_track.setVisibility(View.VISIBLE);
            }
        }else if(itemId == R.id.s_defense_time){//布防时间 下拉框 选择事件监听
            // This local allDay shadows the field and leaves it unchanged; the calendar is visible
            // only for the custom choice.
            boolean allDay = Boolean.parseBoolean(defenseList.get(s_defense_time.getSelectedItemPosition()).getName());
            if(allDay) ll_calendar.setVisibility(View.GONE);
            else ll_calendar.setVisibility(View.VISIBLE);
        }
    }

    //region Event Spinner
    class MySpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

        private Context context;
        private List<ItemVO> list;

        public MySpinnerAdapter(Context context, List<ItemVO> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return this.list.size();
        }

        @Override
        public ItemVO getItem(int position) {
            // Returns the list item itself, which is how the receiver maps a position to a device
            // value.
            return this.list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row on every call, without reusing convertView; the dropdown below
            // renders the same layout the same way.
            View view = LayoutInflater.from(this.context).inflate(com.velleno.vstream.R.layout.spinner_item, null);
            TextView tv_item = view.findViewById(com.velleno.vstream.R.id.itemText);

            tv_item.setText(getItem(position).getValue());
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(this.context).inflate(com.velleno.vstream.R.layout.spinner_item, null);
            TextView tv_item = view.findViewById(com.velleno.vstream.R.id.itemText);

            tv_item.setText(getItem(position).getValue());
            return view;
        }
    }
    //endregion
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores a tap that Utils.isFastDoubleClick reports as coming too soon after the last
        // one.
        if (Utils.isFastDoubleClick()) return;
        LocationVO vo = locationList.get(position);
        int column = vo.getColumn();
        int row = vo.getRow();
        int oldColor = vo.getColor();
        // checked[0] is the armed color and checked[1] the armed type; a cell whose color equals
        // checked[0] turns white, and any other cell turns armed.
        int[] checked = recordOperate();
        if (checked == null) return;
        // Tapping a time label in column 0 toggles every day cell in that row, each cell on its
        // own, so a row with mixed cells is inverted rather than filled.
        if (column == 0) {//左侧第一列
            for (LocationVO other : locationList) {
                int otherRow = other.getRow();
                int otherColumn = other.getColumn();
                int otherColor = other.getColor();
                if (otherColumn == 0) continue;
                if (row == otherRow) {
                    other.setColor(otherColor == checked[0] ? R.color.white : checked[0]);
                    other.setType(checked[1]);
                }
            }
        } else {
            // Tapping a day cell toggles only that cell.
            vo.setColor(oldColor == checked[0] ? R.color.white : checked[0]);
            vo.setType(checked[1]);
        }

        // The adapter is handed the same list after each change so the grid redraws.
        recordAdapter.update(locationList);
    }
    private void regionBringToFront() {
        ll_operate.bringToFront();
        btn_ok.bringToFront();
        btn_all.bringToFront();
        btn_clear.bringToFront();
    }

    /**
     * Registers this fragment as the click listener of each given view, which sends all of them
     * through onClick.
     */
    private void btnView(View... views) {
        for (View click : views) {
            click.setOnClickListener(this);
        }
    }

    /**
     * Toggles each of the 336 day cells individually: an armed cell becomes white with type 0, and
     * any other cell becomes armed.
     */
    private void allOperate() {
        int[] checked = recordOperate();
        if (checked == null) return;
        for (LocationVO vo : locationList) {
            int column = vo.getColumn();
            int oldColor1 = vo.getColor();
            if (column == 0) continue;
            vo.setColor(oldColor1 == checked[0] ? R.color.white : checked[0]);
            vo.setType(oldColor1 == checked[0] ? 0 : checked[1]);
        }
        recordAdapter.update(locationList);
    }

    /**
     * index is a grid column from 1 to 7; for index 1, all 48 cells of column 1 are toggled the
     * way allOperate toggles cells.
     */
    private void weekOperate(int index) {
        int[] checked = recordOperate();
        if (checked == null) return;
        for (LocationVO vo : locationList) {
            int column = vo.getColumn();
            int oldColor = vo.getColor();
            if (index == column) {
                vo.setColor(oldColor == checked[0] ? R.color.white : checked[0]);
                vo.setType(oldColor == checked[0] ? 0 : checked[1]);
            }
        }
        recordAdapter.update(locationList);
    }

    /**
     * Returns the pair the grid uses for an armed cell, color R.color.pass_green and type 2,
     * matching the defaults set in handlerData.
     */
    private int[] recordOperate() {
        return new int[]{
                R.color.pass_green,
                2
        };
    }

    /**
     * Builds 384 cells, 48 rows by 8 columns, numbered row-major so that a cell's position is row
     * * 8 + column; row 2, column 3 is position 19.
     */
    private void handlerData() {
        locationList.clear();
        int position = 0;
        for (int rowIndex = 0; rowIndex < 48; rowIndex++) {
            for (int columnIndex = 0; columnIndex < 8; columnIndex++) {
                LocationVO vo = new LocationVO();
                vo.setColumn(columnIndex);
                vo.setRow(rowIndex);
                vo.setPosition(position++);
                // Column 0 holds the row's time label from Utils.convertRecordTime; day cells
                // start armed, so an unedited grid encodes every block as "1".
                if (columnIndex == 0) {
                    vo.setTitle(Utils.convertRecordTime(rowIndex));
                } else {
                    vo.setColor(R.color.pass_green);
                    vo.setType(2);
                }
                locationList.add(vo);
            }
        }
        // A new adapter replaces any earlier one; the receiver and the toggle methods update this
        // instance.
        recordAdapter = new RecordAdapter(mactivity, locationList);
        gv_record_list.setAdapter(recordAdapter);
    }

    /**
     * 布防时间放算法(一次)
     * 手动操作，记录位置
     */
    private List<LocationInfoVO> locationOperate(List<String> location) {
        List<LocationInfoVO> list = new ArrayList<>();
        location.sort(new Comparator<String>() {
            @Override
            public int compare(String s, String t1) {
                return Integer.parseInt(s) >= Integer.parseInt(t1) ? 0 : 1;
            }
        });
        for (int i = 0; i < location.size(); i++) {
            int pos = Integer.parseInt(location.get(i));
            if (i > 0) {

                int pos_p = Integer.parseInt(location.get(i - 1));
                LocationInfoVO info = list.get(list.size() - 1);
                if ((pos - pos_p) != 1) {
                    info.setEnd(pos_p);
                    list.add(info);
                    info = new LocationInfoVO(pos, 0);
                    list.add(info);
                }
            } else {
                list.add(new LocationInfoVO(pos, 0));
            }
        }
        return list;
    }

    /**
     * Encodes the grid as one string per day column: cells are visited row-major, column 0 is
     * skipped, and columns 1 to 7 become keys 0 to 6, with each cell appending "1" when armed and
     * "0" otherwise. If only row 0 of column 1 is armed, key 0 gets "1" followed by 47 "0"
     * characters.
     */
    private void setAlarmTime(boolean allDay) {
        // With no grid the method returns early, and timeList keeps its previous contents.
        if (locationList.isEmpty()) return;
        int column, color;
        String string;
        // The TreeMap keeps the keys sorted, so values() yields the days in column order 0 to 6.
        Map<Integer, String> dataMap = new TreeMap<>();
        for (LocationVO vo : locationList) {
            column = vo.getColumn();
            color = vo.getColor();
            string = color == R.color.pass_green ? "1" : "0";
            if (column == 0) continue;
            column--;
            String string1 = dataMap.get(column);
            if (string1 == null) {
                dataMap.put(column, string);
            } else {
                string1 += string;
                dataMap.put(column, string1);
            }
        }
        // timeList is replaced as a whole, so it holds exactly one string per day column
        // afterwards.
        timeList.clear();
        timeList.addAll(dataMap.values());
    }

    /**
     * Paints the grid from timeList; the lookup mirrors setAlarmTime, where character j of string
     * i comes from row j of column i + 1.
     */
    private void getAlarmTime(boolean allDay) {
        // With no schedule strings, the grid is left as it is.
        if (timeList.isEmpty()) return;
        for (int i = 0; i < timeList.size(); i++) {
            String string = timeList.get(i);
            for (int j = 0; j < string.length(); j++) {
                String substring = string.substring(j, j + 1);
                int index = locationList.indexOf(new LocationVO(j, i + 1));
                // Cells the lookup does not find are skipped.
                if (index > -1) {
                    LocationVO vo = locationList.get(index);
                    // A cell turns white with type 0 only when its character is not "1" and allDay
                    // is false; otherwise it is armed with type 2.
                    vo.setColor(!"1".equals(substring) && !allDay ? R.color.white : R.color.pass_green);
                    vo.setType(!"1".equals(substring) && !allDay ? 0 : 2);
                }
            }
        }
        recordAdapter.update(locationList);
    }

    /**
     * Holds a start and end pair, the entries locationOperate collects.
     */
    class LocationInfoVO implements Serializable {

        int start;
        int end;

        public LocationInfoVO() {
        }

        public LocationInfoVO(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public int getStart() {
            return start;
        }

        public void setStart(int start) {
            this.start = start;
        }

        public int getEnd() {
            return end;
        }

        public void setEnd(int end) {
            this.end = end;
        }
    }
}
