// Stand-in for the maker's shared-library month calendar view: a grid of day cells drawn in onDraw, with
// days that have recordings marked and a day picked by touch.
package com.welteren.core.ui.widget.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class WelteRenCalendar extends View {

    /** Months are 1-based in all events. */
    public interface IWelteRenCalendarEvent {
        void onChangeCurrentMonth(int year, int month);

        void onSelectDay(int year, int month, int day);

        void onSelectTime(int year, int month, int day, int hour, int min, int sec);
    }

    private static final String[] WEEK = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    private static final int ROWS = 7; // weekday header + up to 6 weeks

    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Set<String> marked = new HashSet<>(); // "yyyy-MM-dd"
    private IWelteRenCalendarEvent event;
    private View anchor;
    private int year, month; // shown month
    private int selYear, selMonth, selDay;

    public WelteRenCalendar(Context context) {
        this(context, null);
    }

    public WelteRenCalendar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WelteRenCalendar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
    }

    public void setSoftCalendarEvent(IWelteRenCalendarEvent listener) {
        event = listener;
    }

    /** A view kept in step with the shown month (a TextView gets "yyyy-MM"); null for none. */
    public void setAnchorView(View anchor) {
        this.anchor = anchor;
        updateAnchor();
    }

    /** Shows the month of date ("yyyy-MM-dd") with that day selected, and reports the month. */
    public void initData(String date) {
        try {
            String[] p = date.trim().split("-");
            int y = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]), d = Integer.parseInt(p[2]);
            if (m >= 1 && m <= 12) {
                selYear = y;
                selMonth = m;
                selDay = d;
                showMonth(y, m);
                return;
            }
        } catch (RuntimeException ignored) {
            // not a date: fall back to today
        }
        toToday();
    }

    public void toLastMonth() {
        showMonth(month == 1 ? year - 1 : year, month == 1 ? 12 : month - 1);
    }

    public void toNextMonth() {
        showMonth(month == 12 ? year + 1 : year, month == 12 ? 1 : month + 1);
    }

    public void toToday() {
        Calendar c = Calendar.getInstance();
        showMonth(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
        select(c.get(Calendar.DAY_OF_MONTH));
    }

    /** Marks exactly these days ("yyyy-MM-dd") as having recordings. */
    public void updateCalendarData(ArrayList<String> days) {
        marked.clear();
        if (days != null) {
            for (String d : days) {
                if (d != null) {
                    marked.add(d.trim());
                }
            }
        }
        invalidate();
    }

    /** Same as updateCalendarData(days); the playback flag does not change how days are marked. */
    public void updateCalendarData(ArrayList<String> days, int playBack) {
        updateCalendarData(days);
    }

    private void showMonth(int y, int m) {
        year = y;
        month = m;
        updateAnchor();
        invalidate();
        if (event != null) {
            event.onChangeCurrentMonth(year, month);
        }
    }

    private void select(int day) {
        selYear = year;
        selMonth = month;
        selDay = day;
        invalidate();
        if (event != null) {
            event.onSelectDay(year, month, day);
        }
    }

    private void updateAnchor() {
        if (anchor instanceof TextView) {
            ((TextView) anchor).setText(String.format(Locale.US, "%04d-%02d", year, month));
        }
    }

    /** Column (0 = Sunday) of the 1st, and the number of days, of the shown month. */
    private int[] monthShape() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return new int[]{c.get(Calendar.DAY_OF_WEEK) - 1, c.getActualMaximum(Calendar.DAY_OF_MONTH)};
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            w = (int) (7 * 44 * getResources().getDisplayMetrics().density);
        }
        int h = (int) (ROWS * 40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(w, resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cw = getWidth() / 7f, ch = getHeight() / (float) ROWS;
        float r = Math.min(cw, ch) * 0.42f;
        float baseline = (-text.ascent() - text.descent()) / 2;
        text.setColor(Color.GRAY);
        for (int i = 0; i < 7; i++) {
            canvas.drawText(WEEK[i], cw * (i + 0.5f), ch * 0.5f + baseline, text);
        }
        int[] shape = monthShape();
        Calendar today = Calendar.getInstance();
        for (int day = 1; day <= shape[1]; day++) {
            int cell = shape[0] + day - 1;
            float cx = cw * (cell % 7 + 0.5f), cy = ch * (cell / 7 + 1.5f);
            boolean selected = year == selYear && month == selMonth && day == selDay;
            boolean isToday = year == today.get(Calendar.YEAR) && month == today.get(Calendar.MONTH) + 1
                    && day == today.get(Calendar.DAY_OF_MONTH);
            if (selected) {
                fill.setColor(0xFF2196F3);
                canvas.drawCircle(cx, cy, r, fill);
            }
            text.setColor(selected ? Color.WHITE : isToday ? 0xFF2196F3 : Color.BLACK);
            canvas.drawText(String.valueOf(day), cx, cy + baseline, text);
            if (marked.contains(String.format(Locale.US, "%04d-%02d-%02d", year, month, day))) {
                fill.setColor(selected ? Color.WHITE : 0xFFFF5722);
                canvas.drawCircle(cx, cy + r * 0.7f, r * 0.12f, fill);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (e.getAction() == MotionEvent.ACTION_UP) {
            int col = (int) (e.getX() / (getWidth() / 7f));
            int row = (int) (e.getY() / (getHeight() / (float) ROWS)) - 1;
            int[] shape = monthShape();
            int day = row * 7 + col - shape[0] + 1;
            if (row >= 0 && col >= 0 && col < 7 && day >= 1 && day <= shape[1]) {
                select(day);
            }
            performClick();
            return true;
        }
        return super.onTouchEvent(e);
    }
}
