/*
 * Shows a wrap-content popup that lists channels with ChannelListAdapter and passes item clicks to
 * the caller's listener. Each channel string becomes a ChannelVO, using its parsed integer value.
 * A touch listener on the root view dismisses the popup when a touch ends outside the rl_pop area.
 */
package com.welteren.cay.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.welteren.cay.b.ChannelListAdapter;
import com.welteren.cay.entity.ChannelVO;
import com.velleno.vstream.R;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SelectChannelPopupWindow extends PopupWindow {
    private View mMenuView;

    private Context context;

    private ChannelListAdapter mAdapterDefenceList;

    private ListView lv_protection;
    protected static final PopupWindow menuWindow = null;

    @SuppressLint("NewApi")
    public SelectChannelPopupWindow(Activity activity, AdapterView.OnItemClickListener itemsOnClick, List<String> channels) {
        super(activity);
        this.context = activity;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
        this.mMenuView = inflater.inflate(R.layout.popupwindow_select_channel, null);
        initView();
        List<ChannelVO> channelVOS = new ArrayList<>();
        if (channels != null) {
            // Integer.parseInt throws NumberFormatException for any channel string that is not a
            // plain integer, so callers must pass numeric strings. A null list gives an empty
            // adapter.
            channelVOS = channels.stream().map(channel ->
                    new ChannelVO(channel, Integer.parseInt(channel), "2")
            ).collect(Collectors.toList());
        }
        mAdapterDefenceList = new ChannelListAdapter(activity, channelVOS);
        lv_protection.setAdapter(mAdapterDefenceList);

        lv_protection.setOnItemClickListener(itemsOnClick);
        initTabsHanduler();

        setContentView(this.mMenuView);
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the popup is sized to its content in both
        // directions.
        setWidth(-2);
        setHeight(-2);
        setFocusable(true);

        setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.icon_popup_menu_bg));
    }

    private void initTabsHanduler() {
        this.mMenuView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The bounds of rl_pop are relative to its parent. They are compared with the
                // event coordinates, which are relative to mMenuView.
                int top = SelectChannelPopupWindow.this.mMenuView.findViewById(R.id.rl_pop).getTop();
                int bottom = SelectChannelPopupWindow.this.mMenuView.findViewById(R.id.rl_pop).getBottom();
                int left = SelectChannelPopupWindow.this.mMenuView.findViewById(R.id.rl_pop).getLeft();
                int right = SelectChannelPopupWindow.this.mMenuView.findViewById(R.id.rl_pop).getRight();
                int y = (int) event.getY();
                int x = (int) event.getX();
                // Action 1 is MotionEvent.ACTION_UP, so dismissal happens when the finger lifts
                // outside the rectangle and not when it goes down.
                if ((event.getAction() == 1) && ((y < top) || (y > bottom) || (x < left) || (x > right))) {
                    SelectChannelPopupWindow.this.dismiss();
                }

                // Every touch on the root view is consumed, whether or not the popup is dismissed.
                return true;
            }
        });
    }

    private void initView() {
        lv_protection = mMenuView.findViewById(R.id.lv_protection);
    }
}
