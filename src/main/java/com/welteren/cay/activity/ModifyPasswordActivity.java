/*
 * Lets a signed-in user change the login password. onClick checks the three password fields,
 * including the old password against the "password" value in default SharedPreferences, then shows
 * a progress dialog and starts UpdatePasswordTask. The task posts the new password as JSON on a
 * worker thread, and onPostExecute reads the reply on the UI thread. On success it drops the
 * stored USER_ID and goes to LoginActivity. The progressShowing flag and progressDialog are shared
 * between the click and the task, and onCreate must set prefs and context before any click uses
 * them.
 */
package com.welteren.cay.activity;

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

import lib.cloud.api.http.HttpUtil;
import com.welteren.cay.util.DialogUtils;
import com.welteren.cay.widget.MyPassView;
import com.welteren.core.utils.Toast;
import com.velleno.vstream.R;

import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseActivity implements android.view.View.OnClickListener {
    private static final String TAG = ModifyPasswordActivity.class.getSimpleName();
    Button saveButton;
    EditText oldPwdEdit, newPwdEdit, reNewPwdEdit;

    Context context;
    ProgressDialog progressDialog;
    /**
     * Cleared by the first onPostExecute that dismisses the dialog, so one request's dialog is
     * dismissed only once. onClick sets it back to true before each new request.
     */
    boolean progressShowing = true;
    SharedPreferences prefs;
    String oldPassword, newPassword, confirmPassword;

    private MyPassView levelView;
    private MyPassView levelEnterView;

    /**
     * onCreate calls initTitleView just before this method, ahead of the tv_page_title use here.
     */
    public void initViews() {
        tv_page_title.setText(getString(R.string.modify_login_pwd));

        saveButton = (Button) findViewById(R.id.btn_save);
        oldPwdEdit = (EditText) findViewById(R.id.old_pwd);
        newPwdEdit = (EditText) findViewById(R.id.new_pwd);
        reNewPwdEdit = (EditText) findViewById(R.id.re_new_pwd);

        // Each field gets the default typeface plus a masking transformation, so typed characters
        // show as dots in the regular font.
        oldPwdEdit.setTypeface(Typeface.DEFAULT);
        newPwdEdit.setTypeface(Typeface.DEFAULT);
        reNewPwdEdit.setTypeface(Typeface.DEFAULT);
        oldPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        newPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        reNewPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());

        newPwdEdit.setHint(getString(R.string.new_pwd) + ": " + getString(R.string.pwd_format));
        reNewPwdEdit.setHint(getString(R.string.re_new_pwd) + ": " + getString(R.string.pwd_format));
        levelView=(MyPassView) findViewById(R.id.mpv_level);
        levelView.setEditextListener(newPwdEdit);
        levelEnterView=(MyPassView) findViewById(R.id.mpv_level_enter);
        levelEnterView.setEditextListener(reNewPwdEdit);
        saveButton.setOnClickListener(this);
    }

    class UpdatePasswordTask extends AsyncTask {
        String newPassword;

        /**
         * The value kept here is the confirmation text. onClick starts the task only after
         * checking that it equals the new password, so it is the value sent.
         */
        public UpdatePasswordTask(String account, String oldPassword, String newPassword, String confirmPassword) {
            this.newPassword = confirmPassword;
        }

        @Override
        protected Object doInBackground(Object... arg0) {
            // Runs on the worker thread, so this one-second pause delays the request without
            // blocking the UI.
            DialogUtils.sleep(1000L);
            StringBuffer url = new StringBuffer();
            url.append("https://portal.example/tool/webapi/private/index.php/updateuser/");
            JSONObject param = new JSONObject();
            // If accumulate throws, the error is only logged and the request still goes out with
            // whatever fields were already added.
            try {
                param.accumulate("param_id", "0x01");
                param.accumulate("value", newPassword);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
            // The raw reply is returned as is; onPostExecute treats null as a server data failure.
            return HttpUtil.requestSync(url.toString(), param.toString());
        }

        @Override
        protected void onPostExecute(Object result) {
            if (progressShowing) {
                progressShowing = false;
                progressDialog.dismiss();
            }
            if (result == null) {
                Toast.makeShort(context, getString(R.string.server_data_exception));
                return;
            }

            try {
                // A reply equal to the string -7777 is reported as a parameter error before any
                // JSON parsing is tried.
                if ("-7777".equals(result)) {
                    Toast.makeShort(context, getString(R.string.param_error));
                    return;
                }

                // A reply that is not JSON, or that lacks exit_code, throws here and is caught
                // below, giving the same server-data toast as a null reply.
                JSONObject json = new JSONObject(result.toString());
                String resultStr = json.getString("exit_code");
                if ("0".equals(resultStr)) {
                    Toast.makeShort(context, getString(R.string.modify_pwd_success));
                    // After a change succeeds, the stored USER_ID is removed and the login screen
                    // opens, so the user must sign in again with the new password.
                    prefs.edit().remove("USER_ID").commit();
                    startActivity(new Intent(ModifyPasswordActivity.this, LoginActivity.class));
                    finish();
                } else {
                    Toast.makeShort(context, getString(R.string.modify_device_pwd_failed));
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
                Toast.makeShort(context, getString(R.string.server_data_exception));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(DialogUtils.isFastDoubleClick()){
            return;
        }
        if (v.getId() == R.id.btn_save) {
            oldPassword = oldPwdEdit.getText().toString();
            newPassword = newPwdEdit.getText().toString();
            confirmPassword = reNewPwdEdit.getText().toString();

            // The checks run in order, and the first one that fails shows its toast and stops. The
            // blank checks and the stored-password comparison use trimmed text. The length and
            // equality checks use the text as typed, so a 17-character new password is rejected.
            if ("".equals(oldPassword.trim())) {
                Toast.makeShort(context, getString(R.string.input_old_pwd));
            } else if ("".equals(newPassword.trim())) {
                Toast.makeShort(context, getString(R.string.input_new_pwd));
            } else if (!prefs.getString("password", "").equals(oldPassword.trim())) {
                Toast.makeShort(context, getString(R.string.old_pwd_error));
            } else if (newPassword.length() > 16) {
                Toast.makeShort(context, getString(R.string.new_pwd_too_long));
            } else if ("".equals(confirmPassword.trim())) {
                Toast.makeShort(context, getString(R.string.input_re_new_pwd));
            } else if (!confirmPassword.equals(newPassword)) {
                Toast.makeShort(context, getString(R.string.pwd_inconsistence));
            } else if (oldPassword.equals(newPassword)) {
                Toast.makeShort(context, getString(R.string.input_old_new_pwd));
            } else {
                // Set before the dialog is created so that the task's onPostExecute dismisses this
                // dialog.
                progressShowing = true;
                progressDialog = DialogUtils.showProgressDialog(context, getString(R.string.loading));
                String account = prefs.getString("account", "");
                new UpdatePasswordTask(account, oldPassword, newPassword, confirmPassword).execute();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);

        // prefs and context are assigned before initViews, because onClick and the task's
        // callbacks read both.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        context = this;

        initTitleView();
        initViews();
    }
}
