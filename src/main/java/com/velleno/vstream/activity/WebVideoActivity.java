/*
 * Displays a web page named by the "url" and "title" extras in a WebView and lets HTML5 video go
 * fullscreen in a separate container. initwidget configures the WebView and installs
 * xWebChromeClient and a plain xWebViewClientent; onCreate then replaces the view client with one
 * that loads every link in the same view and sends SSL errors to a dialog. When the page requests
 * fullscreen, xWebChromeClient moves the video view into fl_video and forces landscape, and
 * onHideCustomView reverses it. xCustomView is the shared state that tells onKeyDown whether back
 * leaves fullscreen or closes the screen.
 */
package com.velleno.vstream.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.welteren.core.utils.Toast;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;

/**
 * explain：支持html5视频播放，横竖切换
 */
public class WebVideoActivity extends BaseActivity{
    //声明自己的webview
    private WebView wv_video;
    //播放网络视频的全屏
    private View xCustomView;
    //播放网络视频全屏时，承载视频的容器
    private FrameLayout fl_video;
    //退出全屏的接口类
    private WebChromeClient.CustomViewCallback xCustomViewCallback;
    //声明自己的客户端
    private xWebChromeClient xwebchromeclient;
    //在全屏状态下是否是竖屏（默认是：true）
    private Boolean islandport = true;
    /**
     * Context for the double-tap toast.
     */
    private Context mcontext;

    /**
     * Replaced by the "url" extra in onCreate, even when that extra is absent.
     */
    private String url = "http://look.appjx.cn/mobile_api.php?mod=news&id=12604";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.activity_web_view);

        mcontext = this;
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        String title = intent.getStringExtra("title");
        // A missing or empty title extra falls back to the demo-center string.
        if (Tools.isEmpty(title)) {
            title = getString(R.string.demo_center);
        }
        initTitleView();
        tv_page_title.setText(title);

        // initwidget must run first because it finds wv_video; the client it installs is replaced
        // a few lines below.
        initwidget();
        wv_video.getSettings().setJavaScriptEnabled(true);
        //进行设置
        WebViewClient client = new xWebViewClientent() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation loads in this WebView; returning true tells the WebView not to
                // handle it again itself.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Delegates to the activity's dialog so the user picks how to handle the
                // certificate error.
                WebVideoActivity.this.onReceivedSslError(view, handler, error);
            }

        };
        wv_video.setWebViewClient(client);
        wv_video.loadUrl(url);

    }

    public void onReceivedSslError(WebView view, SslErrorHandler mHandler, SslError error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.web_view_ssl_explain));
        builder.setPositiveButton(getString(R.string.continue_), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mHandler.cancel();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mHandler.cancel();

            }
        });
        // Acts on back only on key release, so the down event does nothing; it cancels the pending
        // load and closes the dialog, and returning true consumes the key.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    mHandler.cancel();
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }



    /**
     * explain：初始化界面元素
     */
    private void initwidget() {
        fl_video = (FrameLayout) findViewById(R.id.video_view);
        // Touches on the fullscreen container go to the double-tap counter.
        fl_video.setOnTouchListener(listClick);
        wv_video = (WebView) findViewById(R.id.video_webview);


        WebSettings webSetting = wv_video.getSettings();//对WebView进行配置和管理
        //默认支持缩放,这里我们不妨对其配置
        webSetting.setBuiltInZoomControls(true);
        //支持缩放细节设置
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Wide viewport with overview mode lays the page out at its own viewport width and then
        // zooms out to fit the screen.
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);

        webSetting.setSavePassword(true);
        //设置缓存模式
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSetting.setSaveFormData(true);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setGeolocationEnabled(true);
        webSetting.setGeolocationDatabasePath("/data/com.welteren.html5webview/databases/");
        // 启用localStorage 和 sessionStorage
        webSetting.setDomStorageEnabled(true);


        xwebchromeclient = new xWebChromeClient();
        wv_video.setWebChromeClient(xwebchromeclient);
        // Plain client with default navigation; onCreate swaps it for the overriding one.
        wv_video.setWebViewClient(new xWebViewClientent());

    }


    /**
     * explain：当前的web界面是全屏的时候点击退键是退出全屏 不是退出当前页面
     * 当前不是全屏就直接退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first leaves fullscreen video if it is showing. Otherwise the page is replaced with
        // a blank one, which stops its media and scripts, before the screen finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (inCustomView()) {
                hideCustomView();

                return true;
            }

            wv_video.loadUrl("about:blank");
            finish();
            Log.i("testwebview", "===>>>2");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * 判断当前的WebView是否处于全屏事件中
     *
     * @return true 表示存在全屏事件，false 表示不存在全屏事件
     */
    public boolean inCustomView() {
        // xCustomView is set only between onShowCustomView and onHideCustomView.
        return (xCustomView != null);
    }

    /**
     * 隐藏全屏事件
     */
    public void hideCustomView() {
        // Goes through the chrome client so the same teardown runs as when the page itself exits
        // fullscreen.
        xwebchromeclient.onHideCustomView();
    }

    /**
     * explain：配置横竖屏切换的事件的监听
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("testwebview", "=====<<<  onConfigurationChanged  >>>=====");
        super.onConfigurationChanged(newConfig);
        // Records the new orientation in islandport; any orientation other than landscape or
        // portrait leaves it unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            Log.i("webview", "   现在是横屏1");
            islandport = false;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.i("webview", "   现在是竖屏1");
            islandport = true;

        }
    }


    /**
     * explain：测试是否是双击了屏幕，双击时给出提示
     */
    private int count = 0;
    private long firClick;
    private long secClick;
    /**
     * Counts ACTION_DOWN events in pairs: a second down within 500 ms of the first shows the
     * toast, and after every second down the counter resets. For example, downs at 0 ms and 300 ms
     * show it, while downs at 0 ms and 800 ms do not, and the next down starts a new pair. Every
     * touch is consumed by returning true.
     */
    class onDoubleClick implements View.OnTouchListener {


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                count++;
                if (count == 1) {
                    firClick = System.currentTimeMillis();
                } else if (count == 2) {
                    secClick = System.currentTimeMillis();
                    if (secClick - firClick < 500) {
                        //双击事件
                        Toast.makeShort(mcontext, getString(R.string.double_click_screen));


                    }
                    count = 0;
                    firClick = 0;
                    secClick = 0;
                }
            }

            return true;
        }


    }

    private onDoubleClick listClick = new onDoubleClick();

    /**
     * Default client: returning false lets the WebView load each URL itself; it hides the page and
     * header on a load error and shows both again when a page finishes.
     */
    public class xWebViewClientent extends WebViewClient {


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("webviewtest", "shouldOverrideUrlLoading: " + url);
            return false;
        }



        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.i("onPageStarted", "错误");
            wv_video.setVisibility(View.GONE);
            ll_page_header.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i("onPageStarted", "onPage               Started" + url);

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i("onPageFinished", "onPageFinished>>>>>>" + url);
            wv_video.setVisibility(View.VISIBLE);
            ll_page_header.setVisibility(View.VISIBLE);

            super.onPageFinished(view, url);
        }
    }


    /**
     * explain：全屏时候的功能
     * explain：显示video加载网络视频时的进度条界面
     * explain：根据网页标题设置标题
     */


    public class xWebChromeClient extends WebChromeClient {
        /**
         * The poster bitmap and loading view are created on first request and reused on later
         * calls.
         */
        private Bitmap xdefaltvideo;
        private View xprogressvideo;

        @Override
        public Bitmap getDefaultVideoPoster() {
            if (xdefaltvideo == null) {
                xdefaltvideo = BitmapFactory.decodeResource(getResources(), R.drawable.info_backgound);
            }
            return xdefaltvideo;
        }

        @Override
        public View getVideoLoadingProgressView() {

            if (xprogressvideo == null) {
                LayoutInflater inflater = LayoutInflater.from(WebVideoActivity.this);
                xprogressvideo = inflater.inflate(R.layout.video_loading_progress, null);
            }
            return xprogressvideo;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Orientation and page visibility change before the duplicate check, so a refused
            // second request still leaves the page hidden and landscape.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            wv_video.setVisibility(View.GONE);
            ll_page_header.setVisibility(View.GONE);
            // A fullscreen view is already showing, so the new one is refused at once through its
            // own callback.
            if (xCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            fl_video.addView(view);
            xCustomView = view;
            // The callback is kept so onHideCustomView can tell the page fullscreen has ended.
            xCustomViewCallback = callback;
            fl_video.setVisibility(View.VISIBLE);
            ll_page_header.setVisibility(View.GONE);
        }

        @Override
        public void onHideCustomView() {
            // Returns early when not fullscreen, so back and page-driven exits can both call this
            // safely.
            if (xCustomView == null){
                return;
            }

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            xCustomView.setVisibility(View.GONE);
            fl_video.removeView(xCustomView);
            // Clearing xCustomView makes inCustomView false, so the next back press closes the
            // screen.
            xCustomView = null;
            fl_video.setVisibility(View.GONE);
            xCustomViewCallback.onCustomViewHidden();
            wv_video.setVisibility(View.VISIBLE);
            ll_page_header.setVisibility(View.VISIBLE);
        }
        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Sets the activity window title; tv_page_title keeps the title taken from the extra.
            setTitle(title);
        }




    }

}
