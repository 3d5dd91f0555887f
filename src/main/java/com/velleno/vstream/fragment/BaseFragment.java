/*
 * Base for fragments that share a page header: onActivityCreated finds the header views, sets a
 * default title, makes the left button finish the activity, and then calls initView and setUpView
 * in that order. Subclasses can therefore use the header fields, such as tv_page_title, from
 * initView onward, and they bind their own views there before setUpView fills them. The show, hide
 * and modify helpers change the header views found here, and most of them do nothing if a layout
 * does not contain that view.
 */
package com.velleno.vstream.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velleno.vstream.R;

public abstract class BaseFragment extends Fragment {

    protected LinearLayout ll_page_header;

    protected LinearLayout ll_page_title;

    protected TextView tv_page_title;

    protected TextView tv_page_device;

    protected TextView tv_page_group;

    protected LinearLayout ll_page_device;

    protected LinearLayout ll_page_group;

    protected ImageView iv_page_device_line;

    protected ImageView iv_page_group_line;

    protected LinearLayout left_operate;

    protected ImageView left_operate_refresh;

    protected ImageView left_operate_img;

    protected TextView right_operate;

    protected TextView right_cut_operate;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Any of these can be null when a subclass layout does not contain that id, which is why
        // most helpers check for null first.
        ll_page_header = getView().findViewById(R.id.ll_page_header);
        ll_page_title = getView().findViewById(R.id.ll_page_title);
        tv_page_title = getView().findViewById(R.id.tv_page_title);
        tv_page_device = getView().findViewById(R.id.tv_page_device);
        tv_page_group = getView().findViewById(R.id.tv_page_group);
        ll_page_device = getView().findViewById(R.id.ll_page_device);
        ll_page_group = getView().findViewById(R.id.ll_page_group);
        iv_page_device_line = getView().findViewById(R.id.iv_page_device_line);
        iv_page_group_line = getView().findViewById(R.id.iv_page_group_line);
        left_operate = getView().findViewById(R.id.left_operate);
        left_operate_refresh = getView().findViewById(R.id.left_operate_refresh);
        left_operate_img = getView().findViewById(R.id.left_operate_img);
        right_operate = getView().findViewById(R.id.right_operate);
        right_cut_operate = getView().findViewById(R.id.right_cut_operate);
        if (tv_page_title != null) {
            // Only a default; a subclass can replace it in initView, as AlbumFragment does.
            tv_page_title.setText(getString(R.string.title));
        }
        if (left_operate != null) {
            left_operate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }

        // initView must come first so that setUpView can use the views it binds.
        initView();
        setUpView();
    }

    protected abstract void initView();

    protected abstract void setUpView();

    /**
     * Shows the right button and the device underline and hides the group underline; showGroup
     * does the reverse.
     */
    public void showDevice() {
        right_operate.setVisibility(View.VISIBLE);
        if (iv_page_device_line != null) {
            iv_page_device_line.setVisibility(View.VISIBLE);
        }
        if (iv_page_group_line != null) {
            iv_page_group_line.setVisibility(View.GONE);
        }
    }

    public void showGroup() {
        right_operate.setVisibility(View.GONE);
        if (iv_page_device_line != null) {
            iv_page_device_line.setVisibility(View.GONE);
        }
        if (iv_page_group_line != null) {
            iv_page_group_line.setVisibility(View.VISIBLE);
        }
    }


    public void showTitle() {
        if (ll_page_header != null) {
            ll_page_header.setVisibility(View.VISIBLE);
        }
    }

    public void hideTitle() {
        if (ll_page_header != null) {
            ll_page_header.setVisibility(View.GONE);
        }
    }

    public void showLeftOperate() {
        if (left_operate != null) {
            left_operate.setVisibility(View.VISIBLE);
        }
    }

    public void hideLeftOperate() {
        if (left_operate != null) {
            left_operate.setVisibility(View.GONE);
        }
    }

    public void showRightOperate() {
        if (right_operate != null) {
            right_operate.setVisibility(View.VISIBLE);
        }
    }

    public void hideRightOperate() {
        if (right_operate != null) {
            right_operate.setVisibility(View.GONE);
        }
    }


    public void modifyLeftImage(int resource) {
        if (left_operate_img != null) {
            Drawable draw = getResources().getDrawable(resource);
            left_operate_img.setImageDrawable(draw);
        }
    }

    /**
     * 修改左刷新按钮按钮
     */
    public void modifyLeftReflush(int resource) {
        if (left_operate_refresh != null) {
            Drawable draw = getResources().getDrawable(resource);
            left_operate_refresh.setImageDrawable(draw);
        }
    }

    /**
     * params[0] becomes the button text; when more than one param is given, params[1] and
     * params[2] are parsed as whole numbers and set as the width and height in the button's
     * LinearLayout params. A resource of 0 or less leaves the background as it is.
     */
    public void modifyRightImage(int resource, String... params) {
        if (right_operate != null) {
            if (resource > 0) {
                Drawable draw = getResources().getDrawable(resource);
                right_operate.setBackground(draw);
            }
            if (params != null && params.length > 0) {
                right_operate.setText(params[0]);
            }

            if (params != null && params.length > 1) {
                LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) right_operate.getLayoutParams();
                ll.width = Integer.parseInt(params[1]);
                ll.height = Integer.parseInt(params[2]);
            }
        }
    }

    /**
     * Sets the background of the second right-hand button, which showRightCutOperate and
     * hideRightCutOperate show and hide.
     */
    public void modifyRightCutImage(int resource) {
        if (right_cut_operate != null) {
            Drawable draw = getResources().getDrawable(resource);
            right_cut_operate.setBackground(draw);
        }
    }


    public void showRightCutOperate() {
        if (right_cut_operate != null) {
            right_cut_operate.setVisibility(View.VISIBLE);
        }
    }

    public void hideRightCutOperate() {
        if (right_cut_operate != null) {
            right_cut_operate.setVisibility(View.GONE);
        }
    }

}
