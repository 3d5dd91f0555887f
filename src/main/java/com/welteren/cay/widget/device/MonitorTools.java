/*
 * Builds and rebuilds the RecyclerView grid of monitor cells for LiveViewActivity's channel list.
 * createMore stores the RecyclerView and click listener and first closes the streams of any
 * existing MoreMonitor. The other rebuild methods reuse those stored values and assume createMore
 * ran first. Each rebuild creates a new MonitorAdapter, sets it, and calls initFields, which picks
 * a layout manager from the list size and attaches the drag helper. Dragging a cell swaps two
 * entries in activity.channelList, updates their stored positions and pushes entries that have a
 * device id to GroupList.
 */
package com.welteren.cay.widget.device;

import android.annotation.SuppressLint;
import android.app.Service;
import android.graphics.Color;
import android.os.Vibrator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.welteren.cay.activity.LiveViewActivity;
import com.welteren.cay.adapter.MonitorAdapter;
import com.welteren.cay.entity.GroupDeviceVO;
import com.welteren.cay.global.GroupList;
import com.welteren.cay.widget.SpannedGridLayoutManager;
import com.welteren.gcd10000.core.device.custom.BaseMonitor;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;

import java.util.Iterator;
import java.util.List;

/**
 * 功能：Monitor工具类
 */
public class MonitorTools {
	/**
	 * List sizes that initFields maps to a layout; the values are channel counts, not column
	 * counts.
	 */
	public interface ChannelTotal {
		int ONE = 1;
		int FOUR = 4;
		int SIX = 6;
		int EIGHT = 8;
		int NINE = 9;
		int SIXTEEN = 16;
	}
	
	private LiveViewActivity activity;
	private RecyclerView rv_list;
	private View.OnClickListener click;
	private MonitorAdapter monitorAdapter = null;
	public MonitorTools(LiveViewActivity activity) {
		this.activity = activity;
	}
	/*设置表格布局管理*/
	private SpannedGridLayoutManager getSpannerdGridLayoutManager(int orientation, final int rowSpan, final int columnSpan, float spacing) {
		SpannedGridLayoutManager layoutManager = new SpannedGridLayoutManager(activity, new SpannedGridLayoutManager.GridSpanLookup() {
			@Override
			public SpannedGridLayoutManager.SpanInfo getSpanInfo(int position) {
				// The first cell takes the enlarged span, given as columnSpan then rowSpan. Every
				// other cell is 1 by 1.
				if (position == 0){
					return new SpannedGridLayoutManager.SpanInfo(columnSpan, rowSpan);
				} else {
					return new SpannedGridLayoutManager.SpanInfo(1, 1);
				}
			}
		}, orientation, spacing);
		return layoutManager;
	}
	
	public void clearAllMonitor() {
		if (null == rv_list) {
			return;
		}
		// Only children the RecyclerView currently holds are visited, so cells that are not
		// attached are not unbound.
		final int childCount = rv_list.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = rv_list.getChildAt(i);
			if (view instanceof RelativeLayout) {
				RelativeLayout relativeLayout = (RelativeLayout) view;
				Monitor child = (Monitor) relativeLayout.getChildAt(0);
				// The monitor's content description must hold its list position as a decimal
				// number, or parseInt throws. Positions at or beyond the list size are skipped.
				int position = Integer.parseInt(child.getContentDescription().toString());
				if (position < activity.channelList.size()){
					GroupDeviceVO groupDeviceVO = activity.channelList.get(position);
					activity.unbindDevice(child, groupDeviceVO);
				}
			}
		}
	}
	
	/**
	 *<p>功能描述：创建多画面显示</p>
	 *@param rv_list 布局视图显示区域
	 *@param channelList 通道数据集合
	 *@param click 监听器
	 */
	public void createMore(RecyclerView rv_list,List<GroupDeviceVO> channelList, View.OnClickListener click) {
		// Stored for handleFullScreen, viewMore, viewSingle, isSelectedChannel and the drag
		// callbacks, which all rely on these fields being set here.
		this.rv_list = rv_list;
		this.click = click;
		if(!activity.moreMonitors.isEmpty()){
			Iterator<MoreMonitor> iterator = activity.moreMonitors.iterator();
			while (iterator.hasNext()){
				BaseMonitor next = iterator.next();
				// Each open monitor's stream is closed by its device id and channel number, passed
				// as a string, before the list is emptied.
				DevicesManage.getInstance().closeVideoStream(next.getDID(),String.valueOf(next.getMchannel()));
			}
			activity.moreMonitors.clear();
		}
		monitorAdapter = new MonitorAdapter(activity, channelList, click);
		rv_list.setAdapter(monitorAdapter);

		initFields(channelList, rv_list);
	}

	/**
	 * 功能描述：获取View控件
	 * @param id 控件id
	 * @return View控件
	 */
	public View findView(int id) {
		View view = activity.findViewById(id);
		return view;
	}

	/*全屏操作*/
	public void handleFullScreen() {
		// Rebuilds the grid from the full channel list, with the same steps as viewMore.
		monitorAdapter = new MonitorAdapter(activity, activity.channelList, click);
		rv_list.setAdapter(monitorAdapter);
		initFields(activity.channelList, rv_list);
	}

	/*设置监听器*/
	ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
		// Called when a drag ends: resets the red highlight and refreshes the whole adapter so
		// every cell rebinds to the swapped data.
		@Override
		public void clearView(RecyclerView recyclerView,RecyclerView.ViewHolder viewHolder) {
			super.clearView(recyclerView, viewHolder);
			viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT); // 还原为默认颜色
			monitorAdapter.notifyDataSetChanged();
		}

		@Override
		public boolean isLongPressDragEnabled() {
			return true;
		}

		@Override
		public int getMovementFlags(RecyclerView recyclerView,RecyclerView.ViewHolder viewHolder) {
			int dragFlags = 0;
			// GridLayoutManager is tested before LinearLayoutManager because it is a subclass of
			// it. Swipe flags stay 0, so onSwiped is never reached by a swipe.
			if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
				dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
			} else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
				dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
			} else if (recyclerView.getLayoutManager() instanceof SpannedGridLayoutManager) {
				dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
			}
			int swipeFlags = 0;
			return makeMovementFlags(dragFlags, swipeFlags);
		}

		@Override
		public boolean onMove(RecyclerView recyclerView,RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
			int fromPosition = viewHolder.getAdapterPosition(); // 拖拽的position
			int toPosition = target.getAdapterPosition(); // 目标position
			// Swaps the two entries and their position fields in activity.channelList, so the data
			// matches the cells' new order.
			GroupDeviceVO deviceVO = activity.channelList.get(fromPosition);
			GroupDeviceVO channelVO = activity.channelList.get(toPosition);
			deviceVO.setPosition(toPosition);
			channelVO.setPosition(fromPosition);
			activity.channelList.set(fromPosition,channelVO); // 把目标位置的数据给拖拽位置
			activity.channelList.set(toPosition,deviceVO);
			// Only entries with a non-empty device id are written back to GroupList.
			if(deviceVO.getDid() != null && deviceVO.getDid().length() > 0){
				GroupList.getInstance().updateData(deviceVO);
			}
			if(channelVO.getDid() != null && channelVO.getDid().length() > 0){
				GroupList.getInstance().updateData(channelVO);
			}
			// Example: dragging cell 0 onto cell 3 moves item 0 to 3, which shifts the old item 3
			// to index 2. The second call then moves index 2 to 0, completing the swap.
			monitorAdapter.notifyItemMoved(fromPosition, toPosition);
			// A swap of cells that are not neighbours also moves the target back to fromPosition.
			if (Math.abs(fromPosition - toPosition) > 1) monitorAdapter.notifyItemMoved(toPosition > fromPosition ? toPosition - 1 : toPosition + 1, fromPosition);
			return true;
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
			
		}

		@Override
		public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
			// Only a drag start highlights and vibrates. The idle state skips this, and clearView
			// undoes the highlight.
			if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
				viewHolder.itemView.setBackgroundColor(Color.RED); // 改变背景颜色
				Vibrator vibrator = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
				vibrator.vibrate(70); // 设置手机震动 单位是毫秒
			}
			super.onSelectedChanged(viewHolder, actionState);
		}
		
	});

	/*初始化视图布局 与 拖拽监听器*/
	private void initFields(List<GroupDeviceVO> channelList,RecyclerView rv_list) {
		// Sizes 1, 4, 9 and 16 get square grids of 1, 2, 3 and 4 columns. Sizes 8 and 6 get a
		// spanned grid with an enlarged first cell. Any other size leaves layoutManager null, and
		// that is what setLayoutManager receives.
		int viewSize = channelList.size();
		RecyclerView.LayoutManager layoutManager = null;
		switch (viewSize) {
			case ChannelTotal.ONE:
				layoutManager = new GridLayoutManager(activity, 1);
				break;
			case ChannelTotal.FOUR:
				layoutManager = new GridLayoutManager(activity, 2);
				break;
			case ChannelTotal.NINE:
				layoutManager = new GridLayoutManager(activity, 3);
				break;
			case ChannelTotal.SIXTEEN:
				layoutManager = new GridLayoutManager(activity, 4);
				break;
			case ChannelTotal.EIGHT:
				TypedValue typedValue = new TypedValue();
				// Eight channels: the first cell spans 3 by 3, with spacing taken from
				// activity.mosaicRate.
				layoutManager = getSpannerdGridLayoutManager(4, 3, 3, activity.mosaicRate);
				break;
			case ChannelTotal.SIX:
				TypedValue typedValue1 = new TypedValue();
				layoutManager = getSpannerdGridLayoutManager(3, 2, 2,activity.mosaicRate);
		}
		rv_list.setLayoutManager(layoutManager);
		helper.attachToRecyclerView(rv_list);
	}
	
	/*更新数据*/
	public void updateData(List<GroupDeviceVO> channelList) {
		// Updates the current adapter in place, so an earlier rebuild must already have created
		// it.
		monitorAdapter.setList(channelList);
	}
	
	/*视图改变，重新绘制*/
	public void viewMore() {
		monitorAdapter = new MonitorAdapter(activity, activity.channelList, click);
		rv_list.setAdapter(monitorAdapter);
		initFields(activity.channelList, rv_list);
	}
	
	/*查看单个通道*/
	public void viewSingle(final int position) {
		// subList returns a one-entry view backed by channelList, so initFields sees size 1 and
		// picks a one-column grid. The position must be within the list size.
		List<GroupDeviceVO> channelVO = activity.channelList.subList(position, position + 1);
		monitorAdapter = new MonitorAdapter(activity, channelVO, click);
		rv_list.setAdapter(monitorAdapter);
		initFields(channelVO, rv_list);
	}
	
	/*选中通道*/
	@SuppressLint("NewApi")
	public void isSelectedChannel(final int position) {
		// Clears every set selected flag, treating a null flag as unselected, then marks only the
		// chosen entry before rebuilding the grid.
		for (GroupDeviceVO groupDeviceVO : activity.channelList) {
			if (groupDeviceVO.getSelected() != null && groupDeviceVO.getSelected()) {
				groupDeviceVO.setSelected(false);
			}
		}
		GroupDeviceVO groupDeviceVO = activity.channelList.get(position);
		groupDeviceVO.setSelected(true);
		activity.channelList.set(position, groupDeviceVO);
		monitorAdapter = new MonitorAdapter(activity, activity.channelList, click);
		rv_list.setAdapter(monitorAdapter);
		initFields(activity.channelList, rv_list);
	}
}
