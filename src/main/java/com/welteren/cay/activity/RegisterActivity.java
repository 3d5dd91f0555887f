/*
 * Runs the registration screen as a ViewPager with phone and email tabs, whose highlight follows
 * both tab clicks and swipes. onCreate binds the views, reads the "region" extra, builds the page
 * list and only then attaches the adapter. That order matters because initFragments hides views
 * that bindViews must already have found, and initViewPager needs the pager and list that
 * initFragments creates. The list given to the adapter holds only the email fragment, which gets
 * the region as its "region" argument, and both ll_cut_operate rows are hidden.
 */
package com.welteren.cay.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.cay.adapter.RegisterPagerAdapter;
import com.welteren.cay.ui.register.EmailRegisterFragment;
import com.welteren.cay.ui.register.PhoneRegisterFragment;
import com.welteren.cay.utils.DialogUtils;
import com.velleno.vstream.R;

import java.util.ArrayList;
import java.util.List;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener{

    private LinearLayout llPhone;
    private LinearLayout llEmail;
    private LinearLayout llCutOperate;
    private TextView tvPhone;
    private TextView tvEmail;
    private View vPhoneLine;
    private View vEmailLine;
    private LinearLayout llCutOperateLine;
    private EmailRegisterFragment emailFragment;
    private FragmentManager fragmentManager;
    private ViewPager viewPager;
    private List<Fragment> fragments;


    /**
     * Default only: onCreate overwrites it with the "region" extra, and a missing extra leaves
     * null here, which is then passed on to the email fragment.
     */
    String region="en";
    /**
     * 初始化ViewPager
     */
    private void initViewPager() {
        fragmentManager=getSupportFragmentManager();
        RegisterPagerAdapter pagerAdapter=new RegisterPagerAdapter(fragmentManager,fragments);
        viewPager.setAdapter(pagerAdapter);
        showPhonePage();
    }

    private void initFragments(){
        viewPager = (ViewPager)findViewById(R.id.viewPager);
        // Page changes come back through onPageSelected to selectPage, so swiping updates the tab
        // colours the same way a tab click does.
        viewPager.setOnPageChangeListener(this);
        fragments=new ArrayList<>();
        new PhoneRegisterFragment();
        emailFragment=new EmailRegisterFragment();
        Bundle bundle=new Bundle();
        bundle.putString("region",region);
        emailFragment.setArguments(bundle);
        tv_page_title.setText(getString(R.string.email_register));
        llCutOperateLine.setVisibility(View.GONE);
        llCutOperate.setVisibility(View.GONE);
        // The adapter receives a list holding this single fragment at index 0.
        fragments.add(emailFragment);

    }
    /**
     * 根据页码切换选项卡
     * @param index 页码
     */
    private void selectPage(int index){
        // Only indexes 0 and 1 change the tab styling; any other index is ignored.
        switch (index) {
            case 0:
                showPhonePage();
                break;
            case 1:
                showEmailPage();
                break;
        }
    }

    private void showEmailPage(){
        // The pager move comes last; when it changes page, onPageSelected re-applies the same
        // styling through selectPage.
        resetPhoneTab();
        selectEmailTab();
        viewPager.setCurrentItem(1);
    }
    private void showPhonePage(){
        selectPhoneTab();
        resetEmailTab();
        viewPager.setCurrentItem(0);
    }
    /**
     * 重置 邮件 选项卡 背景 和 字体颜色
     */
    void resetEmailTab() {
        // Unselected look: radar_hui text and a white underline, the same pair resetPhoneTab
        // applies.
        tvEmail.setTextColor(getResources().getColor(R.color.radar_hui));
        vEmailLine.setBackgroundColor(getResources().getColor(R.color.white));
    }
    /** 选中 邮件 选项卡 **/
    void selectEmailTab() {
        tvEmail.setTextColor(getResources().getColor(R.color.title_color));
        vEmailLine.setBackgroundColor(getResources().getColor(R.color.title_color));
    }
    /**
     * Must run after setContentView and before initFragments, which hides two of the views found
     * here; it also registers this activity as click listener for both tab containers.
     */
    public void bindViews() {
        hideRightOperate();
        tv_page_title.setText(getString(R.string.email_register));
        llCutOperate = (LinearLayout) findViewById(R.id.ll_cut_operate);
        llCutOperateLine = (LinearLayout) findViewById(R.id.ll_cut_operate_line);
        llPhone = (LinearLayout) findViewById(R.id.ll_phone);
        llEmail = (LinearLayout) findViewById(R.id.ll_email);
        tvPhone = (TextView) findViewById(R.id.tv_phone);
        tvEmail = (TextView) findViewById(R.id.tv_email);
        vPhoneLine = (View) findViewById(R.id.v_phone_line);
        vEmailLine = (View) findViewById(R.id.v_email_line);
        llPhone.setOnClickListener(this);
        llEmail.setOnClickListener(this);

    }
    /**
     * 重置 手机 选项卡 背景 和 字体颜色
     */
    void resetPhoneTab() {
        tvPhone.setTextColor(getResources().getColor(R.color.radar_hui));
        vPhoneLine.setBackgroundColor(getResources().getColor(R.color.white));
    }
    /** 选中 手机  选项卡 **/
    void selectPhoneTab () {
        tvPhone.setTextColor(getResources().getColor(R.color.title_color));
        vPhoneLine.setBackgroundColor(getResources().getColor(R.color.title_color));
    }
    @Override
    public void onClick(View view) {
        // Taps for which DialogUtils.isFastClick() reports true are dropped before any page
        // switch.
        if(DialogUtils.isFastClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.ll_phone:
                showPhonePage();
                break;
            /* Email 选项卡 **/
            case R.id.ll_email:
                showEmailPage();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initTitleView();
        // Read before initFragments so the email fragment's arguments carry this value.
        region=getIntent().getStringExtra("region");
        bindViews();
        initFragments();
        initViewPager();
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        selectPage(i);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
