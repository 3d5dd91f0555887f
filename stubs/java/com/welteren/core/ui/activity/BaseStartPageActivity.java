// Stand-in for the maker's shared-library splash screen base: shows the subclass's welcome and logo pictures,
// then hands over to startMainActivity(). Views are built in code (no layout resources of its own).
package com.welteren.core.ui.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public abstract class BaseStartPageActivity extends Activity {

    private static final long PAGE_MS = 1500;
    private static final String KEY_WELCOME_SHOWN = "welcomePagesShown";

    /** The app's default preferences. */
    protected SharedPreferences session;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable next = this::nextPage;
    private ImageView picture;
    private int[] pages;
    private int page;
    private boolean started;

    /** The three pictures of the first start. */
    public abstract int getWelecomPicFirst1();

    public abstract int getWelecomPicFirst2();

    public abstract int getWelecomPicFirst3();

    /** The picture of every later start. */
    public abstract int getWelecomPicSecond();

    /** Logo shown over the pictures (0 = none). */
    public abstract int getWelecomPicLogo();

    /** Called once when the splash is done. */
    public abstract void startMainActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = PreferenceManager.getDefaultSharedPreferences(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        picture = new ImageView(this);
        picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        picture.setOnClickListener(this::doClick);
        root.addView(picture, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int logoId = getWelecomPicLogo();
        if (logoId != 0) {
            ImageView logo = new ImageView(this);
            logo.setImageResource(logoId);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            lp.bottomMargin = (int) (48 * getResources().getDisplayMetrics().density);
            root.addView(logo, lp);
        }
        setContentView(root);

        if (session.getBoolean(KEY_WELCOME_SHOWN, false)) {
            pages = new int[]{getWelecomPicSecond()};
        } else {
            pages = new int[]{getWelecomPicFirst1(), getWelecomPicFirst2(), getWelecomPicFirst3()};
        }
        page = -1;
        nextPage();
    }

    /** A tap on the picture skips to the next one (or ends the splash). */
    public void doClick(View view) {
        nextPage();
    }

    private void nextPage() {
        handler.removeCallbacks(next);
        if (started) {
            return;
        }
        page++;
        while (page < pages.length && pages[page] == 0) {
            page++;
        }
        if (page >= pages.length) {
            started = true;
            session.edit().putBoolean(KEY_WELCOME_SHOWN, true).apply();
            startMainActivity();
            return;
        }
        picture.setImageResource(pages[page]);
        handler.postDelayed(next, PAGE_MS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(next);
        super.onDestroy();
    }
}
