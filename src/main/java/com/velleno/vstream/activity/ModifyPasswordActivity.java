/*
 * Lets a signed-in user change their login password. onClick checks the three password fields
 * against each other and against the password held in the default shared preferences, then shows a
 * loading dialog and starts ModifyPasswordTask. The task posts the new password as JSON off the
 * main thread. onPostExecute then dismisses the dialog and reports the outcome with a toast. When
 * exit_code is "0" it also removes the "USER_ID" preference and opens LoginActivity. onClick and
 * the task share the pd and progressShow fields, which ensure the dialog for a request is
 * dismissed once.
 */
package com.velleno.vstream.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welteren.core.utils.Toast;
import com.welteren.erp.operate.HttpOperate;
import com.velleno.vstream.R;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.MyPassView;

import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = ModifyPasswordActivity.class
			.getSimpleName();
	EditText et_old_pwd, et_new_pwd, et_re_new_pwd;

	Button btn_save;

	String password_old, password_new, password_re_new;

	SharedPreferences session;

	Context mContext;

	// 弹出加载框
	ProgressDialog pd;
	/**
	 * Set to true just before each dialog is created and cleared on its first dismissal in
	 * onPostExecute, so pd.dismiss runs at most once per request.
	 */
	boolean progressShow = true;

	private MyPassView mpv_level;
	private MyPassView mpv_level_enter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		session = PreferenceManager.getDefaultSharedPreferences(this);
		mContext = this;
		initTitleView();
		
		initView();
	}
	
	public void initView() {
		tv_page_title.setText(getString(R.string.modify_login_pwd));
		btn_save = (Button) findViewById(R.id.btn_save);
		et_old_pwd = (EditText) findViewById(R.id.old_pwd);
		et_new_pwd = (EditText) findViewById(R.id.new_pwd);
		et_re_new_pwd = (EditText) findViewById(R.id.re_new_pwd);
		et_old_pwd.setTypeface(Typeface.DEFAULT);
		et_new_pwd.setTypeface(Typeface.DEFAULT);
		et_re_new_pwd.setTypeface(Typeface.DEFAULT);
		// Each of the three fields masks its characters with the platform's shared password
		// transformation.
		et_old_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
		et_new_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
		et_re_new_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		et_new_pwd.setHint(getString(R.string.new_pwd) + ": " + getString(R.string.pwd_format));
		et_re_new_pwd.setHint(getString(R.string.re_new_pwd) + ": " + getString(R.string.pwd_format));
		
		mpv_level=(MyPassView) findViewById(R.id.mpv_level);
		// Each MyPassView is bound to one field: mpv_level to the new password and mpv_level_enter
		// to the repeated one.
		mpv_level.setEditextListener(et_new_pwd);
		mpv_level_enter=(MyPassView) findViewById(R.id.mpv_level_enter);
		mpv_level_enter.setEditextListener(et_re_new_pwd);

		btn_save.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Taps that Utils.isFastDoubleClick reports as too quick are dropped before any
		// validation, so a double tap cannot start two tasks.
		if (Utils.isFastDoubleClick()) {
			return;
		}
		if (v.getId() == R.id.btn_save) {// 保存
			password_old = et_old_pwd.getText().toString();
			password_new = et_new_pwd.getText().toString();
			password_re_new = et_re_new_pwd.getText().toString();
			// The checks run in a fixed order, and each failure stops the save with its own toast.
			// A whitespace-only entry counts as empty. The comparison with the stored password
			// uses the trimmed old value, so " abc " matches a stored "abc".
			if ("".equals(password_old.trim())) {
				Toast.makeShort(mContext,
						getString(R.string.input_old_pwd));
				return;
			}
			if ("".equals(password_new.trim())) {
				Toast.makeShort(mContext,
						getString(R.string.input_new_pwd));
				return;
			}
			String thisAccountPwd = session.getString("password", "");
			if (!thisAccountPwd.equals(password_old.trim())) {
				Toast.makeShort(mContext, getString(R.string.old_pwd_error));
				return;
			}

			// Only an upper bound is enforced here: 16 characters pass and 17 are rejected. Spaces
			// count toward the length, because the text is not trimmed.
			if (password_new.length() > 16) {
				Toast.makeShort(mContext, getString(R.string.new_pwd_too_long));
				return;
			}
			if ("".equals(password_re_new.trim())) {
				Toast.makeShort(mContext,
						getString(R.string.input_re_new_pwd));
				return;
			}
			if (!password_re_new.equals(password_new)) {
				Toast.makeShort(mContext,
						getString(R.string.pwd_inconsistence));
				return;
			}

			// Compared untrimmed, so "abc" and "abc " count as different passwords and the request
			// goes ahead.
			if (password_old.equals(password_new)) {
				Toast.makeShort(mContext,
						getString(R.string.input_old_new_pwd));
			} else {
				progressShow = true;
				pd = Utils.loading(mContext,
						getString(R.string.loading));

				// The value stored under "account" becomes the task's account field.
				String userId = session.getString("account", "");
				// 访问网络，调用数据更新代码
				new ModifyPasswordTask(userId, password_old, password_new,
						password_re_new).execute();
			}
		}
	}

	class ModifyPasswordTask extends AsyncTask {

		String oldPwd;
		String newPwd;
		String rePwd;
		String account;

		public ModifyPasswordTask(String account, String oldPwd,
				String newPwd, String rePwd) {
			this.account = account;
			this.oldPwd = oldPwd;
			this.newPwd = newPwd;
			this.rePwd = rePwd;
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			// Waits one second on the background thread, then builds the fixed URL and sends a
			// JSON body whose "value" is the repeated password. onClick has already made that
			// equal to newPwd. Whatever HttpOperate.requestPost returns is handed to
			// onPostExecute.
			Utils.sleepThread(1000);
			StringBuffer bufferServer = new StringBuffer();
			bufferServer.append("https://www.cloud.service.example/tool/webapi/private/index.php");
			bufferServer.append("/updateuser/");
			JSONObject sendParam = new JSONObject();
			try {
				sendParam.accumulate("param_id", "0x01");
				sendParam.accumulate("value", rePwd);
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}
			return HttpOperate.requestPost(bufferServer.toString(), sendParam.toString());
		}

		@Override
		protected void onPostExecute(Object result) {
			if (progressShow) {
				progressShow = false;
				pd.dismiss();
			}
			// A null result from requestPost is reported as a server data error.
			if (result == null) {
				Toast.makeShort(
						mContext,
						getString(R.string.server_data_exception));
				return;
			}
			try {
				// The exact string "-7777" is reported with the param_error message before any
				// JSON parsing is tried.
				String PARAM_ERROR = "-7777";
				if (PARAM_ERROR.equals(result)) {
					Toast.makeShort(mContext,
									getString(R.string.param_error));
					return;
				}
				// A body that is not JSON, or that lacks exit_code, throws into the catch below
				// and shows the same toast as a null result.
				JSONObject params = new JSONObject(result.toString());
				String resultCode = params.getString("exit_code");
				// 属于零代表成功
				if ("0".equals(resultCode)) {
					Toast.makeShort(
							mContext,
							getString(R.string.modify_pwd_success));
					
					// commit writes synchronously, so the key is already gone when LoginActivity
					// starts.
					session.edit().remove("USER_ID").commit();
					startActivity(new Intent(
							ModifyPasswordActivity.this,
							LoginActivity.class));
					finish();
				} else {
					Toast.makeShort(
							mContext,
							getString(R.string.modify_device_pwd_failed));
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
				Toast.makeShort(
						mContext,
						getString(R.string.server_data_exception));
			}
		}
	}
}
