/*
 * Shows a device's images full screen in a swipeable pager and lets the user share or delete the
 * image on screen. The four-argument constructor copies each FileInfoVO path into a parallel
 * string list, inflates the layout and calls initUI. initUI wires the pager adapter and the title
 * buttons. The pager's item-change callback keeps currentItem and the "(n/total)" label in step.
 * Share and delete both act on currentItem. A confirmed delete removes the file from disk, its
 * database record and its entry in both lists, then notifies an optional onDeleteListener.
 */
package com.velleno.vstream.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.velleno.vstream.R;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.FileInfoVO;
import com.velleno.vstream.entity.FileVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片全屏显示
 */
public class MyImageViewDialog extends Dialog implements View.OnClickListener {
	RelativeLayout rlTitle;
	ImageView iv_back;
	int toatal;
	private GalleryViewPager mViewPager;
	FilePagerAdapter pagerAdapter;
	/**
	 * Paths in the same order as imageList; the two lists must stay index-aligned because
	 * currentItem indexes into both.
	 */
	List<String> list = new ArrayList<String>();
	List<FileInfoVO> imageList = new ArrayList<FileInfoVO>();
	boolean isFullScreen = true;
	/**
	 * Index of the page on screen, written by the adapter's item-change callback and read by share
	 * and delete.
	 */
	private int currentItem;
	private Context mContext;
	private String DID;
	private onDeleteListener deleteListener;
	Intent mIntent;
	ImageView iv_share;
	RelativeLayout rl_delete;
	ImageView iv_delete_one;
	File[] files;
	AlertDialog dialog;

	public MyImageViewDialog(Context context, int theme) {
		super(context, theme);
	}

	public MyImageViewDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public MyImageViewDialog(Context mContext, int currentItem,
			List<FileInfoVO> imageList, String DID) {
		super(mContext, R.style.dialog_fullscreen);
		this.currentItem = currentItem;
		this.mContext = mContext;
		this.DID = DID;
		// Keeps the caller's list object itself, so a delete below also removes the entry from the
		// caller's list.
		this.imageList = imageList;
		for (FileInfoVO path : imageList) {
			list.add(path.getPath());
		}

		View view = LayoutInflater.from(this.mContext).inflate(
				R.layout.activity_imagegallay, null);
		setContentView(view);
		Window window = this.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.dialog_normal);

		initUI(currentItem, view);

	}

	/**
	 * Must run after setContentView, because rl_delete and iv_delete_one are looked up through the
	 * dialog's window rather than the passed view.
	 */
	private void initUI(int currentItem, View view) {
		rlTitle = (RelativeLayout) view.findViewById(R.id.rl_title_screen);
		iv_share = (ImageView) view.findViewById(R.id.iv_share);
		rl_delete = (RelativeLayout) findViewById(R.id.rl_delete);
		iv_delete_one = (ImageView) findViewById(R.id.iv_delete_one);
		iv_delete_one.setOnClickListener(this);
		iv_back = (ImageView) rlTitle.findViewById(R.id.iv_title_back);
		pagerAdapter = new FilePagerAdapter(this.mContext, list);
		pagerAdapter.setOnImageClickListeneer(mOnImageClikListiner);
		pagerAdapter
				.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {
					@Override
					public void onItemChange(int currentPosition) {
						MyImageViewDialog.this.currentItem = currentPosition;
						updateProgress();
					}
				});
		Log.i("dxsdxs", (DID + "---" + currentItem));
		mViewPager = (GalleryViewPager) view.findViewById(R.id.viewer);
		mViewPager.setOffscreenPageLimit(1);
		mViewPager.setAdapter(pagerAdapter);
		mViewPager.setCurrentItem(currentItem);
		iv_back.setOnClickListener(this);
		iv_share.setOnClickListener(this);
	}

	/**
	 * Being a field initializer, this is already set when the constructor body reaches initUI. A
	 * photo tap only flips isFullScreen, while the adapter's pager-destroy callback closes the
	 * dialog.
	 */
	private OnImageClikListiner mOnImageClikListiner = new OnImageClikListiner() {

		@Override
		public void onPhotoClicked() {
			isFullScreen = !isFullScreen;
		}

		@Override
		public void onPagerDestroy() {
			finishActivity();
		}
	};

	/**
	 * For example, currentItem 2 with five paths shows "(3/5)".
	 */
	void updateProgress() {

		this.toatal = list.size();
		String progress = "(" + (currentItem + 1) + "/" + toatal + ")";
		((TextView) rlTitle.findViewById(R.id.tx_progress)).setText(progress);
	}

	void finishActivity() {
		if (isShowing()) {
			dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		if (Utils.isFastDoubleClick()) {
			return;
		}
		int id = v.getId();
		if (R.id.iv_title_back == id) {
			finishActivity();
		} else if (R.id.iv_share == id) {
			// The file is shared only if it still exists on disk.
			File file = new File(imageList.get(currentItem).getPath());
			if (file.exists()) {
				shareFile(mContext, file);
			}
		} else if (R.id.iv_delete_one == id) {
			Resources resources = mContext.getResources();
			String title = resources.getString(R.string.alert_info);
			String message = resources.getString(R.string.delete_device_ok);
			dialog = Utils
					.dialog(mContext, title, message, false, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (Utils.isFastDoubleClick()) {
								return;
							}
							int id2 = v.getId();
							// Only the OK button deletes; any other button just closes the
							// confirmation. Both lists shrink at the same index before the adapter
							// is notified, so the pager and the label see the shorter list.
							if (R.id.btn_ok == id2) {
								String path = list.get(
										currentItem);
								File file2 = new File(path);
								if (file2.exists()) {
									file2.delete();
								}
								DeviceVO vo = FList.getInstance().getDeviceVOById(
										DID);
								DBManager.deleteFileInfo(mContext, new FileVO(
										DID, path, vo.getDevType()));
								list.remove(currentItem);
								imageList.remove(currentItem);
								pagerAdapter.notifyDataSetChanged();
								updateProgress();
								if (deleteListener != null) {
									// The listener gets the index the removed image had.
									deleteListener.delete(currentItem);
								}
							}
							dialog.dismiss();
						}
					});

		}
	}

	public void setOnDeleteListener(onDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public interface onDeleteListener {
		void delete(int position);
	}

	public static void shareFile(Context mContext, File file) {
		if (null != file && file.exists()) {
			Intent intent = new Intent();
			Uri uri = null;
			intent.setAction(Intent.ACTION_SEND);
			// From Android N, plain file URIs cannot be handed to other apps, so a FileProvider
			// content URI with a read grant is used instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				uri = FileProvider.getUriForFile(mContext, "com.velleno.vstream.fileprovider", file);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				uri = Uri.fromFile(file);
			}
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.setType(getMimeType(file.getAbsolutePath()));
			// setFlags replaces all earlier flags, including the read grant added above, which is
			// why the grant is added again afterwards.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			mContext.startActivity(Intent.createChooser(intent,
					mContext.getString(R.string.qrcode_share_file)));
		}

	}

	private static String getMimeType(String filepath) {
		String type = "image/*";
		if (null != filepath) {
			MediaMetadataRetriever retr = new MediaMetadataRetriever();
			try {
				retr.setDataSource(filepath);
				String extracted = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
				if (extracted != null) {
					type = extracted;
				}
			} catch (RuntimeException ex) {
			} finally {
				try {
					retr.release();
				} catch (Exception ignored) {
				}
			}
		}
		return type;
	}
}
