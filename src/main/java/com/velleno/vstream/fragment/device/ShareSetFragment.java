/*
 * Manages which other accounts a device is shared with, and with which permissions. setUpView
 * reads the device id from the arguments and asks for the current shares. mGetHandler fills
 * deviceList and deviceMap; the grid shows the list and tv_share_auth shows the permissions of the
 * selected entry. The add/modify dialog and the remove confirmation send further requests whose
 * replies arrive in mAddHandler and mDelHandler, which update the same list, map and selection
 * fields. Each request raises a loading dialog tracked by pd and progressShow, and each handler
 * dismisses it first; fields such as authority, shareAccount and sharePosition carry state from
 * the click that started a request to its reply.
 */
package com.velleno.vstream.fragment.device;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.ShareAdapter;
import com.velleno.vstream.adapter.ShareAdapter.ShareVO;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click, item-click and long-click listener, so one onClick switch serves
 * the title bar button, the permission row, the cancel text and the permission toggles inside the
 * add dialog.
 */
public class ShareSetFragment extends BaseFragment implements OnClickListener, OnItemClickListener, OnItemLongClickListener {

    private GridView gv_list_grid;
    private DeviceVO deviceVO;
    private SharedPreferences session;
    private Context mcontext;
    private String DID;
    private TextView tv_share_auth;
    private TextView tv_share_cancel;
    private ImageView iv_share_auth;
    private InputMethodManager inputManager;
    private ProgressDialog pd;
    private boolean progressShow = false;

    /**
     * Selected permissions as digits 1 to 4 joined by commas. getViewAuth and viewAddDialog test
     * it with contains, so the starting value "1" preselects only the preview toggle the first
     * time the dialog opens.
     */
    private String authority = "1";
    private String authText = "";

    /**
     * Index in deviceList of the selected entry. mDelHandler removes at this index, so it must
     * point at the entry whose account is in shareAccountDel when a single account is removed.
     */
    private int sharePosition = 0;
    /**
     * Account the last add or modify request was sent for. The dialog's OK handler sets it, and
     * mAddHandler reads it as the key for deviceMap and for the new list entry.
     */
    private String shareAccount;
    /**
     * Account of the currently selected grid entry. It is the target of a modify and the key used
     * to look up the permissions shown in tv_share_auth.
     */
    private String shareAccountPosition = "";
    /**
     * Account to remove once the user confirms. When it is empty, operateDel leaves shareAccount
     * out of the request.
     */
    private String shareAccountDel = "";

    /**
     * Grid entries in server order. ShareAdapter is built on this same list and is refreshed with
     * update after every change.
     */
    private List<ShareVO> deviceList = new ArrayList<>();
    /**
     * Maps each shared account to its permission string. All three handlers keep it in step with
     * deviceList.
     */
    private Map<String, String> deviceMap = new HashMap<>();
    private ShareAdapter shareAdapter;

    /**
     * Chooses between modifying the selected share and adding a new one, both in viewAddDialog and
     * in mAddHandler, where a modify adds no grid entry.
     */
    private boolean isModify = false;

    /**
     * Only inflates the layout; initView later finds its views through getView(), which returns
     * this inflated view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_share, container, false);
        return view;
    }

    /**
     * Turns the title bar's right button into an add button and binds the share views. mcontext
     * and session, set here, are used by every later request.
     */
    @Override
    protected void initView() {
        mcontext = getActivity();
        session = PreferenceManager.getDefaultSharedPreferences(mcontext);
        showRightOperate();
        modifyRightImage(R.drawable.tab_add_press);
        right_operate.setOnClickListener(this);
        tv_page_title.setText(getString(R.string.set_share));

        gv_list_grid = getView().findViewById(R.id.gv_list_grid);
        tv_share_auth = getView().findViewById(R.id.tv_share_auth);
        tv_share_cancel = getView().findViewById(R.id.tv_share_cancel);
        iv_share_auth = getView().findViewById(R.id.iv_share_auth);
        tv_share_auth.setOnClickListener(this);
        iv_share_auth.setOnClickListener(this);
        tv_share_cancel.setOnClickListener(this);
        gv_list_grid.setOnItemLongClickListener(this);
        gv_list_grid.setOnItemClickListener(this);
    }

    /**
     * Needs a "DID" string argument. The device record looked up from the global list is used
     * later by the add dialog for its id, credentials and name. The list request carries the saved
     * login account and the device id, and mGetHandler receives the reply.
     */
    @Override
    protected void setUpView() {
        Bundle bundle = getArguments();
        DID = bundle.getString("DID");
        deviceVO = FList.getInstance().getDeviceVOById(DID);
        shareAdapter = new ShareAdapter(mcontext, deviceList);
        gv_list_grid.setAdapter(shareAdapter);
        inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        authText = getString(R.string.device_share_preview);
        String account;
        JSONObject json = new JSONObject();
        try {
            account = session.getString("account", "");
            json.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
            json.accumulate("account", account);
            json.accumulate("did", DID);
        } catch (Exception ex) {
        }
        // Set before the request so that whichever handler answers knows pd is showing and
        // dismisses it exactly once.
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        HttpOperate.request(mGetHandler, "http://erp.share-service.example:8080/p6s/api/mgr/shareDev/getShare", HttpOperate.METHOD_GET, json.toString());
    }

    /**
     * Builds a comma-separated display text by testing for each digit in turn, so the order and
     * separators of the input do not matter. For example, "1,4" gives the preview text, a comma,
     * then the talk text. Input containing none of the digits gives an empty string.
     */
    private String getViewAuth(String auth) {
        String fullAuth = "";
        if (auth.contains("1")) {
            fullAuth = getActivity().getString(R.string.device_share_preview);
        }
        if (auth.contains("2")) {
            if (!Tools.isEmpty(fullAuth)) {
                fullAuth += ",";
            }
            fullAuth += getActivity().getString(R.string.device_share_playback);
        }
        if (auth.contains("3")) {
            if (!Tools.isEmpty(fullAuth)) {
                fullAuth += ",";
            }
            fullAuth += getActivity().getString(R.string.device_share_alarm);
        }
        if (auth.contains("4")) {
            if (!Tools.isEmpty(fullAuth)) {
                fullAuth += ",";
            }
            fullAuth += getActivity().getString(R.string.device_share_talk);
        }
        return fullAuth;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A long press makes that entry the removal target and opens the delete confirmation. It does
     * not change which entry is highlighted or which permissions are shown.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        ShareVO shareVO = deviceList.get(position);
        if (shareVO != null) {
            sharePosition = position;
            shareAccountPosition = shareVO.getShareAccount();
            shareAccountDel = shareVO.getShareAccount();
            operateDel();
        }
        return false;
    }

    /**
     * A tap makes this the only selected entry: the others are cleared and the adapter redraws.
     * The permissions stored for that account in deviceMap become authority and are shown in
     * tv_share_auth, so a following modify starts from them.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ShareVO shareVO = deviceList.get(position);
        if (shareVO != null) {
            sharePosition = position;
            shareAccountPosition = shareVO.getShareAccount();
            shareAccountDel = shareVO.getShareAccount();
            for (ShareVO share: deviceList) {
                share.setSelect(false);
            }
            shareVO.setSelect(true);
            deviceList.set(position, shareVO);
            shareAdapter.update(deviceList);
            authority = deviceMap.get(shareVO.getShareAccount());
            authText = getViewAuth(authority);
            tv_share_auth.setText(authText);
        }
    }

    @Override
    public void onClick(View v) {
        // Ignores clicks that Utils judges too close to the previous one, so one tap cannot open
        // two dialogs or send two requests.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.tv_share_auth:
            case R.id.iv_share_auth:
                // Modifying needs a selected account, which exists only when the list has entries.
                if (deviceList.isEmpty()) {
                    Toast.makeShort(mcontext, getString(R.string.device_share_account_nothing));
                    return;
                }
                isModify = true;
                viewAddDialog();
                break;
            case R.id.tv_share_cancel:
                // Clearing the target before confirming makes the removal request omit
                // shareAccount.
                shareAccountDel = "";
                operateDel();
                break;
            case R.id.right_operate:
                isModify = false;
                viewAddDialog();
                break;
            case R.id.ll_preview:
            case R.id.ll_playback:
            case R.id.ll_set:
            case R.id.ll_alarm:
            case R.id.ll_talk:
                // The first child of each permission row holds its toggle state; the dialog's OK
                // handler reads isSelected from these same children.
                LinearLayout ll = (LinearLayout) v;
                View view = ll.getChildAt(0);
                view.setSelected(!view.isSelected());
                break;
            default:
                break;
        }
    }

    /**
     * Shows a confirmation dialog; on OK it sends the removal with the current shareAccountDel,
     * and the reply goes to mDelHandler. Any button dismisses the dialog. An empty list shows a
     * toast instead of the dialog.
     */
    private void operateDel() {
        if (deviceList.isEmpty()) {
            Toast.makeShort(mcontext, getString(R.string.device_share_account_nothing));
            return;
        }
        dialog = Utils.dialog(mcontext, getString(R.string.device_share_remove_account), getString(R.string.delete_device_ok), false, new OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.btn_ok:
                        String account;
                        JSONObject json = new JSONObject();
                        try {
                            account = session.getString("account", "");
                            json.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
                            json.accumulate("account", account);
                            if (!Tools.isEmpty(shareAccountDel)) {
                                json.accumulate("shareAccount", shareAccountDel);
                            }
                            json.accumulate("did", DID);
                        } catch (Exception ex) {
                        }
                        progressShow = true;
                        pd = Utils.loading(mcontext, getString(R.string.loading));
                        HttpOperate.request(mDelHandler, "http://erp.share-service.example:8080/p6s/api/mgr/shareDev/removeShare", HttpOperate.METHOD_GET, json.toString());
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Sends clicks on the dialog's permission rows to this fragment's onClick, where the ll_ cases
     * toggle them.
     */
    private void operateBtn(View... view) {
        for (View btn : view) {
            btn.setOnClickListener(this);
        }
    }

    /*
     * 获取共享 / 共享 / 修改共享 / 删除共享 回调
     */
    Handler mAddHandler = new Handler() {
        // Handles the add or modify reply. A non-zero code shows a toast for data "3" or "4" and
        // leaves the dialog open. On success the dialog closes, an add appends shareAccount, and
        // both cases store authority under shareAccount. The closing lookup runs for every reply
        // and resets authority and tv_share_auth from deviceMap for the selected account. This
        // restores the stored permissions after a failed request, because the OK handler had
        // already overwritten them. After an add to a non-empty list, the text shows the
        // still-selected entry rather than the new one.
        @Override
        public void handleMessage(Message msg) {
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            switch (msg.what) {
                case HttpOperate.REQUEST_SUCCESS:
                    String response = msg.obj.toString();
                    try {
                        JSONObject json = new JSONObject(response);
                        String code = json.optString("code");
                        String data = json.optString("data");
                        if (!Tools.isEmpty(code) && !"0".equals(code)) {
                            if (!Tools.isEmpty(data) && "3".equals(data)) {
                                Toast.makeShort(mcontext, getString(R.string.device_share_account_no_exist));
                            }
                            if (!Tools.isEmpty(data) && "4".equals(data)) {
                                Toast.makeShort(mcontext, getString(R.string.device_share_account_exists));
                            }
                            break;
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        ShareVO shareVO;
                        boolean selected = false;
                        // A new entry added to an empty list becomes the selected one, so later
                        // modify and delete actions have a target.
                        if (deviceList.isEmpty()) {
                            sharePosition = 0;
                            shareAccountPosition = shareAccount;
                            selected = true;
                        }
                        if (!isModify) {
                            shareVO = new ShareVO(shareAccount, selected);
                            deviceList.add(shareVO);
                        }
                        shareAdapter.update(deviceList);
                        deviceMap.put(shareAccount, authority);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            if (deviceMap.containsKey(shareAccountPosition)) {
                authority = deviceMap.get(shareAccountPosition);
                authText = getViewAuth(authority);
                tv_share_auth.setText(authText);
            }
        }
    };
    /**
     * Handles the removal reply. A non-zero code shows a toast for data "1" or "2" and returns. On
     * success, either the entry at sharePosition or every entry is removed. If entries remain, the
     * first becomes selected and its permissions are shown; otherwise the grid empties and
     * tv_share_auth keeps its last text.
     */
    Handler mDelHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            switch (msg.what) {
                case HttpOperate.REQUEST_SUCCESS:
                    String response = msg.obj.toString();
                    try {
                        JSONObject json = new JSONObject(response);
                        String code = json.optString("code");
                        String data = json.optString("data");
                        if (!Tools.isEmpty(code) && !"0".equals(code)) {
                            if (!Tools.isEmpty(data) && "1".equals(data)) {
                                Toast.makeShort(mcontext, getString(R.string.param_error));
                            }
                            if (!Tools.isEmpty(data) && "2".equals(data)) {
                                Toast.makeShort(mcontext, getString(R.string.pull_nothing));
                            }
                            return;
                        }
                        // an empty shareAccountDel means all shares of the device were removed
                        if (!Tools.isEmpty(shareAccountDel)) {
                            // remove(int) returns the removed entry, and its account is the key
                            // dropped from deviceMap.
                            ShareVO shareVO = deviceList.remove(sharePosition);
                            deviceMap.remove(shareVO.getShareAccount());
                        } else {
                            deviceList.clear();
                            deviceMap.clear();
                        }
                        if (!deviceList.isEmpty()) {
                            sharePosition = 0;
                            shareAccountPosition = deviceList.get(sharePosition).getShareAccount();
                            // The new first entry is marked selected on the list object itself;
                            // the adapter update below redraws it.
                            deviceList.get(sharePosition).setSelect(true);
                            authority = deviceMap.get(shareAccountPosition);
                            authText = getViewAuth(authority);
                            tv_share_auth.setText(authText);
                        }
                        shareAdapter.update(deviceList);
                        Toast.makeShort(mcontext, getString(R.string.device_share_account_delsuc));
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
    /**
     * Handles the initial list reply, where data is an array of objects with auth and
     * shareAccount. Each object becomes a grid entry and a map pair, and the first is selected and
     * becomes the modify and removal target. Entries are appended without clearing the list. An
     * empty array leaves authority at its previous value, so the default "1" shows the preview
     * text.
     */
    Handler mGetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            switch (msg.what) {
                case HttpOperate.REQUEST_SUCCESS:
                    String response = msg.obj.toString();
                    try {
                        JSONObject json = new JSONObject(response);
                        String code = json.optString("code");
                        String data = json.optString("data");
                        if (!Tools.isEmpty(code) && !"0".equals(code)) {
                            if (!Tools.isEmpty(data) && "1".equals(data)) {
                                Toast.makeShort(mcontext, getString(R.string.param_error));
                            }
                            if (!Tools.isEmpty(data) && "2".equals(data)) {
                                Toast.makeShort(mcontext, getString(R.string.device_share_nothing));
                            }
                            return;
                        }
                        boolean selected;
                        JSONArray jsonArray = json.optJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            selected = false;
                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                            String auth = jsonObject.optString("auth");
                            String shareAccount = jsonObject.optString("shareAccount");
                            if (i == 0) {
                                authority = auth;
                                sharePosition = i;
                                shareAccountPosition = shareAccount;
                                shareAccountDel = shareAccount;
                                selected = true;
                            }
                            deviceList.add(new ShareVO(shareAccount, selected));
                            deviceMap.put(shareAccount, auth);
                        }
                        shareAdapter.update(deviceList);
                        authText = getViewAuth(authority);
                        tv_share_auth.setText(authText);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * 添加的Dialog
     */
    AlertDialog dialog;
    /**
     * Builds and shows the add or modify dialog. In modify mode the account field is hidden and
     * the selected account is used. The four toggles start from authority. OK checks that an
     * account and at least one permission are given, rebuilds authority from the toggles, and
     * posts the request; mAddHandler receives the reply.
     */
    private void viewAddDialog() {
        dialog = new AlertDialog.Builder(mcontext).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // An EditText is set as the view before show so the AlertDialog window accepts the soft
        // keyboard; setContentView later replaces it with the inflated layout.
        EditText et = new EditText(mcontext);
        dialog.setView(et);
        dialog.show();
        View view = View.inflate(mcontext, R.layout.dialog_share_account_layout, null);
        TextView tv_title_name = view.findViewById(R.id.tv_title_name);
        RelativeLayout rl_share_account = view.findViewById(R.id.rl_share_account);
        final EditText et_share_account = view.findViewById(R.id.et_share_account);
        et_share_account.setTypeface(Typeface.DEFAULT);
        if (isModify) {
            tv_title_name.setText(getString(R.string.device_share_modify_account));
            rl_share_account.setVisibility(View.GONE);
        }
        LinearLayout ll_preview = view.findViewById(R.id.ll_preview);
        LinearLayout ll_playback = view.findViewById(R.id.ll_playback);
        LinearLayout ll_alarm = view.findViewById(R.id.ll_alarm);
        LinearLayout ll_talk = view.findViewById(R.id.ll_talk);
        operateBtn(ll_preview, ll_playback, ll_alarm, ll_talk);
        if (authority.contains("1")) {
            View child = ll_preview.getChildAt(0);
            child.setSelected(true);
        }
        if (authority.contains("2")) {
            View child = ll_playback.getChildAt(0);
            child.setSelected(true);
        }
        if (authority.contains("3")) {
            View child = ll_alarm.getChildAt(0);
            child.setSelected(true);
        }
        if (authority.contains("4")) {
            View child = ll_talk.getChildAt(0);
            child.setSelected(true);
        }
        Button btn_ok = view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String account;
                // In modify mode the typed text is ignored and the selected account is used.
                shareAccount = et_share_account.getText().toString();
                if (isModify) {
                    shareAccount = shareAccountPosition;
                }
                View child_preview = ll_preview.getChildAt(0);
                View child_playback = ll_playback.getChildAt(0);
                View child_alarm = ll_alarm.getChildAt(0);
                View child_talk = ll_talk.getChildAt(0);
                boolean selected_preview = child_preview.isSelected();
                boolean selected_playback = child_playback.isSelected();
                boolean selected_alarm = child_alarm.isSelected();
                boolean selected_talk = child_talk.isSelected();
                if (Tools.isEmpty(shareAccount)) {
                    Toast.makeShort(mcontext, getString(R.string.device_share_account_null));
                    return;
                }
                if (!selected_preview && !selected_playback && !selected_alarm && !selected_talk) {
                    Toast.makeShort(mcontext, getString(R.string.device_share_auth_option));
                    return;
                }
                // authority is rebuilt from the toggles in the fixed order 1, 2, 3, 4, adding a
                // comma after each step once the string is non-empty. With all four selected it
                // goes "1", "1,", "1,2", "1,2,", "1,2,3", "1,2,3,", "1,2,3,4".
                authority = "";

                authority = selected_preview ? "1" : authority;
                authority = Tools.isEmpty(authority) ? authority : authority + ",";
                authority = selected_playback ? authority + "2" : authority;
                authority = Tools.isEmpty(authority) ? authority : authority + ",";
                authority = selected_alarm ? authority + "3" : authority;
                authority = Tools.isEmpty(authority) ? authority : authority + ",";
                authority = selected_talk ? authority + "4" : authority;

                // The new text appears before the server answers; mAddHandler's closing lookup
                // resets it from deviceMap for the selected account.
                authText = getViewAuth(authority);
                tv_share_auth.setText(authText);
                account = session.getString("account", "");
                String url;
                if (isModify) {
                    url = "http://erp.share-service.example:8080/p6s/api/mgr/shareDev/modifyShare";
                } else {
                    url = "http://erp.share-service.example:8080/p6s/api/mgr/shareDev/addShare";
                }
                JSONObject json = new JSONObject();
                try {
                    json.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
                    json.accumulate("account", account);
                    json.accumulate("shareAccount", shareAccount);
                    // Besides the owner account, the shared account and the permission string, the
                    // request carries the device's id, login credentials and name from deviceVO.
                    json.accumulate("did", deviceVO.getDid());
                    json.accumulate("username", deviceVO.getUsername());
                    json.accumulate("password", deviceVO.getPassword());
                    json.accumulate("alias", deviceVO.getName());
                    json.accumulate("auth", authority);
                } catch (Exception ex) {
                }
                progressShow = true;
                pd = Utils.loading(mcontext, getString(R.string.loading));
                HttpOperate.request(mAddHandler, url, HttpOperate.METHOD_POST, json.toString());
            }
        });
        Button btn_cancel = view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        // The keyboard is requested after 200 ms on a Timer thread, once the dialog's content view
        // is in place; flag 1 is InputMethodManager.SHOW_IMPLICIT.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                inputManager.showSoftInput(et_share_account, 1);
            }
        }, 200);
    }
}
