/*
 * Shows a full-screen pager of image files taken from the given FileInfoVO paths, with a title bar
 * that can go back, share the shown file, or delete it after a confirmation. The four-argument
 * constructor copies each path into list, inflates the layout and calls initUI; the other two
 * constructors do neither. currentItem is the shared index: the pager's item-change callback
 * writes it, and share, delete and updateProgress read it. list and imageList run in parallel, so
 * a deletion removes the same index from both before the adapter is refreshed and the delete
 * listener is told.
 */
package com.welteren.cay.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.cay.db.FileRecordHelper;
import com.welteren.cay.entity.DeviceVO;
import com.welteren.cay.entity.FileInfoVO;
import com.welteren.cay.entity.FileVO;
import com.welteren.cay.util.DialogUtils;
import com.welteren.cay.global.FList;
import com.velleno.vstream.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyImageViewDialog extends Dialog implements View.OnClickListener{
    /**
     * Index of the image being shown, into both list and imageList; it is set from the
     * constructor, from the pager callback and after a deletion.
     */
    private int currentItem;
    private Context mContext;
    RelativeLayout rlTitle,rlDelete;
    ImageView ivBack,ivDeleteOne,ivShare;
    /**
     * Paths handed to the pager adapter, kept in step with imageList index for index.
     */
    List<String> list = new ArrayList<String>();
    private String DID;
    Intent mIntent;
    int toatal;
    FilePagerAdapter pagerAdapter;
    private GalleryViewPager mViewPager;
    AlertDialog dialog;
    File[] files;
    List<FileInfoVO> imageList = new ArrayList<>();
    boolean isFullScreen = true;
    public MyImageViewDialog(Context context, int theme) {
        super(context, theme);
    }

    public MyImageViewDialog(Context mContext, int currentItem, List<FileInfoVO> list, String DID) {
        super(mContext, R.style.dialog_fullscreen);
        this.currentItem = currentItem;
        this.mContext = mContext;
        this.DID = DID;
        this.imageList = list;
        for(FileInfoVO vo:list){
            this.list.add(vo.getPath());
        }
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.activity_imagegallay, null);
        // The content view must be set before initUI, which looks up some views through the
        // dialog's own findViewById.
        setContentView(contentView);
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setWindowAnimations(R.style.dialog_normal);
        initUI(this.currentItem, contentView);
    }

    public MyImageViewDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    private static String getMimeType(String filePath) {
        android.media.MediaMetadataRetriever mmr = new android.media.MediaMetadataRetriever();
        String mime = "image/*";
        try {
            if (filePath != null) {
                mmr.setDataSource(filePath);
                mime = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            }
        } catch (RuntimeException ex) {
        } finally {
            try {
                mmr.release();
            } catch (Exception ex) {
            }
        }
        return mime;
    }

    private void initUI(int currentItem,View contentView) {
        rlTitle = (RelativeLayout) contentView.findViewById(R.id.rl_title_screen);
        ivShare = (ImageView) contentView.findViewById(R.id.iv_share);
        // These two lookups go through the dialog rather than contentView, which works because
        // setContentView has already run.
        rlDelete = (RelativeLayout) findViewById(R.id.rl_delete);
        ivDeleteOne = (ImageView) findViewById(R.id.iv_delete_one);
        ivDeleteOne.setOnClickListener(this);
        ivBack = (ImageView) rlTitle.findViewById(R.id.iv_title_back);
        pagerAdapter = new FilePagerAdapter(mContext, list);
        pagerAdapter.setOnImageClickListeneer(mOnImageClikListiner);
        // Each page change stores the new position and refreshes the counter, so share and delete
        // act on the page in view.
        pagerAdapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {
            @Override
            public void onItemChange(int currentPosition) {
                MyImageViewDialog.this.currentItem = currentPosition;
                updateProgress();
            }
        });
        Log.i("dxsdxs",DID+"---"+currentItem);
        mViewPager = (GalleryViewPager) contentView.findViewById(R.id.viewer);
        // Keeps one page on either side of the current one built by the pager.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.setCurrentItem(currentItem);
        ivBack.setOnClickListener(this);
        ivShare.setOnClickListener(this);
    }

    /**
     * Closing the pager dismisses the dialog; a photo tap only flips isFullScreen.
     */
    private OnImageClikListiner mOnImageClikListiner = new OnImageClikListiner() {
        @Override
        public void onPagerDestroy() {
            finishActivity();
        }
        @Override
        public void onPhotoClicked() {
            isFullScreen = !isFullScreen;
        }
    };
    /**
     * 分享文件
     *
     * @param context
     * @param file
     */
    public static void shareFile( Context context, File file) {
        // Does nothing when the file is null or missing. From Android N a content URI from the
        // FileProvider with this authority is used, since file URIs cannot be handed to other apps
        // there; older versions pass a plain file URI.
        if (file != null && file.exists()) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            Uri uri;
            if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, "com.welteren.cay.fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType(getMimeType(file.getAbsolutePath()));
            // setFlags replaces every flag added so far, including the read grant from the N
            // branch, so the grant is added again on the next line; NEW_TASK lets the chooser
            // start from a context that is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.qrcode_share_file)));
        }
    }
    void finishActivity(){
        if(isShowing()){
            dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        // Ignores taps that DialogUtils treats as coming too soon after the previous one.
        if(DialogUtils.isFastClick()){
            return;
        }
        int viewId = view.getId();
        if (R.id.iv_title_back == viewId) {
            finishActivity();
        }else if(R.id.iv_share == view.getId()){
            //分享
            File file = new File(imageList.get(currentItem).getPath());
            // Share reads the path from imageList while delete reads it from list; both give the
            // same path because a deletion removes the same index from each.
            if(file.exists()) {
                shareFile(mContext, file);
            }
        }else if (R.id.iv_delete_one == viewId) {//单个删除
            Resources resources = mContext.getResources();
            // The confirm dialog is kept in a field so its own click handler can dismiss it,
            // whichever button was pressed.
            dialog=DialogUtils.showConfirmDialog(
                    mContext,
                    resources.getString(R.string.alert_info),
                    resources.getString(R.string.delete_device_ok),
                    false,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (DialogUtils.isFastClick()) return;
                            if (view.getId() == R.id.btn_ok) {
                                // The file is deleted from disk if present, then its record is
                                // removed using the device type looked up by DID.
                                String path = list.get(currentItem);
                                final File file = new File(path);
                                if (file.exists()) {
                                    file.delete();
                                }
                                DeviceVO deviceVO = FList.getInstance().getDeviceVOById(DID);
                                FileRecordHelper.deleteFileRecord(
                                        mContext,
                                        new FileVO(DID, path,deviceVO.getDevType()));
                                // Example: with three paths and currentItem 2, removal leaves two,
                                // so currentItem becomes 1 and the counter shows (2/2). Removing
                                // from the middle keeps the index, which now points at the
                                // following image. When the only image is removed, currentItem
                                // stays 0.
                                list.remove(currentItem);
                                imageList.remove(currentItem);
                                if (currentItem >= list.size() && currentItem > 0) {
                                    currentItem = list.size() - 1;
                                }
                                pagerAdapter.notifyDataSetChanged();
                                updateProgress();//更新进度
                                if(deleteListener!=null){
                                    // The listener receives the value of currentItem after the
                                    // removal, which by then indexes the file now shown.
                                    deleteListener.delete(currentItem);
                                }
                            }
                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Optional; it is told the position after each confirmed deletion.
     */
    private onDeleteListener deleteListener;

    public void setOnDeleteListener(onDeleteListener listener){
        this.deleteListener = listener;
    }
    public interface onDeleteListener{
        void delete(int position);
    }
    /**
     * Writes a one-based counter into the title; for example, currentItem 0 of five paths gives
     * (1/5).
     */
    void updateProgress(){
        toatal = list.size();
        String progress = "("+(currentItem+1)+"/"+toatal+")";
        TextView txProgress = (TextView) rlTitle.findViewById(R.id.tx_progress);
        txProgress.setText(progress);
    }
}
