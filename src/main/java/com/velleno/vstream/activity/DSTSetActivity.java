/*
 * Edits a device's daylight-saving rule. On open, the activity registers for result broadcasts,
 * shows a loading dialog and starts a one-second timer whose first tick asks DevicesManage for the
 * current rule of the device named by DID. The RET_GET_DST reply fills the spinners and time
 * fields. Submit reads them back, turns positions into a month number, week and weekday words and
 * hour, minute and second strings, and sends them with setDST. A RET_SET_DST reply of "ok" shows a
 * toast and closes the page; pd and progressShow are shared by the click handler, the receiver and
 * the timer.
 */
package com.velleno.vstream.activity;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.ListviewAdapter;
import com.velleno.vstream.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class DSTSetActivity extends BaseActivity implements View.OnClickListener {
    private Context mcontext;
    private ImageView iv_dst_enable;
    private TextView tv_dst_line;
    private LinearLayout ll_all_enable;
    private Spinner sp_time_diff;
    private Button btn_dst_submit;
    private Spinner sp_start_month;
    private Spinner sp_start_week;
    private Spinner sp_start_week_day;
    private EditText et_start_time;
    private Spinner sp_end_month;
    private Spinner sp_end_week;
    private Spinner sp_end_week_day;
    private EditText et_end_time;

    /**
     * Taken from the "DID" intent extra and passed unchanged to both getDST and setDST; it stays
     * null when the extra is missing.
     */
    private String DID;
    /**
     * Set by regFilter so onDestroy unregisters only a receiver that was actually registered.
     */
    private boolean isRegFilterTransport = false;
    private ProgressDialog pd;
    /**
     * True while pd is showing; whichever of the receiver or the timeout sees it first clears it,
     * so each shown dialog is dismissed once.
     */
    private boolean progressShow = false;
    /**
     * Hour and minute carried into and out of the time picker.
     */
    int cur_hour = 0;
    int cur_minute = 0;
    /**
     * View id of the time field that opened the picker, so updateTime knows which field to write;
     * 0 means no field has been picked yet.
     */
    int cur_idKey = 0;
    /**
     * Created by timeOutLoadOperate and cancelled on a RET_GET_DST reply, on timeout, or in
     * onDestroy.
     */
    private Timer timerClose;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_dst);
        mcontext = this;
        Intent intent = getIntent();
        if (intent != null) {
            DID = intent.getStringExtra("DID");
        }

        initTitleView();
        initView();
        setUpView();
    }

    protected void initView() {
        hideRightOperate();
        tv_page_title.setText(getString(R.string.set_dst));

        iv_dst_enable = (ImageView) findViewById(R.id.iv_dst_enable);
        tv_dst_line = (TextView) findViewById(R.id.tv_dst_line);
        ll_all_enable = (LinearLayout) findViewById(R.id.ll_all_enable);
        sp_time_diff = (Spinner) findViewById(R.id.sp_time_diff);
        btn_dst_submit = (Button) findViewById(R.id.btn_dst_submit);
        sp_start_month = (Spinner) findViewById(R.id.sp_start_month);
        sp_start_week = (Spinner) findViewById(R.id.sp_start_week);
        sp_start_week_day = (Spinner) findViewById(R.id.sp_start_week_day);
        et_start_time = (EditText) findViewById(R.id.et_start_time);
        sp_end_month = (Spinner) findViewById(R.id.sp_end_month);
        sp_end_week = (Spinner) findViewById(R.id.sp_end_week);
        sp_end_week_day = (Spinner) findViewById(R.id.sp_end_week_day);
        et_end_time = (EditText) findViewById(R.id.et_end_time);

        et_start_time.setOnClickListener(this);
        et_end_time.setOnClickListener(this);
        iv_dst_enable.setOnClickListener(this);
        btn_dst_submit.setOnClickListener(this);

        // The switch starts selected, so the DST fields are visible and the first tap hides them.
        iv_dst_enable.setSelected(true);
    }

    protected void setUpView() {
        // The receiver is registered and the spinners get adapters before the timer sends the
        // request, so the reply is not missed and can set selections.
        regFilter();
        initData();
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        timeOutLoadOperate();
    }

    private void initData() {
        ArrayList<String> timeDiff = new ArrayList<>();
        timeDiff.add(getString(R.string.dst_one_hour));
        timeDiff.add(getString(R.string.dst_two_hour));
        // Position 0 of this list stands for 60 minutes and position 1 for 120, in both doSubmit
        // and the receiver.
        ListviewAdapter timeDiffAdapter = new ListviewAdapter(this, timeDiff);
        sp_time_diff.setAdapter(timeDiffAdapter);

        // Month spinner position p stands for month p + 1 on the device, so the array is expected
        // in calendar order.
        String[] temp_months = getResources().getStringArray(R.array.months);
        ArrayList<String> months = new ArrayList<>(Arrays.asList(temp_months));
        ListviewAdapter monthAdapter = new ListviewAdapter(this, months);
        sp_start_month.setAdapter(monthAdapter);
        // One adapter instance backs both the start and end month spinners; the same holds for
        // weeks and weekdays below.
        sp_end_month.setAdapter(monthAdapter);

        String[] temp_week = getResources().getStringArray(R.array.matter_of_weeks);
        ArrayList<String> weeks = new ArrayList<>(Arrays.asList(temp_week));
        ListviewAdapter weekAdapter = new ListviewAdapter(this, weeks);
        sp_start_week.setAdapter(weekAdapter);
        sp_end_week.setAdapter(weekAdapter);

        // A position in this list is what convertWeekDays turns into a day name, 0 being sunday
        // through 6 being saturday.
        String[] temp_weekDay = getResources().getStringArray(R.array.weeks);
        ArrayList<String> weeksDay = new ArrayList<>(Arrays.asList(temp_weekDay));
        ListviewAdapter weekDayAdapter = new ListviewAdapter(this, weeksDay);
        sp_start_week_day.setAdapter(weekDayAdapter);
        sp_end_week_day.setAdapter(weekDayAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_dst_enable:
                // The selected state of the switch mirrors the visibility of the divider and field
                // group: selected means shown.
                boolean isSelected = iv_dst_enable.isSelected();
                if (isSelected) {
                    iv_dst_enable.setSelected(!isSelected);
                    tv_dst_line.setVisibility(View.GONE);
                    ll_all_enable.setVisibility(View.GONE);
                } else {
                    tv_dst_line.setVisibility(View.VISIBLE);
                    ll_all_enable.setVisibility(View.VISIBLE);
                    iv_dst_enable.setSelected(!isSelected);
                }
                break;
            case R.id.et_start_time:
            case R.id.et_end_time:
                // The field's own text seeds the picker, so it must begin with two colon-separated
                // integers; "02:30:00" opens the picker at 2:30.
                cur_idKey = v.getId();
                String time = ((EditText) v).getText().toString();
                cur_hour = Integer.parseInt(time.split(":")[0]);
                cur_minute = Integer.parseInt(time.split(":")[1]);

                // The final true makes the picker use 24-hour format, matching the HH:mm:00 text
                // that updateTime writes back.
                new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        cur_hour = hourOfDay;
                        cur_minute = minute;
                        updateTime();
                    }
                }, cur_hour, cur_minute, true).show();
                break;
            case R.id.btn_dst_submit:
                // The dialog is shown before the request goes out; it is dismissed by the receiver
                // when the RET_SET_DST reply arrives.
                progressShow = true;
                pd = Utils.loading(mcontext, getString(R.string.loading));
                doSubmit();
                break;
        }
    }

    /**
     * Writes the chosen time as zero-padded HH:mm with seconds fixed at 00, for example hour 7 and
     * minute 5 become "07:05:00".
     */
    private void updateTime() {
        if (cur_idKey == 0) {
            return;
        }
        EditText editText = findViewById(cur_idKey);
        editText.setText(new StringBuilder().append(cur_hour < 10 ? ("0" + cur_hour) : cur_hour).append(":").append(cur_minute < 10 ? ("0" + cur_minute) : cur_minute).append(":00"));
    }

    private void doSubmit() {
        // Spinner position 0 becomes a 60-minute shift and position 1 becomes 120; the spinner
        // holds only these two items.
        int time_diff = sp_time_diff.getSelectedItemPosition();
        if (time_diff == 0) {
            time_diff = 60;
        } else if (time_diff == 1) {
            time_diff = 120;
        }

        // Adds one to turn the zero-based position into a month number, so the third item is sent
        // as "3".
        int startMonth = sp_start_month.getSelectedItemPosition() + 1;
        String startWeek = convertWeeks(sp_start_week.getSelectedItemPosition());
        String startWeekDay = convertWeekDays(sp_start_week_day.getSelectedItemPosition());
        // "07:05:00" becomes {"7", "5", "0"}, each part without leading zeros.
        String[] startTime = convertTime(et_start_time.getText().toString());

        int endMonth = sp_end_month.getSelectedItemPosition() + 1;
        String endWeek = convertWeeks(sp_end_week.getSelectedItemPosition());
        String endWeekDay = convertWeekDays(sp_end_week_day.getSelectedItemPosition());
        String[] endTime = convertTime(et_end_time.getText().toString());

        // Arguments go in this order: device id, then start month, week, weekday, hour, minute and
        // second, then the same seven values for the end, and last the shift in minutes, all as
        // strings.
        DevicesManage.getInstance().setDST(DID, String.valueOf(startMonth), startWeek, startWeekDay,
                startTime[0], startTime[1], startTime[2],
                String.valueOf(endMonth), endWeek, endWeekDay,
                endTime[0], endTime[1], endTime[2],
                String.valueOf(time_diff));
    }

    public void regFilter() {
        isRegFilterTransport = true;
        IntentFilter filter = new IntentFilter();
        // A RET_DEVICECAP broadcast matches neither branch of the receiver, so it only dismisses
        // the loading dialog.
        filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        filter.addAction("com.welteren.gcd10000.RET_GET_DST");
        filter.addAction("com.welteren.gcd10000.RET_SET_DST");
        // Broadcasts from other apps are kept out: from Android 13 by the not-exported flag, and
        // before it, where that flag is ignored, by a signature permission that only this app holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }else {
            registerReceiver(receiver, filter,
                    getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and may touch the views
     * directly.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            String action = intent.getAction();
            String result;
            if ("com.welteren.gcd10000.RET_GET_DST".equals(action)) {
                // Stops the countdown so the timeout cannot close the page after a reply has come
                // in.
                if (timerClose != null) {
                    timerClose.cancel();
                }
                result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    String time_diff = intent.getStringExtra("adjust_minutes");
                    // Any value other than "60", including a missing one, selects the two-hour
                    // item.
                    int time_select_index = !"60".equals(time_diff) ? 1 : 0;
                    sp_time_diff.setSelection(time_select_index);
                    String begin_month = intent.getStringExtra("begin_month");
                    // The month string is parsed and shifted to a zero-based position, so "3"
                    // selects item 2; the reply must carry a numeric month.
                    sp_start_month.setSelection(Integer.parseInt(begin_month) - 1);
                    String begin_week = intent.getStringExtra("begin_week");
                    int begin_select_index = convertWeeks(begin_week);
                    sp_start_week.setSelection(begin_select_index);
                    String begin_week_day = intent.getStringExtra("begin_week_day");
                    int begin_select_week_day = convertWeekDays(begin_week_day);
                    sp_start_week_day.setSelection(begin_select_week_day);
                    String begin_hour = intent.getStringExtra("begin_hour");
                    String begin_minute = intent.getStringExtra("begin_minute");
                    // Hour "7" and minute "5" become "07:05:00", the same format updateTime
                    // produces.
                    String time = converTime(begin_hour, begin_minute);
                    et_start_time.setText(time);

                    String end_month = intent.getStringExtra("end_month");
                    sp_end_month.setSelection(Integer.parseInt(end_month) - 1);
                    String end_week = intent.getStringExtra("end_week");
                    int end_select_index = convertWeeks(end_week);
                    sp_end_week.setSelection(end_select_index);
                    String end_week_day = intent.getStringExtra("end_week_day");
                    int end_select_week_day = convertWeekDays(end_week_day);
                    sp_end_week_day.setSelection(end_select_week_day);
                    String end_hour = intent.getStringExtra("end_hour");
                    String end_minute = intent.getStringExtra("end_minute");
                    String endTime = converTime(end_hour, end_minute);
                    et_end_time.setText(endTime);
                } else {
                    // A result other than "ok", including a missing one, is passed as is to
                    // errorMessage.
                    Utils.errorMessage(DSTSetActivity.this.mcontext, result);
                }
            } else if ("com.welteren.gcd10000.RET_SET_DST".equals(action)) {
                result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    Toast.makeShort(DSTSetActivity.this.mcontext, getString(R.string.dst_set_success));
                    finish();
                } else {
                    Utils.errorMessage(DSTSetActivity.this.mcontext, result);
                }
            }
        }
    };

    /**
     * Builds display text from the reply. An empty part becomes "00" and a single digit is
     * left-padded, so ("", "5") gives "00:05:00"; longer parts are kept as they are.
     */
    private String converTime(String hour, String minute) {
        if (Tools.isEmpty(hour)) {
            hour = "00";
        }
        if (Tools.isEmpty(minute)) {
            minute = "00";
        }
        if (hour.length() <= 1) {
            hour = "0" + hour;
        }
        if (minute.length() <= 1) {
            minute = "0" + minute;
        }
        return new StringBuilder().append(hour).append(":").append(minute).append(":").append("00").toString();
    }

    /**
     * Splits "HH:mm[:ss]" into up to three numeric strings; parts that are not present keep "0",
     * so "08:30" gives {"8", "30", "0"}. Each part must be an integer, and there can be at most
     * three.
     */
    private String[] convertTime(String time) {
        String[] times = {"0", "0", "0"};
        if (Tools.isEmpty(time)) {
            return times;
        }
        String[] split = time.split(":");
        int index = 0;
        for (String s : split) {
            times[index++] = String.valueOf(Integer.parseInt(s));
        }
        return times;
    }

    /**
     * Maps a weekday spinner position to the lowercase day name the device uses; any position
     * outside 0 to 6 falls back to "sunday".
     */
    private String convertWeekDays(int which) {
        String weekDays = "sunday";
        switch (which) {
            case 0:
                weekDays = "sunday";
                break;
            case 1:
                weekDays = "monday";
                break;
            case 2:
                weekDays = "tuesday";
                break;
            case 3:
                weekDays = "wednesday";
                break;
            case 4:
                weekDays = "thursday";
                break;
            case 5:
                weekDays = "friday";
                break;
            case 6:
                weekDays = "saturday";
                break;
        }
        return weekDays;
    }

    /**
     * Maps a week spinner position to first, second, third, fourth or last; any other position
     * falls back to "first".
     */
    private String convertWeeks(int which) {
        String weeks = "first";
        switch (which) {
            case 0:
                weeks = "first";
                break;
            case 1:
                weeks = "second";
                break;
            case 2:
                weeks = "third";
                break;
            case 3:
                weeks = "fourth";
                break;
            case 4:
                weeks = "last";
                break;
        }
        return weeks;
    }

    /**
     * Reverse of the int overload. The match is case-sensitive, and an unknown or null name
     * selects position 0.
     */
    private int convertWeeks(String week) {
        if ("first".equals(week)) {
            return 0;
        } else if ("second".equals(week)) {
            return 1;
        } else if ("third".equals(week)) {
            return 2;
        } else if ("fourth".equals(week)) {
            return 3;
        } else if ("last".equals(week)) {
            return 4;
        }
        return 0;
    }

    /**
     * Reverse of the int overload, matched case-insensitively through toLowerCase; an empty or
     * unknown name selects position 0.
     */
    private int convertWeekDays(String week) {
        if (Tools.isEmpty(week)) {
            return 0;
        }
        if ("sunday".equals(week.toLowerCase())) {
            return 0;
        } else if ("monday".equals(week.toLowerCase())) {
            return 1;
        } else if ("tuesday".equals(week.toLowerCase())) {
            return 2;
        } else if ("wednesday".equals(week.toLowerCase())) {
            return 3;
        } else if ("thursday".equals(week.toLowerCase())) {
            return 4;
        } else if ("friday".equals(week.toLowerCase())) {
            return 5;
        } else if ("saturday".equals(week.toLowerCase())) {
            return 6;
        }
        return 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // the flag guards the call.
        if (isRegFilterTransport) {
            unregisterReceiver(receiver);
        }
        // Stops the countdown so it cannot call getDST or finish after the activity is destroyed.
        if (timerClose != null) {
            timerClose.cancel();
        }
    }

    /**
     * Ticks left before the load times out; each timer run decrements it once.
     */
    private int longest = 5;

    private void timeOutLoadOperate() {
        // Timer runs its task on its own background thread, not the main thread.
        timerClose = new Timer("time_out_load_operate");
        // First run is immediate, then one every 1000 ms.
        timerClose.schedule(new TimerTask() {
            @Override
            public void run() {
                // Post-decrement: only the first tick sees 5, so the request is sent once at time
                // zero. Later ticks take the count 4, 3, 2, 1, 0, and the value reaches 0 on the
                // fifth tick, about four seconds in.
                if (longest-- == 5) {
                    DevicesManage.getInstance().getDST(DSTSetActivity.this.DID);
                }
                // the first tick requests the settings; after five ticks without a reply the page closes
                if (longest == 0) {
                    timerClose.cancel();
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    // A toast must be made on a looper thread, so it is posted to the main looper
                    // instead of being shown from the timer thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeShort(DSTSetActivity.this.mcontext, getString(R.string.device_timeout));
                        }
                    });
                    finish();
                }
            }
        }, 0L, 1000L);
    }
}
