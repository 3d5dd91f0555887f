/*
 * Lets the user view and edit one device's motion-detection alarm settings: the on/off switch,
 * sensitivity, trigger actions, a weekly schedule, and a 12×16 grid of detection cells drawn over
 * live video. setUpView registers receiverCallback and sends two GET requests through
 * DevicesManage.cmd902. The receiver parses the XML replies into the spinners, the checkboxes,
 * timeList and regionxList. The schedule lives in locationList and is shown by a GridView; the
 * grid selection lives in regionMap while the dialog is open, and OK copies it back into
 * regionxList. Save turns the schedule into timeList, sends two PUT requests, and the status reply
 * decides whether the activity finishes.
 */
package com.velleno.vstream.fragment.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.RecordAdapter;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.ItemVO;
import com.velleno.vstream.entity.LocationVO;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.MyLinearView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements all three listener interfaces itself, so one onClick serves both the page and the
 * detection dialog, onItemClick serves the schedule grid, and onItemSelected serves the two
 * spinners that control visibility.
 */
public class AlarmSetFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Cell views in the detection grid get the id REGION_MAIN + row * REGION_ID + column, so row
     * 3, column 5 is 1000305 and the last cell, row 11, column 15, is 1001115; every id has seven
     * digits.
     */
    private static final int REGION_MAIN = 1000000;
    /**
     * Added to a row's id to give each row's LinearLayout its own id, so row 3's container is
     * 1010300; addTextViews subtracts it again to derive the cell ids.
     */
    private static final int REGION_LL_ID = 10000;
    /**
     * Stride between grid rows in the id scheme, and the divisor setRegionOperate uses to split an
     * id back into row (quotient) and column (remainder); that split holds only while REGION_Y
     * stays below it.
     */
    private static final int REGION_ID = 100;
    /**
     * Number of grid rows and of RegionX_n strings read from the region reply; despite the X in
     * the name, it is scaled from the vertical touch coordinate.
     */
    private static final int REGION_X = 12;
    /**
     * Number of cells per grid row, scaled from the horizontal touch coordinate, and the length of
     * each all-zero default row string.
     */
    private static final int REGION_Y = 16;
    /**
     * Schedule-grid column numbers for the weekday headers; column 0 holds the row titles, so days
     * run from 1 to 7 and a day's time-block index is its column minus 1.
     */
    private static final int WEEK_SUN = 1;
    private static final int WEEK_MON = 2;
    private static final int WEEK_TUE = 3;
    private static final int WEEK_WED = 4;
    private static final int WEEK_THU = 5;
    private static final int WEEK_FRI = 6;
    private static final int WEEK_SAT = 7;
    /**
     * Character written into a time-block string for a green (active) schedule cell; ITEM_OFF
     * stands for any other colour.
     */
    private static final String ITEM_ON = "1";
    private static final String ITEM_OFF = "0";
    private Activity mactivity;
    private String DID;
    private DeviceVO vo;
    private MySpinnerAdapter detectionAdapter;
    private MySpinnerAdapter sensitivityAdapter;
    private MySpinnerAdapter defenseAdapter;
    private RecordAdapter recordAdapter;
    Spinner s_motion_detection;
    Spinner s_sensitivity;
    Spinner s_defense_time;
    GridView gv_record_list;
    LinearLayout ll_week_title;
    LinearLayout ll_calendar;
    TextView tv_week_all;
    TextView tv_week_sun;
    TextView tv_week_mon;
    TextView tv_week_tue;
    TextView tv_week_wed;
    TextView tv_week_thu;
    TextView tv_week_fri;
    TextView tv_week_sat;
    TextView tv_sensitivity_line;
    TextView tv_trigger_line;
    TextView tv_detection_line;
    TextView tv_defense_line;
    TextView tv_calendar_line;
    Button btn_detection_area;
    Button btn_save;
    CheckBox cb_trigger_message;
    CheckBox cb_trigger_record;
    CheckBox cb_trigger_beep_alert;
    CheckBox cb_trigger_snapshot;
    CheckBox cb_trigger_ftp;
    CheckBox cb_trigger_push;
    LinearLayout ll_sensitivity;
    LinearLayout ll_trigger;
    LinearLayout ll_detection;
    LinearLayout ll_defense;
    /***************************************区域 begin******************************************/
    private LinearLayout ll_operate;
    private Button btn_ok;
    private Button btn_all;
    private Button btn_clear;
    /**
     * Passed as text to openVideoStream when the detection-area dialog starts the live stream.
     */
    public int quality = 5;
    /**
     * Set whenever pd is shown, so the receiver dismisses the dialog once, on the next reply.
     */
    private boolean progressShow = false;
    private ProgressDialog pd;
    /**
     * The only channel used; it is parsed to int for the monitor and listener calls and passed as
     * text to open and close the stream.
     */
    private String channel = "0";
    private AlertDialog monitorDialog;
    /**
     * Drawing size of the cell grid, taken from its layout params when the dialog opens;
     * handlerRegionData divides touch points by these values.
     */
    private int viewWidth, viewHeight;
    private MyLinearView ll_cells;
    private Monitor m_monitor;
    /**
     * Spinner sources: for each ItemVO, getName gives the value sent to or read from the device,
     * and getValue gives the label shown.
     */
    private List<ItemVO> detectionList = new ArrayList<ItemVO>();
    private List<ItemVO> sensiList = new ArrayList<ItemVO>();
    private List<ItemVO> defenseList = new ArrayList<ItemVO>();
    /**
     * Holds 384 schedule cells (48 rows × 8 columns, in row-major order) built by
     * handlerRegionData; column 0 entries are row titles, and the other cells carry a colour that
     * marks them on or off.
     */
    private List<LocationVO> locationList = new ArrayList<LocationVO>();
    private List<String> timeList = new ArrayList<String>(); //安防时间
    /**
     * One string per grid row, one character per cell, with "1" for a selected cell; filled by the
     * region reply, updated from regionMap on OK, and sent on save.
     */
    private List<String> regionxList = new ArrayList<String>();
    /**
     * Selection state of each cell while the dialog is open, keyed by the cell id as text; every
     * key has seven digits, so the TreeMap's string order matches numeric order.
     */
    private Map<String, Boolean> regionMap = new TreeMap<String, Boolean>();
    /**
     * Holds "true" or "false" as text; overwritten by the Motion reply and by the defense spinner
     * on save, and compared with the spinner item names.
     */
    private String allDay = "false";
    /**
     * Lets onDestroy unregister the receiver only after regFilter has registered it.
     */
    private boolean isRegFilter = false;
    private static final String TAG = "AlarmSetFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_alarm, container, false);
    }

    @Override
    protected void initView() {
        mactivity = getActivity();
        tv_page_title.setText(getString(R.string.set_alarm));
        // DID keys every device call in this fragment and must be present in the fragment
        // arguments.
        DID = getArguments().getString("DID");
        vo = FList.getInstance().getDeviceVOById(DID);
        s_motion_detection = ((Spinner) getView().findViewById(R.id.s_motion_detection));
        s_sensitivity = ((Spinner) getView().findViewById(R.id.s_sensitivity));
        s_defense_time = ((Spinner) getView().findViewById(R.id.s_defense_time));
        // Only these two spinners get the selection listener, because their choices decide which
        // sections are visible; sensitivity is only read at save time.
        s_motion_detection.setOnItemSelectedListener(this);
        s_defense_time.setOnItemSelectedListener(this);
        cb_trigger_message = ((CheckBox) getView().findViewById(R.id.cb_trigger_message));
        cb_trigger_record = ((CheckBox) getView().findViewById(R.id.cb_trigger_record));
        cb_trigger_push = ((CheckBox) getView().findViewById(R.id.cb_trigger_push));
        cb_trigger_snapshot = ((CheckBox) getView().findViewById(R.id.cb_trigger_snapshot));
        cb_trigger_ftp = ((CheckBox) getView().findViewById(R.id.cb_trigger_ftp));
        cb_trigger_beep_alert = ((CheckBox) getView().findViewById(R.id.cb_trigger_beep_alert));
        ll_sensitivity = (LinearLayout) getView().findViewById(R.id.ll_sensitivity);
        ll_trigger = (LinearLayout) getView().findViewById(R.id.ll_trigger);
        ll_detection = (LinearLayout) getView().findViewById(R.id.ll_detection);
        ll_defense = (LinearLayout) getView().findViewById(R.id.ll_defense);
        tv_sensitivity_line = (TextView) getView().findViewById(R.id.tv_sensitivity_line);
        tv_trigger_line = (TextView) getView().findViewById(R.id.tv_trigger_line);
        tv_detection_line = (TextView) getView().findViewById(R.id.tv_detection_line);
        tv_defense_line = (TextView) getView().findViewById(R.id.tv_defense_line);
        gv_record_list = (GridView) getView().findViewById(R.id.gv_record_list);
        gv_record_list.setOnItemClickListener(this);
        ll_week_title = (LinearLayout) getView().findViewById(R.id.ll_week_title);
        ll_calendar = (LinearLayout) getView().findViewById(R.id.ll_calendar);
        tv_calendar_line = (TextView) getView().findViewById(R.id.tv_calendar_line);
        btn_detection_area = ((Button) getView().findViewById(R.id.btn_detection_area));
        btn_detection_area.setOnClickListener(this);
        btn_save = ((Button) getView().findViewById(R.id.btn_save));
        btn_save.setOnClickListener(this);
        tv_week_all = (TextView) getView().findViewById(R.id.tv_week_all);
        tv_week_sun = (TextView) getView().findViewById(R.id.tv_week_sun);
        tv_week_mon = (TextView) getView().findViewById(R.id.tv_week_mon);
        tv_week_tue = (TextView) getView().findViewById(R.id.tv_week_tue);
        tv_week_wed = (TextView) getView().findViewById(R.id.tv_week_wed);
        tv_week_thu = (TextView) getView().findViewById(R.id.tv_week_thu);
        tv_week_fri = (TextView) getView().findViewById(R.id.tv_week_fri);
        tv_week_sat = (TextView) getView().findViewById(R.id.tv_week_sat);
        // Routes the "all" header and the seven weekday headers through onClick, which toggles
        // whole columns of the schedule.
        btnView(tv_week_all, tv_week_sun, tv_week_mon, tv_week_tue, tv_week_wed, tv_week_thu, tv_week_fri, tv_week_sat);
        // The schedule grid starts hidden; onItemSelected shows it once the defense spinner is set
        // to the custom entry.
        hideOrShowView(View.GONE, gv_record_list, ll_week_title, ll_calendar, tv_calendar_line);
    }

    @Override
    protected void setUpView() {
        // The receiver must be registered before the GETs below are sent, or their replies would
        // go unheard.
        regFilter();
        // Item order matters: position 0 is the initial selection, and the receiver looks for the
        // entry whose name equals the device value.
        detectionList.add(new ItemVO("true", mactivity.getString(R.string.open)));
        detectionList.add(new ItemVO("false", mactivity.getString(R.string.close)));
        detectionAdapter = new MySpinnerAdapter(mactivity, detectionList);
        s_motion_detection.setAdapter(detectionAdapter);
        sensiList.add(new ItemVO("high", mactivity.getString(R.string.high)));
        sensiList.add(new ItemVO("middle", mactivity.getString(R.string.middle)));
        sensiList.add(new ItemVO("low", mactivity.getString(R.string.low)));
        sensitivityAdapter = new MySpinnerAdapter(mactivity, sensiList);
        s_sensitivity.setAdapter(sensitivityAdapter);
        defenseList.add(new ItemVO("true", mactivity.getString(R.string.all_day)));
        defenseList.add(new ItemVO("false", mactivity.getString(R.string.custom)));
        defenseAdapter = new MySpinnerAdapter(mactivity, defenseList);
        s_defense_time.setAdapter(defenseAdapter);
        // Builds an all-green schedule before any data arrives, so the grid already has cells for
        // the reply to overwrite.
        handlerRegionData();
        progressShow = true;
        // Stays up until the first reply of any kind reaches the receiver.
        pd = Utils.loading(mactivity, getString(R.string.loading));
        // Requests the motion settings, answered with a Motion document, and the detection region,
        // answered with MotionRegionListV2; both replies arrive through receiverCallback.
        DevicesManage.getInstance().cmd902(DID, "GET /Pictures/1/Motion HTTP/1.0" , "");
        DevicesManage.getInstance().cmd902(DID, "GET /Pictures/1/Motion/RegionsV2  HTTP/1.0" , "");
    }

    @Override
    public void onClick(View v) {
        // Clicks from the page and from the detection dialog both arrive here and are dispatched
        // by view id.
        int viewId = v.getId();
        if (viewId == R.id.btn_save) {
            // When Utils.isSetAuth returns true, the save stops before any dialog or request.
            if (Utils.isSetAuth(mactivity,
                    FList.getInstance().getDeviceVOById(DID))) {
                return;
            }
            progressShow = true;
            pd = Utils.loading(getActivity(), getString(R.string.loading));
            saveAlarmConfig();
        } else if (viewId == R.id.btn_detection_area) {
            detectionArea();
        } else if (viewId == R.id.btn_ok) {
            // Copies the dialog's cell selection into regionxList before the dialog closes;
            // nothing reaches the device until Save.
            setRegionOperate();
            if (monitorDialog != null) {
                monitorDialog.dismiss();
                monitorDialog = null;
                // Stops the live stream and detaches the monitor once the dialog is closed.
                clearMonitor();
            }
        } else if (viewId == R.id.btn_all) {
            // The controls are raised first so they stay drawn above the cell grid after the
            // change.
            regionBringToFront();
            regionSelectedAll();
        } else if (viewId == R.id.btn_clear) {
            regionBringToFront();
            regionClearAll();
            if (ll_cells != null) {
                // Also clears the drawing held by the custom cell view, on top of resetting the
                // map.
                ll_cells.clearRegion();
            }
        } else if (viewId == R.id.tv_week_all) {
            allOperate();
        } else if (viewId == R.id.tv_week_sun) {
            weekOperate(WEEK_SUN);
        } else if (viewId == R.id.tv_week_mon) {
            weekOperate(WEEK_MON);
        } else if (viewId == R.id.tv_week_tue) {
            weekOperate(WEEK_TUE);
        } else if (viewId == R.id.tv_week_wed) {
            weekOperate(WEEK_WED);
        } else if (viewId == R.id.tv_week_thu) {
            weekOperate(WEEK_THU);
        } else if (viewId == R.id.tv_week_fri) {
            weekOperate(WEEK_FRI);
        } else if (viewId == R.id.tv_week_sat) {
            weekOperate(WEEK_SAT);
        }
    }

    private void detectionArea() {
        // dialogMonitor already shows the dialog; this adds a cancel path (back key or outside
        // touch) that stops the stream as OK does but leaves regionxList untouched.
        monitorDialog = dialogMonitor();
        monitorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                monitorDialog.dismiss();
                clearMonitor();
            }
        });
    }

    private void regionBringToFront() {
        // bringToFront reorders views within their parent, so after a touch on the cell grid the
        // button bar and buttons are drawn on top again.
        ll_operate.bringToFront();
        btn_ok.bringToFront();
        btn_all.bringToFront();
        btn_clear.bringToFront();
    }

    private void clearMonitor() {
        // Does nothing until a dialog has created the monitor; after that it closes the stream and
        // unregisters the monitor with the same DID and channel used to open it.
        if (m_monitor != null) {
            DevicesManage.getInstance().closeVideoStream(DID, channel);
            DevicesManage.getInstance().unregAVListener(DID, Integer.parseInt(channel),
                    m_monitor);
            m_monitor.clearDraw();
        }
    }

    private void regionSelectedAll() {
        // Selects every cell recorded in regionMap; the map changes only while the grid exists, so
        // before the dialog opens this has no effect.
        Iterator iter = regionMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            if (ll_cells != null) {
                ImageView view = (ImageView) ll_cells.findViewById(Integer.parseInt(key));
                if (view != null) {
                    view.setSelected(true);
                    view.setBackground(mactivity.getResources().getDrawable(R.drawable.border_monitor_set));
                }
                regionMap.put(key, true);
            }
        }
    }

    private void regionClearAll() {
        // Mirrors regionSelectedAll: deselects every cell, restores the unselected border and
        // stores false in the map.
        Iterator iter = regionMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            if (ll_cells != null) {
                ImageView view = (ImageView) ll_cells.findViewById(Integer.parseInt(key));
                if (view != null) {
                    view.setSelected(false);
                    view.setBackground(mactivity.getResources().getDrawable(R.drawable.border_monitor_set_before));
                }
                regionMap.put(key, false);
            }
        }
    }

    /**
     * 保存承配置
     */
    private void saveAlarmConfig() {
        // Spinner positions index directly into the lists the adapters were built from, so those
        // lists must not be reordered after setUpView.
        String motion_Enable = detectionList.get(s_motion_detection.getSelectedItemPosition()).getName();
        String sensitivity = sensiList.get(s_sensitivity.getSelectedItemPosition()).getName();
        boolean message_Enable = cb_trigger_message.isChecked();
        boolean push_Enable = cb_trigger_push.isChecked();
        boolean record_Enable = cb_trigger_record.isChecked();
        boolean snapshot_Enable = cb_trigger_snapshot.isChecked();
        boolean ftp_Enable = cb_trigger_ftp.isChecked();
        boolean beep_Enable = cb_trigger_beep_alert.isChecked();
        // The time blocks are rebuilt from the grid on every save, even when all day is chosen, so
        // the current grid state is always sent.
        allDay = defenseList.get(s_defense_time.getSelectedItemPosition()).getName();
        setAlarmTime(Boolean.parseBoolean(allDay));
        StringBuffer buffer = new StringBuffer();
        // Builds the Motion document by string concatenation; element names, including Senstive,
        // must match the names the receiver parses, and values are inserted without escaping,
        // which the fixed booleans and spinner names used here never need.
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        buffer.append("<Motion Version=\"1.0\">");
        buffer.append("<Enable>");
        buffer.append(motion_Enable);
        buffer.append("</Enable>");
        buffer.append("<Senstive>");
        buffer.append(sensitivity);
        buffer.append("</Senstive>");
        buffer.append("<Trigger Version=\"1.0\">");
        buffer.append("<NotifyAMS Version=\"1.0\">");
        buffer.append("<Enable>");
        buffer.append("false"); // 不知啥东西
        buffer.append("</Enable>");
        buffer.append("</NotifyAMS>");
        buffer.append("<BeepAlert Version=\"1.0\">");
        buffer.append("<Enable>");
        buffer.append(beep_Enable);
        buffer.append("</Enable>");
        buffer.append("</BeepAlert>");
        buffer.append("<FullScreen Version=\"1.0\">");
        buffer.append("<Enable>");
        buffer.append("false"); // 不知啥东西
        buffer.append("</Enable>");
        buffer.append("</FullScreen>");
        buffer.append("<Mail Version=\"1.0\">");
        buffer.append("<Enable>");
        buffer.append(message_Enable);
        buffer.append("</Enable>");
        buffer.append("</Mail>");
        buffer.append("<Ftp Version=\"1.0\">");
        buffer.append("<Enable>");
        buffer.append(ftp_Enable);
        buffer.append("</Enable>");
        buffer.append("</Ftp>");
        buffer.append("<Push Version=\"1.0\">");
        buffer.append("<Enable>");
        buffer.append(push_Enable);
        buffer.append("</Enable>");
        buffer.append("</Push>");
        buffer.append("<AlarmOut Version=\"1.0\">");
        buffer.append("<Enable>");
        buffer.append("false"); // 不知啥东西
        buffer.append("</Enable>");
        buffer.append("<AlarmOutMask>");
        buffer.append("1"); // 不知啥东西
        buffer.append("</AlarmOutMask>");
        buffer.append("</AlarmOut>");
        buffer.append("<Snapshot Version=\"1.0\">");
        buffer.append("<Enable>");
        buffer.append(snapshot_Enable);
        buffer.append("</Enable>");
        buffer.append("<SnapshotMask>");
        buffer.append("1"); // 不知啥东西
        buffer.append("</SnapshotMask>");
        buffer.append("</Snapshot>");
        buffer.append("<Record Version=\"1.0\">");
        buffer.append("<Enable>");
        buffer.append(record_Enable);
        buffer.append("</Enable>");
        buffer.append("<RecordMask>");
        buffer.append("1"); // 不知啥东西
        buffer.append("</RecordMask>");
        buffer.append("</Record>");
        buffer.append("<PTZ Version=\"1.0\">");
        buffer.append("<Enable>");
        buffer.append("false"); // 不知啥东西
        buffer.append("</Enable>");
        buffer.append("<PTZActionList Version=\"1.0\">");
        buffer.append("<PTZAction Version=\"1.0\">");
        buffer.append("<ChannelID>");
        buffer.append("1"); // 不知啥东西
        buffer.append("</ChannelID>");
        buffer.append("<ActionName>");
        buffer.append("patrol"); // 不知啥东西
        buffer.append("</ActionName>");
        buffer.append("<ActionNum>");
        buffer.append("0"); // 不知啥东西
        buffer.append("</ActionNum>");
        buffer.append("</PTZAction>");
        buffer.append("</PTZActionList>");
        buffer.append("</PTZ>");
        buffer.append("</Trigger>");
        buffer.append("<Schedule Version=\"1.0\">");
        buffer.append("<AllDay>");
        buffer.append(allDay);
        buffer.append("</AllDay>");
        buffer.append("<TimeBlockList Version=\"1.0\">");
        // Each schedule string becomes TimeBlock_n, with n its list index, which is the same
        // numbering the receiver requires when reading blocks back.
        if (!timeList.isEmpty()) {
            for (int index = 0; index < timeList.size(); index++) {
                buffer.append("<TimeBlock_");
                buffer.append(index);
                buffer.append(">");
                buffer.append(timeList.get(index));
                buffer.append("</TimeBlock_");
                buffer.append(index);
                buffer.append(">");
            }
        }
        buffer.append("</TimeBlockList>");
        buffer.append("</Schedule>");
        // The older region list is sent empty; the grid itself goes out in the second request
        // below.
        buffer.append("<MotionRegionList Version=\"1.0\" ></MotionRegionList>");
        buffer.append("</Motion>");
        // The request line, a blank line and the XML body are sent as one string; the device
        // answers with a ResponseStatus document through the receiver.
        DevicesManage.getInstance().cmd902(DID, "PUT /Pictures/1/Motion HTTP/1.1 \r\n\r\n " + buffer.toString(), "");
        StringBuffer buffer_region = new StringBuffer();
        buffer_region.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        buffer_region.append("<MotionRegionListV2 Version=\"1.0\" >");
        // Rows go out as RegionX_0, RegionX_1 and so on in regionxList order, so a string's list
        // position is its row number on the device.
        if (!regionxList.isEmpty()) {
            for (int index = 0; index < regionxList.size(); index++) {
                buffer_region.append("<RegionX_");
                buffer_region.append(index);
                buffer_region.append(">");
                buffer_region.append(regionxList.get(index));
                buffer_region.append("</RegionX_");
                buffer_region.append(index);
                buffer_region.append(">");
            }
        }
        buffer_region.append("</MotionRegionListV2>");
        DevicesManage.getInstance().cmd902(DID, "PUT /Pictures/1/Motion/RegionsV2 HTTP/1.1 \r\n\r\n " + buffer_region.toString(), "");
    }

    /**
     * 移动检测设置dialog
     *
     * @return
     */
    public AlertDialog dialogMonitor() {
        // The dialog is shown before its content is set, and FEATURE_NO_TITLE must be requested
        // before that content is attached.
        final AlertDialog dialog = new AlertDialog.Builder(mactivity).create();
        try {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
            View view = LayoutInflater.from(mactivity).inflate(R.layout.layout_monitor_alarm_dialog,null, false);
            m_monitor = (Monitor) view.findViewById(R.id.monitor_view);
            ll_cells = (MyLinearView) view.findViewById(R.id.ll_cells);
            // The grid cells must exist before getRegionOperate looks them up by id.
            addTextViews();
            ll_operate = (LinearLayout) view.findViewById(R.id.ll_operate);
            btn_ok = (Button) view.findViewById(R.id.btn_ok);
            btn_ok.setOnClickListener(this);
            btn_all = (Button) view.findViewById(R.id.btn_all);
            btn_all.setOnClickListener(this);
            btn_clear = (Button) view.findViewById(R.id.btn_clear);
            btn_clear.setOnClickListener(this);
            // Resets regionMap from regionxList and paints the saved region onto the new grid.
            getRegionOperate();
            regionBringToFront();
            m_monitor.setDID(DID);
            m_monitor.setMchannel(Integer.parseInt(channel));
            // The listener is registered before the stream opens so the monitor receives frames
            // from the start; clearMonitor closes the stream and then unregisters the listener.
            DevicesManage.getInstance().regAVListener(DID, Integer.parseInt(channel), m_monitor);
            DevicesManage.getInstance().openVideoStream(DID, channel, String.valueOf(quality), null);

            // 初始化View位置大小
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) ll_cells.getLayoutParams();
            // Touch points are scaled against these sizes, so they need to match the area the
            // cells actually cover; the width is the layout width minus 120 pixels.
            viewWidth = layoutParams.width - 120;
            viewHeight = layoutParams.height;
            Log.e(TAG, "width=" + viewWidth + ",height=" + viewHeight);
            ll_cells.setScreenSize(viewWidth, viewHeight);
            // A drag reports its start and end points for cell selection, and a press raises the
            // controls.
            ll_cells.setListener(new MyLinearView.OnDraggableClickListener() {
                @Override
                public void onDragged(View view, MyLinearView.PointVO point) {
                    handlerRegionData(point);
                }

                @Override
                public void onDown(View view) {
                    regionBringToFront();
                }
            });
            //绑定dialog内容
            dialog.setContentView(view);
        } catch (Exception e) {
            // A failure is only logged, and the partly built dialog is still returned, so callers
            // always get a dialog object.
            Log.e(TAG, e.toString(), e);
        }
        return dialog;
    }

    /**
     * 区域操作
     *
     * @param point
     */
    private void handlerRegionData(MyLinearView.PointVO point) {
        // Turns a drag rectangle into grid cells: the vertical coordinate picks the row out of
        // REGION_X, the horizontal one the column out of REGION_Y, and both are truncated toward
        // zero. Example: with viewHeight 600 and viewWidth 800, a point at x 410, y 250 maps to
        // row 250/600*12 = 5 and column 410/800*16 = 8.2, truncated to 8, which is cell 1000508.
        Point startPaint = point.getStartPaint();
        Point endPaint = point.getEndPaint();
        int startX = (int) (((float) startPaint.y / (float) viewHeight) * REGION_X);
        int endX = (int) (((float) endPaint.y / (float) viewHeight) * REGION_X);
        int startY = (int) (((float) startPaint.x / (float) viewWidth) * REGION_Y);
        int endY = (int) (((float) endPaint.x / (float) viewWidth) * REGION_Y);
        // Both ends are inclusive; if the end lies above or to the left of the start, the ranges
        // are empty and nothing changes. This path only adds cells, and clearing goes through the
        // Clear button.
        for (int xIndex = startX; xIndex <= endX; xIndex++) {
            for (int yIndex = startY; yIndex <= endY; yIndex++) {
                // Coordinates past the grid edge give ids with no matching view, and those are
                // skipped.
                ImageView view = (ImageView) ll_cells.findViewById(REGION_MAIN + xIndex * REGION_ID + yIndex);
                if (view != null) {
                    regionSingle(view);
                }
            }
        }
    }

    /**
     * 添加区域
     */
    private void addTextViews() {
        // Builds REGION_X weighted rows of REGION_Y weighted cells, so the cells share the grid
        // area evenly whatever its size.
        for (int xIndex = 0; xIndex < REGION_X; xIndex++) {
            LinearLayout childView = new LinearLayout(mactivity);
            //设置布局的填充方式  
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.weight = 1.0f;
            childView.setLayoutParams(lp);
            childView.setOrientation(LinearLayout.HORIZONTAL);
            childView.setId(REGION_MAIN + REGION_LL_ID + xIndex * REGION_ID);
            for (int yIndex = 0; yIndex < REGION_Y; yIndex++) {
                ImageView tv = new ImageView(mactivity, null);
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1.0f;
                // Removes the row-container offset again, leaving REGION_MAIN + row * REGION_ID +
                // column.
                int regionId = (childView.getId() + yIndex - REGION_LL_ID);
                tv.setId(regionId);
                tv.setLayoutParams(params);
                tv.setBackground(mactivity.getResources().getDrawable(R.drawable.border_monitor_set_before));
                // Each rebuild records every cell as unselected, because a new ImageView is not
                // selected; getRegionOperate then applies the saved rows.
                regionMap.put(String.valueOf(regionId), tv.isSelected());
                childView.addView(tv, yIndex);
            }
            ll_cells.addView(childView, xIndex);
        }
    }

    private void regionSingle(View view) {
        // Marks one cell as selected, both on screen and in regionMap; a cell that is already
        // selected stays selected.
        int viewId = view.getId();
        Log.e(TAG, "view=" + viewId);
        // 选中view并设置选中背景
        view.setSelected(true);
        view.setBackground(mactivity.getResources().getDrawable(R.drawable.border_monitor_set));
        regionMap.put(String.valueOf(viewId), true);
    }

    /**
     * Callback method to be invoked when an item in this AdapterView has
     * been clicked.
     * <p/>
     * Implementers can call getItemAtPosition(position) if they need
     * to access the data associated with the selected item.
     *
     * @param parent   The AdapterView where the click happened.
     * @param view     The view within the AdapterView that was clicked (this
     *                 will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id       The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores a tap that Utils reports as coming too soon after the previous one.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        LocationVO vo = locationList.get(position);
        int row = vo.getRow();
        int column = vo.getColumn();
        int color = vo.getColor();
        // curOperate[0] is the colour of an active cell, and curOperate[1] is the type stored with
        // it.
        int[] curOperate = recordOperate();
        if (curOperate == null) {
            return;
        }
        // A tap on a row title (column 0) toggles every day cell in that row one by one; a tap
        // anywhere else toggles only that cell. Green cells turn white and all other cells turn
        // green, and the type is set to curOperate[1] either way.
        if (column == 0) {
            //状态等于1的点击逻辑
            for (LocationVO vos : locationList) {
                int rows = vos.getRow();
                int columns = vos.getColumn();
                int colors = vos.getColor();
                if (columns == 0) {
                    continue;
                }
                if (row == rows) {
                    vos.setColor(colors == curOperate[0] ? R.color.white : R.color.pass_green);
                    vos.setType(curOperate[1]);
                }
            }
        } else {
            //普通 逻辑
            vo.setColor(color == curOperate[0] ? R.color.white : R.color.pass_green);
            vo.setType(curOperate[1]);
        }
        // Redraws the grid from the changed list.
        recordAdapter.update(locationList);
    }

    /**
     * <Method> onItemSelected
     * <Description>
     *
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        View[] viewIds = null;
        int parentId = parent.getId();
        // The all-day entry hides the schedule grid, and the custom entry shows it.
        if (parentId == R.id.s_defense_time) {
            String defense = defenseList.get(s_defense_time.getSelectedItemPosition()).getName();
            viewIds = new View[]{gv_record_list, ll_week_title, ll_calendar, tv_calendar_line};
            if (Boolean.parseBoolean(defense)) {
                hideOrShowView(View.GONE, viewIds);
            } else {
                hideOrShowView(View.VISIBLE, viewIds);
            }
        } else if (parentId == R.id.s_motion_detection) {
            // Turning detection off hides every settings section and the grid. Turning it on shows
            // the sections, and shows the grid only if the defense spinner is set to custom, so
            // both spinners agree about the grid. The receiver's setSelection calls can also land
            // here.
            String detection = detectionList.get(s_motion_detection.getSelectedItemPosition()).getName();
            viewIds = new View[]{ll_sensitivity, ll_trigger, ll_detection, ll_defense, tv_trigger_line,
                    tv_detection_line, tv_defense_line, tv_calendar_line};
            View[] vs = {gv_record_list, ll_week_title, ll_calendar, tv_calendar_line};
            if (!Boolean.parseBoolean(detection)) {
                hideOrShowView(View.GONE, viewIds);
                hideOrShowView(View.GONE, vs);
            } else {
                hideOrShowView(View.VISIBLE, viewIds);
                String defense_time = defenseList.get(s_defense_time.getSelectedItemPosition()).getName();
                if (Boolean.parseBoolean(defense_time)) {
                    hideOrShowView(View.GONE, vs);
                } else {
                    hideOrShowView(View.VISIBLE, vs);
                }
            }
        }
    }

    /**
     * 设置可视化爱
     *
     * @param viewIds
     */
    private void hideOrShowView(int visibility, View... viewIds) {
        // Applies the same visibility to every view passed in.
        for (int index = 0; index < viewIds.length; index++) {
            View v = viewIds[index];
            v.setVisibility(visibility);
        }
    }

    /**
     * Feeds the three spinners from ItemVO lists and shows each item's getValue text; an item's id
     * is simply its position.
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
        public long getItemId(int position) {
            return position;
        }

        @Override
        public ItemVO getItem(int position) {
            return list.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.spinner_item, null);
            ((TextView) view.findViewById(R.id.itemText)).setText(getItem(position).getValue());
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.spinner_item, null);
            ((TextView) view.findViewById(R.id.itemText)).setText(getItem(position).getValue());
            return view;
        }
    }

    /**
     * Callback method to be invoked when the selection disappears from this
     * view. The selection can disappear for instance when touch is activated
     * or when the adapter becomes empty.
     *
     * @param parent The AdapterView that now contains no selected item.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * 设置点击监听
     *
     * @param viewIds
     */
    private void btnView(View... viewIds) {
        // Makes this fragment the click listener of each view passed in.
        for (int index = 0; index < viewIds.length; index++) {
            View v = viewIds[index];
            v.setOnClickListener(this);
        }
    }

    private void allOperate() {
        // Toggles each day cell on its own: a green cell becomes white with type 0, and any other
        // cell becomes green with type curOperate[1]. A grid with mixed cells is therefore
        // inverted rather than filled.
        int[] curOperate = recordOperate();
        if (curOperate == null) {
            return;
        }
        for (LocationVO vos : locationList) {
            int columns = vos.getColumn();
            int colors = vos.getColor();
            if (columns == 0) {
                continue;
            }
            vos.setColor(colors == curOperate[0] ? R.color.white : curOperate[0]);
            vos.setType(colors == curOperate[0] ? 0 : curOperate[1]);
        }
        recordAdapter.update(locationList);
    }

    /**
     * Applies the same toggle as allOperate, limited to the column whose number equals weekOfDay,
     * so WEEK_MON (2) flips column 2.
     */
    private void weekOperate(int weekOfDay) {
        int[] curOperate = recordOperate();
        if (curOperate == null) {
            return;
        }
        for (LocationVO vos : locationList) {
            int columns = vos.getColumn();
            int colors = vos.getColor();
            if (weekOfDay == columns) {
                vos.setColor(colors == curOperate[0] ? R.color.white : curOperate[0]);
                vos.setType(colors == curOperate[0] ? 0 : curOperate[1]);
            }
        }
        recordAdapter.update(locationList);
    }

    /**
     * 录像操作
     */
    private int[] recordOperate() {
        // Always returns green with type 2, so the null checks in the callers never stop them.
        return new int[]{R.color.pass_green, 2};
    }

    /**
     * 初始化录像部分
     */
    private void handlerRegionData() {
        // Rebuilds the schedule from scratch as 48 rows by 8 columns in row-major order, with
        // positions 0 to 383. Column 0 gets a row title from Utils.convertRecordTime and no
        // colour; columns 1 to 7 start green with type 2, meaning every slot starts on.
        locationList.clear();
        int positions = 0;
        for (int row = 0; row < 48; row++) {
            for (int column = 0; column < 8; column++) {
                LocationVO vo = new LocationVO();
                vo.setColumn(column);
                vo.setRow(row);
                vo.setPosition(positions++);
                if (column == 0) {
                    vo.setTitle(Utils.convertRecordTime(row));
                } else {
                    vo.setColor(R.color.pass_green);
                    vo.setType(2);
                }
                locationList.add(vo);
            }
        }
        // A new adapter is created on each call and replaces any earlier one on the grid view.
        recordAdapter = new RecordAdapter(mactivity, locationList);
        gv_record_list.setAdapter(recordAdapter);
    }

    /**
     * <Method> getRegionOperate
     * <Description> 解析区域操作
     *
     * @return void
     */
    private void getRegionOperate() {
        // Applies regionxList to the freshly built grid, with the string at index i belonging to
        // row i. A row string without any "1" clears all REGION_Y cells of that row; otherwise
        // each character sets the cell at its position, "1" as selected and anything else as not.
        // Example: "0000000000000011" at index 2 selects cells 1000214 and 1000215.
        for (int index = 0; index < regionxList.size(); index++) {
            String valueStr = regionxList.get(index);
            if (!valueStr.contains("1")) {
                for (int yIndex = 0; yIndex < REGION_Y; yIndex++) {
                    int regionKey = index * REGION_ID + REGION_MAIN + yIndex;
                    regionMap.put(String.valueOf(regionKey), false);
                    ImageView view = (ImageView) ll_cells.findViewById(regionKey);
                    if (view != null) {
                        view.setBackground(mactivity.getResources().getDrawable(R.drawable.border_monitor_set_before));
                    }
                }
            } else {
                for (int j = 0; j < valueStr.length(); j++) {
                    String value = valueStr.substring(j, j + 1);
                    boolean flFlag;
                    int drawableId;
                    int regionKey = index * REGION_ID + REGION_MAIN + j;
                    if ("1".equals(value)) {
                        drawableId = R.drawable.border_monitor_set;
                        flFlag = true;
                    } else {
                        drawableId = R.drawable.border_monitor_set_before;
                        flFlag = false;
                    }
                    regionMap.put(String.valueOf(regionKey), flFlag);
                    ImageView view = (ImageView) ll_cells.findViewById(regionKey);
                    if (view != null) {
                        view.setBackground(mactivity.getResources().getDrawable(drawableId));
                    }
                }
            }
        }
    }

    private void setRegionOperate() {
        // Writes each cell's state back into its row string. Key 1000305 splits into row 305/100 =
        // 3 and column 305 % 100 = 5, and character 5 of regionxList[3] becomes "1" or "0".
        Iterator iter = regionMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            boolean flag = regionMap.get(key);
            int regionIndex = (Integer.parseInt(key) - REGION_MAIN) / REGION_ID;
            int locationIndex = (Integer.parseInt(key) - REGION_MAIN) % REGION_ID;
            // Rows the device never reported have no string to edit, so their cells are skipped.
            if (regionIndex >= regionxList.size()) {
                continue;
            }
            String curVal = regionxList.get(regionIndex);
            StringBuffer buffer = new StringBuffer(curVal);
            buffer.replace(locationIndex, locationIndex + 1, flag ? "1" : "0");
            String replaceVal = buffer.toString();
            regionxList.set(regionIndex, replaceVal);
        }
    }

    private void setAlarmTime(boolean allDay) {
        // Turns the schedule into one string per day. Each day cell adds "1" if green and "0"
        // otherwise, grouped under column - 1 in a TreeMap, so the strings come out ordered from
        // column 1 to column 7. Because locationList is row-major, characters are appended in row
        // order, giving seven 48-character strings; e.g. if column 2 has rows 0 and 1 green and
        // row 2 white, timeList[1] starts with "110".
        if (locationList.isEmpty()) {
            return;
        }
        Map<Integer, String> timeMap = new TreeMap<Integer, String>();
        for (LocationVO vo : locationList) {
            int columns = vo.getColumn();
            int colors = vo.getColor();
            String value = colors == R.color.pass_green ? ITEM_ON : ITEM_OFF;
            if (columns == 0) {
                continue;
            }
            columns = columns - 1;
            String hour = timeMap.get(columns);
            if (hour == null) {
                timeMap.put(columns, value);
            } else {
                value = hour + value;
                timeMap.put(columns, value);
            }
        }
        // Replaces the contents of timeList, so old blocks do not pile up across saves.
        timeList.clear();
        timeList.addAll(timeMap.values());
    }

    /**
     * Reverses setAlarmTime: character j of timeList[i] drives the cell in column i + 1 at
     * position j. When allDay is true, every matched cell is painted green whatever its character;
     * otherwise "1" paints green with type 2, and anything else paints white with type 0.
     */
    private void getAlarmTime(boolean allDay) {
        if (timeList.isEmpty()) {
            return;
        }
        for (int index = 0; index < timeList.size(); index++) {
            String timeListStr = timeList.get(index);
            for (int j = 0; j < timeListStr.length(); j++) {
                String value = timeListStr.substring(j, j + 1);
                // 时间块下标对应的列从1开始
                int locationListIndex = locationList.indexOf(new LocationVO(j, index + 1));
                // The cell is found by calling indexOf with a newly built LocationVO, so matching
                // rests on how LocationVO defines equality; a result of -1 skips that character.
                if (locationListIndex > -1) {
                    LocationVO vo = locationList.get(locationListIndex);
                    if (!ITEM_ON.equals(value) && !allDay) {
                        vo.setColor(R.color.white);
                        vo.setType(0);
                    } else {
                        vo.setColor(R.color.pass_green);
                        vo.setType(2);
                    }
                }
            }
        }
    }

    public void regFilter() {
        // Set before registration so onDestroy knows the receiver needs unregistering.
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        // On API 33 and above the receiver is registered as not exported; older versions guard it
        // with a permission name scoped to the app's package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mactivity.registerReceiver(receiverCallback, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mactivity.registerReceiver(receiverCallback, filter,
                    mactivity.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Handles the config-result broadcast for both GET replies and the PUT status reply, telling
     * them apart by the XML root found in the http extra.
     */
    BroadcastReceiver receiverCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The first broadcast of any kind closes the loading dialog, even when the reply
            // reports a failure.
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            String intentAction = intent.getAction();
            if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(intentAction)) {
                String result = intent.getStringExtra("result");
                String http = intent.getStringExtra("http");
                String msg = "";
                int notifyFlag = 0;
                // Any result other than "ok" is only logged.
                if (!result.equals("ok")) {
                    Log.e(TAG, "get audio set failed,http=" + http);
                } else {
                    Log.e(TAG, "http=" + http);
                    int head;
                    // The tests require a trailing space or ">" after the tag name, so a
                    // "<MotionRegionListV2" root does not match the Motion branch. Text before the
                    // root tag, such as HTTP headers, is cut off before parsing; for example,
                    // "...\r\n\r\n<Motion Version=...>" is parsed from "<Motion" onward.
                    if (http.contains("<Motion ") || http.contains("<Motion>")) {
                        head = http.indexOf("<Motion");
                        msg = http.substring(head, http.length());
                        notifyFlag = 1;
                    } else if (http.contains("<ResponseStatus ") || http.contains("<ResponseStatus>")) {
                        head = http.indexOf("<ResponseStatus");
                        msg = http.substring(head, http.length());
                        notifyFlag = 2;
                    } else if (http.contains("<MotionRegionListV2 ") || http.contains("<MotionRegionListV2>")) {
                        head = http.indexOf("<MotionRegionListV2");
                        msg = http.substring(head, http.length());
                        notifyFlag = 3;
                    }
                    // A reply with none of the three roots is ignored.
                    if (notifyFlag == 0) {
                        return;
                    }
                    NodeList contentObj = null;
                    try {
                        // Parse failures are logged and leave contentObj null, which ends the
                        // handling just below.
                        InputStream inputStream = new ByteArrayInputStream(msg.getBytes("UTF-8"));
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        Element root = db.parse(inputStream).getDocumentElement();
                        if (root == null) {
                            return;
                        }
                        contentObj = root.getChildNodes();
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                    if (contentObj == null) {
                        return;
                    }
                    // Defaults used when an element is missing: all switches off and sensitivity
                    // high.
                    String motionEnable = "false";
                    String messageEnable = "false";
                    String snapshotEnable = "false";
                    String recordEnable = "false";
                    String beepEnable = "false";
                    String pushEnable = "false";
                    String ftpEnable = "false";
                    String sensitive = "high";
//        获取移动检测配置xml中内容项
                    if (notifyFlag == 1) {
                        for (int i = 0; i < contentObj.getLength(); i++) {
                            Node node = contentObj.item(i);
                            String name = node.getNodeName();
                            // Only direct children of the root are examined here; the Enable
                            // element inside each trigger is read through Utils.getNodeValue.
                            if (name.equals("Enable")) {
                                motionEnable = node.getTextContent();
                            } else if (name.equals("Senstive")) {
                                sensitive = node.getTextContent();
                            } else if (name.equals("Trigger")) {
                                NodeList childNodesList = node.getChildNodes();
                                for (int triggerIndex = 0; triggerIndex < childNodesList.getLength(); triggerIndex++) {
                                    Node node_class = childNodesList.item(triggerIndex);
                                    String key = node_class.getNodeName();
                                    if (key.equals("Push")) {
                                        pushEnable = Utils.getNodeValue(node_class.getChildNodes(), "Enable");
                                    } else if (key.equals("Snapshot")) {
                                        snapshotEnable = Utils.getNodeValue(node_class.getChildNodes(), "Enable");
                                    } else if (key.equals("Mail")) {
                                        messageEnable = Utils.getNodeValue(node_class.getChildNodes(), "Enable");
                                    } else if (key.equals("Record")) {
                                        recordEnable = Utils.getNodeValue(node_class.getChildNodes(), "Enable");
                                    } else if (key.equals("BeepAlert")) {
                                        beepEnable = Utils.getNodeValue(node_class.getChildNodes(), "Enable");
                                    } else if (key.equals("Ftp")) {
                                        ftpEnable = Utils.getNodeValue(node_class.getChildNodes(), "Enable");
                                    }
                                }
                            } else if (name.equals("Schedule")) {
                                NodeList scheduleList = node.getChildNodes();
                                if (scheduleList != null) {
                                    for (int z = 0; z < scheduleList.getLength(); z++) {
                                        Node schedule_item = scheduleList.item(z);
                                        String itemName = schedule_item.getNodeName();
                                        if (itemName.equals("AllDay")) {
                                            // Kept in the field so the spinner match and
                                            // getAlarmTime below can use it.
                                            allDay = schedule_item.getTextContent();
                                        } else if (itemName.equals("TimeBlockList")) {
                                            NodeList timeBlockList = schedule_item.getChildNodes();
                                            // Blocks are taken only while their names run
                                            // TimeBlock_0, TimeBlock_1 and so on in order, and the
                                            // counter advances on every TimeBlock_ node, so after
                                            // a gap nothing else matches. Example: 0, 1, 3, 4
                                            // keeps the first two, because 3 is compared with 2
                                            // and 4 with 3. Whitespace text nodes are skipped
                                            // because their names lack the prefix.
                                            int timeBlockIndex = 0;
                                            for (int j = 0; j < timeBlockList.getLength(); j++) {
                                                Node timeBlock = timeBlockList.item(j);
                                                String timeBlockNodeName = timeBlock.getNodeName();
                                                if (timeBlockNodeName.contains("TimeBlock_")) {
                                                    if (timeBlockNodeName.equals("TimeBlock_" + timeBlockIndex++)) {
                                                        String blockValue = timeBlock.getTextContent();
                                                        // Appended in document order, and getAlarmTime reads
                                                        // each string's list position as the day index.
                                                        timeList.add(blockValue);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // 设置灵敏度数据
                        int count = s_sensitivity.getCount();
                        // Each spinner is moved to the item whose name equals the device value,
                        // and an unknown value leaves the current selection. A selection change
                        // can fire onItemSelected, which updates which sections are shown.
                        for (int index = 0; index < count; index++) {
                            ItemVO vo = sensitivityAdapter.getItem(index);
                            String name = vo.getName();
                            if (sensitive.equals(name)) {
                                s_sensitivity.setSelection(index, true);
                                break;
                            }
                        }
                        // 设置留防时间数据
                        count = s_defense_time.getCount();
                        for (int index = 0; index < count; index++) {
                            ItemVO vo = defenseAdapter.getItem(index);
                            String name = vo.getName();
                            if (allDay.equals(name)) {
                                s_defense_time.setSelection(index, true);
                                break;
                            }
                        }
                        // 设置动检测启动数据
                        count = s_motion_detection.getCount();
                        for (int index = 0; index < count; index++) {
                            ItemVO vo = detectionAdapter.getItem(index);
                            String name = vo.getName();
                            if (motionEnable.equals(name)) {
                                s_motion_detection.setSelection(index, true);
                                break;
                            }
                        }
                        // 设置触发项数据
                        cb_trigger_message.setChecked(Boolean.parseBoolean(messageEnable));
                        // Boolean.parseBoolean treats anything except "true" (ignoring case),
                        // including a missing value, as unchecked.
                        cb_trigger_push.setChecked(Boolean.parseBoolean(pushEnable));
                        cb_trigger_record.setChecked(Boolean.parseBoolean(recordEnable));
                        cb_trigger_snapshot.setChecked(Boolean.parseBoolean(snapshotEnable));
                        cb_trigger_ftp.setChecked(Boolean.parseBoolean(ftpEnable));
                        // After the checkboxes, the strings now in timeList are painted onto
                        // locationList in place, and only then is the adapter refreshed, so the
                        // grid shows the device schedule.
                        cb_trigger_beep_alert.setChecked(Boolean.parseBoolean(beepEnable));
                        // 设置布防时间
                        getAlarmTime(Boolean.parseBoolean(allDay));
                        // 设置录像时间适配
                        recordAdapter.update(locationList);
                    } else if (notifyFlag == 3) {
//                  获取动检测区域坐标
                        if (contentObj != null && contentObj.getLength() > 0) {
                            // Each child named RegionX_0 through RegionX_11 is appended in
                            // document order, and names outside that range are ignored; the inner
                            // loop only compares names, so each child is added at most once.
                            for (int z = 0; z < contentObj.getLength(); z++) {
                                Node node = contentObj.item(z);
                                String name = node.getNodeName();
                                for (int index = 0; index < REGION_X; index++) {
                                    if (name.equals("RegionX_" + index)) {
                                        String hour = node.getTextContent();
                                        regionxList.add(hour);
                                    }
                                }
                            }
                        } else {
                            // A root with no child nodes at all yields twelve all-zero rows, one
                            // character per cell.
                            for (int index = 0; index < REGION_X; index++) {
                                String hour = "0000000000000000";
                                regionxList.add(hour);
                            }
                        }
//  获取结果配置xml中内容项
                    } else if (notifyFlag == 2) {
                        // statusCode stays "-1" when the element is absent, which counts as a
                        // failure.
                        String statusCode = "-1";
                        for (int i = 0; i < contentObj.getLength(); i++) {
                            Node node = contentObj.item(i);
                            String name = node.getNodeName();
                            if (name.equals("statusCode")) {
                                // Takes the text of the first child node of statusCode.
                                statusCode = node.getFirstChild().getNodeValue();
                            }
                        }
//                    如果返回错误，则报错提示
                        if (!"0".equals(statusCode) && !"16002".equals(statusCode)) {
                            // "0" shows the success toast and finishes the activity; "16002" ends
                            // silently, with no toast and no finish; any other code shows the
                            // failure toast and keeps the page open.
                            Toast.makeShort(mactivity, getString(R.string.setting_save_failed));
                        } else if (!"16002".equals(statusCode)) {
                            Toast.makeShort(mactivity, getString(R.string.save_success));
                            mactivity.finish();
                        }
                    }
                }
            }
        }
    };

    /**
     * Unregisters the receiver if regFilter registered it, and stops any open monitor stream when
     * the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isRegFilter) {
            isRegFilter = false;
            getActivity().unregisterReceiver(receiverCallback);
        }
        clearMonitor();
    }
}
