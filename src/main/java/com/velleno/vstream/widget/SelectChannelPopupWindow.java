/*
 * Shows a popup that lists channels and passes item taps to the listener given by the caller. The
 * constructor inflates the layout, turns each channel number text into a ChannelVO for
 * ChannelListAdapter and installs the list. It then sizes the popup to its content and makes it
 * focusable. A touch listener on the root view closes the popup when a touch ends outside the
 * rl_pop area.
 */
package com.velleno.vstream.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.velleno.vstream.R;
import com.velleno.vstream.adapter.ChannelListAdapter;
import com.velleno.vstream.entity.ChannelVO;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SelectChannelPopupWindow extends PopupWindow {

    private View mMenuView;
    private Context context;

    private ListView lv_protection;

    private ChannelListAdapter mAdapterDefenceList;

    public SelectChannelPopupWindow(Activity context, AdapterView.OnItemClickListener onItemClickListener, List<String> channelNums) {
        super(context);
        this.context = context;
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = mInflater.inflate(R.layout.popupwindow_select_channel,
                null);
        //布局中的UI
        initView();
        // A null list gives an empty adapter. Each entry is parsed with Integer.parseInt, so a
        // non-numeric entry throws NumberFormatException and the popup is not built.
        List<ChannelVO> channelList = new ArrayList<>();
        if (channelNums != null) {
            channelList = channelNums.stream().map(num -> new ChannelVO(num, Integer.parseInt(num), "2")).collect(Collectors.toList());
        }
        mAdapterDefenceList = new ChannelListAdapter(context, channelList);
        lv_protection.setAdapter(mAdapterDefenceList);
        lv_protection.setOnItemClickListener(onItemClickListener);
        //页面的UI事件
        initTabsHanduler();
        setContentView(mMenuView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(context.getResources().getDrawable(
                R.drawable.icon_popup_menu_bg));
    }


    protected static final PopupWindow menuWindow = null;

    private void initView() {
        lv_protection = (ListView) mMenuView.findViewById(R.id.lv_protection);
    }


    private void initTabsHanduler() {
        mMenuView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The touch point is compared with rl_pop's edges from getTop, getBottom, getLeft
                // and getRight, which are measured in rl_pop's parent. A lift outside these bounds
                // dismisses the popup.
                int height = mMenuView.findViewById(R.id.rl_pop).getTop();
                int y = mMenuView.findViewById(R.id.rl_pop).getBottom();
                int left = mMenuView.findViewById(R.id.rl_pop).getLeft();
                int right = mMenuView.findViewById(R.id.rl_pop).getRight();
                int action1 = (int) event.getY();
                int action2 = (int) event.getX();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (action1 < height || action1 > y || action2 < left || action2 > right) {
                        dismiss();
                    }
                }
                // Every touch that reaches this listener is consumed, whether or not it closes the
                // popup.
                return true;
            }
        });
    }

}
