/*
 * Runs the login screen. It fills the account and password fields from the default shared
 * preferences and checks that the account looks like a phone number or an e-mail address. It then
 * posts the credentials as JSON through HttpOperate, and a success reply that came with a cookie
 * stores the session keys and opens MainActivity. Two handlers are involved: mhandler receives the
 * login reply, and mHandler hides the remember-password popup after its animation. The static
 * mSelf lets other activities see whether a login screen is alive, and a "devid" extra starts a
 * login at once and is passed on to MainActivity.
 */
package com.velleno.vstream.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.core.utils.ValidateUtil;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.data.SessionManager;
import com.velleno.vstream.utils.Utils;

import org.json.JSONObject;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "LoginActivity";

	/**
	 * Set in onCreate and cleared in onDestroy and on a successful login, so it is non-null only
	 * while this screen is showing and has not yet logged in; LuPushActivity reads it before
	 * opening another login screen.
	 */
	public static LoginActivity mSelf = null;

	private final static int RESULT_LOGIN = -1;
	private static final int REQUEST_API = 11101;
	public static final int ANIMATION_END = 2;
	public static final int ACCOUNT_NO_EXIST = 3;

	private Button btn_login;
	private EditText et_login, et_password;
	private ImageView iv_remember_pwd, iv_eye_pwd, iv_my_logo, iv_qq_line, iv_wechat_line, iv_line;
	private TextView tv_new, tv_forget_pwd;
	private LinearLayout ll_qq, ll_wechat;
	private Activity mContext;
	private SharedPreferences session;
	private ProgressDialog pd;
	/**
	 * Set true by webLogin before the request goes out; while it is false, the reply handler
	 * ignores messages and does not touch pd.
	 */
	private boolean progressShow = false;
	private LinearLayout ll_function_operate, ll_demo_center, ll_local_device;
	private RelativeLayout dialog_remember;


	/**
	 * Hold the values read from the fields by login(); the success handler writes these same
	 * values back to preferences.
	 */
	private String password, accountLogin;
	private Handler mhandler;
	private int mMethod = 0;
	/**
	 * Tracks whether the password is currently shown in plain text, and is flipped by pwdShow on
	 * each tap of the eye icon.
	 */
	private boolean mIsShow = false;
	/**
	 * Device id from the "devid" extra. When it is present, onCreate logs in straight away with
	 * the prefilled credentials, and the success handler passes it to MainActivity and then clears
	 * it.
	 */
	private String mPushDevid = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mSelf = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mContext = this;
		session = PreferenceManager.getDefaultSharedPreferences(this);
		initTitleView();
		tv_page_title.setText(getString(R.string.login));
		hideLeftOperate();
		tv_title_line.setVisibility(View.GONE);
		// initView must run before initData, which writes into the views, and initHandler must run
		// before the login() call below, because webLogin hands mhandler to the request.
		initView();
		initHandler();
		initData();

		if (getIntent() != null) {
			mPushDevid = getIntent().getStringExtra("devid");
		}
		// The automatic login uses whatever initData filled in; with no stored account, login()
		// only shows the empty-account toast and returns.
		if (mPushDevid != null) {
			login();
		}
	}

	@Override
	protected void onDestroy() {
		mSelf = null;
		super.onDestroy();
	}

	/**
	 * Also called from onResume, so the fields are refreshed from preferences each time the screen
	 * returns. "rememberPwd" defaults to true, so on a first run the password field gets the
	 * stored "password" or an empty string.
	 */
	private void initData() {
		accountLogin = session.getString("accountLogin", "");
		et_login.setText(accountLogin);
		if (session.getBoolean("rememberPwd", true)) {
			password = session.getString("password", "");
			et_password.setText(password);
		} else {
			iv_remember_pwd.setImageDrawable(getResources().getDrawable(R.drawable.pwd_unremember));
		}
		// The value is used as a drawable resource id; zero or negative values leave the default
		// logo in place.
		int myLogo = SessionManager.getInstance().getIntValue(mContext, "my_logo");
		if (myLogo > 0) {
			iv_my_logo.setBackground(getResources().getDrawable(myLogo));
		}
	}

	/**
	 * 处理登录接口的返回结果
	 */
	private void initHandler() {
		// Created with no Looper argument during onCreate, so it binds to the main thread's looper
		// and its replies run on the UI thread.
		mhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// cancel the progress dialog
				if (!progressShow) {
					return;
				}
				pd.dismiss();
				try {
					// login success, then save cookie
					if (msg.what == HttpOperate.REQUEST_SUCCESS && ErpConstants.cookieString.length() > 0) {
						msg.obj.toString();
						// The same cookie is stored under both "USER_ID" and "Cookie". The
						// "thridName"/"thridId" entries are removed and "isLocal" is set to false,
						// marking this as an account login.
						session.edit().putString("USER_ID", ErpConstants.cookieString).commit();
						session.edit().putString("Cookie", ErpConstants.cookieString).commit();
						session.edit().putString("account", accountLogin).commit();
						session.edit().putString("accountLogin", accountLogin).commit();
						session.edit().putString("password", password).commit();
						session.edit().remove("thridName").commit();
						session.edit().remove("thridId").commit();
						session.edit().putBoolean("isLocal", false).commit();
						// Cleared here rather than waiting for onDestroy, so a push that arrives
						// during the switch does not treat this finishing screen as live.
						mSelf = null;
						Intent mainintent = new Intent(LoginActivity.this, MainActivity.class);
						if (mPushDevid != null) {
							mainintent.putExtra("devid", mPushDevid);
						}
						LoginActivity.this.startActivity(mainintent);
						mPushDevid = null;
						LoginActivity.this.finish();
					} else {
						Toast.makeShort(LoginActivity.this, getString(R.string.login_fail));
					}
				} catch (Exception e) {
					// Exceptions are only logged; the progress dialog was already dismissed above.
					Log.e(TAG, "" + e, e);
				}
			}
		};
	}
	/**
	 * Visibility rules stack in order. A specific "object_logo" value restyles the function bar
	 * and hides ll_local_device, and "demoCenterHide" hides the demo center. In a Chinese locale
	 * the demo center is hidden as well; otherwise ll_qq and ll_wechat are hidden. The locale step
	 * only hides views, so "demoCenterHide" = true keeps the demo center hidden in either case.
	 */
	private void initView() {
		btn_login = (Button) findViewById(R.id.btn_login);
		iv_my_logo = (ImageView) findViewById(R.id.iv_my_logo);
		iv_remember_pwd = (ImageView) findViewById(R.id.iv_remember_pwd);
		tv_new = (TextView) findViewById(R.id.tv_new);
		tv_forget_pwd = (TextView) findViewById(R.id.tv_forget_pwd);
		ll_function_operate = (LinearLayout) findViewById(R.id.ll_function_operate);
		ll_qq = (LinearLayout) findViewById(R.id.ll_qq);
		ll_wechat = (LinearLayout) findViewById(R.id.ll_wechat);
		iv_qq_line = (ImageView) findViewById(R.id.iv_qq_line);
		iv_wechat_line = (ImageView) findViewById(R.id.iv_wechat_line);

		iv_eye_pwd = (ImageView) findViewById(R.id.iv_eye_pwd);
		iv_eye_pwd.setOnClickListener(this);
		iv_line = (ImageView) findViewById(R.id.iv_line);

		et_login = (EditText) findViewById(R.id.et_login);
		et_password = (EditText) findViewById(R.id.et_password);

		et_password.setTypeface(Typeface.DEFAULT);

		dialog_remember = (RelativeLayout) findViewById(R.id.dialog_remember);

		ll_local_device = (LinearLayout) findViewById(R.id.ll_local_device);
		String objectLogo = SessionManager.getInstance().getStringValue(mContext, "object_logo");
		if ("ifabooa".equals(objectLogo)) {
			tv_new.setBackground(null);
			ll_local_device.setVisibility(View.GONE);
			ll_function_operate.setBackground(getResources().getDrawable(R.drawable.border_ellipse_function));
		}
		ll_demo_center = (LinearLayout) findViewById(R.id.ll_demo_center);
		boolean hide = SessionManager.getInstance().getBooleanValue(LoginActivity.this, "demoCenterHide", false);
		if (hide) {
			ll_demo_center.setVisibility(View.GONE);
			iv_line.setVisibility(View.GONE);
		}

		if (Utils.isZh(LoginActivity.this)) {
			ll_demo_center.setVisibility(View.GONE);
			iv_line.setVisibility(View.GONE);
		} else {
			ll_qq.setVisibility(View.GONE);
			iv_qq_line.setVisibility(View.GONE);
			ll_wechat.setVisibility(View.GONE);
			iv_wechat_line.setVisibility(View.GONE);
		}

		btn_login.setOnClickListener(this);
		iv_remember_pwd.setOnClickListener(this);
		tv_new.setOnClickListener(this);
		tv_forget_pwd.setOnClickListener(this);
		ll_demo_center.setOnClickListener(this);
		ll_local_device.setOnClickListener(this);
		ll_qq.setOnClickListener(this);
		ll_wechat.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// A click that Utils.isFastDoubleClick rejects is dropped entirely, so none of the
		// branches below run for it.
		if (Utils.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.btn_login:
			login();
			break;
		case R.id.ll_qq:
		// These two entries are wired as listeners but do nothing on click.
		case R.id.ll_wechat:
			break;
		case R.id.iv_remember_pwd:
			rememberPwd();
			break;
		case R.id.iv_eye_pwd:
			pwdShow();
			break;
		case R.id.tv_new:
			startActivity(new Intent(this, RegionActivity.class));
			break;
		case R.id.tv_forget_pwd:
			startActivity(new Intent(this, ForgetPasswordActivity.class));
			break;
		case R.id.ll_demo_center:
			// "object_logo" is read again at click time. Two specific values each open
			// WebVideoActivity with its own fixed URL and the demo-center title; any other value,
			// including an empty one, opens DemoCenterActivity.
			String objectLogo = SessionManager.getInstance().getStringValue(mContext, "object_logo");
			Log.e(TAG, "objectLogo=" + objectLogo);
			if (!Tools.isEmpty(objectLogo) && "c365".equals(objectLogo)) {
				Intent intent = new Intent(LoginActivity.this, WebVideoActivity.class);
				intent.putExtra("url", "http://live.democenter-one.example");
				intent.putExtra("title", getString(R.string.demo_center));
				startActivity(intent);
			} else if (!Tools.isEmpty(objectLogo) && "P6S".equals(objectLogo)) {
				Intent intent = new Intent(LoginActivity.this, WebVideoActivity.class);
				intent.putExtra("url", "http://live.democenter-two.example");
				intent.putExtra("title", getString(R.string.demo_center));
				startActivity(intent);
			} else {
				startActivity(new Intent(this, DemoCenterActivity.class));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Switches the input type between visible and hidden password. setInputType can move the
	 * cursor, so the selection is put back at the end of the text before mIsShow is flipped.
	 */
	private void pwdShow() {
		if (!mIsShow) {
			iv_eye_pwd.setSelected(true);
			et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			iv_eye_pwd.setSelected(false);
			et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		Editable text = et_password.getText();
		Selection.setSelection(text, text.length());
		mIsShow = !mIsShow;
	}

	/**
	 * Flips the stored "rememberPwd" flag (default true) and shows dialog_remember with the
	 * matching icon and text. The popup grows from 10% to full size about its centre over 200 ms;
	 * its end posts ANIMATION_END to mHandler with a 500 ms delay, and mHandler shrinks and hides
	 * it. For example, with the flag true, a tap stores false and shows the pwd_unremember image.
	 */
	private void rememberPwd() {
		boolean remember = session.getBoolean("rememberPwd", true);
		int pwdLogo = 0;
		if (remember) {
			remember = false;
			TextView dialogText = ((TextView) dialog_remember
					.findViewById(R.id.dialog_text));
			((ImageView) dialog_remember.findViewById(R.id.dialog_img)).setImageResource(R.drawable.pwd_unremember);
			dialogText.setText(R.string.un_rem_pass);
			dialogText.setGravity(Gravity.CENTER);
			dialog_remember.setVisibility(View.VISIBLE);
			Animation remember_animation = new ScaleAnimation(0.1f, 1, 0.1f, 1,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			remember_animation.setDuration(200);
			remember_animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {

				}

				public void onAnimationRepeat(Animation animation) {

				}

				public void onAnimationEnd(Animation animation) {
					// Posted to mHandler, the Callback-based handler below, not to the login reply
					// handler mhandler, whose name differs only in case.
					Message msg = new Message();
					msg.what = ANIMATION_END;
					mHandler.sendMessageDelayed(msg, 500);
				}
			});
			dialog_remember.startAnimation(remember_animation);
			pwdLogo = R.drawable.pwd_unremember;
		} else {
			remember = true;
			TextView dialogText = ((TextView) dialog_remember
					.findViewById(R.id.dialog_text));
			((ImageView) dialog_remember.findViewById(R.id.dialog_img)).setImageResource(R.drawable.pwd_remember);
			dialogText.setText(R.string.rem_pass);
			dialogText.setGravity(Gravity.CENTER);
			dialog_remember.setVisibility(View.VISIBLE);
			Animation remember_animation = new ScaleAnimation(0.1f, 1, 0.1f, 1,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			remember_animation.setDuration(200);
			remember_animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {

				}

				public void onAnimationRepeat(Animation animation) {

				}

				public void onAnimationEnd(Animation animation) {
					Message msg = new Message();
					msg.what = ANIMATION_END;
					mHandler.sendMessageDelayed(msg, 500);
				}
			});
			dialog_remember.startAnimation(remember_animation);
			pwdLogo = R.drawable.pwd_remember;
		}
		// commit() writes synchronously, so the next initData sees the new value.
		session.edit().putBoolean("rememberPwd", remember).commit();
		iv_remember_pwd.setImageDrawable(getResources().getDrawable(pwdLogo));
	}

	private void login() {
		accountLogin = et_login.getText().toString();
		password = et_password.getText().toString();
		if (Tools.isEmpty(accountLogin)) {
			Toast.makeShort(this, getString(R.string.user_null));
			return;
		} else {
			// the account must be a phone number or an e-mail address
			if (!ValidateUtil.check("((\\d{11})|^((\\d{7,8})|(\\d{4}|\\d{3})-(\\d{7,8})|(\\d{4}|\\d{3})-(\\d{7,8})-(\\d{4}|\\d{3}|\\d{2}|\\d{1})|(\\d{7,8})-(\\d{4}|\\d{3}|\\d{2}|\\d{1}))$)", accountLogin)
					&& !ValidateUtil.check("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$", accountLogin)) {
				Toast.makeShort(this, getString(R.string.user_format));
				return;
			}
		}

		if (Tools.isEmpty(password)) {
			Toast.makeShort(this, getString(R.string.pwd_null));
			return;
		}
		webLogin(accountLogin, password);
	}

	/**
	 * 系统的登陆,调用接口Login 登陆账号
	 */
	private void webLogin(final String username, final String password) {
		// Set before the dialog and the request so the reply handler accepts the answer to this
		// call.
		progressShow = true;
		pd = Utils.loading(mContext, getString(R.string.logining));
		JSONObject obj = new JSONObject();
		// The credentials are written to preferences before the request is sent, whatever the
		// outcome turns out to be.
		session.edit().putString("accountLogin", username).commit();
		session.edit().putString("password", password).commit();
		JSONObject jsData = new JSONObject();
		try {
			// accumulate on a fresh JSONObject stores each value as a plain field, so the body is
			// {"httpd_username":…, "httpd_password":…}.
			obj.accumulate("httpd_username", username);
			obj.accumulate("httpd_password", password);
		} catch (Exception e) {
			Log.e(TAG, "" + e, e);
		}
		// Make sure cookie is empty when login
		ErpConstants.cookieString = "";
		// The reply comes back as a Message to mhandler, which checks msg.what against
		// HttpOperate.REQUEST_SUCCESS.
		HttpOperate.request(mhandler, "https://cloud.vendor.example/tool/index.php", HttpOperate.METHOD_POST, obj.toString());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The null check skips the reload if the views have not been bound; otherwise values
		// stored by other screens show up on return.
		if (et_login != null) {
			initData();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// With no results there is nothing to read, so the call is passed to the superclass and
		// the permission chain stops here.
		if (grantResults == null || grantResults.length == 0) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// Permissions are requested in a chain, storage then camera then phone then settings. A
		// denial asks for the same permission again, and a grant moves on to the next step; for
		// storage, the third entry of the results decides.
		if (requestCode == Utils.STORAGE) {
			if (grantResults != null && grantResults[2] != PackageManager.PERMISSION_GRANTED) {// 不同意存储权限
				Utils.storage(this);
			} else {
				Utils.camera(this);
			}
		} else if (requestCode == Utils.CAMERA) {
			if (grantResults != null && grantResults[0] != PackageManager.PERMISSION_GRANTED) {// 不同意相机权限
				Utils.camera(this);
			} else {
				Utils.phone(this);
			}
		} else if (requestCode == Utils.PHONE) {
			if (grantResults != null && grantResults[0] != PackageManager.PERMISSION_GRANTED) {// 不同意电话权限
				Utils.phone(this);
			} else {
				Utils.setting(this);
			}
		} else if (requestCode == Utils.SETTING && grantResults != null) {
			int result = grantResults[0];
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Handles only the popup's close step and the account-not-found toast, and returns false for
	 * every message.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case ANIMATION_END:
					Animation animation = new ScaleAnimation(1, 0.1f, 1, 0.1f,
							Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					animation.setDuration(300);
					dialog_remember.startAnimation(animation);
					// The view is set to GONE right after its 300 ms shrink animation is started.
					dialog_remember.setVisibility(View.GONE);
					break;
				case ACCOUNT_NO_EXIST:
					Toast.makeShort(mContext, R.string.user_exist);
					break;
				default:
					break;
			}

			return false;
		}
	});
}
