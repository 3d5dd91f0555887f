/*
 * Shows a settings screen whose alarm switch is an ImageView; its selected state mirrors the
 * "isAlarm" entry in the default SharedPreferences, which defaults to true. onCreate must load the
 * preferences before initSettings reads them, and initViews must find the views first. When
 * "isLocal" is stored as true, the alarm row is hidden again after initViews made it visible.
 */
package com.welteren.cay.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welteren.cay.utils.DialogUtils;
import com.welteren.core.utils.Toast;
import com.velleno.vstream.R;

public class SetActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = SetActivity.class.getSimpleName();
    private Context context;
    private SharedPreferences preferences;
    private LinearLayout llAlarmSet;
    private ImageView ivAlarmSet;
    private LinearLayout llMcodecSet;
    private ImageView ivMcodecSet;

    private void initViews() {
        tv_page_title.setText(getString(R.string.set));
        llAlarmSet = (LinearLayout) findViewById(R.id.ll_alarm_set);
        ivAlarmSet = (ImageView) findViewById(R.id.iv_alarm_set);
        llMcodecSet = (LinearLayout) findViewById(R.id.ll_mcodec_set);
        ivMcodecSet = (ImageView) findViewById(R.id.iv_mcodec_set);

        llAlarmSet.setVisibility(View.VISIBLE);
        llMcodecSet.setVisibility(View.VISIBLE);

    }

    private void initSettings() {
        ivAlarmSet.setOnClickListener(this);
        // Same key and true default as in onClick, so the icon and the toggle agree on a first run
        // with nothing stored.
        boolean isAlarm = preferences.getBoolean("isAlarm", true);
        ivAlarmSet.setSelected(isAlarm);

        ivMcodecSet.setOnClickListener(this);
        boolean isLocal = preferences.getBoolean("isLocal", false);
        if (isLocal) {
            llAlarmSet.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View view) {
        if (DialogUtils.isFastClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.iv_alarm_set:
                // Reads the stored value rather than the icon state, flips it and writes it back;
                // e.g. a stored true becomes false, the icon is deselected and the "off" string is
                // shown.
                boolean isAlarm = preferences.getBoolean("isAlarm", true);
                isAlarm = !isAlarm;
                int info = isAlarm ? R.string.on : R.string.off;
                ivAlarmSet.setSelected(isAlarm);
                Toast.makeShort(context, getString(info));
                preferences.edit().putBoolean("isAlarm", isAlarm).commit();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        Log.i(TAG, "on create");
        context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        initTitleView();
        initViews();
        initSettings();
    }
}
