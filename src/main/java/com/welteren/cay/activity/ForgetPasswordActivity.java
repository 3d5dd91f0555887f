/*
 * Runs the forgotten-password screen, which opens on email recovery and can switch to a phone-code
 * form. onClick checks the inputs and starts one of three AsyncTasks. Each task waits a second,
 * posts JSON to a server and reports on the UI thread with a toast, a new activity or finish().
 * The countdown field is shared: SendPhoneCodeTask sets it to 180 on success, and a one-second
 * Timer ticks it down through timerHandler to show the seconds left on the resend button. A
 * broadcast receiver, registered when the countdown starts and unregistered in onDestroy, updates
 * the country name and dialing code.
 */
package com.welteren.cay.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import lib.net.client.config.AppConfig;
import lib.net.client.http.HttpUtil;
import lib.text.core.utils.strings.StringUtils;

import com.welteren.cay.util.DialogUtils;
import com.welteren.cay.util.LoginResultParser;
import com.welteren.core.utils.Toast;
import com.welteren.core.utils.ValidateUtil;
import com.velleno.vstream.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Set in onCreate before initViews runs, and used as the context by the tasks, toasts and
	 * receiver.
	 */
	private Context activityContext;
	private static final String TAG = ForgetPasswordActivity.class
			.getSimpleName();

	private ProgressDialog progressDialog;

	private LinearLayout phoneTab;
	private LinearLayout emailTab;

	private LinearLayout cutOperateLayout;
	private LinearLayout cutOperateLineLayout;

	private TextView phoneTabText;
	private TextView emailTabText;

	private View phoneLine;
	private View emailLine;

	private LinearLayout phoneFindLayout;
	private LinearLayout emailFindLayout;

	private EditText phoneInput;
	private EditText emailInput;
	private EditText verifyCodeInput;
	private Button resendCodeButton;
	private Button phoneNextButton;
	private Button emailNextButton;
	private TextView countryName;
	private TextView countryCode;

	/**
	 * Lets onDestroy unregister the receiver only after registerCountryReceiver has run.
	 */
	boolean receiverRegistered = false;

	/**
	 * Cleared in onDestroy. The verify and email tasks check it before touching progressDialog, so
	 * a late result after the screen is gone is dropped. It is set back to true before each of
	 * those tasks starts.
	 */
	private boolean isActive = true;
	private Timer verifyTimer;
	private Handler timerHandler;
	/**
	 * Seconds left before another phone code may be requested; 0 means a resend is allowed.
	 */
	private int countdown = 0;

	/**
	 * Each tab is shown as unselected with grey text and a white underline, or as selected with
	 * the title color on both.
	 */
	void deselectPhoneTab() {
		phoneTabText.setTextColor(getResources().getColor(R.color.radar_hui));
		phoneLine.setBackgroundColor(getResources().getColor(R.color.white));
	}

	void selectPhoneTab() {
		phoneTabText.setTextColor(getResources()
				.getColor(R.color.title_color));
		phoneLine.setBackgroundColor(getResources().getColor(
				R.color.title_color));
	}

	void deselectEmailTab() {
		emailTabText.setTextColor(getResources().getColor(R.color.radar_hui));
		emailLine.setBackgroundColor(getResources().getColor(R.color.white));
	}

	void selectEmailTab() {
		emailTabText.setTextColor(getResources()
				.getColor(R.color.title_color));
		emailLine.setBackgroundColor(getResources().getColor(
				R.color.title_color));
	}

	/**
	 * Needs initTitleView to have run first, because it uses tv_page_title. The email form is
	 * shown at start, and the phone form and the tab strip and its divider are hidden. The country
	 * defaults to dialing code 86.
	 */
	protected void initViews() {
		showLeftOpreate();
		tv_page_title.setText(getString(R.string.forget_pwd));
		hideRightOperate();

		cutOperateLayout = (LinearLayout) findViewById(R.id.ll_cut_operate);
		// 添加分割线效果
		cutOperateLineLayout = (LinearLayout) findViewById(R.id.ll_cut_operate_line);

		phoneTab = (LinearLayout) findViewById(R.id.ll_phone);
		emailTab = (LinearLayout) findViewById(R.id.ll_email);

		phoneTabText = (TextView) findViewById(R.id.tv_phone);
		emailTabText = (TextView) findViewById(R.id.tv_email);
		phoneLine = findViewById(R.id.v_phone_line);
		emailLine = findViewById(R.id.v_email_line);

		phoneFindLayout = (LinearLayout) findViewById(R.id.ll_phone_find);
		emailFindLayout = (LinearLayout) findViewById(R.id.ll_email_find);

		phoneTab.setOnClickListener(this);
		emailTab.setOnClickListener(this);

		phoneInput = (EditText) findViewById(R.id.et_phone_find);
		emailInput = (EditText) findViewById(R.id.et_email_find);
		verifyCodeInput = (EditText) findViewById(R.id.et_verify_code);
		resendCodeButton = (Button) findViewById(R.id.btn_resend_code);
		phoneNextButton = (Button) findViewById(R.id.btn_phone_next);
		emailNextButton = (Button) findViewById(R.id.btn_email_next);
		countryName = (TextView) findViewById(R.id.name);
		countryCode = (TextView) findViewById(R.id.count);
		// The code text always starts with "+". requestPhoneCode and submitPhone strip that first
		// character, so "+86" becomes "86".
		countryCode.setText("+86");
		String country = SearchListActivity.getCountryName(activityContext, 86);
		countryName.setText(country);

		resendCodeButton.setOnClickListener(this);
		phoneNextButton.setOnClickListener(this);
		emailNextButton.setOnClickListener(this);

		phoneFindLayout.setVisibility(View.GONE);
		cutOperateLayout.setVisibility(View.GONE);
		cutOperateLineLayout.setVisibility(View.GONE);
		emailFindLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.ll_phone: // 切换tab到手机方式找回密码
			selectPhoneTab();
			deselectEmailTab();
			phoneFindLayout.setVisibility(View.VISIBLE);
			emailFindLayout.setVisibility(View.GONE);
			break;
		case R.id.ll_email:
			deselectPhoneTab();
			selectEmailTab();
			phoneFindLayout.setVisibility(View.GONE);
			emailFindLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.country: // 选择国家代码
		{
			Intent intent = new Intent(activityContext,
					SearchListActivity.class);
			startActivity(intent);
			break;
		}
		// Clicks are ignored while a countdown is running; for example, with countdown at 120
		// nothing is sent.
		case R.id.btn_resend_code: // 重新发送手机验证码
		{
			// 若正在倒计时中则不允许发送
			if (countdown > 0)
				return;
			requestPhoneCode();
			break;
		}
		case R.id.btn_phone_next:
			submitPhone();
			break;
		case R.id.btn_email_next:
			submitEmail();
			break;
		}

	}

	/**
	 * The "info" array holds the country name at index 0 and the code digits at index 1. The "+"
	 * is added back so the later substring(1) still works.
	 */
	BroadcastReceiver countryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"com.welteren.gcd10000.ACTION_COUNTRY_CHOOSE")) {
				String[] info = intent.getStringArrayExtra("info");
				countryName.setText(info[0]);
				countryCode.setText("+" + info[1]);
			}
		}

	};

	public void registerCountryReceiver() {
		receiverRegistered = true;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.welteren.gcd10000.ACTION_COUNTRY_CHOOSE");
		// The receiver is registered with a permission built from the package name, so only
		// senders that hold it can deliver the broadcast.
		activityContext.registerReceiver(countryReceiver, intentFilter,
				activityContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_forget_password);
		activityContext = ForgetPasswordActivity.this;

		initTitleView();
		initViews();
		// Starting the countdown also registers the country receiver.
		startVerifyCountdown();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isActive = false;
		// Cancelling the timer stops further ticks from posting to timerHandler.
		if (receiverRegistered)
			activityContext.unregisterReceiver(countryReceiver);
		if (verifyTimer != null) {
			verifyTimer.cancel();
		}
	}

	/**
	 * Must run after initViews, because the handler writes to resendCodeButton.
	 */
	@SuppressLint("HandlerLeak")
	protected void startVerifyCountdown() {
		registerCountryReceiver();
		timerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Shows the old value, then decrements it. For example, at 2 the button shows "2
				// s"; the next tick shows "1 s"; the tick after sees 0, resets countdown from -1
				// to 0 and restores the get-code label. Ticks while idle keep rewriting that
				// label.
				int left = countdown--;
				if (left <= 0) {
					countdown = 0;
					resendCodeButton.setText(getString(R.string.get_verify_code));
				} else {
					resendCodeButton.setText(left + " s");
				}
			}
		};
		verifyTimer = new Timer("timer_verify_code");
		// The TimerTask runs on the timer's own thread. Sending a Message moves the button update
		// onto the thread that created timerHandler. The first tick comes at once, then one every
		// 1000 ms.
		verifyTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message msg=new Message();
				timerHandler.sendMessage(msg);
			}
		}, 0, 1000);
	}

	// 手机端提交发送手机验证码
	class SendPhoneCodeTask extends AsyncTask<Object, Void, Object> {
		String phone;

		public SendPhoneCodeTask(String countryCode, String phone) {
			this.phone = phone;
		}

		/**
		 * Waits one second, then posts the phone number with type 2 to the code endpoint, with
		 * AppConfig.appId appended to the path. A null result means a server error.
		 */
		protected Object doInBackground(Object... arg0) {
			DialogUtils.sleep(1000L);

			StringBuffer request = new StringBuffer();
			request.append("http://api.example:8080/p6s/api/mgr/terminal/code")
					.append("/")
					.append(AppConfig.appId);
			JSONObject postData = new JSONObject();
			try {
				postData.accumulate("phone", phone);
				postData.accumulate("type", 2);
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}

			return HttpUtil.post(request.toString(),
					postData.toString());
		}

		protected void onPostExecute(Object result) {
			if (result == null) {
				Toast.makeShort(
						activityContext,
						activityContext.getString(R.string.server_data_exception));
			} else {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = result;
				String resultCode = LoginResultParser.parseResult(
						activityContext, msg);

				// Code "1" starts the 180-second lockout. Codes 2, 3, 4, 5 and 7 each show their
				// own message. Any other code returns with no message.
				if ("1".equals(resultCode)) {
					countdown = 180;
				} else {
					int descRid;
					if ("2".equals(resultCode)) {
						descRid = R.string.phone_format_error;
					} else if ("3".equals(resultCode)) {
						descRid = R.string.phone_exist;
					} else if ("4".equals(resultCode)) {
						descRid = R.string.phone_minute_sended;
					} else if ("5".equals(resultCode)) {
						descRid = R.string.get_phone_code_too_times;
					} else if ("7".equals(resultCode)) {
						descRid = R.string.get_vfcode_timeout;
					} else {
						// 异常情况
						return;
					}

					Toast.makeShort(activityContext, getString(descRid));
				}
			}
		}
	}

	// 手机端申请验证码
	private void requestPhoneCode() {
		String phone = phoneInput.getText().toString();
		// An empty field asks for a number. A length outside 6 to 15 is rejected, so 5 or 16
		// digits both fail.
		if (phone == null || "".equals(phone)) {
			// 请输入您的手机号码
			Toast.makeShort(activityContext, R.string.input_phone);
		} else {
			if (phone.length() < 6 || phone.length() > 15) {
				// 您的手机号过长
				Toast.makeShort(activityContext, R.string.phone_too_long);
			} else {
				String countryCode = this.countryCode.getText().toString();
				new SendPhoneCodeTask(countryCode.substring(1, countryCode
						.length()), phone).execute();
			}
		}
	}

	// 检查电话、验证码，并提交到服务器检查
	private void submitPhone() {
		// Checks run in this order: empty, length 6 to 15, format, then verification code. Only
		// the first failure is shown.
		String countryCode = this.countryCode.getText().toString();
		String phone = phoneInput.getText().toString();
		String verifyCode = verifyCodeInput.getText().toString();

		if (phone == null || "".equals(phone)) {
			// 请输入您的手机号码
			Toast.makeShort(activityContext, R.string.input_phone);
		} else {
			if (phone.length() < 6 || phone.length() > 15) {
				// 您的手机号过长
				Toast.makeShort(activityContext, R.string.phone_too_long);
			} else {
				// 手机格式不正确，请重新输入！
				String regex = "((\\d{11})|^((\\d{7,8})|(\\d{4}|\\d{3})-(\\d{7,8})|(\\d{4}|\\d{3})-(\\d{7,8})-(\\d{4}|\\d{3}|\\d{2}|\\d{1})|(\\d{7,8})-(\\d{4}|\\d{3}|\\d{2}|\\d{1}))$)";
				// The pattern accepts 11 digits, or a string of 7–8 digits with an optional 3–4
				// digit area code and dash and an optional dash and 1–4 digit extension. For
				// example, "010-12345678-12" passes and "12345-6" fails.
				if (!ValidateUtil.check(regex, phone)) {
					Toast.makeShort(activityContext,
							R.string.phone_format_error);
				} else if (StringUtils.isEmpty(verifyCode)) {
					Toast.makeShort(activityContext, R.string.verify_code_null);
				} else {
					countryCode = countryCode.substring(1, countryCode.length());
					// The progress dialog opened here is dismissed in
					// VerifyPhoneCodeTask.onPostExecute.
					isActive = true;
					progressDialog = DialogUtils
							.showProgressDialog(activityContext,
									getString(R.string.data_loading));
					new VerifyPhoneCodeTask(countryCode, phone, verifyCode)
							.execute();
				}
			}
		}
	}

	// 检查邮箱，发送链接到服务器，由其发送邮件通知更改密码的链接
	private void submitEmail() {
		String email = emailInput.getText().toString();
		if (email == null || "".equals(email)) {
			// 请输入您的邮箱
			Toast.makeShort(activityContext, R.string.input_email);
		} else {
			String regex = "^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$";
			if (!ValidateUtil.check(regex, email)) {
				// 邮箱格式不正确，请重新输入！
				Toast.makeShort(activityContext, R.string.email_format_error);
				return;
			}

			isActive = true;
			// The dialog is dismissed by SendEmailResetTask.onPostExecute.
			progressDialog = DialogUtils.showProgressDialog(activityContext,
					getString(R.string.data_loading));
			new SendEmailResetTask(email).execute();
		}
	}

	// 手机端提交验证码至服务器验证
	class VerifyPhoneCodeTask extends AsyncTask<Object, Void, Object> {
		private String countryCode;
		private String phone;
		private String code;

		public VerifyPhoneCodeTask(String countryCode, String phone, String code) {
			this.countryCode = countryCode;
			this.phone = phone;
			this.code = code;
		}

		/**
		 * Sends only the phone number and code. The country code is kept just to pass on to
		 * PhoneVerifyActivity.
		 */
		protected Object doInBackground(Object... arg0) {
			DialogUtils.sleep(1000L);

			StringBuffer request = new StringBuffer();
			request.append("http://api.example:8080/p6s/api/mgr/terminal/fcode")
					.append("/")
					.append(AppConfig.appId);
			JSONObject postData = new JSONObject();
			try {
				postData.accumulate("phone", phone);
				postData.accumulate("code", code);
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}

			return HttpUtil.post(request.toString(),
					postData.toString());
		}

		protected void onPostExecute(Object result) {
			// A result that arrives after onDestroy is dropped, so it never touches the dialog or
			// starts an activity.
			if (!isActive)
				return;
			progressDialog.dismiss();
			if (result == null) {
				Toast.makeShort(
						activityContext,
						activityContext.getString(R.string.server_data_exception));
			} else {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = result;
				String resultCode = LoginResultParser.parseResult(
						activityContext, msg);
				if ("2".equals(resultCode)) {
					// 手机号码格式错误
					Toast.makeShort(activityContext,
							getString(R.string.phone_format_error));
				} else if ("3".equals(resultCode)) {
					Toast.makeShort(activityContext,
							getString(R.string.phone_exist));
				} else if ("4".equals(resultCode)) {
					Toast.makeShort(activityContext,
							getString(R.string.vfcode_timeout));
				} else if ("5".equals(resultCode)) {
					Toast.makeShort(activityContext,
							getString(R.string.vfcode_error));
				} else {
					// Any other code that is exactly 36 characters long is passed on as "auth",
					// along with the phone number and country code. Other codes only close the
					// dialog.
					if (resultCode != null && resultCode.length() == 36) {
						Intent intent = new Intent(activityContext,
								PhoneVerifyActivity.class);
						intent.putExtra("auth", resultCode);
						intent.putExtra("phone", phone);
						intent.putExtra("countryCode", countryCode);
						startActivity(intent);
					}
				}
			}
		}
	}

	// 邮箱端提交重置密码申请至服务器 ，再由服务器发送邮件
	class SendEmailResetTask extends AsyncTask<Object, Void, Object> {
		private String email;

		public SendEmailResetTask(String email) {
			this.email = email;
		}

		/**
		 * Posts {"mail": email} over HttpUtil.postSecure to the reset endpoint. No appId is added.
		 */
		protected Object doInBackground(Object... arg0) {
			DialogUtils.sleep(1000L);

			StringBuffer request = new StringBuffer();
			request.append("https://reset.example/tool/webapi/public/psw_reset");
			JSONObject postData = new JSONObject();
			try {
				postData.accumulate("mail", email);
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}

			return HttpUtil.postSecure(request.toString(),
					postData.toString());
		}

		protected void onPostExecute(Object result) {
			if (!isActive)
				return;
			progressDialog.dismiss();
			if (result == null) {
				Toast.makeShort(
						activityContext,
						activityContext.getString(R.string.server_data_exception));
			} else {
				// A missing "exit_code" or a malformed body becomes "-1" and shows the failure
				// toast. Only "0" counts as success and closes the screen.
				String exitCode = null;
				try {
					exitCode = new JSONObject(result.toString())
							.getString("exit_code");
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(), e);
					exitCode = "-1";
				}

				if ("0".equals(exitCode)) {
					Toast.makeShort(activityContext,
							getString(R.string.email_sended)); // 邮箱已发送
					finish();
				} else {
					Toast.makeShort(activityContext,
							getString(R.string.email_sended_failed)); // 邮箱发送失败
				}
			}
		}
	}

}
