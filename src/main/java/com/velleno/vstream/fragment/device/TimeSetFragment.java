/*
 * Shows and edits a networked device's clock, NTP and daylight-saving settings through a two-tab
 * screen. setUpView registers receiverCallback, shows a loading dialog and sends GET /System/Time
 * through DevicesManage.cmd902. The receiver parses the XML in each GET_SET_CONFIG_BY_HTTP
 * broadcast: a Time reply stores the clock fields and then requests NTP, an NTP reply fills the
 * time tab through timeNtpHandler, and a DST reply fills the DST tab through timeDstHandler.
 * Picker taps set timeOperateType and open a dialog; onItemClick or the OK button then read that
 * code and write the string fields. submit later builds those fields into an XML PUT.
 */
package com.velleno.vstream.fragment.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.DateNumericAdapter;
import com.velleno.vstream.adapter.ItemListAdapter;
import com.velleno.vstream.entity.DateTimeVO;
import com.velleno.vstream.entity.DateWeekVO;
import com.velleno.vstream.entity.ItemVO;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The fragment is passed as listener to every dialog it opens through Utils, and its onClick also
 * handles btn_ok and btn_cancel. So onClick and onItemClick both read timeOperateType to tell
 * which picker is open.
 */
public class TimeSetFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "TimeSetFragment";
    /**
     * Used for several things: the tab in operateType (0 time, 1 DST), the output format chosen in
     * convertViewTime, the mode-list picker code 0, and the receiver's reply kind 1, which is the
     * Time document.
     */
    private static final int VIEW_TIME_TYPE = 0;
    private static final int SYSTEM_TIME_TYPE = 1;
    /**
     * Set by regFilter so that onDestroy unregisters the receiver only once, and only after it has
     * been registered.
     */
    private boolean isRegFilter = false;
    /**
     * Device id read from the fragment arguments under "DID". Every cmd902 request and the
     * permission check use it.
     */
    private String DID;
    private boolean progressShow = false;
    private ProgressDialog pd;
    /**
     * Tab in view: VIEW_TIME_TYPE makes submit send Time or NTP, and SYSTEM_TIME_TYPE makes it
     * send DST.
     */
    private int operateType = VIEW_TIME_TYPE;
    /**
     * Open picker: 0 mode, 1 device time, 2 zone, 3 format, 4 NTP interval, 5 NTP server, 6 DST
     * mode, 7 DST hours, 8 DST date wheel, 9 DST week wheel.
     */
    private int timeOperateType = VIEW_TIME_TYPE;
    /**
     * Tells the DST wheel pickers whether OK writes the start fields or the stop fields.
     * dstDialogView sets it.
     */
    private boolean isStartOperate = true;
    /**
     * These strings mirror elements of the device's Time, NTP and DST XML. They stay null until
     * the matching reply or a picker sets them, and submit writes them back as they are.
     */
    String dateTimeFormat;
    String systemTime;
    String timeFormat;
    String enable;
    String serverName;
    String timeZone;
    /**
     * Display form such as GMT+08:00, matched against timeZoneList names. timeZone holds the
     * device form, such as CST-08:00:00.
     */
    String timeZoneKey;
    String dstEnable;
    String dstMode;
    /**
     * DST shift in seconds. A value of 7200 shows as 2 hours.
     */
    String timeDifference;
    /**
     * Compact date-mode times in the form yyyyMMddTHHmmss, the form that handlerViewTime parses
     * and convertViewTime(SYSTEM_TIME_TYPE) writes.
     */
    String dateModeStart;
    String dateModeStop;
    /**
     * weekModeStart and weekModeStop hold the device's dash-separated week rule. The Key fields
     * hold the readable text built by convertWeekObject.
     */
    String weekModeStart;
    String weekModeStartKey;
    String weekModeStop;

    /**
     * Positions count: index 0 is phone sync, 1 manual and 2 NTP. submit, onItemClick and the zone
     * picker test these positions or the last entry.
     */
    List<ItemVO> modeList = new ArrayList<>();
    List<ItemVO> formatList = new ArrayList<>();
    List<ItemVO> hourList = new ArrayList<>();
    List<ItemVO> serverList = new ArrayList<>();
    List<ItemVO> timeZoneList = new ArrayList<>();
    List<ItemVO> dstModeList = new ArrayList<>();
    List<ItemVO> dstHourList = new ArrayList<>();

    /**
     * Adapter of the list dialog opened last. handlerItemData refreshes it after it changes the
     * selection.
     */
    ItemListAdapter itemListAdapter = null;
    /**
     * Picker state. The week objects keep the wheel numbering, in which the week number 4 stands
     * for the device value 0.
     */
    private DateTimeVO dateTimeVO = new DateTimeVO();
    private DateTimeVO dateTimeStartVO = new DateTimeVO();
    private DateTimeVO dateTimeStopVO = new DateTimeVO();
    private DateWeekVO weekTimeStartVO = new DateWeekVO();
    private DateWeekVO weekTimeStopVO = new DateWeekVO();
    private TimeZone cstTimeZone = null;
    /**
     * The single open dialog. getDateTime and getDateWeek read its wheels, and OK, Cancel and item
     * clicks dismiss it.
     */
    private AlertDialog alertDialog;
    private LinearLayout ll_date_time;
    private ImageView iv_time_ntp_sync_enable;
    private ImageView iv_dst_enable;
    private TextView tv_time_mode;
    private TextView tv_time_timezone;
    private TextView tv_time_device_format;
    private TextView tv_time_device_time;
    private TextView tv_time_ntp_server;
    private TextView tv_time_ntp_interval;
    private LinearLayout ll_time_content;
    private LinearLayout ll_ntp_content;
    private LinearLayout ll_dst;
    private LinearLayout ll_dst_content;
    private TextView tv_dst_mode;
    private TextView tv_dst_interval;
    private TextView tv_dst_start;
    private TextView tv_dst_end;
    private Activity mcontext;
    /**
     * Starts empty rather than null, so the interval picker's equals call works even before an NTP
     * reply; in that case no entry matches.
     */
    String timeSyncInterval = "";
    String weekModeStopKey = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_time, container, false);
    }

    @Override
    protected void initView() {
        // Kept as the context for strings, toasts, dialogs and adapters, and finished after a
        // successful save.
        mcontext = getActivity();
        tv_page_title.setVisibility(View.GONE);
        ll_page_title.setVisibility(View.VISIBLE);
        // The right title button saves: onClick routes right_operate to submit.
        modifyRightImage(R.drawable.device_save);
        right_operate.setOnClickListener(this);
        tv_page_device.setText(getString(R.string.set_time_name));
        tv_page_group.setText(getString(R.string.set_dst_name));
        tv_page_device.setTextColor(getResources().getColor(R.color.title_color));
        tv_page_group.setTextColor(getResources().getColor(R.color.white));

        tv_page_device.setBackground(getResources().getDrawable(R.drawable.page_title_left_bg));
        tv_page_group.setBackground(getResources().getDrawable(R.drawable.page_title_right_bg));

        // The time tab starts selected, which matches the initial operateType.
        tv_page_device.setSelected(true);
        tv_page_group.setSelected(false);
        tv_page_device.setOnClickListener(this);
        tv_page_group.setOnClickListener(this);

        ll_date_time = getView().findViewById(R.id.ll_date_time);
        tv_time_mode = getView().findViewById(R.id.tv_time_mode);
        tv_time_timezone = getView().findViewById(R.id.tv_time_timezone);
        tv_time_device_time = getView().findViewById(R.id.tv_time_device_time);
        tv_time_device_format = getView().findViewById(R.id.tv_time_device_format);
        ll_time_content = getView().findViewById(R.id.ll_time_content);
        ll_ntp_content = getView().findViewById(R.id.ll_ntp_content);
        tv_time_ntp_interval = getView().findViewById(R.id.tv_time_ntp_interval);
        tv_time_ntp_server = getView().findViewById(R.id.tv_time_ntp_server);
        iv_time_ntp_sync_enable = getView().findViewById(R.id.iv_time_ntp_sync_enable);
        ll_dst = getView().findViewById(R.id.ll_dst);
        ll_dst_content = getView().findViewById(R.id.ll_dst_content);
        tv_dst_mode = getView().findViewById(R.id.tv_dst_mode);
        tv_dst_interval = getView().findViewById(R.id.tv_dst_interval);
        tv_dst_start = getView().findViewById(R.id.tv_dst_start);
        tv_dst_end = getView().findViewById(R.id.tv_dst_end);
        iv_dst_enable = getView().findViewById(R.id.iv_dst_enable);

        btnView(tv_time_mode, tv_time_timezone, tv_time_device_time, tv_time_device_format, tv_dst_mode, tv_dst_interval, tv_dst_start, tv_dst_end, iv_dst_enable, tv_time_ntp_interval, tv_time_ntp_server, iv_time_ntp_sync_enable);
    }

    /**
     * Registers this fragment as click listener on each view passed in.
     */
    private void btnView(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    @Override
    protected void setUpView() {
        // The receiver is registered before any request is sent, so an early reply is not lost.
        regFilter();
        DID = getArguments().getString("DID");
        // The first broadcast of any kind dismisses this loading dialog.
        initDataLoading();
        DevicesManage.getInstance().getDeviceSysTime(DID);
        operateType = VIEW_TIME_TYPE;
        ll_date_time.setVisibility(View.VISIBLE);
        ll_dst.setVisibility(View.GONE);

        // The first flag marks phone sync as the default mode until the user picks another.
        modeList.add(new ItemVO("1", mcontext.getString(R.string.set_time_sync_phone), true));
        modeList.add(new ItemVO("2", mcontext.getString(R.string.set_time_sync_manual), false));
        modeList.add(new ItemVO("3", mcontext.getString(R.string.set_time_ntp), false));

        String hour = mcontext.getString(R.string.hour);
        // Names 12 and 24 match the device TimeFormat once timeNtpHandler has stripped its hour
        // suffix.
        formatList.add(new ItemVO("12", "12 " + hour, true));
        formatList.add(new ItemVO("24", "24 " + hour, false));

        // Names are compared with TimeSyncInterval, and submit sends the chosen name as it is.
        hourList.add(new ItemVO("1", "1 " + hour, true));
        hourList.add(new ItemVO("2", "2 " + hour, false));
        hourList.add(new ItemVO("3", "3 " + hour, false));
        hourList.add(new ItemVO("4", "4 " + hour, false));
        hourList.add(new ItemVO("5", "5 " + hour, false));
        hourList.add(new ItemVO("6", "6 " + hour, false));
        hourList.add(new ItemVO("7", "7 " + hour, false));
        hourList.add(new ItemVO("8", "8 " + hour, false));
        hourList.add(new ItemVO("9", "9 " + hour, false));
        hourList.add(new ItemVO("10", "10 " + hour, false));
        hourList.add(new ItemVO("11", "11 " + hour, false));
        hourList.add(new ItemVO("12", "12 " + hour, false));

        // Host names are both name and value, so the label is the same string that submit sends as
        // ServerName.
        serverList.add(new ItemVO("pool.ntp.org", "pool.ntp.org", true));
        serverList.add(new ItemVO("time.windows.com", "time.windows.com", false));
        serverList.add(new ItemVO("time.list.gov", "time.list.gov", false));
        serverList.add(new ItemVO("time-nw.nist.gov", "time-nw.nist.gov", false));
        serverList.add(new ItemVO("ntp1.inrim.it", "ntp1.inrim.it", false));
        serverList.add(new ItemVO("time.kriss.re.kr", "time.kriss.re.kr", false));
        serverList.add(new ItemVO("time.nuri.net", "time.nuri.net", false));
        serverList.add(new ItemVO("time.apple.com", "time.apple.com", false));

        // Names date and week match the device's DST Mode element. dstDialogView chooses the wheel
        // type by list position.
        dstModeList.add(new ItemVO("date", mcontext.getString(R.string.set_dst_date), true));
        dstModeList.add(new ItemVO("week", mcontext.getString(R.string.set_dst_week), false));

        // Names are hours. handlerItemData multiplies them by 3600 to get timeDifference in
        // seconds.
        dstHourList.add(new ItemVO("1", "1 " + mcontext.getString(R.string.hour), true));
        dstHourList.add(new ItemVO("2", "2 " + mcontext.getString(R.string.hour), false));

        // group up to three zone ids per raw offset, sorted by offset
        String[] ids = TimeZone.getAvailableIDs();
        // The TreeMap sorts by raw offset in milliseconds, so the list runs from the most western
        // zone to the most eastern.
        Map<Integer, String> timeMap = new TreeMap<>();
        for (int i = 0; i < ids.length; i++) {
            int offset = TimeZone.getTimeZone(ids[i]).getRawOffset();
            if (!timeMap.containsKey(offset)) {
                timeMap.put(offset, ids[i]);
                continue;
            }
            // Splitting on commas counts the ids stored so far, which caps each offset at three
            // ids.
            String _text = timeMap.get(offset);
            String[] _split = _text.split(",");
            if (_split.length < 3) {
                timeMap.put(offset, _text + "," + ids[i]);
            }
        }
        timeMap.forEach((integer, s) -> {
            // Integer division truncates toward zero, so 28800000 ms gives 8 and 19800000 ms gives
            // 5.
            int _offsetH = integer / 1000 / 3600;
            String _mHour;
            // Pads one-digit hours: 8 becomes 08:00, -5 becomes -05:00 and 10 becomes 10:00.
            if (Math.abs(_offsetH) > 9) {
                _mHour = _offsetH + ":00";
            } else {
                _mHour = _offsetH >= 0 ? "0" + _offsetH + ":00" : "-0" + Math.abs(_offsetH) + ":00";
            }
            // Only positive offsets get a plus sign, so offset 0 yields GMT00:00, with no sign.
            _mHour = _offsetH > 0 ? "+" + _mHour : _mHour;
            s = _mHour + s;
            _mHour = "GMT" + _mHour;
            // The name is the key, such as GMT+08:00, and the value is the offset followed by up
            // to three zone ids.
            timeZoneList.add(new ItemVO(_mHour, s, false));
        });
        // Starts the reply chain: the Time reply triggers the NTP request.
        DevicesManage.getInstance().cmd902(DID, "GET /System/Time", "");
    }

    @Override
    public void onClick(View v) {
        // Repeat taps are dropped, and so are all clicks when Utils.isSetAuth returns true for
        // this device.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        if (Utils.isSetAuth(getActivity(), FList.getInstance().getDeviceVOById(DID))) {
            return;
        }
        switch (v.getId()) {
            case R.id.right_operate:
                //保存当前设置
                submit();
                break;
            // Switching tab refetches that tab's document, so the fields show the device's current
            // values.
            case R.id.tv_page_device:
                operateType = VIEW_TIME_TYPE;
                tv_page_device.setSelected(true);
                tv_page_device.setTextColor(getResources().getColor(R.color.title_color));
                tv_page_group.setTextColor(getResources().getColor(R.color.white));
                tv_page_group.setSelected(false);
                ll_date_time.setVisibility(View.VISIBLE);
                ll_dst.setVisibility(View.GONE);
                DevicesManage.getInstance().cmd902(DID, "GET /System/Time", "");
                break;
            case R.id.tv_page_group:
                operateType = SYSTEM_TIME_TYPE;
                tv_page_device.setSelected(false);
                tv_page_device.setTextColor(getResources().getColor(R.color.white));
                tv_page_group.setTextColor(getResources().getColor(R.color.title_color));
                tv_page_group.setSelected(true);
                ll_date_time.setVisibility(View.GONE);
                ll_dst.setVisibility(View.VISIBLE);
                DevicesManage.getInstance().cmd902(DID, "GET /System/DST", "");
                break;
            case R.id.tv_time_mode:
                timeOperateType = VIEW_TIME_TYPE;
                // Opens the mode list. Its choice arrives in onItemClick case 0.
                itemListAdapter = new ItemListAdapter(mcontext, modeList);
                alertDialog = Utils.dialog(mcontext, false, itemListAdapter, this);
                break;
            case R.id.tv_time_device_time:
                // The wheel starts at dateTimeVO. OK turns the wheels back into systemTime.
                timeOperateType = 1;
                alertDialog = Utils.dialogDateTime(mcontext, dateTimeVO, this);
                break;
            case R.id.tv_time_timezone:
                // The zone is only editable when the last mode entry, NTP, is selected.
                ItemVO itemVO = modeList.get(modeList.size() - 1);
                if (itemVO.getSelected() != null && itemVO.getSelected()) {
                    timeOperateType = 2;
                    // Marks the entry whose name equals timeZoneKey. timeNtpHandler or an earlier
                    // zone pick sets that key.
                    timeZoneList.forEach(vo -> {
                        if (timeZoneKey.equals(vo.getName())) {
                            vo.setSelected(true);
                        } else {
                            vo.setSelected(false);
                        }
                    });
                    itemListAdapter = new ItemListAdapter(mcontext, timeZoneList);
                    alertDialog = Utils.dialog(mcontext, false, itemListAdapter, TimeSetFragment.this);
                }
                break;
            case R.id.tv_time_device_format:
                timeOperateType = 3;
                // The current value is marked selected in the list before the list opens.
                formatList.forEach(vo -> {
                    if (timeFormat.equals(vo.getName())) {
                        vo.setSelected(true);
                    } else {
                        vo.setSelected(false);
                    }
                });
                itemListAdapter = new ItemListAdapter(mcontext, formatList);
                alertDialog = Utils.dialog(mcontext, false, itemListAdapter, TimeSetFragment.this);
                break;
            case R.id.tv_time_ntp_interval:
                timeOperateType = 4;
                hourList.forEach(vo -> {
                    if (timeSyncInterval.equals(vo.getName())) {
                        vo.setSelected(true);
                    } else {
                        vo.setSelected(false);
                    }
                });
                itemListAdapter = new ItemListAdapter(mcontext, hourList);
                alertDialog = Utils.dialog(mcontext, false, itemListAdapter, TimeSetFragment.this);
                break;
            case R.id.tv_time_ntp_server:
                timeOperateType = 5;
                serverList.forEach(vo -> {
                    if (serverName.equals(vo.getName())) {
                        vo.setSelected(true);
                    } else {
                        vo.setSelected(false);
                    }
                });
                itemListAdapter = new ItemListAdapter(mcontext, serverList);
                alertDialog = Utils.dialog(mcontext, false, itemListAdapter, this);
                break;
            case R.id.iv_dst_enable:
                // Flips the toggle and stores the new state as the string true or false for the
                // DST Enable element, showing the DST details only when enabled.
                boolean isSelected = v.isSelected();
                v.setSelected(!isSelected);
                if (!isSelected) {
                    ll_dst_content.setVisibility(View.VISIBLE);
                } else {
                    ll_dst_content.setVisibility(View.GONE);
                }
                dstEnable = String.valueOf(!isSelected);
                break;
            case R.id.iv_time_ntp_sync_enable:
                boolean timeToggle = v.isSelected();
                v.setSelected(!timeToggle);
                // Stored as true or false for the NTP Enable element.
                enable = String.valueOf(!timeToggle);
                break;
            case R.id.tv_dst_mode:
                timeOperateType = 6;
                dstModeList.forEach(vo -> {
                    if (dstMode.equals(vo.getName())) {
                        vo.setSelected(true);
                    } else {
                        vo.setSelected(false);
                    }
                });
                itemListAdapter = new ItemListAdapter(mcontext, dstModeList);
                alertDialog = Utils.dialog(mcontext, false, itemListAdapter, this);
                break;
            case R.id.tv_dst_interval:
                timeOperateType = 7;
                dstHourList.forEach(vo -> {
                    // The value is stored in seconds and the list names are hours, so 3600 becomes
                    // 1.
                    if (String.valueOf(Integer.parseInt(timeDifference) / 3600).equals(vo.getName())) {
                        vo.setSelected(true);
                    } else {
                        vo.setSelected(false);
                    }
                });
                itemListAdapter = new ItemListAdapter(mcontext, dstHourList);
                alertDialog = Utils.dialog(mcontext, false, itemListAdapter, this);
                break;
            case R.id.tv_dst_start:
            case R.id.tv_dst_end:
                // The same handler serves both ends. The id decides whether start or stop fields
                // are edited.
                dstDialogView(v.getId() == R.id.tv_dst_start);
                break;
            case R.id.btn_ok:
                if (timeOperateType == 1) {
                    // The wheel values replace dateTimeVO. systemTime gets the compact form that
                    // submit sends.
                    dateTimeVO = getDateTime();
                    String viewTime = convertViewTime(VIEW_TIME_TYPE, dateTimeVO);
                    systemTime = convertViewTime(SYSTEM_TIME_TYPE, dateTimeVO);
                    tv_time_device_time.setText(viewTime);
                } else if (timeOperateType == 8) {
                    DateTimeVO dateTime = getDateTime();
                    String viewTime = convertViewTime(VIEW_TIME_TYPE, dateTime);
                    String _time = convertViewTime(SYSTEM_TIME_TYPE, dateTime);
                    // Both the picker object and the compact string are stored, because
                    // timeDstHandler rebuilds the objects from the strings.
                    if (isStartOperate) {
                        dateTimeStartVO = dateTime;
                        dateModeStart = _time;
                        tv_dst_start.setText(viewTime);
                    } else {
                        dateTimeStopVO = dateTime;
                        dateModeStop = _time;
                        tv_dst_end.setText(viewTime);
                    }
                } else if (timeOperateType == 9) {
                    DateWeekVO dateWeek = getDateWeek();
                    String _cast = convertWeekObject(dateWeek);
                    // This turns the wheel index back into the device numbering and undoes
                    // convertWeekFormat: wheel 4 becomes 0 and wheels 0..3 become 1..4. _cast is
                    // built first because convertWeekObject indexes matter_of_weeks with the wheel
                    // value. The device value goes into the sent string, and the stored object
                    // keeps the wheel value for the picker.
                    int _wheelNumber = dateWeek.getNumber();
                    dateWeek.setNumber(dateWeek.getNumber() == 4 ? 0 : (dateWeek.getNumber() + 1));
                    String _deviceWeek = dateWeek.toString();
                    dateWeek.setNumber(_wheelNumber);
                    if (isStartOperate) {
                        weekTimeStartVO = dateWeek;
                        weekModeStartKey = _cast;
                        weekModeStart = _deviceWeek;
                        tv_dst_start.setText(_cast);
                    } else {
                        weekTimeStopVO = dateWeek;
                        weekModeStopKey = _cast;
                        weekModeStop = _deviceWeek;
                        tv_dst_end.setText(_cast);
                    }
                }
                // The dialog closes after every OK, whichever picker was open.
                alertDialog.dismiss();
                break;
            case R.id.btn_cancel:
                alertDialog.dismiss();
                break;
        }
    }

    /**
     * Picks the wheel dialog from the DST mode that is selected: entry 0 (date) opens a date-time
     * wheel with code 8, and entry 1 (week) opens a week wheel with code 9.
     */
    private void dstDialogView(boolean isStartTime) {
        isStartOperate = isStartTime;
        for (int i = 0; i < dstModeList.size(); i++) {
            if (dstModeList.get(i).getSelected()) {
                if (i == 0) {
                    timeOperateType = 8;
                    if (isStartTime) {
                        alertDialog = Utils.dialogDateTime(mcontext, dateTimeStartVO, this);
                    } else {
                        alertDialog = Utils.dialogDateTime(mcontext, dateTimeStopVO, this);
                    }
                } else if (i == 1) {
                    timeOperateType = 9;
                    if (isStartTime) {
                        alertDialog = Utils.dialogDateWeek(mcontext, weekTimeStartVO, this);
                    } else {
                        alertDialog = Utils.dialogDateWeek(mcontext, weekTimeStopVO, this);
                    }
                }
            }
        }
    }

    /**
     * Reads the six week wheels. Month is stored 1-based and the other fields keep their raw wheel
     * index. Returns null when no dialog is open.
     */
    private DateWeekVO getDateWeek() {
        if (alertDialog == null) {
            return null;
        } else {
            WheelView date_month = alertDialog.findViewById(R.id.date_month);
            WheelView date_number = alertDialog.findViewById(R.id.date_number);
            WheelView date_week = alertDialog.findViewById(R.id.date_week);
            WheelView date_hour = alertDialog.findViewById(R.id.date_hour);
            WheelView date_minute = alertDialog.findViewById(R.id.date_minute);
            WheelView date_second = alertDialog.findViewById(R.id.date_second);
            return new DateWeekVO(date_month.getCurrentItem() + 1, date_number.getCurrentItem(), date_week.getCurrentItem(), date_hour.getCurrentItem(), date_minute.getCurrentItem(), date_second.getCurrentItem());
        }
    }

    private void setDateWeek(DateWeekVO vo) {
        if (alertDialog == null) {
            return;
        } else {
            WheelView date_month = alertDialog.findViewById(R.id.date_month);
            WheelView date_number = alertDialog.findViewById(R.id.date_number);
            WheelView date_week = alertDialog.findViewById(R.id.date_week);
            WheelView date_hour = alertDialog.findViewById(R.id.date_hour);
            WheelView date_minute = alertDialog.findViewById(R.id.date_minute);
            WheelView date_second = alertDialog.findViewById(R.id.date_second);
            date_month.setCurrentItem(vo.getMonth() - 1);
            date_number.setCurrentItem(vo.getNumber());
            date_week.setCurrentItem(vo.getWeek());
            date_hour.setCurrentItem(vo.getHour());
            date_minute.setCurrentItem(vo.getMinute());
            date_second.setCurrentItem(vo.getSecond());
        }
    }

    /**
     * Maps wheel indexes to values: year index plus 2000, month and day plus 1, hour and minute as
     * they are. Seconds come from the current clock, because the dialog has no seconds wheel.
     */
    private DateTimeVO getDateTime() {
        if (alertDialog == null) {
            return null;
        } else {
            WheelView date_year = alertDialog.findViewById(R.id.date_year);
            WheelView date_month = alertDialog.findViewById(R.id.date_month);
            WheelView date_day = alertDialog.findViewById(R.id.date_day);
            WheelView date_hour = alertDialog.findViewById(R.id.date_hour);
            WheelView date_minute = alertDialog.findViewById(R.id.date_minute);
            Calendar instance = Calendar.getInstance();
            return new DateTimeVO(date_year.getCurrentItem() + 2000, date_month.getCurrentItem() + 1, date_day.getCurrentItem() + 1, date_hour.getCurrentItem(), date_minute.getCurrentItem(), instance.get(Calendar.SECOND));
        }
    }

    private void setDateTime(DateTimeVO vo) {
        if (alertDialog == null) {
            return;
        } else {
            WheelView date_year = alertDialog.findViewById(R.id.date_year);
            WheelView date_month = alertDialog.findViewById(R.id.date_month);
            WheelView date_day = alertDialog.findViewById(R.id.date_day);
            WheelView date_hour = alertDialog.findViewById(R.id.date_hour);
            WheelView date_minute = alertDialog.findViewById(R.id.date_minute);
            Calendar tempCalendar = Calendar.getInstance();
            tempCalendar.set(Calendar.YEAR, vo.getYear());
            tempCalendar.set(Calendar.MONTH, vo.getMonth() + 1);
            tempCalendar.set(Calendar.DATE, 0);
            tempCalendar.add(Calendar.DAY_OF_MONTH, -1);
            int maxDate = tempCalendar.get(Calendar.DAY_OF_MONTH);
            date_day.setViewAdapter(new DateNumericAdapter(mcontext, 1, maxDate));
            date_year.setCurrentItem(vo.getYear() - 2000);
            date_month.setCurrentItem(vo.getMonth() - 1);
            date_day.setCurrentItem(vo.getDay() - 1);
            date_hour.setCurrentItem(vo.getHour());
            date_minute.setCurrentItem(vo.getMinute());
        }
    }

    /**
     * VIEW_TIME_TYPE gives the form yyyy-MM-dd HH:mm:ss, and any other type gives the compact form
     * yyyyMMddTHHmmss that handlerViewTime reads. In both forms the seconds come from the current
     * clock, not from vo.
     */
    private String convertViewTime(int viewType, DateTimeVO vo) {
        String flag = (viewType != VIEW_TIME_TYPE) ? "" : ":";
        String split = (viewType != VIEW_TIME_TYPE) ? "T" : " ";
        String unit = (viewType != VIEW_TIME_TYPE) ? "" : "-";
        StringBuffer sb = new StringBuffer();
        sb.append(vo.getYear()).append(unit).append(formatDate(vo.getMonth())).append(unit).
                append(formatDate(vo.getDay())).append(split).append(formatDate(vo.getHour())).append(flag).
                append(formatDate(vo.getMinute())).append(flag).append(formatDate(Calendar.getInstance().get(Calendar.SECOND)));
        return sb.toString();
    }

    private String formatDate(int date) {
        // Pads to two digits: 7 becomes 07 and 12 stays 12.
        return date > 9 ? String.valueOf(date) : "0" + date;
    }

    /**
     * Marks the item at position as the only selected one, refreshes the open adapter and shows
     * the item's value, or its name when the optional flag is true. The TextView's id then decides
     * which setting field takes the name.
     */
    private void handlerItemData(List<ItemVO> itemVOList, int position, TextView tv_view, boolean... isSubName) {
        for (ItemVO vo : itemVOList) {
            vo.setSelected(false);
        }
        ItemVO mItemVO = itemVOList.get(position);
        mItemVO.setSelected(true);
        itemListAdapter.updateListData(itemVOList);
        tv_view.setText(isSubName != null && isSubName.length > 0 && isSubName[0] ? mItemVO.getName() : mItemVO.getValue());
        // The mode TextView has no case here, so the chosen mode lives only in the modeList flags.
        switch (tv_view.getId()) {
            case R.id.tv_dst_interval:
                // For example, the name 2 stores 7200.
                timeDifference = String.valueOf(Integer.parseInt(mItemVO.getName()) * 3600);
                break;
            case R.id.tv_time_timezone:
                // Examples: GMT+08:00 becomes CST-08:00:00, GMT-05:00 becomes CST+05:00:00 and
                // GMT00:00 becomes CST+00:00:00. timeNtpHandler reverses this.
                timeZoneKey = mItemVO.getName();
                // the device writes zones east of GMT with '-' and zones west of GMT with '+'
                timeZone = (timeZoneKey.contains("+") ? timeZoneKey.replace("+", "-") : timeZoneKey.contains("-") ? timeZoneKey.replace("-", "+") : timeZoneKey.replace("GMT", "GMT+")).replaceAll("GMT", "CST").concat(":00");
                break;
            case R.id.tv_dst_mode:
                dstMode = mItemVO.getName();
                break;
            case R.id.tv_time_device_format:
                timeFormat = mItemVO.getName();
                break;
            case R.id.tv_time_ntp_interval:
                timeSyncInterval = mItemVO.getName();
                break;
            case R.id.tv_time_ntp_server:
                serverName = mItemVO.getName();
                break;
        }
    }

    /**
     * Handles a tap in the list dialog, dispatching on timeOperateType. Codes 1, 8 and 9 use wheel
     * dialogs, which are handled by OK in onClick instead.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (timeOperateType) {
            case 0:
                // Manual mode cannot be chosen: a toast explains why, and the dialog stays open
                // with the selection unchanged.
                if (position == 1) {
                    Toast.makeShort(mcontext, mcontext.getString(R.string.set_time_manual_explain));
                    return;
                }
                handlerItemData(modeList, position, tv_time_mode);
                // Phone sync shows the device-time panel, and NTP shows the NTP panel.
                if (position == 0) {
                    ll_time_content.setVisibility(View.VISIBLE);
                    ll_ntp_content.setVisibility(View.GONE);
                } else if (position == 2) {
                    ll_time_content.setVisibility(View.GONE);
                    ll_ntp_content.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                // Passes true so the label shows the short key, GMT+08:00, instead of the long
                // value with zone ids.
                handlerItemData(timeZoneList, position, tv_time_timezone, true);
                break;
            case 3:
                handlerItemData(formatList, position, tv_time_device_format);
                break;
            case 4:
                handlerItemData(hourList, position, tv_time_ntp_interval);
                break;
            case 5:
                handlerItemData(serverList, position, tv_time_ntp_server);
                break;
            case 6:
                handlerItemData(dstModeList, position, tv_dst_mode);
                // Relabels the start and stop times in the newly chosen mode.
                timeDstHandler();
                break;
            case 7:
                handlerItemData(dstHourList, position, tv_dst_interval);
                break;
        }
        alertDialog.dismiss();
    }

    public void regFilter()//注册广播
    {
        // onDestroy reads this flag to know that unregistering is needed.
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        // The GET_SET_CONFIG_BY_HTTP action carries the XML replies that fill this screen.
        filter.addAction("com.welteren.gcd10000.RET_GET_DEVICETIME");
        filter.addAction("com.welteren.gcd10000.RET_SET_DEVICETIME");
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        // Broadcasts from other apps are kept out: from Android 13 by the not-exported flag, and
        // before it, where that flag is ignored, by a signature permission that only this app holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiverCallback, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiverCallback, filter,
                    getActivity().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Handles every registered action on the main thread. Its first step dismisses the loading
     * dialog if it is still showing.
     */
    BroadcastReceiver receiverCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            String action = intent.getAction();
            if ("com.welteren.gcd10000.RET_GET_DEVICETIME".equals(action)) {
                String result = intent.getStringExtra("result");
                if ("ok".equals(result)) {

                }
            } else if ("com.welteren.gcd10000.RET_SET_DEVICETIME".equals(action)) {
                // On ok it confirms and closes the activity; on any other result it only shows a
                // failure toast.
                String result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    Toast.makeShort(getActivity(), getString(R.string.time_set_success));
                    getActivity().finish();
                } else {
                    Toast.makeShort(getActivity(), getString(R.string.time_set_fail));
                }
                Log.e(TAG, "timer");
            } else if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(action)) {
                String result = intent.getStringExtra("result");
                String http = intent.getStringExtra("http");
                // A result other than ok is logged, and the reply is ignored.
                if (!result.equals("ok")) {
                    Log.e(TAG, "get privacy set failed,http=" + http);
                    return;
                }
                Log.e(TAG, "http=" + http);
                String value = "";
                int kind = 0;
                // Tags are tested in the order Time, ResponseStatus, NTP, DST. The text from the
                // first matching tag to the end is kept, so any preceding headers are dropped.
                if (http.contains("<Time ") || http.contains("<Time>")) {
                    value = http.substring(http.indexOf("<Time"), http.length());
                    kind = 1;
                } else if (http.contains("<ResponseStatus ") || http.contains("<ResponseStatus>")) {
                    value = http.substring(http.indexOf("<ResponseStatus"), http.length());
                    kind = 2;
                } else if (http.contains("<NTP ") || http.contains("<NTP>")) {
                    value = http.substring(http.indexOf("<NTP"), http.length());
                    kind = 3;
                } else if (http.contains("<DST ") || http.contains("<DST>")) {
                    value = http.substring(http.indexOf("<DST"), http.length());
                    kind = 4;
                }
                // Replies without one of these roots are ignored, and so is a reply that
                // Utils.getNodeList cannot turn into a node list.
                if (kind == 0) return;
                NodeList list = Utils.getNodeList(value);
                if (list == null) {
                    return;
                }
                // Kind 1 is the Time document. Its values are stored first, then NTP is requested,
                // because timeNtpHandler needs timeFormat and systemTime from this reply.
                if (kind == SYSTEM_TIME_TYPE) {
                    for (int i = 0; i < list.getLength(); i++) {
                        Node node = list.item(i);
                        if ("SystemTime".equals(node.getNodeName())) {
                            systemTime = node.getTextContent();
                        } else if ("TimeFormat".equals(node.getNodeName())) {
                            timeFormat = node.getTextContent();
                        } else if ("DateTimeFormat".equals(node.getNodeName())) {
                            dateTimeFormat = node.getTextContent();
                        }
                    }
                    DevicesManage.getInstance().cmd902(DID, "GET /System/NTP", "");
                    Log.i(TAG, "time systemTime=" + systemTime + ",timeFormat=" + timeFormat);
                } else if (kind == 2) {
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    // The default of -1 counts as failure when the reply has no statusCode node.
                    // Only 0 saves and closes the screen.
                    String statusCode = "-1";
                    for (int i = 0; i < list.getLength(); i++) {
                        Node node = list.item(i);
                        if (node.getNodeName().equals("statusCode")) {
                            statusCode = node.getFirstChild().getNodeValue();
                        }
                    }
                    if ("0".equals(statusCode)) {
                        Toast.makeShort(mcontext, getString(R.string.save_success));
                        mcontext.finish();
                    } else {
                        Toast.makeShort(mcontext, getString(R.string.setting_save_failed));
                    }
                } else if (kind == 3) {
                    // The defaults to false before the loop keep the toggle off when the reply has
                    // no Enable node.
                    enable = "false";
                    for (int i = 0; i < list.getLength(); i++) {
                        Node node = list.item(i);
                        if ("Enable".equals(node.getNodeName())) {
                            enable = node.getTextContent();
                        } else if ("ServerName".equals(node.getNodeName())) {
                            serverName = node.getTextContent();
                        } else if ("TimeZone".equals(node.getNodeName())) {
                            timeZone = node.getTextContent();
                        } else if ("TimeSyncInterval".equals(node.getNodeName())) {
                            timeSyncInterval = node.getTextContent();
                        }
                    }
                    // The NTP reply is the last step of the chain, so the time tab is filled only
                    // now.
                    timeNtpHandler();
                } else if (kind == 4) {
                    dstEnable = "false";
                    for (int i = 0; i < list.getLength(); i++) {
                        Node node = list.item(i);
                        if ("Enable".equals(node.getNodeName())) {
                            dstEnable = node.getTextContent();
                        } else if ("Mode".equals(node.getNodeName())) {
                            dstMode = node.getTextContent();
                        } else if ("TimeDifference".equals(node.getNodeName())) {
                            timeDifference = node.getTextContent();
                        } else if ("DateModeStart".equals(node.getNodeName())) {
                            dateModeStart = node.getTextContent();
                        } else if ("DateModeStop".equals(node.getNodeName())) {
                            dateModeStop = node.getTextContent();
                        } else if ("WeekModeStart".equals(node.getNodeName())) {
                            weekModeStart = node.getTextContent();
                        } else if ("WeekModeStop".equals(node.getNodeName())) {
                            weekModeStop = node.getTextContent();
                        }
                    }
                    // Needs Mode, WeekModeStart and WeekModeStop in the reply, because
                    // timeDstHandler dereferences them.
                    timeDstHandler();
                }
            }
        }
    };

    /**
     * Fills the DST tab from the string fields. It rebuilds the start and stop picker objects from
     * the stored strings in both modes, so switching mode keeps each mode's values, then shows the
     * set that matches dstMode.
     */
    private void timeDstHandler() {
        iv_dst_enable.setSelected(Boolean.parseBoolean(dstEnable));
        if (Boolean.parseBoolean(dstEnable)) {
            ll_dst_content.setVisibility(View.VISIBLE);
        } else {
            ll_dst_content.setVisibility(View.GONE);
        }
        dstModeList.forEach(vo -> {
            if (dstMode.equals(vo.getName())) {
                vo.setSelected(true);
                tv_dst_mode.setText(vo.getValue());
            } else {
                vo.setSelected(false);
            }
        });
        if (timeDifference != null && timeDifference.length() > 0) {
            // Seconds are shown as whole hours, so 3600 shows as 1 plus the hour label.
            tv_dst_interval.setText(Integer.parseInt(timeDifference) / 3600 + mcontext.getString(R.string.hour));
        }
        // Week rules are dash-separated, with at least six numeric parts.
        String[] startTime = weekModeStart.split("-");
        String[] stopTime = weekModeStop.split("-");
        weekTimeStartVO = convertWeekFormat(startTime);
        weekTimeStopVO = convertWeekFormat(stopTime);
        weekModeStartKey = convertWeekObject(weekTimeStartVO);
        weekModeStopKey = convertWeekObject(weekTimeStopVO);
        dateTimeStartVO = handlerViewTime(dateModeStart);
        dateTimeStopVO = handlerViewTime(dateModeStop);
        // Any mode other than week shows the date-mode times.
        if ("week".equals(dstMode)) {
            tv_dst_start.setText(weekModeStartKey);
            tv_dst_end.setText(weekModeStopKey);
        } else {
            tv_dst_start.setText(convertTimeObject(dateTimeStartVO));
            tv_dst_end.setText(convertTimeObject(dateTimeStopVO));
        }
    }

    /**
     * Builds readable text by indexing the months, matter_of_weeks and weeks arrays. Month is
     * 1-based, and number and week are wheel indexes, followed by the hour, minute and second with
     * unit labels.
     */
    private String convertWeekObject(DateWeekVO weekVO) {
        String[] month = getResources().getStringArray(R.array.months);
        String[] week = getResources().getStringArray(R.array.weeks);
        String[] newWeek = getResources().getStringArray(R.array.matter_of_weeks);
        String weekModel = month[weekVO.getMonth() - 1] + " " + newWeek[weekVO.getNumber()] + " " + week[weekVO.getWeek()] + " " + weekVO.getHour() + mcontext.getString(R.string.set_dst_hour) + " " + weekVO.getMinute() + mcontext.getString(R.string.set_dst_min) + " " + weekVO.getSecond() + mcontext.getString(R.string.set_dst_sec);
        return weekModel;
    }

    /**
     * Parses month-number-week-hour-minute-second from the device. Only the number is remapped:
     * device 0 becomes wheel 4, and device n becomes n minus 1, so 2 becomes 1.
     */
    private DateWeekVO convertWeekFormat(String[] startTime) {
        int month = Integer.parseInt(startTime[0]);
        int number = Integer.parseInt(startTime[1]) == 0 ? 4 : Integer.parseInt(startTime[1]) - 1;
        int week = Integer.parseInt(startTime[2]);
        int hour = Integer.parseInt(startTime[3]);
        int minute = Integer.parseInt(startTime[4]);
        int second = Integer.parseInt(startTime[5]);
        return new DateWeekVO(month, number, week, hour, minute, second);
    }

    /**
     * Fills the time tab from the NTP fields and the earlier Time fields, turning the device zone
     * back into a GMT key.
     */
    private void timeNtpHandler() {
        iv_time_ntp_sync_enable.setSelected(Boolean.parseBoolean(enable));
        tv_time_ntp_server.setText(serverName);
        // Strips the hour suffix, so 24hour becomes 24. submit appends it again.
        timeFormat = timeFormat.replace("hour", "");
        tv_time_device_format.setText(timeFormat + " " + getString(R.string.hour));
        tv_time_ntp_interval.setText(timeSyncInterval != null ? timeSyncInterval + " " + mcontext.getString(R.string.hour) : "1 " + mcontext.getString(R.string.hour));
        // The first three letters name the base zone, and its raw offset is replaced below.
        cstTimeZone = TimeZone.getTimeZone(timeZone.substring(0, 3));
        // The sign is inverted again: CST-08:00:00 yields +28800000 ms, which is GMT+08:00, and
        // CST+05:00:00 yields -18000000 ms, which is GMT-05:00. Characters 4 and 5 must be the
        // two-digit hour.
        if (timeZone.contains("-")) {
            cstTimeZone.setRawOffset(Integer.parseInt(timeZone.substring(4, 6)) * 3600 * 1000);
        } else {
            cstTimeZone.setRawOffset(Integer.parseInt("-" + timeZone.substring(4, 6)) * 3600 * 1000);
        }
        int _offsetH = cstTimeZone.getRawOffset() / 1000 / 3600;
        String _mHour;
        if (Math.abs(_offsetH) > 9) {
            _mHour = _offsetH + ":00";
        } else {
            _mHour = _offsetH >= 0 ? "0" + _offsetH + ":00" : "-0" + Math.abs(_offsetH) + ":00";
        }
        _mHour = _offsetH > 0 ? "+" + _mHour : _mHour;
        timeZoneKey = "GMT" + _mHour;
        tv_time_timezone.setText(timeZoneKey);

        // systemTime comes from the Time reply or from the device-time picker.
        dateTimeVO = handlerViewTime(systemTime);
        tv_time_device_time.setText(convertTimeObject(dateTimeVO));
    }

    /**
     * Unlike convertViewTime, this uses vo's own seconds.
     */
    private String convertTimeObject(DateTimeVO vo) {
        StringBuffer sb = new StringBuffer();
        sb.append(vo.getYear()).append("-").append(formatDate(vo.getMonth())).append("-").
                append(formatDate(vo.getDay())).append(" ").append(formatDate(vo.getHour())).append(":").
                append(formatDate(vo.getMinute())).append(":").append(formatDate(vo.getSecond()));
        return sb.toString();
    }

    /**
     * Reads the compact form by position: year 0-3, month 4-5, day 6-7, a separator at 8 that is
     * skipped, hour 9-10, minute 11-12, second 13-14.
     */
    private DateTimeVO handlerViewTime(String time) {
        DateTimeVO vo = new DateTimeVO();
        try {
            vo.setYear(Integer.parseInt(time.substring(0, 4)));
            vo.setMonth(Integer.parseInt(time.substring(4, 6)));
            vo.setDay(Integer.parseInt(time.substring(6, 8)));
            vo.setHour(Integer.parseInt(time.substring(9, 11)));
            vo.setMinute(Integer.parseInt(time.substring(11, 13)));
            vo.setSecond(Integer.parseInt(time.substring(13, 15)));
        } catch (Exception e) {
            // A short or non-numeric string is only logged. The object comes back with the fields
            // parsed before the failure.
            Log.e(TAG, e.getMessage(), e);
        }
        return vo;
    }

    /**
     * Sets progressShow so that the next broadcast dismisses this dialog.
     */
    private void initDataLoading() {
        progressShow = true;
        pd = Utils.loading(getActivity(), getString(R.string.loading));
    }

    private Map<Integer, Integer> convertTimeZone() {
        Map<Integer, Integer> timeMap = new HashMap<>();
        for (int i = -11; i <= 12; i++) {
            timeMap.put(i * 3600, i);
        }
        return timeMap;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only once and only if regFilter ran.
        if (isRegFilter) {
            isRegFilter = false;
            getActivity().unregisterReceiver(receiverCallback);
        }
    }

    /**
     * Shows the loading dialog, then sends one PUT: DST on the DST tab, otherwise Time for phone
     * sync or NTP for NTP mode. Values go into the XML as they are, and a null field is written as
     * the text null.
     */
    private void submit() {
        initDataLoading();
        if (operateType == SYSTEM_TIME_TYPE) {
            StringBuffer sb = new StringBuffer();
            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").
                    append("<DST Version=\"1.0\">").
                    append("<Enable>").append(dstEnable).append("</Enable>").
                    append("<Mode>").append(dstMode).append("</Mode>").
                    append("<TimeDifference>").append(timeDifference).append("</TimeDifference>").
                    append("<DateModeStart>").append(dateModeStart).append("</DateModeStart>").
                    append("<DateModeStop>").append(dateModeStop).append("</DateModeStop>").
                    append("<WeekModeStart>").append(weekModeStart).append("</WeekModeStart>").
                    append("<WeekModeStop>").append(weekModeStop).append("</WeekModeStop>").append("</DST>");
            // The request text is the method line, a blank line, a space and the XML body, the
            // same shape as the other PUTs.
            DevicesManage.getInstance().cmd902(DID, "PUT /System/DST \r\n\r\n " + sb.toString(), "");
        } else {
            // Acts only on the selected mode entry. Index 1, manual, cannot be selected, because
            // onItemClick rejects it.
            for (int i = 0; i < modeList.size(); i++) {
                ItemVO vo = modeList.get(i);
                if (vo.getSelected() != null && vo.getSelected()) {
                    if (i == 0) {
                        StringBuffer sb = new StringBuffer();
                        // The hour suffix stripped in timeNtpHandler is put back here, so 24 is
                        // sent as 24hour.
                        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").
                                append("<Time>").
                                append("<DateTimeFormat>").append(dateTimeFormat).append("</DateTimeFormat>").
                                append("<TimeFormat>").append(timeFormat + "hour").append("</TimeFormat>").
                                append("<SystemTime>").append(systemTime).append("</SystemTime>").append("</Time>");
                        DevicesManage.getInstance().cmd902(DID, "PUT /System/Time \r\n\r\n " + sb.toString(), "");
                    } else if (i == 2) {
                        // timeZone is sent in the device's CST form, built by handlerItemData or
                        // taken from the last NTP reply.
                        StringBuffer sb = new StringBuffer();
                        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").
                                append("<NTP>").
                                append("<Enable>").append(enable).append("</Enable>").
                                append("<ServerName>").append(serverName).append("</ServerName>").
                                append("<TimeZone>").append(timeZone).append("</TimeZone>").
                                append("<TimeSyncInterval>").append(timeSyncInterval).append("</TimeSyncInterval>").
                                append("</NTP>");
                        DevicesManage.getInstance().cmd902(DID, "PUT /System/NTP \r\n\r\n " + sb.toString(), "");
                    }
                }
            }
        }
    }

}
