/*
 * Lists the captured pictures and videos of one device, whose id arrives as the "DID" intent
 * extra, in a grid, and supports viewing, playing and batch deleting them. onCreate runs the
 * shared title bar setup, then view lookup, then data loading: loadFiles scans the screenshot
 * directory into FileVO entries, loadFileInfos converts them into fileInfos, and the adapter shows
 * that list. A tap opens an image dialog or a video player, or toggles selection while selectMode
 * is on. The selection bar deletes marked entries from storage, the record helper and fileInfos,
 * and the activity finishes once the list is empty.
 */
package com.welteren.cay.activity;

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

import com.welteren.cay.adapter.FileInfoAdapter;
import com.welteren.cay.db.FileRecordHelper;
import com.welteren.cay.entity.FileInfoVO;
import com.welteren.cay.entity.FileVO;
import com.welteren.cay.util.DateUtils;
import com.welteren.cay.util.DialogUtils;
import com.welteren.cay.widget.MyImageViewDialog;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.velleno.vstream.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlbumActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    private FileInfoAdapter         adapter;
    private RelativeLayout          allDeleteLayout;
    private Button                  cancelButton;
    private Context                 context;
    private String                  deviceId;
    private ImageView               deleteOneImage;
    private GridView                gridView;
    private Button                  selectAllButton;
    private Vibrator                vibrator;
    /**
     * Vibrator pattern: wait 0 ms, then vibrate 100 ms; used with repeat index -1, so it plays
     * once.
     */
    private long[]                  vibratePattern   = { 0, 100 };
    /**
     * Single list shared by the adapter, the image dialog and the delete logic; changes are pushed
     * to the grid through adapter.setData.
     */
    private List<FileInfoVO>        fileInfos        = new ArrayList<FileInfoVO>();
    private int                     pageIndex        = 0;
    private int                     pageSize         = 100;
    /**
     * True while the delete bar is visible. The right button or a long press turns it on; only the
     * cancel button turns it off, so it stays on after a delete.
     */
    private boolean                 selectMode       = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        context = this;
        Intent intent = getIntent();
        if (intent != null)
        {
            deviceId = intent.getStringExtra("DID");
        }
        // Order matters: initTitleView finds tv_page_title and right_operate, which initViews
        // uses, and initViews finds gridView, which initData binds.
        initTitleView();
        initViews();
        initData();
    }
    
    protected void initViews()
    {
        showLeftOpreate();
        tv_page_title.setText(getString(R.string.album_title));
        // Empty varargs would leave the button unchanged; here the text entry is null, and the
        // last two strings become the width and height of its layout params in pixels.
        modifyRightImage(R.drawable.btn_delete_operate, null, "65", "65");
        showRightOperate();
        right_operate.setOnClickListener(this);
        gridView = (GridView) findViewById(R.id.gv_list_grid);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        selectAllButton = (Button) findViewById(R.id.btn_selectall);
        deleteOneImage = (ImageView) findViewById(R.id.iv_delete_one);
        allDeleteLayout = (RelativeLayout) findViewById(R.id.rl_screen_alldelete);
        cancelButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        deleteOneImage.setOnClickListener(this);
        gridView.setOnItemLongClickListener(this);
        gridView.setOnItemClickListener(this);
    }
    
    protected void initData()
    {
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // loadFileInfos only appends, so the list is cleared first to avoid duplicate entries.
        fileInfos.clear();
        loadFileInfos(pageIndex, pageSize);
        adapter = new FileInfoAdapter(this, fileInfos);
        gridView.setAdapter(adapter);
    }
    
    private void finishAfterDeleteAll()
    {
        // Posts a runnable that shows the "all deleted" toast and then closes the activity.
        new Handler().postAtTime(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeShort(context, getString(R.string.pic_all_delete));
                finish();
            }
        }, 500);
    }
    
    private void deleteSelected()
    {
        // Snapshot of the marked entries taken before the dialog opens; the confirm handler
        // deletes exactly these even if the selection changes meanwhile.
        final List<FileInfoVO> selected = new ArrayList<FileInfoVO>();
        for (FileInfoVO vo : this.fileInfos)
        {
            if (vo.getIsSelected()) selected.add(vo);
        }
        if (selected.size() <= 0)
        {
            Toast.makeShort(this, getString(R.string.un_selected_img));
        }
        else
        {
            deleteDialog = DialogUtils.showConfirmDialog(this, getString(R.string.alert_info), getString(R.string.delete_device_ok), false, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Ignores a second tap that comes too soon after the previous one, so the
                    // dialog is not handled twice.
                    if (DialogUtils.isFastClick())
                    {
                        return;
                    }
                    switch (v.getId())
                    {
                        case R.id.btn_ok:
                            // Order: delete each file and its record, drop the entries from the
                            // shared list, refresh the grid, then close the screen if nothing is
                            // left.
                            for (FileInfoVO vo : selected)
                            {
                                deleteFile(vo);
                            }
                            fileInfos.removeAll(selected);
                            adapter.setData(fileInfos);
                            if (fileInfos.isEmpty())
                            {
                                finishAfterDeleteAll();
                            }
                            break;
                    }
                    // Any button other than OK falls through to here and only closes the dialog.
                    deleteDialog.dismiss();
                }
            });
        }
    }
    
    /**
     * Kept in a field so the anonymous click handler can dismiss the dialog it belongs to.
     */
    AlertDialog deleteDialog;
    
    private void deleteFile(FileInfoVO vo)
    {
        // Removes the stored record for this device and path first, then the file itself if it is
        // still on disk; the 0 matches the type loadFiles gives every entry.
        FileRecordHelper.deleteRecord(this, new FileVO(deviceId, vo.getPath(), 0));
        final File file = new File(vo.getPath());
        if (file.exists())
        {
            file.delete();
        }
    }
    
    /**
     * Builds entries from two layouts under the screenshot root: plain files whose name holds the
     * device id, and image files in a picture* folder inside a subfolder named after the device.
     * Returns an empty list when the root is missing.
     */
    private List<FileVO> loadFiles(String deviceId)
    {
        List<FileVO> result = new ArrayList<FileVO>();
        String screenshotRoot = ConstantsCore.SCREENSHOT_DIR;
        File root = new File(screenshotRoot);
        if (!root.exists())
        {
            return result;
        }
        File[] files = root.listFiles();
        for (File f : files)
        {
            String name = f.getName();
            if (f.isFile())
            {
                String url = f.getAbsolutePath();
                String[] names = DialogUtils.parseFileName(name);
                // Names that parseFileName rejects and .mp4 files at the top level are left out.
                if (names == null || name.endsWith(".mp4"))
                {
                    continue;
                }
                String did = names[0];
                // Kept only when the file name contains the device id and a second name part
                // exists; the first part becomes the entry's device id.
                if (deviceId != null && name.contains(deviceId) && names.length > 1 && names[1] != null)
                {
                    // Here the second name part is read as a millisecond timestamp and shown in
                    // "yyyy-MM-dd HH:mm:ss" form; a non-numeric part throws NumberFormatException.
                    long time = Long.parseLong(names[1]);
                    String date = names[1];
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    date = format.format(new Date(time));
                    FileVO vo = new FileVO();
                    vo.setPath(url);
                    vo.setType(0);
                    vo.setDid(did);
                    vo.setDate(date);
                    result.add(vo);
                }
            }
            else
            {
                // Folders are scanned only if their name starts with "picture".
                if (!f.exists() || !name.startsWith("picture"))
                {
                    continue;
                }
                File[] pics = f.listFiles();
                for (File item : pics)
                {
                    if (!item.exists())
                    {
                        continue;
                    }
                    String name2 = item.getName();
                    // Only the subfolder whose name equals the device id is read; others are
                    // skipped.
                    if (!deviceId.equals(name2))
                    {
                        continue;
                    }
                    File[] pics2 = item.listFiles();
                    for (File img : pics2)
                    {
                        String imgName = img.getName();
                        String imgUrl = img.getAbsolutePath();
                        String[] names = DialogUtils.parseFileName(imgName);
                        if (names != null && names.length > 1 && names[1] != null)
                        {
                            String date = names[1];
                            SimpleDateFormat dformat = new SimpleDateFormat("yyyyMMddHHmmss");
                            FileVO imgVo = new FileVO();
                            try
                            {
                                // Inside the folders the second name part is a "yyyyMMddHHmmss"
                                // string, which is reformatted to "yyyy-MM-dd HH:mm:ss".
                                Date dateObj = dformat.parse(date);
                                imgVo.setDate(DateUtils.formatDate(dateObj, "yyyy-MM-dd HH:mm:ss"));
                            }
                            catch (ParseException e)
                            {
                                // On a parse failure the date stays unset, but the entry is still
                                // added below.
                                Log.e(AlbumActivity.class.getSimpleName(), e.getMessage(), e);
                            }
                            // A third name part, when present, is taken as the channel.
                            imgVo.setChannel(names.length > 2 ? names[2] : null);
                            imgVo.setPath(imgUrl);
                            imgVo.setType(0);
                            // The device id comes from the folder name, not from the file name.
                            imgVo.setDid(name2);
                            result.add(imgVo);
                        }
                    }
                }
            }
        }
        return result;
    }
    
    private void showImageDialog(int position)
    {
        MyImageViewDialog dialog = new MyImageViewDialog(this, position, fileInfos, deviceId);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
            }
        });
        // The dialog gets the same fileInfos list; this callback only rebinds the grid and closes
        // the screen when the list has become empty.
        dialog.setOnDeleteListener(new MyImageViewDialog.onDeleteListener()
        {
            @Override
            public void delete(int position)
            {
                adapter.setData(fileInfos);
                if (fileInfos.isEmpty())
                {
                    finishAfterDeleteAll();
                }
            }
        });
        dialog.show();
    }
    
    @Override
    public void onClick(View view)
    {
        if (DialogUtils.isFastClick())
        {
            return;
        }
        int viewId = view.getId();
        switch (viewId)
        {
            case R.id.right_operate:
                // The right button only enters select mode; pressing it again while the bar is
                // shown does nothing.
                if (selectMode)
                {
                    return;
                }
                selectMode = true;
                allDeleteLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.iv_delete_one:
                deleteSelected();
                break;
            case R.id.btn_cancel:
                // Cancel leaves select mode, hides the bar and clears every mark.
                selectMode = false;
                allDeleteLayout.setVisibility(View.GONE);
                for (FileInfoVO vo : fileInfos)
                {
                    vo.setIsSelected(false);
                }
                adapter.setData(fileInfos);
                break;
            case R.id.btn_selectall:
                // select all unless every item is already selected, then deselect all
                boolean selectAll = false;
                // Example: with three items of which two are marked, one unmarked item sets
                // selectAll, so all three become marked; pressing again finds none unmarked and
                // clears all.
                for (FileInfoVO vo : fileInfos)
                {
                    if (vo.getIsSelected() == false)
                    {
                        selectAll = true;
                        break;
                    }
                }
                for (FileInfoVO vo : fileInfos)
                {
                    vo.setIsSelected(selectAll ? true : false);
                }
                adapter.setData(fileInfos);
                break;
        }
    }
    
    private void loadFileInfos(int pageIndex, int pageSize)
    {
        // Appends one FileInfoVO per scanned entry, keeping its path, device id and image type;
        // fileInfos keeps the order in which the directory listing returned the files.
        List<FileVO> files = loadFiles(deviceId);
        for (FileVO item : files)
        {
            fileInfos.add(new FileInfoVO(item.getPath(), item.getDid(), item.getImgType()));
        }
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (selectMode)
        {
            return false;
        }
        // Short haptic cue, played once, when a long press enters select mode.
        vibrator.vibrate(vibratePattern, -1);
        selectMode = true;
        allDeleteLayout.setVisibility(View.VISIBLE);
        // Returns false, so the long press is not reported as consumed.
        return false;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (DialogUtils.isFastClick())
        {
            return;
        }
        FileInfoVO vo = fileInfos.get(position);
        if (selectMode)
        {
            // In select mode a tap flips the mark; the same object is written back and the grid is
            // refreshed.
            vo.setIsSelected(vo.getIsSelected() ? false : true);
            fileInfos.set(position, vo);
            adapter.setData(fileInfos);
        }
        else
        {
            String path = vo.getPath();
            // Paths ending in .mp4 go to an external player; any other path opens the image dialog
            // at this position.
            int flag = path.endsWith(".mp4") ? 1 : 0;
            if (flag == 1)
            {
                playVideo(path);
            }
            else
            {
                showImageDialog(position);
            }
        }
    }
    
    private void playVideo(String path)
    {
        String urlStr = "file://" + path;
        Uri url = Uri.parse(urlStr);
        Intent irntent = new Intent();
        irntent.setAction(Intent.ACTION_VIEW);
        irntent.setDataAndType(url, "video/*");
        irntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(irntent);
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        // Stops a vibration that may still be running when the screen leaves the foreground.
        vibrator.cancel();
    }
    
}
