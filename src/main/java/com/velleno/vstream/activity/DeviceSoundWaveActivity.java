/*
 * Lets the user pick a Wi-Fi network and password, plays both as a sound wave to a nearby device,
 * then searches the network for that device and opens DeviceAddActivity with its DID. submit
 * checks the input, starts SoundWaveManage playback, stores the password through DBManager and
 * posts delayedSearch for 30 s later. openSearch starts ShakeManager and a one-second countdown
 * Timer, and the handler's case 18 accepts a JSON reply only when its sid matches this session's
 * random soundWaveId. The Timer thread calls closeSound and closeSearch, so every view change goes
 * through mHandler messages. The flags isSoundWave and isOpenSearch, the countdown sendTime and
 * the accepted DID are shared by all these paths.
 */
package com.velleno.vstream.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.core.utils.WifiAdmin;
import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.welteren.soundwave.SoundWaveManage;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.SoundWaveAdapter;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.WiFiVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DeviceSoundWaveActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static String TAG = "DeviceSoundWaveActivity";

    private LinearLayout ll_search_result, ll_result;
    private ImageView iv_ssid_select, iv_pwd_show_hide, iv_wifi_reflash, iv_wifi_close, iv_result;
    private TextView tv_ssid, tv_result, tv_time;
    private EditText et_pwd;
    private Button btn_submit;
    private Activity mcontext;
    private SoundWaveAdapter soundWaveAdapter;
    private WifiAdmin wifiAdmin;
    private ProgressDialog pd;
    private AnimationDrawable animation;
    private String SSID, password;
    private boolean progressShow = false;
    private AlertDialog dialog, dialogTimeout;
    private Timer timer;
    private boolean mIsShow = false;
    private List<APListVO> wifiList = new ArrayList<>();
    /**
     * Replaced in setUpView by a random value from 1000 to 9999. It is sent inside the sound wave,
     * and search replies are matched against it so that only a device that heard this session is
     * accepted.
     */
    private int soundWaveId = 1234;
    /**
     * isSoundWave makes submit ignore a second tap while playing. isOpenSearch keeps cancel and
     * delayedSearch from starting a second search.
     */
    boolean isSoundWave = false;
    boolean isOpenSearch = false;
    /**
     * Stays empty until the first matching device is accepted; once set, every later reply is
     * ignored.
     */
    private String DID;

    ToneGenerator toneGenerator;
    private static final int RADARDING_START = 1;
    private static final int SOUND_WAVE_ENBLE = 3;
    private static final int SOUND_WAVE_DISBLE = 4;
    private static final int TIMEOUT_SHOWDIALOG = 2;

    private static final int SEARCH_VISIBLE = 10002;
    private static final int SEARCH_GONE = 10001;
    private static final int SEARCH_TIME_LONG = 10000;
    private static final int SEARCH_TIMEOUT_ALERT = 10003;
    Timer timerMonitor;
    List<ScanResult> results;
    /**
     * Seconds left in the search countdown, decremented by the Timer thread and reset to 120 on
     * timeout; RADARDING_START also passes it to ShakeManager in milliseconds.
     */
    int sendTime = 120;
    int sendCount = 10;
    /**
     * Created in a field initializer without a Looper, so it runs on the thread that builds the
     * activity; the Timer thread sends messages here so the views are touched only on that thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case RADARDING_START:
                    // Registers this handler with ShakeManager and converts seconds to
                    // milliseconds, so 120 becomes 120000.
                    ShakeManager.getInstance().setHandler(mHandler);
                    ShakeManager.getInstance().setSearchTime(sendTime * 1000);
                    ShakeManager.getInstance().shaking();
                    break;

                /**
                 * start play the sound wave
                 */
                case SOUND_WAVE_ENBLE:
                    // The animation kept here is the one SOUND_WAVE_DISBLE stops. Setting
                    // btn_submit selected is what makes onClick route the next tap to cancel
                    // instead of submit.
                    animation = (AnimationDrawable) iv_result.getDrawable();
                    animation.start();
                    ll_result.setVisibility(View.VISIBLE);
                    btn_submit.setSelected(true);
                    tv_result.setText(getString(R.string.sound_sending));
                    btn_submit.setText(getString(R.string.sound_pause));
                    break;
                /**
                 * pause the sound wave
                 */
                case SOUND_WAVE_DISBLE:
                    animation.stop();
                    // Clearing the selected state sends the next button tap to submit again.
                    btn_submit.setSelected(false);
                    tv_result.setText(getString(R.string.sound_paused));
                    btn_submit.setText(getString(R.string.sound_send));
                    break;

                /**
                 * judge whether display
                 */
                case 17:
                    Log.e(TAG, "测试是否显示");
                    break;
                case TIMEOUT_SHOWDIALOG:
                    break;
                case SEARCH_TIME_LONG:
                    // Shows the remaining seconds that the Timer thread has just written.
                    tv_time.setText(sendTime + " s");
                    break;
                case SEARCH_GONE:
                    ll_search_result.setVisibility(View.GONE);

                    break;
                case SEARCH_VISIBLE:
                    ll_search_result.setVisibility(View.VISIBLE);
                    break;
                case SEARCH_TIMEOUT_ALERT:
                    dialogTimeout = Utils.dialog(mcontext, getString(R.string.alert_info), getString(R.string.sound_search_timeout), true, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialogTimeout.dismiss();
                        }
                    });
                    break;
                // device found by the search
                case 18:
                    // The reply must carry ip, DID, sid and mac; a missing key makes getString
                    // throw, which the catch below logs.
                    String result = msg.obj.toString();
                    if (Tools.isEmpty(result)) {
                        return false;
                    }
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        String ip = jsonObj.getString("ip");
                        final String did = jsonObj.getString("DID");
                        final String sid = jsonObj.getString("sid");
                        String mac = jsonObj.getString("mac");
                        // Only DIDs of 17 or 19 characters pass; an 18-character value returns
                        // without doing anything.
                        if (Tools.isEmpty(did) || (did.length() != 19 && did.length() != 17)) {
                            return false;
                        }
                        // A DID is already accepted, so this reply is dropped; DeviceAddActivity
                        // therefore opens once per session.
                        if (!Tools.isEmpty(DID)) {
                            return false;
                        }
                        Log.i(TAG, "SoundWave did=" + did + ",ip=" + ip + ",mac=" + mac + ",sid=" + sid);
                        // The reply must echo this session's id; with soundWaveId 4821, only sid
                        // "4821" goes on.
                        if (null != sid && sid.equals(String.valueOf(soundWaveId))) {
                            // A device already in the local list is not added again: the screen
                            // shows a toast and closes.
                            if (FList.getInstance().isLocalDevice(did)) {
                                Toast.makeShort(mcontext, getString(R.string.device_exists, did));
                                finish();
                            } else {
                                DID = did;
                                searchComplate(did);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_sound_wave);
        Log.e(TAG, "onCreate");
        mcontext = this;
        initTitleView();
        initView();
        setUpView();
    }

    /**
     * Only three click listeners are set here; the refresh icon gets its listener in wifiDialog.
     */
    private void initView() {
        tv_page_title.setText(getString(R.string.menu_sound_wave));
        tv_ssid = (TextView) findViewById(R.id.tv_ssid);
        et_pwd = (EditText) findViewById(R.id.et_pwd);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        iv_ssid_select = (ImageView) findViewById(R.id.iv_ssid_select);
        iv_pwd_show_hide = (ImageView) findViewById(R.id.iv_pwd_show_hide);
        iv_result = (ImageView) findViewById(R.id.iv_result);
        tv_result = (TextView) findViewById(R.id.tv_result);
        ll_result = (LinearLayout) findViewById(R.id.ll_result);
        ll_search_result = (LinearLayout) findViewById(R.id.ll_search_result);
        tv_time = (TextView) findViewById(R.id.tv_time);
        btn_submit.setOnClickListener(this);
        iv_ssid_select.setOnClickListener(this);
        iv_pwd_show_hide.setOnClickListener(this);
    }

    private void setUpView() {
        // Math.random() * 9000 lies in [0, 9000), the cast gives 0 to 8999, and adding 1000 gives
        // 1000 to 9999.
        soundWaveId = (int) (Math.random() * 9000) + 1000;
        // Released in onDestroy.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
        // Prepares the player that submit later calls with player().
        SoundWaveManage.getInstance().initPlayer();
        initWifiInfo();
    }

    /**
     * Sound and search are stopped before leaving so that neither the Timer nor delayedSearch
     * fires afterwards. Request code 1 makes onActivityResult close this screen when
     * DeviceAddActivity returns.
     */
    private void searchComplate(String did) {
        if (isSoundWave) {
            closeSound();
        }
        closeSearch();
        Intent mIntent = new Intent(mcontext, DeviceAddActivity.class);
        mIntent.putExtra("DID", did);
        startActivityForResult(mIntent, 1);
        Toast.makeShort(mcontext, getString(R.string.add_device));
    }

    /**
     * Any state other than 3 shows the wifi_not_connect toast and returns before selectedWifi, so
     * SSID stays unset and submit will refuse.
     */
    private void initWifiInfo() {
        wifiAdmin = new WifiAdmin(mcontext);
        wifiAdmin.startScan();
        // get the scan result
        results = wifiAdmin.getWifiList();
        // decide whether to connect Wifi
        switch (wifiAdmin.checkState()) {
            case 3:
                break;
            default:
                Toast.makeShort(mcontext, getString(R.string.wifi_not_connect));
                return;
        }
        String foundSsid = wifiAdmin.getWifiInfo().getSSID();
        selectedWifi(foundSsid);
        // Skips networks with an empty name and names that Utils.isAPDevice flags.
        for (ScanResult sr : results) {
            String ssid = sr.SSID;
            int level = sr.level;
            if (Tools.isEmpty(ssid)) {
                continue;
            }
            if (com.velleno.vstream.utils.Utils.isAPDevice(ssid)) {
                continue;
            }
            // Shifts the dBm level upward, so -65 becomes 35.
            level += 100;
            APListVO member = new APListVO(ssid, level + "");
            // Only the network whose name equals the current SSID is marked selected.
            if (ssid.equals(SSID)) {
                member.setSelected(true);
            }
            wifiList.add(member);
        }
    }

    /**
     * Rescans on a new thread and rebuilds wifiList from scratch. The loading dialog opened by the
     * refresh tap is dismissed just after the scan starts, and a null scan result shows the
     * not-connected toast.
     */
    private void operateWifiInfo() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                wifiAdmin.startScan();
                if (progressShow) {
                    progressShow = false;
                    pd.dismiss();
                }
                results = wifiAdmin.getWifiList();
                if (results == null) {
                    Toast.makeShort(mcontext, getString(R.string.wifi_not_connect));
                    return;
                }
                wifiList.clear();
                for (ScanResult sr : results) {
                    String ssid = sr.SSID;
                    int level = sr.level;
                    if (Tools.isEmpty(ssid)) {
                        continue;
                    }
                    if (com.velleno.vstream.utils.Utils.isAPDevice(ssid)) {
                        continue;
                    }
                    APListVO member = new APListVO(ssid, level + "");
                    if (ssid.equals(SSID)) {
                        member.setSelected(true);
                    }
                    wifiList.add(member);
                }
            }
        }).start();
    }

    /**
     * Sets the music stream to 60% of its maximum, truncated: a maximum of 15 gives 9. Flags 0
     * means no volume UI is shown.
     */
    public void autoSetAudioVolumn() {
        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        double max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (max * 0.6), 0);
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps are dropped before any case runs.
        if (com.velleno.vstream.utils.Utils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_wifi_reflash:
                progressShow = true;
                pd = com.velleno.vstream.utils.Utils.loading(mcontext, getString(R.string.loading));
                operateWifiInfo();
                break;
            case R.id.iv_ssid_select:
                // Request code 2 makes onActivityResult read the connected network again when the
                // user returns from the system Wi-Fi settings.
                startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), 2);
                break;
            case R.id.iv_pwd_show_hide:
                if (!mIsShow) {
                    iv_pwd_show_hide.setSelected(true);
                    et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    iv_pwd_show_hide.setSelected(false);
                    et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                Editable etable = et_pwd.getText();
                // Puts the cursor back at the end of the text after the input type changes.
                Selection.setSelection(etable, etable.length());
                mIsShow = !mIsShow;
                break;
            case R.id.btn_submit:
                // The button is selected while the sound is playing, so a tap during playback
                // cancels it.
                if (!v.isSelected()) {
                    submit();
                } else {
                    cancel();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops the sound and starts the search at once, without waiting for delayedSearch; the flag
     * stops it from starting twice.
     */
    private void cancel() {
        closeSound();
        if (!isOpenSearch) {
            isOpenSearch = true;
            openSearch();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Handles taps in the list shown by wifiDialog. Every entry whose SSID equals the tapped
        // one ends up selected and all others are cleared, so duplicate names are all marked.
        APListVO member = wifiList.get(position);
        if (null == member) {
            return;
        }
        String ssid = member.getSsid();
        if (null != soundWaveAdapter) {
            for (APListVO m : wifiList) {
                m.setSelected(false);
                if (m.getSsid().equals(ssid)) {
                    m.setSelected(true);
                }
            }
            // refresh the adapter with the new selection
            soundWaveAdapter.update(wifiList);
        }
        selectedCommonWifi(ssid);
    }

    private void selectedCommonWifi(String ssid) {
        // Like selectedWifi, this keeps SSID bare, and submit() passes that form to the player
        // and the database.
        SSID = ssid;
        tv_ssid.setText(ssid);
    }

    /**
     * WifiInfo.getSSID wraps the name in quotes, so "\"Home\"" becomes Home. A stored password for
     * that SSID is then filled in. An empty input leaves SSID empty.
     */
    private void selectedWifi(String foundSsid) {
        SSID = foundSsid;
        if (!Tools.isEmpty(foundSsid)) {
            SSID = foundSsid.substring(1, foundSsid.length() - 1);
        }
        tv_ssid.setText(SSID);
        String pwd;
        WiFiVO w = DBManager.findWifi(mcontext, new WiFiVO(SSID));
        if (null != w) {
            pwd = w.getPwd();
            et_pwd.setText(pwd);
        }
    }

    /**
     * validate the input, play the sound wave and save the wifi password
     */
    private void submit() {
        // Checks run in order: SSID present, password present, at least 8 characters, no
        // apostrophe. The first that fails shows its toast and stops.
        password = et_pwd.getText().toString();
        if (Tools.isEmpty(SSID)) {
            Toast.makeShort(mcontext, getString(R.string.wifi_not_connect));
            return;
        }
        if (Tools.isEmpty(password)) {
            Toast.makeShort(mcontext, getString(R.string.device_pwd_valid));
            return;
        }
        if (password.length() < 8) {
            Toast.makeShort(mcontext, getString(R.string.wifi_pwd_length));
            return;
        }
        if (password.contains("'")) {
            Toast.makeShort(mcontext, getString(R.string.wifi_format_error));
            return;
        }
        // Playback is already running, so a second submit changes nothing.
        if (isSoundWave) {
            return;
        }
        isSoundWave = true;
        // The UI message is queued before playback starts, so the button flips to its pause state
        // even while player() is still running.
        mHandler.sendEmptyMessage(SOUND_WAVE_ENBLE);
        SoundWaveManage.getInstance().player(soundWaveId, SSID, password, 20, 3000);
        //back up to the database
        String pwd;
        // Writes only when the password is new or different: an update for a known SSID, an insert
        // otherwise.
        WiFiVO w = DBManager.findWifi(mcontext, new WiFiVO(SSID));
        if (null != w) {
            pwd = w.getPwd();
            if (!Tools.isEmpty(pwd) && pwd.equals(password)) {
                // do nothing

            } else {
                DBManager.updateWifi(mcontext, new WiFiVO(SSID, password));
            }
        } else {
            DBManager.addWifi(mcontext, new WiFiVO(SSID, password));
        }

        // The search starts 30 s after playback begins unless cancel starts it sooner; closeSearch
        // removes this post.
        mHandler.postDelayed(delayedSearch, 30000);
    }

    /**
     * Posted by submit to start the search 30 s later. closeSearch removes it, so a search that
     * already ended (device found, timeout, screen closed) is not started again.
     */
    private final Runnable delayedSearch = new Runnable() {
        @Override
        public void run() {
            // open the search if it is not running yet
            if (!isOpenSearch) {
                isOpenSearch = true;
                openSearch();
            }
        }
    };

    private void closeSound() {
        isSoundWave = false;
        SoundWaveManage.getInstance().stop();
        mHandler.sendEmptyMessage(SOUND_WAVE_DISBLE);
    }

    /**
     * The Timer is created only when none is running. It ticks every second after a one-second
     * delay. Because sendTime-- compares the old value, a count of 120 reaches the timeout check
     * on the 121st tick, about 121 s in. The timeout then stops the sound and search, resets the
     * count to 120 and shows the alert.
     */
    private void openSearch() {
        mHandler.sendEmptyMessage(RADARDING_START);
        mHandler.sendEmptyMessage(SEARCH_VISIBLE);
        if (timer == null) {
            timer = new Timer("player_device_searching");
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (sendTime-- <= 0) {
                        if (isSoundWave) {
                            DeviceSoundWaveActivity.this.closeSound();
                        }
                        DeviceSoundWaveActivity.this.closeSearch();
                        sendTime = 120;
                        mHandler.sendEmptyMessage(SEARCH_TIMEOUT_ALERT);
                    }
                    mHandler.sendEmptyMessage(SEARCH_TIME_LONG);
                }
            }, 1000, 1000);
        }
    }

    /**
     * Clears the flag, removes any pending delayedSearch, cancels the Timer, hides the panel and
     * stops ShakeManager. A second call only resends SEARCH_GONE and stopShaking, because the
     * Timer is already null.
     */
    private void closeSearch() {
        isOpenSearch = false;
        mHandler.removeCallbacks(delayedSearch);
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        mHandler.sendEmptyMessage(SEARCH_GONE);
        ShakeManager.getInstance().stopShaking();
    }

    /**
     * Builds the network-list dialog and creates soundWaveAdapter over wifiList, which onItemClick
     * then refreshes. The refresh icon inside it leads to operateWifiInfo through onClick.
     */
    protected void wifiDialog() {
        dialog = new AlertDialog.Builder(mcontext).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        View view = View.inflate(mcontext, R.layout.layout_wifi_sound_wave, null);
        iv_wifi_reflash = (ImageView) view.findViewById(R.id.iv_wifi_reflash);
        iv_wifi_reflash.setOnClickListener(this);
        iv_wifi_close = (ImageView) view.findViewById(R.id.iv_wifi_close);
        iv_wifi_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ListView lv_wifi_list = (ListView) view.findViewById(R.id.lv_wifi_list);
        soundWaveAdapter = new SoundWaveAdapter(mcontext, wifiList);
        lv_wifi_list.setAdapter(soundWaveAdapter);
        lv_wifi_list.setOnItemClickListener(this);
        dialog.setContentView(view);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stops playback and the search so that the Timer thread and delayedSearch do nothing after
     * the screen is gone, then frees the tone generator.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isSoundWave) {
            closeSound();
        }
        closeSearch();
        if (toneGenerator != null) {
            toneGenerator.release();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from DeviceAddActivity closes this screen whatever the result. Returning from
        // the Wi-Fi settings re-reads the SSID, and when not connected foundSsid stays empty, so
        // selectedWifi leaves SSID empty.
        if (requestCode == 1) {
            finish();
        } else if (requestCode == 2) {
            String foundSsid = "";
            switch (wifiAdmin.checkState()) {
                case 3:
                    wifiAdmin.startScan();
                    foundSsid = wifiAdmin.getWifiInfo().getSSID();
                    break;
                default:
                    Toast.makeShort(mcontext, getString(R.string.wifi_not_connect));
                    break;
            }
            selectedWifi(foundSsid);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
