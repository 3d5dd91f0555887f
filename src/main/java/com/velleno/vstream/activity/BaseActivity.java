/*
 * Base for screens that share a title bar. initTitleView looks up the header views, sets a default
 * title and wires the left button to backAction; the show, hide and modify helpers then change
 * those views. Subclasses call initTitleView after setContentView. Before that, the helpers that
 * null-check their view do nothing. Both the left button and the system back key go through
 * backAction, so overriding it changes both.
 */
package com.velleno.vstream.activity;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velleno.vstream.R;

public abstract class BaseActivity extends FragmentActivity{
    /**
     * Null until initTitleView runs, and still null if the layout lacks the matching id.
     */
    protected LinearLayout ll_page_header,ll_page_title,left_operate;
    protected RelativeLayout rl_page_header;
    protected ImageView left_operate_img;
    protected TextView tv_page_title,tv_title_line,tv_page_device,tv_page_group,right_operate,right_cut_operate;


    protected void initTitleView(){
        ll_page_header = findViewById(R.id.in_title);
        rl_page_header = findViewById(R.id.rl_page_header);
        tv_title_line = findViewById(R.id.tv_title_line);
        ll_page_title = findViewById(R.id.ll_page_title);

        tv_page_title = findViewById(R.id.tv_page_title);
        left_operate = findViewById(R.id.left_operate);
        left_operate_img = findViewById(R.id.left_operate_img);
        tv_page_device = findViewById(R.id.tv_page_device);
        tv_page_group = findViewById(R.id.tv_page_group);
        right_operate = findViewById(R.id.right_operate);
        right_cut_operate = findViewById(R.id.right_cut_operate);

        // Default title; subclasses overwrite it in their own initView.
        tv_page_title.setText(getString(R.string.title));
        left_operate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction();
            }
        });

    }

    /**
     * The default back behavior just finishes the activity; subclasses override this to change it.
     */
    protected void backAction(){
        this.finish();
    }

    @Override
    public void onBackPressed() {
        // Routes the system back key through the same path as the title's left button.
        backAction();
    }


    public void showTitle(){
        // Only ll_page_header is checked; rl_page_header and tv_title_line are used as found.
        if(ll_page_header != null){
            ll_page_header.setVisibility(View.VISIBLE);
            rl_page_header.setVisibility(View.VISIBLE);
            tv_title_line.setVisibility(View.VISIBLE);
        }
    }

    public void hideTitle(){
        if(ll_page_header != null){
            ll_page_header.setVisibility(View.GONE);
            rl_page_header.setVisibility(View.GONE);
            tv_title_line.setVisibility(View.GONE);
        }
    }

    public void showGroupTitle(){
        if(ll_page_title != null)
            ll_page_title.setVisibility(View.VISIBLE);
    }

    public void hideGroupTitle(){
        if(ll_page_title != null)
            ll_page_title.setVisibility(View.GONE);
    }

    public void showLeftOpreate() {
        if(left_operate != null)
            left_operate.setVisibility(View.VISIBLE);
    }

    public void hideLeftOperate(){
        if(left_operate != null)
            left_operate.setVisibility(View.GONE);
    }

    public void showRightOperate() {
        if(right_operate != null)
            right_operate.setVisibility(View.VISIBLE);
    }

    public void hideRightOperate(){
        if(right_operate != null)
            right_operate.setVisibility(View.GONE);
    }

    public void modifyLeftImage(int id) {
        if(left_operate_img != null){
            // Requires id to be a valid drawable resource; there is no zero check as in
            // modifyRightImage.
            Drawable d = getResources().getDrawable(id);
            left_operate_img.setImageDrawable(d);
        }
    }

    /**
     * 修改子页面的右侧背景图片
     *
     * @param id
     */
    public void modifyRightImage(int id, String... paramWidthAndHeight) {
        // A positive id sets that drawable as background, 0 clears it, and a negative id leaves it
        // unchanged. The first extra string becomes the button text. With more than one, the
        // second and third strings are parsed as integers into its width and height.
        if(right_operate != null){
            if (id > 0) {
                Drawable d = getResources().getDrawable(id);
                right_operate.setBackground(d);
            } else if (id == 0) {// 置空
                right_operate.setBackground(null);
            }
            if (paramWidthAndHeight != null && paramWidthAndHeight.length > 0) {
                right_operate.setText(paramWidthAndHeight[0]);
            }
            if (paramWidthAndHeight != null && paramWidthAndHeight.length > 1) {
                // The cast requires right_operate's parent to be a LinearLayout; the params object
                // is changed in place.
                LinearLayout.LayoutParams linParams = (LinearLayout.LayoutParams) right_operate.getLayoutParams();
                linParams.width = Integer.parseInt(paramWidthAndHeight[1]);
                linParams.height = Integer.parseInt(paramWidthAndHeight[2]);
            }
        }
    }

    /**
     * Sets the second right button's background; id must be a valid drawable resource.
     */
    public void modifyRightCutImage(int id) {
        if(right_cut_operate != null){
            Drawable d = getResources().getDrawable(id);
            right_cut_operate.setBackground(d);
        }
    }

    public void showRightCutOperate(){
        if(right_cut_operate != null)
            right_cut_operate.setVisibility(View.VISIBLE);
    }

    public void hideRightCutOperate(){
        if(right_cut_operate != null)
            right_cut_operate.setVisibility(View.GONE);
    }
}
