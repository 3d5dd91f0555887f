/*
 * Lists the known devices that have locally saved screenshots or recordings, and opens a device's
 * gallery when a row is tapped. initDeviceList drives the work: it takes devices from FList, calls
 * getFileList to scan ConstantsCore.SCREENSHOT_DIR for files in the current mode, keeps one
 * DevListVO per device, sorts them by day with the newest first, and hands the shared list to
 * AlbumAdapter. The type field is set by the image and video tabs, and it chooses both which files
 * count and which activity a row opens. A reload happens on a tab click, when the fragment is
 * unhidden, and on resume while it is visible.
 */
package com.velleno.vstream.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.core.utils.ValidateUtil;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.AlbumActivity;
import com.velleno.vstream.activity.VideoActivity;
import com.velleno.vstream.adapter.AlbumAdapter;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DevListVO;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.FileVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.DateConvertUtils;
import com.velleno.vstream.utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AlbumFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private LinearLayout ll_nothing_album;
    private ListView lv_album_device;

    private ImageView iv_list_explain;

    private LinearLayout ll_image;
    private LinearLayout ll_video;
    private TextView tv_list_explain;
    private TextView tv_image;
    private TextView tv_video;
    //用于选择照片还是视频的标志，默认是照片
    private int type = ALBUM_TYPE;

    private TextView tv_image_line;

    private TextView tv_video_line;


    private static final String TAG = "AlbumFragment";

    /**
     * The same list instance is given to AlbumAdapter and read by onItemClick, so a row position
     * indexes straight into it.
     */
    private List<DevListVO> list = new ArrayList<>();
    private AlbumAdapter albumAdapter;

    /**
     * Only initTask writes these, and loadDevInfo ignores its page and size arguments, so every
     * load rescans everything.
     */
    private Integer start = 0;
    private Integer limit = 10;
    private static final int ALBUM_TYPE = 0, VIDEO_TYPE = 1;
    private ProgressDialog pd;
    /**
     * Set when the loading dialog is shown and cleared on the first dismiss, so pd is dismissed
     * once per load.
     */
    private boolean progressShow = false;
    /**
     * Starts true and becomes false in setUpView, so onResume does not reload before the adapter
     * exists.
     */
    private boolean isHidden = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_album, container, false);
    }

    @Override
    protected void initView() {
        hideLeftOperate();
        hideRightOperate();
        tv_page_title.setText(getString(R.string.album));
        ll_nothing_album = getView().findViewById(R.id.ll_nothing_album);

        tv_list_explain = getView().findViewById(R.id.tv_list_explain);
        iv_list_explain = getView().findViewById(R.id.iv_list_explain);
        ll_image = getView().findViewById(R.id.ll_image);
        tv_image = getView().findViewById(R.id.tv_image);
        tv_image_line = getView().findViewById(R.id.tv_image_line);
        ll_video = getView().findViewById(R.id.ll_video);
        tv_video = getView().findViewById(R.id.tv_video);
        tv_video_line = getView().findViewById(R.id.tv_video_line);

        ll_image.setOnClickListener(this);
        ll_video.setOnClickListener(this);
        lv_album_device = getView().findViewById(R.id.lv_album_device);
        lv_album_device.setOnItemClickListener(this);
        Log.i(TAG, "initView");
    }

    @Override
    public void onClick(View v) {
        // Drops a second tap that arrives too soon after the first, so one tap starts only one
        // reload.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.ll_image:
                selectedImage();
                initDeviceList();
                break;
            case R.id.ll_video:
                selectedVideo();
                initDeviceList();
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        isHidden = hidden;
        // Reloads only when the fragment becomes visible, not when it is hidden.
        if (!hidden) {
            loadDevInfo(0, Integer.MAX_VALUE);
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * 选择图片
     */
    private void selectedImage() {
        // Switches mode before initDeviceList runs, because the scan and the row click both read
        // type.
        type = ALBUM_TYPE;
        tv_image.setSelected(true);
        tv_video.setSelected(false);
        tv_image_line.setBackgroundColor(getResources().getColor(R.color.title_color));
        tv_video_line.setBackgroundColor(getResources().getColor(R.color.gray_middle));

        iv_list_explain.setImageDrawable(getResources().getDrawable(R.drawable.device_home_alert));
        tv_list_explain.setText(getString(R.string.device_album_explain));

    }

    /**
     * 选择视频
     */
    private void selectedVideo() {
        type = VIDEO_TYPE;
        tv_image.setSelected(false);
        tv_video.setSelected(true);
        tv_image_line.setBackgroundColor(getResources().getColor(R.color.gray_middle));
        tv_video_line.setBackgroundColor(getResources().getColor(R.color.title_color));
        iv_list_explain.setImageDrawable(getResources().getDrawable(R.drawable.device_home_alert));
        tv_list_explain.setText(getString(R.string.device_video_explain));
    }

    @Override
    protected void setUpView() {
        isHidden = false;
        // 配置监控设备列表
        albumAdapter = new AlbumAdapter(getActivity(), list);
        lv_album_device.setAdapter(albumAdapter);
        selectedImage();

    }


    /**
     * Scans the screenshot folder in two layouts: flat files whose names Utils.formatCtrl splits
     * into device id, epoch-millisecond time and channel, and folders whose names start with video
     * or picture, holding one subfolder per device id. Only files for devices in didList and of
     * the current mode are returned; a missing folder gives an empty list.
     */
    private List<FileVO> getFileList(List<String> didList, int fileType) {
        List<FileVO> result = new ArrayList<>();
        String filepath = ConstantsCore.SCREENSHOT_DIR;
        File file = new File(filepath);
        if (!file.exists()) {
            return result;
        }
        File[] files = file.listFiles();
        if (files != null && files.length > 0) {
            for (File f : files) {
                String fname = f.getName();
                String fpath = f.getAbsolutePath();
                if (f.isFile()) {
                    String[] name = Utils.formatCtrl(fname);
                    if (name == null) {
                        continue;
                    }


                    String did = name[0];
                    // The second name part must be all digits, because Long.parseLong reads it as
                    // milliseconds since the epoch.
                    if (name.length <= 1 || !ValidateUtil.check("^[0-9]+$", name[1])) {
                        continue;
                    }
                    long time = Long.parseLong(name[1]);
                    String channel = name[2];
                    if (!didList.contains(did)) {
                        continue;
                    }

                    // Keeps a flat file only when the mode equals fileType and the suffix fits the
                    // mode. In image mode, a.jpg passes because the first clause is false, while
                    // a.mp4 is skipped because both clauses are true. In video mode, only .mp4
                    // names pass.
                    if ((type != fileType || type != ALBUM_TYPE || fname.endsWith(".mp4")) && (type != fileType || type != VIDEO_TYPE || !fname.endsWith(".mp4"))) {
                        continue;
                    }
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String dstr = format.format(new Date(time));
                    FileVO file1 = new FileVO();
                    file1.setPath(fpath);
                    file1.setType(type);
                    file1.setDid(did);
                    file1.setDate(dstr);
                    result.add(file1);
                } else if (f.exists()) {

                    // This local type shadows the field; it is set from the folder prefix and
                    // stored on every file found under that folder.
                    int type = -1;
                    // A folder counts only when its prefix matches the current mode, so in image
                    // mode a video folder is skipped as a whole.
                    if (fname.startsWith("video") && this.type == VIDEO_TYPE) {

                        type = VIDEO_TYPE;

                    } else if (fname.startsWith("picture") && this.type == ALBUM_TYPE) {
                        type = ALBUM_TYPE;
                    } else {
                        continue;
                    }

                    File[] list1 = f.listFiles();
                    for (File file1 : list1) {
                        if (!file1.exists()) {
                            continue;
                        }
                        // Each subfolder name is read as a device id and must be one of the listed
                        // devices.
                        String did = file1.getName();
                        if (!didList.contains(did)) {
                            continue;
                        }

                        File[] list2 = file1.listFiles();
                        for (File file2 : list2) {
                            String fname1 = file2.getName();
                            String fpath1 = file2.getAbsolutePath();
                            String[] name = Utils.formatCtrl(fname1);
                            if (name == null) {
                                continue;

                            }
                            if (name[1] == null) {
                                continue;
                            }
                            if (name.length <= 1) {
                                continue;
                            }
                            String date = name[1];
                            // Names in the folder layout carry a yyyyMMddHHmmss stamp instead of
                            // epoch milliseconds.
                            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

                            FileVO file0 = new FileVO();
                            try {
                                Date fdate = format.parse(date);
                                String dt = DateConvertUtils.convertDate(fdate, "yyyy-MM-dd HH:mm:ss");

                                file0.setDate(dt);
                            } catch (ParseException e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                            file0.setChannel(name[2]);
                            file0.setPath(fpath1);
                            file0.setType(type);
                            file0.setDid(did);
                            result.add(file0);
                        }
                    }

                }

            }
        }
        return result;
    }


    /**
     * Clears the shared list and shows the dialog right away, then does the scan in a Runnable
     * posted to the calling thread's message queue. It ends in one of two ways: with no matching
     * files it dismisses the dialog and shows the empty view; otherwise it rebuilds one row per
     * device, sorts, and updates the adapter.
     */
    public void initDeviceList() {
        progressShow = true;
        pd = Utils.loading(getActivity(), getString(R.string.data_loading));
        list.clear();

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                List<DeviceVO> deviceList = FList.getInstance().list();
                List<FileVO> fileList = new ArrayList<FileVO>();
                List<String> didList = new ArrayList<String>();
                // Every file found belongs to a device in didList, which is built from the same
                // devices, so didMap.get below always finds an entry.
                Map<String, DeviceVO> didMap = new HashMap<String, DeviceVO>();
                for (DeviceVO deviceVO : deviceList) {
                    didMap.put(deviceVO.getDid(), deviceVO);
                    FileVO fileVO = new FileVO(deviceVO.getDid(), type);
                    fileList.add(fileVO);
                    didList.add(deviceVO.getDid());
                }
                List<FileVO> files = getFileList(didList, type);
                if (files == null || files.isEmpty()) {
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    if (ll_nothing_album != null) {
                        ll_nothing_album.setVisibility(View.VISIBLE);
                    }
                    return;
                }

                Map<String, FileVO> map = new HashMap<String, FileVO>();
                for (FileVO e : files) {
                    String filepath = e.getPath();
                    File file = new File(filepath);
                    //本地文件不存在 或者是个文件夹
                    if (!file.exists() || (file.exists() && !file.isFile())) {
                        FileVO fileVO = new FileVO();
                        fileVO.setPath(filepath);
                        //删除本地不存在的文件
                        DBManager.deleteFileInfo(getActivity(), fileVO);
                        continue;
                    }
                    // Keyed by device id, so each device keeps only the last file met in scan
                    // order, which is not always its newest.
                    map.put(e.getDid(), e);
                }
                Iterator<Map.Entry<String, FileVO>> iterators = map.entrySet().iterator();
                while (iterators.hasNext()) {
                    FileVO fileVO = iterators.next().getValue();
                    String lastTime = fileVO.getDate();
                    if (Tools.isEmpty(lastTime)) {
                        lastTime = DateConvertUtils.convertDate(new Date(), "yyyy-MM-dd HH:mm:ss");
                    }
                    String did = fileVO.getDid();
                    // A device id that passes the N check maps to 1, one that passes the Q check
                    // maps to 3, and any other id maps to 0.
                    int combinedType = Utils.isChannelType(did, "N") ? 1 : Utils.isChannelType(did, "Q") ? 3 : 0;

                    DevListVO dev = new DevListVO();
                    dev.setId(fileVO.getDid());
                    dev.setDid(fileVO.getDid());
                    DeviceVO deviceVO = didMap.get(fileVO.getDid());
                    dev.setName(deviceVO.getName());
                    dev.setLastTime(lastTime);
                    dev.setType(combinedType);
                    dev.setDtype(deviceVO.getDtype());
                    list.add(dev);
                }
                // Compares only the yyyy-MM-dd part, newest day first; rows from the same day
                // compare equal and keep their order.
                Collections.sort(list, new Comparator<DevListVO>() {
                    @Override
                    public int compare(DevListVO o1, DevListVO o2) {

                        if (Tools.isEmpty(o1.getLastTime()) || Tools.isEmpty(o2.getLastTime())) {
                            return 0;
                        } else {
                            Date d1 = DateConvertUtils.convertStrByDate(o1.getLastTime(), "yyyy-MM-dd");
                            Date d2 = DateConvertUtils.convertStrByDate(o2.getLastTime(), "yyyy-MM-dd");
                            if (d1.getTime() > d2.getTime()) {
                                return -1;
                            } else if (d1.getTime() < d2.getTime()) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    }
                });
                if (progressShow) {
                    progressShow = false;
                    pd.dismiss();
                }

                // Hidden first and shown again only if no row was built; list is still empty when
                // every file was dropped as missing.
                if (ll_nothing_album != null) {
                    ll_nothing_album.setVisibility(View.GONE);
                    if (list.isEmpty()) {
                        ll_nothing_album.setVisibility(View.VISIBLE);
                    }
                }
                if (albumAdapter != null) {
                    albumAdapter.update(list);
                }
            }
        });

    }

    public void initTask(String did) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Always sets start to 11, since limit stays 10.
                start = limit + 1;
                loadDevInfo(start, limit);
            }
        }, 2000);

    }


    public void loadDevInfo(int page, int size) {
        // The page and size are not passed on; each call runs the full reload.
        initDeviceList();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        // Rows open AlbumActivity in image mode and VideoActivity in video mode, each given the
        // device id as DID and the device name.
        switch (type) {
            case ALBUM_TYPE:
                DevListVO dev = list.get(position);
                String did = dev.getId();
                String name = dev.getName();
                Intent intent = new Intent(getActivity(), AlbumActivity.class);
                intent.putExtra("DID", did);
                intent.putExtra("name", name);
                getActivity().startActivity(intent);
                break;
            case VIDEO_TYPE:
                DevListVO dev1 = list.get(position);
                String did1 = dev1.getId();
                String name1 = dev1.getName();
                Intent intent1 = new Intent(getActivity(), VideoActivity.class);
                intent1.putExtra("DID", did1);
                intent1.putExtra("name", name1);
                getActivity().startActivity(intent1);
                break;

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null before setUpView, and isHidden skips the reload while the fragment
        // is hidden.
        if (albumAdapter != null && !isHidden) {
            loadDevInfo(0, 10);
        }
    }
}
