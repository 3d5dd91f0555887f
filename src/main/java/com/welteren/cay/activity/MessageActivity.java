/*
 * Shows the push messages stored for one device id, read ten at a time from FileRecordHelper into
 * an AutoListView, and lets the user select, mark read and delete them. onCreate reads the "DID"
 * extra and wires the views, then setupList loads the first page, counts the total and attaches
 * the adapter. onRefresh starts over from offset zero, and onLoad appends the next page. The
 * activity and its inner adapter share pushList; selection and read flags live on each PushVO and
 * are written back through FileRecordHelper. A row's live icon opens a dialog that starts live
 * preview or that day's playback for the device, but only while FList reports it online.
 */
package com.welteren.cay.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import common.util.StringUtils;

import com.welteren.cay.db.FileRecordHelper;
import com.welteren.cay.entity.DeviceVO;
import com.welteren.cay.entity.DownLoadVO;
import com.welteren.cay.entity.PageVO;
import com.welteren.cay.entity.PushVO;
import com.welteren.cay.util.DateUtils;
import com.welteren.cay.util.DialogUtils;
import com.welteren.cay.global.FList;
import com.welteren.cay.widget.AutoListView;
import com.welteren.cay.widget.image.CircleImageView;
import com.welteren.cay.widget.image.RoundImageView;
import com.welteren.core.utils.BadgeCountUtils;
import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.velleno.vstream.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, AutoListView.OnLoadListener, AutoListView.OnRefreshListener {

	private Context context;
	private AutoListView listView;
	private MessageAdapter adapter;
	/**
	 * Replaced by setupList's query result and appended to by loadMessages; the adapter is handed
	 * this same list through setData after each change.
	 */
	private List<PushVO> pushList = new ArrayList<PushVO>();
	private String deviceId;
	/**
	 * Row offset for the next query; onRefresh resets it to zero and onLoad sets it to the loaded
	 * size, capped at totalCount.
	 */
	private int offset = 0;

	/**
	 * Rows per query, also given to listView.setPageSize so both sides agree on page length.
	 */
	private int pageSize = 10;
	/**
	 * Read by the adapter's getView to show or hide each row's selection icon.
	 */
	private boolean editMode = false;
	private AlertDialog alertDialog;

	private RelativeLayout allDeleteLayout;
	private LinearLayout emptyHint;
	private Button cancelButton;
	private Button allReadButton;
	private ImageView deleteOneView;

	/**
	 * Mirrors right_operate's selected state after each press: becoming true clears every item's
	 * flag and shows the select-all label, while becoming false sets every flag and shows the
	 * unselect-all label.
	 */
	private boolean allSelected = false;

	private int totalCount = 0;

	/**
	 * Set when a row's live icon is tapped and nulled once any of its views is pressed.
	 */
	AlertDialog operateDialog;

	/**
	 * Takes the newest push matching a filter with no device id set, stores its count as "0", then
	 * removes the launcher badge; runs at setup and on every refresh.
	 */
	private void clearUnreadBadge() {
		List<PushVO> goOffPush = FileRecordHelper.queryPushes(context, new PushVO(), new PageVO("time", "desc"), 0, 1);
		if (!goOffPush.isEmpty()) {
			PushVO push = goOffPush.get(0);
			push.setCount(String.valueOf(0));
			FileRecordHelper.updatePush(context, push);
		}
		BadgeCountUtils.removeBadge(context);
	}

	/**
	 * Gathers items whose selected flag is true (null counts as unselected) and toasts if there
	 * are none; otherwise asks for confirmation before deleting them from the list, the count and
	 * the store.
	 */
	private void confirmDeleteSelected() {
		final List<PushVO> selected = new ArrayList<PushVO>();
		for (PushVO push : pushList) {
			if (push.getSelected() != null && push.getSelected()) {
				selected.add(push);
			}
		}
		if (selected.size() <= 0) {
			Toast.makeShort(MessageActivity.this, getString(R.string.un_selected_data));
			return;
		}
		alertDialog = DialogUtils.showConfirmDialog(this, getString(R.string.alert_info), getString(R.string.delete_device_ok), false,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A fast click returns before dismiss, so the dialog stays open for
						// another press.
						if (DialogUtils.isFastClick())
							return;
						if (v.getId() == R.id.btn_ok) {
							pushList.removeAll(selected);
							adapter.setData(pushList);
							// Lowering the count keeps onLoad's offset cap in step with what
							// remains in the store.
							totalCount -= selected.size();
							FileRecordHelper.deletePushes(context, selected);
							// The hint is only shown here, never hidden, since a deletion cannot
							// make the list non-empty.
							if (pushList.isEmpty()) {
								emptyHint.setVisibility(View.VISIBLE);
							}
						}
						alertDialog.dismiss();
					}
				});
	}

	/**
	 * Builds the preview/playback chooser: contents[0] labels the preview view and contents[1] the
	 * download view, and a missing entry leaves the layout's own text. One listener serves all
	 * three clickable views. requestWindowFeature has to come before show, and the layout is set
	 * after show so it replaces the alert's own content. On any exception the error is logged and
	 * the dialog, already shown, is still returned.
	 */
	@SuppressLint({ "InflateParams", "NewApi" })
	public static AlertDialog createOperateDialog(Context context, String title, View.OnClickListener listener, String... contents) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		try {
			alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			alertDialog.show();
			View root = LayoutInflater.from(context).inflate(R.layout.layout_file_download_operate, null, false);
			TextView tvTitle = (TextView) root.findViewById(R.id.tv_title);
			TextView tvContent = (TextView) root.findViewById(R.id.tv_content);
			tvTitle.setText(StringUtils.isEmpty(title) ? context.getString(R.string.alert_info) : title);
			tvContent.setVisibility(View.VISIBLE);

			TextView tvPreview = (TextView) root.findViewById(R.id.tv_preview);
			if (contents != null && contents.length > 0) {
				tvPreview.setText(contents[0]);
			}
			TextView tvDownload = (TextView) root.findViewById(R.id.tv_download);
			if (contents != null && contents.length > 1) {
				tvDownload.setText(contents[1]);
			}

			// The view with id btn_ok is the one held as btnCancel.
			Button btnCancel = (Button) root.findViewById(R.id.btn_ok);
			tvPreview.setOnClickListener(listener);
			tvDownload.setOnClickListener(listener);
			btnCancel.setOnClickListener(listener);

			alertDialog.setContentView(root);
		} catch (Exception e) {
			Log.e("MessageActivity", e.toString(), e);
		}
		return alertDialog;
	}

	/**
	 * Fetches the page at offset for deviceId, appends it to the field list and refreshes the
	 * adapter and empty hint.
	 */
	private void loadMessages(String msg) {
		PushVO filter = new PushVO();
		filter.setDid(deviceId);
		// This local pushList is only the new page; the field is reached through this.pushList.
		List<PushVO> pushList = FileRecordHelper.queryPushes(this, filter, new PageVO("time", "desc"), this.offset, pageSize);
		for (PushVO push : pushList) {
			DeviceVO filter2 = new DeviceVO();
			filter2.setDid(deviceId);
			// The device query uses deviceId, not the push's own did, so every push in the page
			// gets the same device name when one is found.
			List<DeviceVO> deviceList = FileRecordHelper.queryDevices(this, filter2);
			if (deviceList.isEmpty())
				continue;
			push.setDevName(deviceList.get(0).getName());
		}
		this.pushList.addAll(pushList);
		int vPosition = this.pushList.isEmpty() ? View.VISIBLE : View.GONE;
		emptyHint.setVisibility(vPosition);
		adapter.setData(this.pushList);
		// Reports only the size of the page just fetched, not the accumulated list.
		listView.setResultSize(pushList.size());
		// Posted through a new Handler on the current thread's looper, so both completion calls
		// run after this method returns.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				listView.onLoadComplete();
				listView.onRefreshComplete();
			}
		});
	}

	/**
	 * Runs after initTitleView in onCreate and before setupList, which needs listView and
	 * emptyHint set here.
	 */
	protected void initViews() {
		tv_page_title.setText(getString(R.string.message));
		showRightOperate();
		modifyRightImage(R.drawable.edit_white, null, "65", "65");

		listView = ((AutoListView) findViewById(R.id.lv_push_message));

		cancelButton = (Button) findViewById(R.id.btn_cancel);
		allReadButton = (Button) findViewById(R.id.btn_all_read);
		deleteOneView = (ImageView) findViewById(R.id.iv_delete_one);
		allDeleteLayout = (RelativeLayout) findViewById(R.id.rl_screen_alldelete);
		emptyHint = (LinearLayout) findViewById(R.id.ll_explain);

		cancelButton.setOnClickListener(this);
		allReadButton.setOnClickListener(this);
		deleteOneView.setOnClickListener(this);
		right_operate.setOnClickListener(this);
	}

	/**
	 * Cases that break fall through to adapter.setData so icons and colors are redrawn; cases that
	 * return skip it.
	 */
	@Override
	public void onClick(View v) {
		if (DialogUtils.isFastClick())
			return;
		switch (v.getId()) {
		case R.id.right_operate: {
			editMode = true;
			allSelected = !right_operate.isSelected();
			right_operate.setSelected(allSelected);
			allDeleteLayout.setVisibility(View.VISIBLE);
			if (allSelected) {
				modifyRightImage(0, getString(R.string.selectAll), "200", "120");
				for (PushVO push : pushList) {
					push.setSelected(false);
				}
			} else {
				modifyRightImage(0, getString(R.string.unselect_all), "200", "120");
				for (PushVO push : pushList) {
					push.setSelected(true);
				}
			}
			break;
		}

		case R.id.btn_cancel: {
			editMode = false;
			allSelected = false;
			right_operate.setSelected(false);
			modifyRightImage(R.drawable.edit_white, "", "65", "65");
			allDeleteLayout.setVisibility(View.GONE);
			for (PushVO push : pushList) {
				push.setSelected(false);
			}
			break;
		}
		// Marks each selected item read and saves it one by one; edit mode and the selection stay
		// as they are.
		case R.id.btn_all_read: {
			List<PushVO> selected = new ArrayList<PushVO>();
			for (PushVO push : pushList) {
				if (push.getSelected() != null && push.getSelected()) {
					selected.add(push);
				}
			}
			if (selected.size() <= 0) {
				Toast.makeShort(MessageActivity.this, getString(R.string.un_selected_data));
				return;
			}
			for (PushVO push : selected) {
				push.setLookup(true);
				FileRecordHelper.updatePush(context, push);
			}
			break;
		}
		case R.id.iv_delete_one: {
			confirmDeleteSelected();
			return;
		}
		default:
			return;
		}
		adapter.setData(pushList);
	}

	/**
	 * context is assigned before setupList because setupList's query and clearUnreadBadge read
	 * that field.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		PreferenceManager.getDefaultSharedPreferences(this);
		Intent intent = getIntent();
		deviceId = intent.getStringExtra("DID");
		initTitleView();
		context = this;
		initViews();
		setupList();
	}

	/**
	 * Marks the tapped message read and saves it; with an empty list the tap instead reloads from
	 * offset zero.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (DialogUtils.isFastClick())
			return;
		if (this.pushList.isEmpty()) {
			this.offset = 0;
			this.loadMessages(getString(R.string.getting_update_later));
			return;
		}
		// Positions are treated as one ahead of pushList indexes, so position 1 maps to index 0.
		PushVO push = this.pushList.get(position - 1);
		push.setLookup(true);
		this.pushList.set(position - 1, push);
		FileRecordHelper.updatePush(context, push);
		adapter.setData(this.pushList);
	}

	/**
	 * Confirms, then deletes the single message at position - 1 from the list, the store and
	 * totalCount. Returning true consumes the long press, so onItemClick does not also fire.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View view, final int position, long id) {
		alertDialog = DialogUtils.showConfirmDialog(this, getString(R.string.alert_info), getString(R.string.delete_device_ok), false,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (DialogUtils.isFastClick())
							return;
						if (v.getId() == R.id.btn_ok) {
							List<PushVO> selected = new ArrayList<PushVO>();
							selected.add(pushList.remove(position - 1));
							FileRecordHelper.deletePushes(context, selected);
							totalCount -= 1;
							adapter.setData(pushList);
							int visibility = pushList.isEmpty() ? View.VISIBLE : View.GONE;
							emptyHint.setVisibility(visibility);
						}
						alertDialog.dismiss();
					}
				});
		return true;
	}

	/**
	 * Appends the next page starting at the current list size. With 25 rows counted and 20 loaded,
	 * offset becomes 20 and the query returns the last 5.
	 */
	@Override
	public void onLoad() {

		this.offset = this.pushList.size();

		// Deletions can leave totalCount below the list size; with 20 loaded and 18 counted, the
		// offset drops to 18.
		if (this.offset >= totalCount) {
			this.offset = totalCount;
		}
		this.loadMessages(getString(R.string.getting_update_later));

	}

	/**
	 * Clears the badge, recounts the device's rows and reloads the first page into an emptied
	 * list.
	 */
	@Override
	public void onRefresh() {
		this.clearUnreadBadge();
		this.offset = 0;
		this.pushList.clear();
		PushVO filter = new PushVO();
		filter.setDid(deviceId);
		this.totalCount = FileRecordHelper.countPushes(this, filter);
		this.loadMessages(getString(R.string.getting_update_later));
	}

	/**
	 * Inner class, so it reads editMode and operateDialog and calls the activity's launch methods
	 * directly.
	 */
	class MessageAdapter extends BaseAdapter {

		private Context context;
		private List<PushVO> pushList;

		public MessageAdapter(Context context, List<PushVO> pushList) {
			this.context = context;
			this.pushList = pushList;
		}

		/**
		 * Swaps in the list and redraws; all the activity's edits go through here.
		 */
		public void setData(List<PushVO> pushList) {
			this.pushList = pushList;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return pushList.size();
		}

		@Override
		public Object getItem(int position) {
			return pushList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so it does not follow an item across deletions.
			return position;
		}

		/**
		 * Inflates a row with a ViewHolder only when no recycled view is given, then binds every
		 * field, listener and color from the item at position.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder vh = null;
			if (convertView == null) {
				vh = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(R.layout.item_push_message_list, parent, false);
				vh.avatarView = (RoundImageView) view.findViewById(R.id.iv_img);
				// The avatar drawn by the freshly inflated layout is kept so recycled rows can be
				// reset to it before a screenshot is looked up.
				vh.defaultAvatar = vh.avatarView.getDrawable();
				@SuppressWarnings("unused")
				CircleImageView avatar3dView = (CircleImageView) view.findViewById(R.id.iv_img_3d);
				vh.didView = (TextView) view.findViewById(R.id.tv_did);
				vh.liveView = (ImageView) view.findViewById(R.id.iv_live);
				vh.operateView = (ImageView) view.findViewById(R.id.iv_operate);
				vh.nameView = (TextView) view.findViewById(R.id.tv_name);
				vh.codeView = (TextView) view.findViewById(R.id.tv_code);
				vh.typeView = (TextView) view.findViewById(R.id.tv_type);
				vh.timeView = (TextView) view.findViewById(R.id.tv_time);
				view.setTag(vh);
			} else {
				view = convertView;
				vh = (ViewHolder) view.getTag();
			}
			final PushVO item = pushList.get(position);
			if (editMode) {
				vh.operateView.setVisibility(View.VISIBLE);
			} else {
				vh.operateView.setVisibility(View.GONE);
			}

			String did = item.getDid();
			String name = item.getDevName();
			String filename = item.getName();
			// With no device name, the file name is shown instead; if it contains "kList", its
			// last six characters are dropped, so "cam01_kList" (11 chars) becomes "cam01". The
			// file name must then be non-null.
			if (name == null || name.length() <= 0) {
				if ((filename.lastIndexOf("kList")) > -1) {
					name = filename.substring(0, filename.length() - 6);
				} else {
					name = filename;
				}
			}
			String type = item.getType();
			String time = item.getTime();
			String code = item.getCode();
			Boolean lookup = item.getLookup();
			Boolean selected = item.getSelected();
			if (selected != null && selected) {
				vh.operateView.setSelected(true);
			} else {
				vh.operateView.setSelected(false);
			}
			// A new listener is set on each bind so a recycled row toggles the item it now shows;
			// a null flag toggles to selected.
			vh.operateView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Boolean oldSelected = item.getSelected();
					item.setSelected(oldSelected != null && oldSelected ? false : true);
					pushList.set(position, item);
					adapter.setData(pushList);
				}
			});
			// unread messages are shown in red
			int red = R.color.gray_most;
			// A null lookup flag also counts as unread.
			if (lookup == null || !lookup) {
				red = R.color.red;
			}
			vh.didView.setTextColor(context.getResources().getColor(red));
			vh.codeView.setTextColor(context.getResources().getColor(red));
			vh.nameView.setTextColor(context.getResources().getColor(red));
			vh.typeView.setTextColor(context.getResources().getColor(red));
			vh.timeView.setTextColor(context.getResources().getColor(red));
			// Type strings "2" through "9" each pick a specific label; any other value, including
			// null, gets the motion detection label.
			String alarmType = "2".equals(type) ? getResources().getString(R.string.motion_infrared)
					: "3".equals(type) ? getResources().getString(R.string.motion_cry_alarm) : "5".equals(type) ? getString(R.string.record_human)
							: "4".equals(type) ? getString(R.string.record_alarm)

									: "6".equals(type) ? getString(R.string.list_push_msg_black_list)

											: "7".equals(type) ? getString(R.string.list_push_msg_abnormal_body_type)

													: "8".equals(type) ? getString(R.string.list_push_msg_unknown_person_type)

															// 配置 门铃 报警的 language key
															: "9".equals(type) ? getString(R.string.doorbell_push_alarm) : getString(R.string.motion_detection_alarm);
			// Codes "1" and "2" become enter and leave labels; other codes are shown as stored.
			if ("1".equals(code)) {
				code = getResources().getString(R.string.alarm_enter);
			} else if ("2".equals(code)) {
				code = getResources().getString(R.string.alarm_leave);
			}

			vh.avatarView.setImageDrawable(vh.defaultAvatar);
			// The screenshot is looked up as did + "_" + epoch millis + ".png", e.g.
			// "dev1_123456.png"; if the time does not parse or the file is absent, the default
			// avatar stays.
			Date date = DateUtils.parseDate(time, "yyyy-MM-dd HH:mm:ss");
			if (date != null) {
				String imgName = did + "_" + date.getTime() + ".png";
				File file = new File(ConstantsCore.SCREENSHOT_DIR + imgName);
				if (file.exists()) {
					vh.avatarView.setImageBitmap(PublicFunction.getLoacalBitmap(file.getAbsolutePath()));
				}
			}
			vh.liveView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					operateDialog = createOperateDialog(context, item.getName(), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (v.getId() == R.id.tv_preview) {
								openLivePreview();
							} else if (v.getId() == R.id.tv_download) {
								DownLoadVO download = new DownLoadVO();
								if (item.getTime() != null && item.getTime().length() > 0) {
									// A time in "yyyy-MM-dd HH:mm:ss" becomes "yyyyMMdd HHmmss" as
									// the start, and the stop is the same day at "235959".
									String querytime = item.getTime().replaceAll("-", "").replaceAll(":", "");
									String querytime2 = querytime.split(" ")[0] + " 235959";
									download.setStartTime(querytime);
									download.setStopTime(querytime2);
								}
								startDownloadPlayback(download);
							}
							// Any press closes the dialog, including its btn_ok button.
							operateDialog.dismiss();
							operateDialog = null;
						}
					}, getString(R.string.live), getString(R.string.playback));
				}
			});
			vh.didView.setText(did);
			vh.nameView.setText(name);
			vh.typeView.setText(alarmType);
			vh.codeView.setText(code);
			vh.timeView.setText(time);
			return view;
		}

		class ViewHolder {
			RoundImageView avatarView;
			Drawable defaultAvatar;
			TextView didView;
			TextView nameView;
			TextView typeView;
			TextView codeView;
			TextView timeView;
			ImageView liveView;
			ImageView operateView;
		}
	}

	/**
	 * Opens DeviceInfoActivity with type 1 and channel "0" for deviceId, but only when FList
	 * reports that device with isOnline equal to 1; otherwise it shows an offline toast.
	 */
	public void startDownloadPlayback(DownLoadVO download) {
		DeviceVO device = FList.getInstance().getDeviceVOById(deviceId);
		if (device != null && device.getIsOnline() != null && 1 == device.getIsOnline()) {
			Intent intent = new Intent(MessageActivity.this, DeviceInfoActivity.class);
			intent.putExtra("downloadVO", download);
			intent.putExtra("DID", deviceId);
			intent.putExtra("type", 1);
			intent.putExtra("channel", "0");
			startActivity(intent);
		} else {
			Toast.makeShort(MessageActivity.this, getString(R.string.device_offline));
		}
	}

	/**
	 * Same online check and target as startDownloadPlayback, but with type 0 and an empty
	 * DownLoadVO.
	 */
	public void openLivePreview() {
		DeviceVO device = FList.getInstance().getDeviceVOById(deviceId);
		if (device != null && device.getIsOnline() != null && 1 == device.getIsOnline()) {
			Intent intent = new Intent(MessageActivity.this, DeviceInfoActivity.class);
			intent.putExtra("downloadVO", new DownLoadVO());
			intent.putExtra("DID", deviceId);
			intent.putExtra("type", 0);
			intent.putExtra("channel", "0");
			startActivity(intent);
		} else {
			Toast.makeShort(MessageActivity.this, getString(R.string.device_offline));
		}
	}

	/**
	 * Loads the first page and names each push from FList by the push's own did, then attaches the
	 * adapter to the same list and registers this activity for item clicks, long clicks, loading
	 * and refresh.
	 */
	protected void setupList() {
		PushVO filter = new PushVO();
		filter.setDid(deviceId);
		this.pushList = FileRecordHelper.queryPushes(context, filter, new PageVO("time", "desc"), offset, pageSize);
		for (PushVO push : pushList) {
			DeviceVO device = FList.getInstance().getDeviceVOById(push.getDid());
			if (device == null)
				continue;
			push.setDevName(device.getName());
		}
		// The total is counted here and again on refresh, and otherwise only lowered by deletions.
		this.totalCount = FileRecordHelper.countPushes(this, filter);
		adapter = new MessageAdapter(this, pushList);
		listView.setAdapter(adapter);
		listView.setPageSize(pageSize);
		listView.setOnItemLongClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnLoadListener(this);
		listView.setOnRefreshListener(this);
		// Only shown when empty; otherwise the hint keeps the layout's default visibility.
		if (this.pushList.isEmpty()) {
			emptyHint.setVisibility(View.VISIBLE);
		}
		clearUnreadBadge();
	}

}
