/*
 * Collects an email sign-up form, checks that the terms and privacy policy are accepted and
 * validates the fields. It then posts the details as JSON from an AsyncTask and reacts to the
 * server's exit_code. onCreateView reads the region argument and builds the views. onClick routes
 * taps to registration, to the two agreement toggles, or to the terms and privacy pages shown in
 * AboutUsActivity. A successful registration stores the email in default SharedPreferences under
 * accountLogin and closes the activity.
 */
package com.velleno.vstream.fragment.register;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welteren.core.utils.Toast;
import com.welteren.core.utils.ValidateUtil;
import com.welteren.erp.operate.HttpOperate;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.AboutUsActivity;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.MyPassView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class EmailFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = "PhoneFragment";
	private EditText email, pwd, confirm_pwd, first_name, surname;
	private ImageView iv_policy_enable, iv_use_enable;
	private LinearLayout ll_terms_of_use, ll_privacy_policy;
	Button register;
	private MyPassView mpv_level;
	private MyPassView mpv_level_enter;
	private ProgressDialog pd;
	private Context mContext;
    private SharedPreferences session;

	/**
	 * Country value from the fragment arguments, defaulting to "en". register falls back to the
	 * device language when it is empty or contains "Other".
	 */
	private String region;
	/**
	 * Created in setUpView and cancelled and cleared in onDestroyView. Its non-daemon thread would
	 * otherwise outlive the view.
	 */
	private Timer timer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_register_email, container, false);
		mContext = getActivity();
		session = PreferenceManager.getDefaultSharedPreferences(mContext);
		// getArguments() must return a Bundle here, so the fragment has to be created with
		// arguments set.
		region = getArguments().getString("region", "en");
		initCompent(view);
		setUpView();
		return view;
	}

	private void initCompent(View view) {
		email = view.findViewById(R.id.email);
		pwd = view.findViewById(R.id.pwd);
		pwd.setTypeface(Typeface.DEFAULT);
		confirm_pwd = view.findViewById(R.id.confirm_pwd);
		confirm_pwd.setTypeface(Typeface.DEFAULT);
		first_name = view.findViewById(R.id.first_name);
		surname = view.findViewById(R.id.surname);

		ll_terms_of_use = view.findViewById(R.id.ll_terms_of_use);
		ll_privacy_policy = view.findViewById(R.id.ll_privacy_policy);
		iv_use_enable = view.findViewById(R.id.iv_use_enable);
		iv_policy_enable = view.findViewById(R.id.iv_policy_enable);
		ll_terms_of_use.setOnClickListener(this);
		ll_privacy_policy.setOnClickListener(this);
		iv_use_enable.setOnClickListener(this);
		iv_policy_enable.setOnClickListener(this);

		pwd.setHint(getString(R.string.new_pwd) + ": " + getString(R.string.pwd_format));
		confirm_pwd.setHint(getString(R.string.re_new_pwd) + ": " + getString(R.string.pwd_format));

		mpv_level = view.findViewById(R.id.mpv_level);
		mpv_level.setEditextListener(pwd);
		mpv_level_enter = view.findViewById(R.id.mpv_level_enter);
		mpv_level_enter.setEditextListener(confirm_pwd);

		register = view.findViewById(R.id.register);
		register.setOnClickListener(this);
	}

	private void setUpView() {
		// Schedules a one-shot task three days from now on a named Timer thread.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, 3);// 把日期往后推三天
		Date date = calendar.getTime(); // 这个时间就是日期往后推三天的结果
		timer = new Timer("email_valid");
		TimerTask task = new TimerTask() {
			public void run() {

			}
		};
		timer.schedule(task, date);
	}

	@Override
	public void onDestroyView() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		if (Utils.isFastDoubleClick()) {
			return;
		}
		int i = v.getId();
		if (R.id.register == i) {
			register();
		} else if (i == R.id.iv_use_enable) {
			// The agreement icons act as toggles; register() checks their selected state before
			// reading any field.
			v.setSelected(!v.isSelected());
		} else if (i == R.id.iv_policy_enable) {
			v.setSelected(!v.isSelected());
		} else if (i == R.id.ll_terms_of_use) {
			Intent intent = new Intent(getActivity(), AboutUsActivity.class);
			intent.putExtra("title", getString(R.string.register_term_of_use));
			String webURL;
			// The first of Utils.isIT, isFR, isDE and isES that matches picks the localized terms
			// page; otherwise the EN page is used.
			if (Utils.isIT(mContext)) {
				webURL = "https://www.cloud.vendor.example/tool/disclaimer/Cloud_TermsOfUse_IT.html";
			} else if (Utils.isFR(mContext)) {
				webURL = "https://www.cloud.vendor.example/tool/disclaimer/Cloud_TermsOfUse_FR.html";
			} else if (Utils.isDE(mContext)) {
				webURL = "https://www.cloud.vendor.example/tool/disclaimer/Cloud_TermsOfUse_DE.html";
			} else if (Utils.isES(mContext)) {
				webURL = "https://www.cloud.vendor.example/tool/disclaimer/Cloud_TermsOfUse_ES.html";
			} else {
				webURL = "https://www.cloud.vendor.example/tool/disclaimer/Cloud_TermsOfUse_EN.html";
			}
			intent.putExtra("webURL", webURL);
			startActivity(intent);
		} else if (i == R.id.ll_privacy_policy) {
			Intent intent = new Intent(getActivity(), AboutUsActivity.class);
			intent.putExtra("title", getString(R.string.register_privacy_policy));
			String webURL;
			// Uses the same first-match order for the privacy page: isIT, then isZh, else the
			// default page.
			if (Utils.isIT(mContext)) {
				webURL = "https://www.vendor.example/it-it/Informativa-privacy-e-cookie";
			} else if (Utils.isZh(mContext)) {
				webURL = "http://www.cctv-maker.example/nd.jsp?id=15#_jcp=1&_np=207_0";
			} else {
				webURL = "https://www.vendor.example/en-us/Cookies-and-Privacy-policy";
			}
			intent.putExtra("webURL", webURL);
			startActivity(intent);
		}
	}

	private void register() {
		// Both agreement toggles must be selected. Each unselected one shows its own toast and
		// stops registration.
		if (!iv_use_enable.isSelected()) {
			Toast.makeShort(mContext, getString(R.string.register_term_of_use_alert));
			return;
		}
		if (!iv_policy_enable.isSelected()) {
			Toast.makeShort(mContext, getString(R.string.register_privacy_policy_alert));
			return;
		}
		String sEmail = email.getText().toString();
		String newPwd = pwd.getText().toString();
		String sName = first_name.getText().toString();
		String sSurname = surname.getText().toString();
		String sConfirmPwd = confirm_pwd.getText().toString();

		// The pattern is applied only to a non-empty address. An empty one falls through to the
		// length check below, which rejects it because it is shorter than 5.
		if (!Tools.isEmpty(sEmail)) {
			if (!ValidateUtil.check("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$", sEmail)) {
				Toast.makeShort(mContext, getString(R.string.email_fmt_error));
				return;
			}
		}

		// Checks run in order and stop at the first failure: email length from 5 to 31 characters,
		// password present and at most 16 characters, confirmation present and equal to the
		// password. For example, a 32-character address fails here even if its format is valid.
		if (sEmail.length() > 31 || sEmail.length() < 5) {
			Toast.makeShort(mContext, R.string.email_too_long);
			return;
		} else if (newPwd == null || "".equals(newPwd)) {
			Toast.makeShort(mContext, R.string.inputpassword);
			return;
		} else if (newPwd.length() > 16) {
			Toast.makeShort(mContext, R.string.password_length_error);
			return;
		} else if (sConfirmPwd == null || "".equals(sConfirmPwd)) {
			Toast.makeShort(mContext, R.string.reinputpassword);
			return;
		} else if (!newPwd.equals(sConfirmPwd)) {
			Toast.makeShort(mContext, R.string.differentpassword);
			return;
		}
		Locale locale = getActivity().getResources().getConfiguration().locale;
		String language = Locale.getDefault().getLanguage();
		String myLang = region;
        // The region is sent as the country unless it is null, empty or contains "Other". In that
        // case the default locale's language code is used, for example "de".
        if (myLang == null || myLang.length() <= 0 || myLang.contains("Other")) {
            myLang = language;
        }
		progressShow = true;
		pd = Utils.loading(mContext, getString(R.string.registering));
		new RegisterTask(sEmail, newPwd, sName, sSurname, myLang).execute();
	}

	/**
	 * Checked in onPostExecute; when it is false, the result is ignored and the dialog is left
	 * untouched.
	 */
	private boolean progressShow = true;

	/**
	 * Sends the registration request off the main thread and handles the JSON reply back on it.
	 * The form values are copied in at construction.
	 */
	class RegisterTask extends AsyncTask<Object, Object, Object> {
		String email, pwd, name, surname, myLang;

		public RegisterTask(String email, String pwd, String name, String surname, String lang) {
			this.email = email;
			this.pwd = pwd;
			this.name = name;
			this.surname = surname;
			this.myLang = lang;
		}

		@Override
		protected Object doInBackground(Object... params) {
			Utils.sleepThread(1000);
			// The email is sent as both mail and username. country carries the chosen region or
			// fallback language, while my_lang is the app's current configuration language. An
			// exception from put is swallowed, so the request goes out with whichever fields were
			// added before it.
			JSONObject param = new JSONObject();
			JSONObject response = new JSONObject();
			try {
				String language = mContext.getResources().getConfiguration().locale.getLanguage();
				param.put("mail", email);
				param.put("name", name);
				param.put("username", email);
				param.put("surname", surname);
				param.put("country", myLang);
				param.put("my_lang", language);
				param.put("password", pwd);
			} catch (Exception e) {
			}
			// The raw response object becomes the result passed to onPostExecute.
			return HttpOperate.requestPost("https://www.cloud.vendor.example/tool/webapi/public/register", param.toString());
		}

		@Override
		protected void onPostExecute(Object result) {
			if (!progressShow) {
				return;
			}
			pd.dismiss();
			Message registe_msg = new Message();
			registe_msg.what = 1;
			registe_msg.obj = result;

			try {
				// exit_code "0" means registered, so the email is stored as accountLogin and the
				// screen closes. "1" means the address is taken, and anything else is a failure. A
				// result that cannot be parsed is logged and reported as a failure, after the
				// dialog is already dismissed.
				JSONObject object = new JSONObject(result.toString());
				String exitCode = object.optString("exit_code");
				if ("0".equals(exitCode)) {
					Toast.makeShort(mContext, getString(R.string.email_registe_success));
                    // commit() writes the preference synchronously before the activity is
                    // finished.
                    session.edit().putString("accountLogin", email).commit();
					getActivity().finish();
				} else if ("1".equals(exitCode)) {
					Toast.makeShort(mContext, getString(R.string.email_used));
				} else {
					Toast.makeShort(mContext, getString(R.string.registerfail));
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
				Toast.makeShort(mContext, R.string.registerfail);
			}
		}
	}
}
