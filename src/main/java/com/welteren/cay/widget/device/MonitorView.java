/*
 * Builds a grid of video panes inside a caller-supplied LinearLayout and later switches which
 * panes are shown. createFourMonitor creates, for each group of format panes (4 or 9), a vertical
 * main layout holding two or three horizontal rows, and in each pane a container with a Monitor, a
 * header image, a progress bar and a label. Every view gets an ID made of a fixed base plus its
 * group or pane index. The show and hide methods find views again only by those IDs through the
 * activity, so they must run after createFourMonitor with the same chlnum and format.
 */
package com.welteren.cay.widget.device;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.cay.entity.ChannelVO;
import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.velleno.vstream.R;

import java.util.ArrayList;
import java.util.List;

public class MonitorView {

    // 监控模块纯View布局参数//
    public final static int MAIN_ID = 11000;
    /**
     * Group-level bases (main layout and rows) take the group index, and pane-level bases take the
     * pane index. Rows differ by 100 and the other bases by 1000, so group indices must stay below
     * 100 and pane indices below 1000, or an ID lands in the next range (FORMAT_UP_ID + 100 equals
     * FORMAT_DOWN_ID).
     */
    public final static int FORMAT_UP_ID = 12000;
    public final static int FORMAT_DOWN_ID   = 12100;
    public final static int FORMAT_BUTTOM_ID   = 12200;
    public final static int MONITOR_RL_ID   = 13000;
    public final static int MONITOR_ID   = 14000;
    public final static int HEADER_ID    = 15000;
    public final static int PROGRESSBAR_ID = 16000;
    public final static int TEXT_ID      = 17000;
    /**
     * Every view is created with this activity and later looked up through it, so the grid must be
     * attached to its content hierarchy for findViewById to reach it.
     */
    private Activity activity;

    /**
     * Filled only by getScreenWidth, in density-independent pixels rather than raw pixels.
     */
    private int singleWidth; // 屏幕宽度
    private int singleHeight; // 屏幕高度

    public MonitorView(Activity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Creates the vertical container for one group. Its height comes from the caller
     * (createFourMonitor copies it from the target layout), and its ID is MAIN_ID plus the group
     * index.
     */
    private LinearLayout addMainLL(int i,int visibility, int heignt) {

        LinearLayout ll = new LinearLayout(activity);
        LinearLayout.LayoutParams lp_ll = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, heignt);
        lp_ll.gravity = Gravity.CENTER_VERTICAL;
        ll.setLayoutParams(lp_ll);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setId(MAIN_ID + i);
        ll.setVisibility(visibility);

        return ll;
    }
    /**
     * Creates one row of a group; flag picks the row's ID base, and weight 1 lets the two or three
     * rows split the group's height evenly.
     */
    private LinearLayout addFormatLL(int i, int flag, int visibility) {
        LinearLayout ll = new LinearLayout(activity);
        LinearLayout.LayoutParams lp_ll = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1);

        ll.setLayoutParams(lp_ll);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setVisibility(visibility);
        ll.setId(flag + i);

        return ll;
    }

    /**
     * Creates one pane's container. Weight 1 inside a horizontal row splits the row's width evenly
     * among its panes. The white background showing through 1 dp of padding draws a thin frame,
     * which createFourMonitor and isSelectedChannel swap for the selection border.
     */
    @SuppressLint("NewApi")
    private RelativeLayout addRelative(int i, int visibility) {

        RelativeLayout rl = new RelativeLayout(activity);
        LinearLayout.LayoutParams lp_rl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        rl.setLayoutParams(lp_rl);
        rl.setBackgroundColor(activity.getResources().getColor(R.color.white));
        int padding = PublicFunction.dip2px(activity, 1);
        rl.setPadding(padding, padding, padding, padding);
        rl.setId(MONITOR_RL_ID + i);
        rl.setVisibility(visibility);

        return rl;
    }

    /**
     * Creates the video view for pane count with zoom off. did may be null and the channel 0 when
     * the pane has no channel entry; the view methods later detect this through getDID.
     */
    @SuppressLint("ClickableViewAccessibility")
    private Monitor addMonitor(int count,String did,int chl, int visibility ) {
        Monitor mon = new Monitor(activity, null);
        RelativeLayout.LayoutParams lp_mon = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mon.setLayoutParams(lp_mon);
        mon.setId(MONITOR_ID + count);
        mon.setVisibility(visibility);
        // Zoom starts off in the grid; only viewSingle and viewSingleOld turn it on.
        mon.support_zoom = false;
        mon.setDID(did);
        mon.setMchannel(chl);
        return mon;
    }

    /**
     * Creates a full-size image view. Because later children of a RelativeLayout draw on top, it
     * covers the Monitor whenever it is visible; viewMore shows it for panes without a device ID.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private TextView addHeaderView(int count, int visibility) {

        TextView tv = new TextView(activity, null);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        tv.setBackground(activity.getResources().getDrawable(R.drawable.info_backgound));
        tv.setLayoutParams(p);
        tv.setId(HEADER_ID + count);
        tv.setVisibility(visibility);
        return tv;

    }

    /**
     * Creates a square, centred, indeterminate spinner sized from a dimension resource; the view
     * methods show it while isNotReadVideo or properies is set.
     */
    private ProgressBar addProgressBar(int count, int visibility) {
        ProgressBar pbar = new ProgressBar(activity);
        int pg_w_h = (int) activity.getResources().getDimension(
                R.dimen.progress_width_height);
        RelativeLayout.LayoutParams p_pbar = new RelativeLayout.LayoutParams(pg_w_h, pg_w_h);
        p_pbar.addRule(RelativeLayout.CENTER_IN_PARENT);
        pbar.setLayoutParams(p_pbar);
        pbar.setIndeterminateDrawable(activity.getResources().getDrawable(
                R.anim.progress_monitor_waite));
        pbar.setIndeterminate(true);

        pbar.setId(PROGRESSBAR_ID + count);
        pbar.setVisibility(visibility);

        return pbar;
    }

    /**
     * Creates the bottom-left label of a pane. Without a channel name it shows a numbered default,
     * so pane 0 reads Cam1-0 KB/s and pane 5 reads Cam6-0 KB/s.
     */
    private TextView addText(int count, String fileName, int visibility) {
        TextView txView = new TextView(activity, null);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        txView.setLayoutParams(p);
        txView.setPadding(10, 0, 0, 20);
        txView.setId(TEXT_ID + count);
        String cname = (fileName == null ? ("Cam") + (count + 1) + "-0 KB/s" : fileName);
        txView.setText(cname);
        txView.setTextColor(activity.getResources().getColor(R.color.white));
        txView.setTextSize(PublicFunction.dip2px(activity, 4));
        txView.setVisibility(visibility);

        return txView;
    }

    /**
     * Converts the display size from pixels to density-independent pixels by dividing by density;
     * for example, 1080 by 2340 pixels at density 3.0 gives 360 by 780.
     */
    private void getScreenWidth() {

        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        float density = dm.density;
        singleWidth = (int) (widthPixels / density);
        singleHeight = (int) (heightPixels / density);

    }

    /**
     * Builds chlnum / format groups, so any remainder is dropped: chlnum 10 with format 4 gives
     * two groups and eight panes. Returns the Monitors in pane order, so list index j is pane j
     * and its views carry IDs base + j. updateM must already have layout params, because each
     * group copies their height. Panes beyond channelList get no device ID and a hidden spinner.
     */
    @SuppressLint("NewApi")
    public List<Monitor> createFourMonitor(LinearLayout updateM,
                                           List<ChannelVO> channelList, int track_id, int chlnum, int format) {

        final int size = channelList.size();
        List<Monitor> monitorList = new ArrayList<Monitor>();

        // Only the group holding pane track_id starts visible; every other group is built
        // GONE.
        for (int i = 0; i < (chlnum / format); i++) {
            LinearLayout ll = null;
            LinearLayout llformat_up = null;
            LinearLayout llformat_down = null;
            LinearLayout llformat_titoom = null;
            /* 初始化渲染窗格布局 */
            int visibily = (i == track_id / format ? View.VISIBLE : View.GONE);
            // 建立线性布局 ll
            ll = this.addMainLL(i, visibily, updateM.getLayoutParams().height);
            // 建立流畅布局 llformat_up
            llformat_up = this.addFormatLL(i, FORMAT_UP_ID, visibily);
            // 建立流畅布局 llformat_down
            llformat_down = this.addFormatLL(i, FORMAT_DOWN_ID, visibily);
            // 建立流畅布局 llformat_titoom
            llformat_titoom = this.addFormatLL(i, FORMAT_BUTTOM_ID, visibily);
            // Pane indices run on across groups; with format 9, group 1 holds panes 9 to 17.
            for (int j = i * format; j < (i + 1) * format; j++) {
                // 建立relativeLayout布局
                RelativeLayout rl = this.addRelative(j,visibily);
                // The pane at track_id gets the selection border instead of the plain white frame.
                if (j == track_id)
                    rl.setBackground(activity.getResources().getDrawable(R.drawable.border_device_color));

                String did = null;
                String fileName = null;
                int i_chl = 0;
                int vPrgBarviewFlg = View.GONE;
                // Only panes backed by a channel entry take its device ID, channel and name and
                // show the spinner; the others keep null values and the default label.
                if (size > j) {
                    ChannelVO cnVO = channelList.get(j);
                    did = cnVO.getDid();
                    i_chl = cnVO.getChannel();
                    fileName = cnVO.getName();
                    vPrgBarviewFlg = visibily;
                }

                // Monitor
                Monitor monitor = this.addMonitor(j, did, i_chl, visibily);

                // 建立视频图片title
                TextView tvH = addHeaderView(j, visibily);

                // RelativeLayout 上添加组件
                rl.addView(monitor);
                // Add order sets drawing order: the header covers the Monitor, and the spinner and
                // label sit above both.
                rl.addView(tvH);
                // 进度条
                ProgressBar pbar = this.addProgressBar(j, vPrgBarviewFlg);
                rl.addView(pbar);
                // 显示BPS 码速率
                TextView txView = this.addText(j, fileName, visibily);
                rl.addView(txView);

                // 按分窗种类放入对应的行布局
                switch (format) {
                    // Format 4 fills a 2 by 2 grid: positions 0 and 1 go to the upper row and 2
                    // and 3 to the lower. So pane 6 (position 2) is lower-left in group 1.
                    case 4:
                        if (j % format >= 2)
                            llformat_down.addView(rl);
                        else
                            llformat_up.addView(rl);
                        break;
                    // Format 9 fills a 3 by 3 grid by position: 0 to 2 upper, 3 to 5 middle, 6 to
                    // 8 bottom. For any other format the pane is attached to no row, although its
                    // Monitor is still added to the returned list.
                    case 9:
                        int mod = j % format;
                        if (mod < 3)
                            llformat_up.addView(rl);
                        else if (mod < 6) {
                            llformat_down.addView(rl);
                        } else {
                            llformat_titoom.addView(rl);
                        }
                    default:
                        break;
                }
                monitorList.add(monitor);
            }

            ll.addView(llformat_up);
            ll.addView(llformat_down);
            // The third row is attached only for format 9; for format 4 it is created but never
            // added, so it is not in the view tree.
            if (9 == format)
                ll.addView(llformat_titoom);
            updateM.addView(ll);
        }

        return monitorList;
    }

    /**
     * Looks up any view built here by its base constant and group or pane index; for example,
     * findView(MONITOR_ID, 3) returns the Monitor of pane 3 (ID 14003).
     */
    public View findView(int base, int param) {
        return activity.findViewById(base + param);
    }

    /**
     * Switches every group between full height and the fixed device_img_h height by replacing its
     * layout params. createFourMonitor must already have built these groups in the activity.
     */
    public void fullScreenView(int chlnum, boolean filSrc, int format) {
        int itemH = (filSrc ? LinearLayout.LayoutParams.MATCH_PARENT : (int) activity.getResources().getDimension(R.dimen.device_img_h));
        for (int i = 0; i < (chlnum / format); i++) {
            LinearLayout ll = (LinearLayout) activity.findViewById(MAIN_ID + i);
            ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    itemH));
        }
    }

    /**
     * Moves the selection border within the group holding pane features. For example, features 5
     * with format 4 touches panes 4 to 7, borders pane 5 and gives the others the plain white
     * frame; panes in other groups are left as they are.
     */
    @SuppressLint("NewApi")
    public void isSelectedChannel(int features, int format) {
        int chlindex = features / format;
        for (int i = chlindex * format; i < (chlindex + 1) * format; i++) {
            RelativeLayout rl = (RelativeLayout) this.findView(MONITOR_RL_ID, i);
            Resources res = activity.getResources();
            if (i == features)
                rl.setBackground(res.getDrawable(R.drawable.border_device_color));
            else
                rl.setBackgroundColor(res.getColor(R.color.white));
        }
    }

    /**
     * Hides the whole grid, then re-shows only the chain of views down to pane features, with zoom
     * on. russian is passed to hideAllView as the pane count. The spinner stays GONE from
     * hideAllView unless the pane has a device ID and isNotReadVideo is set.
     */
    @SuppressLint("NewApi")
    public void viewSingleOld(int features, int russian, boolean isNotReadVideo, int format) {
        this.hideAllView(russian, format);
        int branches = features / format;
        LinearLayout mainLl = (LinearLayout) activity.findViewById(MAIN_ID
                + branches);
        // Picks the row from the pane's position in its group; for example, format 9 and features
        // 13 give group 1, position 4, so the middle row with ID FORMAT_DOWN_ID + 1.
        int flag = features % format;
        int data = FORMAT_UP_ID;
        if (9 == format) {
            if (flag < 3)
                data = FORMAT_UP_ID;
            else if (flag < 6)
                data = FORMAT_DOWN_ID;
            else
                data = FORMAT_BUTTOM_ID;
        } else
            data = (flag < 2 ? FORMAT_UP_ID : FORMAT_DOWN_ID);
        LinearLayout formatLl = (LinearLayout) activity.findViewById(data
                + branches);
        RelativeLayout relative = (RelativeLayout) activity
                .findViewById(MONITOR_RL_ID + features);
        Monitor mMonitor = (Monitor) activity.findViewById(MONITOR_ID
                + features);
        ProgressBar progressBar = (ProgressBar) activity
                .findViewById(PROGRESSBAR_ID + features);
        TextView txView = (TextView) activity.findViewById(TEXT_ID + features);
        mainLl.setVisibility(View.VISIBLE);
        formatLl.setVisibility(View.VISIBLE);
        relative.setVisibility(View.VISIBLE);
        mMonitor.support_zoom = true;
        mMonitor.setVisibility(View.VISIBLE);
        txView.setVisibility(View.VISIBLE);
        // An empty or null device ID means the pane had no channel entry, so the Monitor is fed
        // the info background bitmap as the frame for this pane index.
        String did = mMonitor.getDID();
        if ((did == null) || ("".equals(did))) {
            mMonitor.updateMoreVFrame(
                    did,
                    features,
                    BitmapFactory.decodeResource(activity.getResources(),
                            R.drawable.info_backgound));
            progressBar.setVisibility(View.GONE);
        } else if (isNotReadVideo) {
            progressBar.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 单画面多画面设计
     */
    @SuppressLint("NewApi")
    public void viewMoreOld(int track_id, int chlnum, boolean properies,
                            int format) {

        // Starts from a fully hidden grid, then shows the group holding track_id, its rows, and
        // every pane's container, Monitor and label. Zoom stays off as hideAllView left it, and
        // header images stay hidden. Placeholder and spinner rules match viewSingleOld, with
        // properies in place of isNotReadVideo.
        this.hideAllView(chlnum, format);
        int chlindex = track_id / format;
        // 设置可见
        LinearLayout llMainView = (LinearLayout) activity
                .findViewById(MAIN_ID + chlindex);
        LinearLayout llformat_up = (LinearLayout) activity
                .findViewById(FORMAT_UP_ID + chlindex);
        LinearLayout llformat_down = (LinearLayout) activity
                .findViewById(FORMAT_DOWN_ID + chlindex);
        llMainView.setVisibility(View.VISIBLE);
        llformat_up.setVisibility(View.VISIBLE);
        llformat_down.setVisibility(View.VISIBLE);
        // The bottom row is in the view tree only for format 9.
        if (9 == format) {
            LinearLayout llformat_titoom = (LinearLayout) activity
                    .findViewById(FORMAT_BUTTOM_ID + chlindex);
            llformat_titoom.setVisibility(View.VISIBLE);
        }
        for (int j = chlindex * format; j < (chlindex + 1) * format; j++) {
            RelativeLayout relative = (RelativeLayout) activity
                    .findViewById(MONITOR_RL_ID + j);
            Monitor mMonitor = (Monitor) activity.findViewById(MONITOR_ID + j);
            ProgressBar progressBar = (ProgressBar) activity
                    .findViewById(PROGRESSBAR_ID + j);
            TextView txView = (TextView) activity.findViewById(TEXT_ID + j);
            relative.setVisibility(View.VISIBLE);
            mMonitor.setVisibility(View.VISIBLE);
            txView.setVisibility(View.VISIBLE);

            String did = mMonitor.getDID();
            if ((did == null) || ("".equals(did))) {
                mMonitor.updateMoreVFrame(
                        did,
                        j,
                        BitmapFactory.decodeResource(activity.getResources(),
                                R.drawable.info_backgound));
                progressBar.setVisibility(View.GONE);
            } else if (properies) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 多画面模式：只显示当前通道所在分组的全部画面
     */
    public void viewMore(int track_id, int chlnum, boolean isNotReadVideo, int format) {
        // Walks every group and sets each view's visibility explicitly rather than hiding
        // everything first. channelMax is the index of the group holding track_id; for example,
        // track_id 10 with format 4 is group 2.
        int chlnumMax = chlnum / format;
        int channelMax = track_id / format;
        for (int i = 0; i < chlnumMax; i++) {
            LinearLayout llMainView = null;
            LinearLayout llformat_up = null;
            LinearLayout llformat_down = null;
            LinearLayout llformat_titoom = null;
            // 设置可见
            llMainView = (LinearLayout) activity.findViewById(MAIN_ID + i);
            llformat_up = (LinearLayout) activity.findViewById(FORMAT_UP_ID + i);
            llformat_down = (LinearLayout) activity.findViewById(FORMAT_DOWN_ID + i);
            if (9 == format) {
                llformat_titoom = (LinearLayout) activity.findViewById(FORMAT_BUTTOM_ID + i);
            }
            for (int j = i * format; j < (i + 1) * format; j++) {
                RelativeLayout relative = (RelativeLayout) activity.findViewById(MONITOR_RL_ID + j);
                Monitor mMonitor = (Monitor) activity.findViewById(MONITOR_ID + j);
                View tvHeader = (View) activity.findViewById(HEADER_ID + j);
                ProgressBar progressBar = (ProgressBar) activity.findViewById(PROGRESSBAR_ID + j);
                TextView txView = (TextView) activity.findViewById(TEXT_ID + j);
                // In the shown group, a pane without a device ID shows the header image in place
                // of the Monitor. A pane with one shows the Monitor, and shows a spinner only
                // while isNotReadVideo is set. support_zoom is not changed here, so visible panes
                // keep their previous value.
                if (channelMax == i) {
                    String did = mMonitor.getDID();
                    if ((did == null) || ("".equals(did))) {
                        Bitmap defaultBitmap = BitmapFactory.decodeResource(activity.getResources(),
                                R.drawable.info_backgound);
                        progressBar.setVisibility(View.GONE);
                        tvHeader.setVisibility(View.VISIBLE);
                        mMonitor.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(isNotReadVideo ? View.VISIBLE : View.GONE);
                        tvHeader.setVisibility(View.GONE);
                        mMonitor.setVisibility(View.VISIBLE);
                    }
                    txView.setVisibility(View.VISIBLE);
                    relative.setVisibility(View.VISIBLE);
                } else {
                    // Panes of other groups are fully hidden and lose zoom.
                    mMonitor.setVisibility(View.GONE);
                    tvHeader.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    txView.setVisibility(View.GONE);
                    relative.setVisibility(View.GONE);
                    mMonitor.support_zoom = false;
                }
            }

            if (channelMax == i) {
                llMainView.setVisibility(View.VISIBLE);
                llformat_up.setVisibility(View.VISIBLE);
                llformat_down.setVisibility(View.VISIBLE);
                // llformat_titoom is looked up only for format 9, so null here means a two-row
                // group.
                if (llformat_titoom != null)
                    llformat_titoom.setVisibility(View.VISIBLE);

            } else {
                llMainView.setVisibility(View.GONE);
                llformat_up.setVisibility(View.GONE);
                llformat_down.setVisibility(View.GONE);
                if (llformat_titoom != null)
                    llformat_titoom.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows only pane features: its group, its row and its container, with zoom on, while every
     * other pane is hidden and loses zoom. russian is the total pane count, split into russian /
     * format groups as in createFourMonitor. For example, format 4 and features 6 give channelMax
     * 1 and channelItem 2, so group 1 shows only its lower row.
     */
    public void viewSingle(int features, int russian, boolean isNotReadVideo,
                           int format) {
        int chlnumMax = russian / format;
        int channelMax = features / format;
        int channelItem = features % format;
        for (int i = 0; i < chlnumMax; i++) {
            LinearLayout llMainView = null;
            LinearLayout llformat_up = null;
            LinearLayout llformat_down = null;
            LinearLayout llformat_titoom = null;
            // 设置可见
            llMainView = (LinearLayout) activity.findViewById(MAIN_ID + i);
            llformat_up = (LinearLayout) activity.findViewById(FORMAT_UP_ID
                    + i);
            llformat_down = (LinearLayout) activity
                    .findViewById(FORMAT_DOWN_ID + i);
            if (9 == format) {
                llformat_titoom = (LinearLayout) activity
                        .findViewById(FORMAT_BUTTOM_ID + i);
            }
            for (int j = i * format; j < (i + 1) * format; j++) {
                RelativeLayout relative = (RelativeLayout) activity
                        .findViewById(MONITOR_RL_ID + j);
                Monitor mMonitor = (Monitor) activity.findViewById(MONITOR_ID
                        + j);
                View tvHeader = (View) activity.findViewById(HEADER_ID + j);
                ProgressBar progressBar = (ProgressBar) activity
                        .findViewById(PROGRESSBAR_ID + j);
                TextView txView = (TextView) activity.findViewById(TEXT_ID + j);

                if (features == j) {
                    mMonitor.setVisibility(View.VISIBLE);
                    mMonitor.support_zoom = true;
                    progressBar
                            .setVisibility(isNotReadVideo ? View.VISIBLE : View.GONE);
                    relative.setVisibility(View.VISIBLE);
                } else {
                    mMonitor.setVisibility(View.GONE);
                    relative.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    mMonitor.support_zoom = false;
                }

                // Labels are set visible for every pane, but a label only appears when its parent
                // container is visible. The header image is always hidden here, so this method
                // never shows the placeholder.
                tvHeader.setVisibility(View.GONE);
                txView.setVisibility(View.VISIBLE);
            }

            if (channelMax == i) {
                // A bottom row was looked up only for format 9, so its presence selects the
                // three-row rule (positions 0 to 2 upper, 3 to 5 middle, 6 to 8 bottom); otherwise
                // positions 0 and 1 are upper and 2 and 3 lower. The chosen row fills the group
                // because the other rows are GONE and only its weight is left.
                if (null != llformat_titoom) {
                    if (channelItem < 3) {
                        llformat_down.setVisibility(View.GONE);
                        llformat_up.setVisibility(View.VISIBLE);
                        llformat_titoom.setVisibility(View.GONE);
                    } else if (channelItem < 6) {
                        llformat_down.setVisibility(View.VISIBLE);
                        llformat_up.setVisibility(View.GONE);
                        llformat_titoom.setVisibility(View.GONE);
                    } else {
                        llformat_up.setVisibility(View.GONE);
                        llformat_down.setVisibility(View.GONE);
                        llformat_titoom.setVisibility(View.VISIBLE);
                    }
                } else if (channelItem < 2) {
                    llformat_up.setVisibility(View.VISIBLE);
                    llformat_down.setVisibility(View.GONE);
                } else {
                    llformat_up.setVisibility(View.GONE);
                    llformat_down.setVisibility(View.VISIBLE);
                }

                llMainView.setVisibility(View.VISIBLE);
            } else {
                llMainView.setVisibility(View.GONE);
                llformat_up.setVisibility(View.GONE);
                llformat_down.setVisibility(View.GONE);
                if (llformat_titoom != null)
                    llformat_titoom.setVisibility(View.GONE);

            }

        }
    }

    /**
     * Sets every group, row and pane view GONE and turns zoom off. The bottom row is changed only
     * for format 9, since it is not in the view tree otherwise. viewSingleOld and viewMoreOld rely
     * on this leaving spinners and headers hidden.
     */
    private void hideAllView(int chlnum, int format) {
        for (int i = 0; i < (chlnum / format); i++) {
            LinearLayout llMainView = (LinearLayout) activity.findViewById(MAIN_ID + i);
            LinearLayout llformat_up = (LinearLayout) activity.findViewById(FORMAT_UP_ID + i);
            LinearLayout llformat_down = (LinearLayout) activity.findViewById(FORMAT_DOWN_ID + i);
            LinearLayout llformat_titoom = (LinearLayout) activity.findViewById(FORMAT_BUTTOM_ID + i);
            for (int j = i * format; j < (i + 1) * format; j++) {
                RelativeLayout relative = (RelativeLayout) activity.findViewById(MONITOR_RL_ID + j);
                Monitor mMonitor = (Monitor) activity.findViewById(MONITOR_ID + j);
                View tvHeader = (View) activity.findViewById(HEADER_ID + j);
                ProgressBar progressBar = (ProgressBar) activity.findViewById(PROGRESSBAR_ID + j);
                TextView txView = (TextView) activity.findViewById(TEXT_ID + j);
                mMonitor.setVisibility(View.GONE);
                tvHeader.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                txView.setVisibility(View.GONE);
                relative.setVisibility(View.GONE);
                mMonitor.support_zoom = false;
            }
            llformat_up.setVisibility(View.GONE);
            llformat_down.setVisibility(View.GONE);
            if (9 == format)
                llformat_titoom.setVisibility(View.GONE);
            llMainView.setVisibility(View.GONE);
        }

    }
}
