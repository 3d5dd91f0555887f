/*
 * Shows a settings screen whose alarm switch is stored in the app's default SharedPreferences
 * under "isAlarm", default true. setUpView copies the stored value into the switch image's
 * selected state and hides the alarm row when "isLocal" is true. StartPageActivity writes
 * "isLocal" for one OEM build. Both switch images get this activity as click listener, but onClick
 * only handles the alarm image. Each tap flips the stored value, updates the image, shows an
 * on/off toast and commits.
 */
package com.velleno.vstream.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welteren.core.utils.Toast;
import com.velleno.vstream.R;
import com.velleno.vstream.utils.Utils;

/**
 * 设置界面
 */

public class SetActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "SetActivity";

    private ImageView iv_alarm_set;
    private ImageView iv_mcodec_set;

    private LinearLayout ll_alarm_set;
    private LinearLayout ll_mcodec_set;

    private Context mcontext;

    // 拿到SharedPreferences
    private SharedPreferences session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        Log.i(TAG, "on create");
        mcontext = this;
        // Has to be assigned before setUpView, which reads both flags from it.
        session = PreferenceManager.getDefaultSharedPreferences(this);
        initTitleView();
        initView();
        setUpView();
    }

    // 初始化控件
    private void initView() {
        tv_page_title.setText(getString(R.string.set));
        ll_alarm_set = (LinearLayout) this.findViewById(R.id.ll_alarm_set);
        iv_alarm_set = (ImageView) this.findViewById(R.id.iv_alarm_set);
        ll_mcodec_set = (LinearLayout) this.findViewById(R.id.ll_mcodec_set);
        iv_mcodec_set = (ImageView) this.findViewById(R.id.iv_mcodec_set);
        ll_alarm_set.setVisibility(View.VISIBLE);
        ll_mcodec_set.setVisibility(View.VISIBLE);
    }

    // 对界面进行设置
    private void setUpView() {
        // 报警开关
        iv_alarm_set.setOnClickListener(this);
        // When "isAlarm" was never written, the switch shows as on.
        boolean isTrue = session.getBoolean("isAlarm", true);
        iv_alarm_set.setSelected(isTrue);

        iv_mcodec_set.setOnClickListener(this);
        boolean isLocal = session.getBoolean("isLocal", false);
        if (isLocal) {
            // The codec row stays visible; only the alarm row depends on this flag.
            ll_alarm_set.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (Utils.isFastDoubleClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.iv_alarm_set:// 报警开关
                // Flips the stored value rather than the view state. For example, stored true
                // gives false, the image is deselected and the "off" string is shown.
                boolean isTrue = !session.getBoolean("isAlarm", true);
                int resId = isTrue ? R.string.on : R.string.off;
                iv_alarm_set.setSelected(isTrue);
                Toast.makeShort(mcontext, getString(resId));
                // commit writes synchronously, so the new value is stored before the next tap
                // reads it.
                session.edit().putBoolean("isAlarm", isTrue).commit();
                break;
        }
    }
}
