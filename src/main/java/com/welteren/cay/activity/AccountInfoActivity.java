/*
 * Shows the signed-in account and whether it is bound as email or phone, and handles logout.
 * onCreate loads the default shared preferences before initViews and refreshBindInfo, because both
 * read them. Logout clears the stored login keys and AppConfig.cookie, disconnects every listed
 * device on a background thread and returns to the login screen. A result code of 1000 from any
 * screen launched here is passed on to this screen's caller, and this screen then closes.
 */
package com.welteren.cay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lib.client.base.config.AppConfig;
import lib.common.core.util.text.StringUtils;

import com.welteren.cay.utils.DialogUtils;
import com.welteren.cay.global.FList;
import com.welteren.core.utils.ValidateUtil;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;

import java.util.Map;

public class AccountInfoActivity extends BaseActivity implements
        View.OnClickListener {
    RelativeLayout modifyPwdLayout, threeNumberLayout, emailLayout, phoneLayout;
    View modifyPwdDivider;
    Activity activity;
    private SharedPreferences prefs;
    Button logoutButton;
    AlertDialog logoutDialog;

    TextView threeNumberText, emailText, phoneText;

    private void showLogoutDialog() {
        logoutDialog = DialogUtils.showAlertDialog(activity, getString(R.string.alert_info),
                getString(R.string.logout_alert_info), false, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Rapid repeated taps are ignored, and when that happens the dialog also
                        // stays open.
                        if (DialogUtils.isFastClick()) {
                            return;
                        }
                        if (v.getId() == R.id.btn_ok) {
                            // Each key is removed with its own commit, so each removal is written
                            // synchronously before the next one starts.
                            AccountInfoActivity.this.prefs.edit().remove("USER_ID").commit();
                            AccountInfoActivity.this.prefs.edit().remove("Cookie").commit();
                            AppConfig.cookie = "";
                            AccountInfoActivity.this.prefs.edit().remove("account").commit();
                            AccountInfoActivity.this.prefs.edit().remove("cid").commit();
                            AccountInfoActivity.this.prefs.edit().remove("password").commit();
                            AccountInfoActivity.this.prefs.edit().remove("thridId").commit();
                            AccountInfoActivity.this.prefs.edit().remove("thridName").commit();
                            // Device disconnects run off the UI thread, and the login screen is
                            // started without waiting for them.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Map<String, ?> devices = FList.getInstance().map();
                                    // Disconnect is called only when the list has entries, and
                                    // then with all device keys at once; the list is cleared
                                    // either way.
                                    if (devices.size() > 0) {
                                        DevicesManage.getInstance().disconnectDevice(
                                                devices.keySet().toArray(new String[0]));
                                    }
                                    FList.getInstance().clear();
                                }
                            }).start();
                            Intent intent = new Intent(activity, LoginActivity.class);
                            startActivity(intent);
                            activity.finish();
                        }
                        // Any click that is not rejected as too fast closes the dialog, including
                        // a click on a button other than OK.
                        logoutDialog.dismiss();
                    }
                });
    }

    public void initViews() {
        Resources resources = getResources();
        resources.getDimension(R.dimen.dialog_image_info);
        resources.getDimension(R.dimen.dialog_image_margin_left_info);

        threeNumberLayout = (RelativeLayout) findViewById(R.id.change_3c);
        emailLayout = (RelativeLayout) findViewById(R.id.change_email);
        phoneLayout = (RelativeLayout) findViewById(R.id.change_phone);

        logoutButton = (Button) findViewById(R.id.btn_logout);
        logoutButton.setOnClickListener(this);
        threeNumberText = (TextView) findViewById(R.id.three_number_text);
        emailText = (TextView) findViewById(R.id.email_text);
        phoneText = (TextView) findViewById(R.id.phone_text);

        modifyPwdLayout = (RelativeLayout) findViewById(R.id.modify_login_pwd);
        modifyPwdDivider = findViewById(R.id.v_modify_login_pwd);
        tv_page_title.setText(getString(R.string.account_info));
        modifyPwdLayout.setOnClickListener(this);
        threeNumberLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        String account = prefs.getString("account", "");
        String thridId = prefs.getString("thridId", "");
        String thridName = prefs.getString("thridName", "");
        // When both a third-party id and a third-party name are stored, the name is shown in place
        // of the account, and the password row and its divider are hidden.
        if (!StringUtils.isEmpty(thridId) && !StringUtils.isEmpty(thridName)) {
            account = thridName;
            modifyPwdLayout.setVisibility(View.GONE);
            modifyPwdDivider.setVisibility(View.GONE);
        }
        this.threeNumberText.setText(account);

    }

    void refreshBindInfo() {
        String account = prefs.getString("account", "");
        String phone = "", email = "";
        if (!ValidateUtil.check("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$", account)) {
            phone = account;
        } else
            email = account;
        if (!email.equals(""))
            emailText.setText(email);
        else
            emailText.setText(R.string.unbound);

        // An empty account fails the pattern and lands in phone as "", so both rows show unbound.
        // A phone value of "0" is also shown as unbound.
        if (!phone.equals("0") && !phone.equals(""))
            phoneText.setText("+86-" + phone);
        else
            phoneText.setText(R.string.unbound);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked; any other result goes to the default handling.
        if (resultCode == 1000) {
            setResult(resultCode);
            finish();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Fast repeat clicks are dropped before they are dispatched.
        if(DialogUtils.isFastClick()){
            return;
        }
        switch (v.getId()) {
            case R.id.modify_login_pwd:
                // Request code 1000 is passed here, although onActivityResult checks only the
                // result code.
                startActivityForResult(new Intent(this, ModifyPasswordActivity.class), 1000);
                break;
            case R.id.btn_logout:
                showLogoutDialog();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        activity = this;
        this.initTitleView();
        this.initViews();
        this.refreshBindInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reading on resume shows account changes made on other screens; on first display this
        // runs in addition to the call in onCreate.
        this.refreshBindInfo();
    }
}
