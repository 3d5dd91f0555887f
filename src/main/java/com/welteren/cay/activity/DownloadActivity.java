/*
 * Lists a camera's recorded videos or snapshots for one day and time range, and downloads,
 * previews or plays them. Requests go out through DevicesManage, and device replies come back as
 * broadcasts to receiver, which decodes their XML along a fixed chain. A status reply of 0 asks
 * for the file-list attribute. The attribute reply sets totalCount and countPerPage and asks for
 * page pageIndex, and the page reply appends rows to downloadList. Download progress arrives
 * through updateFileDownProgress and reaches the rows via handler; fileType, dateCompact,
 * beginTime, endTime and currentItem are shared by all these paths, so each request uses whatever
 * they hold when it is sent.
 */
package com.welteren.cay.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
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
import android.widget.TextView;

import common.core.utils.lang.text.StringUtils;

import com.welteren.cay.adapter.DownloadListAdapter;
import com.welteren.cay.adapter.NumericWheelAdapter;
import com.welteren.cay.db.FileRecordHelper;
import com.welteren.cay.entity.DownLoadVO;
import com.welteren.cay.entity.FileInfoVO;
import com.welteren.cay.entity.FileVO;
import com.welteren.cay.entity.PopupMenuVO;
import com.welteren.cay.util.DateUtils;
import com.welteren.cay.util.DialogUtils;
import com.welteren.cay.global.FList;
import com.welteren.cay.widget.AutoListView;
import com.welteren.cay.widget.MyImageViewDialog;
import com.welteren.cay.widget.PopupMenuOperate;
import com.welteren.cay.widget.SelectCalendarDialog;
import com.welteren.cay.widget.WheelView;
import com.welteren.core.ui.widget.calendar.WelteRenCalendar;
import com.welteren.core.utils.FileUtil;
import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.P2PInterface.IFileDownloadListener;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as listener for view clicks, calendar events from SelectCalendarDialog, list row taps and
 * file download progress from DevicesManage; each is hooked up in initViews, initData or the
 * tv_time click.
 */
public class DownloadActivity extends BaseActivity implements android.view.View.OnClickListener,
		WelteRenCalendar.IWelteRenCalendarEvent, AdapterView.OnItemClickListener, IFileDownloadListener {

	private static final String TAG = DownloadActivity.class.getName();

	/**
	 * Local root for downloaded files; downloads go under it into a "video" or "picture" folder,
	 * then a folder named by deviceId.
	 */
	private static final String screenshotDir = ConstantsCore.SCREENSHOT_DIR;

	private DownloadActivity activity;

	/**
	 * taskId comes from the START_DOWNLOAD broadcast and is passed back to DevicesManage to start
	 * and stop that transfer.
	 */
	private String deviceId, taskId;

	/**
	 * 0 selects recorded video and 1 snapshots; requests, local paths and the preview choice all
	 * branch on it.
	 */
	public int fileType = 0;

	private TextView photoTab, videoTab, photoTabLine, videoTabLine;

	TextView timeText; // 时间筛选

	AutoListView listView; // 下载列表

	private AlertDialog timeDialog;

	public SelectCalendarDialog calendarDialog;

	AlertDialog downloadDialog, itemDialog;

	private LinearLayout photoLayout, videoLayout; // 切换类型

	/**
	 * month is 1-based here, unlike Calendar.MONTH, which is why initData adds 1 and the month
	 * decoder subtracts 1.
	 */
	private int year, month, day;

	/**
	 * dateCompact is eight digits with no separators and goes into the attribute XML; dateText
	 * adds dashes for display.
	 */
	private String dateText, dateCompact; // 显示的日期，存储的日期

	/**
	 * Six digits each, hours then minutes then seconds; formatTime and createTimeDialog read them
	 * by fixed substring positions, so any value stored here must keep that length.
	 */
	private String beginTime = "000000", endTime = "235959"; // 默认时间

	protected WheelView startHourWheel, startMinuteWheel, startSecondWheel;
	protected WheelView endHourWheel, endMinuteWheel, endSecondWheel;

	/**
	 * Raw time-zone offset in minutes, sent as timezone_min_between_utc; for UTC+8 it is
	 * 28,800,000 ms / 60000 = 480.
	 */
	private int timeZoneOffset;

	/**
	 * Shown while loading is set; the receiver dismisses it on the first broadcast that arrives
	 * while loading is true.
	 */
	private ProgressDialog progressDialog;

	private PopupMenuOperate popupMenu;

	/**
	 * Shared by adapter and the receiver; pages are appended in arrival order, and list position p
	 * from onItemClick maps to index p - 1.
	 */
	List<DownLoadVO> downloadList = new ArrayList<>();

	DownloadListAdapter adapter;

	/**
	 * Set by registerDownloadReceiver so onDestroy unregisters the receiver and the download
	 * listener once, and only if they were registered.
	 */
	private boolean receiverRegistered = false;

	private String downloadType = "0", localPath;// 0:录像 1:图片

	/**
	 * Index into downloadList of the tapped row, -1 until a row is tapped; handler and the image
	 * delete callback write currentItem back at this index.
	 */
	public int selectedIndex = -1;

	/**
	 * File count and page size from the latest attribute reply; pageIndex is 1-based and holds the
	 * last page requested.
	 */
	private int totalCount = 0, countPerPage = 15, pageIndex = 1;

	/**
	 * Guards the dismiss so progressDialog is dismissed only once per loading phase.
	 */
	private boolean loading = false;

	private ArrayList<String> calendarDates = new ArrayList<>();

	/**
	 * When set, the next START_DOWNLOAD broadcast restarts the download of currentItem before its
	 * result is handled; handler message 1001 clears it.
	 */
	public boolean pendingStart;

	/**
	 * Expected size in bytes parsed from the row; updateFileDownProgress divides by it and
	 * compares against it to detect completion.
	 */
	private int fileSize;

	/**
	 * Running byte total for the current download, reset when the start command is sent and when
	 * completion is detected.
	 */
	private int downloadedBytes;

	/**
	 * The row last tapped; the download, progress, preview and delete paths all act on it.
	 */
	public DownLoadVO currentItem;

	/**
	 * Download progress reaches the list through this handler, so rows change on the thread that
	 * built the activity. Both cases write currentItem back at selectedIndex while downloadList
	 * still holds it (a tab switch or refresh may have emptied or refilled the list).
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@SuppressLint("NewApi")
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				// A 0-100 percentage computed in updateFileDownProgress.
				int p = msg.arg1; // 下载进度
				if (currentItem == null)
					return false;
				currentItem.setProgress(String.valueOf(p));
				// At 99 or above the row shows as downloaded ("1", the value rows get when a local
				// copy exists); below that it is "2", in progress.
				if (p >= 99) {
					currentItem.setDownloadType("1");
				} else {
					currentItem.setDownloadType("2");
				}
				break;

			// Sent once the byte total is within 50 bytes of fileSize; the row is forced to 100 so
			// it does not stay at the last posted percentage.
			case 1001:
				if (downloadDialog != null) {
					downloadDialog.dismiss();
					downloadDialog = null;
				}
				pendingStart = false;
				currentItem.setDownloadType("1");
				currentItem.setProgress("100");
				break;

			default:
				return false;
			}
			if (downloadList.contains(currentItem))
				downloadList.set(selectedIndex, currentItem);
			adapter.setData(downloadList);
			return false;
		}
	});

	/** 格式化两个数字 9 --> 09 */
	private String padNumber(int number) {
		String numberStr = String.valueOf(number);

		return numberStr.length() > 1 ? String.valueOf(number) : "0" + number;
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast arriving while loading closes the spinner, so the first reply of
			// whatever kind ends the loading state.
			if (loading) {
				loading = false;
				progressDialog.dismiss();
			}
			String action = intent.getAction();
			if ("com.welteren.gcd10000.START_DOWNLOAD".equals(action)) {
				String result = intent.getStringExtra("result");
				// A queued restart runs first, using currentItem as it stands now, before this
				// broadcast's result is handled.
				if (pendingStart) {
					pendingStart = false;
					startDownload2(currentItem);
				}
				if ("ok".equals(result)) {
					taskId = intent.getStringExtra("task_id");
					Log.e(TAG, "startDownload result=" + result + ",taskId=" + taskId);
					if (taskId != null && !taskId.equals(taskId)) {
						pendingStart = true;
						startDownload2(currentItem);
					} else {
						// localPath and downloadType come from the latest startDownload2 call; the
						// record is stored before the transfer starts, and downloadedBytes is
						// reset so progress counts from zero.
						FileRecordHelper
								.addFile(activity, new FileVO(deviceId, localPath, downloadType));
						downloadedBytes = 0;
						DevicesManage.getInstance().download(deviceId, taskId, "start");
					}
					return;
				} else {

					// An existing taskId is kept; the broadcast's one is read only when none is
					// held.
					if (taskId == null || taskId.length() <= 0) {
						taskId = intent.getStringExtra("task_id");
					}
					DevicesManage.getInstance().download(deviceId, taskId, "start");
					// the camera refused the file: nothing was downloaded, the row can be tried again
					Toast.makeShort(activity, getString(R.string.playback_download_failed));
					if (currentItem != null)
						currentItem.setDownloadType("0");
					adapter.setData(downloadList);
				}
				return;
			} else if ("com.welteren.gcd10000.DOWNLOAD".equals(action)) {
				String result = intent.getStringExtra("result");
				Log.e(TAG, "download result=" + result);
				return;
			} else if ("com.welteren.gcd10000.STOP_DOWNLOAD".equals(action)) {
				String result = intent.getStringExtra("result");
				Toast.makeShort(activity,
						"ok".equals(result) ? getString(R.string.playback_download_success)
								: getString(R.string.playback_download_failed));
				// The download dialog closes whatever the result, after the toast reports success
				// or failure.
				if (downloadDialog != null) {
					downloadDialog.dismiss();
					downloadDialog = null;
				}
				return;
			} else if ("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH".equals(action)) {
				String result = intent.getStringExtra("result");
				if (loading) {
					loading = false;
					progressDialog.dismiss();
				}
				// Nothing is cleared on a failed reply, so calendarDates keeps the previous
				// month's days.
				if (!"ok".equals(result)) {
					return;
				}
				result = intent.getStringExtra("queryResult");

				String dateStr;
				calendarDates.clear();
				// Every day of the month is marked. Setting DATE to 1 and rolling back by one
				// wraps to the month's last day without changing the month, so a 30-day month
				// gives maxDate 30 and thirty dates.
				if ("everyday".equals(result)) {
					Calendar a = Calendar.getInstance();
					a.set(Calendar.YEAR, year);
					a.set(Calendar.MONTH, month - 1);
					a.set(Calendar.DATE, 1);
					a.roll(Calendar.DATE, -1);
					int maxDate = a.get(Calendar.DATE);
					for (int i = 0; i < maxDate; i++) {
						dateStr = String.format("%04d-%02d-%02d", year, month, i + 1);
						calendarDates.add(dateStr);
					}
				} else {
					// 每个字符对应当月的一天，'1' 表示当天有文件
					for (int i = 0; i < result.length(); i++) {
						char t = result.charAt(i);
						if (t == '1') {
							// Character index i is day i + 1, so a reply of "0110" marks days 2
							// and 3 of the stored year and month, each formatted yyyy-MM-dd.
							dateStr = String.format("%04d-%02d-%02d", year, month, i + 1);
							calendarDates.add(dateStr);
						}
					}
				}
				// The calendar is only updated if it is open; otherwise the dates stay only in
				// calendarDates.
				if (calendarDialog != null) {
					calendarDialog.updateCalendarData(calendarDates);
				}
				Log.e(TAG, "RecordInfoByMonth:" + result);
				return;
			} else if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(action)) {
				String result = intent.getStringExtra("result");
				String http = intent.getStringExtra("http");
				if (!result.equals("ok")) {
					Log.e(TAG, "get audio set failed,http=" + http);
					return;
				}
				Log.e(TAG, "http=" + http);
				String begin = "";
				int type = 0;
				// Each test needs a space or '>' after the tag name, so "<RecordFileList" does not
				// match an attribute reply; the first match in this order picks the type, and
				// substring drops whatever text precedes the tag.
				if (http.contains("<RecordFileListAttribute ")
						|| http.contains("<RecordFileListAttribute>")) {
					begin = http.substring(http.indexOf("<RecordFileListAttribute"), http.length());
					type = 1;
				} else if (http.contains("<ResponseStatus ") || http.contains("<ResponseStatus>")) {
					begin = http.substring(http.indexOf("<ResponseStatus"), http.length());
					type = 2;
				} else if (http.contains("<SnapshotFileListAttribute ")
						|| http.contains("<SnapshotFileListAttribute>")) {
					begin = http.substring(
							http.indexOf("<SnapshotFileListAttribute"), http.length());
					type = 3;
				} else if (http.contains("<RecordFileList ") || http.contains("<RecordFileList>")) {
					begin = http.substring(http.indexOf("<RecordFileList"), http.length());
					type = 4;
				} else if (http.contains("<SnapshotFileList ")
						|| http.contains("<SnapshotFileList>")) {
					begin = http.substring(http.indexOf("<SnapshotFileList"), http.length());
					type = 5;
				}
				// Replies with none of these tags are ignored.
				if (type == 0)
					return;
				NodeList nl = DialogUtils.parseXml(begin);
				if (nl == null)
					return;
				// Video attribute reply: sets totalCount and countPerPage, then asks for page
				// pageIndex, which is 1 after a tab switch or a status reply of 0.
				if (type == 1) {
					for (int i = 0; i < nl.getLength(); i++) {
						Node n = nl.item(i);
						String node = n.getNodeName();
						if (node.equals("RecordFileSumCount")) {
							totalCount = Integer.parseInt(n.getTextContent());
						} else if (node.equals("RecordFileCountPerPage")) {
							countPerPage = Integer.parseInt(n.getTextContent());
						}
					}
					// With no files a toast explains there is nothing, and no page is requested.
					if (totalCount <= 0) {
						Toast.makeShort(activity,
								getString(R.string.playback_download_current_explain));
						return;
					}
					DevicesManage.getInstance().cmd902(
							deviceId,
							"GET /RecordFileList/Pages/" + pageIndex + "?Pathtype=1 HTTP/1.0",
							"");
				} else if (type == 3) {
					// Same as the video case, with snapshot tag names and the snapshot page path.
					for (int i = 0; i < nl.getLength(); i++) {
						Node n = nl.item(i);
						String node = n.getNodeName();
						if (node.equals("SnapshotFileSumCount")) {
							totalCount = Integer.parseInt(n.getTextContent());
						} else if (node.equals("SnapshotFileCountPerPage")) {
							countPerPage = Integer.parseInt(n.getTextContent());
						}
					}
					if (totalCount <= 0) {
						Toast.makeShort(activity,
								getString(R.string.playback_download_current_explain));
						return;
					}
					DevicesManage.getInstance().cmd902(
							deviceId,
							"GET /SnapshotFileList/Pages/" + pageIndex + "?Pathtype=1 HTTP/1.0",
							"");
				} else if (type == 4) {

					// Local folder searched for an existing copy of each listed file; a hit marks
					// the row "1" so it can be opened without downloading.
					File f = new File(screenshotDir + File.separator + "video" + File.separator
							+ deviceId);
					for (int i = 0; i < nl.getLength(); i++) {
						Node n = nl.item(i);
						String node = n.getNodeName();
						if (node.equals("RecordFile")) {
							NodeList n2 = n.getChildNodes();
							// Fields absent from a RecordFile stay empty strings.
							String PathName = "", FileName = "", StartTime = "", StopTime = "", FileSize = "";
							for (int j = 0; j < n2.getLength(); j++) {
								Node n3 = n2.item(j);
								String node2 = n3.getNodeName();
								if (node2.equals("PathName")) {
									PathName = n3.getTextContent();
								} else if (node2.equals("FileName")) {
									FileName = n3.getTextContent();
								} else if (node2.equals("StartTime")) {
									StartTime = n3.getTextContent();
								} else if (node2.equals("StopTime")) {
									StopTime = n3.getTextContent();
								} else if (node2.equals("FileSize")) {
									FileSize = n3.getTextContent();
								}
							}
							// searchFile fills list with matches of FileName under f; any match
							// counts as a local copy.
							List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
							FileUtil.searchFile(FileName, f, list);
							String downloadType = "0";
							if (list.size() > 0) {
								downloadType = "1";
							}
							DownLoadVO item = new DownLoadVO(PathName, FileName, downloadType,
									StartTime, StopTime, FileSize);
							downloadList.add(item);
						}
					}
					// Rows are appended, so earlier pages stay in the list until a refresh, tab
					// switch, or new day or time range clears it.
					adapter.setData(downloadList);
					if (downloadList.isEmpty())
						return;
					// The shown date follows the first row's start time: when it has at least
					// eight characters, its text before the first space is taken as yyyyMMdd,
					// stored in dateCompact and dashed into dateText, so later filter requests use
					// the camera's date.
					DownLoadVO data = downloadList.get(0);
					String time = data.getStartTime();
					if (time != null && time.length() >= 8) {
						String yyyyMMdd = time.split(" ")[0];
						dateCompact = yyyyMMdd;
						dateText = yyyyMMdd.substring(0, 4) + "-" + yyyyMMdd.substring(4, 6) + "-"
								+ yyyyMMdd.substring(6, 8);
					} else {
						dateText = dateCompact;
					}
					timeText.setText(dateText + " " + formatTime(beginTime) + " ~ " + dateText
							+ " " + formatTime(endTime));
				} else if (type == 5) {
					// Snapshot rows take SnapshotTime as their start time and are checked against
					// the local picture folder.
					File f = new File(screenshotDir + File.separator + "picture" + File.separator
							+ deviceId);
					for (int i = 0; i < nl.getLength(); i++) {
						Node n = nl.item(i);
						String node = n.getNodeName();
						if (node.equals("SnapshotFile")) {
							NodeList n2 = n.getChildNodes();
							String PathName = "", FileName = "", Snapshot = "", StopTime = "", FileSize = "";
							for (int j = 0; j < n2.getLength(); j++) {
								Node n3 = n2.item(j);
								String node2 = n3.getNodeName();
								if (node2.equals("PathName")) {
									PathName = n3.getTextContent();
								} else if (node2.equals("FileName")) {
									FileName = n3.getTextContent();
								} else if (node2.equals("SnapshotTime")) {
									Snapshot = n3.getTextContent();
								} else if (node2.equals("StopTime")) {
									StopTime = n3.getTextContent();
								} else if (node2.equals("FileSize")) {
									FileSize = n3.getTextContent();
								}
							}
							List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
							FileUtil.searchFile(FileName, f, list);
							String downloadType = "0";
							if (list.size() > 0) {
								downloadType = "1";
							}
							DownLoadVO item = new DownLoadVO(PathName, FileName, downloadType,
									Snapshot, StopTime, FileSize);
							downloadList.add(item);
						}
					}
					adapter.setData(downloadList);
					if (downloadList.isEmpty())
						return;
					DownLoadVO data = downloadList.get(0);
					String time = data.getStartTime();
					// Unlike the video case, a short time leaves dateText as it was.
					if (time != null && time.length() >= 8) {
						String yyyyMMdd = time.split(" ")[0];
						dateCompact = yyyyMMdd;
						dateText = yyyyMMdd.substring(0, 4) + "-" + yyyyMMdd.substring(4, 6) + "-"
								+ yyyyMMdd.substring(6, 8);
					}
					timeText.setText(dateText + " " + formatTime(beginTime) + " ~ " + dateText
							+ " " + formatTime(endTime));
				} else if (type == 2) {
					// -1 stands for no statusCode element; only "0" continues the chain.
					String statusCode = "-1";
					for (int i = 0; i < nl.getLength(); i++) {
						Node n = nl.item(i);
						String node = n.getNodeName();
						if (node.equals("statusCode")) {
							statusCode = n.getFirstChild().getNodeValue();
						}
					}
					if ("0".equals(statusCode)) {
						// a new day or time range: its files replace the list, from the first page
						pageIndex = 1;
						downloadList.clear();
						adapter.setData(downloadList);
						// Which attribute is requested follows fileType at the moment the status
						// reply arrives.
						if (fileType == 0) {
							DevicesManage.getInstance().cmd902(deviceId,
									"GET /RecordFileList/Attribute HTTP/1.0 \r\n\r\n", "");
						} else {
							DevicesManage.getInstance().cmd902(deviceId,
									"GET /SnapshotFileList/Attribute HTTP/1.0 \r\n\r\n", "");
						}
					}
				}
				return;
			}
		}
	};

	/**
	 * pageIndex is raised first and put back when it passes the page count (totalCount files,
	 * countPerPage to a page), so a refused call leaves it unchanged. Nothing happens unless there
	 * is a file. The text argument is not used.
	 */
	public void requestNextPage(String text) {
		if (totalCount > 0) {
			pageIndex++;
			// 40 files at 15 per page give (40 + 14) / 15 = 3 pages, so a call at pageIndex 3
			// raises it to 4, puts it back and sends nothing.
			if (pageIndex > (totalCount + countPerPage - 1) / countPerPage) {
				pageIndex--;
				return;
			}
			if (fileType == 0)
				DevicesManage.getInstance().cmd902(deviceId, "GET /RecordFileList/Pages/" + pageIndex + "?Pathtype=1 HTTP/1.0", "");
			else
				DevicesManage.getInstance().cmd902(deviceId, "GET /SnapshotFileList/Pages/" + pageIndex + "?Pathtype=1 HTTP/1.0", "");
		}
	}

	/**
	 * 查询某年某月的有录像的日期
	 */
	public void queryRecordByMonth(int year, int month) {
		// Stored because the reply decoder builds its dates from these fields.
		this.year = year;
		this.month = month;
		DevicesManage.getInstance().getRecordinfoByMonth(deviceId, DialogUtils.formatChannel(0),
				"all", String.valueOf(year), String.valueOf(month));
	}

	/**
	 * @param date 存储的日期
	 */
	public void sendRecordAttribute(String date, int timeZoneOffset) {
		// Sends the current totalCount and countPerPage back with the range; with the defaults
		// begin_time and end_time are "yyyyMMdd 000000" and "yyyyMMdd 235959".
		StringBuffer xml = new StringBuffer();
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<RecordFileListAttribute>");
		xml.append("<RecordFileSumCount>").append(totalCount).append("</RecordFileSumCount>");
		xml.append("<RecordFileCountPerPage>").append(countPerPage)
				.append("</RecordFileCountPerPage>");
		xml.append("<begin_time>").append(date + " ").append(beginTime)
				.append("</begin_time>");
		xml.append("<end_time>").append(date + " ").append(endTime).append("</end_time>");
		xml.append("<timezone_min_between_utc>").append(timeZoneOffset)
				.append("</timezone_min_between_utc>");
		xml.append("</RecordFileListAttribute>");
		// The PUT text puts a blank line and a space before the XML body.
		DevicesManage.getInstance().cmd902(deviceId, "PUT /RecordFileList/Attribute \r\n\r\n " + xml.toString(), "");
	}

	/**
	 * @param date 存储的日期
	 */
	public void sendSnapshotAttribute(String date, int timeZoneOffset) {
		// Same message as sendRecordAttribute, with snapshot tag names.
		StringBuffer xml = new StringBuffer();
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<SnapshotFileListAttribute>");
		xml.append("<SnapshotFileSumCount>").append(totalCount).append("</SnapshotFileSumCount>");
		xml.append("<SnapshotFileCountPerPage>").append(countPerPage)
				.append("</SnapshotFileCountPerPage>");
		xml.append("<begin_time>").append(date + " ").append(beginTime)
				.append("</begin_time>");
		xml.append("<end_time>").append(date + " ").append(endTime).append("</end_time>");
		xml.append("<timezone_min_between_utc>").append(timeZoneOffset)
				.append("</timezone_min_between_utc>");
		xml.append("</SnapshotFileListAttribute>");
		DevicesManage.getInstance().cmd902(deviceId, "PUT /SnapshotFileList/Attribute \r\n\r\n " + xml.toString(), "");
	}

	public void startDownload2(DownLoadVO data) {
		// fileType: 1 图片，0 视频
		fileSize = Integer.parseInt(data.getSize());
		String remotePath = data.getPathName() + File.separator + data.getFileName();
		String type = "video";
		downloadType = "0";
		if (fileType == 1) {
			type = "picture";
			downloadType = "1";
		}
		String localTmpPath = screenshotDir + type + File.separator + deviceId;
		PublicFunction.createPath(localTmpPath);
		// localPath and downloadType stay in fields because the START_DOWNLOAD broadcast later
		// records them with FileRecordHelper.
		localPath = localTmpPath + File.separator + data.getFileName();
		// A file name with ".." or separators that resolves outside the device folder is refused
		// and no download starts; "../x.mp4", for example, resolves to the parent folder.
		if (!isInsideDir(new File(localTmpPath), new File(localPath))) {
			Log.e(TAG, "invalid download file name: " + data.getFileName());
			return;
		}
		DevicesManage.getInstance().startDownload(deviceId, remotePath, type, "0", localPath);
	}

	private static boolean isInsideDir(File dir, File file) {
		try {
			// The trailing separator keeps out a sibling folder with the same prefix: for dir
			// ".../abc", ".../abcd/x" does not start with ".../abc/". An IOException from
			// resolving either path counts as outside.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 切换文件类型，true：录像，false：快照
	 */
	public void switchFileType(boolean isRecord) {
		// Only sets fileType and the tab highlight; callers send the matching attribute request
		// and clear the list.
		if (isRecord) {// 录像
			fileType = 0;
			videoTab.setSelected(true);
			videoTabLine.setSelected(true);
			photoTab.setSelected(false);
			photoTabLine.setSelected(false);
		} else {
			fileType = 1;
			videoTab.setSelected(false);
			videoTabLine.setSelected(false);
			photoTab.setSelected(true);
			photoTabLine.setSelected(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);
		activity = this;
		// Needs the "DID" extra; fileType defaults to 0, video.
		Bundle bundle = getIntent().getExtras();
		deviceId = bundle.getString("DID");
		fileType = bundle.getInt("fileType",0);
		FList.getInstance().getDeviceVOById(deviceId);
		// initViews must run before initData, which writes timeText and installs listeners on the
		// listView created there.
		initTitleView();
		initViews();
		initData();
	}

	/**
	 * Opens the local player for currentItem; this and openPreview both pass type 1 and channel 0.
	 */
	private void playLocalVideo() {
		Intent intent = new Intent(activity, LiveLocalActivity.class);
		intent.putExtra("downloadVO", currentItem);
		intent.putExtra("DID", deviceId);
		intent.putExtra("type", 1);
		intent.putExtra("channel", 0);
		startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Fast repeated taps are dropped.
		if (DialogUtils.isFastClick())
			return;
		// Positions are shifted by one: list position 1 is downloadList index 0.
		selectedIndex = position - 1;
		currentItem = downloadList.get(position - 1);
		if (currentItem == null) {
			return;
		}
		String subdir = fileType == 1 ? "picture" : "video";
		String localPath = screenshotDir + subdir + File.separator + deviceId;
		List<Map<String, Object>> searchList = new ArrayList<>();
		// Only rows whose file is found in the local folder react; otherwise the tap just records
		// selectedIndex and currentItem.
		FileUtil.searchFile(currentItem.getFileName(), new File(localPath), searchList);
		if (!searchList.isEmpty()) {
			// A picture opens straight in the image viewer; a video offers remote playback
			// (tv_preview) or the local player (tv_download).
			if (fileType == 1) {
				openPreview();
			} else {
				itemDialog = showOperateDialog(this, currentItem.getFileName(),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								switch (v.getId()) {
								case R.id.tv_preview:
									openPreview();
									break;
								case R.id.tv_download:
									playLocalVideo();
									break;
								}
								// Any view given this listener, including the dialog's btn_ok,
								// closes the dialog.
								itemDialog.dismiss();
								itemDialog = null;
							}
						}, getString(R.string.playback), getString(R.string.playback_local));
			}
		}
	}

	private void initViews() {
		tv_page_title.setText(getString(R.string.remote_playback));
		tv_title_line.setVisibility(View.GONE);
		showRightOperate();
		modifyRightImage(R.drawable.download_search);
		photoLayout = (LinearLayout) findViewById(R.id.ll_photo);
		videoLayout = (LinearLayout) findViewById(R.id.ll_video);
		photoTab = (TextView) findViewById(R.id.tv_photo);
		videoTab = (TextView) findViewById(R.id.tv_video);
		photoTabLine = (TextView) findViewById(R.id.tv_photo_line);
		videoTabLine = (TextView) findViewById(R.id.tv_video_line);
		listView = (AutoListView) findViewById(R.id.lv_playback_list);
		timeText = (TextView) findViewById(R.id.tv_time);

		// Row taps, both tabs, the title's right icon and the time text all route to this
		// activity's listeners.
		listView.setOnItemClickListener(this);
		photoLayout.setOnClickListener(this);
		videoLayout.setOnClickListener(this);

		right_operate.setOnClickListener(this);
		timeText.setOnClickListener(this);

		// The adapter is given downloadList, and each later change is pushed with setData.
		adapter = new DownloadListAdapter(activity, downloadList);
		listView.setAdapter(adapter);
	}

	private List<PopupMenuVO> buildPopupItems() {
		List<PopupMenuVO> lists = new ArrayList<>();
		// The tags 0, 1 and 2 select the handling in initPopupMenu's listener.
		lists.add(new PopupMenuVO(0, getString(R.string.all_day), null, 0, 3));
		lists.add(new PopupMenuVO(1, getString(R.string.half_day), null, 0, 3));
		lists.add(new PopupMenuVO(2, getString(R.string.custom), null, 0, 3));
		return lists;
	}

	private void initPopupMenu() {
		final List<PopupMenuVO> lists = buildPopupItems();
		popupMenu = new PopupMenuOperate(activity, lists,
				140, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						// Tag 0 asks for the whole day (00:00:00 to 23:59:59), tag 1 for 00:00:00
						// to 12:00:00, and tag 2 opens the custom time dialog, whose buttons are
						// handled in onClick.
						int tag = lists.get(position).getTag();
						switch (tag) {
						case 0:
							popupMenu.hideLocation();
							beginTime = "000000";
							endTime = "235959";
							if (fileType == 0)
								sendRecordAttribute(dateCompact, timeZoneOffset);
							else
								sendSnapshotAttribute(dateCompact, timeZoneOffset);
							timeText.setText(dateText + " " + formatTime(beginTime) + " ~ "
									+ dateText + " " + formatTime(endTime));
							break;
						case 1:
							popupMenu.hideLocation();
							beginTime = "000000";
							endTime = "120000";
							if (fileType == 0)
								sendRecordAttribute(dateCompact, timeZoneOffset);
							else
								sendSnapshotAttribute(dateCompact, timeZoneOffset);
							timeText.setText(dateText + " " + formatTime(beginTime) + " ~ "
									+ dateText + " " + formatTime(endTime));
							break;
						case 2:
							popupMenu.hideLocation();
							timeDialog = createTimeDialog(activity, activity);
							break;
						}
					}
				});
	}

	/**
	 * Expects at least six characters; "000000" becomes "00:00:00".
	 */
	private String formatTime(String HHmmss) {
		return HHmmss.substring(0, 2) + ":" + HHmmss.substring(2, 4) + ":"
				+ HHmmss.substring(4, 6);
	}

	@Override
	public void onSelectDay(int year, int month, int day) {
	}

	/**
	 * 初始化数据，开始拉取远程文件列表
	 */
	private void initData() {
		// The receiver is registered first so replies to the requests sent below are caught.
		registerDownloadReceiver();
		initPopupMenu();
		PublicFunction.createPath(screenshotDir);

		DevicesManage.getInstance().regFileDownloadListener(deviceId, this);
		Calendar calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DAY_OF_MONTH);
		dateCompact = DateUtils.format(calendar.getTime(), "yyyyMMdd");
		dateText = DateUtils.format(calendar.getTime(), "yyyy-MM-dd");
		// getRawOffset is in milliseconds and leaves out daylight saving; dividing by 60000 gives
		// minutes.
		timeZoneOffset = Calendar.getInstance().getTimeZone().getRawOffset() / 60000;
		timeText.setText(dateText + " " + formatTime(beginTime) + " ~ " + dateText
				+ " " + formatTime(endTime));
		// The first request goes out with the spinner showing; fileType from the intent picks
		// which tab and list are requested.
		loading = true;
		progressDialog = DialogUtils.showProgressDialog(activity, getString(R.string.loading));
		if (fileType == 0) {
			// 录像
			switchFileType(true);
			sendRecordAttribute(dateCompact, timeZoneOffset);
		} else {
			// 图片
			switchFileType(false);
			sendSnapshotAttribute(dateCompact, timeZoneOffset);
		}
		listView.setOnRefreshListener(new AutoListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							// Refresh and load are ignored within 3 seconds of the last one that
							// ran; lastRefreshTime starts at 0, so the first one runs.
							if (System.currentTimeMillis() - lastRefreshTime >= 3 * 1000) {
								// pageIndex 0 makes requestNextPage's increment ask for page 1;
								// the list is cleared through runOnUiThread because doInBackground
								// runs on a worker thread.
								pageIndex = 0;
								runOnUiThread(() -> { downloadList.clear(); adapter.setData(downloadList); });
								requestNextPage(getString(R.string.getting_update_later));
								lastRefreshTime = System.currentTimeMillis();
							}
						} catch (Exception e) {
						}
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						listView.onRefreshComplete();
					}
				}.execute();
			}
		});

		listView.setOnLoadListener(new AutoListView.OnLoadListener() {
			@Override
			public void onLoad() {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							if (System.currentTimeMillis() - lastRefreshTime >= 3 * 1000) {
								// Asks for the page after pageIndex; pages past the count are
								// refused inside requestNextPage.
								requestNextPage(getString(R.string.getting_update_later));
								lastRefreshTime = System.currentTimeMillis();
							}
						} catch (Exception e) {
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						listView.onLoadComplete();
					}
				}.execute();
			}
		});
	}

	private long lastRefreshTime;

	private void setWheelVisibleItems(WheelView... wheelViews) {
		if (wheelViews != null && wheelViews.length > 0) {
			for (WheelView view : wheelViews)
				view.setVisibleItems(3);
		}
	}

	@SuppressLint({"InflateParams", "NewApi"})
	public AlertDialog createTimeDialog(Context context, View.OnClickListener listener) {
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		try {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// show() runs before setContentView so the AlertDialog is created first and its
			// content is then replaced by the custom layout.
			dialog.show();
			View view = LayoutInflater.from(context).inflate(R.layout.layout_datetime_dialog,
					null, false);

			startHourWheel = (WheelView) view.findViewById(R.id.date_start_hour);
			startMinuteWheel = (WheelView) view.findViewById(R.id.date_start_minute);
			startSecondWheel = (WheelView) view.findViewById(R.id.date_start_second);

			endHourWheel = (WheelView) view.findViewById(R.id.date_hour);
			endMinuteWheel = (WheelView) view.findViewById(R.id.date_minute);
			endSecondWheel = (WheelView) view.findViewById(R.id.date_second);

			setWheelVisibleItems(startHourWheel, startMinuteWheel, startSecondWheel, endHourWheel,
					endMinuteWheel, endSecondWheel);

			Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
			Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
			// Both buttons route to the given listener; the activity passes itself, so onClick
			// reads the wheels on btn_ok.
			btn_ok.setOnClickListener(listener);
			btn_cancel.setOnClickListener(listener);

			// Wheels start at the current clock time and are then moved to the stored beginTime
			// and endTime when those have six characters.
			startHourWheel.setViewAdapter(new NumericWheelAdapter(context, 0, 23));
			Calendar calendar = Calendar.getInstance();
			startHourWheel.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
			startHourWheel.setCyclic(true);

			startMinuteWheel.setViewAdapter(new NumericWheelAdapter(context, 0, 59));
			startMinuteWheel.setCurrentItem(calendar.get(Calendar.MINUTE));
			startMinuteWheel.setCyclic(true);

			startSecondWheel.setViewAdapter(new NumericWheelAdapter(context, 0, 59));
			startSecondWheel.setCurrentItem(calendar.get(Calendar.SECOND));
			startSecondWheel.setCyclic(true);

			endHourWheel.setViewAdapter(new NumericWheelAdapter(context, 0, 23));
			endHourWheel.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
			endHourWheel.setCyclic(true);

			endMinuteWheel.setViewAdapter(new NumericWheelAdapter(context, 0, 59));
			endMinuteWheel.setCurrentItem(calendar.get(Calendar.MINUTE));
			endMinuteWheel.setCyclic(true);

			endSecondWheel.setViewAdapter(new NumericWheelAdapter(context, 0, 59));
			endSecondWheel.setCurrentItem(calendar.get(Calendar.SECOND));
			endSecondWheel.setCyclic(true);

			if (beginTime != null && beginTime.length() >= 6) {
				startHourWheel.setCurrentItem(Integer.parseInt(beginTime.substring(0, 2)));
				startMinuteWheel.setCurrentItem(Integer.parseInt(beginTime.substring(2, 4)));
				startSecondWheel.setCurrentItem(Integer.parseInt(beginTime.substring(4, 6)));
			}
			if (endTime != null && endTime.length() >= 6) {
				endHourWheel.setCurrentItem(Integer.parseInt(endTime.substring(0, 2)));
				endMinuteWheel.setCurrentItem(Integer.parseInt(endTime.substring(2, 4)));
				endSecondWheel.setCurrentItem(Integer.parseInt(endTime.substring(4, 6)));
			}

			dialog.setContentView(view);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		return dialog;
	}

	public void openPreview() {
		// For video the preview is remote playback through DeviceInfoActivity; for a picture it
		// opens the local file, unless the row is marked "0".
		if (fileType == 0) {
			// playBack
			Intent intent = new Intent(activity, DeviceInfoActivity.class);
			intent.putExtra("downloadVO", currentItem);
			intent.putExtra("DID", deviceId);
			intent.putExtra("type", 1);
			intent.putExtra("channel", 0);
			startActivity(intent);
		} else {
			// view photo
			String path = screenshotDir + "picture" + File.separator + deviceId + File.separator
					+ currentItem.getFileName();
			if ("0".equals(currentItem.getDownloadType())) {
				Toast.makeShort(activity, getString(R.string.playback_no_download));
				return;
			}
			showImageDialog(path);
		}
	}

	private void showImageDialog(String path) {
		List<FileInfoVO> datas = new ArrayList<>();
		FileInfoVO file = new FileInfoVO();
		file.setPath(path);
		file.setDid(deviceId);
		file.setImgType("0");
		datas.add(file);
		final MyImageViewDialog dialog = new MyImageViewDialog(activity, 0, datas, deviceId);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				dialog.dismiss();
			}
		});
		// Deleting the image resets the row at selectedIndex to not downloaded and clears its
		// progress.
		dialog.setOnDeleteListener(new MyImageViewDialog.onDeleteListener() {
			@Override
			public void delete(int pos) {
				if (dialog != null) {
					dialog.dismiss();
				}
				currentItem.setDownloadType("0");
				currentItem.setProgress(null);
				downloadList.set(selectedIndex, currentItem);
				adapter.setData(downloadList);
			}
		});
		dialog.show();
	}

	/**
	 * 注册下载广播
	 */
	public void registerDownloadReceiver() {
		// With this broadcast permission only senders holding it can deliver to the receiver, and
		// the null handler runs onReceive on the main thread.
		receiverRegistered = true;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.welteren.gcd10000.START_DOWNLOAD");
		intentFilter.addAction("com.welteren.gcd10000.DOWNLOAD");
		intentFilter.addAction("com.welteren.gcd10000.STOP_DOWNLOAD");
		intentFilter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
		intentFilter.addAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH");
		activity.registerReceiver(receiver, intentFilter,
				activity.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
	}

	/**
	 * 筛选时间
	 */
	private void applyDateTimeRange(int year, int month, int day, int hour, int minute, int second) {
		this.year = year;
		this.month = month;
		this.day = day;

		// padNumber gives two digits, so month 3 and day 7 give the year followed by "0307".
		dateCompact = this.year + padNumber(month) + padNumber(day);
		dateText = this.year + "-" + padNumber(this.month) + "-" + padNumber(this.day);
		// beginTime and endTime are kept; only the date changes before the request is sent and the
		// calendar closed.
		if (fileType == 0)
			sendRecordAttribute(dateCompact, timeZoneOffset);
		else
			sendSnapshotAttribute(dateCompact, timeZoneOffset);
		if (calendarDialog != null) {
			calendarDialog.dismiss();
			calendarDialog = null;
		}
		timeText.setText(dateText + " " + formatTime(beginTime) + " ~ " + dateText + " "
				+ formatTime(endTime));
	}

	/**
	 * 查找某年某月的哪些天有录像
	 */
	@Override
	public void onChangeCurrentMonth(int year, int month) {
		// The month query's reply also ends this spinner.
		loading = true;
		progressDialog = DialogUtils.showProgressDialog(activity, getString(R.string.data_loading));
		queryRecordByMonth(year, month);
	}

	@Override
	public void onSelectTime(int year, int month, int day, int hour, int minute, int second) {
		applyDateTimeRange(year, month, day, hour, minute, second);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_operate:
			popupMenu.showLocation(v);
			return;
		case R.id.tv_time:
			// Asks for the month's marked days before the calendar opens; the reply fills it if it
			// is still open then.
			queryRecordByMonth(year, month);
			calendarDialog = new SelectCalendarDialog(activity);
			calendarDialog.setSoftCalendarEvent(activity);
			calendarDialog.setData(year, month, day);
			calendarDialog.showDialog();
			return;
		case R.id.btn_ok:
			// Wheel indexes become two digits each, so 9, 5 and 0 give "090500".
			beginTime = padNumber(startHourWheel.getCurrentItem())
					+ padNumber(startMinuteWheel.getCurrentItem())
					+ padNumber(startSecondWheel.getCurrentItem());
			endTime = padNumber(endHourWheel.getCurrentItem())
					+ padNumber(endMinuteWheel.getCurrentItem())
					+ padNumber(endSecondWheel.getCurrentItem());
			// Equal begin and end are refused with a toast, and the dialog stays open.
			if (beginTime != null && beginTime.equals(endTime)) {
				Toast.makeShort(activity, getString(R.string.record_start_end));
				return;
			}
			if (fileType == 0)
				sendRecordAttribute(dateCompact, timeZoneOffset);
			else
				sendSnapshotAttribute(dateCompact, timeZoneOffset);
			// After sending, control falls through to btn_cancel, which closes the time dialog.
			timeText.setText(dateText + " " + formatTime(beginTime) + " ~ " + dateText
					+ " " + formatTime(endTime));
		case R.id.btn_cancel:
			timeDialog.dismiss();
			timeDialog = null;
			return;
		case R.id.ll_photo:
			loading = true;
			progressDialog = DialogUtils.showProgressDialog(activity, getString(R.string.loading));
			switchFileType(false);
			// pageIndex is reset so the attribute reply asks for page 1; the list is cleared now,
			// before any reply arrives.
			pageIndex = 1;
			sendSnapshotAttribute(dateCompact, timeZoneOffset);
			downloadList.clear();
			adapter.setData(downloadList);
			return;
		case R.id.ll_video:
			loading = true;
			progressDialog = DialogUtils.showProgressDialog(activity, getString(R.string.loading));
			switchFileType(true);
			pageIndex = 1;
			sendRecordAttribute(dateCompact, timeZoneOffset);
			downloadList.clear();
			adapter.setData(downloadList);
			return;
		}
	}

	// download imp
	@Override
	public void updateFileDownProgress(String mDownloadId, int bytes) {
		Log.e(TAG, "download result1=" + mDownloadId + ",result2=" + bytes);
		// Each call adds one chunk's bytes. The product uses a long so large files do not overflow
		// int: 30,000,000 bytes times 100 exceeds the int range.
		downloadedBytes += bytes;
		int progress = (int) (downloadedBytes * 100L / fileSize);
		// Within 50 bytes of fileSize counts as done: with fileSize 2000, a total of 1950 ends it,
		// posts 1001 and stops the task; otherwise the percentage is posted as 1000, so 1000 of
		// 2000 gives 50.
		if (downloadedBytes + 50 >= fileSize) {
			downloadedBytes = 0;
			Log.e(TAG, "stopDownload result1=" + mDownloadId + ",result2=" + bytes);
			handler.sendEmptyMessage(1001);
			DevicesManage.getInstance().stopDownload(deviceId, taskId);
		} else {
			Message msg = new Message();
			msg.what = 1000;
			msg.arg1 = progress;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Returns the shown dialog; btnTexts[0] labels tv_preview and btnTexts[1] tv_download, missing
	 * ones keep their layout text, and an empty msg shows the alert_info title.
	 */
	@SuppressLint({"InflateParams", "NewApi"})
	public static AlertDialog showOperateDialog(Context context, String msg,
			View.OnClickListener listener, String... btnTexts) {
		AlertDialog loadingDialog = new AlertDialog.Builder(context).create();
		try {
			loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			loadingDialog.show();
			View loadingView = LayoutInflater.from(context).inflate(
					R.layout.layout_file_download_operate, null, false);
			TextView tv_title = (TextView) loadingView.findViewById(R.id.tv_title);
			tv_title.setText(StringUtils.isEmpty(msg) ? context.getString(R.string.alert_info) : msg);// 提示信息
			TextView tv_preview = (TextView) loadingView.findViewById(R.id.tv_preview);
			if (btnTexts != null && btnTexts.length > 0)
				tv_preview.setText(btnTexts[0]);
			TextView tv_download = (TextView) loadingView.findViewById(R.id.tv_download);
			if (btnTexts != null && btnTexts.length > 1)
				tv_download.setText(btnTexts[1]);
			Button btn_ok = (Button) loadingView.findViewById(R.id.btn_ok);
			tv_preview.setOnClickListener(listener);
			tv_download.setOnClickListener(listener);
			btn_ok.setOnClickListener(listener);
			loadingDialog.setContentView(loadingView);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		return loadingDialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The download listener is released together with the receiver, and only when registration
		// happened.
		if (receiverRegistered) {
			receiverRegistered = false;
			unregisterReceiver(receiver);
			DevicesManage.getInstance().unregFileDownloadListener(deviceId, this);
		}
	}
}
