/*
 * Builds the registration screen: a ViewPager of registration fragments under a phone/e-mail tab
 * header whose colours follow the selected page. onCreate runs title setup, reads the "region"
 * extra, then initComponent, initViewPager and initData in that order. initViewPager passes the
 * region to the e-mail fragment as an argument, hides the tab header rows and adds only that
 * fragment. Tab taps and page changes both go through showPhone or showEmail, which recolour the
 * tabs and move the pager.
 */
package com.velleno.vstream.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.velleno.vstream.R;
import com.velleno.vstream.adapter.MainFragmentAdapter;
import com.velleno.vstream.fragment.register.EmailFragment;
import com.velleno.vstream.fragment.register.PhoneFragment;
import com.velleno.vstream.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    RelativeLayout phone_register, email_register;
    Context mcontext;
    private ViewPager viewPager;
    /**
     * The "en" default is overwritten in onCreate; getStringExtra returns null when the intent has
     * no "region" extra, so the fragment then receives null.
     */
    String region = "en";
    private FragmentManager fragmentManager;
    private PhoneFragment phoneFragment;
    private EmailFragment emailFragment;
    private List<Fragment> fragments;
    private LinearLayout ll_phone;
    private LinearLayout ll_email;
    private LinearLayout ll_cut_operate;
    private LinearLayout ll_cut_operate_line;
    private TextView tv_phone, tv_email;
    private View v_phone_line, v_email_line;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        mcontext = this;
        initTitleView();
        // Must be read before initViewPager, which copies region into the e-mail fragment's
        // argument bundle.
        region = getIntent().getStringExtra("region");

        // initComponent has to run first because initViewPager hides ll_cut_operate and
        // ll_cut_operate_line, which are only looked up here.
        initComponent();
        initViewPager();
        initData();
    }

    public void initComponent() {
        hideRightOperate();
        tv_page_title.setText(getString(R.string.email_register));
        ll_cut_operate = (LinearLayout) findViewById(R.id.ll_cut_operate);
        ll_cut_operate_line = (LinearLayout) findViewById(R.id.ll_cut_operate_line);
        ll_phone = (LinearLayout) findViewById(R.id.ll_phone);
        ll_email = (LinearLayout) findViewById(R.id.ll_email);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_email = (TextView) findViewById(R.id.tv_email);
        v_phone_line = findViewById(R.id.v_phone_line);
        v_email_line = findViewById(R.id.v_email_line);
        ll_phone.setOnClickListener(this);
        ll_email.setOnClickListener(this);
    }

    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // Page changes call back into onPageSelected, which keeps the tab colours in step with
        // swipes.
        viewPager.setOnPageChangeListener(this);
        fragments = new ArrayList<>();
        phoneFragment = new PhoneFragment();
        emailFragment = new EmailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("region", region);
        emailFragment.setArguments(bundle);
        tv_page_title.setText(getString(R.string.email_register));
        ll_cut_operate_line.setVisibility(View.GONE);
        ll_cut_operate.setVisibility(View.GONE);
        // Only e-mail registration is offered
        fragments.add(emailFragment);
    }

    private void initData() {
        fragmentManager = getSupportFragmentManager();
        // The adapter is built from the fragments list filled in initViewPager, so initData must
        // follow it.
        MainFragmentAdapter adapter = new MainFragmentAdapter(fragmentManager, fragments);
        viewPager.setAdapter(adapter);
        // Highlights the phone tab and selects page 0, which holds the e-mail fragment because it
        // is the only page added.
        showPhone();
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        showBtn(i);
    }

    /**
     * Maps a page index to a tab: 0 highlights phone, 1 highlights e-mail, and any other index
     * changes nothing.
     */
    private void showBtn(int i) {
        switch (i) {
            case 0:
                showPhone();
                break;
            case 1:
                showEmail();
                break;
            default:
                break;
        }
    }

    private void showEmail() {
        phoneChangeGray();
        emailChangeRed();
        // ViewPager clamps an index past the end to the last page, so with one page this stays on
        // page 0.
        viewPager.setCurrentItem(1);
    }

    private void showPhone() {
        phoneChangeRed();
        emailChangeGray();
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }


    /**
     * Selected style: text and underline both use title_color.
     */
    void emailChangeRed() {
        tv_email.setTextColor(getResources().getColor(R.color.title_color));
        v_email_line.setBackgroundColor(getResources().getColor(R.color.title_color));
    }

    /**
     * Unselected style: radar_hui text and a white underline, which blends the underline into the
     * background.
     */
    void emailChangeGray() {
        tv_email.setTextColor(getResources().getColor(R.color.radar_hui));
        v_email_line.setBackgroundColor(getResources().getColor(R.color.white));
    }

    void phoneChangeRed() {
        tv_phone.setTextColor(getResources().getColor(R.color.title_color));
        v_phone_line.setBackgroundColor(getResources().getColor(R.color.title_color));
    }

    void phoneChangeGray() {
        tv_phone.setTextColor(getResources().getColor(R.color.radar_hui));
        v_phone_line.setBackgroundColor(getResources().getColor(R.color.white));
    }

    @Override
    public void onClick(View v) {
        // Taps that Utils.isFastDoubleClick reports as a fast repeat are dropped before any tab
        // switch.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.ll_phone:
                showPhone();
                break;
            case R.id.ll_email:
                showEmail();
                break;
        }
    }
}
