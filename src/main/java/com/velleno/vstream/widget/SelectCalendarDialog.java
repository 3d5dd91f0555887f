/*
 * Shows a full-screen dialog with a month calendar and three cyclic wheels for hour, minute and
 * second, and reports the picked date and time to one outside calendar listener. Callers set
 * starting values with setData and the listener with setSoftCalendarEvent, then call showDialog,
 * which inflates the layout, fills the wheels and hands the date to the calendar view. The
 * calendar view calls back into onChangeCurrentMonth and onSelectDay, which update the shared date
 * fields and forward the event. The OK button then reads the wheels and sends onSelectTime with
 * those fields. Several other methods use the dialog or views created in showDialog, so they must
 * only be called after it.
 */
package com.velleno.vstream.widget;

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

import com.welteren.core.ui.widget.calendar.WelteRenCalendar;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.DateNumericAdapter;
import com.velleno.vstream.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Full-screen date and time picker built on WelteRenCalendar. It keeps the picked date and time in
 * fields and passes each calendar event on to the listener set by setSoftCalendarEvent.
 */
public class SelectCalendarDialog implements View.OnClickListener, WelteRenCalendar.IWelteRenCalendarEvent {
    /**
     * 对话框样式-普通
     */
    public static final int DIALOG_STYLE_NORMAL = 1;
    public static final int DIALOG_STYLE_LOADING = 2;
    public static final int DIALOG_STYLE_UPDATE = 3;
    public static final int DIALOG_STYLE_DOWNLOAD = 4;
    public static final int DIALOG_STYLE_PROMPT = 5;
    private DialogInterface.OnCancelListener onCancelListener;
    String title_str;
    String content_str;
    String btn1_str;
    String btn2_str;
    AlertDialog dialog;
    Context context;
    String[] list_data = {};
    private AdapterView.OnItemClickListener onItemClickListener;

    private OnButtonOkListener onButtonOkListener;
    private OnButtonCancelListener onButtonCancelListener;
    private int style = 999;
    private boolean isFlag = false;
    private WelteRenCalendar ll_calendar;
    private ImageView iv_mydate_prev;
    private ImageView iv_mydate_today;
    private ImageView iv_mydate_next;
    private TextView mydate_yearandmonth;
    private WheelView date_hour;
    private WheelView date_minute;
    private WheelView date_second;

    private Button btn_ok;
    private Button btn_cancel;

    private WelteRenCalendar.IWelteRenCalendarEvent mSoftCalendarEvent;
    /**
     * Picked date and time, shared by setData, the calendar callbacks and the OK button. The month
     * is one-based (1 to 12), since showDialog adds one to Calendar.MONTH. A year, month and day
     * that are all zero mean no date was set.
     */
    private int iCurrentYear;
    private int iCurrentMonth;
    private int iCurrentDay;
    private int iCurrentHour;
    private int iCurrentMinute;
    private int iCurrnetSecond;

    public SelectCalendarDialog(Context context, String title_str, String content_str, String btn1_str, String btn2_str) {
        this.context = context;
        this.title_str = title_str;
        this.content_str = content_str;
        this.btn1_str = btn1_str;
        this.btn2_str = btn2_str;
    }

    public SelectCalendarDialog(Context context) {
        this.context = context;
        this.title_str = "";
        this.content_str = "";
        this.btn1_str = "";
        this.btn2_str = "";
    }

    /**
     * Only the date is stored, so hour, minute and second keep their earlier values, which start
     * at zero, and the wheels open at 00:00:00 unless set.
     */
    public void setData(int _iCurrentYear, int _iCurrentMonth, int _iCurrentDay) {
        iCurrentYear = _iCurrentYear;
        iCurrentMonth = _iCurrentMonth;
        iCurrentDay = _iCurrentDay;
    }

    public void setData(int _iCurrentYear
            , int _iCurrentMonth, int _iCurrentDay
            , int _iCurrentHour, int _iCurrentMinute) {
        iCurrentYear = _iCurrentYear;
        iCurrentMonth = _iCurrentMonth;
        iCurrentDay = _iCurrentDay;
        iCurrentHour = _iCurrentHour;
        iCurrentMinute = _iCurrentMinute;
    }

    public void setData(int _iCurrentYear
            , int _iCurrentMonth, int _iCurrentDay
            , int _iCurrentHour, int _iCurrentMinute, int _iCurrnetSecond) {
        iCurrentYear = _iCurrentYear;
        iCurrentMonth = _iCurrentMonth;
        iCurrentDay = _iCurrentDay;
        iCurrentHour = _iCurrentHour;
        iCurrentMinute = _iCurrentMinute;
        iCurrnetSecond = _iCurrnetSecond;
    }

    /**
     * Each wheel lists 0 up to its maximum starting at index 0, so an item index equals the value
     * it shows. The stored hour, minute or second is passed to setCurrentItem as that index
     * without range checks.
     */
    private void timeShow(View view) {
        // 时
        date_hour.setViewAdapter(new DateNumericAdapter(context
                , 0, 23));
        date_hour.setCurrentItem(iCurrentHour);
        date_hour.setCyclic(true);

        // 分
        date_minute.setViewAdapter(new DateNumericAdapter(context
                , 0, 59));
        date_minute.setCurrentItem(iCurrentMinute);
        date_minute.setCyclic(true);

        // 秒
        date_second.setViewAdapter(new DateNumericAdapter(context
                , 0, 59));
        date_second.setCurrentItem(iCurrnetSecond);
        date_second.setCyclic(true);

    }

    /**
     * Must run before any method that uses dialog, ll_calendar, mydate_yearandmonth or the wheels,
     * since those fields are assigned only here. Each call inflates a new view and creates a new
     * dialog.
     */
    public void showDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_select_calendar, null);
        ll_calendar = view.findViewById(R.id.ll_calendar);
        iv_mydate_prev = view.findViewById(R.id.iv_mydate_prev);
        iv_mydate_today = view.findViewById(R.id.iv_mydate_today);
        iv_mydate_next = view.findViewById(R.id.iv_mydate_next);
        mydate_yearandmonth = view.findViewById(R.id.mydate_yearandmonth);

        date_hour = view.findViewById(R.id.date_hour);
        date_minute = view.findViewById(R.id.date_minute);
        date_second = view.findViewById(R.id.date_second);

        // The wheels take their start positions from the hour, minute and second fields set by
        // setData.
        timeShow(view);


        btn_ok = view.findViewById(R.id.btn_ok);
        btn_cancel = view.findViewById(R.id.btn_cancel);
        btn_ok.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);

        // With no date set, today is used; Calendar.MONTH counts from zero, so one is added, e.g.
        // a MONTH of 0 for January is stored as 1.
        if (iCurrentYear == 0
                && iCurrentMonth == 0
                && iCurrentDay == 0) {
            Calendar c = Calendar.getInstance();
            iCurrentYear = c.get(Calendar.YEAR);
            iCurrentMonth = c.get(Calendar.MONTH) + 1;
            iCurrentDay = c.get(Calendar.DAY_OF_MONTH);
        }
        // Year and month are zero-padded to four and two digits for the header.
        mydate_yearandmonth.setText(String.format("%04d-%02d", iCurrentYear, iCurrentMonth));

        ll_calendar.setSoftCalendarEvent(this);

        iv_mydate_prev.setOnClickListener(this);
        iv_mydate_today.setOnClickListener(this);
        iv_mydate_next.setOnClickListener(this);

        // The custom view is set after show(), and the window is then stretched to the display's
        // full width and height.
        dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        dialog.setContentView(view);

        Window window = dialog.getWindow();
        Display display = window.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lParams = window.getAttributes();

        lParams.width = display.getWidth();//设置宽度

        lParams.height = display.getHeight();//设置高度

        window.setAttributes(lParams);

        // The calendar gets the starting date as year-month-day text with zero-padded parts.
        if (ll_calendar != null) {
            isFlag = true;
            ll_calendar.setAnchorView(null);
            String date = String.format("%04d-%02d-%02d", iCurrentYear, iCurrentMonth, iCurrentDay);
            ll_calendar.initData(date);
        }
        // isFlag is set above whenever the calendar view was found, so the listener is told the
        // starting month here only when ll_calendar is null.
        if (mSoftCalendarEvent != null) {
            if (isFlag) {
                return;
            }
            isFlag = false;
            mSoftCalendarEvent.onChangeCurrentMonth(iCurrentYear, iCurrentMonth);
        }
    }

    public void setBtnListener(TextView tv_btn1, TextView tv_btn2) {

    }

    public void setTitle(String str) {
        title_str = str;
    }

    public void setTitle(int id) {
        title_str = context.getResources().getString(id);
    }

    public void setListData(String[] data) {
        list_data = data;
    }

    /**
     * This method and setCancelable, cancel, dismiss and isShowing use dialog, which stays null
     * until showDialog runs, so calling them earlier throws NullPointerException.
     */
    public void setCanceledOnTouchOutside(boolean boolean1) {
        dialog.setCanceledOnTouchOutside(boolean1);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setCancelable(boolean boolean1) {
        dialog.setCancelable(boolean1);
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

    public void setStyle(int style) {
        this.style = style;
    }

    public void setOnButtonOkListener(OnButtonOkListener listener) {
        this.onButtonOkListener = listener;
    }

    public void setOnButtonCancelListener(OnButtonCancelListener listener) {
        this.onButtonCancelListener = listener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.onCancelListener = listener;
    }

    /**
     * Clicks that Utils.isFastDoubleClick reports as too quick are ignored. The arrow and today
     * buttons only move the calendar, whose month change comes back through onChangeCurrentMonth.
     * Cancel closes without reporting anything.
     */
    @Override
    public void onClick(View v) {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.iv_mydate_prev) {
            ll_calendar.toLastMonth();
        } else if (id == R.id.iv_mydate_today) {
            ll_calendar.toToday();
        } else if (id == R.id.iv_mydate_next) {
            ll_calendar.toNextMonth();
        } else if (id == R.id.btn_cancel) {
            dismiss();
        } else if (id == R.id.btn_ok) {
            // Wheel indexes equal their values because each adapter starts at 0, while the date
            // part comes from the fields kept current by the calendar callbacks.
            iCurrentHour = date_hour.getCurrentItem();
            iCurrentMinute = date_minute.getCurrentItem();
            iCurrnetSecond = date_second.getCurrentItem();
            if (mSoftCalendarEvent != null) {
                mSoftCalendarEvent.onSelectTime(iCurrentYear
                        , iCurrentMonth
                        , iCurrentDay
                        , iCurrentHour
                        , iCurrentMinute
                        , iCurrnetSecond);
            }
            dismiss();
        }
    }

    /**
     * Keeps the stored day valid in the new month. The calendar is cleared and set to day 1 of
     * that month, with minus one because Calendar months count from zero. The day is then capped
     * at the month's length, e.g. day 31 moved to a 30-day month becomes 30.
     */
    @Override
    public void onChangeCurrentMonth(int iCurrentYear, int iCurrentMonth) {
        this.iCurrentYear = iCurrentYear;
        this.iCurrentMonth = iCurrentMonth;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(iCurrentYear, iCurrentMonth - 1, 1);
        iCurrentDay = Math.min(iCurrentDay, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        if (mSoftCalendarEvent != null) {
            mSoftCalendarEvent.onChangeCurrentMonth(iCurrentYear, iCurrentMonth);
        }
    }

    /**
     * Stores the tapped day so that the OK button reports it, then forwards it.
     */
    @Override
    public void onSelectDay(int iYear, int iMonth, int iDay) {
        iCurrentYear = iYear;
        iCurrentMonth = iMonth;
        iCurrentDay = iDay;
        if (mSoftCalendarEvent != null) {
            mSoftCalendarEvent.onSelectDay(iYear, iMonth, iDay);
        }
    }

    /**
     * Stores the whole date and time and forwards it unchanged; the OK button still takes hour,
     * minute and second from the wheels.
     */
    @Override
    public void onSelectTime(int iCurrentYear
            , int iCurrentMonth, int iCurrentDay
            , int iCurrentHour, int iCurrentMinute, int iCurrnetSecond) {

        this.iCurrentYear = iCurrentYear;
        this.iCurrentMonth = iCurrentMonth;
        this.iCurrentDay = iCurrentDay;
        this.iCurrentHour = iCurrentHour;
        this.iCurrentMinute = iCurrentMinute;
        this.iCurrnetSecond = iCurrnetSecond;

        if (mSoftCalendarEvent != null) {
            mSoftCalendarEvent.onSelectTime(iCurrentYear
                    , iCurrentMonth
                    , iCurrentDay
                    , iCurrentHour
                    , iCurrentMinute
                    , iCurrnetSecond);
        }

    }

    /**
     * Refreshes the header from the current fields, then hands the list to the calendar. Needs
     * showDialog first, since both views are assigned there.
     */
    public void updateCalendarData(ArrayList<String> arrayList, int playBack) {
        mydate_yearandmonth.setText(String.format("%04d-%02d", iCurrentYear, iCurrentMonth));
        ll_calendar.updateCalendarData(arrayList, playBack);
    }

    public void updateCalendarData(ArrayList<String> arrayList) {
        mydate_yearandmonth.setText(String.format("%04d-%02d", iCurrentYear, iCurrentMonth));
        ll_calendar.updateCalendarData(arrayList);
    }


    /**
     * The single outside listener. Null is allowed, because every forward checks for it.
     */
    public void setSoftCalendarEvent(WelteRenCalendar.IWelteRenCalendarEvent mSoftCalendarEvent) {
        this.mSoftCalendarEvent = mSoftCalendarEvent;
    }

    public interface OnButtonOkListener {
        void onClick();
    }

    public interface OnButtonCancelListener {
        void onClick();
    }
}
