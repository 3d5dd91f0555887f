/*
 * Lists one device's local recordings in a grid, plays them, and deletes them one at a time or in
 * bulk. getFileList scans ConstantsCore.SCREENSHOT_DIR for matching .mp4 files at the top level
 * and for files inside a "video…" folder's subfolder named after the device; initData turns the
 * results into unselected FileInfoVO rows plus a parallel list of paths. setUpView builds the
 * adapter and the frame loader once, and onResume reruns initData so files added or removed
 * elsewhere appear. isRemove switches item taps between playing a file and toggling its selection.
 * Each deletion removes the database record and the file, and the screen closes shortly after the
 * list becomes empty.
 */
package com.velleno.vstream.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welteren.core.utils.Toast;
import com.welteren.core.utils.ValidateUtil;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.VideoRecodeAdapter;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.DownLoadVO;
import com.velleno.vstream.entity.FileInfoVO;
import com.velleno.vstream.entity.FileVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.DateConvertUtils;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.file.VideoFrameImageLoader;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VideoActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private GridView gv_list_grid;
    private RelativeLayout rl_screen_alldelete;
    private Button btn_cancel;
    private Button btn_selectall;
    private ImageView iv_delete_one;
    private VideoRecodeAdapter videoRecodeAdapter;
    AlertDialog dialog;
    private String DID;
    private Context mcontext;
    private DeviceVO deviceVO;
    /**
     * Rows shown by the adapter; every add, remove or selection change is followed by
     * videoRecodeAdapter.update.
     */
    private List<FileInfoVO> list = new ArrayList<FileInfoVO>();
    /**
     * Paths in the same order as list; they are handed to the frame loader as an array only once,
     * in setUpView.
     */
    private List<String> urls = new ArrayList<String>();
    /**
     * Selection mode; when true, taps toggle selection instead of opening a player.
     */
    private boolean isRemove = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        mcontext = this;
        Intent intent = this.getIntent();
        DID = intent.getStringExtra("DID");
        deviceVO = FList.getInstance().getDeviceVOById(DID);
        initTitleView();
        initView();
        setUpView();
    }

    protected void initView() {
        showLeftOpreate();
        tv_page_title.setText(getString(R.string.my_video));
        modifyRightImage(R.drawable.btn_delete_operate, null, "65", "65");
        right_operate.setOnClickListener(this);

        gv_list_grid = (GridView) findViewById(R.id.gv_list_grid);
        gv_list_grid.setOnItemClickListener(this);
        gv_list_grid.setOnItemLongClickListener(this);
        rl_screen_alldelete = (RelativeLayout) findViewById(R.id.rl_screen_alldelete);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_selectall = (Button) findViewById(R.id.btn_selectall);
        iv_delete_one = (ImageView) findViewById(R.id.iv_delete_one);
        btn_selectall.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        iv_delete_one.setOnClickListener(this);
    }

    protected void setUpView() {
        // Runs before the adapter exists, so the update call inside initData is skipped this time.
        initData();
        // The loader receives a snapshot of urls; later initData calls refresh only the adapter's
        // list.
        VideoFrameImageLoader imageLoader = new VideoFrameImageLoader(this, gv_list_grid, urls.toArray(new String[0]));
        videoRecodeAdapter = new VideoRecodeAdapter(this, list, isRemove, imageLoader);
        gv_list_grid.setAdapter(videoRecodeAdapter);
    }

    private void initData() {
        // Rebuilds both lists from disk on every call, so all selection state is lost each time.
        list.clear();
        urls.clear();
        List<FileVO> list2 = getFileList(DID);
        for (FileVO fileVO : list2) {
            String fileVO1 = fileVO.getPath();
            FileInfoVO fileInfoVO = new FileInfoVO();
            fileInfoVO.setPath(fileVO1);
            fileInfoVO.setIsSelected(false);
            list.add(fileInfoVO);
            urls.add(fileVO1);
        }
        if (videoRecodeAdapter != null) {
            videoRecodeAdapter.update(list, isRemove);
        }
    }

    /**
     * Returns an empty list when the folder is missing or cannot be listed. Date formatting
     * differs by source: top-level .mp4 names carry epoch milliseconds, while files in the
     * per-device folder carry a yyyyMMddHHmmss stamp.
     */
    private List<FileVO> getFileList(String DID) {
        List<FileVO> list = new ArrayList<FileVO>();
        File videoPath = new File(ConstantsCore.SCREENSHOT_DIR);
        //如果文件夹不存在，返回空数组
        if (!videoPath.exists()) {
            return list;
        }
        //把所有文件命名转成数组
        File[] files = videoPath.listFiles();
        if (files == null) {
            return list;
        }
        for (File file : files) {
            String fname = file.getName();
            if (file.isFile()) {
                //如果存在文件
                String filepatch = file.getAbsolutePath();
                //如果是mp4后缀的文件
                String[] s = Utils.formatCtrl(fname);
                // Utils.formatCtrl must return fields for the name; s[0] becomes the device id and
                // s[1] the time.
                if (s != null && fname.endsWith(".mp4")) {
                    String did = s[0];
                    // The name only has to contain DID, not equal it, and the time field must be
                    // all digits so parseLong succeeds.
                    if (DID != null && fname.contains(DID) && ValidateUtil.check("^[0-9]+$", s[1])) {
                        long time = Long.parseLong(s[1]);
                        String snapTime = s[1];
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String date = format.format(new Date(time));
                        FileVO fileVO = new FileVO();
                        fileVO.setPath(filepatch);
                        fileVO.setType(1);
                        fileVO.setDid(did);
                        fileVO.setDate(date);
                        list.add(fileVO);
                    }
                }
            } else if (file.exists() && fname.startsWith("video")) {
                File v = null;
                for (File file1 : file.listFiles()) {
                    if (file1.exists()) {
                        String name = file1.getName();
                        if (DID.equals(name)) {
                            v = file1;
                            for (File file2 : v.listFiles()) {
                                String fileName = file2.getName();
                                String path = file2.getAbsolutePath();
                                String[] arrays = Utils.formatCtrl(fileName);
                                if (arrays != null && arrays[1] != null) {
                                    if (arrays.length > 1) {
                                        String str1 = arrays[1];
                                        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                                        FileVO fileVO = new FileVO();
                                        try {
                                            // On a parse failure the date stays unset but the file
                                            // is still added.
                                            Date date = format.parse(str1);
                                            String value = DateConvertUtils.convertDate(date, "yyyy-MM-dd HH:mm:ss");
                                            fileVO.setDate(value);

                                        } catch (ParseException e) {
                                            Log.e("VideoActivity", e.getMessage(), e);
                                        }
                                        // The third field of the name becomes the channel.
                                        fileVO.setChannel(arrays[2]);
                                        fileVO.setPath(path);
                                        fileVO.setType(1);
                                        fileVO.setDid(name);
                                        list.add(fileVO);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        initData();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
        dialog = Utils.dialog(this, getString(R.string.alert_info), getString(R.string.delete_device_ok), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //防止快速点击
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                if (v.getId() == R.id.btn_ok) {
                    FileInfoVO fileInfoVO = list.get(position);
                    deleteVideo(fileInfoVO);
                    // Removed by position after the file is deleted, then the adapter is
                    // refreshed; an emptied list closes the screen.
                    list.remove(position);
                    videoRecodeAdapter.update(list, isRemove);
                    if (list.isEmpty()) {
                        allDelete();
                    }
                }
                dialog.dismiss();
            }
        });
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //防止快速点击
        if (Utils.isFastDoubleClick()) {
            return;
        }
        FileInfoVO fileInfoVO = list.get(position);
        //视频路径
        String path = fileInfoVO.getPath();
        Boolean isFlag = fileInfoVO.getIsSelected();
        // In selection mode the tap only flips this row's flag and redraws.
        if (isRemove == true) {
            if (isFlag == true) {
                fileInfoVO.setIsSelected(false);
            } else {
                fileInfoVO.setIsSelected(true);
            }
            list.set(position, fileInfoVO);
            videoRecodeAdapter.update(list, isRemove);
        } else {
            // The time is taken from the last "_" field of the file name with its extension
            // removed; for example, "A_B_T.mp4" gives T.
            String fileName = path.substring(path.lastIndexOf("/") + 1, path.length());
            Date date = null;
            Intent intent = new Intent(this, FullScreenActivity.class);
            // .prv files open LiveLocalActivity and parse T as yyyyMMddHHmmss; .mp4 files treat T
            // as epoch milliseconds; .avi files parse T as yyyyMMddHHmmss and keep
            // FullScreenActivity.
            if (path.endsWith(".prv")) {
                String time = fileName.split("_")[fileName.split("_").length - 1].replace(".prv", "");
                date = DateConvertUtils.convertStrByDate(time, "yyyyMMddHHmmss");
                intent = new Intent(this, LiveLocalActivity.class);
            } else if (path.endsWith(".mp4")) {
                String time = fileName.split("_")[fileName.split("_").length - 1].replace(".mp4", "");
                date = new Date(Long.parseLong(time));
            } else if (path.endsWith(".avi")) {
                String time = fileName.split("_")[fileName.split("_").length - 1].replace(".avi", "");
                date = DateConvertUtils.convertStrByDate(time, "yyyyMMddHHmmss");
            }
            // The range runs from the file's start time to the end of the same day.
            String startTime = DateConvertUtils.convertDate(date, "yyyyMMdd HH:mm:ss");
            String endTime = DateConvertUtils.convertDate(date, "yyyyMMdd 23:59:59");
            DownLoadVO vo = new DownLoadVO(path, fileName, "1", startTime, endTime, "0");
            intent.putExtra("downloadVO", vo);
            intent.putExtra("DID", DID);
            intent.putExtra("type", 1);
            intent.putExtra("channel", 0);
            intent.putExtra("URL", path);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        //防止快速点击
        if (Utils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.right_operate:
                // Enters selection mode and shows the bottom bar holding cancel, select-all and
                // delete.
                isRemove = true;
                rl_screen_alldelete.setVisibility(View.VISIBLE);
                videoRecodeAdapter.update(list, isRemove);
                break;
            case R.id.btn_cancel:
                // Leaving selection mode also clears every selection, so the next entry starts
                // empty.
                isRemove = false;
                rl_screen_alldelete.setVisibility(View.GONE);
                for (FileInfoVO item : list) {
                    item.setIsSelected(false);
                }
                videoRecodeAdapter.update(list, isRemove);
                break;
            case R.id.btn_selectall:
                for (FileInfoVO item : list) {
                    item.setIsSelected(true);
                }
                videoRecodeAdapter.update(list, isRemove);
                break;
            case R.id.iv_delete_one:
                deleteFileInfo();
                break;
            default:
                break;
        }
    }

    private void deleteFileInfo() {
        // Snapshots the selected rows before the dialog so the confirm handler deletes exactly
        // these.
        final List<FileInfoVO> removeList = new ArrayList<FileInfoVO>();
        for (FileInfoVO infoVO : list) {
            if (infoVO.getIsSelected()) {
                removeList.add(infoVO);
            }
        }
        // With nothing selected, a toast is shown and no dialog opens.
        if (removeList.size() <= 0) {
            Toast.makeShort(this, getString(R.string.un_selected_video));
            return;
        }
        dialog = Utils.dialog(this, getString(R.string.alert_info), getString(R.string.delete_device_ok), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //防止快速点击
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                if (v.getId() == R.id.btn_ok) {
                    for (FileInfoVO fileInfoVO : removeList) {
                        deleteVideo(fileInfoVO);
                    }
                    // Removes the deleted rows from the shown list; selection mode stays on.
                    list.removeAll(removeList);
                    videoRecodeAdapter.update(list, isRemove);

                    if (list.isEmpty()) {
                        allDelete();
                    }
                }

                dialog.dismiss();
            }
        });
    }

    private void allDelete() {
        // Waits 500 ms on the current thread's looper, then shows the all-deleted toast and closes
        // the screen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeShort(mcontext, getString(R.string.record_all_delete));
                finish();
            }
        }, 500);
    }

    private void deleteVideo(FileInfoVO fileInfoVO) {
        // Removes the database record for this device and path first, then the file on disk if it
        // still exists; the result of delete is not checked.
        DBManager.deleteFileInfo(this, new FileVO(DID, fileInfoVO.getPath(), 1));
        String path = fileInfoVO.getPath();
        File file = new File(path);
        if (file.exists())
            file.delete();
    }

    /**
     * Opens the full-screen player for the given device and URL on channel 0.
     */
    void play(String did, String url) {
        Intent intent = new Intent(this, FullScreenActivity.class);
        intent.putExtra("URL", url);
        intent.putExtra("DID", did);
        intent.putExtra("channel", 0);
        startActivity(intent);

    }
}
