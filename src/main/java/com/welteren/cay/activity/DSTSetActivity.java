/*
 * Lets the user view and change a device's daylight-saving rule. On creation it binds the form,
 * fills the spinners, shows a loading dialog and starts a one-second timer. The timer's first tick
 * requests the current rule. A RET_GET_DST broadcast stops the timer and fills the form; without
 * one the screen closes itself about four seconds later. Submitting turns spinner positions and
 * time text into the strings setDST takes, and the RET_SET_DST reply either closes the screen or
 * shows the error. The loading flag and dialog are shared by the timer thread, the receiver and
 * the click handler, and whichever clears the flag first dismisses the dialog.
 */
package com.welteren.cay.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import lib.common.base.lang.text.StringUtils;

import com.welteren.cay.adapter.SpinnerOptionAdapter;
import com.welteren.cay.util.DialogUtils;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class DSTSetActivity extends BaseActivity implements View.OnClickListener{

	private Context activityContext;
	/**
	 * Checked in onDestroy so the receiver is unregistered only when registerResultReceiver has
	 * run.
	 */
	private boolean receiverRegistered = false;
	/**
	 * True while a read or write request is outstanding; tested before dismissing loadingDialog so
	 * the dialog is dismissed once.
	 */
	private boolean loading = false;
	private ProgressDialog loadingDialog;
	/**
	 * Device id from the DID intent extra, passed to every getDST and setDST call.
	 */
	private String deviceId;
	private Timer timeoutTimer;
	private ImageView enableImage;
	private TextView dstLineView;
	private LinearLayout allEnableLayout;
	private Spinner timeDiffSpinner;  //夏令时时间偏差值，有60和120两种选择
	private Spinner startMonthSpinner;  //开始月份，取值为1-12
	private Spinner startWeekSpinner;  //开始时间中的week of month，其值为first/second/third/fourth/last。
	private Spinner startWeekDaySpinner;  //开始时间中的day of week，其值为sunday/monday/tuesday/wednesday/thursday/friday/saturday。
	private Spinner endMonthSpinner;  //结束月份，取值为1-12
	private Spinner endWeekSpinner;  //结束时间中的week of month，其值为first/second/third/fourth/last。
	private Spinner endWeekDaySpinner;  //结束时间中的day of week，其值为sunday/monday/tuesday/wednesday/thursday/friday/saturday。
	private EditText startTimeEdit;	//开始时间
	private EditText endTimeEdit;	//结束时间
	private Button submitButton;
	/**
	 * Hour and minute shown in and returned from the time picker; updateTimeText writes them into
	 * the field whose id is in targetViewId, which stays 0 until a time field is clicked.
	 */
	int pickedHour = 0;
	int pickedMinute = 0;
	int targetViewId = 0;

	/**
	 * Ticks left before the timeout gives up; its starting value also marks the first tick, the
	 * only one that sends getDST.
	 */
	private int timeoutCountdown = 5;


	/**
	 * Maps a week-of-month spinner position to its protocol word, e.g. 2 gives third and 4 gives
	 * last; ordinalToIndex is the inverse, and a position outside 0-4 yields first.
	 */
	private String indexToOrdinal(int index)
	{
		String value = "first";
		switch(index)
		{
			case 0:
				value = "first";
				break;
			case 1:
				value = "second";
				break;
			case 2:
				value = "third";
				break;
			case 3:
				value = "fourth";
				break;
			case 4:
				value = "last";
				break;
		}
		return value;
	}

	/**
	 * Reads every spinner and both time fields and sends them as strings in one setDST call; the
	 * reply arrives as RET_SET_DST in resultReceiver. The caller sets loading and shows the dialog
	 * before calling.
	 */
	private void submitDst()
	{
		int timeDiff = timeDiffSpinner.getSelectedItemPosition();
		// Position 0 means a 60-minute offset and 1 means 120, matching the order in which
		// setupSpinnerAdapters adds the one-hour and two-hour labels.
		if(timeDiff == 0)
		{
			timeDiff = 60;
		}
		else if(timeDiff == 1)
		{
			timeDiff = 120;
		}

		// Spinner positions are 0-based and months 1-based, so position 2 is sent as month 3.
		int startMonth = startMonthSpinner.getSelectedItemPosition() + 1;
		String startWeek = indexToOrdinal(startWeekSpinner.getSelectedItemPosition());
		String startWeekDay = dayIndexToName(startWeekDaySpinner.getSelectedItemPosition());
		// A field reading 02:30:00 becomes the parts 2, 30 and 0.
		String[] startTimes = parseTime(startTimeEdit.getText().toString());

		int endMonth = endMonthSpinner.getSelectedItemPosition() + 1;
		String endWeek = indexToOrdinal(endWeekSpinner.getSelectedItemPosition());
		String endWeekDay = dayIndexToName(endWeekDaySpinner.getSelectedItemPosition());
		String[] endTimes = parseTime(endTimeEdit.getText().toString());

		DevicesManage.getInstance().setDST(
				deviceId, String.valueOf(startMonth), startWeek, startWeekDay, startTimes[0], startTimes[1], startTimes[2],
				String.valueOf(endMonth), endWeek, endWeekDay, endTimes[0], endTimes[1], endTimes[2], String.valueOf(timeDiff));
	}

	/**
	 * The start and end spinners of each kind share one adapter, so their positions index the same
	 * list. The list order must match indexToOrdinal, dayIndexToName and the month arithmetic in
	 * submitDst.
	 */
	private void setupSpinnerAdapters()
	{
		ArrayList<String> timeDiffList = new ArrayList<>();
		timeDiffList.add(getString(R.string.dst_one_hour));
		timeDiffList.add(getString(R.string.dst_two_hour));
		SpinnerOptionAdapter timeDiffAdapter = new SpinnerOptionAdapter(this, timeDiffList);
		timeDiffSpinner.setAdapter(timeDiffAdapter);

		String[] monthNames = getResources().getStringArray(R.array.months);
		SpinnerOptionAdapter monthAdapter = new SpinnerOptionAdapter(this, new ArrayList<>(Arrays.asList(monthNames)));
		startMonthSpinner.setAdapter(monthAdapter);
		endMonthSpinner.setAdapter(monthAdapter);

		String[] monthWeeks = getResources().getStringArray(R.array.matter_of_weeks);
		SpinnerOptionAdapter weekAdapter = new SpinnerOptionAdapter(this, new ArrayList<>(Arrays.asList(monthWeeks)));
		startWeekSpinner.setAdapter(weekAdapter);
		endWeekSpinner.setAdapter(weekAdapter);

		String[] weekDays = getResources().getStringArray(R.array.weeks);
		SpinnerOptionAdapter weekDayAdapter = new SpinnerOptionAdapter(this, new ArrayList<>(Arrays.asList(weekDays)));
		startWeekDaySpinner.setAdapter(weekDayAdapter);
		endWeekDaySpinner.setAdapter(weekDayAdapter);
	}

	/*启动超时*/
	private void startTimeoutTimer()
	{
		timeoutTimer = new Timer("time_out_load_operate");
		timeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The post-decrement compares the old value, so only the first tick sends getDST
				// and leaves 4. That tick runs at once because the delay is 0. The count reaches 0
				// on the fifth tick, about four seconds later, unless the RET_GET_DST handler
				// cancels the timer first.
				if(timeoutCountdown-- == 5)
				{
					DevicesManage.getInstance().getDST(deviceId);
				}
				if(timeoutCountdown == 0)
				{
					timeoutTimer.cancel();
					if(loading)
					{
						loading = false;
						loadingDialog.dismiss();
					}
					// The timer runs on its own thread, so the toast is posted to the main looper.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeShort(activityContext, getString(R.string.device_timeout));
						}
					});
					DSTSetActivity.this.finish();
				}
			}
		}, 0, 1000);
	}

	/**
	 * Either DST reply ends the loading state. A successful read fills the form, and a successful
	 * write shows a toast and closes. A read or write whose result is not ok falls through to
	 * showError with that result. Any other action, including the registered RET_DEVICECAP, is
	 * ignored.
	 */
	BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(loading && ("com.welteren.gcd10000.RET_GET_DST".equals(intent.getAction())
					|| "com.welteren.gcd10000.RET_SET_DST".equals(intent.getAction())))
			{
				loading = false;
				loadingDialog.dismiss();
			}
			String ret = null;
			String action = intent.getAction();
			if("com.welteren.gcd10000.RET_GET_DST".equals(action))
			{
				if(timeoutTimer != null)
				{
					// Cancelling here keeps the timeout from closing the screen once any read
					// reply has arrived, whether ok or not.
					timeoutTimer.cancel();
				}
				ret = intent.getStringExtra("result");
				if("ok".equals(ret))
				{
					String timeDiff = intent.getStringExtra("adjust_minutes");
					int timeDiffIndex = 0;
					// Any offset other than 60, including a missing one, selects the two-hour
					// entry.
					if(!"60".equals(timeDiff))
					{
						timeDiffIndex = 1;
					}
					timeDiffSpinner.setSelection(timeDiffIndex);

					String startMonth = intent.getStringExtra("begin_month");
					// Months come back 1-based, so begin_month 3 selects position 2; a value that
					// is not a number throws NumberFormatException.
					startMonthSpinner.setSelection(Integer.parseInt(startMonth) - 1);

					String startMatterOfWeek = intent.getStringExtra("begin_week");
					int matterOfWeek = ordinalToIndex(startMatterOfWeek);
					startWeekSpinner.setSelection(matterOfWeek);

					String startWeekDay = intent.getStringExtra("begin_week_day");
					int weekDayIndex = dayNameToIndex(startWeekDay);
					startWeekDaySpinner.setSelection(weekDayIndex);

					String startHour = intent.getStringExtra("begin_hour");
					String startMinute = intent.getStringExtra("begin_minute");
					startTimeEdit.setText(formatTime(startHour, startMinute));

					String endMonth = intent.getStringExtra("end_month");
					endMonthSpinner.setSelection(Integer.parseInt(endMonth) - 1);

					String endMatterOfWeek = intent.getStringExtra("end_week");
					int endMatterOfWeekIndex = ordinalToIndex(endMatterOfWeek);
					endWeekSpinner.setSelection(endMatterOfWeekIndex);

					String endWeekDay = intent.getStringExtra("end_week_day");
					int endWeekDayIndex = dayNameToIndex(endWeekDay);
					endWeekDaySpinner.setSelection(endWeekDayIndex);

					String endHour = intent.getStringExtra("end_hour");
					String endMinute = intent.getStringExtra("end_minute");
					endTimeEdit.setText(formatTime(endHour, endMinute));

					return;
				}
			}
			else if("com.welteren.gcd10000.RET_SET_DST".equals(action))
			{
				ret = intent.getStringExtra("result");
				if("ok".equals(ret))
				{
					Toast.makeShort(activityContext, getString(R.string.dst_set_success));
					finish();
					return;
				}
			}
			else
			{
				return;
			}
			DialogUtils.showError(activityContext, ret);
		}
	};

	/**
	 * Registers the receiver before starting the timer because the timer's first tick sends getDST
	 * at once, and the reply needs the receiver in place. Needs bindLayoutViews to have run, since
	 * the spinners get their adapters here.
	 */
	protected void initData() {
		registerResultReceiver();
		setupSpinnerAdapters();
		loading = true;
		loadingDialog = DialogUtils.showLoadingDialog(activityContext, getString(R.string.loading));
		startTimeoutTimer();
	}

	public void registerResultReceiver() {
		receiverRegistered = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
		filter.addAction("com.welteren.gcd10000.RET_GET_DST");
		filter.addAction("com.welteren.gcd10000.RET_SET_DST");
		// With this permission argument, only senders holding this package's not-exported
		// permission can deliver these broadcasts.
		activityContext.registerReceiver(resultReceiver, filter,
				activityContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
	}

	/**
	 * Starts with the rule marked enabled; the toggle in onClick hides or shows the rule rows.
	 */
	protected void bindLayoutViews() {
		hideRightOperate();
		tv_page_title.setText(this.getString(R.string.set_dst));
		enableImage = (ImageView) findViewById(R.id.iv_dst_enable);
		dstLineView = (TextView)findViewById(R.id.tv_dst_line);
		allEnableLayout = (LinearLayout)findViewById(R.id.ll_all_enable);
		timeDiffSpinner = (Spinner)findViewById(R.id.sp_time_diff);
		submitButton = (Button)findViewById(R.id.btn_dst_submit);

		startMonthSpinner = (Spinner)findViewById(R.id.sp_start_month);
		startWeekSpinner = (Spinner)findViewById(R.id.sp_start_week);
		startWeekDaySpinner = (Spinner)findViewById(R.id.sp_start_week_day);
		startTimeEdit = (EditText)findViewById(R.id.et_start_time);

		endMonthSpinner = (Spinner)findViewById(R.id.sp_end_month);
		endWeekSpinner = (Spinner)findViewById(R.id.sp_end_week);
		endWeekDaySpinner = (Spinner)findViewById(R.id.sp_end_week_day);
		endTimeEdit = (EditText)findViewById(R.id.et_end_time);


		startTimeEdit.setOnClickListener(this);
		endTimeEdit.setOnClickListener(this);
		enableImage.setOnClickListener(this);
		submitButton.setOnClickListener(this);

		enableImage.setSelected(true);
	}

	private void updateTimeText()
	{
		// Zero-pads hour and minute and always writes 00 seconds, e.g. 9 and 5 give 09:05:00.
		if(targetViewId == 0)
		{
			return;
		}
		EditText targetView = (EditText)findViewById(targetViewId);
		targetView.setText(((pickedHour < 10)?("0"+pickedHour):pickedHour) + ":"
		                   + ((pickedMinute<10)?("0"+pickedMinute):pickedMinute) + ":00");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.btn_dst_submit)
		{
			// The flag and dialog are set before the request so the RET_SET_DST reply can dismiss
			// them.
			loading = true;
			loadingDialog = DialogUtils.showLoadingDialog(activityContext, getString(R.string.loading));
			submitDst();
		}
		else if(id == R.id.iv_dst_enable)
		{
			// Flips the selected state, hiding the rule line and layout when it turns off and
			// showing them when it turns on.
			boolean enabled = enableImage.isSelected();
			if(enabled)
			{
				enableImage.setSelected(!enabled);
				dstLineView.setVisibility(View.GONE);
				allEnableLayout.setVisibility(View.GONE);
			}
			else
			{
				dstLineView.setVisibility(View.VISIBLE);
				allEnableLayout.setVisibility(View.VISIBLE);
				enableImage.setSelected(!enabled);
			}
		}
		else if(id == R.id.et_start_time)
		{
			// Records which field the picked time belongs to, then seeds the picker from the
			// field's current text. The field must already start with two colon-separated numbers,
			// or parseInt throws.
			targetViewId = id;
			String currTime = startTimeEdit.getText().toString();
			pickedHour = Integer.parseInt(currTime.split(":")[0]);
			pickedMinute = Integer.parseInt(currTime.split(":")[1]);
			TimePickerDialog startTimePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
			{
				@Override
				public void onTimeSet(TimePicker timePicker, int hour, int minute)
				{
					pickedHour = hour;
					pickedMinute = minute;
					updateTimeText();
				}
			}, pickedHour, pickedMinute, true);
			startTimePickerDialog.show();
		}
		else if(id == R.id.et_end_time)
		{
			targetViewId = id;
			String currTime = endTimeEdit.getText().toString();
			pickedHour = Integer.parseInt(currTime.split(":")[0]);
			pickedMinute = Integer.parseInt(currTime.split(":")[1]);
			TimePickerDialog endTimePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
			{
				@Override
				public void onTimeSet(TimePicker timePicker, int hour, int minute)
				{
					pickedHour = hour;
					pickedMinute = minute;
					updateTimeText();
				}
			}, pickedHour, pickedMinute, true);
			endTimePickerDialog.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_set_dst);
		activityContext = this;
		Intent intent = getIntent();
		if(intent != null)
		{
			// Read before initData because the first timer tick sends getDST with this id.
			deviceId = intent.getStringExtra("DID");
		}
		initTitleView();
		bindLayoutViews();
		initData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiverRegistered)
			unregisterReceiver(resultReceiver);
		// Cancelling here keeps a pending timeout from running after the screen is destroyed.
		if (timeoutTimer != null)
			timeoutTimer.cancel();
	}

	/*格式化时间*/
	private String formatTime(String hour, String minute)
	{
		// Missing parts become 00 and single digits get a leading zero, so 7 and 5 give 07:05:00,
		// the same form updateTimeText writes.
		if(StringUtils.isEmpty(hour))
		{
			hour = "00";
		}
		if(StringUtils.isEmpty(minute))
		{
			minute = "00";
		}

		if(hour.length() <= 1)
		{
			hour = "0"+hour;
		}

		if(minute.length() <= 1)
		{
			minute = "0"+minute;
		}

		return hour + ":" + minute + ":00";
	}

	private String[] parseTime(String time)
	{
		// An empty string yields 0, 0, 0; otherwise each part is parsed and reprinted, which drops
		// leading zeros, and a non-numeric part throws NumberFormatException.
		String[] parts = new String[]{"0", "0", "0"};
		if(StringUtils.isEmpty(time))
		{
			return parts;
		}
		String[] dateParts = time.split(":");
		int index = 0;
		for(String part : dateParts)
		{
			parts[index++] = String.valueOf(Integer.parseInt(part));
		}
		return parts;
	}

	@SuppressLint("DefaultLocale")
	private int dayNameToIndex(String dayName)
	{
		// Matching ignores case; an empty or unknown name gives 0, the Sunday position that
		// dayIndexToName also starts from.
		if(StringUtils.isEmpty(dayName))
		{
			return 0;
		}

		int day = 0;
		if("sunday".equals(dayName.toLowerCase()))
		{
			day = 0;
		}
		else if("monday".equals(dayName.toLowerCase()))
		{
			day = 1;
		}
		else if("tuesday".equals(dayName.toLowerCase()))
		{
			day = 2;
		}
		else if("wednesday".equals(dayName.toLowerCase()))
		{
			day = 3;
		}
		else if("thursday".equals(dayName.toLowerCase()))
		{
			day = 4;
		}
		else if("friday".equals(dayName.toLowerCase()))
		{
			day = 5;
		}
		else if("saturday".equals(dayName.toLowerCase()))
		{
			day = 6;
		}

		return day;
	}

	@SuppressLint("DefaultLocale")
	private String dayIndexToName(int index)
	{
		// Inverse of dayNameToIndex; a position outside 0-6 stays sunday.
		String dayName = "sunday";
		switch(index)
		{
			case 0:
				dayName = "sunday";
				break;
			case 1:
				dayName = "monday";
				break;
			case 2:
				dayName = "tuesday";
				break;
			case 3:
				dayName = "wednesday";
				break;
			case 4:
				dayName = "thursday";
				break;
			case 5:
				dayName = "friday";
				break;
			case 6:
				dayName = "saturday";
				break;
		}
		return dayName;
	}

	private int ordinalToIndex(String ordinal)
	{
		// Unlike dayNameToIndex, matching is case-sensitive; an unknown or null word gives 0, the
		// first position.
		int index = 0;
		if("first".equals(ordinal))
		{
			index = 0;
		}
		else if("second".equals(ordinal))
		{
			index = 1;
		}
		else if("third".equals(ordinal))
		{
			index = 2;
		}
		else if("fourth".equals(ordinal))
		{
			index = 3;
		}
		else if("last".equals(ordinal))
		{
			index = 4;
		}
		return index;
	}
}
