/*
 * Shows the installed app version and asks a server for the latest one, offering a browser
 * download when the server reports a newer version. onCreate builds the views, then the response
 * handler, and only then sends the request, because the request is handed that handler and the
 * handler writes into those views. The handler sets isLatestVersion, which the upgrade button
 * checks. That flag stays true until a newer version arrives, so before a reply, or after a failed
 * or unparsable one, the button only reports that the app is current.
 */
package com.welteren.cay.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import lib.client.base.config.AppConfig;
import lib.client.base.http.HttpUtil;
import lib.common.core.util.text.StringUtils;

import com.welteren.cay.config.AppConfigManager;
import com.welteren.cay.utils.DialogUtils;
import com.welteren.cay.utils.LoginResultParser;
import com.welteren.core.utils.Toast;
import com.velleno.vstream.R;

import org.json.JSONObject;

public class APPUpgradeActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = APPUpgradeActivity.class.getSimpleName();
    private Context context;
    private LinearLayout currentVersionLayout, latestVersionLayout;
    private TextView privacyPolicyText, explainLineText, latestTitleText;
    TextView currentVersionText, latestVersionText;
    private Button upgradeButton;
    private Handler upgradeHandler;
    /**
     * Starts as true and is only ever cleared, which happens once the server reports a newer
     * version.
     */
    private boolean isLatestVersion = true;
    private ProgressDialog progressDialog;
    /**
     * Set while a request is in flight, so that only the first response dismisses the progress
     * dialog.
     */
    private boolean isRequesting = false;
    private AlertDialog alertDialog;
    private void requestVersion() {
        this.isRequesting = true;
        this.progressDialog = DialogUtils.showProgress(this.context, getString(R.string.data_loading));
        // The app key loaded into AppConfig at application start forms the last path segment; the
        // request body is an empty JSON object.
        String url = "http://erp.cloud.example:8080/p6s/api/mgr/enterprise/version/" + AppConfig.appKey;
        JSONObject jsonObject = new JSONObject();
        HttpUtil.request(upgradeHandler, url, 1, jsonObject.toString());
    }

    @SuppressLint({"HandlerLeak", "DefaultLocale"})
    private void createUpgradeHandler() {
        this.upgradeHandler = new Handler(){
            @Override
            public void handleMessage(Message message) {
                try {
                    if (APPUpgradeActivity.this.isRequesting) {
                        APPUpgradeActivity.this.isRequesting = false;
                        // The dialog is dismissed before the response is parsed, so it closes even
                        // when parsing later fails.
                        APPUpgradeActivity.this.progressDialog.dismiss();
                    }
                    String rsp = LoginResultParser.parse(APPUpgradeActivity.this.context, message);
                    // A parser result of "2" is reported as a toast and ends handling without
                    // touching the version views.
                    if ("2".equals(rsp)) {
                        Toast.makeShort(context, getString(R.string.enterprise_exist));
                        return;
                    }
                    JSONObject object = new JSONObject(rsp);
                    String lastAppVersion = object.optString("appversion");
                    boolean newAppVerson;
                    if (!StringUtils.isEmpty(lastAppVersion)) {
                        // Strips every V so the comparison sees only the number; for example,
                        // "v2.1.0" becomes "V2.1.0" and then "2.1.0". The rest of the string is
                        // upper-cased as well.
                        if (lastAppVersion.toUpperCase().contains("V")) {
                            lastAppVersion = lastAppVersion.toUpperCase().replace("V", "");
                        }
                        // A true result is treated as the server holding a newer version than
                        // AppConfig.versionName.
                        newAppVerson = DialogUtils.compareVersion(lastAppVersion, AppConfig.versionName);
                        if (newAppVerson) {
                            APPUpgradeActivity.this.isLatestVersion = false;
                            boolean lang = DialogUtils.isChineseLanguage(APPUpgradeActivity.this.context);
                            String updateInfo = object.optString(lang ? "appcontent" : "appcontentEn");
                            if (StringUtils.isEmpty(updateInfo)) {
                                APPUpgradeActivity.this.getString(R.string.app_version);
                            }

                            // Displays the raw appversion field, so a leading v stays visible even
                            // though the comparison stripped it.
                            latestVersionText.setText(object.getString("appversion"));
                            explainLineText.setVisibility(View.VISIBLE);
                            return;
                        }
                    }
                    // Reached when appversion is empty or not newer: the title says the app is
                    // current and the explain line is hidden.
                    String latestVersionTitle = getString(R.string.current_latest_version);
                    latestTitleText.setText(latestVersionTitle);
                    explainLineText.setVisibility(View.GONE);

                } catch (Exception e) {
                    // Any parse or view error is only logged, which leaves the screen as initViews
                    // set it and isLatestVersion unchanged.
                    Log.e(TAG, e.toString(), e);
                }
            }
        };
    }

    private void initViews() {
        this.tv_page_title.setText(getString(R.string.app_upgrade));
        this.currentVersionLayout = (LinearLayout) findViewById(R.id.ll_current_version);
        this.latestVersionLayout = (LinearLayout) findViewById(R.id.ll_latest_version);
        this.currentVersionLayout.setVisibility(View.VISIBLE);
        latestVersionLayout.setVisibility(View.VISIBLE);
        this.currentVersionText = (TextView) findViewById(R.id.tv_current_version);
        this.latestVersionText = (TextView) findViewById(R.id.tv_latest_version);
        this.latestTitleText = (TextView) findViewById(R.id.tv_latest_title);
        this.privacyPolicyText = (TextView) findViewById(R.id.tv_privacy_policy);
        this.explainLineText = (TextView) findViewById(R.id.tv_explain_line);
        this.upgradeButton = (Button) findViewById(R.id.btn_upgrade);
        this.upgradeButton.setOnClickListener(this);
        this.privacyPolicyText.setOnClickListener(this);
        this.currentVersionText.setText(getString(R.string.app_version));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_upgrade:
                // Until the handler finds a newer version, this button only shows a toast.
                if (this.isLatestVersion) {
                    Toast.makeShort(this.context, getString(R.string.current_latest_version));
                    return;
                }
                this.alertDialog = DialogUtils.showConfirmDialog(this.context, getString(R.string.alert_info),
                    getString(R.string.new_upgrade_app_version), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.btn_ok) {
                            String logo = AppConfigManager.getInstance().getString(APPUpgradeActivity.this.context, "object_logo");
                            String url = AppConfig.urlDefault;
                            // The download link depends on the stored logo value.
                            // MyApplication.onCreate stores a value that matches neither string,
                            // so the default URL is chosen unless that value is changed.
                            if (!StringUtils.isEmpty(logo) && "c365".equals(logo)) {
                                url = AppConfig.urlC365;
                            } else if (!StringUtils.isEmpty(logo) && "AnShiCloud".equals(logo)) {
                                url = AppConfig.urlAnShi;
                            }
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            APPUpgradeActivity.this.startActivity(intent);
                        }
                        // Every button in the confirm dialog closes it, whether or not the browser
                        // was opened.
                        alertDialog.dismiss();
                    }
                }, getString(R.string.upgrade));

                return;

            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_upgrade);
        this.context = this;
        initTitleView();
        this.initViews();
        // The handler must exist before requestVersion, which passes it to HttpUtil; the views the
        // handler updates already exist by this point.
        this.createUpgradeHandler();
        this.requestVersion();

    }

}
