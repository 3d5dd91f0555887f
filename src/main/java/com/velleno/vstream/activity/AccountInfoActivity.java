/*
 * Account screen. It shows the signed-in account from the default SharedPreferences and offers
 * password change, logout and account deletion. initView fills the ID line, using the third-party
 * name when both thridId and thridName are stored. loadAccountInfo runs in onCreate and again in
 * onResume and sorts the account into the email line or the phone line. Logout and deletion each
 * ask for confirmation, then clear the same session keys, disconnect every device keyed in FList
 * off the main thread and open LoginActivity. Deletion does this only after the server answers
 * "ok".
 */
package com.velleno.vstream.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.core.utils.ValidateUtil;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.util.Map;

public class AccountInfoActivity extends BaseActivity implements android.view.View.OnClickListener
{

	Activity mContext;
    /**
     * The default shared preferences. They hold the session keys read here and removed on logout
     * or deletion.
     */
    private SharedPreferences session;

	 /**
	  * Holds the most recent confirmation dialog; the click listeners dismiss it through this
	  * field.
	  */
	 AlertDialog dialog;



	 Button btn_logout;
	 Button btn_delete_account;
	 RelativeLayout change_3c;
	 RelativeLayout change_email;
	 RelativeLayout change_phone;
	 RelativeLayout modify_login_pwd;
	 View v_modify_login_pwd;
	 TextView three_number_text; //云ID
	 TextView email_text;       // 邮箱
	 TextView phone_text;	//手机号码
	 int imageHight;
	 int imageMarginLeft;
	 int textMarginLeft;
	private ProgressDialog pd;
	/**
	 * True while pd is showing, so onPostExecute dismisses it once.
	 */
	private boolean progressShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        session = PreferenceManager.getDefaultSharedPreferences(this);
        mContext = this;
        initTitleView();
        initView();
        loadAccountInfo();
    }


	public void initView(){
		imageHight= (int) getResources().getDimension(R.dimen.dialog_image_info);
		imageMarginLeft= (int) getResources().getDimension(R.dimen.dialog_image_margin_left_info);
		change_3c=  findViewById(R.id.change_3c);
		change_email=(RelativeLayout) findViewById(R.id.change_email);
		change_phone =(RelativeLayout) findViewById(R.id.change_phone);
		btn_logout = (Button) findViewById(R.id.btn_logout);
		btn_logout.setOnClickListener(this);
		btn_delete_account = findViewById(R.id.btn_delete_account);
		btn_delete_account.setOnClickListener(this);

		three_number_text =findViewById(R.id.three_number_text);
		email_text =findViewById(R.id.email_text);
		phone_text=findViewById(R.id.phone_text);
		modify_login_pwd=findViewById(R.id.modify_login_pwd);
		v_modify_login_pwd=findViewById(R.id.v_modify_login_pwd);
		tv_page_title.setText(getString(R.string.account_info));
		modify_login_pwd.setOnClickListener(this);
		change_3c.setOnClickListener(this);
		change_email.setOnClickListener(this);
		change_phone.setOnClickListener(this);
		String userId = session.getString("account", "");
		String id = session.getString("thridId", "");
		String name = session.getString("thridName", "");
		// Only when both third-party keys are non-empty are the password row and its divider
		// hidden and thridName shown instead of the account.
		if(!Tools.isEmpty(id)&&!Tools.isEmpty(name)){
			modify_login_pwd.setVisibility(View.GONE);
			v_modify_login_pwd.setVisibility(View.GONE);
			userId = name;
		}
		three_number_text.setText(userId);
	}

	//添加textView和图片功能
	void addImageAndTextView(LinearLayout ll, RelativeLayout rl, String text){
		ll.measure(0, 0);
		rl.measure(0,0);
		int measuredWidth = ll.getMeasuredHeight();
		int measuredWidth2 = ll.getMeasuredWidth();
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.mydevice_info);

		Log.i("dxsinfo","h"+measuredWidth+"---->w"+measuredWidth2);

		imageView.measure(0, 0);
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

		imageParams.topMargin= (int) (measuredWidth*.6);
		imageParams.leftMargin= (int) (measuredWidth2*.07);

		TextView textView = new TextView(mContext);
		textView.setText(text);
		textView.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams
				(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		textParams.topMargin = 8;
		textParams.leftMargin= (int) (measuredWidth2*.3);
		rl.addView(textView,textParams);

	}

	void loadAccountInfo()
	{
		String s2=session.getString("account", "");
		boolean is = ValidateUtil.check("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$", s2);
		String s3 = "";
		String s4 = "";
		if (is) {s3 = s2; } else {s4 = s2;}  //账号是邮箱时显示为邮箱，否则显示为手机号
		if (!s3.equals("")) {
			email_text.setText(s3);
		} else {
			email_text.setText(R.string.unbound);
		}
		// An empty account counts as no phone, and so does a stored "0". Otherwise the +86 prefix
		// is added, so an account of 13800000000 shows as +86-13800000000.
		if (!s4.equals("0")&&!s4.equals("")) {
			phone_text.setText("+86-"+s4);
		} else {
			phone_text.setText(R.string.unbound);
		}
	}

	@Override
	public void onClick(View v) {
		// A tap that Utils.isFastDoubleClick reports as too soon after the previous one is
		// ignored.
		if (Utils.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()){
			case R.id.modify_login_pwd:
				//修改密码
				Intent intent = new Intent(this, ModifyPasswordActivity.class);
				// The password screen is started with request code 1000. onActivityResult reacts
				// to the result code 1000, not to this request code.
				startActivityForResult(intent,1000);
				break;
			case R.id.btn_logout:
				logout();
				break;
			case R.id.btn_delete_account:
				deleteAccountAction();
				break;
		}
	}


	@Override
	public void onResume()
	{
		super.onResume();
		// Re-reads the stored account each time the screen returns to the foreground.
		loadAccountInfo();
	}




	private void logout(){ //退出
		dialog = Utils.dialog(mContext, getString(R.string.alert_info), getString(R.string.logout_alert_info), false, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isFastDoubleClick()) {
					return;
				}
				if(v.getId()==R.id.btn_ok){
					// Each removal is committed separately and synchronously on the UI thread. The
					// static cookie string is cleared along with the stored Cookie key.
					session.edit().remove("USER_ID").commit();
					session.edit().remove("Cookie").commit();
					ErpConstants.cookieString = "";
					session.edit().remove("account").commit();
					session.edit().remove("cid").commit();
					session.edit().remove("password").commit();
					SharedPreferences.Editor edit = session.edit();
					edit.remove("thridId").commit();
					edit.remove("thridName").commit();

					// Devices are disconnected on a background thread; the switch to the login
					// screen does not wait for it.
					new Thread(new Runnable() {
						@Override
						public void run() {
                            final Map map = FList.getInstance().map();
                            if(map.size()>0){
                                // Every device keyed in FList is disconnected in one call, which
                                // is skipped when the list is empty. The list is then cleared.
                                DevicesManage.getInstance().disconnectDevice((String[]) map.keySet().toArray(new String[0]));
                            }
                            FList.getInstance().clear();
						}
					}).start();
					startActivity(new Intent(mContext,LoginActivity.class));
					// Finishing removes this screen from the back stack behind the login screen.
					mContext.finish();
				}
				dialog.dismiss();
			}
		});
	}

	private void deleteAccountAction() {
		dialog = Utils.dialog(mContext, getString(R.string.alert_info), getString(R.string.mine_delete_account_confirm), false, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isFastDoubleClick()) {
					return;
				}
				if (v.getId() == R.id.btn_ok) {
					doDeleteAccount();
				}
				dialog.dismiss();
			}
		});
	}

	void doDeleteAccount() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressShow = true;
				pd = Utils.loading(mContext, getString(R.string.loading_wait));
			}

			@Override
			protected String doInBackground(Void... params) {
				String url = "https://www.cloud.vendor.example/tool/multiapi/private/deleteuser";
				Log.d("DeleteAccount", "request url: " + url);
				// A GET with no parameters. Only the exact body "ok" counts as success; null or
				// any other body is treated as failure.
				String ret = HttpOperate.requestGet(url, null);
				if (ret != null && ret.equals("ok")) {
					final Map map = FList.getInstance().map();
					// Devices are disconnected in the background before onPostExecute clears the
					// session on the UI thread.
					if(map.size()>0){
						DevicesManage.getInstance().disconnectDevice((String[]) map.keySet().toArray(new String[0]));
					}
					FList.getInstance().clear();
				}
				return ret;
			}

			@Override
			protected void onPostExecute(String s) {
				super.onPostExecute(s);
				Log.d("DeleteAccount", "delete result: " + s);
				if(progressShow){
					pd.dismiss();
					progressShow = false;
				}
				// Clears the same session keys as logout, but only after the server has confirmed
				// the deletion.
				if (s != null && s.equals("ok")) {
					session.edit().remove("USER_ID").commit();
					session.edit().remove("Cookie").commit();
					ErpConstants.cookieString = "";
					session.edit().remove("account").commit();
					session.edit().remove("cid").commit();
					session.edit().remove("password").commit();
					SharedPreferences.Editor edit = session.edit();
					edit.remove("thridId").commit();
					edit.remove("thridName").commit();
					startActivity(new Intent(mContext, LoginActivity.class));
					mContext.finish();
					Toast.makeShort(mContext, R.string.mine_delete_account_ok);
				} else {
					// On failure the session is left untouched and the user stays on this screen.
					Toast.makeShort(mContext, R.string.global_operate_failed);
				}
			}
		};
		task.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 1000 from the password screen is passed up to this screen's caller and
		// this screen closes. Any other result goes to the default handling.
		if (resultCode == 1000) {
			setResult(resultCode);
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
