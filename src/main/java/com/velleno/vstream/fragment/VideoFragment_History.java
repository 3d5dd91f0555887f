/*
 * Shows a two-tab header over a child AlarmFragment and moves the tab highlight when a tab is
 * tapped. tv_tabs and tv_tabs_line are parallel arrays indexed by tab: 0 for the "other" tab and 1
 * for the alarm tab. currentTabIndex records the highlighted tab so onClick can clear it before
 * marking the new one. The child fragment is added once in setUpView; a tap changes only the
 * iv_alarm background and the header.
 */
package com.velleno.vstream.fragment;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.velleno.vstream.R;
import com.velleno.vstream.fragment.video.AlarmFragment;
import com.velleno.vstream.utils.Utils;

public class VideoFragment_History extends BaseFragment implements View.OnClickListener{
    private LinearLayout ll_video_other,ll_video_alarm;
    private TextView[] tv_tabs,tv_tabs_line;
    /**
     * index is the tab chosen by the latest click; a view id outside the switch leaves its
     * previous value in place.
     */
    private int currentTabIndex = 0, index;

    private FragmentTransaction transaction;
    private AlarmFragment alarmFragment;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    @Override
    protected void initView() {
        hideLeftOperate();
        tv_page_title.setText(getString(R.string.video_title));
        hideRightOperate();
        ll_video_other = getView().findViewById(R.id.ll_video_other);
        ll_video_alarm = getView().findViewById(R.id.ll_video_alarm);
        ll_video_other.setOnClickListener(this);
        ll_video_alarm.setOnClickListener(this);

        TextView tv_video_other = getView().findViewById(R.id.tv_video_other);
        TextView tv_video_alarm = getView().findViewById(R.id.tv_video_alarm);

        TextView tv_video_other_line = getView().findViewById(R.id.tv_video_other_line);
        TextView tv_video_alarm_line = getView().findViewById(R.id.tv_video_alarm_line);

        // Position 0 is the "other" tab and 1 the alarm tab, matching the index values that
        // onClick assigns.
        tv_tabs = new TextView[]{tv_video_other,tv_video_alarm};
        tv_tabs_line = new TextView[]{tv_video_other_line,tv_video_alarm_line};
    }

    @Override
    protected void setUpView() {
        alarmFragment = new AlarmFragment();

        transaction = getChildFragmentManager().beginTransaction();
        // The tag comes from a string resource, so any later lookup by tag must use the same
        // resource string.
        transaction.add(R.id.ll_video_frag_container, alarmFragment, getString(R.string.video_alarm));
        transaction.show(alarmFragment).commit();

        // Tab 0 starts selected because currentTabIndex starts at 0.
        tv_tabs[currentTabIndex].setSelected(true);
        tv_tabs_line[currentTabIndex].setBackground(getResources().getDrawable(R.drawable.title_line));
    }

    @Override
    public void onClick(View v) {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.ll_video_other:
                index = 0;
                break;
            case R.id.ll_video_alarm:
                index = 1;
                break;
        }


        // Acts only once the child fragment is attached: index 1 gives iv_alarm the info_backgound
        // drawable, and any other index gives it image_nodevice.
        if (alarmFragment.isAdded()) {
            ImageView iv_alarm = (ImageView) getView().findViewById(R.id.iv_alarm);
            Drawable drawable = getResources().getDrawable(R.drawable.image_nodevice);
            iv_alarm.setBackground(index == 1 ? getResources().getDrawable(R.drawable.info_backgound) : drawable);
        }

        // Example: with currentTabIndex 0, tapping the alarm tab sets index to 1, greys tab 0's
        // line, underlines tab 1 and stores 1; tapping the same tab again deselects and then
        // reselects it, so nothing changes.
        tv_tabs[currentTabIndex].setSelected(false);
        tv_tabs_line[currentTabIndex].setBackground(new ColorDrawable(getResources().getColor(R.color.gray_middle)));
        tv_tabs[index].setSelected(true);
        tv_tabs_line[index].setBackground(getResources().getDrawable(R.drawable.title_line));
        currentTabIndex = index;
    }
}
