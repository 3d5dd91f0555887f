/*
 * Lists one camera's recorded videos or snapshots for a chosen day and time range, and lets the
 * user preview, play or download them. A query is a PUT of an XML attribute block sent through
 * cmd902. The device answers with broadcasts that receiverCallback chains: a status reply triggers
 * an attribute GET, the attribute reply gives counts and triggers a page GET, and page replies
 * append rows to downloadList. Downloads start in btnDownload, get going on START_DOWNLOAD, and
 * report bytes through updateFileDownProgress into mHandler, which updates the selected row. The
 * receiver and download listener are registered in setUpView before the first query and released
 * in onDestroy.
 */
package com.velleno.vstream.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welteren.core.ui.widget.calendar.WelteRenCalendar;
import com.welteren.core.utils.FileUtil;
import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.P2PInterface.IFileDownloadListener;
import com.welteren.gcd10000.core.device.P2PNewDev;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.DateNumericAdapter;
import com.velleno.vstream.adapter.PlaybackFileAdapter;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.DownLoadVO;
import com.velleno.vstream.entity.FileInfoVO;
import com.velleno.vstream.entity.FileVO;
import com.velleno.vstream.entity.PopupMenuVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.DateConvertUtils;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.AutoListView;
import com.velleno.vstream.widget.MyImageViewDialog;
import com.velleno.vstream.widget.PopupMenuOperate;
import com.velleno.vstream.widget.SelectCalendarDialog;
import com.velleno.vstream.widget.WheelView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 远程回放
 *
 */
public class DownloadActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, IFileDownloadListener, WelteRenCalendar.IWelteRenCalendarEvent {
    private final static String TAG = DownloadActivity.class.getName();

    // 弹出菜单项
    private static final int ALL_DAY = 0;       // 全天
    /**
     * Also the value fileType takes for the picture list, just as ALL_DAY marks the video list, so
     * every fileType check compares against these menu tags.
     */
    private static final int HALF_DAY = 1;      // 上午
    private static final int CUSTOM = 2;        // 自定义

    /**
     * Set to this in onCreate and used as the Context and listener for dialogs, toasts and the
     * calendar.
     */
    private DownloadActivity activity;
    private String DID;
    private ProgressDialog pd;
    private TextView tv_time, tv_video, tv_photo, tv_video_line, tv_photo_line;
    private LinearLayout ll_photo, ll_video;
    private DeviceVO deviceVO;

    /**
     * Local downloads live under ROOT_PATH + "video" or "picture" + separator + DID, and the same
     * folder is searched to mark rows as already downloaded.
     */
    private static final String ROOT_PATH = ConstantsCore.SCREENSHOT_DIR;
    private static final String DOWNLOAD_TYPE_PICTURE = "picture";
    private static final String DOWNLOAD_TYPE_VIDEO = "video";

    // page绘制
    AutoListView lv_playback_list;
    PlaybackFileAdapter playbackFileAdapter;
    private PopupMenuOperate popupMenuOperate;
    /**
     * Rows shown by the adapter, which is built on this same list instance; filled page by page
     * from device replies and cleared whenever a new query or refresh starts.
     */
    List<DownLoadVO> downloadList = new ArrayList<>();
    List<FileVO> filePicList = new ArrayList<>();
    List<FileVO> fileVideoList = new ArrayList<>();

    /**
     * Sent in the attribute PUT and then replaced by the per-page count the device reports, so the
     * page arithmetic in initTask follows the device's value.
     */
    private int fileCountPerPage = 15;  // 当前页面文件数量
    /**
     * Shared by pull-to-refresh and load-more, so together they send at most one page request per
     * 3000 ms.
     */
    private long timeLastOperate;

    // 文件下载
    private boolean isRegFilter = false;
    /**
     * Selected date; the month is 1-based, unlike Calendar.MONTH.
     */
    private int iDownYear, iDownMonth, iDownDay; // 下载的年月日

    /**
     * Kept as HHmmss strings: written raw into begin_time/end_time and shown as HH:mm:ss through
     * convertTime.
     */
    private String startTime = "000000", endTime = "235959";  // 开始、结束时间(000000~235959)
    /**
     * Row the user last tapped; downloadPostion is its index in downloadList and is what the
     * handler and delete callback write back to.
     */
    public DownLoadVO downloadVO;
    /**
     * Days that have recordings, as yyyy-MM-dd strings, rebuilt on each month reply and passed to
     * the calendar dialog.
     */
    private ArrayList<String> recordDays = new ArrayList<>();

    /**
     * Total byte size of the file being downloaded, taken from the row's Size; the divisor for the
     * progress percentage.
     */
    private int initFileSize;
    /**
     * Bytes received so far, summed from download callbacks and reset to 0 when a download starts
     * or is judged finished.
     */
    private int curFileSize;
    private String curTaskId;
    /**
     * Local destination of the current download, stored with the FileVO record when the transfer
     * starts.
     */
    private String path;
    /**
     * Stored with the FileVO record so the local file is saved with its kind.
     */
    private String localType = "0";     // 0-"video", 1-“picture"

    private int fileIndex = 0;          // 摄像机文件下标
    private String currentDate;         // 当前日期
    private String currentViewTime;     // 页面显示时间
    /**
     * Offset of the device's zone from UTC in minutes, sent as timezone_min_between_utc.
     */
    private int currentTimezone;
    public int downloadPostion = -1;
    private int fileSumCount = 0;       // 摄像机文件数量
    /**
     * 1-based page of the device's file list that was last requested.
     */
    private int currentPage = 1;        // 当前搜索页数
    /**
     * 0 (ALL_DAY) selects the video list and 1 (HALF_DAY) the snapshot list; set only by
     * checkedItem and read by every query and download path.
     */
    public int fileType = 0;           // 区分视频与图片
    /**
     * When true, the next START_DOWNLOAD broadcast calls btnDownload again for the same row before
     * handling its result.
     */
    public boolean isStartDownload;     // 停止后会重新开始下载

    // 区分页面菜单加载效果
    private boolean progressShow = false;
    /**
     * These six wheels exist only after dialogDateTime has built the custom-time dialog; onClick
     * reads them when its OK button is pressed.
     */
    protected WheelView date_start_hour;
    protected WheelView date_start_minute;
    protected WheelView date_start_second;
    protected WheelView date_hour;
    protected WheelView date_minute;
    protected WheelView date_second;
    /**
     * Custom-time dialog; OK (with a valid range) and Cancel both dismiss it and set it back to
     * null.
     */
    private AlertDialog alertDialog;

    // 选择月历
    public SelectCalendarDialog dialogSelectCalendar;
    AlertDialog fileOperate;
    /**
     * Only ever dismissed here, on STOP_DOWNLOAD or the finish message.
     */
    AlertDialog fileProgress;

    @Override
    protected void onCreate(Bundle arg0) {
        // Extras must be present: bundle is read without a null check, and DID keys every device
        // call below.
        super.onCreate(arg0);
        setContentView(R.layout.activity_download);

        activity = this;
        Bundle bundle = this.getIntent().getExtras();
        DID = bundle.getString("DID");
        // Defaults to video when the caller gives no fileType.
        fileType = bundle.getInt("fileType", ALL_DAY);
        // Optional yyyyMMdd day to open on; when absent, setUpView uses today.
        currentDate = bundle.getString("searchDate");
        deviceVO = FList.getInstance().getDeviceVOById(DID);

        // initView must run before setUpView, which writes tv_time and relies on the adapter it
        // creates.
        initTitleView();
        initView();
        setUpView();
    }

    /**
     * Binds the tab views, time label and list, and routes their clicks to this activity's onClick
     * and onItemClick.
     */
    private void initView() {
        // 标题栏
        tv_page_title.setText(getString(R.string.remote_playback));
        tv_title_line.setVisibility(View.GONE);
        showRightOperate();
        modifyRightImage(R.drawable.download_search);

        // page绘制
        ll_photo = (LinearLayout) findViewById(R.id.ll_photo);
        ll_video = (LinearLayout) findViewById(R.id.ll_video);
        tv_photo = (TextView) findViewById(R.id.tv_photo);
        tv_video = (TextView) findViewById(R.id.tv_video);
        tv_photo_line = (TextView) findViewById(R.id.tv_photo_line);
        tv_video_line = (TextView) findViewById(R.id.tv_video_line);

        lv_playback_list = (AutoListView) findViewById(R.id.lv_playback_list);
        tv_time = (TextView) findViewById(R.id.tv_time);

        lv_playback_list.setOnItemClickListener(this);
        ll_photo.setOnClickListener(this);
        ll_video.setOnClickListener(this);
        right_operate.setOnClickListener(this);
        tv_time.setOnClickListener(this);
        // The adapter gets the same list object that the receiver and handler later change, and
        // update() pushes each change to the screen.
        playbackFileAdapter = new PlaybackFileAdapter(activity, downloadList);
        lv_playback_list.setAdapter(playbackFileAdapter);
    }

    // 初始页面参数设置
    private void setUpView() {
        // Registered before any cmd902 is sent, so no reply broadcast can arrive unheard.
        regFilter();
        initDeviceMenu();
        PublicFunction.createPath(ROOT_PATH);
        // Progress callbacks for downloads from this DID arrive in updateFileDownProgress until
        // onDestroy unregisters them.
        DevicesManage.getInstance().regFileDownloadListener(DID, this);

        Calendar cal = Calendar.getInstance();
        // currentDate is read as yyyyMMdd: characters 0-4 give the year, 4-6 the month and 6-8 the
        // day; the month is reduced by one because Calendar months start at 0.
        if (currentDate != null) {
            int year = Integer.parseInt(currentDate.substring(0, 4));
            int month = Integer.parseInt(currentDate.substring(4, 6));
            int day = Integer.parseInt(currentDate.substring(6, 8));
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month - 1);
            cal.set(Calendar.DAY_OF_MONTH, day);
        }

        // Read back from the Calendar so a missing searchDate yields today's date.
        iDownYear = cal.get(Calendar.YEAR);
        iDownMonth = cal.get(Calendar.MONTH) + 1;
        iDownDay = cal.get(Calendar.DATE);

        currentDate = DateConvertUtils.convertDate(cal.getTime(), "yyyyMMdd");
        currentViewTime = DateConvertUtils.convertDate(cal.getTime(), "yyyy-MM-dd");
        // Raw offset in milliseconds divided down to minutes; UTC+8 gives 28800000 / 60 / 1000 =
        // 480.
        currentTimezone = Calendar.getInstance().getTimeZone().getRawOffset() / 60 / 1000;

        // Shows the whole day by default, e.g. "yyyy-MM-dd 00:00:00 ~ yyyy-MM-dd 23:59:59".
        String date = currentViewTime;
        String start = date + " " + convertTime(startTime);
        String end = date + " " + convertTime(endTime);

        tv_time.setText(start + " ~ " + end);
        // Marks the loading dialog as showing, so the next broadcast of any kind dismisses it.
        progressShow = true;
        pd = Utils.loading(activity, getString(R.string.loading));
        // The starting tab follows the fileType extra; the query reply chain then fills the list.
        if (fileType == ALL_DAY) {
            checkedItem(true);
            operateRecordFileList(currentDate, currentTimezone);
        } else {
            checkedItem(false);
            operateSnapshotFileList(currentDate, currentTimezone);
        }

        // 点击ListView上的刷新
        lv_playback_list.setOnRefreshListener(new AutoListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Runs the throttle check and page request off the UI thread; any exception is
                // swallowed so the refresh spinner still closes in onPostExecute.
                new AsyncTask<Void, Void, Void>() {
                    protected Void doInBackground(Void... params) {
                        try {
                            if (System.currentTimeMillis() - timeLastOperate >= 3000) {
                                // Set to 0 because initTask adds one before requesting, so a
                                // refresh asks for page 1.
                                currentPage = 0;
                                // The list is cleared on the UI thread, since the adapter must
                                // only change there.
                                runOnUiThread(() -> { downloadList.clear(); playbackFileAdapter.update(downloadList); });
                                initTask(getString(R.string.getting_update_later));
                                timeLastOperate = System.currentTimeMillis();
                            }
                        } catch (Exception e) {

                        }
                        return null;
                    }

                    protected void onPostExecute(Void result) {
                        // Runs on the UI thread after the background step, closing the refresh
                        // header even when the request was skipped by the throttle.
                        lv_playback_list.onRefreshComplete();
                    }
                }.execute();
            }
        });

        // 点击ListView上的加載
        lv_playback_list.setOnLoadListener(new AutoListView.OnLoadListener() {
            @Override
            public void onLoad() {
                new AsyncTask<Void, Void, Void>() {
                    protected Void doInBackground(Void... params) {
                        try {
                            // Asks initTask for the next page; within 3000 ms of the last request
                            // nothing is sent.
                            if (System.currentTimeMillis() - timeLastOperate >= 3000) {
                                initTask(getString(R.string.getting_update_later));
                                timeLastOperate = System.currentTimeMillis();
                            }
                        } catch (Exception e) {

                        }
                        return null;
                    }

                    protected void onPostExecute(Void result) {
                        lv_playback_list.onLoadComplete();
                    }
                }.execute();
            }
        });
    }

    /**
     * 分页查找下载文件
     */
    public void initTask(String toastText) {
        // With no known file count (0 before the attribute reply) nothing is requested.
        if (fileSumCount > 0) {
            currentPage += 1;
            // The page count is the ceiling of fileSumCount / fileCountPerPage; with 31 files and
            // 15 per page, (31 + 14) / 15 = 3, so moving to page 4 is undone and nothing is sent.
            if (currentPage > (fileSumCount + fileCountPerPage - 1) / fileCountPerPage) {
                currentPage -= 1;
                return;
            }
            // The request path follows the current tab: RecordFileList for video, SnapshotFileList
            // for pictures.
            if (fileType == ALL_DAY)
                DevicesManage.getInstance().cmd902(DID, "GET /RecordFileList/Pages/" + currentPage + "?Pathtype=1 HTTP/1.0", "");
            else
                DevicesManage.getInstance().cmd902(DID, "GET /SnapshotFileList/Pages/" + currentPage + "?Pathtype=1 HTTP/1.0", "");
        }
    }

    /**
     * 录像文件列表
     *
     * @param date
     * @param timezone
     */
    public void operateRecordFileList(String date, int timezone) {
        // Builds the query XML with the current count, page size, begin and end as "yyyyMMdd
        // HHmmss" and the zone in minutes; only the date, timezone and the start/end fields change
        // it.
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<RecordFileListAttribute>");
        sb.append("<RecordFileSumCount>");
        sb.append(fileSumCount);
        sb.append("</RecordFileSumCount>");
        sb.append("<RecordFileCountPerPage>");
        sb.append(fileCountPerPage);
        sb.append("</RecordFileCountPerPage>");
        sb.append("<begin_time>");
        sb.append(date + " ");
        sb.append(startTime);
        sb.append("</begin_time>");
        sb.append("<end_time>");
        sb.append(date + " ");
        sb.append(endTime);
        sb.append("</end_time>");
        sb.append("<timezone_min_between_utc>");
        sb.append(timezone);
        sb.append("</timezone_min_between_utc>");
        sb.append("</RecordFileListAttribute>");

        // A blank line separates the request line from the XML body; the device acknowledges with
        // a ResponseStatus reply that the receiver handles as type 2.
        DevicesManage.getInstance().cmd902(DID, "PUT /RecordFileList/Attribute \r\n\r\n " + sb.toString(), "");
    }

    /**
     * 抓拍文件列表
     *
     * @param date
     * @param timezone
     */
    public void operateSnapshotFileList(String date, int timezone) {
        // Same layout as the record query but with Snapshot tag names; its acknowledgement also
        // comes back as a ResponseStatus reply.
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<SnapshotFileListAttribute>");
        sb.append("<SnapshotFileSumCount>");
        sb.append(fileSumCount);
        sb.append("</SnapshotFileSumCount>");
        sb.append("<SnapshotFileCountPerPage>");
        sb.append(fileCountPerPage);
        sb.append("</SnapshotFileCountPerPage>");
        sb.append("<begin_time>");
        sb.append(date + " ");
        sb.append(startTime);
        sb.append("</begin_time>");
        sb.append("<end_time>");
        sb.append(date + " ");
        sb.append(endTime);
        sb.append("</end_time>");
        sb.append("<timezone_min_between_utc>");
        sb.append(timezone);
        sb.append("</timezone_min_between_utc>");
        sb.append("</SnapshotFileListAttribute>");

        DevicesManage.getInstance().cmd902(DID, "PUT /SnapshotFileList/Attribute \r\n\r\n " + sb.toString(), "");
    }

    /**
     * 选中状态
     */
    public void checkedItem(boolean video) {
        // Switches fileType and the selected state of the tab text and underline together, so the
        // highlighted tab always matches the list being queried.
        if (video) {
            fileType = ALL_DAY;
            tv_video.setSelected(true);
            tv_video_line.setSelected(true);
            tv_photo.setSelected(false);
            tv_photo_line.setSelected(false);
        } else {
            fileType = HALF_DAY;
            tv_video.setSelected(false);
            tv_video_line.setSelected(false);
            tv_photo.setSelected(true);
            tv_photo_line.setSelected(true);
        }
    }

    /**
     * 页面点击事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_photo:
                // 图片
                progressShow = true;
                // A new loading dialog is shown for the query; progressShow lets the next
                // broadcast close it.
                pd = Utils.loading(activity, getString(R.string.loading));
                checkedItem(false);
                // Paging starts again from the first page of the new list.
                currentPage = 1;
                operateSnapshotFileList(currentDate, currentTimezone);
                // Clearing here empties the screen at once; the status reply clears it again
                // before pages arrive.
                downloadList.clear();
                playbackFileAdapter.update(downloadList);
                break;
            case R.id.ll_video:
                // 视频
                progressShow = true;
                pd = Utils.loading(activity, getString(R.string.loading));
                checkedItem(true);
                currentPage = 1;
                operateRecordFileList(currentDate, currentTimezone);
                downloadList.clear();
                playbackFileAdapter.update(downloadList);
                break;
            case R.id.right_operate:
                // 全天、半天、自定义 下拉框
                popupMenuOperate.showLocation(v);
                break;
            case R.id.tv_time:
                // 月历
                openPlaybackByMonth(iDownYear, iDownMonth);
                // Month data is requested just before the calendar opens; the reply fills it
                // through updateCalendarData while dialogSelectCalendar is still set.
                dialogSelectCalendar = new SelectCalendarDialog(activity);
                dialogSelectCalendar.setSoftCalendarEvent(activity);
                dialogSelectCalendar.setData(iDownYear, iDownMonth, iDownDay);
                dialogSelectCalendar.showDialog();
                break;
            case R.id.btn_ok:
                // 自定义时间确定
                startTime = convertDate(date_start_hour.getCurrentItem()) + convertDate(date_start_minute.getCurrentItem()) + convertDate(date_start_second.getCurrentItem());
                endTime = convertDate(date_hour.getCurrentItem()) + convertDate(date_minute.getCurrentItem()) + convertDate(date_second.getCurrentItem());

                // Equal start and end are rejected with a toast and the dialog stays open.
                if (startTime != null && startTime.equals(endTime)) {
                    Toast.makeShort(activity, getString(R.string.record_start_end));
                    return;
                }
                // Re-sends the query for the current tab with the new range; the list refills
                // through the reply chain.
                if (fileType == ALL_DAY) {
                    operateRecordFileList(currentDate, currentTimezone);
                } else {
                    operateSnapshotFileList(currentDate, currentTimezone);
                }

                String date = currentViewTime;
                String start = date + " " + convertTime(startTime);
                String end = date + " " + convertTime(endTime);

                tv_time.setText(start + " ~ " + end);
                // The dialog reference is dropped so a later CUSTOM choice builds a fresh one.
                alertDialog.dismiss();
                alertDialog = null;
                break;
            case R.id.btn_cancel:
                alertDialog.dismiss();
                alertDialog = null;
                break;
            default:
                break;
        }
    }

    /**
     * Year and month are stored first, because the month reply carries no date and the receiver
     * builds its yyyy-MM-dd strings from these fields.
     */
    public void openPlaybackByMonth(int year, int month) {
        iDownYear = year;
        iDownMonth = month;

        // The channel count comes from the device record as a string; a missing or non-numeric
        // value makes parseInt throw here.
        DevicesManage.getInstance().getRecordinfoByMonth(DID, 0, Integer.parseInt(deviceVO.getChannelCount()), "all", String.valueOf(year), String.valueOf(month));
    }

    /**
     * Each item's tag is one of the three range constants and is what the click handler switches
     * on.
     */
    private List<PopupMenuVO> initPopupMenu() {
        List<PopupMenuVO> list = new ArrayList<PopupMenuVO>();
        list.add(new PopupMenuVO(ALL_DAY, getString(R.string.all_day), null, 0, 3));
        list.add(new PopupMenuVO(HALF_DAY, getString(R.string.half_day), null, 0, 3));
        list.add(new PopupMenuVO(CUSTOM, getString(R.string.custom), null, 0, 3));
        return list;
    }

    private void initDeviceMenu() {
        final List<PopupMenuVO> menuList = initPopupMenu();
        popupMenuOperate = new PopupMenuOperate(activity, menuList, 140, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
                // The clicked position picks the menu entry, and its tag selects the range.
                int tag = (menuList.get(arg2)).getTag();
                switch (tag) {
                    case ALL_DAY:
                        // 全天
                        popupMenuOperate.hideLocation();
                        startTime = "000000";
                        endTime = "235959";
                        // Changing the range re-queries whichever tab is active, then updates the
                        // label.
                        if (fileType == ALL_DAY)
                            operateRecordFileList(currentDate, currentTimezone);
                        else
                            operateSnapshotFileList(currentDate, currentTimezone);

                        String date = currentViewTime;
                        String start = date + " " + convertTime(startTime);
                        String end = date + " " + convertTime(endTime);

                        tv_time.setText(start + " ~ " + end);
                        break;
                    case HALF_DAY:
                        // 上午
                        popupMenuOperate.hideLocation();
                        startTime = "000000";
                        // Morning range: from 00:00:00 to 12:00:00 of the current day.
                        endTime = "120000";
                        if (fileType == ALL_DAY) {
                            operateRecordFileList(currentDate, currentTimezone);
                        } else {
                            operateSnapshotFileList(currentDate, currentTimezone);
                        }

                        String date1 = currentViewTime;
                        String start1 = date1 + " " + convertTime(startTime);
                        String end1 = date1 + " " + convertTime(endTime);

                        tv_time.setText(start1 + " ~ " + end1);
                        break;
                    case CUSTOM:
                        // 自定义
                        popupMenuOperate.hideLocation();
                        // Opens the custom range dialog with this activity as the button listener,
                        // so OK and Cancel land in onClick.
                        alertDialog = dialogDateTime(activity, activity);
                        break;
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // Rapid repeat taps are ignored.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        // List positions are one ahead of downloadList indexes, so position 1 maps to index 0.
        downloadPostion = arg2 - 1;
        downloadVO = downloadList.get(downloadPostion);
        if (downloadVO == null) {
            return;
        }

        // 查找下载文件
        String downloadFileType = fileType == HALF_DAY ? DOWNLOAD_TYPE_PICTURE : DOWNLOAD_TYPE_VIDEO;
        // Local folder for the current tab, the same one the page parser searched when it set each
        // row's download state.
        String path = ROOT_PATH + downloadFileType + File.separator + DID;
        List<Map<String, Object>> filePath = new ArrayList<>();
        FileUtil.searchFile(downloadVO.getFileName(), new File(path), filePath);
        // Only rows whose file is found locally go on to preview or playback.
        boolean isDownload = filePath.isEmpty() ? false : true;
        if (!isDownload) {
            return;
        }

        // Pictures open straight into the image viewer; videos first offer a choice dialog.
        if (fileType == HALF_DAY) {
            preview();
        } else {
            // Both options and the dialog's OK button share this listener; any click closes the
            // dialog after running the chosen action.
            fileOperate = dialogOperate(this, downloadVO.getFileName(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int viewId = v.getId();
                    if (viewId == R.id.tv_preview) {
                        preview();
                    } else if (viewId == R.id.tv_download) {
                        localPlay();
                    }
                    if (fileOperate != null) {
                        fileOperate.dismiss();
                        fileOperate = null;
                    }
                }
            }, getString(R.string.playback), getString(R.string.playback_local));
        }
    }

    /**
     * Hands the selected row, device id, a type of 1 and channel 0 to the playback screen.
     */
    private void localPlay() {
        Intent intent = new Intent(activity, LiveLocalActivity.class);
        intent.putExtra("downloadVO", downloadVO);
        intent.putExtra("DID", DID);
        intent.putExtra("type", 1);
        intent.putExtra("channel", 0);
        startActivity(intent);
    }

    // 预览
    public void preview() {
        // For videos the selected row and device are handed to DeviceInfoActivity with the same
        // extras localPlay uses.
        if (fileType == ALL_DAY) {
            Intent intent2 = new Intent(activity, DeviceInfoActivity.class);
            intent2.putExtra("downloadVO", downloadVO);
            intent2.putExtra("DID", DID);
            intent2.putExtra("type", 1);
            intent2.putExtra("channel", 0);
            startActivity(intent2);
        } else {
            // 点击查看图片
            String fileName = downloadVO.getFileName();
            String dir = ROOT_PATH + DOWNLOAD_TYPE_PICTURE + File.separator + DID;
            String path = dir + File.separator + fileName;
            // A row in state "0" has no local copy, so a toast is shown instead of the viewer.
            if ("0".equals(downloadVO.getDownloadType())) {
                Toast.makeShort(activity, getString(R.string.playback_no_download));
            } else if (isInsideFolder(new File(dir), new File(path))) {
                imageViewDialog(path);
            }
        }
    }

    // 开始下载
    public void btnDownload(DownLoadVO downloadVO) {
        // Size must be a decimal number; it becomes the divisor for progress percentages.
        initFileSize = Integer.parseInt(downloadVO.getSize());
        // Remote source path on the camera, built from the row's PathName and FileName.
        String filePath = downloadVO.getPathName() + File.separator + downloadVO.getFileName();

        String fileName = "video";
        localType = "0";
        // fileType 1 is the picture tab, so both the folder name and localType switch to picture.
        if (fileType == 1) {
            fileName = "picture";
            localType = "1";
        }
        String path = ROOT_PATH + fileName + File.separator + DID;
        PublicFunction.createPath(path);
        String localPath = path + File.separator + downloadVO.getFileName();
        // A file name whose canonical path leaves the device folder (for example one containing
        // "../") is refused and no download starts.
        if (!isInsideFolder(new File(path), new File(localPath))) {
            Toast.makeShort(activity, getString(R.string.playback_download_failed));
            return;
        }
        this.path = localPath;
        // Only requests the transfer; the device's START_DOWNLOAD broadcast decides whether bytes
        // start flowing.
        DevicesManage.getInstance().startDownload(DID, filePath, fileName, "0", this.path);
    }

    /**
     * Compares canonical paths, so "." and ".." segments and symbolic links are resolved before
     * the prefix test; any IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // A separator is appended to the base first, so base "/a/b" accepts "/a/b/x.jpg" but
            // not "/a/bc/x.jpg".
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isRegFilter) {
            isRegFilter = false;
            unregisterReceiver(receiverCallback);
            DevicesManage.getInstance().unregFileDownloadListener(DID, this);
        }
    }

    @Override
    public void updateFileDownProgress(String result1, int result2) {
        Log.e(TAG, "download result1=" + result1 + ",result2=" + result2);
        curFileSize += result2;
        // Multiplying as long keeps large files from overflowing int; 30000000 bytes × 100 would
        // exceed it.
        int progress = (int) (curFileSize * 100L / initFileSize);
        // Within 50 bytes of the size counts as finished: with size 10000, a total of 9960 ends
        // the download, while 5000 posts 50%.
        if (curFileSize + 50 >= initFileSize) {
            curFileSize = 0;
            Log.e(TAG, "stopDownload result1=" + result1 + ",result2=" + result2);
            // The finish message is queued for the UI thread before the device is told to stop
            // this task.
            mHandler.sendEmptyMessage(1001);
            DevicesManage.getInstance().stopDownload(DID, curTaskId);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    P2PNewDev.getInstance().c(path, false);
                }
            }).start();
        } else {
            // Progress goes through mHandler so the row and adapter are changed on the UI thread.
            Message mesg = new Message();
            mesg.what = 1000;
            mesg.arg1 = progress;
            mHandler.sendMessage(mesg);
        }
    }

    @Override
    public void onChangeCurrentMonth(int currentYear, int currentMonth) {
        progressShow = true;
        pd = Utils.loading(activity, getString(R.string.data_loading));
        openPlaybackByMonth(currentYear, currentMonth);
    }

    @Override
    public void onSelectDay(int currentYear, int currentMonth, int selectDay) {

    }

    /**
     * Left-pads single-digit values to two characters: 5 gives "05", 12 stays "12".
     */
    private String convertDate(int date) {
        String time = String.valueOf(date);
        if (time.length() > 1) {
            return String.valueOf(date);
        }
        return "0" + date;
    }

    /**
     * Needs a string of at least six characters, split as HHmmss: "093000" becomes "09:30:00".
     */
    private String convertTime(String date) {
        return date.substring(0, 2) + ":" + date.substring(2, 4) + ":" + date.substring(4, 6);
    }

    @Override
    public void onSelectTime(int currentYear, int currentMonth, int selectDay, int h, int m, int s) {
        selectDay(currentYear, currentMonth, selectDay, h, m, s);
    }

    /**
     * Stores the chosen date, rebuilds currentDate (yyyyMMdd) and currentViewTime (yyyy-MM-dd),
     * re-queries the active tab and closes the calendar.
     */
    private void selectDay(int currentYear, int currentMonth, int selectDay, int h, int m, int s) {
        iDownYear = currentYear;
        iDownMonth = currentMonth;
        iDownDay = selectDay;
        // Padding keeps the 8-character form; year, month 3 and day 7 give year + "03" + "07".
        currentDate = iDownYear + convertDate(iDownMonth) + convertDate(selectDay);
        currentViewTime = iDownYear + "-" + convertDate(iDownMonth) + "-" + convertDate(iDownDay);
        if (fileType == ALL_DAY) {
            operateRecordFileList(currentDate, currentTimezone);
        } else {
            operateSnapshotFileList(currentDate, currentTimezone);
        }
        if (dialogSelectCalendar != null) {
            dialogSelectCalendar.dismiss();
            dialogSelectCalendar = null;
        }

        String date = currentViewTime;
        String start = date + " " + convertTime(startTime);
        String end = date + " " + convertTime(endTime);

        tv_time.setText(start + " ~ " + end);
    }

    /**
     * All device replies arrive here on the UI thread and are told apart by action; the
     * config-by-HTTP branch drives the list query chain.
     */
    BroadcastReceiver receiverCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast closes a pending loading dialog, since each query produces at least
            // one reply.
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            String action = intent.getAction();
            // 开始下载
            if ("com.welteren.gcd10000.START_DOWNLOAD".equals(action)) {
                String result = intent.getStringExtra("result");
                // The flag is cleared before btnDownload is called again, so one pending restart
                // runs once.
                if (isStartDownload) {
                    isStartDownload = false;
                    btnDownload(downloadVO);
                }
                // On success the task id is kept so later download and stop calls target this
                // transfer.
                if ("ok".equals(result)) {
                    curTaskId = intent.getStringExtra("task_id");
                    Log.e(TAG, "startDownload result=" + result + ",taskId=" + curTaskId);
                    if (curTaskId != null && !curTaskId.equals(curTaskId)) {
                        // 停止后会重新开始下载
                        isStartDownload = true;
                        btnDownload(downloadVO);
                    } else {
                        // The local path and type are recorded and the byte counter restarts
                        // before the device is asked to send data.
                        DBManager.addFileInfo(activity, new FileVO(DID, path, localType));
                        curFileSize = 0;
                        DevicesManage.getInstance().download(DID, curTaskId, "start");
                    }
                } else {
                    // A task id from an earlier attempt is reused; otherwise the one from this
                    // broadcast is taken.
                    if (curTaskId == null || curTaskId.length() <= 0) {
                        curTaskId = intent.getStringExtra("task_id");
                    }
                    DevicesManage.getInstance().download(DID, curTaskId, "start");

                    // the camera refused the file: nothing was downloaded, the row can be tried again
                    Toast.makeShort(activity, getString(R.string.playback_download_failed));
                    if (downloadVO != null)
                        downloadVO.setDownloadType("0");
                    playbackFileAdapter.update(downloadList);
                }
            } // 正在下载
            else if ("com.welteren.gcd10000.DOWNLOAD".equals(action)) {
                String result = intent.getStringExtra("result");
                Log.e(TAG, "download result=" + result);
            } // 停止下载
            else if ("com.welteren.gcd10000.STOP_DOWNLOAD".equals(action)) {
                String result = intent.getStringExtra("result");
                // The result of the stop request decides the toast; the progress dialog is closed
                // either way.
                if ("ok".equals(result)) {
                    Toast.makeShort(activity, activity.getString(R.string.playback_download_success));
                } else {
                    Toast.makeShort(activity, activity.getString(R.string.playback_download_failed));
                }

                if (fileProgress != null) {
                    fileProgress.dismiss();
                    fileProgress = null;
                }
            } else if ("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH".equals(action)) {
                // 获取有录像的日期
                String result = intent.getStringExtra("result");
                // This reply may come after the calendar's own loading dialog, so it is closed
                // here as well.
                if (progressShow) {
                    progressShow = false;
                    pd.dismiss();
                }
                // A failed month query leaves the previous recordDays and the calendar untouched.
                if (!"ok".equals(result)) {
                    return;
                }
                String queryResult = intent.getStringExtra("queryResult");
                recordDays.clear();
                // "everyday" means every day of the month has recordings, so all its dates are
                // listed.
                if ("everyday".equals(queryResult)) {
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, iDownYear);
                    cal.set(Calendar.MONTH, iDownMonth - 1);
                    cal.set(Calendar.DAY_OF_MONTH, 1);//设置起始日期
                    // Rolling day 1 back by one wraps to the month's last day without changing the
                    // month, giving 28 for a non-leap February.
                    cal.roll(Calendar.DAY_OF_MONTH, -1);//月份最后一天
                    int maxDate = cal.get(Calendar.DATE);//当月天数
                    for (int i = 0; i < maxDate; i++) {
                        recordDays.add(String.format("%04d-%02d-%02d", iDownYear, iDownMonth, i + 1));
                    }
                } else {
                    // Otherwise each character stands for one day in order, with "1" meaning
                    // recordings exist: "0110" marks days 2 and 3.
                    for (int i = 0; i < queryResult.length(); i++) {
                        if ("1".equals(queryResult.substring(i, i + 1))) {
                            recordDays.add(String.format("%04d-%02d-%02d", iDownYear, iDownMonth, i + 1));
                        }
                    }
                }
                if (dialogSelectCalendar != null) {
                    dialogSelectCalendar.updateCalendarData(recordDays);
                }
                Log.e(TAG, "RecordInfoByMonth:" + queryResult);
            } else if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(action)) {
                String result = intent.getStringExtra("result");
                String http = intent.getStringExtra("http");

                // A result other than "ok" stops here; a missing result would throw because equals
                // is called on it.
                if (!result.equals("ok")) {
                    Log.e(TAG, "get audio set failed,http=" + http);
                    return;
                }

                Log.e(TAG, "http=" + http);
                int type = 0;
                String val = "";
                // The tag with a space or ">" matches it with or without attributes, and
                // "<RecordFileList " cannot match inside "<RecordFileListAttribute"; the text from
                // the tag to the end is what gets parsed.
                if (http.contains("<RecordFileListAttribute ")
                        || http.contains("<RecordFileListAttribute>")) {
                    type = 1;
                    val = http.substring(http.indexOf("<RecordFileListAttribute"), http.length());
                } else if (http.contains("<ResponseStatus ")
                        || http.contains("<ResponseStatus>")) {
                    type = 2;
                    val = http.substring(http.indexOf("<ResponseStatus"), http.length());
                } else if (http.contains("<SnapshotFileListAttribute ")
                        || http.contains("<SnapshotFileListAttribute>")) {
                    type = 3;
                    val = http.substring(http.indexOf("<SnapshotFileListAttribute"), http.length());
                } else if (http.contains("<RecordFileList ") || http.contains("<RecordFileList>")) {
                    type = 4;
                    val = http.substring(http.indexOf("<RecordFileList"), http.length());
                } else if (http.contains("<SnapshotFileList ") || http.contains("<SnapshotFileList>")) {
                    type = 5;
                    val = http.substring(http.indexOf("<SnapshotFileList"), http.length());
                }

                // Replies with none of the known root tags are ignored.
                if (type == 0) {
                    return;
                }
                // A reply that cannot be parsed into nodes ends handling.
                NodeList nodeList = Utils.getNodeList(val);
                if (nodeList == null) {
                    return;
                }

                // 查询文件数量
                if (type == 1) {
                    // Reads the total file count and page size from the attribute reply; both must
                    // be integers or parseInt throws.
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        String key = node.getNodeName();
                        if (key.equals("RecordFileSumCount")) {
                            fileSumCount = Integer.parseInt(node.getTextContent());
                        } else if (key.equals("RecordFileCountPerPage")) {
                            fileCountPerPage = Integer.parseInt(node.getTextContent());
                        }
                    }
                    // With no files a toast explains it; otherwise the current page is requested,
                    // which the status handling has set to 1.
                    if (fileSumCount <= 0) {
                        Toast.makeShort(activity, getString(R.string.playback_download_current_explain));
                    } else {
                        // This page reply comes back as type 4 and fills the list.
                        DevicesManage.getInstance().cmd902(DID, "GET /RecordFileList/Pages/" + currentPage + "?Pathtype=1 HTTP/1.0", "");
                    }
                } else if (type == 3) {
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        String key = node.getNodeName();
                        if (key.equals("SnapshotFileSumCount")) {
                            fileSumCount = Integer.parseInt(node.getTextContent());
                        } else if (key.equals("SnapshotFileCountPerPage")) {
                            fileCountPerPage = Integer.parseInt(node.getTextContent());
                        }
                    }
                    if (fileSumCount <= 0) {
                        Toast.makeShort(activity, getString(R.string.playback_download_current_explain));
                    } else {
                        DevicesManage.getInstance().cmd902(DID, "GET /SnapshotFileList/Pages/" + currentPage + "?Pathtype=1 HTTP/1.0", "");
                    }
                } else if (type == 4) {
                    // 录像列表
                    String FileName, PathName, StartTime, StopTime, FileSize;
                    // Local video folder for this device, searched per file to set its download
                    // state.
                    String filePath = ROOT_PATH + File.separator + DOWNLOAD_TYPE_VIDEO + File.separator + DID;
                    File file = new File(filePath);
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        String key = node.getNodeName();
                        // Each RecordFile child gives one row; missing fields stay as empty
                        // strings.
                        if (key.equals("RecordFile")) {
                            FileName = "";
                            PathName = "";
                            StartTime = "";
                            StopTime = "";
                            FileSize = "";
                            NodeList nodes = node.getChildNodes();
                            for (int j = 0; j < nodes.getLength(); j++) {
                                Node nodeTemp = nodes.item(j);
                                String keyTemp = nodeTemp.getNodeName();
                                if (keyTemp.equals("PathName")) {
                                    PathName = nodeTemp.getTextContent();
                                } else if (keyTemp.equals("FileName")) {
                                    FileName = nodeTemp.getTextContent();
                                } else if (keyTemp.equals("StartTime")) {
                                    StartTime = nodeTemp.getTextContent();
                                } else if (keyTemp.equals("StopTime")) {
                                    StopTime = nodeTemp.getTextContent();
                                } else if (keyTemp.equals("FileSize")) {
                                    FileSize = nodeTemp.getTextContent();
                                }
                            }
                            // 查找下载文件
                            List<Map<String, Object>> downFile = new ArrayList<>();
                            // A local file with the same name marks the row "1" (downloaded),
                            // otherwise "0".
                            FileUtil.searchFile(FileName, file, downFile);
                            String downState = downFile.isEmpty() ? "0" : "1";
                            DownLoadVO vo = new DownLoadVO(PathName, FileName, downState, StartTime, StopTime, FileSize);
                            downloadList.add(vo);
                        }
                    }
                    playbackFileAdapter.update(downloadList);
                    // The first row's start time decides the shown date when it has at least eight
                    // characters: its first space-separated token (yyyyMMdd) becomes currentDate
                    // and is reformatted as yyyy-MM-dd.
                    if (!downloadList.isEmpty()) {
                        String time = downloadList.get(0).getStartTime();
                        if (time == null || time.length() < 8) {
                            currentViewTime = currentDate;
                        } else {
                            // Splitting on a space separates the date part from the time part of
                            // the start time.
                            String timePart = time.split(" ")[0];
                            currentDate = timePart;
                            currentViewTime = timePart.substring(0, 4) + "-" + timePart.substring(4, 6) + "-" + timePart.substring(6, 8);
                        }
                        String date = currentViewTime;
                        String start = date + " " + convertTime(startTime);
                        String end = date + " " + convertTime(endTime);
                        tv_time.setText(start + " ~ " + end);
                    }
                } else if (type == 5) {
                    // 抓拍文件列表
                    String FileName, PathName, SnapshotTime, StopTime, FileSize;
                    String filePath = ROOT_PATH + File.separator + DOWNLOAD_TYPE_PICTURE + File.separator + DID;
                    File file = new File(filePath);
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        String key = node.getNodeName();
                        if (key.equals("SnapshotFile")) {
                            FileName = "";
                            PathName = "";
                            SnapshotTime = "";
                            StopTime = "";
                            FileSize = "";
                            NodeList nodes = node.getChildNodes();
                            for (int j = 0; j < nodes.getLength(); j++) {
                                Node nodeTemp = nodes.item(j);
                                String keyTemp = nodeTemp.getNodeName();
                                if (keyTemp.equals("PathName")) {
                                    PathName = nodeTemp.getTextContent();
                                } else if (keyTemp.equals("FileName")) {
                                    FileName = nodeTemp.getTextContent();
                                } else if (keyTemp.equals("SnapshotTime")) {
                                    SnapshotTime = nodeTemp.getTextContent();
                                } else if (keyTemp.equals("StopTime")) {
                                    StopTime = nodeTemp.getTextContent();
                                } else if (keyTemp.equals("FileSize")) {
                                    FileSize = nodeTemp.getTextContent();
                                }
                            }

                            // 查找下载文件
                            List<Map<String, Object>> downFile = new ArrayList<>();
                            FileUtil.searchFile(FileName, file, downFile);
                            String downState = downFile.isEmpty() ? "0" : "1";
                            DownLoadVO vo = new DownLoadVO(PathName, FileName, downState,
                                    SnapshotTime, StopTime, FileSize);
                            downloadList.add(vo);
                        }
                    }
                    playbackFileAdapter.update(downloadList);
                    if (!downloadList.isEmpty()) {
                        String time = downloadList.get(0).getStartTime();
                        // For snapshots SnapshotTime fills the row's start time; a short or
                        // missing value leaves the shown date unchanged.
                        if (time != null && time.length() >= 8) {
                            String timePart = time.split(" ")[0];
                            currentDate = timePart;
                            currentViewTime = timePart.substring(0, 4) + "-" + timePart.substring(4, 6) + "-" + timePart.substring(6, 8);
                        }
                        String date = currentViewTime;
                        String start = date + " " + convertTime(startTime);
                        String end = date + " " + convertTime(endTime);
                        tv_time.setText(start + " ~ " + end);
                    }
                } else if (type == 2) {
                    // Stays "-1" unless a statusCode node is found, so a reply without one
                    // triggers nothing.
                    String statusCode = "-1";
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        String key = node.getNodeName();
                        if (key.equals("statusCode")) {
                            // The status is the text of the node's first child.
                            statusCode = node.getFirstChild().getNodeValue();
                        }
                    }
                    if ("0".equals(statusCode)) {
                        // a new day or time range: its files replace the list, from the first page
                        currentPage = 1;
                        downloadList.clear();
                        playbackFileAdapter.update(downloadList);
                        if (fileType == ALL_DAY) {
                            // The follow-up attribute GET returns the file count and page size,
                            // handled above as type 1 or 3.
                            DevicesManage.getInstance().cmd902(DID, "GET /RecordFileList/Attribute HTTP/1.0 \r\n\r\n", "");
                        } else {
                            DevicesManage.getInstance().cmd902(DID, "GET /SnapshotFileList/Attribute HTTP/1.0 \r\n\r\n", "");
                        }
                    }
                }
            }
        }
    };

    /**
     * Created with the activity, so its callback runs on the main thread; message 1000 carries a
     * percentage in arg1 and 1001 means the transfer is finished.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message mesg) {
            switch (mesg.what) {
                case 1000:
                    // 下载进度
                    int arg1 = mesg.arg1;
                    // Only a row still present in downloadList is updated, so progress for a row
                    // removed by a refresh is dropped.
                    if (downloadVO != null && downloadList.contains(downloadVO)) {
                        downloadVO.setProgress("" + arg1);
                        // 99% or more already shows the row as downloaded ("1"); below that it
                        // shows as in progress ("2") with the percentage.
                        if (arg1 >= 99) {
                            downloadVO.setDownloadType("1");
                        } else {
                            downloadVO.setDownloadType("2");
                        }
                        // Written back at downloadPostion and pushed to the adapter so the row
                        // redraws.
                        downloadList.set(downloadPostion, downloadVO);
                        playbackFileAdapter.update(downloadList);
                    }
                    break;
                case 1001:
                    // 下载结束
                    if (fileProgress != null) {
                        fileProgress.dismiss();
                        fileProgress = null;
                    }
                    isStartDownload = false;
                    // The row is marked downloaded at 100% whether or not it is still in the list;
                    // only the list write-back checks that.
                    downloadVO.setDownloadType("1");
                    downloadVO.setProgress("100");
                    if (downloadList.contains(downloadVO))
                        downloadList.set(downloadPostion, downloadVO);
                    playbackFileAdapter.update(downloadList);
                    break;
            }
            return false;
        }
    });

    /**
     * Sets isRegFilter first so onDestroy knows to unregister; listens for the three download
     * actions, the config replies and the month record info.
     */
    public void regFilter() {
        isRegFilter = true;

        IntentFilter intent = new IntentFilter();
        intent.addAction("com.welteren.gcd10000.START_DOWNLOAD");
        intent.addAction("com.welteren.gcd10000.DOWNLOAD");
        intent.addAction("com.welteren.gcd10000.STOP_DOWNLOAD");
        intent.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        intent.addAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH");
        // On API 33 and later the receiver is registered as not exported; earlier, senders must
        // hold a permission named after this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiverCallback, intent, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiverCallback, intent,
                    getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Shows three rows on each given wheel; no arguments does nothing.
     */
    private void setVisibleItems(WheelView... args) {
        if (args == null || args.length <= 0) {
            return;
        }
        for (WheelView wv : args) {
            wv.setVisibleItems(3);
        }
    }

    /**
     * 自定义时间
     *
     * @param context
     * @param listener
     * @return
     */
    public AlertDialog dialogDateTime(Context context, View.OnClickListener listener) {
        // Builds the custom range dialog: start wheels on the left, end wheels on the right, each
        // cyclic, with OK and Cancel sent to the given listener.
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        try {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
            View contentView = LayoutInflater.from(context).inflate(R.layout.layout_datetime_dialog, null, false);

            date_start_hour = (WheelView) contentView.findViewById(R.id.date_start_hour);
            date_start_minute = (WheelView) contentView.findViewById(R.id.date_start_minute);
            date_start_second = (WheelView) contentView.findViewById(R.id.date_start_second);
            date_hour = (WheelView) contentView.findViewById(R.id.date_hour);
            date_minute = (WheelView) contentView.findViewById(R.id.date_minute);
            date_second = (WheelView) contentView.findViewById(R.id.date_second);

            setVisibleItems(date_start_hour, date_start_minute, date_start_second, date_hour, date_minute, date_second);

            Button btnOk = (Button) contentView.findViewById(R.id.btn_ok);
            Button btnCancel = (Button) contentView.findViewById(R.id.btn_cancel);
            btnOk.setOnClickListener(listener);
            btnCancel.setOnClickListener(listener);

            // Hour wheels cover 0-23 and minute and second wheels 0-59, so a wheel position equals
            // its value.
            date_start_hour.setViewAdapter(new DateNumericAdapter(context, 0, 23));
            Calendar calendar = Calendar.getInstance();
            date_start_hour.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
            date_start_hour.setCyclic(true);

            date_start_minute.setViewAdapter(new DateNumericAdapter(context, 0, 59));
            date_start_minute.setCurrentItem(calendar.get(Calendar.MINUTE));
            date_start_minute.setCyclic(true);

            date_start_second.setViewAdapter(new DateNumericAdapter(context, 0, 59));
            date_start_second.setCurrentItem(calendar.get(Calendar.SECOND));
            date_start_second.setCyclic(true);

            date_hour.setViewAdapter(new DateNumericAdapter(context, 0, 23));
            date_hour.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
            date_hour.setCyclic(true);

            date_minute.setViewAdapter(new DateNumericAdapter(context, 0, 59));
            date_minute.setCurrentItem(calendar.get(Calendar.MINUTE));
            date_minute.setCyclic(true);

            date_second.setViewAdapter(new DateNumericAdapter(context, 0, 59));
            date_second.setCurrentItem(calendar.get(Calendar.SECOND));
            date_second.setCyclic(true);

            // The wheels first show the current clock time, then are moved to the stored range
            // when it is a full six-character HHmmss value.
            if (startTime != null && startTime.length() >= 6) {
                date_start_hour.setCurrentItem(Integer.parseInt(startTime.substring(0, 2)));
                date_start_minute.setCurrentItem(Integer.parseInt(startTime.substring(2, 4)));
                date_start_second.setCurrentItem(Integer.parseInt(startTime.substring(4, 6)));
            }
            if (endTime != null && endTime.length() >= 6) {
                date_hour.setCurrentItem(Integer.parseInt(endTime.substring(0, 2)));
                date_minute.setCurrentItem(Integer.parseInt(endTime.substring(2, 4)));
                date_second.setCurrentItem(Integer.parseInt(endTime.substring(4, 6)));
            }
            dialog.setContentView(contentView);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        // The dialog is returned even if building its content failed; the error is only logged.
        return dialog;
    }

    /**
     * Shows one local picture in the image viewer, keyed to this device, with type "0".
     */
    private void imageViewDialog(String path) {
        List<FileInfoVO> picPath = new ArrayList<>();
        FileInfoVO infoVO = new FileInfoVO();
        infoVO.setPath(path);
        infoVO.setDid(DID);
        infoVO.setImgType("0");
        picPath.add(infoVO);

        MyImageViewDialog imageDialog = new MyImageViewDialog(this, 0, picPath, DID);
        imageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                imageDialog.dismiss();
            }
        });
        // After a delete the selected row goes back to "not downloaded" with no progress, so the
        // list no longer offers it as local.
        imageDialog.setOnDeleteListener(new MyImageViewDialog.onDeleteListener() {
            @Override
            public void delete(int index) {
                if (imageDialog != null) {
                    imageDialog.dismiss();
                }

                downloadVO.setDownloadType("0");
                downloadVO.setProgress(null);
                downloadList.set(downloadPostion, downloadVO);
                playbackFileAdapter.update(downloadList);
            }
        });
        imageDialog.show();
    }

    /**
     * 显示进度条
     *
     * @param context
     * @return
     */
    public static AlertDialog dialogProgress(Context context, String title, String... text) {
        // Builds a download progress dialog starting at 0%, with the title falling back to a
        // generic alert text when empty.
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        try {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
            View contentView = LayoutInflater.from(context).inflate(R.layout.layout_file_download_progress, null, false);
            TextView tv_title = (TextView) contentView.findViewById(R.id.tv_title);
            tv_title.setText(Tools.isEmpty(title) ? context.getString(R.string.alert_info) : title);
            SeekBar sb_input_progress = (SeekBar) contentView.findViewById(R.id.sb_input_progress);
            // The seek bar only displays progress; clicks, focus and dragging are all turned off.
            sb_input_progress.setClickable(false);
            sb_input_progress.setEnabled(false);
            sb_input_progress.setFocusable(false);
            sb_input_progress.setProgress(0);

            TextView tv_progress = (TextView) contentView.findViewById(R.id.tv_progress);
            tv_progress.setText("0%");

            dialog.setContentView(contentView);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return dialog;
    }

    /**
     * 操作
     *
     * @param context
     * @param listener
     * @param text
     * @return
     */
    public static AlertDialog dialogOperate(Context context, String title, View.OnClickListener listener, String... text) {
        // Builds the file action dialog: text[0] labels the preview entry and text[1] the second
        // entry, and the preview, second entry and OK button all report to the same listener.
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        try {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
            View contentView = LayoutInflater.from(context).inflate(R.layout.layout_file_download_operate, null, false);
            TextView tv_title = (TextView) contentView.findViewById(R.id.tv_title);
            tv_title.setText(Tools.isEmpty(title) ? context.getString(R.string.alert_info) : title);

            TextView tv_preview = (TextView) contentView.findViewById(R.id.tv_preview);
            // Missing labels keep the layout's own text.
            if (text != null && text.length > 0) {
                tv_preview.setText(text[0]);
            }
            TextView tv_download = (TextView) contentView.findViewById(R.id.tv_download);
            if (text != null && text.length > 1) {
                tv_download.setText(text[1]);
            }

            Button btnOk = (Button) contentView.findViewById(R.id.btn_ok);
            tv_preview.setOnClickListener(listener);
            tv_download.setOnClickListener(listener);
            btnOk.setOnClickListener(listener);

            dialog.setContentView(contentView);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return dialog;
    }
}
