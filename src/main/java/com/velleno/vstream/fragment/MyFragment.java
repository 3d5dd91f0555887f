/*
 * Builds the account and settings screen from its inflated layout, hides rows according to stored
 * flags, and sends each registered row's click to the single onClick switch, which opens a screen,
 * a web page, an email chooser or a dialog. The local-mode flag and the sign-in keys live in the
 * default SharedPreferences kept in session, which both initView and the logout confirmation use.
 * On a worker thread, the devices listed in FList are disconnected before the demo center opens
 * and again on logout. The two dialogs share the dialog field, and each dialog's click listener
 * reads that field when a button is pressed.
 */
package com.velleno.vstream.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.APPUpgradeActivity;
import com.velleno.vstream.activity.AboutUsActivity;
import com.velleno.vstream.activity.AccountInfoActivity;
import com.velleno.vstream.activity.DemoCenterActivity;
import com.velleno.vstream.activity.LoginActivity;
import com.velleno.vstream.activity.MessageActivity;
import com.velleno.vstream.activity.SetActivity;
import com.velleno.vstream.activity.WebVideoActivity;
import com.velleno.vstream.data.SessionManager;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.util.Map;

public class MyFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "MyFragment";
    /**
     * The app's default SharedPreferences, loaded in initView; the logout confirmation removes the
     * sign-in keys from this same store.
     */
    private SharedPreferences session;
    /**
     * Read from the "isLocal" preference; when true, initView hides the account settings, logout
     * and push-message rows.
     */
    private boolean isLocal = false;
    private LinearLayout ll_account, ll_help, ll_version_info, ll_logout, ll_push_message,
            ll_app_upgrade, ll_set, ll_demo_center, ll_dd_mall, ll_account_set;
    private TextView tv_account_set, tv_account_set_split;
    private TextView tv_version_info, tv_logout, tv_cur_version, tv_set, tv_demo_center, tv_dd_mall, tv_push_message;
    public TextView tv_push_msg;
    private Button btn_logout;
    /**
     * Holds whichever dialog logout or versionData built last; each listener dismisses the dialog
     * through this field when clicked, so the field must still point at that dialog at that
     * moment.
     */
    AlertDialog dialog;
    TextView appVersionTextview;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my, container, false);
    }

    /**
     * Runs initView and then setUpView once the host activity exists; initView depends on
     * getView(), which is non-null only after onCreateView has returned the inflated layout.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        setUpView();
    }

    /**
     * Binds every row, writes the version texts, applies the stored visibility flags and registers
     * this fragment as the click listener; it must run after the view exists, and it reads the
     * flags again on each call.
     */
    protected void initView() {
        session = PreferenceManager.getDefaultSharedPreferences(getActivity());
        isLocal = session.getBoolean("isLocal", false);
        ll_account_set = (LinearLayout) getView().findViewById(R.id.ll_account_set);
        tv_account_set = (TextView) getView().findViewById(R.id.tv_account_set);
        tv_account_set_split = (TextView) getView().findViewById(R.id.tv_account_set_split);
        ll_account = (LinearLayout) getView().findViewById(R.id.ll_account);
        ll_help = (LinearLayout) getView().findViewById(R.id.ll_help);
        ll_version_info = (LinearLayout) getView().findViewById(R.id.ll_version_info);
        tv_version_info = (TextView) getView().findViewById(R.id.tv_version_info);
        // The version row is hidden here but still gets a click listener below, so it would open
        // versionData only if it were shown again.
        ll_version_info.setVisibility(View.GONE);
        tv_version_info.setVisibility(View.GONE);

        ll_push_message = (LinearLayout) getView().findViewById(R.id.ll_push_message);
        tv_push_message = (TextView) getView().findViewById(R.id.tv_push_message);
        tv_push_msg = (TextView) getView().findViewById(R.id.tv_push_msg);

        ll_app_upgrade = (LinearLayout) getView().findViewById(R.id.ll_app_upgrade);
        tv_cur_version = (TextView) getView().findViewById(R.id.tv_cur_version);
        // The label is the string resource followed directly by Utils.getVersion, with no
        // separator added here.
        tv_cur_version.setText(getString(R.string.current_version) + Utils.getVersion(getContext()));
        appVersionTextview = (TextView) getView().findViewById(R.id.version_textview);
        appVersionTextview.setText(Utils.getVersion(getContext()));

        ll_set = (LinearLayout) getView().findViewById(R.id.ll_set);
        tv_set = (TextView) getView().findViewById(R.id.tv_set);
        ll_set.setVisibility(View.GONE);
        tv_set.setVisibility(View.GONE);

        ll_demo_center = (LinearLayout) getView().findViewById(R.id.ll_demo_center);
        tv_demo_center = (TextView) getView().findViewById(R.id.tv_demo_center);

        // A true "demoCenterHide" session value hides the row; the two lines after this block hide
        // it whatever that value is.
        if (SessionManager.getInstance().getBooleanValue(getActivity(), "demoCenterHide", false)) {
            ll_demo_center.setVisibility(View.GONE);
            tv_demo_center.setVisibility(View.GONE);
        }

        ll_demo_center.setVisibility(View.GONE);//remove demo center feature
        tv_demo_center.setVisibility(View.GONE);

        ll_dd_mall = (LinearLayout) getView().findViewById(R.id.ll_dd_mall);
        tv_dd_mall = (TextView) getView().findViewById(R.id.tv_dd_mall);
        // The mall row is made visible only when the "ddmall" session flag is true; otherwise it
        // keeps the visibility the layout gives it.
        if(SessionManager.getInstance().getBooleanValue(getActivity(),"ddmall",false)){
            ll_dd_mall.setVisibility(View.VISIBLE);
            tv_dd_mall.setVisibility(View.VISIBLE);
        }

        ll_logout = (LinearLayout) getView().findViewById(R.id.ll_logout);
        tv_logout = (TextView) getView().findViewById(R.id.tv_logout);
        btn_logout = (Button) getView().findViewById(R.id.btn_logout);

        // The privacy and user-agreement rows are looked up inline because this fragment needs
        // only their clicks.
        ll_account_set.setOnClickListener(this);
        getView().findViewById(R.id.ll_privacy).setOnClickListener(this);
        getView().findViewById(R.id.ll_user_agreement).setOnClickListener(this);
        ll_version_info.setOnClickListener(this);
        ll_logout.setOnClickListener(this);
        ll_demo_center.setOnClickListener(this);
        ll_dd_mall.setOnClickListener(this);
        ll_push_message.setOnClickListener(this);
        ll_app_upgrade.setOnClickListener(this);
        ll_set.setOnClickListener(this);
        ll_help.setOnClickListener(this);

        // In local mode, the account settings, logout and push-message rows are hidden together
        // with their labels and split line, but their click listeners stay registered.
        if (isLocal) {
            ll_account_set.setVisibility(View.GONE);
            tv_account_set_split.setVisibility(View.GONE);
            tv_account_set.setVisibility(View.GONE);
            ll_logout.setVisibility(View.GONE);
            tv_logout.setVisibility(View.GONE);
            ll_push_message.setVisibility(View.GONE);
            tv_push_message.setVisibility(View.GONE);
        }
    }


    protected void setUpView() {

    }

    /**
     * Each click is dropped when Utils.isFastDoubleClick returns true; otherwise the clicked
     * view's id picks the action.
     */
    @Override
    public void onClick(View v) {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.ll_account_set:
                // Because this call is made on the fragment, the result for request code 1000
                // comes back to this fragment's onActivityResult.
                startActivityForResult(new Intent(getActivity(), AccountInfoActivity.class), 1000);
                break;
            case R.id.ll_privacy: {
                Intent intent = new Intent(getActivity(), AboutUsActivity.class);
                String webURL;
                // Utils.isIT is tested before Utils.isZh, so the first check that holds wins, and
                // the last address is used when neither holds.
                if (Utils.isIT(getActivity())) {
                    webURL = "https://www.company-a.example/it-it/Informativa-privacy-e-cookie";
                } else if (Utils.isZh(getActivity())) {
                    webURL = "http://www.company-b.example/nd.jsp?id=15#_jcp=1&_np=207_0";
                } else {
                    webURL = "https://www.company-a.example/en-us/Cookies-and-Privacy-policy";
                }
                // AboutUsActivity receives the page title and address as the "title" and "webURL"
                // extras.
                intent.putExtra("title", getString(R.string.register_privacy_policy));
                intent.putExtra("webURL", webURL);
                startActivity(intent);
                break;
            }
            case R.id.ll_user_agreement: {
                Intent intent = new Intent(getActivity(), AboutUsActivity.class);
                String webURL;
                // Checks isIT, isFR, isDE and isES in that order and falls back to the last
                // address when none of them holds.
                if (Utils.isIT(getActivity())) {
                    webURL = "https://www.cloud.company-a.example/tool/disclaimer/CompanyCloud_TermsOfUse_IT.html";
                } else if (Utils.isFR(getActivity())) {
                    webURL = "https://www.cloud.company-a.example/tool/disclaimer/CompanyCloud_TermsOfUse_FR.html";
                } else if (Utils.isDE(getActivity())) {
                    webURL = "https://www.cloud.company-a.example/tool/disclaimer/CompanyCloud_TermsOfUse_DE.html";
                } else if (Utils.isES(getActivity())) {
                    webURL = "https://www.cloud.company-a.example/tool/disclaimer/CompanyCloud_TermsOfUse_ES.html";
                } else {
                    webURL = "https://www.cloud.company-a.example/tool/disclaimer/CompanyCloud_TermsOfUse_EN.html";
                }
                intent.putExtra("title", getString(R.string.register_term_of_use));
                intent.putExtra("webURL", webURL);
                startActivity(intent);
                break;
            }
            case R.id.ll_version_info:
                versionData();
                break;
            case R.id.ll_dd_mall: {
                // WebVideoActivity
                Intent intent = new Intent(getActivity(), WebVideoActivity.class);
                // WebVideoActivity reads its address from the "url" extra, not from "webURL" as
                // AboutUsActivity does.
                intent.putExtra("url", "http://www.company-c.example/wap/");
                intent.putExtra("title", getString(R.string.dd_mall));
                startActivity(intent);
                break;
            }
            case R.id.ll_demo_center: {
                // The "object_logo" session string picks the path: "c365" and "P6S" open the same
                // web page, and any other value, including an empty one, goes to
                // DemoCenterActivity.
                String obj_logo = SessionManager.getInstance().getStringValue(getActivity(), "object_logo");
                if (!Tools.isEmpty(obj_logo) && "c365".equals(obj_logo)) {
                    Intent intent = new Intent(getActivity(), WebVideoActivity.class);
                    intent.putExtra("url", "http://live.company-d.example");
                    intent.putExtra("title", getString(R.string.demo_center));
                    startActivity(intent);
                    break;
                } else if (!Tools.isEmpty(obj_logo) && "P6S".equals(obj_logo)) {
                    Intent intent = new Intent(getActivity(), WebVideoActivity.class);
                    intent.putExtra("url", "http://live.company-d.example");
                    intent.putExtra("title", getString(R.string.demo_center));
                    startActivity(intent);
                    break;
                } else {
                    // The keys of FList's map are handed to disconnectDevice on a worker thread,
                    // and an empty map skips the call; the activity launch below does not wait for
                    // this thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Map map = FList.getInstance().map();
                            if (map.size() > 0) {
                                DevicesManage.getInstance().disconnectDevice((String[]) map.keySet().toArray(new String[0]));
                            }
                        }
                    }).start();
                    // Called on the host activity with request code 3, so the result goes to that
                    // activity's onActivityResult, not to this fragment's.
                    getActivity().startActivityForResult(new Intent(getActivity(), DemoCenterActivity.class), 3);

                }
                break;
            }
            case R.id.ll_logout:
                logout();
                break;
            case R.id.ll_push_message:
                startActivity(new Intent(getActivity(), MessageActivity.class));
                break;
            case R.id.ll_app_upgrade:
                startActivity(new Intent(getActivity(), APPUpgradeActivity.class));
                break;
            case R.id.ll_set:
                startActivity(new Intent(getActivity(), SetActivity.class));
                break;
            case R.id.ll_help:
                // The whole string becomes the recipient address, so it carries no scheme prefix.
                sendSystemEmail(getActivity(), "cloud@company-a.example");
                break;
        }
    }

    /**
     * Uses ACTION_SEND with the message/rfc822 type so the chooser offers mail apps; path becomes
     * the only recipient, and the body is empty.
     */
    public void sendSystemEmail(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{path});
        // The subject text is picked by comparing Utils.g_current_oem with Utils.g_oem_vstream;
        // any other value gets the second subject.
        if (Utils.g_current_oem == Utils.g_oem_vstream) {
            intent.putExtra(Intent.EXTRA_SUBJECT, "Android V-Stream");
        } else {
            intent.putExtra(Intent.EXTRA_SUBJECT, "Android IPLife");
        }
        intent.putExtra(Intent.EXTRA_TEXT, "");
        context.startActivity(Intent.createChooser(intent, "Select email application."));
    }

    /**
     * Shows a confirmation dialog in which only btn_ok signs out; every button press then closes
     * the dialog.
     */
    private void logout() {
        dialog = Utils.dialog(getActivity(), getString(R.string.alert_info),
                getString(R.string.logout_alert_info), false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Utils.isFastDoubleClick()) {
                            return;
                        }
                        if (v.getId() == R.id.btn_ok) {
                            // Removes the five sign-in keys USER_ID, cid, password, thridId and
                            // thridName from session, committing each removal on its own.
                            session.edit().remove("USER_ID").commit();
                            session.edit().remove("cid").commit();
                            session.edit().remove("password").commit();
                            session.edit().remove("thridId").commit();
                            session.edit().remove("thridName").commit();
                            // Disconnects the devices and empties FList on a worker thread that
                            // runs alongside the LoginActivity launch, not before it.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Map map = FList.getInstance().map();
                                    if (map.size() > 0) {
                                        DevicesManage.getInstance().disconnectDevice((String[]) map.keySet().toArray(new String[0]));
                                    }
                                    FList.getInstance().clear();
                                }
                            }).start();
                            startActivity(new Intent(getActivity(), LoginActivity.class));

                            getActivity().finish();
                        }

                        // Reached for every button, including OK after the sign-out steps, so the
                        // dialog is closed in all cases.
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Shows the app version in a dialog whose only action closes it; what the true argument does,
     * as against false for logout, is decided inside Utils.dialog.
     */
    private void versionData() {
        dialog = Utils.dialog(getActivity(), getString(R.string.version_info),
                Utils.getVersion(getContext()), true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
    }


}
