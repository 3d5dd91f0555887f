/*
 * Shows a web page in a WebView. The URL and title come from the launching intent's webURL and
 * title extras; when no URL is given, a privacy policy page chosen by device language is loaded
 * instead. Links tapped inside the page open in the same WebView.
 */
package com.welteren.cay.activity;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welteren.cay.utils.DialogUtils;
import com.velleno.vstream.R;

public class AboutUsActivity extends BaseActivity { 
    private WebView webView;
    private Context context;
    String webUrl = "", title = "";
    private void loadWebPage() {  
        // getStringExtra returns null when the extra is missing, so both a null and an empty URL
        // fall through to the privacy page.
        if (webUrl != null && webUrl.length() > 0) {  
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler,
                        SslError error) {
                    super.onReceivedSslError(view, handler, error);
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Loading the link here and returning true keeps navigation inside this
                    // WebView rather than handing it to another app.
                    view.loadUrl(url);

                    return true;
                }
            });
            
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // setMixedContentMode exists only from Lollipop on, so older versions skip the call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }

            webView.loadUrl(webUrl);
        } else {
            boolean isItalian = DialogUtils.isItalian(this.context);
            String strUrl;
            // Italian locales get the Italian page; every other language gets the same English
            // page.
            if (isItalian) {
                strUrl = "https://www.vendor.example/it-it/Informativa-privacy-e-cookie";
            } else {
                boolean isChinese = DialogUtils.isChineseLanguage(context);
                strUrl = isChinese ? "https://www.vendor.example/en-us/Cookies-and-Privacy-policy"
                        : "https://www.vendor.example/en-us/Cookies-and-Privacy-policy";
            }

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler,
                        SslError error) {
                    super.onReceivedSslError(view, handler, error);
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);

                    return true;
                }
            });

            webView.loadUrl(strUrl);
        } 
    }    
    
    private void initViews() {
        // Falls back to the about-us string when the title extra is missing or empty.
        if (title == null || "".equals(title)) {
            title = getString(R.string.about_us);
        } 
        tv_page_title.setText(title);
        webView = (WebView) findViewById(R.id.wv_content); 
    }  
    
    @Override
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);  
        context = this; 
        
        Intent intent = getIntent();
        // The extras are read before initViews and loadWebPage, because both depend on them.
        webUrl = intent.getStringExtra("webURL"); 
        title = intent.getStringExtra("title");
        this.initTitleView();
        this.initViews(); 
        loadWebPage();
    }   
}
