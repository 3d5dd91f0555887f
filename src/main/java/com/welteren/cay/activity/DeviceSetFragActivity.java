/*
 * Hosts a single device settings page. The page is chosen by the integer "type" extra, which holds
 * the view id of the entry the caller used. onCreate reads the device id, name, type and device
 * type from the launching Intent. On a fresh start, showFragment maps that id to a settings
 * fragment, gives it a Bundle with "DID", "name" and "operateType", and adds it to
 * rl_frag_container tagged with a localized title. When the activity is recreated the fragment
 * manager restores the page it already added, so showFragment is skipped. A child result of 1 with
 * data is passed back to the caller as 1 and closes the activity.
 */
package com.welteren.cay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.welteren.cay.ui.settings.AlarmCaptureSetFragment;
import com.welteren.cay.ui.settings.AlarmSoundSetFragment;
import com.welteren.cay.ui.settings.AudioSetFragment;
import com.welteren.cay.ui.settings.CodecCfgSetFragment;
import com.welteren.cay.ui.settings.DeviceInfoFragment;
import com.welteren.cay.ui.settings.DeviceUpgradeFragment;
import com.welteren.cay.ui.settings.EmailSetFragment;
import com.welteren.cay.ui.settings.FaceRecognitionSetFragment;
import com.welteren.cay.ui.settings.FtpSetFragment;
import com.welteren.cay.ui.settings.HumanDetectionSetFragment;
import com.welteren.cay.ui.settings.ImageSetFragment;
import com.welteren.cay.ui.settings.IrcutSetFragment;
import com.welteren.cay.ui.settings.MaskDetectSetFragment;
import com.welteren.cay.ui.settings.MirrorSetFragment;
import com.welteren.cay.ui.settings.MotionSetFragment;
import com.welteren.cay.ui.settings.NetworkSetFragment;
import com.welteren.cay.ui.settings.OsdSetFragment;
import com.welteren.cay.ui.settings.PrivacySetFragment;
import com.welteren.cay.ui.settings.RebootResetFragment;
import com.welteren.cay.ui.settings.SdcardSetFragment;
import com.welteren.cay.ui.settings.SecuritySetFragment;
import com.welteren.cay.ui.settings.ShareSetFragment;
import com.welteren.cay.ui.settings.TempMonitoringSetFragment;
import com.welteren.cay.ui.settings.TimeCaptureSetFragment;
import com.welteren.cay.ui.settings.TimeSetFragment;
import com.welteren.cay.ui.settings.UserSetFragment;
import com.welteren.cay.ui.settings.VideoSetFragment;
import com.welteren.cay.ui.settings.VideoSetQFragment;
import com.welteren.cay.ui.settings.WifiSetFragment;
import com.welteren.cay.utils.DialogUtils;
import com.velleno.vstream.R;

/**
 * 设备设置
 *
 */
public class DeviceSetFragActivity extends FragmentActivity {

    /**
     * View id from the "type" extra. It is 0 when the extra is missing, and 0 is never a resource
     * id, so showFragment then adds no page.
     */
    private int operateType;
    /**
     * Sent to the fragment as "DID" and also used to pick the video settings variant.
     */
    private String deviceId;
    private String deviceName;
    /**
     * From the "devType" extra and may be null. The value "K100" selects VideoSetQFragment.
     */
    private String deviceType;

    /**
     * 显示对应的设置页面
     */
    private void showFragment() {
        // Every branch gets this same bundle. Because operateType is included, a page reached from
        // two ids, such as ShareSetFragment, learns which one opened it.
        Bundle bundle = new Bundle();
        bundle.putString("DID", deviceId);
        bundle.putString("name", deviceName);
        bundle.putInt("operateType", operateType);
        FragmentManager manager = getSupportFragmentManager();
        // The transaction is begun before the branch is chosen. If no id matches, the method
        // returns and this transaction is never committed.
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment fragment;
        // Passed to add() as the fragment's tag; this method does not display it.
        String title;
        if (operateType == R.id.ll_set_time) {
            fragment = new TimeSetFragment();
            fragment.setArguments(bundle);
            title = getString(R.string.set_time);
        } else if (operateType == R.id.ll_set_security) {
            fragment = new SecuritySetFragment();
            fragment.setArguments(bundle);
            title = getString(R.string.set_security);
        } else if (operateType == R.id.ll_set_share || operateType == R.id.iv_device_share) {
            fragment = new ShareSetFragment();
            fragment.setArguments(bundle);
            title = getString(R.string.set_share);
        } else if (operateType == R.id.ll_set_mirror) {
            fragment = new MirrorSetFragment();
            fragment.setArguments(bundle);
            title = getString(R.string.set_mirror);
        } else if (operateType == R.id.ll_set_network) {
            fragment = new NetworkSetFragment();
            fragment.setArguments(bundle);
            title = getString(R.string.set_network);
        } else if (operateType == R.id.ll_set_wifi) {
            fragment = new WifiSetFragment();
            fragment.setArguments(bundle);
            title = getString(R.string.menu_wifi_config);
        } else if (operateType == R.id.ll_set_email) {
            fragment = new EmailSetFragment();
            fragment.setArguments(bundle);
            title = getString(R.string.set_email);
        } else if (operateType == R.id.ll_set_video) {
            // Uses VideoSetQFragment when DialogUtils.isDidOfType(deviceId, "Q") is true or
            // deviceType is "K100", and VideoSetFragment otherwise. Calling equals on the constant
            // copes with a missing devType: a null deviceType and a non-Q id give
            // VideoSetFragment.
            if (DialogUtils.isDidOfType(deviceId, "Q") || "K100".equals(deviceType)) {
                fragment = new VideoSetQFragment();
            } else {
                fragment = new VideoSetFragment();
            }
            fragment.setArguments(bundle);
            title = getString(R.string.set_video);
        } else if (operateType == R.id.ll_set_motion) {
            fragment = new MotionSetFragment();
            fragment.setArguments(bundle);
            title = getString(R.string.set_motion);
        } else if (operateType == R.id.ll_set_audio) {
            fragment = new AudioSetFragment();
            fragment.setArguments(bundle);
            title = getString(R.string.set_audio);
        } else if (operateType == R.id.ll_set_alarm_sound) {
            fragment = new AlarmSoundSetFragment();
            fragment.setArguments(bundle);
            title = getString(R.string.set_alarm_sound);
        } else if (operateType == R.id.ll_set_human_detection) {
            fragment = new HumanDetectionSetFragment();
            fragment.setArguments(bundle);
            title = getString(R.string.set_human_detection);
        } else if (operateType == R.id.ll_set_user) {
            fragment = new UserSetFragment();
            fragment.setArguments(bundle);
            title = getString(R.string.set_user);
        } else if (operateType == R.id.ll_set_privacy) {
            fragment = new PrivacySetFragment();
            fragment.setArguments(bundle);
            title = getString(R.string.set_privacy);
        } else if (operateType == R.id.ll_set_ircut) {
            fragment = new IrcutSetFragment();
            fragment.setArguments(bundle);
            title = getString(R.string.set_ircut);
        } else if (operateType == R.id.ll_set_sdcard) {
            fragment = new SdcardSetFragment();
            fragment.setArguments(bundle);
            title = getString(R.string.set_sdcard);
        } else if (operateType == R.id.ll_set_reboot_reset) {
            fragment = new RebootResetFragment();
            fragment.setArguments(bundle);
            title = getString(R.string.set_reboot_and_reset);
        } else if (operateType == R.id.ll_set_osd) {
            fragment = new OsdSetFragment();
            fragment.setArguments(bundle);
            title = getString(R.string.set_osd);
        } else if (operateType == R.id.ll_set_codec_cfg) {
            fragment = new CodecCfgSetFragment();
            fragment.setArguments(bundle);
            title = getString(R.string.set_codec_cfg);
        } else if (operateType == R.id.ll_set_ftp) {
            fragment = new FtpSetFragment();
            fragment.setArguments(bundle);
            title = getString(R.string.set_ftp);
        } else if (operateType == R.id.ll_device_upgrade) {
            fragment = new DeviceUpgradeFragment();
            fragment.setArguments(bundle);
            title = getString(R.string.menu_wifi_config);
        } else if (operateType == R.id.ll_set_device_info) {
            fragment = new DeviceInfoFragment();
            fragment.setArguments(bundle);
            title = getString(R.string.device_info);
        } else if (operateType == R.id.ll_set_time_capture) {
            fragment = new TimeCaptureSetFragment();
            fragment.setArguments(bundle);
            title = getString(R.string.set_time_capture);
        } else if (operateType == R.id.ll_set_image) {
            fragment = new ImageSetFragment();
            fragment.setArguments(bundle);
            title = getString(R.string.set_image);
        } else if (operateType == R.id.ll_set_alarm_capture) {
            fragment = new AlarmCaptureSetFragment();
            fragment.setArguments(bundle);
            title = getString(R.string.set_alarm_capture);
        } else if (operateType == R.id.ll_set_mask_detect) {
            fragment = new MaskDetectSetFragment();
            fragment.setArguments(bundle);
            title = getString(R.string.set_mask_detect);
        } else if (operateType == R.id.ll_set_face_recognition) {
            fragment = new FaceRecognitionSetFragment();
            fragment.setArguments(bundle);
            title = getString(R.string.set_face_recognition);
        } else if (operateType == R.id.ll_set_temp_monitoring) {
            fragment = new TempMonitoringSetFragment();
            fragment.setArguments(bundle);
            title = getString(R.string.set_temp_monitoring);
        } else {
            // An unrecognized id leaves the container empty.
            return;
        }
        // Adds the fragment to rl_frag_container under the title tag, makes it visible and
        // commits. commit schedules the change rather than applying it at once.
        transaction.add(R.id.rl_frag_container, fragment, title).show(fragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1 with non-null data closes this screen, and only the code is passed
        // back, without the data. super still runs afterwards, which lets FragmentActivity deliver
        // the result to a fragment that started the request.
        if (resultCode == 1 && null != data) {
            setResult(1);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_set_frag);
        Intent intent = this.getIntent();
        operateType = intent.getIntExtra("type", 0);
        deviceId = intent.getStringExtra("DID");
        this.deviceName = intent.getStringExtra("name");
        deviceType = intent.getStringExtra("devType");
        // A non-null saved state means the fragment manager is restoring the page added earlier;
        // adding again would stack a second copy in the container.
        if (savedInstanceState == null) {
            showFragment();
        }
    }

}
