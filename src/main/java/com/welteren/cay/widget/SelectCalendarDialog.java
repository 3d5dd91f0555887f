/*
 * Shows a full-screen dialog for picking a date on a month calendar and an hour, minute and second
 * on three wheels. Callers set a starting value with setData, may register an
 * IWelteRenCalendarEvent, then call showDialog, which inflates the layout, fills the wheels and
 * makes this object the calendar's listener. Day and month events from the calendar update the
 * shared year, month and day fields and are passed on to the registered listener. Pressing OK
 * reads the wheels, reports the full date and time through onSelectTime and dismisses the dialog.
 */
package com.welteren.cay.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.cay.b.NumericWheelAdapter;
import com.welteren.cay.f.DialogUtils;
import com.welteren.core.ui.widget.calendar.WelteRenCalendar;
import com.velleno.vstream.R;

import java.util.ArrayList;
import java.util.Calendar;

public class SelectCalendarDialog implements View.OnClickListener, WelteRenCalendar.IWelteRenCalendarEvent {

    public static final int DIALOG_STYLE_NORMAL = 1;
    public static final int DIALOG_STYLE_LOADING = 2;
    public static final int DIALOG_STYLE_UPDATE = 3;
    public static final int DIALOG_STYLE_DOWNLOAD = 4;
    public static final int DIALOG_STYLE_PROMPT = 5;

    /**
     * Assigned only in showDialog, so cancel, dismiss, isShowing, setCancelable and
     * setCanceledOnTouchOutside need showDialog to have run first.
     */
    AlertDialog dialog;
    Context context;
    String[] list_data = new String[0];
    String title_str;
    String content_str;
    String btn1_str;
    String btn2_str;
    private int style = 999;
    private TextView mydate_yearandmonth;
    private WelteRenCalendar ll_calendar;
    private ImageView iv_mydate_prev, iv_mydate_today, iv_mydate_next;
    private Button btn_ok, btn_cancel;
    /**
     * The month is kept 1-based: showDialog adds 1 to Calendar.MONTH and onChangeCurrentMonth
     * subtracts 1 before using Calendar.
     */
    private int iCurrentYear, iCurrentMonth, iCurrentDay;
    private WheelView date_hour;
    private WheelView date_minute;
    private WheelView date_second;
    private int iCurrentHour, iCurrentMinute, iCurrnetSecond;
    private DialogInterface.OnCancelListener onCancelListener;
    private AdapterView.OnItemClickListener onItemClickListener;
    private WelteRenCalendar.IWelteRenCalendarEvent mSoftCalendarEvent;
    private boolean isFlag = false;
    private OnButtonOkListener onButtonOkListener;
    private OnButtonCancelListener onButtonCancelListener;

    public SelectCalendarDialog(Context context) {
        super();
        this.context = context;
        title_str = "";
        content_str = "";
        btn1_str = "";
        btn2_str = "";
    }

    public SelectCalendarDialog(Context context, String title_str, String content_str, String btn1_str, String btn2_str) {
        super();
        this.context = context;
        this.title_str = title_str;
        this.content_str = content_str;
        this.btn1_str = btn1_str;
        this.btn2_str = btn2_str;
    }

    /**
     * Each wheel's adapter starts at 0, so an item index is the same as the hour, minute or second
     * it shows. Cyclic wheels wrap from 59 back to 0. The wheel fields must already be found and
     * setData already applied, because the current values are read here.
     */
    private void timeShow(View mView) {

        // 设置小时
        date_hour.setViewAdapter(new NumericWheelAdapter(context, 0, 23));
        date_hour.setCurrentItem(iCurrentHour);
        date_hour.setCyclic(true);

        // 设置分钟
        date_minute.setViewAdapter(new NumericWheelAdapter(context, 0, 59));
        date_minute.setCurrentItem(iCurrentMinute);
        date_minute.setCyclic(true);

        // 设置秒
        date_second.setViewAdapter(new NumericWheelAdapter(context, 0, 59));
        date_second.setCurrentItem(iCurrnetSecond);
        date_second.setCyclic(true);

    }

    public void cancel() {
        dialog.cancel();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    @Override
    public void onChangeCurrentMonth(int year, int month) {
        // Year and month change. The chosen day stays as before unless the new month is shorter,
        // then it becomes that month's last day, so OK and the header both use the month now shown.
        iCurrentYear = year;
        iCurrentMonth = month;
        // clear() removes all fields, so no time of day or leftover field from getInstance() can
        // move the date before the month length is measured.
        Calendar monthCalendar = Calendar.getInstance();
        monthCalendar.clear();
        monthCalendar.set(year, month - 1, 1);
        // With day 31 and the change to February 2023, set(2023, 1, 1) gives a maximum of 28, so
        // the day becomes 28. With day 15 and the change to March, it stays 15.
        iCurrentDay = Math.min(iCurrentDay, monthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        if (this.mSoftCalendarEvent != null) {
            this.mSoftCalendarEvent.onChangeCurrentMonth(year, month);
        }
    }

    @Override
    public void onClick(View v) {
        // 防止快速点击
        if (DialogUtils.isFastClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.iv_mydate_prev) {
            ll_calendar.toLastMonth();
        } else if (id == R.id.iv_mydate_today) {
            ll_calendar.toToday();
        } else if (id == R.id.iv_mydate_next) {
            ll_calendar.toNextMonth();
        } else if (id == R.id.btn_ok) {
            // The wheel position is the value itself because every range starts at 0. A position
            // of 7 on the hour wheel means 07. The date part comes from the fields that the
            // calendar callbacks last set.
            iCurrentHour = date_hour.getCurrentItem();
            iCurrentMinute = date_minute.getCurrentItem();
            iCurrnetSecond = date_second.getCurrentItem();
            if (this.mSoftCalendarEvent != null) {
                this.mSoftCalendarEvent.onSelectTime(iCurrentYear, iCurrentMonth, iCurrentDay, iCurrentHour, iCurrentMinute, iCurrnetSecond);
            }
            dismiss();

        } else if (id == R.id.btn_cancel) {
            dismiss();
        }
    }

    @Override
    public void onSelectDay(int year, int month, int day) {
        // Only the date fields change here. The time fields keep their values until OK reads the
        // wheels.
        iCurrentYear = year;
        iCurrentMonth = month;
        iCurrentDay = day;

        if (this.mSoftCalendarEvent != null) {
            this.mSoftCalendarEvent.onSelectDay(year, month, day);
        }
    }

    /**
     * 选择时分秒添加回调
     */
    @Override
    public void onSelectTime(int year, int month, int day, int hour, int minute, int second) {
        iCurrentYear = year;
        iCurrentMonth = month;
        iCurrentDay = day;
        iCurrentHour = hour;
        iCurrentMinute = minute;
        iCurrnetSecond = second;
        if (this.mSoftCalendarEvent != null) {
            this.mSoftCalendarEvent.onSelectTime(year, month, day, hour, minute, second);
        }
    }

    public void setBtnListener(TextView update_cancel, TextView update_ok) {
    }

    public void setCancelable(boolean flag) {
        dialog.setCancelable(flag);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
    }

    public void setData(int year, int month, int day) {
        this.iCurrentYear = year;
        this.iCurrentMonth = month;
        this.iCurrentDay = day;
    }

    /**
     * The second is left as it was, so a value set earlier, or 0, is what goes to the second
     * wheel.
     */
    public void setData(int year, int month, int day, int hour, int minute) {
        this.iCurrentYear = year;
        this.iCurrentMonth = month;
        this.iCurrentDay = day;
        this.iCurrentHour = hour;
        this.iCurrentMinute = minute;
    }

    public void setData(int year, int month, int day, int hour, int minute, int second) {
        this.iCurrentYear = year;
        this.iCurrentMonth = month;
        this.iCurrentDay = day;
        this.iCurrentHour = hour;
        this.iCurrentMinute = minute;
        this.iCurrnetSecond = second;
    }

    public void setListData(String[] list_data) {
        this.list_data = list_data;
    }

    public void setOnButtonCancelListener(OnButtonCancelListener onButtonCancelListener) {
        this.onButtonCancelListener = onButtonCancelListener;
    }

    public void setOnButtonOkListener(OnButtonOkListener onButtonOkListener) {
        this.onButtonOkListener = onButtonOkListener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setSoftCalendarEvent(WelteRenCalendar.IWelteRenCalendarEvent softCalendarEvent) {
        this.mSoftCalendarEvent = softCalendarEvent;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setTitle(int resid) {
        title_str = context.getResources().getString(resid);
    }

    public void setTitle(String title) {
        this.title_str = title;
    }

    public void showDialog() {

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_select_calendar, null);
        // 日历
        ll_calendar = view.findViewById(R.id.ll_calendar);
        // 上个月，今天，下个月
        iv_mydate_prev = (ImageView) view.findViewById(R.id.iv_mydate_prev);
        iv_mydate_today = (ImageView) view.findViewById(R.id.iv_mydate_today);
        iv_mydate_next = (ImageView) view.findViewById(R.id.iv_mydate_next);
        // 年份月份
        mydate_yearandmonth = (TextView) view.findViewById(R.id.mydate_yearandmonth);
        // 小时、分钟、秒
        date_hour = (WheelView) view.findViewById(R.id.date_hour);
        date_minute = (WheelView) view.findViewById(R.id.date_minute);
        date_second = (WheelView) view.findViewById(R.id.date_second);
        timeShow(view);
        // 确定、取消
        btn_ok = (Button) view.findViewById(R.id.btn_ok);
        btn_cancel = (Button) view.findViewById(R.id.btn_cancel);

        btn_ok.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        // Three zeros are taken to mean that setData was never called, and the fields are filled
        // with today's date. Calendar.MONTH is 0-based, so March becomes 3.
        if (iCurrentYear == 0 && iCurrentMonth == 0 && iCurrentDay == 0) {
            Calendar calendar = Calendar.getInstance();
            iCurrentYear = calendar.get(Calendar.YEAR);
            iCurrentMonth = calendar.get(Calendar.MONTH) + 1;
            iCurrentDay = calendar.get(Calendar.DAY_OF_MONTH);
        }
        // The header shows the 4-digit year and 2-digit month, for example 2024-03.
        mydate_yearandmonth.setText(String.format("%04d-%02d", iCurrentYear, iCurrentMonth));
        ll_calendar.setSoftCalendarEvent(this);
        iv_mydate_prev.setOnClickListener(this);
        iv_mydate_today.setOnClickListener(this);
        iv_mydate_next.setOnClickListener(this);

        dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        // The content view is set after show(). The window size below is also set after show(),
        // once the window exists.
        dialog.setContentView(view);

        Window window = dialog.getWindow();
        Display display = window.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = window.getAttributes();
        // Width and height are taken from the whole display, so the dialog fills the screen.
        p.width = display.getWidth(); // 宽度
        p.height = display.getHeight(); // 高度
        window.setAttributes(p);
        if (ll_calendar != null) {
            isFlag = true;
            ll_calendar.setAnchorView(null);
            // The calendar receives a zero-padded date such as 2024-03-05.
            String dateStr = String.format("%04d-%02d-%02d", iCurrentYear, iCurrentMonth, iCurrentDay);
            ll_calendar.initData(dateStr);

        }
        // When the calendar view was found, isFlag is already true and the method returns, so no
        // month event is sent from here. The month event goes to the listener directly only when
        // ll_calendar is null.
        if (mSoftCalendarEvent != null) {
            if (isFlag) {
                return;
            } else {
                isFlag = false;
                mSoftCalendarEvent.onChangeCurrentMonth(iCurrentYear, iCurrentMonth);
            }

        }
    }

    public void updateCalendarData(ArrayList<String> dataList) {
        // The header is rewritten only here, in the other overload and in showDialog, so a month
        // change is shown once new data is pushed in.
        mydate_yearandmonth.setText(String.format("%04d-%02d", iCurrentYear, iCurrentMonth));
        ll_calendar.updateCalendarData(dataList);
    }

    public void updateCalendarData(ArrayList<String> dataList, int status) {
        mydate_yearandmonth.setText(String.format("%04d-%02d", iCurrentYear, iCurrentMonth));
        ll_calendar.updateCalendarData(dataList, status);
    }

    public interface OnButtonCancelListener {
        public void onClick();
    }

    public interface OnButtonOkListener {
        public void onClick();
    }

}
