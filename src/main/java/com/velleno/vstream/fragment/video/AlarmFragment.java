/*
 * Shows the alarm list under four date-range tabs: last day, last three days, last month and
 * custom date. onActivityCreated finds the views and fills the list, then each tab tap clears the
 * shared list, adds two fixed AlarmVO entries labelled with the test_name string and a digit, and
 * hands it to AlarmAdapter.update. index and currentIndex hold the tapped and the currently shown
 * tab, so onClick can move the selected state and underline from one to the other.
 */
package com.velleno.vstream.fragment.video;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velleno.vstream.R;
import com.velleno.vstream.adapter.AlarmAdapter;
import com.velleno.vstream.entity.AlarmVO;
import com.velleno.vstream.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 告警界面
 */

public class AlarmFragment extends Fragment implements View.OnClickListener {
    private ImageView iv_alarm;
    //告警列表
    private ListView lv_alarm_list;
    //最近1天、最近3天、最近1月、自定义日期
    private TextView[] tv_tabs;
    /**
     * One list serves every tab; it is cleared and refilled in place rather than replaced.
     */
    private List<AlarmVO> list = new ArrayList<>();
    private AlarmAdapter alarmAdapter;
    //当前数据位置
    private int index;
    //当前选项位置
    private int currentIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_alarm, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run first because setUpView sets the adapter on lv_alarm_list; both rely
        // on getView(), which returns the layout only after onCreateView has returned it.
        initView();
        setUpView();
    }

    private void initView() {
        iv_alarm = (ImageView) getView().findViewById(R.id.iv_alarm);
        iv_alarm.setOnClickListener(this);
        lv_alarm_list = (ListView) getView().findViewById(R.id.lv_alarm_list);

        // Array order defines the index used in onClick: 0 last day, 1 three days, 2 month, 3
        // custom.
        tv_tabs = new TextView[]{
                (TextView) getView().findViewById(R.id.tv_last_one_day),
                (TextView) getView().findViewById(R.id.tv_last_three_day),
                (TextView) getView().findViewById(R.id.tv_last_one_month),
                (TextView) getView().findViewById(R.id.tv_custom_date)
        };
        for (TextView tv_tab : tv_tabs) {
            tv_tab.setOnClickListener(this);
        }
        // Tab 0 starts selected, matching the entries setUpView loads, which are the same as
        // lastOneDay's.
        tv_tabs[currentIndex].setSelected(true);
        convertBottomDrawable(tv_tabs[currentIndex], 1);
    }

    /**
     * 设置告警列表
     */
    private void setUpView() {
        // Same two entries as lastOneDay, so the first screen agrees with the preselected tab.
        list.add(new AlarmVO("0", getString(R.string.test_name) + 0));
        list.add(new AlarmVO("1", getString(R.string.test_name) + 1));
        alarmAdapter = new AlarmAdapter(getActivity(), list);
        lv_alarm_list.setAdapter(alarmAdapter);
    }

    @Override
    public void onClick(View v) {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_alarm:
                // Leaves index unchanged, so it still equals currentIndex and the code below
                // deselects and reselects the same tab.
                break;
            //最近1天
            case R.id.tv_last_one_day:
                index = 0;
                lastOneDay();
                break;
            //最近3天
            case R.id.tv_last_three_day:
                index = 1;
                lastThreeDay();
                break;
            //最近1月
            case R.id.tv_last_one_month:
                index = 2;
                lastOneMonth();
                break;
            //自定义日期
            case R.id.tv_custom_date:
                index = 3;
                customDate();
                break;
            default:
                break;
        }
        // The old tab is cleared before the new one is set, so a repeated tap on the same tab
        // still ends selected. Example: from tab 0, tapping the month tab sets index 2, tab 0 gets
        // the gray line and tab 2 the title_line drawable.
        tv_tabs[currentIndex].setSelected(false);
        convertBottomDrawable(tv_tabs[currentIndex], 0);
        tv_tabs[index].setSelected(true);
        convertBottomDrawable(tv_tabs[index], 1);
        currentIndex = index;
    }

    private void lastOneDay() {
        // Each range replaces the whole list: labels end in 0 and 1 for one day, 4 and 5 for three
        // days, 6 and 7 for a month, 8 and 9 for a custom date.
        list.clear();
        list.add(new AlarmVO("0", getString(R.string.test_name) + 0));
        list.add(new AlarmVO("1", getString(R.string.test_name) + 1));
        alarmAdapter.update(list);
    }

    private void lastThreeDay() {
        list.clear();
        list.add(new AlarmVO("0", getString(R.string.test_name) + 4));
        list.add(new AlarmVO("1", getString(R.string.test_name) + 5));
        alarmAdapter.update(list);
    }

    private void lastOneMonth() {
        list.clear();
        list.add(new AlarmVO("0", getString(R.string.test_name) + 6));
        list.add(new AlarmVO("1", getString(R.string.test_name) + 7));
        alarmAdapter.update(list);
    }

    private void customDate() {
        list.clear();
        list.add(new AlarmVO("0", getString(R.string.test_name) + 8));
        list.add(new AlarmVO("1", getString(R.string.test_name) + 9));
        alarmAdapter.update(list);
    }

    /**
     * 设置TextView下方线的颜色
     */
    private void convertBottomDrawable(TextView textView, int flag) {
        // flag 1 keeps the title_line drawable; flag 0 swaps in a gray_middle ColorDrawable.
        Drawable drawable = getResources().getDrawable(R.drawable.title_line);
        if (flag == 0) {
            drawable = new ColorDrawable(getResources().getColor(R.color.gray_middle));
        }
        // setCompoundDrawables draws each drawable at its own bounds, so they are set from the
        // minimum size; a ColorDrawable has no intrinsic size, which gives it 0 by 0.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textView.setCompoundDrawables(null, null, null, drawable);
    }
}
