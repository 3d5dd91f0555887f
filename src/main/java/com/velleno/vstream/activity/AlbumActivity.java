/*
 * Shows the screenshots for one device id, passed in the "DID" intent extra, in a grid and lets
 * the user view or delete them. onCreate reads the id, then setUpView fills the shared list
 * through loadData and getFileList and hands that list to the adapter. The isDeleteOperate flag
 * decides what an item tap does: open a viewer or toggle selection. It is set by the title's right
 * button or a long press and cleared by cancel. Deleting removes the database record and the file
 * for each selected entry, then closes the screen once the list is empty.
 */
package com.velleno.vstream.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.ImageScreenAdapter;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.FileInfoVO;
import com.velleno.vstream.entity.FileVO;
import com.velleno.vstream.utils.DateConvertUtils;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.MyImageViewDialog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlbumActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    private GridView gv_list_grid;
    private Button btn_cancel;
    private Button btn_selectall;
    private ImageView iv_delete_one;
    private Vibrator vibrator;
    /**
     * Android vibration pattern in milliseconds: no delay, then vibrate for 100 ms; with repeat
     * index -1 it plays once.
     */
    private long[] pattern = {0, 100};
    /**
     * Kept as a field so the click listener built in deleteFileInfo can dismiss the dialog it
     * belongs to.
     */
    AlertDialog dialog;
    private ImageScreenAdapter imageScreenAdapter;
    private RelativeLayout rl_screen_alldelete;
    /**
     * Backing data shared by the adapter, the selection logic and MyImageViewDialog; item-click
     * positions index directly into it.
     */
    private List<FileInfoVO> list = new ArrayList<FileInfoVO>();
    private int start = 0;
    private int limit = 100;
    /**
     * True while the delete panel rl_screen_alldelete is visible; item taps then toggle selection
     * instead of opening the item.
     */
    private boolean isDeleteOperate = false;
    private Context mcontext;
    /**
     * Device id used to filter files; it stays null when the intent carries no "DID" extra, and
     * then the top-level file branch of getFileList adds nothing.
     */
    private String DID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        // Saved so the Runnable posted in allDelete can show its toast.
        mcontext = this;
        Intent mIntent = getIntent();
        if (mIntent != null) {
            DID = mIntent.getStringExtra("DID");
        }
        // initTitleView must run first, because initView uses tv_page_title and right_operate,
        // which it looks up.
        initTitleView();
        this.initView();
        this.setUpView();
    }

    protected void initView() {
        this.showLeftOpreate();
        tv_page_title.setText(getString(R.string.album_title));
        // Puts the delete icon on the title's right button.
        this.modifyRightImage(R.drawable.btn_delete_operate, null, "65", "65");
        this.showRightOperate();
        // Taps on this button reach the R.id.right_operate case of onClick.
        right_operate.setOnClickListener(this);
        gv_list_grid = findViewById(R.id.gv_list_grid);
        btn_cancel = findViewById(R.id.btn_cancel);
        btn_selectall = findViewById(R.id.btn_selectall);
        iv_delete_one = findViewById(R.id.iv_delete_one);
        rl_screen_alldelete = findViewById(R.id.rl_screen_alldelete);
        btn_cancel.setOnClickListener(this);
        btn_selectall.setOnClickListener(this);
        iv_delete_one.setOnClickListener(this);
        gv_list_grid.setOnItemLongClickListener(this);
        gv_list_grid.setOnItemClickListener(this);
    }

    protected void setUpView() {
        vibrator = (Vibrator) getSystemService(this.VIBRATOR_SERVICE);
        // Cleared before loading so a repeated setUpView does not append duplicate entries.
        list.clear();
        loadData(start, limit);
        // The adapter is built after loadData has filled the list, so the grid has content as soon
        // as it is attached.
        imageScreenAdapter = new ImageScreenAdapter(this, list);
        gv_list_grid.setAdapter(imageScreenAdapter);
    }

    /**
     * Wraps each FileVO from getFileList in a FileInfoVO made of path, device id and image type,
     * and appends it to the shared list.
     */
    private void loadData(int start, int limit) {
        List<FileVO> imglist = getFileList(DID);
        for (FileVO val : imglist) {
            list.add(new FileInfoVO(val.getPath(), val.getDid(), val.getImgType()));
        }
    }

    /**
     * Scans ConstantsCore.SCREENSHOT_DIR and its "picture" subfolders for files of device Tdid,
     * splitting each name with Utils.formatCtrl; returns an empty list when the directory does not
     * exist.
     */
    private List<FileVO> getFileList(String Tdid) {
        List<FileVO> list = new ArrayList<>();
        File directory = new File(ConstantsCore.SCREENSHOT_DIR);
        if (!directory.exists()) {
            return list;
        }
        for (File file : directory.listFiles()) {
            String filename = file.getName();
            if (file.isFile()) {
                String path = file.getAbsolutePath();
                String[] imgInfos = Utils.formatCtrl(filename);
                // Top-level files are kept only when formatCtrl yields parts and the name does not
                // end in ".mp4".
                if (imgInfos != null && !filename.endsWith(".mp4")) {
                    String did = imgInfos[0];
                    if (Tdid != null) {
                        // This is a substring match, so an id "AB" also keeps files whose names
                        // contain "ABC".
                        if (filename.contains(Tdid)) {
                            if (imgInfos.length > 1 && imgInfos[1] != null) {
                                // The second name part is read as milliseconds since the epoch and
                                // formatted in the device's default time zone.
                                long lcc_time = Long.parseLong(imgInfos[1]);
                                String cc_time = imgInfos[1];
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String times = dateFormat.format(new Date(lcc_time));
                                FileVO vo = new FileVO();
                                vo.setPath(path);
                                vo.setType(0);
                                vo.setDid(did);
                                vo.setDate(times);
                                list.add(vo);
                            }
                        }
                    }
                }
            } else {
                // Among directories, only those whose name starts with "picture" are searched.
                if (!file.exists() || !filename.startsWith("picture")) {
                    continue;
                }
                for (File did : file.listFiles()) {
                    if (did.exists()) {
                        String DID = did.getName();
                        // Here, unlike the top-level branch, the subfolder name must equal the id
                        // exactly.
                        if (Tdid.equals(DID)) {
                            for (File filePic : did.listFiles()) {
                                String name = filePic.getName();
                                String absolutePath = filePic.getAbsolutePath();
                                String[] infos = Utils.formatCtrl(name);
                                if (infos == null || infos[1] == null || infos.length <= 1) {
                                    continue;
                                }
                                String ss = infos[1];
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                                FileVO vo = new FileVO();
                                try {
                                    // The second part is a "yyyyMMddHHmmss" timestamp; if it
                                    // cannot be parsed, the error is logged and the entry is still
                                    // added without a date.
                                    Date date = simpleDateFormat.parse(ss);
                                    vo.setDate(DateConvertUtils.convertDate(date, "yyyy-MM-dd HH:mm:ss"));
                                } catch (ParseException e) {
                                    Log.e("AlbumActivity", e.getMessage(), e);
                                }
                                // The third name part is stored as the channel.
                                vo.setChannel(infos[2]);
                                vo.setPath(absolutePath);
                                vo.setType(0);
                                vo.setDid(DID);
                                list.add(vo);
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

    @Override
    public void onClick(View v) {
        // Ignores a tap that Utils.isFastDoubleClick reports as a rapid repeat.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.right_operate:
                if (isDeleteOperate) { // 为真时表示正在执行删除操作，反之不是
                    return;
                }
                isDeleteOperate = true;
                rl_screen_alldelete.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_cancel:
                isDeleteOperate = false;
                // Hides the panel and clears every selection, so the next delete session starts
                // with nothing selected.
                rl_screen_alldelete.setVisibility(View.GONE);
                for (FileInfoVO val : list) {
                    val.setIsSelected(false);
                }
                imageScreenAdapter.update(list);
                break;
            case R.id.btn_selectall:
                // flag becomes true if any item is unselected, and every item is then set to flag.
                // With 3 items and 1 selected, all 3 become selected; with all 3 selected, all are
                // cleared. On an empty list nothing changes.
                boolean flag = false;
                for (FileInfoVO val : list) {
                    if (!val.getIsSelected()) {
                        flag = true;
                        break;
                    }
                }
                for (FileInfoVO val : list) {
                    if (flag) {
                        val.setIsSelected(true);
                    } else {
                        val.setIsSelected(false);
                    }
                }
                imageScreenAdapter.update(list);
                break;
            case R.id.iv_delete_one:
                deleteFileInfo();
                break;
        }
    }

    private void deleteFileInfo() {
        // Takes a snapshot of the selected items now, so the confirm button deletes exactly these.
        final List<FileInfoVO> imgList = new ArrayList<>();
        for (FileInfoVO val : list) { // 获取被选定的图片信息
            if (val.getIsSelected()) {
                imgList.add(val);
            }
        }

        // With nothing selected, the user gets a toast and no dialog opens.
        if (imgList.size() <= 0) {
            Toast.makeShort(this, getString(R.string.un_selected_img));
            return;
        }

        dialog = Utils.dialog(this, getString(R.string.alert_info),
                getString(R.string.delete_device_ok), false, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (Utils.isFastDoubleClick()) {
                            return;
                        }
                        // Only the OK button deletes; any other button routed here just dismisses
                        // the dialog.
                        if (v.getId() == R.id.btn_ok) {
                            for (FileInfoVO val : imgList) {
                                deleteImageScreen(val);// 删除被选定的图片信息
                            }
                            // Drops the deleted entries from the shared list, then refreshes the
                            // grid.
                            list.removeAll(imgList);
                            imageScreenAdapter.update(list);
                            if (list.isEmpty()) {
                                // Once nothing is left, the screen closes itself.
                                allDelete();
                            }
                        }
                        dialog.dismiss();
                    }
                });
    }

    private void allDelete() {
        // The Handler binds to the calling thread's looper; its callers here run in UI click
        // handlers.
        Handler handler = new Handler();
        handler.postAtTime(new Runnable() {

            @Override
            public void run() {
                Toast.makeShort(mcontext, getString(R.string.pic_all_delete));
                finish();
            }
        }, 500);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Existing delete mode leaves the long press unused.
        if (isDeleteOperate) { // 为真表示正在删除中,不激活长按事件
            return false;
        }
        // Gives a short vibration as feedback that delete mode has started.
        vibrator.vibrate(pattern, -1);
        isDeleteOperate = true;
        rl_screen_alldelete.setVisibility(View.VISIBLE);
        // Returns false, reporting the long press as not consumed.
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the vibration so one started by a long press does not outlast the visible screen.
        vibrator.cancel(); // 停止震动
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        // The same object is toggled in delete mode or opened otherwise.
        FileInfoVO val = list.get(position);
        if (isDeleteOperate) { // 判断是否处于删除状态
            if (val.getIsSelected()) {
                val.setIsSelected(false);
            } else {
                val.setIsSelected(true);
            }
            list.set(position, val);
            imageScreenAdapter.update(list);

        } else {
            String path = val.getPath();
            // Files from "picture" subfolders are not filtered by extension, so ".mp4" entries can
            // appear and are handed to an external player.
            if (path.endsWith(".mp4")) {
                play(path);
            } else {
                imageViewDialog(position);
            }
        }
    }

    private void play(String path) {
        String a = "file://" + path;
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri uri = Uri.parse(a);
        intent.setDataAndType(uri, "video/*");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Opens the image viewer on the shared list at the tapped position.
     */
    private void imageViewDialog(int position) {
        MyImageViewDialog dialog = new MyImageViewDialog(this, position, list, DID);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {

            }
        });
        dialog.setOnDeleteListener(new MyImageViewDialog.onDeleteListener() {

            @Override
            public void delete(int position) {
                // The callback itself removes nothing. It only refreshes the grid from the shared
                // list and closes the screen when that list is empty.
                imageScreenAdapter.update(list);
                if (list.isEmpty()) {
                    allDelete();
                }
            }
        });
        dialog.show();
    }

    private void deleteImageScreen(FileInfoVO val) {
        // Deletes the database record for this path and device, then the file itself if it still
        // exists.
        FileVO imageScreen = new FileVO(DID, val.getPath(), 0);
        DBManager.deleteFileInfo(this, imageScreen);
        File file = new File(val.getPath());
        if (file.exists()) {
            file.delete();
        }
    }
}
