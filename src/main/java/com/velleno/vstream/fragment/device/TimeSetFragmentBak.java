/*
 * Lets the user read and set a device's clock with wheel pickers. setUpView asks DevicesManage for
 * the device time and opens a loading dialog. The receiver registered in regFilter gets the
 * RET_GET_DEVICETIME reply, stores its Calendar in calendar and fills the time-zone and date
 * labels through initDeviceSysTime. Scrolling the date wheels calls updateStatus, which fits the
 * day wheel to the chosen month and year. The submit button reads the wheels into calendar and
 * sends it with setDeviceSysTime, and a successful RET_SET_DEVICETIME reply closes the activity;
 * progressShow and pd are shared by both requests and the receiver.
 */
package com.velleno.vstream.fragment.device;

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
import android.widget.Button;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DSTSetActivity;
import com.velleno.vstream.adapter.DateNumericAdapter;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.OnWheelScrollListener;
import com.velleno.vstream.widget.WheelView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class TimeSetFragmentBak extends BaseFragment implements View.OnClickListener {

    private final static String TAG = TimeSetFragmentBak.class.getSimpleName();

    private TextView  tv_time_zone;
    private TextView  tv_date_time;
    private WheelView date_zone;
    private WheelView date_year;
    private WheelView date_month;
    private WheelView date_hour;
    private WheelView date_minute;
    private WheelView date_day;
    private Button btn_timeset_submit, btn_dst_submit;


    /**
     * Starts as the phone's current time and is used to place the wheels first. A successful get
     * reply replaces it with the device's Calendar, and submit overwrites its fields before
     * sending it back.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Device id from the fragment arguments, used for both requests, the permission lookup and the
     * DST screen.
     */
    private String DID;
    private ProgressDialog pd;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle
            savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_set_time_bak, viewGroup, false);
    }

    /**
     * Set once the receiver is registered, so onDestroy only unregisters a receiver that exists.
     */
    private boolean isRegFilter = false;

    /**
     * Listens for the replies to both the get and the set request. It has to be registered before
     * a reply arrives, because a broadcast sent while no receiver is registered is not delivered
     * to it.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.welteren.gcd10000.RET_GET_DEVICETIME");
        mFilter.addAction("com.welteren.gcd10000.RET_SET_DEVICETIME");
        // Broadcasts from other apps are kept out: from Android 13 by the not-exported flag, and
        // before it, where that flag is ignored, by a signature permission that only this app holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiverCallback, mFilter, 4);
        }else {
            getActivity().registerReceiver(receiverCallback, mFilter,
                    getActivity().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

    }

    @Override
    protected void initView() {
        hideRightOperate();
        tv_page_title.setText(getString(R.string.set_time));

        tv_time_zone = (TextView) getView().findViewById(R.id.tv_time_zone);
        tv_date_time = (TextView) getView().findViewById(R.id.tv_date_time);

        btn_timeset_submit = (Button) getView().findViewById(R.id.btn_timeset_submit);
        btn_timeset_submit.setOnClickListener(this);
        btn_dst_submit = (Button) getView().findViewById(R.id.btn_dst_submit);
        btn_dst_submit.setOnClickListener(this);
        // One listener is shared by the zone, year, month and day wheels, and both the start and
        // the end of a scroll re-run updateStatus so the day range follows the month and year. The
        // hour and minute wheels get no listener because they do not change the day range.
        final OnWheelScrollListener listener = new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                updateStatus();
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                updateStatus();
            }
        };
        date_zone = (WheelView) getView().findViewById(R.id.date_zone);// 时区
        // The zone wheel lists -11 to 12, and items count from the first entry, -11, so item 19
        // starts it on 8.
        date_zone.setViewAdapter(new DateNumericAdapter(getActivity(), -11, 12));
        date_zone.setCurrentItem(19);
        date_zone.addScrollingListener(listener);
        // 设置可以循环
        date_zone.setCyclic(true);

        int curYear = calendar.get(Calendar.YEAR);
        date_year = (WheelView) getView().findViewById(R.id.date_year);// 年
        date_year.setViewAdapter(new DateNumericAdapter(getActivity(), 2000, 2060));
        // Wheel items are zero-based offsets from the adapter's first value, so year 2024 is item
        // 24, and the year is recovered later by adding 2000 back.
        date_year.setCurrentItem(curYear - 2000);
        date_year.addScrollingListener(listener);
        // 设置可以循环
        date_year.setCyclic(true);

        // curYear is reused for each field below. Calendar.MONTH is zero-based, so adding 1 and
        // then subtracting 1 leaves January at item 0.
        curYear = calendar.get(Calendar.MONTH) + 1;
        date_month = (WheelView) getView().findViewById(R.id.date_month);// 月
        date_month.setViewAdapter(new DateNumericAdapter(getActivity(), 1, 12));
        date_month.setCurrentItem(curYear - 1);
        date_month.addScrollingListener(listener);
        // 设置可以循环
        date_month.setCyclic(true);

        curYear = calendar.get(Calendar.DATE);
        date_day = (WheelView) getView().findViewById(R.id.date_day);// 日
        // The day wheel starts with 31 days whatever the month; updateStatus narrows it on the
        // first scroll.
        date_day.setViewAdapter(new DateNumericAdapter(getActivity(), 1, 31));
        date_day.setCurrentItem(curYear - 1);
        date_day.addScrollingListener(listener);
        // 设置可以循环
        date_day.setCyclic(true);

        curYear = calendar.get(Calendar.HOUR_OF_DAY);
        date_hour = (WheelView) getView().findViewById(R.id.date_hour);// 时
        date_hour.setViewAdapter(new DateNumericAdapter(getActivity(), 0, 23));
        // Hours and minutes start at 0, so the value is the item index itself.
        date_hour.setCurrentItem(curYear);
        // 设置可以循环
        date_hour.setCyclic(true);

        curYear = calendar.get(Calendar.MINUTE);
        date_minute = (WheelView) getView().findViewById(R.id.date_minute);// 分
        date_minute.setViewAdapter(new DateNumericAdapter(getActivity(), 0, 59));
        date_minute.setCurrentItem(curYear);
        // 设置可以循环
        date_minute.setCyclic(true);

        regFilter();
    }


    @Override
    protected void setUpView() {
        // The sixth character of the id (index 5) decides whether the DST button shows. An id with
        // 'q' or 'N' there hides it, and an id shorter than 6 characters keeps it.
        DID = getArguments().getString("DID");
        if (null != DID && DID.length() >= 6) {
            String s = DID.substring(5, 6);
            if ("Q".equalsIgnoreCase(s) || "N".equalsIgnoreCase(s)) {
                btn_dst_submit.setVisibility(View.GONE);
            }
        }
        //获取设备时间
        DevicesManage.getInstance().getDeviceSysTime(DID);
        // The receiver dismisses this dialog when either reply arrives.
        initDataLoading();
    }

    /**
     * 显示数据加载的进度条
     */
    private void initDataLoading() {
        // progressShow tells the receiver that a dialog is open, so a reply that comes with no
        // pending dialog does not call dismiss.
        progressShow = true;
        pd = Utils.loading(getActivity(), getString(R.string.loading));
    }

    /**
     * Fits the day wheel's range to the selected month: 31 days, 30 days, or 28 or 29 for
     * February. When the selected day lies past the new month's end, the wheel is scrolled by 30
     * items over 2000 ms before the shorter adapter is installed.
     */
    public void updateStatus() {
        int n_year = date_year.getCurrentItem() + 2000;// 年
        int n_month = date_month.getCurrentItem() + 1;// 月

        if (n_month == 1 || n_month == 3 || n_month == 5 || n_month == 7
                || n_month == 8 || n_month == 10 || n_month == 12) {
            date_day.setViewAdapter(new DateNumericAdapter(getActivity(), 1, 31));
        } else if (n_month == 2) {
            // A century year is a leap year only when it divides by 400, and any other year when
            // it divides by 4. So 2000 gives 29 days, 2100 gives 28 and 2024 gives 29.
            boolean all = n_year % 100 == 0;
            boolean _400 = n_year % 400 == 0;

            if (all ? _400 : n_year % 4 == 0) {
                // Item 29 or above is day 30 or 31, which February of a leap year does not have.
                if (date_day.getCurrentItem() > 28) {
                    date_day.scroll(30, 2000);
                }
                date_day.setViewAdapter(new DateNumericAdapter(getActivity(), 1, 29));
            } else {
                // Item 28 or above is day 29 or later.
                if (date_day.getCurrentItem() > 27) {
                    date_day.scroll(30, 2000);
                }
                date_day.setViewAdapter(new DateNumericAdapter(getActivity(), 1, 28));
            }
        } else {
            // Only day 31, item 30, lies past the end of a 30-day month.
            if (date_day.getCurrentItem() > 29) {
                date_day.scroll(30, 2000);
            }
            date_day.setViewAdapter(new DateNumericAdapter(getActivity(), 1, 30));
        }
    }

    /**
     * Both labels format calendar in its own time zone, so they show the device's zone name and
     * its local time rather than the phone's.
     */
    private void initDeviceSysTime() {
        if (null != calendar) {
            SimpleDateFormat sdf = new SimpleDateFormat("zzz");
            sdf.setTimeZone(calendar.getTimeZone());
            String curtz = sdf.format(calendar.getTime());
            tv_time_zone.setText(curtz);

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            formatter.setTimeZone(calendar.getTimeZone());
            String dateString = formatter.format(calendar.getTime());
            tv_date_time.setText(dateString);

            // The wheels are then placed from a new Calendar for the phone's current time, with
            // the same item offsets as initView.
            Calendar ca = Calendar.getInstance();
            date_year.setCurrentItem(ca.get(Calendar.YEAR) - 2000);
            date_month.setCurrentItem(ca.get(Calendar.MONTH));
            date_day.setCurrentItem(ca.get(Calendar.DATE) - 1);
            date_hour.setCurrentItem(ca.get(Calendar.HOUR_OF_DAY));
            date_minute.setCurrentItem(ca.get(Calendar.MINUTE));
        }
    }

    private boolean progressShow = false;
    /**
     * Handles both replies, and any reply first closes a pending loading dialog. A successful get
     * stores the returned Calendar and refreshes the labels. A set reply shows a success or
     * failure toast, and only "ok" finishes the activity.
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
                    // The time extra is read as a Serializable and cast, so the reply must carry a
                    // Calendar under the time key.
                    calendar = (Calendar) intent.getSerializableExtra("time");
                    initDeviceSysTime();
                }
            } else if ("com.welteren.gcd10000.RET_SET_DEVICETIME".equals(action)) {
                String result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    Toast.makeShort(getActivity(), getString(R.string.time_set_success));
                    getActivity().finish();
                } else {
                    Toast.makeShort(getActivity(), getString(R.string.time_set_fail));
                }
                Log.e(TAG, "timer");
            }

        }
    };


    /**
     * Maps whole-hour offsets in seconds to hours from -11 to 12, for example -39600 to -11, 3600
     * to 1 and 43200 to 12. An offset that is not a whole hour has no key.
     */
    private Map<Integer, Integer> convertTimeZone() {
        Map<Integer, Integer> map = new HashMap<>();
        for (int i = -11; i <= 12; i++) {
            int idx = i * 3600;
            map.put(idx, i);
        }
        return map;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isRegFilter) {
            getActivity().unregisterReceiver(receiverCallback);
        }
    }

    @Override
    public void onClick(View v) {
        // Repeat taps inside Utils.isFastDoubleClick's window are dropped before any work. When
        // Utils.isSetAuth returns true for this device's DeviceVO, the click stops here for both
        // buttons.
        if (Utils.isFastDoubleClick()) {
            return;
        }

        //验证修改配置权限
        DeviceVO vo = FList.getInstance().getDeviceVOById(this.DID);
        if (Utils.isSetAuth(getActivity(), vo)){
            return;
        }

        switch (v.getId()) {
            case R.id.btn_timeset_submit:
                submit();
                break;
            case R.id.btn_dst_submit:
                // The DST screen gets the same device id under the DID key.
                Intent intent = new Intent(getActivity(), DSTSetActivity.class);
                intent.putExtra("DID", DID);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the wheels back into values. The month stays the zero-based item because Calendar.set
     * takes zero-based months, while the year and day add back their adapters' first values.
     */
    private void submit() {
        int d_year = date_year.getCurrentItem() + 2000;
        int d_month = date_month.getCurrentItem();
        int d_day = date_day.getCurrentItem() + 1;
        int d_hour = date_hour.getCurrentItem();
        int d_min = date_minute.getCurrentItem();

        // The wheel values are applied as phone-local time. Calendar.set with five fields leaves
        // seconds and milliseconds as they were in calendar.
        calendar.setTimeZone(TimeZone.getDefault());
        calendar.set(d_year, d_month, d_day, d_hour, d_min);
        // The reply comes to receiverCallback as RET_SET_DEVICETIME, and the loading dialog opened
        // next is closed there.
        DevicesManage.getInstance().setDeviceSysTime(DID, calendar);
        initDataLoading();
    }
}
