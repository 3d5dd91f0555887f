/*
 * Holds the control strip of the live-view screen, and only works inside a LiveViewActivity, whose
 * public state it reads and changes. These are DID, currentChannel, currentDeviceIndex,
 * isOpenVideo, quality, openStreamMap and the full-screen icons. After the activity is created it
 * binds the views, registers a receiver, asks the device for the current image quality and shows
 * the channel as "n/total". Clicks are passed to the activity only while the current channel's
 * stream is open. The receiver turns quality and audio replies into icon, label and toast updates.
 */
package com.velleno.vstream.fragment.device.more;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.LiveViewActivity;
import com.velleno.vstream.utils.Utils;

public class DeviceOperateLiveFragment extends Fragment implements View.OnClickListener {
	
	public LinearLayout ll_channel_cut;
	public TextView tv_opt_channel;
	public LinearLayout ll_photo;
	public ImageView iv_photo;
	public LinearLayout ll_video;
	public ImageView iv_video;
	public LinearLayout ll_audio;
	public ImageView iv_audio;
	public LinearLayout ll_talk;
	public ImageView iv_talk;
	public TextView tv_talk;
	public LinearLayout ll_setting;
	public ImageView iv_setting;
	public TextView tv_setting;
	public LinearLayout ll_quality;
	public ImageView iv_quality;
	public TextView tv_quality;
	public LinearLayout ll_ptz;
	public ImageView iv_ptz;
	public TextView tv_ptz;
	/**
	 * This is set in onActivityCreated; until then, every method that dereferences it would fail.
	 */
	private LiveViewActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_device_operate_live, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (LiveViewActivity) this.getActivity();
		initView();
		setUpView();
	}

	/**
	 * The null check allows the activity to call this before initView has bound the views.
	 */
	public void setCurrentChannel(String index) {
		if (tv_opt_channel != null) {
			tv_opt_channel.setText(index);
		}
	}

	protected void initView() {
		ll_channel_cut = (LinearLayout) this.getView().findViewById(R.id.ll_channel_cut);
		tv_opt_channel = (TextView) this.getView().findViewById(R.id.tv_opt_channel);
		ll_photo = (LinearLayout) this.getView().findViewById(R.id.ll_photo);
		iv_photo = (ImageView) this.getView().findViewById(R.id.iv_photo);
		ll_video = (LinearLayout) this.getView().findViewById(R.id.ll_video);
		iv_video = (ImageView) this.getView().findViewById(R.id.iv_video);
		ll_audio = (LinearLayout) this.getView().findViewById(R.id.ll_audio);
		iv_audio = (ImageView) this.getView().findViewById(R.id.iv_audio);
		ll_talk = (LinearLayout) this.getView().findViewById(R.id.ll_talk);
		iv_talk = (ImageView) this.getView().findViewById(R.id.iv_talk);
		tv_talk = (TextView) this.getView().findViewById(R.id.tv_talk);
		ll_setting = (LinearLayout) this.getView().findViewById(R.id.ll_setting);
		iv_setting = (ImageView) this.getView().findViewById(R.id.iv_setting);
		tv_setting = (TextView) this.getView().findViewById(R.id.tv_setting);
		ll_quality = (LinearLayout) this.getView().findViewById(R.id.ll_quality);
		iv_quality = (ImageView) this.getView().findViewById(R.id.iv_full_quality);
		tv_quality = (TextView) this.getView().findViewById(R.id.tv_quality);
		ll_ptz = (LinearLayout) this.getView().findViewById(R.id.ll_ptz);
		iv_ptz = (ImageView) this.getView().findViewById(R.id.iv_ptz);
		tv_ptz = (TextView) this.getView().findViewById(R.id.tv_ptz);
		ll_ptz.setOnClickListener(this);
		ll_quality.setOnClickListener(this);
		ll_photo.setOnClickListener(this);
		ll_video.setOnClickListener(this);
		ll_audio.setOnClickListener(this);
		ll_setting.setOnClickListener(this);
		// Talk uses touch rather than click and goes straight to the activity, so press-and-hold
		// handling lives there.
		ll_talk.setOnTouchListener(activity);
	}

	private void setUpView() {
		regFilter();
		getQualityInfo();
		// currentDeviceIndex is zero-based, so for example index 0 of 4 channels is shown as
		// "1/4".
		tv_opt_channel.setText((activity.currentDeviceIndex + 1) + "/" + activity.currentChannelTotal);
	}

	@Override
	public void onClick(View v) {
		if (Utils.isFastDoubleClick()) {
			return;
		}
		// Streams are keyed as DID_channel. A missing entry and a status that is not true both
		// lead to the no-video toast, and no action runs.
		String key = activity.DID + "_" + activity.currentChannel;
		LiveViewActivity.StateLocationVO vo = activity.openStreamMap.get(key);
		if (vo != null) {
			if (vo.getStatus() != null && vo.getStatus()) {
			} else {
				Toast.makeShort(getActivity(), R.string.no_video);
				return;
			}

		} else {
			Toast.makeShort(getActivity(), R.string.no_video);
			return;
		}
		switch (v.getId()) {
			case R.id.ll_photo:
				activity.cutPhoto();
				break;
			case R.id.ll_video:
				if (!activity.isOpenVideo[activity.currentDeviceIndex]) {
					// Starting a recording is allowed at most once every 5000 ms, while stopping
					// always goes through. Because timeLastOperate starts at 0, the first start is
					// never blocked.
					if (System.currentTimeMillis() - timeLastOperate >= 5000) {
						timeLastOperate = System.currentTimeMillis();
						activity.startVideoImage();
					}
				} else {
					activity.stopVideoImage();
				}
				break;
			case R.id.ll_audio:
				activity.audioOperate();
				break;
			case R.id.ll_setting:
				activity.operateSetting();
				break;
			case R.id.ll_quality:
				// Quality cannot change while recording. Otherwise the inline and full-screen
				// quality icons toggle together and PTZ is cleared on both. operateItem(1) opens
				// the quality panel and operateItem(0) closes it.
				if (activity.isOpenVideo[activity.currentDeviceIndex]) {
					Toast.makeShort(activity, getString(R.string.videoing_no_quality));
				} else {
					boolean selected = iv_quality.isSelected();
					iv_quality.setSelected(!selected);
					iv_ptz.setSelected(false);
					activity.iv_full_quality.setSelected(!selected);
					activity.iv_full_ptz.setSelected(false);
					if (!selected) {
						activity.operateItem(1);
					} else {
						activity.operateItem(0);
					}
				}
				break;
			case R.id.ll_ptz:
				// Mirrors the quality toggle using operateItem's two-argument form with 2 or 0,
				// but it has no check for recording.
				boolean selected = iv_ptz.isSelected();
				iv_ptz.setSelected(!selected);
				iv_quality.setSelected(false);
				activity.iv_full_ptz.setSelected(!selected);
				activity.iv_full_quality.setSelected(false);
				if (!selected) {
					activity.operateItem(2, true);
				} else {
					activity.operateItem(0, true);
				}
				break;

		}
	}

	/**
	 * The value is stored in the activity before the device answers, because setImageQualityResult
	 * reads it back to choose the icon and label.
	 */
	public void setImageQuality(int value) {
		if (activity.isOpenVideo[activity.currentDeviceIndex]) {
			Toast.makeShort(activity, getString(R.string.videoing_no_quality));
			return;
		} else {
			String quality = String.valueOf(value);
			activity.quality[activity.currentDeviceIndex] = value;
			activity.currentProgressShow();
			DevicesManage.getInstance().setDeviceImageQuality(activity.DID, activity.currentChannel, quality);

		}
	}

	public void regFilter() {
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.RET_GET_DEVICEQUALITY");
		filter.addAction("com.welteren.gcd10000.RET_SET_DEVICEQUALITY");
		filter.addAction("com.welteren.gcd10000.RET_AUDIOSTART");
		filter.addAction("com.welteren.gcd10000.RET_AUDIOSTOP");
		// Broadcasts from other apps are kept out: from Android 13 by the not-exported flag, and
		// before it, where that flag is ignored, by a signature permission that only this app holds.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(receiverCallback, filter, Context.RECEIVER_NOT_EXPORTED);
		} else getActivity().registerReceiver(receiverCallback, filter,
				getActivity().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
	}

	/**
	 * This is the time of the last accepted recording start and is compared against the 5000 ms
	 * gap in onClick.
	 */
	private long timeLastOperate;
	private boolean isRegFilter = false;

	BroadcastReceiver receiverCallback = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.welteren.gcd10000.RET_GET_DEVICEQUALITY".equals(action)) {
				getImageQualityResult(intent);
			} else if ("com.welteren.gcd10000.RET_SET_DEVICEQUALITY".equals(action)) {
				setImageQualityResult(intent);
			} else if ("com.welteren.gcd10000.RET_AUDIOSTART".equals(action)) {
				openAudioResult(intent);
			} else if ("com.welteren.gcd10000.RET_AUDIOSTOP".equals(action)) {
				closeAudioResult(intent);
			}
		}
	};
	ProgressDialog loading;
	/**
	 * Any message closes the loading dialog if one was set.
	 */
	Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (loading != null) {
				loading.dismiss();
			}
			switch (msg.what) {
				case 1:

			}
		}
	};

	/**
	 * 打开音频的请求结果
	 */
	private void openAudioResult(Intent intent) {
		String result = intent.getStringExtra("result");
		if ("ok".equals(result)) {
			//已经打开音频
			Toast.makeShort(getActivity(), getString(R.string.open_audio_success));
		} else {
			Toast.makeShort(getActivity(), getString(R.string.open_audio_fail));
		}
	}

	/**
	 * 关闭音频的请求结果
	 */
	private void closeAudioResult(Intent intent) {
		String result = intent.getStringExtra("result");
		if ("ok".equals(result)) {
			Toast.makeShort(getActivity(), getString(R.string.close_audio_success));
		} else {
			Toast.makeShort(getActivity(), getString(R.string.close_audio_fail));
		}
	}

	/**
	 * 获取到画质信息后
	 */
	private void getImageQualityResult(Intent intent) {
		String result = intent.getStringExtra("result");
		if ("ok".equals(result)) {
			String quality = intent.getStringExtra("quality");
			if (!Tools.isEmpty(quality)) {
				int value = Integer.parseInt(quality);
				activity.quality[activity.currentDeviceIndex] = value;
				Integer qua = 0;
				int backgroud = 0;
				if (!Tools.isEmpty(value) && value == 1) {
					activity.cutQuality = 1;
					backgroud = R.drawable.bg_live_quality_sd;
					qua = R.string.quality_sd;
				} else if (!Tools.isEmpty(value) && value == 6) {
					activity.cutQuality = 2;
					backgroud = R.drawable.bg_live_quality_hd;
					qua = R.string.quality_hd;
				} else {
					activity.cutQuality = 0;
					backgroud = R.drawable.bg_live_quality_ld;
					qua = R.string.quality_ld;
				}
				iv_quality.setImageDrawable(getResources().getDrawable(backgroud));
				tv_quality.setText(qua);
				activity.updateCutQuality();
			}
		}
	}

	/**
	 * Redraws from the stored quality with the same mapping but gray drawables, and leaves
	 * cutQuality as it is.
	 */
	public void updateQuality() {
		int qua = activity.quality[activity.currentDeviceIndex];
		Integer quality = 0;
		int backgroud = 0;
		if (!Tools.isEmpty(qua) && qua == 1) {
			quality = R.string.quality_sd;
			backgroud = R.drawable.sd_gray;
		} else if (!Tools.isEmpty(qua) && qua == 6) {
			backgroud = R.drawable.hd_gray;
			quality = R.string.quality_hd;
		} else {
			backgroud = R.drawable.ld_gray;
			quality = R.string.quality_ld;
		}
		iv_quality.setImageDrawable(getResources().getDrawable(backgroud));
		tv_quality.setText(quality);
		activity.updateCutQuality();
	}

	/**
	 * 设置画质请求结果
	 */
	private void setImageQualityResult(Intent intent) {
		String result = intent.getStringExtra("result");
		Integer quality = R.string.quality_ld;
		int backgroud = R.drawable.bg_live_quality_ld;
		if ("ok".equals(result)) {
			int value = activity.quality[activity.currentDeviceIndex];
			if (!Tools.isEmpty(value) && value == 1) {
				backgroud = R.drawable.bg_live_quality_sd;
				quality = R.string.quality_sd;
			} else if (!Tools.isEmpty(value) && value == 6) {
				backgroud = R.drawable.bg_live_quality_hd;
				quality = R.string.quality_hd;
			}
			iv_quality.setImageDrawable(getResources().getDrawable(backgroud));
			tv_quality.setText(quality);
			activity.iv_full_quality.setImageDrawable(getResources().getDrawable(backgroud));
			activity.updateCutQuality();
			Toast.makeShort(getActivity(), getString(R.string.imagequality_success, getString(quality)));
		} else {
			Toast.makeShort(getActivity(), getString(R.string.imagequality_fail, getString(quality)));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isRegFilter) {
			// The flag is cleared first, so a second onDestroy does not unregister the receiver
			// again. The receiver comes off the same activity it was registered on.
			isRegFilter = false;
			activity.unregisterReceiver(receiverCallback);
		}
	}

	public void getQualityInfo() {
		// Channel is converted with String.valueOf before it is sent; the reply comes back as
		// RET_GET_DEVICEQUALITY.
		DevicesManage.getInstance().getDeviceImageQuality(activity.DID, String.valueOf(activity.currentChannel));
	}
}
