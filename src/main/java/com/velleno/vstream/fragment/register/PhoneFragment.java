/*
 * Collects a phone number and country code on the registration screen and asks the server to send
 * a verification code. onCreateView wires the views and registers mReceiver, which rewrites the
 * country name and "+code" label when a country-choose broadcast arrives; onDestroy unregisters
 * it. Tapping next runs getPhoneCode, which validates the number, shows a waiting dialog and
 * starts GetPhoneCodeTask; DataUtils.alert turns the task's result into a status string that picks
 * a toast or opens PhoneVerifyActivity. The "+" prefix in dfault_count is a shared format:
 * initCompent and mReceiver write it, and getPhoneCode strips it.
 */
package com.velleno.vstream.fragment.register;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.PhoneVerifyActivity;
import com.velleno.vstream.activity.SearchListActivity;
import com.velleno.vstream.utils.DataUtils;
import com.velleno.vstream.utils.Utils;

import org.json.JSONObject;

public class PhoneFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = PhoneFragment.class.getSimpleName();
    private Button mNext;
    private EditText phoneNum;
    private RelativeLayout choose_country; // 选择国家
    private TextView dfault_name; // 国家默认字段
    private TextView dfault_count; // 国家代码默认字段
    /**
     * Set by regFilter and read by onDestroy, so unregisterReceiver is called only for a receiver
     * that was actually registered.
     */
    boolean myreceiverIsReg = false;
    private Context mContext;
    private ProgressDialog pd;
    /**
     * Reset to true for each request and set to false when onPostExecute dismisses the dialog, so
     * each dialog is dismissed at most once.
     */
    private boolean progressShow=true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_phone, container, false);
        // mContext must be set before initCompent and regFilter run, since both use it, for the
        // country-name lookup and for receiver registration.
        mContext = getActivity();
        initCompent(view);
        regFilter();
        return view;
    }

    public void initCompent(View convertView){
        mNext = convertView.findViewById(R.id.next);
        phoneNum = convertView.findViewById(R.id.account_name);
        choose_country = convertView.findViewById(R.id.country);
        dfault_name = convertView.findViewById(R.id.name);
        dfault_count = convertView.findViewById(R.id.count);
        // The label keeps a leading "+" because getPhoneCode drops the first character to get the
        // bare code, e.g. "+86" becomes "86".
        dfault_count.setText("+86");

        // Looks up the name for code 86 so the default name matches the default code shown above
        // it.
        String tmpName = SearchListActivity.getNameByCode(mContext, 86);
        dfault_name.setText(tmpName);

        mNext.setOnClickListener(this);
        choose_country.setOnClickListener(this);
    }

    /**
     * Runs on the main thread for each matching broadcast; the "info" array carries the country
     * name at index 0 and the numeric code at index 1, and a missing or shorter array leaves both
     * labels as they were.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.welteren.gcd10000.ACTION_COUNTRY_CHOOSE")) {
                String[] countryInfo = intent.getStringArrayExtra("info");
                if (countryInfo == null || countryInfo.length < 2) {
                    return;
                }
                dfault_name.setText(countryInfo[0]);
                // Re-adds the "+" so the label stays in the format getPhoneCode expects.
                dfault_count.setText("+" + countryInfo[1]);
            }
        }
    };


    /**
     * Registered on the activity context rather than on the fragment, so the receiver stays active
     * until onDestroy unregisters it.
     */
    public void regFilter() {
        myreceiverIsReg = true;
        IntentFilter myfilter = new IntentFilter();
        myfilter.addAction("com.welteren.gcd10000.ACTION_COUNTRY_CHOOSE");

        // Broadcasts from other apps are kept out: from Android 13 by the not-exported flag, and
        // before it, where that flag is ignored, by a signature permission that only this app holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, myfilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, myfilter,
                    mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public void onClick(View view) {
        // Taps that Utils.isFastDoubleClick reports as too quick are dropped, which keeps a double
        // tap on next from starting two tasks and two dialogs.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.next:  //下一步
                getPhoneCode();
                break;
            case R.id.country: //选择国家
                // Only the chooser is opened here; nothing is read back from this launch, and the
                // labels change only when a country-choose broadcast reaches mReceiver.
                Intent intent = new Intent(mContext, SearchListActivity.class);
                startActivity(intent);
                break;

        }
    }

    /**
     * The text must be non-empty and 6 to 15 characters long inclusive; a 5-character entry, for
     * example, fails the second check and shows the phone_too_long message even though it is too
     * short. Length counts characters, so spaces or symbols count too.
     */
    private void getPhoneCode() {
        String phone = phoneNum.getText().toString();
        if (phone == null || "".equals(phone)) {
            Toast.makeShort(mContext, R.string.input_phone);
            return;
        }
        if (phone.length() < 6 || phone.length() > 15) {
            Toast.makeShort(mContext, R.string.phone_too_long);
            return;
        }
        // Re-armed before each request because the previous onPostExecute left it false after
        // dismissing its dialog.
        progressShow=true;
        pd = Utils.loading(mContext, getString(R.string.waiting_verify_code));
        String countryCode = dfault_count.getText().toString();
        // substring(1) removes the "+" from the label, so "+86" is passed to the task as "86".
        GetPhoneCodeTask task = new GetPhoneCodeTask(countryCode.substring(1, countryCode.length()), phone);
        task.execute();
    }

    /**
     * 获取验证码
     */
    class GetPhoneCodeTask extends AsyncTask {
        /**
         * Both values stay on the task so onPostExecute can hand PhoneVerifyActivity the same
         * phone and code this request used.
         */
        String phoneNO;
        String countryCode;

        public GetPhoneCodeTask(String countryCode, String phoneNO) {
            this.countryCode = countryCode;
            this.phoneNO = phoneNO;
        }

        @Override
        protected Object doInBackground(Object... arg0) {
            // Waits one second on the background thread before the request, so the waiting dialog
            // stays up at least that long.
            Utils.sleepThread(1000L);
            StringBuffer buf = new StringBuffer();
            // The request path is the fixed endpoint followed by a slash and the app key.
            buf.append("http://erp.vendor.example:8080/p6s/api/mgr/terminal/code")
                    .append("/").append(ErpConstants.WELTEREN_APPKEY);
            // The body holds the phone and type 1; on a fresh JSONObject, accumulate simply sets
            // each key.
            JSONObject json = new JSONObject();
            try {
                json.accumulate("phone", phoneNO);
                json.accumulate("type", 1);
            } catch (Exception e) {
                Log.e(TAG,e.toString(),e);
            }
            // The returned object is delivered to onPostExecute on the main thread, where null or
            // "-1" counts as a failed request.
            return HttpOperate.requestGet(buf.toString(), json.toString());
        }

        @Override
        protected void onPostExecute(Object result) {
            // Once the user has left the screen there is nothing to show the answer on.
            if (!isAdded()) {
                return;
            }
            // Dismisses only while progressShow is still true, so a second pass cannot dismiss the
            // same dialog again.
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            // Any non-null result other than "-1" is wrapped as a REQUEST_SUCCESS message for
            // DataUtils.alert, which reduces it to a status string; null or "-1" skips that and
            // shows server_data_exception.
            if (result != null && !"-1".equals(result)) {
                Message msg = new Message();
                msg.what = HttpOperate.REQUEST_SUCCESS;
                msg.obj = result;
                String tempResult = DataUtils.alert(mContext, msg);
                // Status "2" shows the format error, "3" number already used, "5" too many
                // requests and "7" timeout, while both "4" and "1" open PhoneVerifyActivity; any
                // other status shows nothing.
                if ("2".equals(tempResult)) {
                    Toast.makeShort(mContext, getString(R.string.phone_format_error));
                } else if ("3".equals(tempResult)) {
                    Toast.makeShort(mContext, getString(R.string.phone_number_used));
                } else if ("4".equals(tempResult)) {  // 跳转填写验证码页面
                    // Passes the bare country code without "+", exactly as getPhoneCode produced
                    // it.
                    Intent intent1 = new Intent(getActivity(), PhoneVerifyActivity.class);
                    intent1.putExtra("phone", phoneNO);
                    intent1.putExtra("countryCode", countryCode);
                    startActivity(intent1);
                } else if ("5".equals(tempResult)) {
                    Toast.makeShort(mContext, getString(R.string.get_phone_code_too_times));
                } else if ("7".equals(tempResult)) {
                    Toast.makeShort(mContext, getString(R.string.get_vfcode_timeout));
                } else if ("1".equals(tempResult)) {  // 正常获取验证码，跳转输入验证码页面
                    Intent intent1 = new Intent(getActivity(), PhoneVerifyActivity.class);
                    intent1.putExtra("phone", phoneNO);
                    intent1.putExtra("countryCode", countryCode);
                    startActivity(intent1);
                }
            } else {
                Toast.makeShort(getActivity(), getString(R.string.server_data_exception));
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the same context used in regFilter; the flag prevents unregistering a
        // receiver that was never registered, which would throw IllegalArgumentException.
        if (myreceiverIsReg)
            mContext.unregisterReceiver(mReceiver);
    }
}
