/*
 * Builds and rearranges the grid of monitor cells shown by a LiveViewActivity. createMore must run
 * first: it closes the streams of the activity's current monitors, stores the RecyclerView and
 * click listener, and sets a MonitorAdapter. initFields then picks a layout from the item count.
 * isSelectedChannel, handleFullScreen, viewSingle and viewMore later rebuild the adapter and
 * layout over activity.groupDeviceList or a one-item slice of it. A shared ItemTouchHelper lets a
 * long press drag one cell onto another. That swaps both entries in the activity list and saves
 * those that have a device id to GroupList.
 */
package com.velleno.vstream.widget.device;

import android.graphics.Color;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.activity.LiveViewActivity;
import com.velleno.vstream.adapter.MonitorAdapter;
import com.velleno.vstream.entity.GroupDeviceVO;
import com.velleno.vstream.global.GroupList;
import com.velleno.vstream.widget.SpannedGridLayoutManager;

import java.util.List;

public class MonitorTools {
    private LiveViewActivity activity;
    /**
     * Stored by createMore and reused by every later rebuild.
     */
    private RecyclerView rv_list;
    private View.OnClickListener click;
    /**
     * Replaced by each rebuild; it stays null until createMore runs, so updateData needs
     * createMore first.
     */
    private MonitorAdapter monitorAdapter = null;

    /**
     * The item counts initFields has a layout for; any other count leaves the layout manager null.
     */
    public interface ChannelTotal {
        int ONE = 1;
        int FOUR = 4;
        int SIX = 6;
        int SIXTEEN = 16;
        int EIGHT = 8;
        int NINE = 9;
    }

    /**
     * One helper for the whole object; initFields attaches it again after each rebuild.
     */
    ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            int dragFlag;
            // GridLayoutManager extends LinearLayoutManager, so the grid test must come first or
            // grids would only drag vertically. Swipe flags are always 0, so cells can only be
            // dragged.
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                dragFlag = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                dragFlag = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            } else if (recyclerView.getLayoutManager() instanceof SpannedGridLayoutManager) {
                dragFlag = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            } else {
                dragFlag = 0;
            }
            return makeMovementFlags(dragFlag, 0);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            // The two entries are swapped, not shifted, and each gets the other's position value.
            int fromPos = viewHolder.getAdapterPosition();
            int toPos = target.getAdapterPosition();
            GroupDeviceVO deviceVO = activity.groupDeviceList.get(fromPos);
            GroupDeviceVO toDeviceVO = activity.groupDeviceList.get(toPos);
            deviceVO.setPosition(toPos);
            toDeviceVO.setPosition(fromPos);

            activity.groupDeviceList.set(fromPos, toDeviceVO);
            activity.groupDeviceList.set(toPos, deviceVO);
            // Only entries with a non-empty device id are written to GroupList.
            if (deviceVO.getDid() != null && deviceVO.getDid().length() > 0) {
                GroupList.getInstance().updateData(deviceVO);
            }
            if (toDeviceVO.getDid() != null && toDeviceVO.getDid().length() > 0) {
                GroupList.getInstance().updateData(toDeviceVO);
            }
            // Example swapping 0 and 3 in [A,B,C,D]: the first move shows [B,C,D,A], then moving
            // index 2 to 0 shows [D,B,C,A], which matches the swapped list.
            monitorAdapter.notifyItemMoved(fromPos, toPos);
            // A swap of cells that are not neighbours also moves the target back to fromPos.
            if (Math.abs(fromPos - toPos) > 1) monitorAdapter.notifyItemMoved(toPos > fromPos ? toPos - 1 : toPos + 1, fromPos);
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // A drag start marks the cell red and vibrates for 70 ms; clearView resets the color.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                viewHolder.itemView.setBackgroundColor(Color.RED);
                //获取系统震动服务
                Vibrator vib = (Vibrator) activity.getSystemService(activity.VIBRATOR_SERVICE);
                vib.vibrate(70);//震动70毫秒
            }

            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            viewHolder.itemView.setBackgroundColor(0);
            // Rebinds every cell after a drop, so each cell shows the position values the swaps
            // wrote.
            monitorAdapter.notifyDataSetChanged();
        }
    });

    public MonitorTools(LiveViewActivity activity) {
        this.activity = activity;
    }

    public void updateData(List<GroupDeviceVO> list) {
        monitorAdapter.update(list);
    }

    /**
     * Only cells attached to the RecyclerView are visited. Each is taken to be a RelativeLayout
     * whose first child is a Monitor with its list index as content description; parseInt throws
     * if that text is not a number.
     */
    public void clearAllMonitor() {
        if (rv_list != null) {
            int childCount = rv_list.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = rv_list.getChildAt(i);
                if (child instanceof RelativeLayout) {
                    Monitor monitor = (Monitor) ((RelativeLayout) child).getChildAt(0);
                    Object contentDes = monitor.getContentDescription();
                    int des = Integer.parseInt(contentDes.toString());
                    // Indexes past the end of the list are skipped.
                    if (des < activity.groupDeviceList.size()) {
                        GroupDeviceVO deviceVO = activity.groupDeviceList.get(des);
                        activity.clearMonitor(monitor, deviceVO);
                    }
                }
            }
        }
    }

    public void createMore(RecyclerView rv_list, List<GroupDeviceVO> listData, View.OnClickListener click) {
        this.rv_list = rv_list;
        this.click = click;

        // Streams are closed by device id and channel before the list is emptied and the new
        // adapter is set.
        if (!activity.monitors.isEmpty()) {
            for (Monitor it : activity.monitors) {
                DevicesManage.getInstance().closeVideoStream(it.getDID(), String.valueOf(it.getMchannel()));
            }
            activity.monitors.clear();
        }
        monitorAdapter = new MonitorAdapter(activity, listData, click);
        rv_list.setAdapter(monitorAdapter);
        initFields(listData, rv_list);
    }

    private void initFields(List<GroupDeviceVO> listData, RecyclerView rv_list) {
        RecyclerView.LayoutManager layoutManager = null;
        // Plain grids: 1 item gets 1 column, 4 get 2, 9 get 3 and 16 get 4.
        int channelNums = listData.size();
        switch (channelNums) {
            case ChannelTotal.ONE:
                layoutManager = new GridLayoutManager(activity, 1);
                break;
            case ChannelTotal.FOUR:
                layoutManager = new GridLayoutManager(activity, 2);
                break;
            case ChannelTotal.SIX:
                TypedValue typedValue = new TypedValue();
                if (activity.isFullScreen) {
                    // Six cells on 3 spans: the first takes a 2 by 2 block and the other five fill
                    // the remaining 3 by 3 places.
                    layoutManager = getSpannerdGridLayoutManager(3, 2, 2, activity.screentRate);
                } else {
                    layoutManager = getSpannerdGridLayoutManager(3, 2, 2, activity.screentRate);
                }
                break;
            case ChannelTotal.SIXTEEN:
                layoutManager = new GridLayoutManager(activity, 4);
                break;
            case ChannelTotal.EIGHT:
                TypedValue typedValue1 = new TypedValue();
                if (activity.isFullScreen) {
                    // Eight cells on 4 spans: the first takes a 3 by 3 block and the other seven
                    // fill the remaining 4 by 4 places.
                    layoutManager = getSpannerdGridLayoutManager(4, 3, 3, activity.screentRate);
                } else {
                    layoutManager = getSpannerdGridLayoutManager(4, 3, 3, activity.screentRate);
                }
                break;
            case ChannelTotal.NINE:
                layoutManager = new GridLayoutManager(activity, 3);
                break;
        }
        rv_list.setLayoutManager(layoutManager);

        // Attaching to the same RecyclerView again does nothing; attaching to a new one detaches
        // the helper from the old one.
        helper.attachToRecyclerView(rv_list);
    }

    private SpannedGridLayoutManager getSpannerdGridLayoutManager(int spanCount, int column, int row, float ratio) {
        // Only position 0 gets the large row by column block; every later item spans 1 by 1.
        return new SpannedGridLayoutManager(activity, new SpannedGridLayoutManager.GridSpanLookup() {
            @Override
            public SpannedGridLayoutManager.SpanInfo getSpanInfo(int position) {
                if (position == 0)
                    return new SpannedGridLayoutManager.SpanInfo(row, column);
                else
                    return new SpannedGridLayoutManager.SpanInfo(1, 1);
            }
        }, spanCount, ratio);
    }

    public View findView(int id) {
        return activity.findViewById(id);
    }

    public void isSelectedChannel(int position) {
        // Clears the flag on every entry, so at most one entry stays selected.
        for (GroupDeviceVO vo : activity.groupDeviceList) {
            if (vo.getSelected()!=null&&vo.getSelected()) {
                vo.setSelected(false);
            }
        }

        GroupDeviceVO deviceVO = activity.groupDeviceList.get(position);
        deviceVO.setSelected(true);
        activity.groupDeviceList.set(position, deviceVO);


        // Rebuilds the adapter and layout instead of notifying the existing adapter.
        monitorAdapter = new MonitorAdapter(activity, activity.groupDeviceList, click);
        rv_list.setAdapter(monitorAdapter);
        initFields(activity.groupDeviceList, rv_list);
    }

    public void handleFullScreen() {
        monitorAdapter = new MonitorAdapter(activity, activity.groupDeviceList, click);
        rv_list.setAdapter(monitorAdapter);
        initFields(activity.groupDeviceList, rv_list);
    }

    public void viewSingle(int position) {
        // subList is a view backed by the activity list, not a copy, and its single item makes
        // initFields choose one column.
        List<GroupDeviceVO> list = activity.groupDeviceList.subList(position, position + 1);
        monitorAdapter = new MonitorAdapter(activity, list, click);
        rv_list.setAdapter(monitorAdapter);
        initFields(list, rv_list);
    }

    public void viewMore() {
        // Same rebuild as handleFullScreen, back to the full activity list.
        monitorAdapter = new MonitorAdapter(activity, activity.groupDeviceList, click);
        rv_list.setAdapter(monitorAdapter);
        initFields(activity.groupDeviceList, rv_list);
    }
}
