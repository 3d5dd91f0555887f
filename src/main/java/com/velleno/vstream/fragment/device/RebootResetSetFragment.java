/*
 * Runs a device settings screen with remote reboot, two factory-reset commands and an
 * automatic-maintenance schedule. It talks to the device only through DevicesManage calls and
 * reads every answer from broadcasts. setUpView registers the receiver, fills the mode and weekday
 * lists and starts a one-second countdown whose first tick requests device info. The
 * RET_DEVICEINFO reply for this DID stops the countdown and asks for the DeviceAutoMaintenance
 * document, whose reply fills the form through getAutoRebootInfo. Form edits change the shared
 * fields enable, mode, weekDayMask and maintemanceTime, which saveAutoReboot writes back as XML.
 * If no device info arrives before the countdown ends, the activity is finished.
 */
package com.velleno.vstream.fragment.device;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.ItemListAdapter;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.ItemVO;
import com.velleno.vstream.entity.TimeVO;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.DateConvertUtils;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 设备重启和重置设置
 */
public class RebootResetSetFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Created once in regFilter and unregistered in onDestroy; both calls use this same instance,
     * so the unregister matches the register.
     */
    BroadcastReceiver receiverCallback;
    /**
     * Holds the confirm dialog currently shown for reboot or reset, so that dialog's own button
     * listener can dismiss it; each new confirm replaces the reference.
     */
    AlertDialog adialog;
    /**
     * Set from getActivity() in initView; regFilter, the dialogs, the toasts and onDestroy all use
     * it, so initView must run before setUpView.
     */
    private Context mcontext;
    /**
     * Read from the "DID" fragment argument; RET_DEVICEINFO and RET_GET_NETCFG broadcasts whose
     * DID extra differs from it are ignored.
     */
    private String DID;
    private ImageView iv_enable;
    private LinearLayout ll_alert_audio;
    private LinearLayout ll_led;
    private Button btn_resume_factory;
    private Button btn_remote_reboot;
    private Button btn_factory_default;
    private LinearLayout ll_resume_factory;
    private LinearLayout ll_remote_reboot;
    private Button btn_shutdown;
    private TextView tv_device_auto_mode;
    private TextView tv_device_auto_time;
    private TextView tv_device_run_time;
    private LinearLayout ll_device_auto;
    private LinearLayout ll_device_week_plan;
    private TextView tv_device_week_plan;
    private RelativeLayout rl_device_upgrade;
    private ImageView iv_device_upgrade;
    private Button btn_device_upgrade;
    /**
     * Default shared preferences; pwdEmpty reads "isLocal" and "account" from it.
     */
    private SharedPreferences session;
    /**
     * Recreated each time the mode dialog opens; onItemClick pushes the changed list back into it.
     */
    private ItemListAdapter modeAdapter;
    private ItemListAdapter weekAdapter;
    /**
     * The list or time-picker dialog that is open now; it is set to null after dismiss, so a
     * second close path finds nothing to dismiss.
     */
    private AlertDialog autoDialog;

    // 自动维护模式
    public static final String AUTO_MODE_EVERYDAY = "everyday";
    /**
     * These mode names are the text exchanged with the device in the Mode element, and they are
     * matched against ItemVO.getName().
     */
    public static final String AUTO_MODE_EVERYWEEK = "everyweek";
    public static final String AUTO_MODE_ONCE = "once";
    /**
     * Mode choices in display order, with everyweek at position 0; onItemClick relies on that
     * position to show the weekday row.
     */
    private List<ItemVO> modeList = new ArrayList<>();
    /**
     * Weekday items from Sunday, with names "0" to "6"; index i matches character i of
     * weekDayMask.
     */
    private List<ItemVO> weekList = new ArrayList<>();
    /**
     * Holds "true" or "false" and is written verbatim into the Enable element by saveAutoReboot.
     */
    String enable = "false";
    String mode = "";
    /**
     * One character per weekday, Sunday first, where "1" means selected; it is rebuilt from
     * weekList when the weekday dialog is confirmed.
     */
    String weekDayMask = "";
    /**
     * Expected as a date part, a "T", then six time digits HHmmss; only the part after "T" is read
     * or replaced here.
     */
    String maintemanceTime = "";
    /**
     * Tells onItemClick which list dialog is open: 0 for the mode list, any other value for the
     * weekday list.
     */
    private int AUTO_TYPE = 0;
    boolean isRegFilter = false;
    /**
     * Set by saveAutoReboot and cleared only when a ResponseStatus reply arrives; it decides
     * whether that reply is reported as a save result or as a factory-reset result.
     */
    private boolean isSaveAutoReboot = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_reboot_reset, container, false);
    }

    @Override
    protected void initView() {
        // The activity becomes mcontext inside this same call, before the preferences are fetched
        // with it.
        session = PreferenceManager.getDefaultSharedPreferences(mcontext = getActivity());

        showRightOperate();//显示保存按钮
        modifyRightImage(R.drawable.device_save);

        tv_page_title.setText(getString(R.string.set_reboot_and_reset));

        btn_resume_factory = (Button) getView().findViewById(R.id.btn_resume_factory);
        btn_remote_reboot = (Button) getView().findViewById(R.id.btn_remote_reboot);
        btn_factory_default = (Button) getView().findViewById(R.id.btn_factory_default);
        ll_resume_factory = (LinearLayout) getView().findViewById(R.id.ll_resume_factory);
        ll_remote_reboot = (LinearLayout) getView().findViewById(R.id.ll_remote_reboot);
        btn_shutdown = (Button) getView().findViewById(R.id.btn_shutdown);
        ll_alert_audio = (LinearLayout) getView().findViewById(R.id.ll_alert_audio);
        ll_led = (LinearLayout) getView().findViewById(R.id.ll_led);
        ll_device_auto = (LinearLayout) getView().findViewById(R.id.ll_device_auto);
        ll_device_week_plan = (LinearLayout) getView().findViewById(R.id.ll_device_week_plan);
        iv_enable = (ImageView) getView().findViewById(R.id.iv_enable);
        tv_device_auto_mode = (TextView) getView().findViewById(R.id.tv_device_auto_mode);
        tv_device_week_plan = (TextView) getView().findViewById(R.id.tv_device_week_plan);
        tv_device_auto_time = (TextView) getView().findViewById(R.id.tv_device_auto_time);
        tv_device_run_time = (TextView) getView().findViewById(R.id.tv_device_run_time);
        rl_device_upgrade = (RelativeLayout) getView().findViewById(R.id.rl_device_upgrade);
        // The upgrade row and its icon start hidden, but btn_device_upgrade still gets the click
        // listener below.
        rl_device_upgrade.setVisibility(View.GONE);
        iv_device_upgrade = (ImageView) getView().findViewById(R.id.iv_device_upgrade);
        iv_device_upgrade.setVisibility(View.GONE);
        btn_device_upgrade = (Button) getView().findViewById(R.id.btn_device_upgrade);

        // The fragment is the single listener for all of these views; onClick tells them apart by
        // view id, and right_operate is the save button shown above.
        btnView(right_operate, btn_resume_factory, btn_remote_reboot, btn_factory_default, btn_shutdown, btn_device_upgrade, iv_enable, ll_device_week_plan, tv_device_auto_mode, tv_device_auto_time);

    }

    /**
     * Gives each view this fragment as its click listener.
     */
    private void btnView(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    @Override
    protected void setUpView() {
        // The receiver is registered before any request goes out, so replies to the device-info
        // and maintenance requests cannot arrive unheard.
        regFilter();
        DID = getArguments().getString("DID");
        DeviceVO deviceVO = FList.getInstance().getDeviceVOById(DID);

        // The add order fixes positions: everyweek at 0, everyday at 1, once at 2.
        modeList.add(new ItemVO(AUTO_MODE_EVERYWEEK, getString(R.string.device_auto_everyweek)));
        modeList.add(new ItemVO(AUTO_MODE_EVERYDAY, getString(R.string.device_auto_everyday)));
        modeList.add(new ItemVO(AUTO_MODE_ONCE, getString(R.string.device_auto_once)));

        // The first constructor argument is the name kept in the mask and list order; the second
        // is the label shown to the user.
        weekList.add(new ItemVO("0", getString(R.string.week_sun)));
        weekList.add(new ItemVO("1", getString(R.string.week_mon)));
        weekList.add(new ItemVO("2", getString(R.string.week_tue)));
        weekList.add(new ItemVO("3", getString(R.string.week_wed)));
        weekList.add(new ItemVO("4", getString(R.string.week_thu)));
        weekList.add(new ItemVO("5", getString(R.string.week_fri)));
        weekList.add(new ItemVO("6", getString(R.string.week_sat)));

        // progressShow is set together with pd, so whichever path later sees the flag set
        // dismisses pd exactly once.
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        // The countdown's first tick, fired at once, asks for device info; the reply path then
        // continues the loading.
        loadingOperate();
    }

    /**
     * Asks for confirmation; OK shows the loading dialog, clears the stored password and sends the
     * FactoryDefault request, and either button closes the dialog.
     */
    private void resumeDefault() {
        adialog = Utils.dialog(mcontext, getString(R.string.set_resume_factory), getString(R.string.confirm_resume_factory), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fast repeat tap is ignored entirely and leaves the dialog open.
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                if (v.getId() == R.id.btn_ok) {
                    progressShow = true;
                    pd = Utils.loading(mcontext, getString(R.string.loading));
                    // The saved password is cleared before the command is sent, whatever the reset
                    // result turns out to be.
                    pwdEmpty();

                    // The request line is passed as a raw HTTP string; the answer comes back to
                    // this screen through the broadcast receiver.
                    DevicesManage.getInstance().cmd902(DID, "PUT /System/FactoryDefault HTTP/1.0", "");
                }
                adialog.dismiss();
            }
        });
    }

    /**
     * Same flow as resumeDefault, with the same title and message; only the request path differs:
     * FactoryDefaultV2.
     */
    private void resumeFactory() {
        adialog = Utils.dialog(mcontext, getString(R.string.set_resume_factory), getString(R.string.confirm_resume_factory), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                if (v.getId() == R.id.btn_ok) {
                    progressShow = true;
                    pd = Utils.loading(mcontext, getString(R.string.loading));
                    pwdEmpty();

                    DevicesManage.getInstance().cmd902(DID, "PUT /System/FactoryDefaultV2 HTTP/1.0", "");
                }
                adialog.dismiss();
            }
        });
    }

    /**
     * 恢复出厂设置，清空设备密码
     */
    private void pwdEmpty() {
        // The device for DID must exist in FList, because the result is used without a null check.
        DeviceVO deviceVO = FList.getInstance().getDeviceVOById(DID);
        deviceVO.setPassword("");
        // FList is updated in memory in both cases; the "isLocal" preference then chooses where
        // the change is stored: the local database or a web POST.
        boolean isLocal = session.getBoolean("isLocal", false);
        FList.getInstance().update(deviceVO);

        if (isLocal) {
            DBManager.updateDevice(mcontext, deviceVO);
        } else {
            String url = "https://www.cloud.example/tool/webapi/private/index.php/updatecam/";
            StringBuffer sb = new StringBuffer();
            sb.append(url);
            // accumulate on a fresh key acts like put; "pwd" carries the empty password just set
            // above.
            JSONObject params = new JSONObject();
            try {
                params.accumulate("id", deviceVO.getId() + "");
                params.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
                params.accumulate("account", session.getString("account", ""));
                params.accumulate("did", deviceVO.getDid());
                params.accumulate("username", deviceVO.getUsername());
                params.accumulate("pwd", deviceVO.getPassword());
                params.accumulate("alias", deviceVO.getName());
            } catch (Exception e) {
                Log.e("RebootResetSetFragment", e.toString(), e);
            }

            // The handler ignores every message, so the POST result does not change anything on
            // this screen; it is created on the dialog click thread.
            HttpOperate.request(new Handler() {
                @Override
                public void handleMessage(Message msg) {

                }
            }, sb.toString(), HttpOperate.METHOD_POST, params.toString());
        }
    }

    // 获取自动重启&重置信息
    private void getAutoRebootInfo(NodeList nodelist) {
        // Only the four named child elements are read; others are skipped, and a missing one keeps
        // the field's previous value.
        for (int i = 0; i < nodelist.getLength(); i++) {
            Node node = nodelist.item(i);
            if (node.getNodeName().equals("Enable")) {
                enable = node.getFirstChild().getNodeValue();
            } else if (node.getNodeName().equals("Mode")) {
                mode = node.getFirstChild().getNodeValue();
            } else if (node.getNodeName().equals("WeekDayMask")) {
                weekDayMask = node.getFirstChild().getNodeValue();
            } else if (node.getNodeName().equals("MaintemanceTime")) {
                maintemanceTime = node.getFirstChild().getNodeValue();
            }
        }
        // Boolean.parseBoolean returns true only for "true" in any case; anything else, including
        // the initial "false", hides the schedule section.
        boolean enableFlag = Boolean.parseBoolean(enable);
        if (enableFlag) {
            ll_device_auto.setVisibility(View.VISIBLE);
        } else {
            ll_device_auto.setVisibility(View.GONE);
        }
        iv_enable.setSelected(enableFlag);

        // Example: mask "0100010" selects items 1 and 5, Monday and Friday, and shows their labels
        // joined by a comma. Earlier selections are only added to, never cleared here, and an
        // empty mask leaves list and text as they were.
        if ((weekDayMask != null) && (weekDayMask.length() > 0)) {
            for (int i = 0; i < weekDayMask.length(); i++) {
                if ("1".equals(weekDayMask.substring(i, i + 1))) {
                    weekList.get(i).setSelected(true);
                }
            }
            String temp = weekList.stream().filter(itemVO -> itemVO.getSelected() != null && itemVO.getSelected()).map(ItemVO::getValue).collect(Collectors.joining(","));
            tv_device_week_plan.setText(temp);
        }
        // Only everyweek shows the weekday row here; other modes leave its visibility as it was.
        if (AUTO_MODE_EVERYWEEK.equals(mode)) {
            ll_device_week_plan.setVisibility(View.VISIBLE);
        } else if (AUTO_MODE_EVERYDAY.equals(mode)) {
        } else if (AUTO_MODE_ONCE.equals(mode)) {
        }
        // mode must equal one of the three names in modeList, because get() on an empty Optional
        // throws NoSuchElementException.
        ItemVO itemVO = modeList.stream().filter(iv -> iv.getName().equals(mode)).findFirst().get();
        itemVO.setSelected(true);
        String modeStr = itemVO.getValue();
        tv_device_auto_mode.setText(modeStr);

        // The pattern keeps the hour and fixes minutes and seconds as literal zeros, so at 14:25
        // the default becomes "140000".
        String timeFormat = "HH0000";
        String dateFromat = "yyyy-MM-dd";
        Date now = new Date();
        String timeStr = DateConvertUtils.convertDate(now, timeFormat);
        // For a value ending "T033000", coreTimes[1] is "033000" and replaces the hour-based
        // default.
        if (maintemanceTime != null && maintemanceTime.contains("T")) {
            String[] coreTimes = maintemanceTime.split("T");
            timeStr = coreTimes[1];
        }
        Calendar calendar = Calendar.getInstance();
        // The next run is shown as tomorrow at the stored time: tomorrow's date is joined with
        // timeStr and parsed back as "yyyy-MM-dd HHmmss".
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        Date runDate = DateConvertUtils.convertStrByDate(DateConvertUtils.convertDate(calendar.getTime(), dateFromat) + " " + timeStr, "yyyy-MM-dd HHmmss");
        calendar.setTime(runDate);
        String runTime = DateConvertUtils.convertDate(runDate, "yyyy-MM-dd HH:mm:ss");
        // With timeStr "033000", the auto time reads "03:30:00" and the run time reads tomorrow's
        // date followed by 03:30:00.
        String zoneTime = DateConvertUtils.convertDate(runDate, "HH:mm:ss");

        tv_device_auto_time.setText(zoneTime);
        tv_device_run_time.setText(runTime);
    }

    /**
     * Covers the actions this screen reacts to; see receiverCallback for what each one does.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        filter.addAction("com.welteren.gcd10000.RET_REMOTE_REBOOT");
        filter.addAction("com.welteren.gcd10000.RET_RESUME_FACTORY");
        filter.addAction("com.welteren.gcd10000.RET_GET_NETWORK_INFO");
        filter.addAction("com.welteren.gcd10000.RET_GET_NETCFG");
        filter.addAction("com.welteren.gcd10000.RET_GET_VENC_PROMPT");
        filter.addAction("com.welteren.gcd10000.RET_SET_VENC_PROMPT");
        filter.addAction("com.welteren.gcd10000.GET_LIGHT");
        filter.addAction("com.welteren.gcd10000.SET_LIGHT");
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        // Built once per registration; onDestroy needs this reference to unregister.
        receiverCallback = receiverCallback();
        // Broadcasts from other apps are kept out: from Android 13 by the not-exported flag, and
        // before it, where that flag is ignored, by a signature permission that only this app holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mcontext.registerReceiver(receiverCallback, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mcontext.registerReceiver(receiverCallback, filter,
                    mcontext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that come too quickly after the last one are dropped before any dispatch.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        int id_v = v.getId();
        if (id_v == R.id.right_operate) {// 保存
            // When Utils.isSetAuth returns true for the device, the action stops here; the same
            // guard stands before every command that changes the device.
            if (Utils.isSetAuth(mcontext, FList.getInstance().getDeviceVOById(DID))) {
                return;
            }

            // Sends the current field values as they are; nothing is checked here first.
            saveAutoReboot();

        } else if (id_v == R.id.btn_factory_default) {
            if (Utils.isSetAuth(mcontext, FList.getInstance().getDeviceVOById(DID))) {
                return;
            }
            resumeDefault();
        } else if (id_v == R.id.btn_resume_factory) {
            if (Utils.isSetAuth(mcontext, FList.getInstance().getDeviceVOById(DID))) {
                return;
            }
            resumeFactory();
        } else if (id_v == R.id.btn_remote_reboot) {
            if (Utils.isSetAuth(mcontext, FList.getInstance().getDeviceVOById(DID))) {
                return;
            }
            remoteReboot();
        } else if (id_v == R.id.iv_enable) {
            // The icon's selected state is the source of truth: it is flipped, the schedule
            // section follows it, and enable becomes "true" or "false" to match.
            boolean selected = iv_enable.isSelected();
            iv_enable.setSelected(!selected);
            if (!selected) {
                ll_device_auto.setVisibility(View.VISIBLE);
            } else {
                ll_device_auto.setVisibility(View.GONE);
            }
            enable = String.valueOf(!selected);
        } else if (id_v == R.id.tv_device_auto_mode) {
            // AUTO_TYPE is set before the dialog opens so that onItemClick routes item taps to the
            // mode list.
            AUTO_TYPE = 0;

            modeAdapter = new ItemListAdapter(getActivity(), modeList);

            autoDialog = Utils.dialog(mcontext, false, modeAdapter, this);
        } else if (id_v == R.id.tv_device_auto_time) {
            // Without a stored time, the picker starts at the current hour with zero minutes and
            // seconds.
            String dateFormat = "HH0000";
            Calendar calendar = Calendar.getInstance();
            Date now = calendar.getTime();
            String timeStr = DateConvertUtils.convertDate(now, dateFormat);
            if (maintemanceTime != null && maintemanceTime.contains("T")) {
                String[] coreTimes = maintemanceTime.split("T");
                timeStr = coreTimes[1];
            }
            // timeStr needs at least six digits; "033000" becomes TimeVO(3, 30, 0).
            TimeVO timevo = new TimeVO(Integer.parseInt(timeStr.substring(0, 2)), Integer.parseInt(timeStr.substring(2, 4)), Integer.parseInt(timeStr.substring(4, 6)));

            autoDialog = Utils.dialogTime(mcontext, timevo, this);
        } else if (id_v == R.id.ll_device_week_plan) {
            // AUTO_TYPE 1 makes onItemClick toggle weekdays instead of picking a mode.
            AUTO_TYPE = 1;
            weekAdapter = new ItemListAdapter(getActivity(), weekList);

            // This fragment is passed both as item listener and as click listener, so weekday taps
            // and the btn_dialog_ok confirm both come back here.
            autoDialog = Utils.dialog(mcontext, true, weekAdapter, this, this);
        } else if (id_v == R.id.btn_dialog_ok) {// 计划
            // Confirming the weekday dialog commits the toggles: the label text and weekDayMask
            // are both rebuilt from weekList.
            String temp = weekList.stream().filter(itemVO -> itemVO.getSelected() != null && itemVO.getSelected()).map(ItemVO::getValue).collect(Collectors.joining(","));
            tv_device_week_plan.setText(temp);

            // One character per day in list order; Monday and Friday selected give "0100010".
            weekDayMask = weekList.stream().map(itemVO -> itemVO.getSelected() != null && itemVO.getSelected() ? "1" : "0").collect(Collectors.joining(""));

            if (autoDialog != null) {
                autoDialog.dismiss();
                autoDialog = null;
            }
        } else if (id_v == R.id.btn_ok || id_v == R.id.btn_cancel) {// 设置自动重启&重置时间
            // Only OK applies the picked time; cancel just closes the picker.
            if (id_v == R.id.btn_ok) {
                View rootView = v.getRootView();
                WheelView wv_hour = (WheelView) rootView.findViewById(R.id.date_hour);
                WheelView wv_minute = (WheelView) rootView.findViewById(R.id.date_minute);
                WheelView wv_second = (WheelView) rootView.findViewById(R.id.date_second);
                // 获取选中的时间
                int hour = wv_hour.getCurrentItem();
                int minute = wv_minute.getCurrentItem();
                int second = wv_second.getCurrentItem();
                // The wheel's item index is taken as the value, so item 0 means 00.
                Log.e("RebootResetSetFragment", "hour=" + hour + ",minute=" + minute + ",second=" + second);
                // 格式化时间
                String formatTime = formatTime(":", hour, minute, second);
                // The date part before "T" is kept and the time after it is replaced; with hour 3,
                // minute 5 and second 0 the stored value ends in "T030500". If there was no "T",
                // the whole old value is kept as the date part.
                String[] coreTimes = maintemanceTime.split("T");
                maintemanceTime = coreTimes[0] + "T" + formatTime("", hour, minute, second);

                // The run time text is built directly from tomorrow's date and the colon-formatted
                // time, without parsing.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                Date runDate = calendar.getTime();
                String cameraDate = DateConvertUtils.convertDate(runDate, "yyyy-MM-dd");
                String runDateStr = cameraDate + " " + formatTime;

                tv_device_auto_time.setText(formatTime);
                tv_device_run_time.setText(runDateStr);
            }
            if (autoDialog != null) {
                autoDialog.dismiss();
                autoDialog = null;
            }
        }
    }

    // 格式化时间
    private String formatTime(String splitStr, int hour, int minute, int second) {
        // Values below 10 get a leading zero: (":", 3, 5, 0) gives "03:05:00" and ("", 3, 5, 0)
        // gives "030500".
        String hourStr = String.valueOf(hour).length() > 1 ? String.valueOf(hour) : "0" + hour;
        String minuteStr = String.valueOf(minute).length() > 1 ? String.valueOf(minute) : "0" + minute;
        String secondStr = String.valueOf(second).length() > 1 ? String.valueOf(second) : "0" + second;
        return hourStr + splitStr + minuteStr + splitStr + secondStr;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Mode branch: one mode is chosen and the dialog closes right away.
        if (AUTO_TYPE == 0) {// 模式
            // All modes are cleared first, so the toggle below always ends selected and exactly
            // one mode stays marked.
            modeList.forEach(itemVO -> itemVO.setSelected(false));
            // Position 0 is everyweek, the only mode that shows the weekday row.
            if (position == 0) {
                ll_device_week_plan.setVisibility(View.VISIBLE);
            } else {
                ll_device_week_plan.setVisibility(View.GONE);
            }
            ItemVO itemVO = modeList.get(position);
            Boolean selected = itemVO.getSelected();
            if (selected != null && selected) {
                itemVO.setSelected(false);
            } else {
                itemVO.setSelected(true);
            }
            modeAdapter.updateListData(modeList);
            // The name goes into the Mode element on save; the label is what the user sees.
            mode = itemVO.getName();
            tv_device_auto_mode.setText(itemVO.getValue());

            if (autoDialog != null) {
                autoDialog.dismiss();
                autoDialog = null;
            }
        } else {
            // Weekday taps only toggle the list item; weekDayMask changes when btn_dialog_ok is
            // pressed.
            ItemVO itemVO = weekList.get(position);
            Boolean selected = itemVO.getSelected();
            if (selected != null && selected) {
                itemVO.setSelected(false);
            } else {
                itemVO.setSelected(true);
            }
            weekAdapter.updateListData(weekList);
        }
    }

    /**
     * Builds the AutoMaintenance XML from the four fields verbatim and sends it. The flag is set
     * first so the ResponseStatus answer is reported as a save.
     */
    private void saveAutoReboot() {
        isSaveAutoReboot = true;
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>")
                .append("<AutoMaintenance Version=\"1.0\">")
                .append("<Enable>").append(enable).append("</Enable>")
                .append("<Mode>").append(mode).append("</Mode>")
                .append("<WeekDayMask>").append(weekDayMask).append("</WeekDayMask>")
                .append("<MaintemanceTime>").append(maintemanceTime).append("</MaintemanceTime>")
                .append("</AutoMaintenance>");
        // The request line, a blank line, then the XML body travel as one string.
        DevicesManage.getInstance().cmd902(DID, "PUT /System/DeviceAutoMaintenance \r\n\r\n " + sb.toString(), "");
    }

    private void remoteReboot() {
        // OK shows the loading dialog and asks DevicesManage to reboot the device; the outcome
        // comes back as RET_REMOTE_REBOOT.
        adialog = Utils.dialog(mcontext, getString(R.string.set_remote_reboot), getString(R.string.confirm_remote_reboot), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                if (v.getId() == R.id.btn_ok) {
                    progressShow = true;
                    pd = Utils.loading(mcontext, getString(R.string.loading));

                    DevicesManage.getInstance().remoteReboot(DID);
                }
                adialog.dismiss();
            }
        });
    }

    /**
     * Builds the receiver that reacts to every device answer on this screen, branching on the
     * intent action.
     */
    BroadcastReceiver receiverCallback() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any handled broadcast first closes a showing loading dialog, whatever its
                // action.
                if (progressShow) {
                    progressShow = false;
                    pd.dismiss();
                }
                String action = intent.getAction();
                if ("com.welteren.gcd10000.RET_DEVICEINFO".equals(action)) {// 获取设备信息
                    String did = intent.getStringExtra("DID");
                    if (!DID.equals(did)) {
                        return;
                    }
                    // Stopping the countdown keeps it from finishing the activity once info has
                    // arrived.
                    if (timeoutOperate != null) {
                        timeoutOperate.cancel();
                    }
                    String model = intent.getStringExtra("model");
                    String version = intent.getStringExtra("version");

                    // The answer to this GET arrives as GET_SET_CONFIG_BY_HTTP with an
                    // AutoMaintenance document.
                    DevicesManage.getInstance().cmd902(DID, "GET /System/DeviceAutoMaintenance", "");
                } else if ("com.welteren.gcd10000.GET_DEVICE_VERSION".equals(action)) {
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }

                    String isSTAmode = intent.getStringExtra("isSTAmode");
                    String isUpdate = intent.getStringExtra("isUpdate");
                    // Kept for upgradeOperate, which sends it with the update request.
                    m_random = intent.getStringExtra("random");
                    // An empty isSTAmode, or any value other than "true", shows the no-LAN toast
                    // and stops.
                    if (Tools.isEmpty(isSTAmode) || (!Tools.isEmpty(isSTAmode) && !Boolean.parseBoolean(isSTAmode))) {
                        Toast.makeShort(mcontext, getString(R.string.current_device_no_lan));
                        return;
                    }
                    if (Tools.isEmpty(isUpdate) || (!Tools.isEmpty(isUpdate) && !Boolean.parseBoolean(isUpdate))) {
                        Toast.makeShort(mcontext, getString(R.string.current_latest_version));
                        return;
                    }
                    String boardVersion = intent.getStringExtra("boardVersion");
                    String serverVersion = intent.getStringExtra("serverVersion");
                    // OK on the upgrade dialog shows an upgrading spinner and starts the upgrade
                    // countdown.
                    dialogUpgrade = Utils.dialogUpgrade(mcontext, boardVersion, serverVersion, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getId() == R.id.btn_ok) {
                                progressShow = true;
                                pd = Utils.loading(mcontext, getString(R.string.device_upgrading));
                                upgradeOperate();
                            }
                            dialogUpgrade.dismiss();
                        }
                    });
                } else if ("com.welteren.gcd10000.SET_DEVICE_UPDATE".equals(action)) {// 设置设备升级
                    String result = intent.getStringExtra("result");
                    // Only a "failed" result produces a toast; any other result is ignored here.
                    if ("failed".equals(result)) {
                        String isSTAmode = intent.getStringExtra("isSTAmode");
                        String isUpdate = intent.getStringExtra("isUpdate");
                        if (Tools.isEmpty(isSTAmode) || (!Tools.isEmpty(isSTAmode) && !Boolean.parseBoolean(isSTAmode))) {
                            Toast.makeShort(mcontext, getString(R.string.current_device_no_lan));
                        }

                        if (Tools.isEmpty(isUpdate) || (!Tools.isEmpty(isUpdate) && !Boolean.parseBoolean(isUpdate))) {
                            Toast.makeShort(mcontext, getString(R.string.current_latest_version));
                            return;
                        }
                    }
                } else if ("com.welteren.gcd10000.RET_GET_NETWORK_INFO".equals(action)) {// 获取网络信息
                    String result = intent.getStringExtra("result");
                    // A successful network info answer leads to the next request, getNetcfg, for
                    // the same DID.
                    if ("ok".equals(result)) {
                        DevicesManage.getInstance().getNetcfg(DID);
                    } else {
                        if (progressShow) {
                            progressShow = false;
                            pd.dismiss();
                        }
                        Utils.errorMessage(mcontext, result);
                    }
                } else if ("com.welteren.gcd10000.RET_GET_NETCFG".equals(action)) {// 获取网络配置
                    if (!DID.equals(intent.getStringExtra("DID"))) {
                        return;
                    }
                    String result = intent.getStringExtra("result");
                    if ("ok".equals(result)) {
                        ArrayList<NetworkVO> networks = (ArrayList<NetworkVO>) intent.getSerializableExtra("network");
                        for (NetworkVO network : networks) {
                            String name = network.getType();
                            String ip = network.getIp();
                            String mac = network.getMac();
                        }
                    } else {
                        Utils.errorMessage(mcontext, result);
                    }
                } else if ("com.welteren.gcd10000.RET_GET_VENC_PROMPT".equals(action)) {// 获取提示音开关
                    String result = intent.getStringExtra("result");
                    if ("ok".equals(result)) {
                        String p_switch = intent.getStringExtra("switch");
                    } else {
                        Utils.errorMessage(mcontext, result);
                    }
                } else if ("com.welteren.gcd10000.RET_SET_VENC_PROMPT".equals(action)) {// 设置提示音开关
                    String result = intent.getStringExtra("result");
                    if ("ok".equals(result)) {
                    } else {
                        Utils.errorMessage(mcontext, result);
                    }
                } else if ("com.welteren.gcd10000.GET_LIGHT".equals(action)) {
                    String result = intent.getStringExtra("result");
                    if ("ok".equals(result)) {
                    } else {
                        Utils.errorMessage(mcontext, result);
                    }
                } else if ("com.welteren.gcd10000.SET_LIGHT".equals(action)) {
                    String result = intent.getStringExtra("result");
                    if ("ok".equals(result)) {
                    } else {
                        Utils.errorMessage(mcontext, result);
                    }
                } else if ("com.welteren.gcd10000.RET_REMOTE_REBOOT".equals(action)) {// 远程重启
                    String result = intent.getStringExtra("result");
                    if ("ok".equals(result)) {
                        // Only the exact result "ok" counts as success.
                        Toast.makeShort(mcontext, getString(R.string.remote_reboot_success));
                    } else {
                        Toast.makeShort(mcontext, getString(R.string.remote_reboot_failed));
                    }
                } else if ("com.welteren.gcd10000.RET_RESUME_FACTORY".equals(action)) {// 重置设备
                    String result = intent.getStringExtra("result");
                    if ("ok".equals(result)) {
                        Toast.makeShort(mcontext, getString(R.string.resume_factory_success));
                        // A successful reset closes the activity after the toast.
                        getActivity().finish();
                    } else {
                        Toast.makeShort(mcontext, getString(R.string.resume_factory_failed));
                    }
                } else if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(action)) {// GET_SET_CONFIG_BY_HTTP返回
                    String result = intent.getStringExtra("result");
                    String http = intent.getStringExtra("http");
                    // result must be present here, since equals is called on it.
                    if (!result.equals("ok")) {
                        Log.e("RebootResetSetFragment", "get audio set failed,http=" + http);
                        return;
                    }
                    Log.e("RebootResetSetFragment", "http=" + http);
                    int responseCode = 0;
                    String xmlStr = "";
                    // The tag is matched with a space or with ">" so the root element is found
                    // with or without attributes; everything before it, such as HTTP header lines,
                    // is cut off.
                    if (http.contains("<AutoMaintenance ") || http.contains("<AutoMaintenance>")) {
                        responseCode = 1;
                        xmlStr = http.substring(http.indexOf("<AutoMaintenance"), http.length());
                    } else if (http.contains("<ResponseStatus ") || http.contains("<ResponseStatus>")) {
                        responseCode = 2;
                        xmlStr = http.substring(http.indexOf("<ResponseStatus"), http.length());
                    }
                    // A reply with neither root element is ignored.
                    if (responseCode == 0) {
                        return;
                    }
                    // A null node list means the XML could not be read, so the reply is dropped.
                    NodeList nodeList = Utils.getNodeList(xmlStr);
                    if (nodeList == null) {
                        return;
                    }
                    if (responseCode == 1) {
                        getAutoRebootInfo(nodeList);
                    } else if (responseCode == 2) {
                        // The state stays "-1" when no statusCode node is present. 0 counts as
                        // success and any other value as failure.
                        String state = "-1";
                        for (int j = 0; j < nodeList.getLength(); j++) {
                            Node node = nodeList.item(j);
                            if (node.getNodeName().equals("statusCode")) {
                                state = node.getFirstChild().getNodeValue();
                            }
                        }
                        // isSaveAutoReboot picks between save messages and factory-reset messages,
                        // and it is cleared only on the save branch.
                        if (!"0".equals(state)) {
                            if (isSaveAutoReboot) {
                                isSaveAutoReboot = false;
                                Toast.makeShort(mcontext, getString(R.string.setting_save_failed));
                            } else {
                                Toast.makeShort(mcontext, getString(R.string.resume_factory_failed));
                            }
                        } else {
                            if (isSaveAutoReboot) {
                                isSaveAutoReboot = false;
                                Toast.makeShort(mcontext, getString(R.string.save_success));
                            } else {
                                Toast.makeShort(mcontext, getString(R.string.resume_factory_success));
                            }
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timers are cancelled as well, so no later tick can finish the activity of a
        // destroyed fragment.
        mcontext.unregisterReceiver(receiverCallback);
        if (timeoutOperate != null) {
            timeoutOperate.cancel();
        }
        if (upgradeOperate != null) {
            upgradeOperate.cancel();
        }
    }

    /**
     * Device-info countdown; it is cancelled early when RET_DEVICEINFO for this DID arrives.
     */
    private Timer timeoutOperate;
    private Timer upgradeOperate;
    private Timer resetOperate;
    /**
     * Token from the device-version broadcast, passed to setDeviceUpdate.
     */
    private String m_random;
    private AlertDialog dialogUpgrade;
    private ProgressDialog pd;
    /**
     * True only while pd is showing; every dismiss path checks and clears it before dismissing.
     */
    private boolean progressShow = false;

    /**
     * Ticks once a second from now. The first tick moves longestLoading from 10 to 9 and requests
     * device info; the tenth tick, about nine seconds later, reaches 0, closes the spinner, resets
     * the counter to 10 and finishes the activity.
     */
    private void loadingOperate() {
        timeoutOperate = new Timer("get_device_info_timeout_operate");
        timeoutOperate.schedule(new TimerTask() {
            @Override
            public void run() {
                longestLoading--;
                if (longestLoading == 9) {
                    DevicesManage.getInstance().getDeviceInfo(DID);
                }

                if (longestLoading == 0) {
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    longestLoading = 10;
                    timeoutOperate.cancel();
                    // TimerTask runs on the Timer's own thread, so finish is posted to the main
                    // looper.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().finish();
                        }
                    });
                }
            }
        }, 0, 1000);
    }

    /**
     * The post-decrement compares the value before subtracting, so ticks see 5, 4, 3, 2, 1, 0 and
     * the sixth tick, about five seconds in, fires. The counter then goes back to 5, and the
     * activity finishes with result 1.
     */
    private void resetOperate() {
        resetOperate = new Timer("get_device_info_timeout_operate");
        resetOperate.schedule(new TimerTask() {
            @Override
            public void run() {
                if (longestReset-- == 0) {
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    resetOperate.cancel();
                    longestReset = 5;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().setResult(1);
                            getActivity().finish();
                        }
                    });
                }
            }
        }, 0, 1000);
    }

    // 升级超时处理
    private void upgradeOperate() {
        upgradeOperate = new Timer("device_upgrade_timeout_operate");
        upgradeOperate.schedule(new TimerTask() {
            @Override
            public void run() {
                longestUpgrade--;
                if (longestUpgrade == 7) {
                    DevicesManage.getInstance().setDeviceUpdate(DID, m_random);
                }

                if (longestUpgrade == 0) {
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    upgradeOperate.cancel();
                    longestUpgrade = 8;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().setResult(1);
                            getActivity().finish();
                        }
                    });
                }
            }
        }, 0, 1000);
    }

    /**
     * Start values for the three countdowns; each timer restores its own value when it reaches
     * zero, so a later run starts from the same count.
     */
    private int longestLoading = 10;
    private int longestReset = 5;
    private int longestUpgrade = 8;
}
