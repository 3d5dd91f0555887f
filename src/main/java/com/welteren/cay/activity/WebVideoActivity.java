/*
 * Shows a web page in a WebView and moves the page's HTML5 video into a full-screen container when
 * the player asks for it. VideoChromeClient's onShowCustomView hides the WebView and header,
 * forces landscape and adds the player view to videoContainer; onHideCustomView undoes those steps
 * and forces portrait. The customView field is the state they share: non-null means full screen is
 * up, and the back key checks it before leaving. onCreate reads the URL and title from the intent
 * and binds the views, then swaps in a page client that keeps link clicks inside the WebView
 * before loading.
 */
package com.welteren.cay.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import common.lang.text.core.util.StringUtils;

import com.welteren.core.utils.Toast;
import com.velleno.vstream.R;

/**
 * webview全屏播放视频
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebVideoActivity extends BaseActivity{
    
    /**
     * Player view received in onShowCustomView; non-null exactly while full-screen video is
     * showing, which isCustomViewShowing and the back key rely on.
     */
    private View customView;
    private FrameLayout videoContainer;
    private VideoChromeClient chromeClient;
    /**
     * Updated by onConfigurationChanged: false for landscape, true for portrait; any other
     * orientation value leaves it as it was.
     */
    private Boolean portrait = true;
    /**
     * Kept from onShowCustomView so onHideCustomView can tell the WebView the full-screen view is
     * gone.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    private WebView webView;
    /**
     * onCreate overwrites this with the "url" intent extra before its loadUrl call, so this
     * initial value is not what onCreate loads.
     */
    private String url = "http://look.appjx.cn/mobile_api.php?mod=news&id=12604";
    private Context context;
    /**
     * Shared by DoubleClickListener: counts presses in the current pair and goes back to 0 after
     * every second press.
     */
    private int clickCount = 0;
    private long firstClickTime, secondClickTime;
    private DoubleClickListener touchListener = new DoubleClickListener();

    /**
     * Counts presses on the video container in pairs and shows a toast when the two presses of a
     * pair fall less than 500 ms apart.
     */
    class DoubleClickListener implements View.OnTouchListener{

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Only ACTION_DOWN is counted, so each tap adds one, whatever move and up events
            // follow it.
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    clickCount++;
                    if(clickCount == 1){
                        firstClickTime = System.currentTimeMillis();
                    }else if(clickCount == 2){
                        secondClickTime = System.currentTimeMillis();
                        // Presses at 1000 ms and 1300 ms give 300, under 500, so the toast shows;
                        // presses at 1000 ms and 1800 ms give 800 and show nothing.
                        if(secondClickTime - firstClickTime < 500){
                            Toast.makeShort(context, getString(R.string.double_click_screen));
                        }

                        // The pair is cleared whether or not it was fast enough, so a third press
                        // starts a new pair instead of being compared with the second.
                        clickCount = 0;
                        firstClickTime = 0;
                        secondClickTime = 0;
                    }
                    break;
            }
            // Returning true consumes every event, including the ones that were not counted.
            return true;
        }   
    };

    @SuppressLint("InflateParams")
    public class VideoChromeClient extends WebChromeClient {

        private View loadingView; // 加载视频的进度loadingView
        private Bitmap defaultPoster; // 默认的影片截图

        @Override
        public Bitmap getDefaultVideoPoster() {
            // 如果视频没有设置poster, 就使用这个Bitmap对象当做海报图
            if (defaultPoster == null) {
                // Decoded on the first request only and cached in defaultPoster for later calls.
                defaultPoster = BitmapFactory
                        .decodeResource(WebVideoActivity.this.getResources(), R.drawable.info_backgound);
            }
            return defaultPoster;
        }

        @Override
        public View getVideoLoadingProgressView() {
            // 视频加载时进程loadingView
            if (loadingView == null) {
                // Inflated once without a parent and reused on every later request.
                loadingView = LayoutInflater.from(WebVideoActivity.this)
                        .inflate(R.layout.video_loading_progress, null);
            }
            return loadingView;
        }

        /**
         * When a custom view is already showing, the new one is refused by calling its callback's
         * onCustomViewHidden at once, and the view already in the container stays.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // 全屏播放按钮点击后
            portrait.booleanValue();
            // 强制转换为横屏显示
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // webview去除标题
            webView.setVisibility(View.GONE);
            ll_page_header.setVisibility(View.GONE);

            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            // View and callback are stored together so onHideCustomView, also reached through the
            // back key, can remove the view and notify the WebView.
            videoContainer.addView(view);
            customView = view;
            customViewCallback = callback;
            videoContainer.setVisibility(View.VISIBLE);
            ll_page_header.setVisibility(View.GONE);
        }

        @Override
        public void onHideCustomView() {
            // Returns early when nothing is showing, so a repeated call changes nothing.
            if (customView == null) {
                return;
            }

            // 恢复原状态（竖屏）
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            customView.setVisibility(View.GONE);

            videoContainer.removeView(customView);// 删除视频view
            // Cleared here so the next back press leaves the page instead of trying to close full
            // screen again.
            customView = null;
            videoContainer.setVisibility(View.GONE);
            customViewCallback.onCustomViewHidden();
            webView.setVisibility(View.VISIBLE);
            ll_page_header.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // 设置程序标题栏名字
            setTitle(title);
        }
    }

    // 记录当前屏幕方向
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("testwebview", "=====<<<  onConfigurationChanged  >>>=====");
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            portrait = false;
            // 横屏
            Log.i("webview","   现在是横屏1");
            
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            portrait = true;
            Log.i("webview","   现在是竖屏1");
            // 竖屏
        }
    }

    // 设置回退
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first leaves full screen and consumes the key; only when no video is full screen
        // does it blank the page and close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isCustomViewShowing()) {
                hideCustomView();
                return true;
            }
            // The current page, and any video in it, is replaced by a blank one before the
            // activity closes.
            webView.loadUrl("about:blank");
            WebVideoActivity.this.finish();
            Log.i("testwebview", "===>>>2");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Goes through the chrome client so the back key and the WebView's own exit share one
     * teardown.
     */
    public void hideCustomView() {
        chromeClient.onHideCustomView();
    }

    public boolean isCustomViewShowing() {
        return customView != null;
    }
    /**
     * Shows the WebView and header when a page finishes and hides both when a load reports an
     * error; onCreate installs a subclass of it that also handles links.
     */
    public class WebPageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i("onPageFinished", "onPageFinished>>>>>>" + url);
            webView.setVisibility(View.VISIBLE);
            ll_page_header.setVisibility(View.VISIBLE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i("onPageStarted", "onPage               Started" + url);
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.i("onPageStarted", "错误");
            webView.setVisibility(View.GONE);
            ll_page_header.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("webviewtest","shouldOverrideUrlLoading: "+url);
            return false;
        }
    }

    /**
     * Must run after setContentView, since it finds views in that layout; it also stores
     * chromeClient, which hideCustomView needs.
     */
    private void initWebView(){
        videoContainer = findViewById(R.id.video_view);
        videoContainer.setOnTouchListener(touchListener);
        webView = findViewById(R.id.video_webview);
        // 设置支持缩放
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSavePassword(true);
        // LOAD_NO_CACHE makes every load come from the network rather than the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 设置是否支持保存数据表单功能。这里注意如果设置该标志为true,则android WebView 会自动对用户输入到数据表单的信息进行保存
        settings.setSaveFormData(true);
        // 设置是否允许webview执行javascript的脚本。默认是不允许执行的。
        settings.setJavaScriptEnabled(true);
        // 设置是否启用地理定位功能。这里的意思是是否允许网页使用地理定位的JavaScript接口。
        settings.setGeolocationEnabled(true);
        // 设置定位服务担任数据库路径
        settings.setGeolocationDatabasePath("/data/com.welteren.html5webview/databases/");
        // 设置是否开启DOM存储api权限。默认为false,如果设置为true,webview将会开启dom存储api。
        settings.setDomStorageEnabled(true);
        chromeClient = new VideoChromeClient();
        webView.setWebChromeClient(chromeClient);
        // Replaced in onCreate by a subclass of WebPageClient, so this instance serves only until
        // then.
        webView.setWebViewClient(new WebPageClient());

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which comes two steps later.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.activity_web_view);
        // Kept for DoubleClickListener's toast.
        context = this;
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        String title = intent.getStringExtra("title");
        // A missing or empty "title" extra falls back to the demo_center string.
        if(StringUtils.isEmpty(title)){
            title = getString(R.string.demo_center);
        }
        // Runs before tv_page_title is used on the next line.
        initTitleView();
        tv_page_title.setText(title);
        initWebView();
        webView.getSettings().setJavaScriptEnabled(true);
        /**
         * 设置代理,使点击网页里面的链接还是在当前的webView里跳转,否则系统会调用外部浏览器
         */
        webView.setWebViewClient(new WebPageClient() {
            
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                // Defers to the default handling, which cancels the load on an SSL error.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {// 重写此方法表明点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边
                // Loads the link in this same view; returning true tells the WebView not to handle
                // it again.
                view.loadUrl(url);
                return true;
            }
        });
        // 加载需要显示的网页
        webView.loadUrl(url);
        
    }
}
