/*
 * Binds a list of GroupDeviceVO entries to a RecyclerView grid of live-view tiles, one MoreMonitor
 * per row. Each tile's height depends on how many entries the list holds and on whether the
 * LiveViewActivity is in full screen. Binding reads screenHeight and isFullScreen from the
 * activity and hands each tile's monitor view back to it for playback setup and touch handling.
 * Because a row's height comes from list.size(), the add and remove methods rebind every row after
 * a change, and the update methods swap in a new list and redraw everything.
 */
package com.velleno.vstream.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welteren.gcd10000.core.device.custom.Monitor;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.LiveViewActivity;
import com.velleno.vstream.entity.GroupDeviceVO;
import com.velleno.vstream.widget.HeaderView;
import com.velleno.vstream.widget.device.MoreMonitor;

import java.util.ArrayList;
import java.util.List;

public class MonitorAdapter extends RecyclerView.Adapter<MonitorAdapter.ViewHolder> {
	/**
	 * Kept by reference, not copied; both add methods and remove change this same list in place.
	 */
	public List<GroupDeviceVO> list;

	private LiveViewActivity activity;
	private View.OnClickListener click;

	public MonitorAdapter(LiveViewActivity activity, List<GroupDeviceVO> list) {
		this.activity = activity;
		this.list = list;
	}

	public MonitorAdapter(LiveViewActivity activity, List<GroupDeviceVO> list, View.OnClickListener click) {
		this.activity = activity;
		this.list = list;
		this.click = click;
	}

	private List<Monitor> monitorList = new ArrayList<Monitor>();
	private boolean isSingle = false;
	private int singlePosition = -1;

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_list_monitor, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {
		// Height starts as MATCH_PARENT and stays so for list sizes other than 4, 6, 8, 9 and 16.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		if (isSingle && position == singlePosition) {
			viewHolder.rl_content.setLayoutParams(params);
			return;
		}

		// rate scales only the first tile: 2 with six tiles, 3 with eight, otherwise 1.
		float rate = 1;
		int height = activity.screenHeight;
		switch (list.size()) {
			case 1://1化1屏幕
				break;
			case 4://1化4屏幕
				params.height = (int) activity.getResources().getDimension(R.dimen.device_img_h120);
				if (activity.isFullScreen)
					params.height = height / 4;
				break;
			case 6://1化6屏幕
				params.height = (int) activity.getResources().getDimension(R.dimen.device_img_h80);
				rate = 2;
				if (activity.isFullScreen)
					params.height = height / 6;
				break;
			case 9://1化9屏幕
				params.height = (int) activity.getResources().getDimension(R.dimen.device_img_h80);
				if (activity.isFullScreen)
					params.height = height / 6;
				break;
			case 16://1化16屏幕
				params.height = (int) activity.getResources().getDimension(R.dimen.device_img_h60);
				if (activity.isFullScreen)
					params.height = height / 8;
				break;
			case 8://1化8屏幕
				params.height = (int) activity.getResources().getDimension(R.dimen.device_img_h60);
				rate = 3;
				if (activity.isFullScreen) {
					params.height = height / 8;
				}
				break;
		}
		// Example: six tiles in full screen with screenHeight 1200 give 1200 / 6 = 200 px per
		// tile, and 400 px for position 0.
		if (position == 0)
			params.height = (int) (params.height * rate);

		GroupDeviceVO vo = list.get(position);
		// getSelected returns a Boolean and null counts as unselected; both branches set a
		// background, so a recycled row never keeps the previous item's border.
		if (vo.getSelected() != null && vo.getSelected()) {
			viewHolder.rl_content.setBackground(activity.getResources().getDrawable(R.drawable.border_device_color));
		} else {
			viewHolder.rl_content.setBackground(activity.getResources().getDrawable(R.drawable.border_device_color_default));
		}
		viewHolder.rl_content.setLayoutParams(params);

		// Stores the adapter position as text on the monitor view, so the tile's position can be
		// read back from the view alone.
		viewHolder.m_monitor.setContentDescription(String.valueOf(position));

		viewHolder.tv_name.setText(vo.getName());

		// Entries without a device id or a channel get only a name and header, with no monitor
		// setup.
		if (vo.getDid() != null && vo.getChannel() != null) {
			activity.setCurrentMonitor(viewHolder.m_monitor, vo);
			// setCurrentMonitor runs on every bind, but initMonitor and touchOperateListener run
			// only while the monitor view reports a null or empty DID.
			if (viewHolder.m_monitor.getDID() == null || viewHolder.m_monitor.getDID().length() <= 0) {
				activity.initMonitor(viewHolder.m_monitor, vo);
				activity.touchOperateListener(viewHolder.m_monitor);
			}
		}
		// click stays null when the two-argument constructor was used and updateOperate has not
		// been called.
		viewHolder.hv_header.setOnClickListener(click);
	}

	@Override
	public int getItemCount() {
		return list.size();
	}

	/**
	 * Appends at the end: with three items the new one goes to index 3, and rows 0 to 2 are
	 * rebound so they pick up the four-tile height.
	 */
	public void add(GroupDeviceVO vo) {
		int postion = list.size();
		list.add(vo);
		notifyItemInserted(postion);
		notifyItemRangeChanged(0, postion);
	}

	public void update(List<GroupDeviceVO> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public void updateOperate(List<GroupDeviceVO> list, View.OnClickListener click) {
		this.list = list;
		this.click = click;
		notifyDataSetChanged();
	}

	/**
	 * Sets the single flag before swapping the list; updateMore clears it again.
	 */
	public void updateSingle(List<GroupDeviceVO> list) {
		isSingle = true;
		this.list = list;
		notifyDataSetChanged();
	}

	public void updateMore(List<GroupDeviceVO> list) {
		isSingle = false;
		this.list = list;
		notifyDataSetChanged();
	}

	/**
	 * Inserting shifts later rows, so the whole range is rebound to refresh heights and the
	 * positions stored in content descriptions.
	 */
	public void add(int position, GroupDeviceVO vo) {
		list.add(position, vo);
		notifyItemInserted(position);
		notifyItemRangeChanged(0, list.size());
	}

	/**
	 * The tile count changes and later rows shift index, so all rows are rebound to refresh their
	 * height and content description.
	 */
	public void remove(int postion) {
		list.remove(postion);
		notifyItemRemoved(postion);
		notifyItemRangeChanged(0, list.size());
	}

	public class ViewHolder extends RecyclerView.ViewHolder {//继承
		public TextView tv_name;
		public RelativeLayout rl_content;
		public HeaderView hv_header;
		public MoreMonitor m_monitor;

		public ViewHolder(View view) {
			super(view);
			rl_content = view.findViewById(R.id.rl_content);
			m_monitor = view.findViewById(R.id.m_monitor);
			hv_header = view.findViewById(R.id.hv_header);
			tv_name = view.findViewById(R.id.tv_name);
		}
	}


}
