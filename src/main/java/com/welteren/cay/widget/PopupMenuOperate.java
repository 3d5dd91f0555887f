/*
 * Wraps a ListView of PopupMenuVO rows, filled by PopupMenuAdapter, in a focusable PopupWindow
 * that dismisses on outside touches. The constructor builds it at once; its width comes from a dp
 * value and its height is 40 dp per item, recomputed by updateData when the items change.
 * showLocation drops it below an anchor view with dp offsets chosen by how many are passed.
 */
package com.welteren.cay.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.welteren.cay.adapter.PopupMenuAdapter;
import com.welteren.cay.entity.PopupMenuVO;
import com.velleno.vstream.R;

import java.util.ArrayList;
import java.util.List;

public class PopupMenuOperate {
    private ListView popupMenu;
    private PopupWindow popupWindow;
    private PopupMenuAdapter adapter;
    private Context context;
    private List<PopupMenuVO> menuList = new ArrayList<PopupMenuVO>();
    private AdapterView.OnItemClickListener itemClick;
    /**
     * Popup width in dp, converted to pixels when the window is sized.
     */
    private int width = 150;

    public PopupMenuOperate(Context context, List<PopupMenuVO> data, int width, AdapterView.OnItemClickListener itemClick) {
        super();
        this.context = context;
        this.menuList = data;
        this.itemClick = itemClick;
        this.width = width;
        initOperate();
    }

    /**
     * Rounds to the nearest pixel: with density 2.0, 150 dp gives 300.5 and then 300.
     */
    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @SuppressLint({"NewApi", "ResourceAsColor"})
    private void initOperate() {
        popupMenu = new ListView(context);
        ColorDrawable divider = new ColorDrawable(context.getResources().getColor(R.color.gray_middle));
        popupMenu.setDivider(divider);
        popupMenu.setDividerHeight(4);
        popupMenu.setBackground(context.getResources().getDrawable(R.drawable.icon_popup_menu_bg));
        adapter = new PopupMenuAdapter(context, menuList);
        popupMenu.setAdapter(adapter);
        popupMenu.setOnItemClickListener(itemClick);
        popupWindow = new PopupWindow(popupMenu);
        setPopupMenuFeild(popupWindow);
    }

    private void setPopupMenuFeild(PopupWindow popupWindow) {
        popupWindow.setWidth(dip2px(context, width));
        // Height grows with the item count, so three items at density 2 give 80 * 3 = 240 px; an
        // empty list gives height 0.
        popupWindow.setHeight(dip2px(context, 40) * menuList.size());
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // Colour 0 is fully transparent, so only the list's own background shows.
        popupWindow.setBackgroundDrawable(new ColorDrawable(00));
    }

    public void hideLocation() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * One value is a dp y offset with x fixed at -10 dp; two are x and y in dp; none or any other
     * count uses x -20 dp and y 0.
     */
    public void showLocation(View view, int... param) {
        if (param != null && param.length == 1) {
            popupWindow.showAsDropDown(view, dip2px(context, -10), dip2px(context, param[0]));
        } else if (param != null && param.length == 2) {
            popupWindow.showAsDropDown(view, dip2px(context, param[0]), dip2px(context, param[1]));
        } else {
            popupWindow.showAsDropDown(view, dip2px(context, -20), 0);
        }
    }

    public void updateData(List<PopupMenuVO> menuVOS) {
        menuList = menuVOS;
        if (adapter != null) adapter.setData(menuList);
        // The height is derived from the item count, so it is reset together with the data.
        popupWindow.setHeight(dip2px(context, 40) * menuList.size());
    }
}
