/*
 * Shows the installed app version and asks the server whether a newer one exists, offering a
 * download link when it does. onCreate sets up the title, the views, the handler and then the
 * request, in that order, because initData passes mhandler to HttpOperate.request. The reply
 * arrives in handleMessage, which closes the loading dialog and compares the server's appversion
 * with the built-in version number. It then sets isLatestVersion, which the upgrade button reads.
 * Until a reply says otherwise the flag stays true, so tapping the button only reports that the
 * app is current.
 */
package com.velleno.vstream.activity;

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

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.data.SessionManager;
import com.velleno.vstream.utils.DataUtils;
import com.velleno.vstream.utils.Utils;

import org.json.JSONObject;

public class APPUpgradeActivity extends BaseActivity implements View.OnClickListener{

	private static final String TAG = APPUpgradeActivity.class.getSimpleName();
    private Context context;
    private Handler mhandler;
    private LinearLayout ll_current_version,ll_latest_version;
    private Button btn_upgrade;
    private TextView tv_current_version,tv_latest_version,tv_latest_title,tv_privacy_policy,tv_explain_line;

    private AlertDialog dialog;
    private ProgressDialog pd;

    private boolean isLatestVersion = true; //是否是最新版本
    /**
     * True while the loading dialog opened in initData is showing; handleMessage checks it so pd
     * is dismissed once, and only if it was shown.
     */
    private boolean progressShow = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_upgrade);
        context = this;
        initTitleView();
        initView();
        initHandler();
        initData();
    }
    
    private void initView(){
        tv_page_title.setText(getString(R.string.app_upgrade));
		ll_current_version = (LinearLayout) findViewById(R.id.ll_current_version);
		ll_latest_version = (LinearLayout) findViewById(R.id.ll_latest_version);
		ll_current_version.setVisibility(View.VISIBLE);
		ll_latest_version.setVisibility(View.VISIBLE);
		tv_current_version = (TextView) findViewById(R.id.tv_current_version);
		tv_latest_version = (TextView) findViewById(R.id.tv_latest_version);
		tv_latest_title = (TextView) findViewById(R.id.tv_latest_title);
		tv_privacy_policy = (TextView) findViewById(R.id.tv_privacy_policy);
		tv_explain_line = (TextView) findViewById(R.id.tv_explain_line);
		btn_upgrade = (Button) findViewById(R.id.btn_upgrade);
		btn_upgrade.setOnClickListener(this);
		tv_privacy_policy.setOnClickListener(this);

		tv_current_version.setText(Utils.getVersion(context));
	}

	private void initData(){
		progressShow = true;
        pd = Utils.loading(context, getString(R.string.data_loading));
		// The app key is appended as the last path segment. The body passed along is an empty JSON
		// object, "{}", even though the method is GET.
		String url = "http://erp.platform.example:8080/p6s/api/mgr/enterprise/version/" + ErpConstants.WELTEREN_APPKEY;
		JSONObject jsonObject = new JSONObject();
		HttpOperate.request(mhandler, url, HttpOperate.METHOD_GET, jsonObject.toString());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_upgrade:
			if(isLatestVersion){
				Toast.makeShort(context, getString(R.string.current_latest_version));
			}else{
				dialog = Utils.dialogUpgrade(context, getString(R.string.alert_info), getString(R.string.new_upgrade_app_version), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(v.getId()==R.id.btn_ok){
							String object_logo = SessionManager.getInstance().getStringValue(context, "object_logo");
							String url = ErpConstants.DOWNLOAD_VERSION_P6S;
							// The download link depends on the object_logo stored in the session.
							// "c365" and "AnShiCloud" each get their own link; any other value,
							// including an empty or missing one, keeps the P6S link.
							if(!Tools.isEmpty(object_logo)&&"c365".equals(object_logo)){
								url = ErpConstants.DOWNLOAD_VERSION_C365;
							}else if(!Tools.isEmpty(object_logo)&&"AnShiCloud".equals(object_logo)){
								url = ErpConstants.DOWNLOAD_VERSION_ANSHICLOUD;
							}
							// ACTION_VIEW hands the link to an app that can open the URL, so the
							// download happens outside this screen.
							Uri loadurl= Uri.parse(url);
							Intent intent=new Intent(Intent.ACTION_VIEW,loadurl);
							startActivity(intent);
						}
						// Runs for either button, so any button other than OK just closes the
						// dialog.
						dialog.dismiss();
					}
				}, getString(R.string.upgrade));
			}
			break;
		}
	}


    private void initHandler(){
        mhandler = new Handler(){

            @Override
            public void handleMessage(Message msg) {
                try {
                    if(progressShow){
                        progressShow = false;
                        pd.dismiss();
                    }
                    // A result of "2" shows the enterprise_exist toast. Any other result is parsed
                    // as a JSON object, and a parse failure is caught below and only logged.
                    String resultMsg = DataUtils.alert(context,msg);
                    if("2".equals(resultMsg)){
                        Toast.makeShort(context, getString(R.string.enterprise_exist));
                    }else{
                        JSONObject jsonObject = new JSONObject(resultMsg);
                        String nowversion = "";
                        String newversion = jsonObject.optString("appversion");
						// Strips the V prefix case-insensitively because the comparison below
						// needs the bare number, e.g. "v2.1.0" becomes "2.1.0". The whole string
						// is uppercased and every V in it is removed, not just the first.
						if (!Tools.isEmpty(newversion) && newversion.toUpperCase().contains("V"))newversion = newversion.toUpperCase().replace("V","");
						if (!Tools.isEmpty(newversion) && Utils.isVersionSize(newversion, ErpConstants.WELTEREN_VERSION_NO)) {// 是否是新版本,返回true是，返回false不是
							isLatestVersion = false;

							String newcontent = Utils.isZh(context)?jsonObject.optString("appcontent"):jsonObject.optString("appcontentEn");
							if(Tools.isEmpty(newcontent))
								Utils.getVersion(context);

							// The label shows appversion exactly as received, with any V still
							// present, not the stripped value used for the comparison.
							tv_latest_version.setText(jsonObject.getString("appversion"));
							tv_explain_line.setVisibility(View.VISIBLE);
						} else {
							// Reached when appversion is empty or not newer. The latest-version
							// title is replaced by the current-latest message and the explanation
							// line is hidden.
							nowversion = getString(R.string.current_latest_version);
							tv_latest_title.setText(nowversion);
							tv_explain_line.setVisibility(View.GONE);
						}

                    }
                } catch (Exception e) {
                    // Any failure, including malformed JSON, is only logged. The labels keep their
                    // layout defaults and isLatestVersion keeps its last value.
                    Log.e(TAG, e.toString(), e);
                }
            }
        };
    }

}
