/*
 * Binds each device in the shared FList to a row of item_device_list and routes the row's taps to
 * device actions. getView reuses rows through a ViewHolder and picks one of three image layouts
 * from the device ID: multi-camera ("N" or "D"), 3D ("Q") or single camera. It then sets the
 * online text and icon, clears the images and loads fresh thumbnails, and attaches listeners that
 * hold the device and its position at bind time. MyOnClickListener checks for a fast double click
 * and for the network state, then dispatches on the tapped view ID to AdapterUtil or
 * HomeBakFragment. Callers must call update() after FList changes so the list redraws.
 */
package com.velleno.vstream.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welteren.core.utils.HttpOperate;
import com.welteren.core.utils.Toast;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DeviceAddActivity;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.fragment.HomeBakFragment;
import com.velleno.vstream.global.Constants;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.image.CircleImageView;
import com.velleno.vstream.widget.image.RoundImageView;

/**
 * 设备列表类
 * 
 */
public class DeviceBakAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Fetched once through FList.getInstance(). Size and items are read from it on each adapter
	 * call, so changes to it appear once update() is called.
	 */
	private FList flist;
	private HomeBakFragment homeFragment;

	public DeviceBakAdapter(Context context, HomeBakFragment homeFragment) {
		this.context = context;
		this.homeFragment = homeFragment;
		flist = FList.getInstance();
	}

	@Override
	public int getCount() {
		return flist.size();
	}

	@Override
	public Object getItem(int position) {
		return flist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The ID is the row position, so it does not follow a device when rows above it are
		// removed.
		return position;
	}

	public void update() {
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {
		ViewHolder vh;

		// A new row is inflated and its views are looked up once, then cached in the tag. A
		// recycled row reuses that holder, so every field set below must be reset on each bind.
		if (view == null) {
			vh = new ViewHolder();
			view = LayoutInflater.from(context).inflate(
					R.layout.item_device_list, arg2, false);

			vh.tv_device_remark = (TextView) view
					.findViewById(R.id.tv_device_remark);
			vh.tv_device_name = (TextView) view
					.findViewById(R.id.tv_device_name);
			vh.pb_device_online = (ProgressBar) view
					.findViewById(R.id.pb_device_online);
			vh.iv_device_share = (ImageView) view
					.findViewById(R.id.iv_device_share);
			vh.iv_device_delete = (ImageView) view
					.findViewById(R.id.iv_device_delete);
			vh.iv_device_modify = (ImageView) view
					.findViewById(R.id.iv_device_modify);
			vh.iv_device_set = (ImageView) view.findViewById(R.id.iv_device_set);
			vh.iv_offline_img = (ImageView) view
					.findViewById(R.id.iv_offline_img);
			vh.tv_offline_text = (TextView) view
					.findViewById(R.id.tv_offline_text);

			vh.ll_more_camera = (LinearLayout) view
					.findViewById(R.id.ll_more_camera);
			vh.ll_all_operate = (LinearLayout) view
					.findViewById(R.id.ll_all_operate);

			vh.iv_device_img = (RoundImageView) view
					.findViewById(R.id.iv_device_img);
			vh.iv_device_img_3d = (CircleImageView) view
					.findViewById(R.id.iv_device_img_3d);
			vh.iv_device_img0 = (RoundImageView) view
					.findViewById(R.id.iv_device_img0);
			vh.iv_device_img1 = (RoundImageView) view
					.findViewById(R.id.iv_device_img1);
			vh.iv_device_img2 = (RoundImageView) view
					.findViewById(R.id.iv_device_img2);
			vh.iv_device_img3 = (RoundImageView) view
					.findViewById(R.id.iv_device_img3);

			view.setTag(vh);
		} else {
			vh = (ViewHolder) view.getTag();
		}

		final DeviceVO deviceVO = flist.get(position);
		String devId = deviceVO.getDid();

		// "N": multi-channel device, "Q": 3D device, "P": single camera
		final String deviceType;
		// IDs of type "D" are handled exactly like "N": they show the four-thumbnail block and
		// open the NVR view.
		if (Utils.isChannelType(devId, "N")
				|| Utils.isChannelType(devId, "D")) {
			deviceType = "N";
			vh.ll_more_camera.setVisibility(View.VISIBLE);
			vh.iv_device_img_3d.setVisibility(View.GONE);
			vh.iv_device_img.setVisibility(View.GONE);
		} else if (Utils.isChannelType(devId, "Q")) {
			deviceType = "Q";
			vh.iv_device_img_3d.setVisibility(View.VISIBLE);
			vh.ll_more_camera.setVisibility(View.GONE);
			vh.iv_device_img.setVisibility(View.GONE);
		} else {
			deviceType = "P";
			vh.ll_more_camera.setVisibility(View.GONE);
			vh.iv_device_img.setVisibility(View.VISIBLE);
			vh.iv_device_img_3d.setVisibility(View.GONE);
		}

		// When getIsOnline is empty, status stays 0. Only 1 (online) and 2 (offline) pick an icon,
		// so 0 or any other value shows the loading spinner.
		int status = 0;
		if (Tools.isEmpty(deviceVO.getIsOnline())) {
		} else {
			status = deviceVO.getIsOnline();
		}
		// A recycled row may still carry the dark filter from an offline device. Filters are
		// cleared here and set again only when status is 2.
		vh.iv_device_img.clearColorFilter();
		vh.iv_device_img_3d.clearColorFilter();
		vh.iv_device_img0.clearColorFilter();
		vh.iv_device_img1.clearColorFilter();
		vh.iv_device_img2.clearColorFilter();
		vh.iv_device_img3.clearColorFilter();
		int resId = 0;
		int resString = 0;
		if (1 == status) {
			resId = R.drawable.online_icon;
			resString = R.string.device_online;
		} else if (2 == status) {
			resId = R.drawable.no_online_icon;
			resString = R.string.device_offline;
		}
		String tmp = context.getString(R.string.device_loading);
		if (resId > 0) {
			vh.pb_device_online.setVisibility(View.GONE);
			vh.iv_offline_img.setVisibility(View.VISIBLE);
			Drawable drawable = context.getResources().getDrawable(resId);
			vh.iv_offline_img.setImageDrawable(drawable);
			tmp = context.getString(resString);
			Integer validPwd = deviceVO.getValidPwd();
			// A known status with validPwd equal to 1 shows the password-error text and the locked
			// icon in place of the online or offline ones. The empty check runs first so the
			// Integer is never unboxed when empty.
			if ((!Tools.isEmpty(validPwd)) && validPwd == 1) {
				tmp = context.getString(R.string.pwd_error);
				vh.iv_offline_img.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.locked));
			}
		} else {
			tmp = context.getString(R.string.device_loading);
			vh.pb_device_online.setVisibility(View.VISIBLE);
			vh.iv_offline_img.setVisibility(View.GONE);
		}
		// The too-many-clients text is applied last and overrides every other status text,
		// including the password error. The icon chosen above is kept.
		if (!Tools.isEmpty(deviceVO.getTooMany())) {
			if (deviceVO.getTooMany()) {
				tmp = context.getString(R.string.too_many_client);
			}
		}
		vh.tv_offline_text.setText(tmp);
		vh.iv_offline_img.setVisibility(resId > 0 ? View.VISIBLE : View.GONE);

		String showText = "";
		String mineText = deviceVO.getName();
		// The share button is made visible before the check because a recycled row may have hidden
		// it for a shared device.
		vh.iv_device_share.setVisibility(View.VISIBLE);
		if (!Tools.isEmpty(deviceVO.getDtype())) {
			// A Dtype of "2" shows the share label as the remark and hides the share button. Any
			// other value leaves the remark blank.
			if ("2".equals(deviceVO.getDtype())) {
				showText = context.getString(R.string.device_share_name);
				vh.iv_device_share.setVisibility(View.GONE);
			}
		}
		vh.tv_device_remark.setText(showText);
		vh.tv_device_name.setText(mineText);
		final MyOnClickListener myOnClickListener =
				new MyOnClickListener(deviceVO, position);
		final DeleteOnLongClickListener deleteOnLongClickListener =
				new DeleteOnLongClickListener(deviceVO, position, view);

		// Old bitmaps and backgrounds are wiped first, so a recycled row does not show the
		// previous device's thumbnail while the new ones load.
		setClearImage(vh.iv_device_img, vh.iv_device_img_3d, vh.iv_device_img0,
				vh.iv_device_img1, vh.iv_device_img2, vh.iv_device_img3);

		// A "wifikit" data type also fills the four channel thumbnails, numbered "0" to "3",
		// whatever its ID type. These images get no listeners of their own; taps on that block
		// reach ll_more_camera.
		if (deviceType.equals("N") ||
				"wifikit".equals(deviceVO.getDataType())) {
			vh.iv_device_img0.updateImage(devId, "0");
			vh.iv_device_img1.updateImage(devId, "1");
			vh.iv_device_img2.updateImage(devId, "2");
			vh.iv_device_img3.updateImage(devId, "3");
		} else if (deviceType.equals("Q")) {
			vh.iv_device_img_3d.updateImage(devId, "0");
			vh.iv_device_img_3d.setOnLongClickListener(deleteOnLongClickListener);
			vh.iv_device_img_3d.setOnClickListener(myOnClickListener);
		} else {
			vh.iv_device_img.updateImage(devId, "0");
			vh.iv_device_img.setOnLongClickListener(deleteOnLongClickListener);
			vh.iv_device_img.setOnClickListener(myOnClickListener);
		}

		// Offline rows are dimmed by applying the grayest color with DARKEN mode to all six
		// images, including the hidden ones.
		if (2 == status) {
			int offLine = context.getResources().getColor(R.color.grayest);
			vh.iv_device_img.setColorFilter(offLine, PorterDuff.Mode.DARKEN);
			vh.iv_device_img_3d.setColorFilter(offLine, PorterDuff.Mode.DARKEN);
			vh.iv_device_img0.setColorFilter(offLine, PorterDuff.Mode.DARKEN);
			vh.iv_device_img1.setColorFilter(offLine, PorterDuff.Mode.DARKEN);
			vh.iv_device_img2.setColorFilter(offLine, PorterDuff.Mode.DARKEN);
			vh.iv_device_img3.setColorFilter(offLine, PorterDuff.Mode.DARKEN);
		}

		vh.ll_more_camera.setOnClickListener(myOnClickListener);
		vh.ll_all_operate.setOnClickListener(myOnClickListener);
		vh.ll_more_camera.setOnLongClickListener(deleteOnLongClickListener);
		vh.iv_device_modify.setOnClickListener(myOnClickListener);
		vh.iv_device_set.setOnClickListener(myOnClickListener);
		vh.iv_device_delete.setOnClickListener(myOnClickListener);
		vh.iv_device_share.setOnClickListener(myOnClickListener);
		return view;
	}

	/**
	 * For each view, removes the bitmap and the background resource (resource 0 means none), then
	 * calls System.gc().
	 */
	private void setClearImage(ImageView... ivs) {
		for (ImageView imageView : ivs) {
			imageView.setImageBitmap(null);
			imageView.setBackgroundResource(0);
			System.gc();
		}
	}

	/**
	 * Each bind creates a new instance, so a tap acts on the device and position the row showed
	 * when it was last bound.
	 */
	public class MyOnClickListener implements View.OnClickListener {
		int position;
		DeviceVO mDeviceVO = new DeviceVO();

		public MyOnClickListener(DeviceVO deviceVO, int position) {
			this.mDeviceVO = deviceVO;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Repeated taps that Utils.isFastDoubleClick reports are ignored.
			if (Utils.isFastDoubleClick()) {
				return;
			}

			// A network type of -1 stops every action, delete and modify included, and shows the
			// data-exception toast.
			int netStatus = HttpOperate.getAPNType(context);
			if (-1 == netStatus) {
				Toast.makeShort(context, R.string.server_data_exception);
				return;
			}

			int viewId = v.getId();
			if (viewId == R.id.iv_device_img) {
				if (AdapterUtil.isValidate(context, mDeviceVO)) {
					return;
				}
				// On a non-Wi-Fi connection with Constants.isDialog4G set, usedFraffic is called
				// in place of the viewer. The code passed matches the viewer the else branch
				// opens: 0 for IPC here, 1 for NVR and 2 for 3D below.
				if (!Utils.isWifi(context)
						&& Constants.isDialog4G) {
					AdapterUtil.usedFraffic(homeFragment.getActivity(), 0,
							mDeviceVO);
				} else {
					AdapterUtil.operateIPC(homeFragment.getActivity(),
							mDeviceVO);
				}
			} else if (viewId == R.id.ll_all_operate) {
				if (AdapterUtil.isValidate(context, mDeviceVO)) {
					return;
				}
				// The layout choice in getView is repeated so a tap anywhere on the row opens the
				// same viewer as the image. For example, a "Q" ID goes through code 2 or
				// operate3D.
				String devId = mDeviceVO.getDid();
				if (Utils.isChannelType(devId, "N")
						|| Utils.isChannelType(devId, "D")) {
					if (!Utils.isWifi(context)
							&& Constants.isDialog4G) {
						AdapterUtil.usedFraffic(homeFragment.getActivity(),
								1, mDeviceVO);
					} else {
						AdapterUtil.operateNVR(homeFragment.getActivity(),
								mDeviceVO);
					}

				} else if (Utils.isChannelType(devId, "Q")) {
					if (!Utils.isWifi(context)
							&& Constants.isDialog4G) {
						AdapterUtil.usedFraffic(homeFragment.getActivity(),
								2, mDeviceVO);
					} else {
						AdapterUtil.operate3D(homeFragment.getActivity(),
								mDeviceVO);
					}

				} else {
					if (!Utils.isWifi(context)
							&& Constants.isDialog4G) {
						AdapterUtil.usedFraffic(homeFragment.getActivity(),
								0, mDeviceVO);
					} else {
						AdapterUtil.operateIPC(homeFragment.getActivity(),
								mDeviceVO);
					}
				}
			} else if (viewId == R.id.iv_device_modify) {
				// 设备更改信息
				Intent intent =
						new Intent(context, DeviceAddActivity.class);
				intent.putExtra("DID", mDeviceVO.getDid());
				intent.putExtra("isModify", true);
				// The hosting activity, not the fragment, receives the result with request code 3.
				homeFragment.getActivity().startActivityForResult(intent, 3);
			} else if (viewId == R.id.iv_device_set) {
				AdapterUtil.operateSet(homeFragment.getActivity(), mDeviceVO);
			} else if (viewId == R.id.ll_more_camera) {
				if (AdapterUtil.isValidate(context, mDeviceVO)) {
					return;
				}
				if (!Utils.isWifi(context)
						&& Constants.isDialog4G) {
					AdapterUtil.usedFraffic(homeFragment.getActivity(), 1,
							mDeviceVO);
				} else {
					AdapterUtil.operateNVR(homeFragment.getActivity(),
							mDeviceVO);
				}
			} else if (viewId == R.id.iv_device_delete) {
				// The position is the one captured at bind time, so it is only accurate if the
				// list has not changed since the last redraw.
				homeFragment.deleteDevice(mDeviceVO, position);
			} else if (viewId == R.id.iv_device_img_3d) {
				// This branch calls operate3D directly, with no isValidate or traffic check.
				AdapterUtil.operate3D(homeFragment.getActivity(), mDeviceVO);
			} else if (viewId == R.id.iv_device_share) {
				AdapterUtil.operateShare(homeFragment.getActivity(), viewId,
						mDeviceVO);
			}
		}
	}

	/**
	 * Attached to the single-camera image, the 3D image and the multi-camera block. A long press
	 * on any of them asks the fragment to delete the bound device.
	 */
	public class DeleteOnLongClickListener implements View.OnLongClickListener {
		int position;
		View view;
		DeviceVO mDeviceVO = new DeviceVO();

		public DeleteOnLongClickListener(DeviceVO deviceVO, int position,
										 View view) {
			this.mDeviceVO = deviceVO;
			this.position = position;
			this.view = view;
		}

		@Override
		public boolean onLongClick(View v) {
			homeFragment.deleteDevice(mDeviceVO, position);
			// Returning true consumes the long press, so no click event follows it.
			return true;
		}
	}

	/**
	 * Holds the child views of one inflated row so getView skips the findViewById lookups when the
	 * row is reused.
	 */
	class ViewHolder {
		TextView tv_device_remark;
		TextView tv_device_name;

		ProgressBar pb_device_online;

		ImageView iv_device_share;
		ImageView iv_device_delete;
		ImageView iv_device_modify;
		ImageView iv_device_set;

		ImageView iv_offline_img;
		TextView tv_offline_text;

		LinearLayout ll_more_camera;
		LinearLayout ll_all_operate;

		RoundImageView iv_device_img;
		CircleImageView iv_device_img_3d;
		RoundImageView iv_device_img0;
		RoundImageView iv_device_img1;
		RoundImageView iv_device_img2;
		RoundImageView iv_device_img3;
	}
}
