/*
 * Provides the shared title bar for activity screens: a header with a title, a left back button
 * and two right-side buttons. A subclass calls initTitleView after setContentView, which looks up
 * the header views by id, sets a default title and makes the left button finish the activity. The
 * show, hide and modify helpers then change visibility or images of these views. Most helpers do
 * nothing when their view was not found in the layout, but initTitleView itself needs
 * tv_page_title and left_operate to exist.
 */
package com.welteren.cay.activity;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velleno.vstream.R;

public abstract class BaseActivity extends FragmentActivity
{
    // 页面头部
    protected LinearLayout  ll_page_header;
    protected RelativeLayout rl_page_header;
    protected TextView      tv_title_line;                              // 标题分割线
                                                                         
    protected LinearLayout  ll_page_title;
    protected TextView      tv_page_title;
    
    protected LinearLayout  left_operate;
    protected ImageView     left_operate_img;
    
    protected TextView      tv_page_device;
    protected TextView      tv_page_group;                              // 功能目录标识
    
    protected TextView      right_operate;
    protected TextView      right_cut_operate;
    
    // 设置左标题按钮图标
    public void modifyLeftImage(int drawableId)
    {
    		// Skipped when the layout has no left image view.
    		if(left_operate_img != null){
    			Drawable d = getResources().getDrawable(drawableId);
    			left_operate_img.setImageDrawable(d);
    		}
    }
    
    // 设置右标题按钮图标
    @SuppressLint("NewApi")
    public void modifyRightImage(int drawableId, String...params)
    {
        if (right_operate != null)
        {
			// A positive id sets that drawable, 0 removes the background, and a negative id keeps
			// the current one.
			if(drawableId > 0){
				Drawable d = getResources().getDrawable(drawableId);
				right_operate.setBackground(d);
            }else if(drawableId == 0){
				right_operate.setBackground(null);
            }
            // The first extra string becomes the button text.
            if (params != null && params.length > 0)
            {
                right_operate.setText(params[0]);
            }
            // The second and third extra strings are parsed as integers and set as the width and
            // height in pixels; the button must sit in a LinearLayout for this cast to hold.
            if (params != null && params.length > 1)
            {
                LinearLayout.LayoutParams parame = (LinearLayout.LayoutParams) right_operate.getLayoutParams();
                parame.width = Integer.parseInt(params[1]);
                parame.height = Integer.parseInt(params[2]);
            }
        }
    }
    
    // 修改右截图标题按钮
    @SuppressLint("NewApi")
    public void modifyRightCutImage(int drawableId)
    {
        if (right_cut_operate != null)
        {
            Drawable d = getResources().getDrawable(drawableId);
            right_cut_operate.setBackground(d);
        }
    }
    
    public void showGroupTitle()
    {
        if (ll_page_title != null)
        {
            ll_page_title.setVisibility(View.VISIBLE);
        }
    }
    
    public void hideGroupTitle()
    {
        if (ll_page_title != null)
        {
            ll_page_title.setVisibility(View.GONE);
        }
    }
    
    /**
     * Must run after setContentView, since every field here is looked up in the current layout.
     */
    protected void initTitleView()
    {
        ll_page_header = (LinearLayout) findViewById(R.id.in_title);
        rl_page_header = (RelativeLayout) findViewById(R.id.rl_page_header);
        tv_title_line = (TextView) findViewById(R.id.tv_title_line);
        ll_page_title = (LinearLayout) findViewById(R.id.ll_page_title);
        tv_page_title = (TextView) findViewById(R.id.tv_page_title);
        left_operate = (LinearLayout) findViewById(R.id.left_operate);
        left_operate_img = (ImageView) findViewById(R.id.left_operate_img);
        tv_page_device = (TextView) findViewById(R.id.tv_page_device);
        tv_page_group = (TextView) findViewById(R.id.tv_page_group);
        right_operate = (TextView) findViewById(R.id.right_operate);
        right_cut_operate = (TextView)findViewById(R.id.right_cut_operate);
        // Default title; subclasses overwrite it after this call.
        tv_page_title.setText(getString(R.string.title));
        // The left button closes the current activity.
        left_operate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }
    
    public void showTitle()
    {
        // The visibility of the three header views is changed together, guarded by the outer
        // header alone.
        if (ll_page_header != null)
        {
            ll_page_header.setVisibility(View.VISIBLE);
            rl_page_header.setVisibility(View.VISIBLE);
            tv_title_line.setVisibility(View.VISIBLE);
        }
    }
    
    public void hideTitle()
    {
        if (ll_page_header != null)
        {
            ll_page_header.setVisibility(View.GONE);
            rl_page_header.setVisibility(View.GONE);
            tv_title_line.setVisibility(View.GONE);
        }
    }
    
    /**
     * Helpers below only toggle visibility and do nothing when the view was not found.
     */
    public void showLeftOpreate()
    {
        if (left_operate != null)
        {
            left_operate.setVisibility(View.VISIBLE);
        }
    }
    
    public void hideLeftOperate()
    {
        if (left_operate != null)
        {
            left_operate.setVisibility(View.GONE);
        }
    }
    
    public void showRightOperate()
    {
        if (right_operate != null)
        {
            right_operate.setVisibility(View.VISIBLE);
        }
    }
    
    public void showRightCutOperate()
    {
        if (right_cut_operate != null)
        {
            right_cut_operate.setVisibility(View.VISIBLE);
        }
    }
    
    public void hideRightOperate()
    {
        if (right_operate != null)
        {
            right_operate.setVisibility(View.GONE);
        }
    }
    
    public void hideRightCutOperate()
    {
        if (right_cut_operate != null)
        {
            right_cut_operate.setVisibility(View.GONE);
        }
    }
}
