/*
 * Shows a web page under a title. The page is either the URL and title passed as intent extras or,
 * when no URL is given, a privacy and cookie page chosen by locale. onCreate reads the extras
 * before initTitleView and initView, so initView can fall back to the about_us title when none was
 * passed. initData configures the WebView so tapped links stay inside it. SSL errors go to
 * onReceivedSslError, which shows a dialog whose every choice cancels the load.
 */
package com.velleno.vstream.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welteren.core.utils.Toast;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.utils.DataUtils;
import com.velleno.vstream.utils.Utils;

import org.json.JSONObject;

public class AboutUsActivity extends BaseActivity{

	private static final String TAG = AboutUsActivity.class.getSimpleName();
    private Context context;
    private Handler mhandler;

    private WebView wv_content;

    private ProgressDialog pd;
    private boolean progressShow = true;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        context = this;
        Intent intent = getIntent();
        // Either extra may be null. initView handles a null title and initData handles a null URL.
        webURL = intent.getStringExtra("webURL");
        title = intent.getStringExtra("title");
        initTitleView();
        initView();
        initData();
    }

    /**
     * These defaults are overwritten in onCreate by the extras, so they do not guarantee a
     * non-null value.
     */
    String webURL ="";
    String title ="";
    private void initView(){
    	if(title==null||"".equals(title)){
    		title = getString(R.string.about_us);
    	}
        tv_page_title.setText(title);
        wv_content = (WebView) findViewById(R.id.wv_content);
    }

    private void initData() {
		// A null or empty URL skips this block and loads the locale-based privacy page below.
		if (webURL != null && webURL.length() > 0) {
			wv_content.setWebViewClient(new WebViewClient() {
				// 当点击连接的时候继续用WebView对象加载，而不是启动一个浏览器来加载
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}

				@Override
				public void onReceivedSslError(WebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error) {
					// Both WebView clients forward SSL failures to the activity's dialog, so the
					// user sees an explanation before the load is cancelled.
					AboutUsActivity.this.onReceivedSslError(view, handler, error);
				}
			});
			wv_content.getSettings().setJavaScriptEnabled(true);
			// File access is turned off only on this path; JavaScript is enabled on both paths.
			wv_content.getSettings().setAllowFileAccess(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// On API 21 and later, HTTP content on an HTTPS page follows the WebView's
				// compatibility mode rather than the platform default.
				wv_content.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			}
			wv_content.loadUrl(webURL);
			// Returns so the fallback page below does not replace the requested one.
			return;
		}
		// An Italian locale gets the Italian page; every other locale gets the English page.
		boolean isIt = Utils.isIT(context);
		String muURL = "";
		 if(isIt){
			muURL = "https://www.vendor.example/it-it/Informativa-privacy-e-cookie";		
		}else{
			muURL = "https://www.vendor.example/en-us/Cookies-and-Privacy-policy";
			if(Utils.isZh(context))
			muURL = "https://www.vendor.example/en-us/Cookies-and-Privacy-policy";
		}
		wv_content.getSettings().setJavaScriptEnabled(true);
		wv_content.setWebViewClient(new WebViewClient() {
			// 当点击连接的时候继续用WebView对象加载，而不是启动一个浏览器来加载
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;

			}

			@Override
			public void onReceivedSslError(WebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error) {
				AboutUsActivity.this.onReceivedSslError(view, handler, error);
			}
		});
		wv_content.loadUrl(muURL);
	}

	/**
	 * Asks the user on each SSL error. Continue, Cancel and Back all call cancel on the
	 * handler.
	 */
	public void onReceivedSslError(WebView view, final SslErrorHandler mHandler, SslError error) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.web_view_ssl_explain));
		builder.setPositiveButton(getString(R.string.continue_),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mHandler.cancel(); // 不接受证书
					}
				});
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mHandler.cancel();// 不接受证书

					}
				});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Acts only on the release of Back, so a single press is handled once. It cancels
				// the load and closes the dialog; other keys fall through to the dialog's default
				// handling.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
					mHandler.cancel();
					dialog.dismiss();
					return true;
				} else {
					return false;
				}
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.show();
	}


	private void initHandler(){
        mhandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                try {
                    String resultMsg = DataUtils.alert(AboutUsActivity.this,msg);
                    if("2".equals(resultMsg)){
                        Toast.makeShort(AboutUsActivity.this, getString(R.string.enterprise_exist));
                    }else{
                        JSONObject jsonObject = new JSONObject(resultMsg);
                        String about = jsonObject.optString("about");
						String aboutEn = jsonObject.optString("aboutEn");
						if(!Tools.isEmpty(aboutEn))
							aboutEn = jsonObject.getString("aboutEn");
						wv_content.getSettings().setDefaultTextEncodingName("UTF-8");
						if(Utils.isZh(context)){
							wv_content.loadData(about, "text/html; charset=UTF-8", null);
						}else{
							wv_content.loadData(aboutEn, "text/html; charset=UTF-8", null);
						}
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString(), e);
                }
            }
        };
    }

}
