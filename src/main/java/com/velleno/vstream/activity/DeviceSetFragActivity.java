/*
 * Hosts at most one device-settings fragment, chosen by the "type" extra of the launching intent.
 * onCreate copies the intent extras into fields. On first creation only, initView compares the
 * type against layout view ids, builds the matching fragment with a bundle of DID, name and
 * operateType, and adds it to rl_frag_container under a tag taken from a string resource. The
 * static flags isSupportRecordPlanV2 and isSupportPolygonRegion choose between fragment variants
 * for the recording and motion entries, so they must already hold their values when this activity
 * is created. onActivityResult closes this activity and passes result code 1 up to its caller when
 * a child screen reports it.
 */
package com.velleno.vstream.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velleno.vstream.R;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.fragment.device.AlarmCaptureSetFragment;
import com.velleno.vstream.fragment.device.AlarmConfigSetFragment;
import com.velleno.vstream.fragment.device.AlarmSetFragment;
import com.velleno.vstream.fragment.device.AudioSetFragment;
import com.velleno.vstream.fragment.device.CodecCfgSetFragment;
import com.velleno.vstream.fragment.device.DeviceInfoSetFragment;
import com.velleno.vstream.fragment.device.DeviceSleepControlSetFragment;
import com.velleno.vstream.fragment.device.EmailSetFragment;
import com.velleno.vstream.fragment.device.FTPSetFragment;
import com.velleno.vstream.fragment.device.FaceRecognitionSetFragment;
import com.velleno.vstream.fragment.device.FirmwareUpgradeFragment;
import com.velleno.vstream.fragment.device.HumanDetectSetFragment;
import com.velleno.vstream.fragment.device.IRCutSetFragment;
import com.velleno.vstream.fragment.device.ImageSetFragment;
import com.velleno.vstream.fragment.device.MaskDetectSetFragment;
import com.velleno.vstream.fragment.device.MirrorSetFragment;
import com.velleno.vstream.fragment.device.NetworkSetFragment;
import com.velleno.vstream.fragment.device.OSDSetFragment;
import com.velleno.vstream.fragment.device.PeopleDetectSetFragment;
import com.velleno.vstream.fragment.device.PrivacySetFragment;
import com.velleno.vstream.fragment.device.RebootResetSetFragment;
import com.velleno.vstream.fragment.device.Record3DSetFragment;
import com.velleno.vstream.fragment.device.RecordSetFragment;
import com.velleno.vstream.fragment.device.RecordV2SetFragment;
import com.velleno.vstream.fragment.device.SDCardSetFragment;
import com.velleno.vstream.fragment.device.SecuritySetFragment;
import com.velleno.vstream.fragment.device.ShareSetFragment;
import com.velleno.vstream.fragment.device.TempMonitoringSetFragment;
import com.velleno.vstream.fragment.device.TimeSetFragment;
import com.velleno.vstream.fragment.device.TimingCaptureSetFragment;
import com.velleno.vstream.fragment.device.UserSetFragment;
import com.velleno.vstream.fragment.device.WifiSetFragment;
import com.velleno.vstream.utils.Utils;

public class DeviceSetFragActivity extends FragmentActivity {

    /**
     * View id copied from the "type" extra. It is both the key for the fragment choice and the
     * "operateType" argument handed to the fragment.
     */
    private int operateType;
    /**
     * Copied from the intent. devType is read only when routing the recording entry and is never
     * put into the fragment bundle.
     */
    private String DID, name, devType;
    /**
     * Static, so it is shared by every instance and keeps its value across activity instances. It
     * is read only when the recording entry is routed: true gives RecordV2SetFragment, false gives
     * RecordSetFragment.
     */
    public static boolean isSupportRecordPlanV2 = false;
    /**
     * Static and shared the same way. When true, the motion entry opens HumanDetectSetFragment
     * instead of AlarmSetFragment.
     */
    public static boolean isSupportPolygonRegion = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide rl_frag_container, the single view that every branch of initView
        // adds into.
        setContentView(R.layout.activity_device_set_frag);


        // On recreation getIntent returns the same starting intent, so these fields are refilled
        // even when initView is skipped.
        Intent intent = getIntent();
        // The default 0 matches no branch in initView, because generated resource ids are never 0.
        // A missing extra therefore leaves the container empty.
        operateType = intent.getIntExtra("type", 0);
        DID = intent.getStringExtra("DID");
        name = intent.getStringExtra("name");
        devType = intent.getStringExtra("devType");

        // After a configuration change or process death, the fragment manager restores the earlier
        // fragment by itself. Adding again here would stack a second copy in the container.
        if (savedInstanceState == null) {
            initView();
        }
    }

    /**
     * One bundle is built and given to whichever branch matches. Each branch adds, shows and
     * commits in a single chain, so a call commits one transaction at most, or none when no branch
     * adds a fragment.
     */
    private void initView() {
        // The fragments read their arguments from this bundle under the keys "DID", "name" and
        // "operateType".
        Bundle bundle = new Bundle();
        bundle.putString("DID", DID);
        bundle.putString("name", name);
        bundle.putInt("operateType", operateType);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (operateType == R.id.ll_set_time) {
            TimeSetFragment timeSetFragment = new TimeSetFragment();
            timeSetFragment.setArguments(bundle);
            // The tag is the localized title string, so finding the fragment by tag depends on the
            // current language. Every branch below follows the same pattern.
            transaction.add(R.id.rl_frag_container, timeSetFragment, getString(R.string.set_time)).show(timeSetFragment).commit();
        } else if (operateType == R.id.ll_set_security) {
            SecuritySetFragment securitySetFragment = new SecuritySetFragment();
            securitySetFragment.setArguments(bundle);
            transaction.add(R.id.rl_frag_container, securitySetFragment, getString(R.string.set_security)).show(securitySetFragment).commit();
        } else if (operateType == R.id.ll_set_share || operateType == R.id.iv_device_share) {
            ShareSetFragment shareSetFragment = new ShareSetFragment();
            shareSetFragment.setArguments(bundle);
            transaction.add(R.id.rl_frag_container, shareSetFragment, getString(R.string.set_share)).show(shareSetFragment).commit();
        } else if (operateType == R.id.ll_set_mirror) {
            MirrorSetFragment mirrorSetFragment = new MirrorSetFragment();
            mirrorSetFragment.setArguments(bundle);
            transaction.add(R.id.rl_frag_container, mirrorSetFragment, getString(R.string.set_mirror)).show(mirrorSetFragment).commit();
        } else if (operateType == R.id.ll_set_network) {
            NetworkSetFragment networkSetFragment = new NetworkSetFragment();
            networkSetFragment.setArguments(bundle);
            transaction.add(R.id.rl_frag_container, networkSetFragment, getString(R.string.set_network)).show(networkSetFragment).commit();
        } else if (operateType == R.id.ll_set_wifi) {
            WifiSetFragment wifiSetFragment = new WifiSetFragment();
            wifiSetFragment.setArguments(bundle);
            transaction.add(R.id.rl_frag_container, wifiSetFragment, getString(R.string.menu_wifi_config)).show(wifiSetFragment).commit();
        } else if (operateType == R.id.ll_set_email) {
            EmailSetFragment emailSetFragment = new EmailSetFragment();
            emailSetFragment.setArguments(bundle);
            transaction.add(R.id.rl_frag_container, emailSetFragment, getString(R.string.set_email)).show(emailSetFragment).commit();
        } else if (operateType == R.id.ll_set_video) {
            // Routing example: a DID that Utils.isChannelType reports as "Q", or a devType of
            // "K100", gets Record3DSetFragment. Any other device gets RecordV2SetFragment or
            // RecordSetFragment, depending on isSupportRecordPlanV2. A null devType counts as "not
            // K100", because equals is called on the literal.
            if (!Utils.isChannelType(DID, "Q") && !"K100".equals(this.devType)) {
                // Declared as the shared base type so both variants use the same argument and add
                // steps below.
                BaseFragment baseFragment;
                if (isSupportRecordPlanV2) {
                    baseFragment = new RecordV2SetFragment();
                }else {
                    baseFragment = new RecordSetFragment();
                }
                baseFragment.setArguments(bundle);
                // Both list-based recording variants, and the 3D one below, are added under the
                // same set_video tag, so the tag does not show which variant is present.
                transaction.add(R.id.rl_frag_container, baseFragment, getString(R.string.set_video)).show(baseFragment).commit();
            } else {
                Record3DSetFragment record3DSetFragment = new Record3DSetFragment();
                record3DSetFragment.setArguments(bundle);
                transaction.add(R.id.rl_frag_container, record3DSetFragment, getString(R.string.set_video)).show(record3DSetFragment).commit();
            }
        } else if(operateType == R.id.ll_set_motion){
            BaseFragment baseFragment;
            if (isSupportPolygonRegion) {
                baseFragment = new HumanDetectSetFragment();
            }else {
                baseFragment = new AlarmSetFragment();
            }
            baseFragment.setArguments(bundle);
            // Both motion variants share the set_motion tag, so a lookup by that tag finds
            // whichever one was added.
            transaction.add(R.id.rl_frag_container, baseFragment, getString(R.string.set_motion)).show(baseFragment).commit();
        } else if(operateType == R.id.ll_set_audio){
            AudioSetFragment audioSetFragment = new AudioSetFragment();
            audioSetFragment.setArguments(bundle);
            transaction.add(R.id.rl_frag_container, audioSetFragment, getString(R.string.set_audio)).show(audioSetFragment).commit();
        } else if(operateType == R.id.ll_set_alarm_sound){
            AlarmConfigSetFragment alarmConfigSetFragment = new AlarmConfigSetFragment();
            alarmConfigSetFragment.setArguments(bundle);
            transaction.add(R.id.rl_frag_container, alarmConfigSetFragment, getString(R.string.set_alarm_sound)).show(alarmConfigSetFragment).commit();
        } else if(operateType == R.id.ll_set_human_detection){
            PeopleDetectSetFragment peopleDetectSetFragment = new PeopleDetectSetFragment();
            peopleDetectSetFragment.setArguments(bundle);
            transaction.add(R.id.rl_frag_container, peopleDetectSetFragment, getString(R.string.set_human_detection)).show(peopleDetectSetFragment).commit();
        } else if(operateType == R.id.ll_set_user){
            UserSetFragment userSetFragment = new UserSetFragment();
            userSetFragment.setArguments(bundle);
            transaction.add(R.id.rl_frag_container, userSetFragment, getString(R.string.set_user)).show(userSetFragment).commit();
        } else if(operateType == R.id.ll_set_privacy) {
            PrivacySetFragment privacySetFragment = new PrivacySetFragment();
            privacySetFragment.setArguments(bundle);
            transaction.add(R.id.rl_frag_container, privacySetFragment, getString(R.string.set_privacy)).show(privacySetFragment).commit();
        } else if(operateType == R.id.ll_set_ircut) {
            IRCutSetFragment ircutSetFragment = new IRCutSetFragment();
            ircutSetFragment.setArguments(bundle);
            transaction.add(R.id.rl_frag_container, ircutSetFragment, getString(R.string.set_ircut)).show(ircutSetFragment).commit();
        } else if(operateType == R.id.ll_set_sdcard) {
            SDCardSetFragment sdCardSetFragment = new SDCardSetFragment();
            sdCardSetFragment.setArguments(bundle);
            transaction.add(R.id.rl_frag_container, sdCardSetFragment, getString(R.string.set_sdcard)).show(sdCardSetFragment).commit();
        } else if(operateType == R.id.ll_set_reboot_reset) {
            RebootResetSetFragment rebootResetSetFragment = new RebootResetSetFragment();
            rebootResetSetFragment.setArguments(bundle);
            transaction.add(R.id.rl_frag_container, rebootResetSetFragment, getString(R.string.set_reboot_and_reset)).show(rebootResetSetFragment).commit();
        } else if(operateType == R.id.ll_set_osd) {
            OSDSetFragment osdSetFragment = new OSDSetFragment();
            osdSetFragment.setArguments(bundle);
            transaction.add(R.id.rl_frag_container, osdSetFragment, getString(R.string.set_osd)).show(osdSetFragment).commit();
        } else if(operateType == R.id.ll_set_codec_cfg){
            CodecCfgSetFragment videoParamsSetFragment = new CodecCfgSetFragment();
            videoParamsSetFragment.setArguments(bundle);
            transaction.add(R.id.rl_frag_container, videoParamsSetFragment, getString(R.string.set_codec_cfg)).show(videoParamsSetFragment).commit();
        } else if(operateType == R.id.ll_set_ftp){
            FTPSetFragment ftpSetFragment = new FTPSetFragment();
            ftpSetFragment.setArguments(bundle);
            transaction.add(R.id.rl_frag_container, ftpSetFragment, getString(R.string.set_ftp)).show(ftpSetFragment).commit();
        } else if(operateType == R.id.ll_device_upgrade) {
            FirmwareUpgradeFragment firmwareUpgradeFragment = new FirmwareUpgradeFragment();
            firmwareUpgradeFragment.setArguments(bundle);
            transaction.add(R.id.rl_frag_container, firmwareUpgradeFragment, getString(R.string.menu_wifi_config)).show(firmwareUpgradeFragment).commit();
        } else if (operateType == R.id.ll_set_device_info) {
            DeviceInfoSetFragment deviceInfoSetFragment = new DeviceInfoSetFragment();
            deviceInfoSetFragment.setArguments(bundle);
            transaction.add(R.id.rl_frag_container, deviceInfoSetFragment, getString(R.string.device_info)).show(deviceInfoSetFragment).commit();
        } else if (operateType == R.id.ll_set_time_capture) {
            TimingCaptureSetFragment timingCaptureSetFragment = new TimingCaptureSetFragment();
            timingCaptureSetFragment.setArguments(bundle);
            transaction.add(R.id.rl_frag_container, timingCaptureSetFragment, getString(R.string.set_time_capture)).show(timingCaptureSetFragment).commit();
        } else if (operateType == R.id.ll_set_image) {
            ImageSetFragment imageSetFragment = new ImageSetFragment();
            imageSetFragment.setArguments(bundle);
            transaction.add(R.id.rl_frag_container, imageSetFragment, getString(R.string.set_image)).show(imageSetFragment).commit();
        } else if (operateType == R.id.ll_set_alarm_capture) {
            AlarmCaptureSetFragment alarmCaptureSetFragment = new AlarmCaptureSetFragment();
            alarmCaptureSetFragment.setArguments(bundle);
            transaction.add(R.id.rl_frag_container, alarmCaptureSetFragment, getString(R.string.set_alarm_capture)).show(alarmCaptureSetFragment).commit();
        } else if (operateType ==R.id.ll_set_mask_detect) {
            MaskDetectSetFragment maskDetectSetFragment = new MaskDetectSetFragment();
            maskDetectSetFragment.setArguments(bundle);
            transaction.add(R.id.rl_frag_container, maskDetectSetFragment, getString(R.string.set_mask_detect)).show(maskDetectSetFragment).commit();
        } else if (operateType ==R.id.ll_set_face_recognition) {
            FaceRecognitionSetFragment faceRecognitionSetFragment = new FaceRecognitionSetFragment();
            faceRecognitionSetFragment.setArguments(bundle);
            transaction.add(R.id.rl_frag_container, faceRecognitionSetFragment, getString(R.string.set_face_recognition)).show(faceRecognitionSetFragment).commit();
        } else if (operateType ==R.id.ll_set_temp_monitoring) {
            TempMonitoringSetFragment tempMonitoringSetFragment = new TempMonitoringSetFragment();
            tempMonitoringSetFragment.setArguments(bundle);
            transaction.add(R.id.rl_frag_container, tempMonitoringSetFragment, getString(R.string.set_temp_monitoring)).show(tempMonitoringSetFragment).commit();
        } else if (operateType == R.id.ll_oximeter) {

        } else if (operateType == R.id.ll_set_sleep) {
            DeviceSleepControlSetFragment sleepControlSetFragment = new DeviceSleepControlSetFragment();
            sleepControlSetFragment.setArguments(bundle);
            transaction.add(R.id.rl_frag_container, sleepControlSetFragment, getString(R.string.dev_sleep_set)).show(sleepControlSetFragment).commit();
        }
    }

    /**
     * A child screen that finishes with result code 1 and non-null data also closes this activity.
     * It forwards result code 1 (Activity.RESULT_FIRST_USER), without the data, to whoever started
     * this one. Any other result leaves this activity open. The superclass call still runs so the
     * result reaches fragments that started the child.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 1 && data != null) {
            setResult(1);//成功
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
