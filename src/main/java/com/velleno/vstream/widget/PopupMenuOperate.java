/*
 * Shows a list of menu entries as a popup dropping down from an anchor view. The constructor
 * builds the ListView, adapter and PopupWindow once; updateData later swaps the entries and
 * resizes the popup, and showLocation and hideLocation show and dismiss it. Width and offsets are
 * given in dp and converted by dip2px.
 */
package com.velleno.vstream.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.velleno.vstream.R;
import com.velleno.vstream.adapter.PopupMenuAdapter;
import com.velleno.vstream.entity.PopupMenuVO;

import java.util.List;

public class PopupMenuOperate {

    private Context context;
    private List<PopupMenuVO> menuList;
    private ListView popupMenu;
    private PopupWindow popupWindow;
    private PopupMenuAdapter adapter;
    private int width;
    private AdapterView.OnItemClickListener itemClick;

    /**
     * width is in dp; menuList must not be null, since its size sets the popup height; itemClick
     * receives the list's item clicks.
     */
    public PopupMenuOperate(Context context, List<PopupMenuVO> menuList, int width, AdapterView.OnItemClickListener itemClick) {
        this.context = context;
        this.menuList = menuList;
        this.itemClick = itemClick;
        this.width = width;
        initOperate();
    }

    private void initOperate() {
        popupMenu = new ListView(context);
        popupMenu.setDivider(new ColorDrawable(context.getResources().getColor(R.color.gray_middle)));
        popupMenu.setDividerHeight(4);
        popupMenu.setBackground(context.getResources().getDrawable(R.drawable.icon_popup_menu_bg));
        adapter = new PopupMenuAdapter(context, menuList);
        popupMenu.setAdapter(adapter);
        popupMenu.setOnItemClickListener(itemClick);
        popupWindow = new PopupWindow(popupMenu);
        setPopupMenuFeild(popupWindow);
    }

    public void updateData(List<PopupMenuVO> list) {
        menuList = list;
        if (null != adapter) {
            adapter.updateData(list);
        }
        // The height is recomputed for the new list; the width stays as set in the constructor.
        popupWindow.setHeight(dip2px(context, 40) * menuList.size());
    }

    private void setPopupMenuFeild(PopupWindow popupWindow) {
        popupWindow.setWidth(dip2px(context, width));
        // Each item gets 40 dp; updateData sets the height again for the new list.
        popupWindow.setHeight(dip2px(context, 40) * menuList.size());
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // A transparent background; together with outside touches enabled, a tap outside the popup
        // dismisses it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
    }

    /**
     * One value is a vertical offset with a fixed -10 dp horizontal one; two values are x and y;
     * otherwise x is -20 dp and y is 0. All are in dp.
     */
    public void showLocation(View v, int... locations) {
        if (null != locations && locations.length == 1) {
            popupWindow.showAsDropDown(v, dip2px(context, -10), dip2px(context, locations[0]));
        } else if (null != locations && locations.length == 2) {
            popupWindow.showAsDropDown(v, dip2px(context, locations[0]), dip2px(context, locations[1]));
        } else {
            popupWindow.showAsDropDown(v, dip2px(context, -20), 0);
        }

    }

    public void hideLocation() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating to round to the nearest pixel; example: 15 dp at density 1.5
        // is 22.5, plus 0.5 gives 23.
        return (int) (dpValue * scale + 0.5f);
    }

}
