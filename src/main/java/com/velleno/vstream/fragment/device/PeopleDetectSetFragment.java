/*
 * Edits a camera's people-detection settings: on/off, sensitivity, tracking, which alarm actions
 * fire, a weekly arming grid and drawn detection regions. setUpView fills the spinners and a
 * 48-row schedule grid, registers a broadcast receiver and sends a GET through
 * DevicesManage.cmd902; the receiver parses the PeopleDetect XML reply into the widgets, timeList
 * and peopleList. Saving rebuilds timeList from the grid and PUTs a full PeopleDetect document,
 * and the receiver then reads the ResponseStatus reply and finishes the activity on status 0. The
 * region dialog streams live video into a DrawMonitor and scales regions between view pixels and
 * device coordinates.
 */
package com.velleno.vstream.fragment.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.RecordAdapter;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.ItemVO;
import com.velleno.vstream.entity.LocationVO;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.device.DrawMonitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One instance serves as the click, grid-item and spinner-selection listener, so each callback
 * tells its source apart by view id.
 */
public class PeopleDetectSetFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
    private static final String TAG = "AlarmSetFragment";
    /**
     * Per-cell characters of a day's schedule string: setAlarmTime writes "1" for a green (armed)
     * cell and "0" for any other, and getAlarmTime reads them back the same way.
     */
    private static final String ITEM_ON = "1", ITEM_OFF = "0";
    /**
     * True once regFilter has registered the receiver; onDestroy unregisters only while it is set
     * and clears it, so the receiver is unregistered at most once.
     */
    private boolean isRegFilter = false;
    /**
     * Stream quality sent to openVideoStream as a decimal string, so 0x05 goes out as "5".
     */
    public int quality = 0x05;
    /**
     * channel is passed as a string to the stream calls and parsed with Integer.parseInt for
     * listener registration, so it must stay numeric. allDay holds "true" or "false": the receiver
     * sets it from the AllDay element and savePeopleConfig from the defense spinner before writing
     * it out.
     */
    private String channel = "0", allDay = "false";
    private String DID;
    private MySpinnerAdapter detectionAdapter, trackAdapter, sensitivityAdapter, defenseAdapter;
    /**
     * In every list the ItemVO name is the value exchanged in the XML and the value is the label
     * shown; spinner positions index these lists directly because each adapter wraps the same list
     * object.
     */
    private List<ItemVO> detectionList = new ArrayList<>(), trackList = new ArrayList<>(), sensiList = new ArrayList<>(),
            defenseList = new ArrayList<>();
    /**
     * Schedule grid cells in row-major order, 48 rows of 8 columns, rebuilt by handlerData; column
     * 0 holds the row's time label and columns 1 to 7 the days, Sunday first.
     */
    private List<LocationVO> locationList = new ArrayList<>();
    /**
     * timeList holds one schedule string per day column, one character per grid row, in the same
     * order they are written as TimeBlock_0, TimeBlock_1 and so on.
     */
    private List<String> timeList = new ArrayList<>(), regionxList = new ArrayList<>();
    private Map<String, Boolean> regionMap = new TreeMap<>();
    /**
     * Detection regions in device coordinates; filled from the device reply and by setPeopleInfo,
     * read by getPeopleInfo when the dialog opens and written out by savePeopleConfig.
     */
    private List<PeopleDetectVO> peopleList = new ArrayList<>();
    private RecordAdapter recordAdapter;
    private Activity mactivity;
    private DeviceVO vo;
    Spinner s_motion_detection, s_sensitivity, s_defense_time, s_face_track;
    CheckBox cb_trigger_message, cb_trigger_push, cb_trigger_record, cb_trigger_ftp, cb_trigger_snapshot, cb_trigger_beep_alert;
    TextView tv_face_track_line, tv_sensitivity_line, tv_trigger_line, tv_detection_line, tv_defense_line, tv_calendar_line;
    TextView tv_week_all, tv_week_sun, tv_week_mon, tv_week_tue, tv_week_wed, tv_week_thu, tv_week_fri, tv_week_sat;
    LinearLayout ll_face_track, ll_sensitivity, ll_trigger, ll_detection, ll_defense, ll_week_title, ll_calendar;

    GridView gv_record_list;
    Button btn_detection_area, btn_save;
    private Button btn_ok, btn_all, btn_clear;
    private LinearLayout ll_operate;
    /**
     * Non-null only while the region dialog is open; confirming and cancelling both dismiss it and
     * reset it to null.
     */
    private AlertDialog monitorDialog;
    /**
     * Created in dialogMonitor and kept after the dialog closes, so clearMonitor and onDestroy
     * both check it before releasing the stream and listener.
     */
    private DrawMonitor m_monitor;
    /**
     * Pixel size of the drawing area, set in dialogMonitor; setPeopleInfo and getPeopleInfo divide
     * or multiply by them, so they must be set before either runs.
     */
    private int viewWidth, viewHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_set_people_detect, container, false);
        return view;
    }

    @Override
    protected void initView() {
        mactivity = getActivity();
        tv_page_title.setText(this.getString(R.string.set_human_detection));
        // The fragment must be created with an arguments bundle holding "DID"; that id keys every
        // DevicesManage request, stream and listener in this class.
        DID = this.getArguments().getString("DID");
        vo = FList.getInstance().getDeviceVOById(DID);
        s_motion_detection = getView().findViewById(R.id.s_motion_detection);
        s_face_track = getView().findViewById(R.id.s_face_track);
        s_sensitivity = getView().findViewById(R.id.s_sensitivity);
        s_defense_time = getView().findViewById(R.id.s_defense_time);
        // Only these two spinners get a selection listener because their values decide which other
        // sections of the screen are visible.
        s_motion_detection.setOnItemSelectedListener(this);
        s_defense_time.setOnItemSelectedListener(this);

        cb_trigger_message = getView().findViewById(R.id.cb_trigger_message);
        cb_trigger_record = getView().findViewById(R.id.cb_trigger_record);
        cb_trigger_push = getView().findViewById(R.id.cb_trigger_push);
        cb_trigger_snapshot = getView().findViewById(R.id.cb_trigger_snapshot);
        cb_trigger_ftp = getView().findViewById(R.id.cb_trigger_ftp);
        cb_trigger_beep_alert = getView().findViewById(R.id.cb_trigger_beep_alert);

        ll_face_track = getView().findViewById(R.id.ll_face_track);
        ll_sensitivity = getView().findViewById(R.id.ll_sensitivity);
        ll_trigger = getView().findViewById(R.id.ll_trigger);
        ll_detection = getView().findViewById(R.id.ll_detection);
        ll_defense = getView().findViewById(R.id.ll_defense);
        tv_face_track_line = getView().findViewById(R.id.tv_face_track_line);
        tv_sensitivity_line = getView().findViewById(R.id.tv_sensitivity_line);
        tv_trigger_line = getView().findViewById(R.id.tv_trigger_line);
        tv_detection_line = getView().findViewById(R.id.tv_detection_line);
        tv_defense_line = getView().findViewById(R.id.tv_defense_line);

        gv_record_list = getView().findViewById(R.id.gv_record_list);
        // Taps on schedule cells go to onItemClick, which toggles a single cell or a whole row.
        gv_record_list.setOnItemClickListener(this);
        ll_week_title = getView().findViewById(R.id.ll_week_title);
        ll_calendar = getView().findViewById(R.id.ll_calendar);
        tv_calendar_line = getView().findViewById(R.id.tv_calendar_line);

        btn_detection_area = getView().findViewById(R.id.btn_detection_area);
        btn_detection_area.setOnClickListener(this);
        btn_save = getView().findViewById(R.id.btn_save);
        btn_save.setOnClickListener(this);
        //Week  title
        tv_week_all = getView().findViewById(R.id.tv_week_all);
        tv_week_sun = getView().findViewById(R.id.tv_week_sun);
        tv_week_mon = getView().findViewById(R.id.tv_week_mon);
        tv_week_tue = getView().findViewById(R.id.tv_week_tue);
        tv_week_wed = getView().findViewById(R.id.tv_week_wed);
        tv_week_thu = getView().findViewById(R.id.tv_week_thu);
        tv_week_fri = getView().findViewById(R.id.tv_week_fri);
        tv_week_sat = getView().findViewById(R.id.tv_week_sat);
        // Makes this fragment the click listener for the eight weekday headers, which onClick maps
        // to allOperate or weekOperate.
        btnView(tv_week_all, tv_week_sun, tv_week_mon, tv_week_tue, tv_week_wed, tv_week_thu, tv_week_fri, tv_week_sat);

        // The schedule starts hidden; onItemSelected shows it again when the defense time is set
        // to custom.
        hideOrShowView(View.GONE, gv_record_list, ll_week_title, ll_calendar, tv_calendar_line);

    }

    @Override
    protected void setUpView() {
        // The receiver is registered before the GET at the end of this method is sent, so the
        // reply broadcast already has a listener when it arrives.
        regFilter();
        // Index 0 of each two-item list has the name "true", so before any reply arrives the
        // detection, track and defense spinners show that first item.
        detectionList.add(new ItemVO("true", mactivity.getString(R.string.open)));
        detectionList.add(new ItemVO("false", mactivity.getString(R.string.close)));
        detectionAdapter = new MySpinnerAdapter(mactivity, detectionList);
        s_motion_detection.setAdapter(detectionAdapter);

        trackList.add(new ItemVO("true", mactivity.getString(R.string.open)));
        trackList.add(new ItemVO("false", mactivity.getString(R.string.close)));
        trackAdapter = new MySpinnerAdapter(mactivity, trackList);
        s_face_track.setAdapter(trackAdapter);

        // These names are the Senstive values exchanged with the device; the receiver selects the
        // item whose name equals the reply text.
        sensiList.add(new ItemVO("high", mactivity.getString(R.string.high)));
        sensiList.add(new ItemVO("middle", mactivity.getString(R.string.middle)));
        sensiList.add(new ItemVO("low", mactivity.getString(R.string.low)));
        sensitivityAdapter = new MySpinnerAdapter(mactivity, sensiList);
        s_sensitivity.setAdapter(sensitivityAdapter);

        defenseList.add(new ItemVO("true", mactivity.getString(R.string.all_day)));
        defenseList.add(new ItemVO("false", mactivity.getString(R.string.custom)));
        defenseAdapter = new MySpinnerAdapter(mactivity, defenseList);
        s_defense_time.setAdapter(defenseAdapter);

        // The grid and its adapter are built before the request goes out, so the receiver's
        // getAlarmTime and recordAdapter.update have cells and an adapter to work on.
        handlerData();

        // Requests the current settings with an empty body; the answer arrives asynchronously
        // through receiverCallback.
        DevicesManage.getInstance().cmd902(DID, "GET /Pictures/1/PeopleDetect HTTP/1.0", new String());

    }


    @Override
    public void onClick(View v) {
        // btn_ok, btn_all and btn_clear live in the region dialog and are wired in dialogMonitor;
        // the week headers are wired by btnView in initView.
        int id = v.getId();
        if (id == R.id.btn_save) {//save
            savePeopleConfig();
        } else if (id == R.id.btn_detection_area) {//detection area
            detectionArea();
        } else if (id == R.id.btn_ok) {//确定
            // setPeopleInfo reads the drawn points from m_monitor, so it must run before
            // clearMonitor, which calls clearDraw on the monitor.
            setPeopleInfo();
            if (monitorDialog != null) {
                monitorDialog.dismiss();
                monitorDialog = null;
                if (m_monitor != null) {
                    clearMonitor();
                }
            }
        } else if (id == R.id.btn_all) {
            // Re-raises the dialog's buttons above the monitor view before the drawing changes.
            regionBringToFront();
            //画区域
            if (m_monitor != null) {
                // selectZoneAll receives the same width and height that are used to scale regions
                // to device coordinates.
                m_monitor.selectZoneAll(viewWidth, viewHeight);
            }
        } else if (id == R.id.btn_clear) {
            regionBringToFront();
            //清除区域
            if (m_monitor != null) {
                m_monitor.clearZoneDraw();
            }
        } else if (id == R.id.tv_week_all) {//全选
            allOperate();
        } else if (id == R.id.tv_week_sun) {//星期日
            // The argument is the grid column: Sunday is 1 through Saturday 7, matching
            // handlerData, where column 0 holds the time labels.
            weekOperate(0x01);
        } else if (id == R.id.tv_week_mon) {//星期一
            weekOperate(0x02);
        } else if (id == R.id.tv_week_tue) {//星期二
            weekOperate(0x03);
        } else if (id == R.id.tv_week_wed) {//星期三
            weekOperate(0x04);
        } else if (id == R.id.tv_week_thu) {//星期四
            weekOperate(0x05);
        } else if (id == R.id.tv_week_fri) {//星期五
            weekOperate(0x06);
        } else if (id == R.id.tv_week_sat) {//星期六
            weekOperate(0x07);
        }

    }

    /**
     * dialogMonitor has already shown the dialog when this cancel listener is attached; confirming
     * goes through onClick on btn_ok instead.
     */
    private void detectionArea() {
        monitorDialog = dialogMonitor();
        monitorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Back or outside-touch cancel releases the monitor here through clearMonitor,
                // the same as confirming.
                clearMonitor();
                monitorDialog.dismiss();
                monitorDialog = null;
            }
        });
    }

    /**
     * Closes the stream and unregisters the monitor before clearing its drawing; m_monitor itself
     * stays set, so a later call repeats these steps.
     */
    private void clearMonitor() {
        if (m_monitor != null) {
            DevicesManage.getInstance().closeVideoStream(DID, channel);
            DevicesManage.getInstance().unregAVListener(DID, Integer.parseInt(channel), m_monitor);
            m_monitor.clearDraw();
        }
    }

    /**
     * Each spinner's selected position is read back into its own list to get the wire value, e.g.
     * position 1 of sensiList gives "middle".
     */
    private void savePeopleConfig() {
        String enale = detectionList.get(s_motion_detection.getSelectedItemPosition()).getName();
        String sensitivity = sensiList.get(s_sensitivity.getSelectedItemPosition()).getName();
        String track = trackList.get(s_face_track.getSelectedItemPosition()).getName();

        boolean isMessage = cb_trigger_message.isChecked(), isPush = cb_trigger_push.isChecked(), isAlerm = cb_trigger_record.isChecked(), isSnapshot = cb_trigger_snapshot.isChecked(), isftp = cb_trigger_ftp.isChecked(), isbeep = cb_trigger_beep_alert.isChecked();
        // The defense spinner decides the AllDay element, and setAlarmTime rebuilds timeList from
        // the grid's colors on every save.
        allDay = defenseList.get(s_defense_time.getSelectedItemPosition()).getName();
        setAlarmTime(Boolean.parseBoolean(allDay));

        // The body is assembled by hand; NotifyAMS, FullScreen, AlarmOut, PTZ, AIH265Plus and
        // AIFace are always written disabled, and only the spinner and check box values vary.
        // Booleans go through StringBuffer.append(boolean) and come out as "true" or "false".
        StringBuffer bf = new StringBuffer();
        bf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
        bf.append("<PeopleDetect Version=\"1.0\">\n");
        bf.append("<Enable>").append(enale).append("</Enable>\n");
        bf.append("<Senstive>").append(sensitivity).append("</Senstive>\n");
        bf.append("<Track>").append(track).append("</Track>\n");
        bf.append("<AIH265Plus>false</AIH265Plus>\n");
        bf.append("<AIFace>false</AIFace>\n");
        bf.append("<Trigger Version=\"1.0\">\n");
        bf.append("<NotifyAMS Version=\"1.0\">\n");
        bf.append("<Enable>false</Enable>\n");
        bf.append("</NotifyAMS>\n");
        bf.append("<BeepAlert Version=\"1.0\">\n");
        bf.append("<Enable>").append(isbeep).append("</Enable>\n");
        bf.append("</BeepAlert>\n");
        bf.append("<FullScreen Version=\"1.0\">\n");
        bf.append("<Enable>false</Enable>\n");
        bf.append("</FullScreen>\n");
        bf.append("<Mail Version=\"1.0\">\n");
        bf.append("<Enable>").append(isMessage).append("</Enable>\n");
        bf.append("</Mail>\n");
        bf.append("<Ftp Version=\"1.0\">\n");
        bf.append("<Enable>").append(isftp).append("</Enable>\n");
        bf.append("</Ftp>\n");
        bf.append("<Push Version=\"1.0\">\n");
        bf.append("<Enable>").append(isPush).append("</Enable>\n");
        bf.append("</Push>\n");
        bf.append("<AlarmOut Version=\"1.0\">\n");
        bf.append("<Enable>false</Enable>\n");
        bf.append("<AlarmOutMask />\n");
        bf.append("</AlarmOut>\n");
        bf.append("<Snapshot Version=\"1.0\">\n");
        bf.append("<Enable>").append(isSnapshot).append("</Enable>\n");
        // The snapshot and record masks are always written as 1.
        bf.append("<SnapshotMask>").append("1").append("</SnapshotMask>\n");
        bf.append("</Snapshot>\n");
        bf.append("<Record Version=\"1.0\">\n");
        bf.append("<Enable>").append(isAlerm).append("</Enable>\n");
        bf.append("<RecordMask>").append("1").append("</RecordMask>");
        bf.append("</Record>\n");
        bf.append("<PTZ Version=\"1.0\">\n");
        bf.append("<Enable>false</Enable>\n");
        bf.append("<PTZActionList Version=\"1.0\">\n");
        bf.append("<PTZAction Version=\"1.0\">\n");
        bf.append("<ChannelID>1</ChannelID>\n");
        bf.append("<ActionName>patrol</ActionName>\n");
        bf.append("<ActionNum>0</ActionNum>\n");
        bf.append("</PTZAction>\n");
        bf.append("</PTZActionList>\n");
        bf.append("</PTZ>\n");
        bf.append("</Trigger>\n");
        bf.append("<Schedule Version=\"1.0\">\n");
        bf.append("<AllDay>").append(allDay).append("</AllDay>\n");
        bf.append("<TimeBlockList Version=\"1.0\">\n");
        // Each day string becomes a numbered TimeBlock element; with Sunday fully armed,
        // TimeBlock_0 carries 48 "1" characters.
        if (!timeList.isEmpty()) {
            for (int i = 0; i < timeList.size(); i++) {
                bf.append("<TimeBlock_").append(i).append(">").append(timeList.get(i)).append("</TimeBlock_").append(i).append(">\n");
            }
        }
        bf.append("</TimeBlockList>\n");
        bf.append("</Schedule>\n");
        // Regions go out in device coordinates with the ids setPeopleInfo assigned; with no
        // regions a self-closing PeopleDetectRegionList is sent instead.
        if (!peopleList.isEmpty()){
            bf.append("<PeopleDetectRegionList Version=\"1.0\" >\n");
            for (int i = 0; i < peopleList.size(); i++) {
                PeopleDetectVO vo = peopleList.get(i);
                bf.append("<Region Version=\"1.0\" >");
                bf.append("<ID>").append(vo.getId()).append("</ID>");
                bf.append("<TopLeftX>").append(vo.getTopLeftX()).append("</TopLeftX>");
                bf.append("<TopLeftY>").append(vo.getTopLeftY()).append("</TopLeftY>");
                bf.append("<BottomRightX>").append(vo.getBottomRightX()).append("</BottomRightX>");
                bf.append("<BottomRightY>").append(vo.getBottomRightY()).append("</BottomRightY>");
                bf.append("</Region>");
            }
            bf.append("</PeopleDetectRegionList>\n");
        }else {
            bf.append("<PeopleDetectRegionList />");
        }
        bf.append("</PeopleDetect>\n");
        Log.e(TAG, "param xml=" + bf.toString());

        // Same transport as the GET, with the request line and the XML body joined in one string;
        // the device's ResponseStatus reply is handled by receiverCallback.
        DevicesManage.getInstance().cmd902(DID, "PUT /Pictures/1/PeopleDetect \r \n \r \n " + bf.toString(), "");
    }

    /**
     * Builds and shows the region dialog and opens a live stream into the monitor view. Any
     * exception is logged and the dialog is still returned, unshown if the failure came before
     * show.
     */
    public AlertDialog dialogMonitor() {
        AlertDialog dialog = new AlertDialog.Builder(mactivity)
                .create();
        try {
            // A window feature must be requested before the dialog gets its content, so this runs
            // before setView and show.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = LayoutInflater.from(mactivity);
            View view_monitor = inflater.inflate(R.layout.layout_monitor_dialog, null, false);
            m_monitor = (DrawMonitor) view_monitor.findViewById(R.id.monitor_view);
            ll_operate = (LinearLayout) view_monitor.findViewById(R.id.ll_operate);
            btn_ok = (Button) view_monitor.findViewById(R.id.btn_ok);
            btn_ok.setOnClickListener(this);
            btn_all = (Button) view_monitor.findViewById(R.id.btn_all);
            btn_all.setOnClickListener(this);
            btn_clear = (Button) view_monitor.findViewById(R.id.btn_clear);
            btn_clear.setOnClickListener(this);
            regionBringToFront();
            //画区域
            m_monitor.setMaxDraw(4);
            m_monitor.setDID(DID);
            m_monitor.setMchannel(Integer.parseInt(channel));
            // The monitor is registered as the listener before the stream opens, so frames from
            // the start of the stream already have a receiver.
            DevicesManage.getInstance().regAVListener(DID, Integer.parseInt(channel), m_monitor);
            DevicesManage.getInstance().openVideoStream(DID, channel, String.valueOf(quality), null);
            // The scale comes from the monitor's declared layout size: viewWidth is the declared
            // width less 207 and viewHeight the full height, e.g. a declared 1000 by 600 gives 793
            // by 600.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) m_monitor.getLayoutParams();
            viewWidth = params.width-207;
            viewHeight = params.height;
            Log.e(TAG, "width=" + viewWidth + ",height=" + viewHeight);

            // Runs after viewWidth and viewHeight are set because getPeopleInfo scales the stored
            // regions with them.
            getPeopleInfo(peopleList);

            dialog.setView(view_monitor);
            dialog.show();
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return dialog;
    }

    /**
     * A tap on a label cell in column 0 toggles every day cell of that row; any other cell toggles
     * alone. A cell that is not green turns green and a green one turns white. Example: tapping
     * the label of row 3, position 24, toggles positions 25 to 31. The saved schedule follows only
     * the colors, since setAlarmTime reads nothing else.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // When Utils.isFastDoubleClick reports true the tap is ignored and nothing changes.
        if (Utils.isFastDoubleClick()) return;
        LocationVO vo = locationList.get(i);
        int columnNum = vo.getColumn(), rowNum = vo.getRow(), color = vo.getColor();
        //color based on 当前状态 添加到布防/撤消布防
        int[] oprator = recordOperate();
        if (oprator == null) return;
        //判断是否相同 时间（column*row） 当前时间
        if (columnNum == 0) {//处理一整行
            for (LocationVO locV : locationList) {
                int row = locV.getRow(),
                        column = locV.getColumn(), locationColor = locV.getColor();
                if (column == 0 || rowNum != row) {
                    continue;
                }
                // Each cell flips on its own color, so a row that was half armed ends up with the
                // armed and unarmed cells swapped.
                locV.setColor((locationColor != oprator[0]) ? oprator[0] : R.color.white);
                locV.setType(oprator[1]);
            }
        } else {
            vo.setColor((color != oprator[0]) ? oprator[0] : R.color.white);
            vo.setType(oprator[1]);
        }
        recordAdapter.update(locationList);
    }

    /**
     * Updates which sections are visible after a spinner change, including changes the receiver
     * makes with setSelection.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        int id = adapterView.getId();
        if (id == R.id.s_defense_time) {//布防时间
            String defenseValue = defenseList.get(s_defense_time.getSelectedItemPosition()).getName();
            //设置布防时间表
            View[] operationView = {gv_record_list, ll_week_title, ll_calendar, tv_calendar_line};
            if (Boolean.parseBoolean(defenseValue)) hideOrShowView(View.GONE, operationView);
            else hideOrShowView(View.VISIBLE, operationView);
        } else if (id == R.id.s_motion_detection) {//移动侦测
            String detectionValue = detectionList.get(s_motion_detection.getSelectedItemPosition()).getName();
            View[] monitoringView = {ll_face_track, ll_sensitivity, ll_trigger, ll_detection, ll_defense,
                    tv_trigger_line, tv_detection_line, tv_defense_line, tv_calendar_line},
                    timeView = {gv_record_list, ll_week_title, ll_calendar, tv_calendar_line};
            // With detection on, the sections reappear and the grid's visibility again follows the
            // defense spinner; with detection off, both groups are hidden whatever the defense
            // value is.
            if (Boolean.parseBoolean(detectionValue)) {
                hideOrShowView(View.VISIBLE, monitoringView);
                String defValue = defenseList.get(s_defense_time.getSelectedItemPosition()).getName();
                if (Boolean.parseBoolean(defValue)) hideOrShowView(View.GONE, timeView);
                else hideOrShowView(View.VISIBLE, timeView);
            } else {
                hideOrShowView(View.GONE, monitoringView);
                hideOrShowView(View.GONE, timeView);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Shows each ItemVO's value as the label while getItem hands back the whole ItemVO, so callers
     * read its name; both views are inflated fresh on every call.
     */
    class MySpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
        private List<ItemVO> list;
        private Context context;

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
            View view = LayoutInflater.from(context).inflate(R.layout.spinner_item, null);
            TextView itemText = (TextView) view.findViewById(R.id.itemText);
            itemText.setText(getItem(position).getValue());
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.spinner_item, null);
            TextView itemText = (TextView) view.findViewById(R.id.itemText);
            itemText.setText(getItem(position).getValue());
            return view;
        }
    }

    /**
     * Needs dialogMonitor to have found ll_operate and the three buttons first; it keeps them
     * above the monitor view inside the dialog.
     */
    private void regionBringToFront() {
        ll_operate.bringToFront();
        btn_ok.bringToFront();
        btn_all.bringToFront();
        btn_clear.bringToFront();
    }

    /**
     * Applies one visibility to every view given; an empty argument list does nothing.
     */
    private void hideOrShowView(int visibility, View... view) {
        for (View v : view) {
            v.setVisibility(visibility);
        }
    }

    private void btnView(View... view) {
        for (View v : view) {
            v.setOnClickListener(this);
        }
    }

    /**
     * Toggles every day cell one by one rather than setting them all: a green cell turns white
     * with type 0 and any other turns green with type 2. So on a grid where only Monday is armed,
     * one tap leaves every day but Monday armed.
     */
    private void allOperate() {
        int[] oprator = recordOperate();
        if (oprator == null) return;
        for (LocationVO vo : locationList) {
            int columnNum = vo.getColumn(), locationColor = vo.getColor();
            //color based on 当前状态 添加到布防/撤消布防
            if (columnNum == 0) continue;
            vo.setColor((locationColor != oprator[0]) ? oprator[0] : R.color.white);
            vo.setType((locationColor != oprator[0]) ? oprator[1] : 0);
        }
        recordAdapter.update(locationList);
    }

    /**
     * Same toggle limited to one column; weekOperate(1) flips Sunday's cells at positions 1, 9, 17
     * and so on up to 377.
     */
    private void weekOperate(int columnNum) {
        int[] oprator = recordOperate();
        if (oprator == null) return;
        for (LocationVO vo : locationList) {
            int column = vo.getColumn(), locationColor = vo.getColor();
            //color based on 当前状态 添加到布防/撤消布防
            if (columnNum == column) {
                vo.setColor((locationColor != oprator[0]) ? oprator[0] : R.color.white);
                vo.setType((locationColor != oprator[0]) ? oprator[1] : 0);
            }
        }
        recordAdapter.update(locationList);
    }

    /**
     * Pair used by every toggle: index 0 is the armed color and index 1 the armed type, the same
     * values handlerData gives new day cells.
     */
    private int[] recordOperate() {
        int color[] = {R.color.pass_green, 0x02};
        return color;
    }

    /**
     * Builds 0x30 = 48 rows by 8 columns, 384 cells. position runs row by row, so position = row *
     * 8 + column; row 2 column 3 gets 19. Column 0 gets a time title from
     * Utils.convertRecordTime(row) and columns 1 to 7 start armed.
     */
    private void handlerData() {
        // Cleared first so a repeat call does not duplicate cells; a new adapter is then bound to
        // the same list.
        locationList.clear();
        for (int i = 0x00, position = 0; i < 0x30; i++) {
            for (int c = 0x00; c < 0x08; c++) {
                LocationVO vo = new LocationVO();
                vo.setColumn(c);
                vo.setRow(i);
                vo.setPosition(position++);
                if (c == 0x00) {
                    vo.setTitle(Utils.convertRecordTime(i));
                } else {
                    vo.setColor(R.color.pass_green);
                    vo.setType(0x02);//布防
                }
                locationList.add(vo);
            }
        }

        recordAdapter = new RecordAdapter(mactivity, locationList);
        gv_record_list.setAdapter(recordAdapter);
    }

    /**
     * Rebuilds peopleList from what is drawn, numbering ids from 1 in drawing order; regions
     * lacking either point are skipped and take no id.
     */
    private void setPeopleInfo() {
        peopleList.clear();
        int x, y, w, h;
        int id = 1;
        //画区域
        List<DrawMonitor.PointVO> pointVOList = m_monitor.getAllPoint();
        for (DrawMonitor.PointVO bPoint : pointVOList) {
            Point startPoint = bPoint.getStartPaint();
            Point endPoint = bPoint.getEndPaint();
            // 仅按下未拖动的区域还没有终点
            if (startPoint == null || endPoint == null) {
                continue;
            }
            // Pixels scale to device units as value / view size * 703 for x or * 575 for y,
            // truncated: with viewWidth 800, x 400 gives 351; with viewHeight 600, y 300 gives
            // 287.
            x = (int) (startPoint.x / (float) viewWidth * 703);
            y = (int) (startPoint.y / (float) viewHeight * 575);
            w = (int) (endPoint.x / (float) viewWidth * 703);
            h = (int) (endPoint.y / (float) viewHeight * 575);
            peopleList.add(new PeopleDetectVO(String.valueOf(id++),String.valueOf(x), String.valueOf(y), String.valueOf(w), String.valueOf(h)));
        }
    }

    /**
     * Inverse of the scaling in setPeopleInfo: 351 / 703 * 800 is 399.4, truncated to 399, so a
     * round trip can move a point by a pixel. An empty coordinate string makes Float.valueOf throw
     * NumberFormatException, which the catch in dialogMonitor logs.
     */
    private void getPeopleInfo(List<PeopleDetectVO> list){
        List<DrawMonitor.PointVO> pointVOList = new ArrayList<>();
        for (PeopleDetectVO vo:list){
            String x = vo.getTopLeftX();
            String y = vo.getTopLeftY();
            String w = vo.getBottomRightX();
            String h = vo.getBottomRightY();
            int x1 = (int)(Float.valueOf(x) / 703f * viewWidth);
            int y1 = (int)(Float.valueOf(y) / 575f * viewHeight);
            int w1 = (int)(Float.valueOf(w) / 703f * viewWidth);
            int h1 = (int)(Float.valueOf(h) / 575f * viewHeight);
            Point startPoint = new Point(x1,y1), endPoint = new Point(w1,h1);
            pointVOList.add(new DrawMonitor.PointVO(startPoint,endPoint));
        }
        // Hands the converted rectangles to the monitor, one per stored region, in peopleList
        // order.
        m_monitor.initData(pointVOList);
    }

    private List<LocationInfoVO> locationOperate(List<String> times) {
        List<LocationInfoVO> list = new ArrayList<>();
        times.sort(new Comparator<String>() {
            @Override
            public int compare(String s, String t1) {
                if (Integer.parseInt(s) >= Integer.parseInt(t1))
                    return 0;
                else
                    return 1;
            }
        });
        for (int ts = 0; ts < times.size(); ts++) {
            int time = Integer.parseInt(times.get(ts));
            if (ts > 0) {
                int preTime = Integer.parseInt(times.get(ts - 1));
                LocationInfoVO infoVO = list.get(list.size() - 1);
                if ((time - preTime) != 1) {
                    infoVO.setEnd(preTime);
                    list.add(infoVO);
                    list.add(new LocationInfoVO(time, 0));
                }
            } else {
                list.add(new LocationInfoVO(time, 0));
            }
        }
        return list;
    }

    class LocationInfoVO implements Serializable {
        int start, end;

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

    /**
     * One detection region as exchanged in the XML, each coordinate kept as the text of its
     * element in device units; the no-argument form starts with id "1" and empty coordinates.
     */
    class PeopleDetectVO implements Serializable {
        private String id;
        private String topLeftX;
        private String topLeftY;
        private String bottomRightX;
        private String bottomRightY;

        public PeopleDetectVO() {
            this.id = "1";
            this.topLeftX = "";
            this.topLeftY = "";
            this.bottomRightX = "";
            this.bottomRightY = "";
        }

        public PeopleDetectVO(String id,String topLeftX, String topLeftY, String bottomRightX, String bottomRightY) {
            this.id = id;
            this.topLeftX = topLeftX;
            this.topLeftY = topLeftY;
            this.bottomRightX = bottomRightX;
            this.bottomRightY = bottomRightY;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTopLeftX() {
            return topLeftX;
        }

        public void setTopLeftX(String topLeftX) {
            this.topLeftX = topLeftX;
        }

        public String getTopLeftY() {
            return topLeftY;
        }

        public void setTopLeftY(String topLeftY) {
            this.topLeftY = topLeftY;
        }

        public String getBottomRightX() {
            return bottomRightX;
        }

        public void setBottomRightX(String bottomRightX) {
            this.bottomRightX = bottomRightX;
        }

        public String getBottomRightY() {
            return bottomRightY;
        }

        public void setBottomRightY(String bottomRightY) {
            this.bottomRightY = bottomRightY;
        }
    }

    /**
     * Turns the grid into one string per day: keys are column - 1, so Sunday is 0, and the TreeMap
     * returns values in ascending key order. Cells arrive row by row, so character n of a string
     * is row n; a Monday with rows 0 and 1 white starts "00" followed by 46 "1" characters. With
     * an empty grid timeList is left untouched.
     */
    private void setAlarmTime(boolean isAllDay) {
        if (locationList.isEmpty()) return;
        Map<Integer,String> dayMap = new TreeMap<>();
        for (LocationVO vo : locationList) {
            int column = vo.getColumn();
            String state = (vo.getColor() == R.color.pass_green) ? ITEM_ON : ITEM_OFF;
            if (column == 0) continue;
            column = column - 1;
            String day = dayMap.get(column);
            // The first cell of a day starts its string; each later cell appends one character to
            // it.
            if (day == null) {
                dayMap.put(column, state);
                continue;
            }
            day += state;
            dayMap.put(column, day);
        }
        timeList.clear();
        timeList.addAll(dayMap.values());
    }

    /**
     * Paints the grid from timeList: character ms of string day maps to row ms, column day + 1.
     * Cells are found with indexOf on a new LocationVO built from those two numbers, so the match
     * depends on LocationVO's equality, and unmatched characters are skipped. When isAllDay is
     * true every matched cell turns green whatever its character.
     */
    private void getAlarmTime(boolean isAllDay) {
        if (timeList.isEmpty()) return;
        for (int day = 0; day < timeList.size(); day++) {
            String time = timeList.get(day);
            for (int ms = 0; ms < time.length(); ms++) {
                String isArming = time.substring(ms, ms + 1);
                int locationIndex = locationList.indexOf(new LocationVO(ms, day + 1));
                if (locationIndex > -1) {
                    LocationVO vo = locationList.get(locationIndex);
                    if (ITEM_ON.equals(isArming) || isAllDay) {
                        vo.setColor(R.color.pass_green);
                        vo.setType(0x02);//布防
                    } else {
                        vo.setColor(R.color.white);
                        vo.setType(0x00);//清除布防
                    }
                }
            }
        }
    }

    /**
     * Listens for the configuration reply broadcast; registration is paired with the unregister in
     * onDestroy through isRegFilter.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        // From Android 13 the flag keeps other apps out; before it, a signature permission does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mactivity.registerReceiver(receiverCallback, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mactivity.registerReceiver(receiverCallback, filter,
                    mactivity.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Handles both replies: a PeopleDetect document answers the GET and fills the screen, while a
     * ResponseStatus document answers the PUT from savePeopleConfig.
     */
    BroadcastReceiver receiverCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(intent.getAction())) {
                // result carries the outcome of the request and http the raw reply text that is
                // parsed below.
                String result = intent.getStringExtra("result");
                String http = intent.getStringExtra("http");
                // Any result other than "ok" is only logged, and the widgets keep their current
                // values.
                if (!result.equals("ok")) {
                    Log.e(TAG, "get audio set failed,http=" + http);
                    return;
                }
                Log.e(TAG, "http=" + http);
                int iPeopleDetect = 0;
                // The reply is sorted by which root element appears: 1 for PeopleDetect, 2 for
                // ResponseStatus, 0 for anything else, which is ignored.
                if (http.contains("<PeopleDetect ") || http.contains("<PeopleDetect>")) {
                    iPeopleDetect = 1;
                } else if (http.contains("<ResponseStatus ") || http.contains("<ResponseStatus>")) {
                    iPeopleDetect = 2;
                }
                NodeList nodes = null;
                String xml = "";
                if (iPeopleDetect == 1) {
                    // Cuts away everything before the root tag, such as HTTP header lines, so only
                    // the XML is parsed.
                    xml = http.substring(http.indexOf("<PeopleDetect"), http.length());
                } else if (iPeopleDetect == 2) {
                    xml = http.substring(http.indexOf("<ResponseStatus"), http.length());
                }
                if (iPeopleDetect == 0) return;
                // Utils.getNodeList supplies the nodes scanned below; a null result ends handling.
                nodes = Utils.getNodeList(xml);
                if (nodes == null) return;
                if (iPeopleDetect == 1) {
                    // Defaults used for any element the reply leaves out: detection, tracking and
                    // every trigger off, sensitivity high.
                    String enable = "false", senstive = "high", track = "false", push = "false", snapShot = "false", mail = "false", record = "false", beep = "false", ftp = "false";
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Node node = nodes.item(i);
                        String strNode = node.getNodeName();
                        if (strNode.equals("Enable")) {
                            enable = node.getTextContent();
                        } else if (strNode.equals("Senstive")) {
                            senstive = node.getTextContent();
                        } else if (strNode.equals("Track")) {
                            track = node.getTextContent();
                        } else if (strNode.equals("Trigger")) {
                            // Each action's Enable is read from that action's own children, so
                            // these values stay apart from the detection Enable matched above.
                            NodeList nodeList = node.getChildNodes();
                            for (int j = 0; j < nodeList.getLength(); j++) {
                                Node n = nodeList.item(j);
                                String node2Item = n.getNodeName();
                                if (node2Item.equals("Push")) {
                                    push = Utils.getNodeValue(n.getChildNodes(), "Enable");
                                } else if (node2Item.equals("Snapshot")) {
                                    snapShot = Utils.getNodeValue(n.getChildNodes(), "Enable");
                                } else if (node2Item.equals("Mail")) {
                                    mail = Utils.getNodeValue(n.getChildNodes(), "Enable");
                                } else if (node2Item.equals("Record")) {
                                    record = Utils.getNodeValue(n.getChildNodes(), "Enable");
                                } else if (node2Item.equals("BeepAlert")) {
                                    beep = Utils.getNodeValue(n.getChildNodes(), "Enable");
                                } else if (node2Item.equals("Ftp")) {
                                    ftp = Utils.getNodeValue(n.getChildNodes(), "Enable");
                                }
                            }
                        } else if (strNode.equals("Schedule")) {
                            NodeList nodeList = node.getChildNodes();
                            if (nodeList == null) continue;
                            for (int j = 0; j < nodeList.getLength(); j++) {
                                Node n = nodeList.item(j);
                                String node2Item = n.getNodeName();
                                if (node2Item.equals("AllDay")) {
                                    // Assigned to the field rather than a local, and used below
                                    // both to select the defense spinner and to paint the grid.
                                    allDay = n.getTextContent();
                                } else if (node2Item.equals("TimeBlockList")) {
                                    NodeList n1List = n.getChildNodes();
                                    int m = 0;
                                    for (int k = 0; k < n1List.getLength(); k++) {
                                        Node n1 = n1List.item(k);
                                        String node3Item = n1.getNodeName();
                                        // Blocks are taken in strict sequence: m rises for every
                                        // TimeBlock_ node, matched or not, so for TimeBlock_0,
                                        // TimeBlock_2, TimeBlock_1 only the first is kept. Kept
                                        // strings are appended to timeList.
                                        if (node3Item.contains("TimeBlock_")) {
                                            if (node3Item.equals("TimeBlock_" + m++)) {
                                                timeList.add(n1.getTextContent());
                                            }
                                        }
                                    }
                                }
                            }
                        }else if (strNode.equals("PeopleDetectRegionList")){
                            NodeList nodeList = node.getChildNodes();
                            for (int j=0;j<nodeList.getLength();j++){
                                Node n = nodeList.item(j);
                                String node2Item = n.getNodeName();
                                if (node2Item.equals("Region")){
                                    NodeList n2List = n.getChildNodes();
                                    String id = "1", topLeftX = "",topLeftY = "",bottomRightX = "",bottomRightY = "";
                                    for (int k=0;k<n2List.getLength();k++){
                                        Node n2 = n2List.item(k);
                                        String node3Item = n2.getNodeName();
                                        if (node3Item.equals("ID")){
                                            id = n2.getTextContent();
                                        }else if (node3Item.equals("TopLeftX")){
                                            topLeftX = n2.getTextContent();
                                        }else if (node3Item.equals("TopLeftY")){
                                            topLeftY = n2.getTextContent();
                                        }else if (node3Item.equals("BottomRightX")){
                                            bottomRightX = n2.getTextContent();
                                        }else if (node3Item.equals("BottomRightY")){
                                            bottomRightY = n2.getTextContent();
                                        }
                                    }
                                    // A Region without an ID gets "1", and any missing coordinate
                                    // stays an empty string.
                                    peopleList.add(new PeopleDetectVO(id,topLeftX,topLeftY,bottomRightX,bottomRightY));
                                }
                            }
                        }
                    }

                    // Each spinner is set to the item whose name equals the parsed text; when none
                    // matches, the spinner keeps its current item.
                    int faceCount = s_face_track.getCount();
                    for (int i = 0; i < faceCount; i++) {
                        String face_track = trackAdapter.getItem(i).getName();
                        if (track.equals(face_track)) {
                            s_face_track.setSelection(i, true);
                            break;
                        }
                    }

                    int cout = s_sensitivity.getCount();
                    for (int i = 0; i < cout; i++) {
                        String item = sensitivityAdapter.getItem(i).getName();
                        if (senstive.equals(item)) {
                            s_sensitivity.setSelection(i, true);
                            break;
                        }
                    }

                    int cout1 = s_defense_time.getCount();
                    for (int i = 0; i < cout1; i++) {
                        String item = defenseAdapter.getItem(i).getName();
                        if (allDay.equals(item)) {
                            s_defense_time.setSelection(i, true);
                            break;
                        }
                    }

                    int cout2 = s_motion_detection.getCount();
                    for (int i = 0; i < cout2; i++) {
                        String item = detectionAdapter.getItem(i).getName();
                        if (enable.equals(item)) {
                            s_motion_detection.setSelection(i, true);
                            break;
                        }
                    }

                    // Boolean.parseBoolean gives true only for "true" in any case, so a null,
                    // missing or other value leaves the box unchecked.
                    cb_trigger_message.setChecked(Boolean.parseBoolean(mail));
                    cb_trigger_push.setChecked(Boolean.parseBoolean(push));
                    cb_trigger_record.setChecked(Boolean.parseBoolean(record));
                    cb_trigger_snapshot.setChecked(Boolean.parseBoolean(snapShot));
                    cb_trigger_ftp.setChecked(Boolean.parseBoolean(ftp));
                    cb_trigger_beep_alert.setChecked(Boolean.parseBoolean(beep));
                    // The grid is repainted from the restored schedule and the adapter is then
                    // refreshed to show it.
                    getAlarmTime(Boolean.parseBoolean(allDay));
                    recordAdapter.update(locationList);
                } else if (iPeopleDetect == 2) {
                    String code = "-1";
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Node node = nodes.item(i);
                        String strNode = node.getNodeName();
                        // statusCode is read from its first child text. Only a code of 0 is
                        // reported as saved; with no statusCode element, code stays "-1".
                        if (strNode.equals("statusCode")) {
                            code = node.getFirstChild().getNodeValue();
                        }
                    }
                    if (!"0".equals(code)) {
                        Toast.makeShort(mactivity, getString(R.string.setting_save_failed));
                    } else {
                        Toast.makeShort(mactivity, getString(R.string.save_success));
                        // Finishing the host activity closes the settings screen, and its teardown
                        // reaches onDestroy, which unregisters this receiver.
                        mactivity.finish();
                    }
                }
            }
        }
    };

    /**
     * Unregisters the receiver once and, if the region dialog was ever opened, closes the stream
     * and releases the monitor with the same steps as clearMonitor.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isRegFilter) {
            isRegFilter = false;
            getActivity().unregisterReceiver(receiverCallback);
        }
        if (m_monitor != null) {
            DevicesManage.getInstance().closeVideoStream(DID, channel);
            DevicesManage.getInstance().unregAVListener(DID, Integer.parseInt(channel), m_monitor);
            m_monitor.clearDraw();
        }
    }
}
