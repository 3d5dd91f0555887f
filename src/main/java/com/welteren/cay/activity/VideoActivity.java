/*
 * Lists one device's locally recorded video files in a grid, opens a file for playback on tap, and
 * deletes single or selected files. refreshList rebuilds files and filePaths from scanFiles. It
 * runs from setupAdapter in onCreate and again in every onResume. scanFiles reads top-level .mp4
 * files and per-device subfolders inside folders whose names start with "video" under the
 * screenshot directory. The files list is shared with FileGridAdapter, and each change to it or to
 * selectionMode is followed by setData. When a deletion leaves the list empty, the screen shows a
 * toast and closes after 500 ms.
 */
package com.welteren.cay.activity;

import android.annotation.SuppressLint;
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

import com.welteren.cay.adapter.FileGridAdapter;
import com.welteren.cay.entity.DownLoadVO;
import com.welteren.cay.entity.FileInfoVO;
import com.welteren.cay.entity.FileVO;
import com.welteren.cay.util.DateUtils;
import com.welteren.cay.util.DialogUtils;
import com.welteren.cay.global.FList;
import com.welteren.cay.widget.file.VideoFrameImageLoader;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.velleno.vstream.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 视频文件列表界面
 * */
public class VideoActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private GridView gridView;
	private FileGridAdapter gridAdapter;
	private String deviceId;
	private RelativeLayout deleteBar;
	private Button cancelButton;
	private Button selectAllButton;
	private ImageView deleteOneButton;

	/**
	 * Holds one entry per scanned file, in scan order; grid positions index straight into it in
	 * onItemClick and onItemLongClick.
	 */
	private List<FileInfoVO> files = new ArrayList<FileInfoVO>();
	private Context context;
	/**
	 * True after the delete-operate button and false after cancel; while true, a tap toggles a
	 * selection instead of opening the file.
	 */
	private boolean selectionMode = false;
	/**
	 * Kept in the same order as files; setupAdapter hands VideoFrameImageLoader an array copy made
	 * at that moment.
	 */
	private List<String> filePaths = new ArrayList<String>();

	AlertDialog deleteDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		context = this;

		deviceId = getIntent().getStringExtra("DID");
		FList.getInstance().getDeviceVOById(deviceId);

		initTitleView();
		bindViews();

		setupAdapter();
	}

	/**
	 * 绑定控件并初始化
	 * */
	protected void bindViews() {
		showLeftOpreate();
		tv_page_title.setText(getString(R.string.my_video));
		modifyRightImage(R.drawable.btn_delete_operate, null, "65", "65");
		right_operate.setOnClickListener(this);

		gridView = (GridView) findViewById(R.id.gv_list_grid);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);

		deleteBar = (RelativeLayout) findViewById(R.id.rl_screen_alldelete);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		selectAllButton = (Button) findViewById(R.id.btn_selectall);
		deleteOneButton = (ImageView) findViewById(R.id.iv_delete_one);

		selectAllButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		deleteOneButton.setOnClickListener(this);
	}

	/**
	 * 填充视频文件列表到GridView中
	 * */
	protected void setupAdapter() {
		// refreshList runs while gridAdapter is still null, so its setData branch is skipped and
		// the data reaches the adapter through the constructor.
		refreshList();
		VideoFrameImageLoader videoFrameImageLoader = new VideoFrameImageLoader(
				this, gridView, filePaths.toArray(new String[0]));
		gridAdapter = new FileGridAdapter(this, files, selectionMode,
				videoFrameImageLoader);
		gridView.setAdapter(gridAdapter);
	}

	/**
	 * 删除文件后，如果条目为空，则提示并关闭界面
	 * */
	private void finishDelayed() {
		// 新建Handler实例
		Handler handler = new Handler();
		// The Handler is created on the calling click thread, so the toast and finish run there
		// 500 ms later.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Toast.makeShort(context,
						getString(R.string.record_all_delete));
				finish();
			}
		}, 500);
	}

	private void deleteSelected() {

		// The selection is captured before the dialog opens, so confirming deletes exactly these
		// entries.
		final List<FileInfoVO> selected = new ArrayList<FileInfoVO>();
		for (FileInfoVO file : files) {
			if (file.getIsSelected() == true) {
				selected.add(file);
			}
		}

		// 未选择
		if (selected.size() <= 0) {
			Toast.makeShort(this, getString(R.string.un_selected_video));
			return;
		}

		deleteDialog = DialogUtils.showAlertDialog(
				VideoActivity.this,
				getString(R.string.alert_info),
				getString(R.string.delete_device_ok),
				false, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (DialogUtils.isFastClick()) {
							return;
						}

						int id = v.getId();

						if (id == R.id.btn_ok) {
							for (FileInfoVO o : selected) {
								deleteFile(o);
							}
							files.removeAll(selected);
							gridAdapter.setData(files,
									selectionMode);
							if (files.isEmpty()) {
								finishDelayed();
							}
						}
						// The dialog is dismissed for any button, whether or not anything was
						// deleted.
						deleteDialog.dismiss();
					}
				});

	}

	/**
	 * 删除文件
	 * **/
	private void deleteFile(FileInfoVO info) {
		// The database record is matched by device id, path and type 1, and then the file itself
		// is removed if it still exists.
		com.welteren.cay.db.FileRecordHelper.deleteRecord(context, new FileVO(
				deviceId, info.getPath(), 1));
		File file = new File(info.getPath());
		if (file.exists())
			file.delete();
	}

	/**
	 * 扫描文件夹中属于该设备的视频文件
	 * */
	private List<FileVO> scanFiles(String did) {

		List<FileVO> fileList = new ArrayList<FileVO>();
		// Returns an empty list when the folder is missing or can't be listed.
		File folder = new File(ConstantsCore.SCREENSHOT_DIR);
		if (!folder.exists()) {
			return fileList;
		}
		File[] files = folder.listFiles();
		if (files == null) {
			return fileList;
		}
		FileVO fileVO = null;
		String fileName;
		for (File file : files) {
			fileName = file.getName();
			if (file.isFile()) {
				String url = file.getAbsolutePath();
				String[] strings = DialogUtils.splitFileName(fileName);
				if (strings == null) {
					continue;
				} else {
					// A top-level file is kept only if splitFileName accepts its name, the name
					// ends with .mp4, and it contains did.
					if (!fileName.endsWith(".mp4") || did == null
							|| !fileName.contains(did)) {
						continue;
					}

					String tmpDid = strings[0];
					String timeStr = strings[1];

					// A file whose time part is not numeric is skipped.
					long startTime;
					try {
						startTime = Long.parseLong(timeStr);
					} catch (NumberFormatException e) {
						continue;
					}
					// The time part is read as milliseconds since the epoch and formatted in the
					// default time zone.
					String dateStr = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss").format(new Date(startTime));
					// 设置数值
					fileVO = new FileVO();
					fileVO.setPath(url);
					fileVO.setType(1);
					fileVO.setDid(tmpDid);
					fileVO.setDate(dateStr);

					fileList.add(fileVO);
				}
			} else if (file.exists()) {
				// Only directories whose names start with "video" are searched, and inside them
				// only a subfolder named exactly did.
				if (!fileName.startsWith("video")) {
					continue;
				}

				File[] tmpFiles = file.listFiles();
				for (File tmpFile : tmpFiles) {
					if (!tmpFile.exists()) {
						continue;
					}

					fileName = tmpFile.getName();
					if (!did.equals(fileName)) {
						continue;
					}

					// Reassigning tmpFiles does not affect the outer loop, because for-each
					// already holds the original array.
					tmpFiles = tmpFile.listFiles();
					for (File f : tmpFiles) {
						String childName = f.getName();
						String url = f.getAbsolutePath();
						String[] strings = DialogUtils.splitFileName(childName);
						// A child name needs at least three parts: a time at index 1 in
						// yyyyMMddHHmmss form, and a channel at index 2.
						if (strings == null || strings.length <= 2
								|| strings[1] == null) {
							continue;
						}

						String timeStr = strings[1];
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyyMMddHHmmss");

						// 设置数值
						fileVO = new FileVO();
						try {
							Date date = sdf.parse(timeStr);
							String dateStr = DateUtils.formatDate(date,
									"yyyy-MM-dd HH:mm:ss");
							fileVO.setDate(dateStr);

						} catch (ParseException e) {
							Log.e("VideoActivity", e.getMessage(), e);
						}

						fileVO.setChannel(strings[2]);
						fileVO.setPath(url);
						fileVO.setType(1);
						fileVO.setDid(fileName);
						fileList.add(fileVO);
					}
				}
			}
		}
		return fileList;
	}

	/**
	 * 刷新数据
	 * */
	private void refreshList() {
		// Both lists are cleared first so that repeated onResume calls don't duplicate entries;
		// every rebuilt entry starts unselected.
		files.clear();
		filePaths.clear();

		FileInfoVO fileInfoVO;
		List<FileVO> vs = scanFiles(deviceId);
		for (FileVO v : vs) {
			String path = v.getPath();
			fileInfoVO = new FileInfoVO();
			fileInfoVO.setPath(path);
			fileInfoVO.setIsSelected(false);
			files.add(fileInfoVO);
			filePaths.add(path);
		}

		if (null != gridAdapter) {
			gridAdapter.setData(files, selectionMode);
		}
	}

	@Override
	public void onClick(View view) {
		if (DialogUtils.isFastClick()) {
			return;
		}
		int id = view.getId();
		// The selection actions fall through to the final setData, while delete and unknown ids
		// return before it.
		if (id == R.id.right_operate) {
			selectionMode = true;
			deleteBar.setVisibility(View.VISIBLE);
		} else if (id == R.id.btn_cancel) {
			selectionMode = false;
			deleteBar.setVisibility(View.GONE);
			for (FileInfoVO file : files) {
				file.setIsSelected(false);
			}
		} else if (id == R.id.btn_selectall) {
			for (FileInfoVO file : files) {
				file.setIsSelected(true);
			}
		} else if (id == R.id.iv_delete_one) {
			deleteSelected();
			return;
		} else {
			return;
		}

		gridAdapter.setData(files, selectionMode);
	}

	@Override
	@SuppressLint("ShowToast")
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (DialogUtils.isFastClick()) {
			return;
		}

		FileInfoVO file = files.get(position);
		String smile = file.getPath();
		Boolean isSelected = file.getIsSelected();
		if (selectionMode) {
			isSelected = (!isSelected);
			file.setIsSelected(isSelected);
			files.set(position, file);
			gridAdapter.setData(files, selectionMode);
		} else {
			// 判断文件类型
			String fileName = smile.substring(smile.lastIndexOf("/") + 1,
					smile.length());
			Date date = null;
			Intent intent = new Intent(context, FullScreenActivity.class);
			String startTime;
			String endTime;
			if (smile.endsWith(".prv")) {
				// 从名字中获取时间
				date = DateUtils.parseDate(fileName.split("_")[fileName
						.split("_").length - 1].replace(".prv", ""),
						"yyyyMMddHHmmss");
				intent = new Intent(context, LiveLocalActivity.class);
			} else if (smile.endsWith(".mp4")) {
				String str = fileName.split("_")[fileName.split("_").length - 1]
						.replace(".mp4", "");
				date = new Date(Long.parseLong(str));
			} else if (smile.endsWith(".avi")) {
				// 从名字中获取时间
				date = DateUtils.parseDate(fileName.split("_")[fileName
						.split("_").length - 1].replace(".avi", ""),
						"yyyyMMddHHmmss");
			}
			startTime = DateUtils.formatDate(date, "yyyyMMdd HH:mm:ss");
			// The start is the file's own time, and the end is 23:59:59 on that same day.
			endTime = DateUtils.formatDate(date, "yyyyMMdd 23:59:59");

			DownLoadVO downLoadVO = new DownLoadVO(smile, fileName, "1",
					startTime, endTime, "0");
			intent.putExtra("downloadVO", downLoadVO);

			intent.putExtra("DID", deviceId);
			intent.putExtra("type", 1);
			intent.putExtra("channel", 0);
			intent.putExtra("URL", smile);
			startActivity(intent);
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {

		// A long press deletes only this position, even in selection mode; files.get(position) is
		// read when the user confirms.
		this.deleteDialog = DialogUtils.showAlertDialog( VideoActivity.this,
				getString(R.string.alert_info),
				getString(R.string.delete_device_ok), false,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (DialogUtils.isFastClick()) {
							return;
						}

						int id = view.getId();

						if (id == R.id.btn_ok) {
							FileInfoVO info = files.get(position);
							deleteFile(info);
							files.remove(position);
							gridAdapter.setData(files, selectionMode);
							if (files.isEmpty()) {
								finishDelayed();
							}
						}
						deleteDialog.dismiss();
					}
				});

		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rescanning on resume picks up files added or removed while the screen was hidden, and it
		// resets all selections.
		refreshList();
	}
}
