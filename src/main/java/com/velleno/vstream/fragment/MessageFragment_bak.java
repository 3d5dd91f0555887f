/*
 * Shows stored push alarm messages from DBManager in a paged AutoListView, newest first by time,
 * filling in device names from FList. setUpView reads the first page and the total count, while
 * onRefresh and onLoad both go through initTask, which appends one page read at offset start to
 * the shared list and tells the adapter. A delete mode switched on by right_operate shows a
 * selector on each row; taps flip a message's selected flag, and the delete button removes the
 * selected messages from both the list and the database after a confirm dialog, while a long press
 * deletes a single message. The inner adapter reads the fragment's isDelete flag and looks up a
 * screenshot file for each message.
 */
package com.velleno.vstream.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.core.utils.BadgeCountUtils;
import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.velleno.vstream.R;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.PageVO;
import com.velleno.vstream.entity.PushVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.DateConvertUtils;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.AutoListView;
import com.velleno.vstream.widget.image.CircleImageView;
import com.velleno.vstream.widget.image.RoundImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageFragment_bak extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AutoListView.OnLoadListener, AutoListView.OnRefreshListener {
    private Context mcontext;
    private AutoListView lv_push_message;
    /**
     * Backing data for the list view; setUpView gives this list to the adapter, and later pages
     * are appended to it and passed back through update.
     */
    private List<PushVO> list = new ArrayList<PushVO>();
    private PushMsgAdapter pushMsgAdapter;
    /**
     * start is the row offset of the next page query and limit the page size; start drops to 0 on
     * refresh and moves forward in onLoad.
     */
    private int start = 0, limit = 10;
    private AlertDialog dialog;
    private SharedPreferences session;
    private Button btn_cancel, btn_selectall;
    private ImageView iv_delete_one;
    private RelativeLayout rl_screen_alldelete;
    /**
     * True while the multi-select delete bar is shown; the adapter checks it to show or hide each
     * row's selector.
     */
    private boolean isDelete   = false;
    private LinearLayout ll_explain;
    /**
     * Row count from DBManager.getCountPush, lowered by hand on each delete so that onLoad can cap
     * start without querying again.
     */
    private int total = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message,container,false);
    }

    @Override
    protected void initView() {
        // getView() must already return the inflated layout here, since every widget below is
        // looked up from it.
        mcontext = getActivity();
        session = PreferenceManager.getDefaultSharedPreferences(getActivity());
        tv_page_title.setText(getString(R.string.message));
        hideLeftOperate();
        showRightOperate();
        modifyRightImage(R.drawable.btn_delete_operate,null,"65","65");
        lv_push_message = (AutoListView) getView().findViewById(R.id.lv_push_message);

        btn_cancel = (Button) getView().findViewById(R.id.btn_cancel);
        btn_selectall = (Button) getView().findViewById(R.id.btn_selectall);
        iv_delete_one = (ImageView) getView().findViewById(R.id.iv_delete_one);
        rl_screen_alldelete = (RelativeLayout) getView().findViewById(R.id.rl_screen_alldelete);
        ll_explain = (LinearLayout) getView().findViewById(R.id.ll_explain);

        btn_cancel.setOnClickListener(this);
        btn_selectall.setOnClickListener(this);
        iv_delete_one.setOnClickListener(this);
        right_operate.setOnClickListener(this);
    }

    @Override
    protected void setUpView() {
        // Passes the ids of every device held in FList to DBManager.removeExistPush before the
        // first page is read.
        List<String> deviceList = new ArrayList<>();
        for (DeviceVO vo : FList.getInstance().list()) {
            deviceList.add(vo.getDid());
        }
        DBManager.removeExistPush(mcontext, deviceList);
        list = DBManager.findBatchPush(mcontext, new PushVO(), new PageVO("time", "desc"), start, limit);
        // A message whose device id is not found in FList is skipped and keeps whatever device
        // name it already had.
        for (PushVO vo : list) {
            DeviceVO dv = FList.getInstance().getDeviceVOById(vo.getDid());
            if (dv == null) {
                continue;
            }
            vo.setDevName(dv.getName());
        }
        total = DBManager.getCountPush(getActivity(),new PushVO());
        pushMsgAdapter = new PushMsgAdapter(getActivity(), list);
        lv_push_message.setAdapter(pushMsgAdapter);
        lv_push_message.setPageSize(limit);
        lv_push_message.setOnItemLongClickListener(this);
        lv_push_message.setOnItemClickListener(this);
        lv_push_message.setOnLoadListener(this);
        lv_push_message.setOnRefreshListener(this);

        // Only shows the empty-state view; it is not hidden here because this runs once, on a
        // freshly inflated layout.
        if(list.isEmpty()) {
            ll_explain.setVisibility(View.VISIBLE);
        }
        clearBadge();
    }

    @Override
    public void onRefresh() {
        // Clears the badge first, then empties the list in place so initTask rebuilds it from
        // offset 0 and the adapter sees the same list object.
        clearBadge();
        start = 0;
        list.clear();
        initTask(getString(R.string.getting_update_later));
    }

    /**
     * Resets the count field of only the newest stored push to "0" and writes it back, then
     * removes the launcher badge through BadgeCountUtils.
     */
    private void clearBadge() {
        List<PushVO> times = DBManager.findBatchPush(mcontext, new PushVO(), new PageVO("time", "desc"), 0, 1);
        if (!times.isEmpty()) {
            PushVO pushVO = times.get(0);
            pushVO.setCount(String.valueOf(0));
            DBManager.updatePush(mcontext,pushVO);
        }
        BadgeCountUtils.removeBadge(mcontext);
    }

    @Override
    public void onLoad() {
        // Uses the number of loaded rows as the next offset, capped at total; for example 10
        // loaded of 25 gives start 10, and 25 of 25 gives start 25, past the last counted row.
        start = list.size() >= total ? total : list.size();
        initTask(getString(R.string.getting_update_later));
    }

    private void initTask(String string) {
        List<PushVO> aList = DBManager.findBatchPush(getActivity(), new PushVO(), new PageVO("time", "desc"), start, limit);
        for (PushVO vo : aList) {
            DeviceVO dv = FList.getInstance().getDeviceVOById(vo.getDid());
            if (dv == null) {
                continue;
            }
            vo.setDevName(dv.getName());
        }
        // Appends rather than replaces, so onRefresh has to clear the list before calling this.
        list.addAll(aList);
        ll_explain.setVisibility(list.isEmpty()?View.VISIBLE:View.GONE);
        pushMsgAdapter.update(list);
        // Reports how many rows this page returned, which AutoListView compares with the page size
        // set in setUpView.
        lv_push_message.setResultSize(aList.size());
        // Posts the completion calls to a later turn of the current thread's message loop, so they
        // run after this method and the adapter update have returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                lv_push_message.onLoadComplete();
                lv_push_message.onRefreshComplete();
            }
        });
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // Opens a confirm dialog; the removal happens only in its callback, using the position
        // captured when the long press happened.
        dialog = Utils.dialog(getActivity(), getString(R.string.alert_info), getString(R.string.delete_device_ok),
                false, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (Utils.isFastDoubleClick()) {
                            return;
                        }
                        if (v.getId() == R.id.btn_ok) {
                            List<PushVO> pushList = new ArrayList<>();
                            // List view positions are one ahead of list indices, so position 1
                            // removes list index 0; the removed object is also what gets deleted
                            // from the database.
                            pushList.add(list.remove(position - 1));
                            DBManager.removePush(mcontext, pushList);
                            total--;
                            pushMsgAdapter.update(list);
                            ll_explain.setVisibility(list.isEmpty()?View.VISIBLE:View.GONE);
                        }
                        dialog.dismiss();
                    }

                });
        // Returning false reports the long press as not consumed.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        // A tap on an empty list reloads the first page instead of reading an item.
        if (list.isEmpty()) {
            start = 0;
            initTask(getString(R.string.getting_update_later));
            return;
        }
        PushVO vo = list.get(position - 1);
        // Outside delete mode a tap does nothing further; inside it, a null selected flag counts
        // as unselected and becomes true.
        if (isDelete) {
            Boolean selected = vo.getSelected();
            if (selected != null && selected) {
                vo.setSelected(false);
            } else {
                vo.setSelected(true);
            }
            list.set((position - 1), vo);
            pushMsgAdapter.update(list);
        }
    }


    @Override
    public void onClick(View v) {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.right_operate:
                // Entering delete mode twice is ignored; the adapter is redrawn so every row shows
                // its selector.
                if (isDelete) {
                    return;
                }
                isDelete = true;
                rl_screen_alldelete.setVisibility(View.VISIBLE);
                pushMsgAdapter.notifyDataSetChanged();
                break;
            case R.id.btn_cancel:
                // Leaving delete mode also clears every selected flag, so entering it again starts
                // with nothing selected.
                isDelete = false;
                rl_screen_alldelete.setVisibility(View.GONE);
                for (PushVO vo : list) {
                    vo.setSelected(false);
                }
                pushMsgAdapter.update(list);
                break;
            case R.id.btn_selectall:
                // select all unless everything is already selected, then clear all
                boolean toSelectAll = false;
                for (PushVO vo : list) {
                    Boolean selected = vo.getSelected();
                    if (selected == null || !selected) {
                        toSelectAll = true;
                        break;
                    }
                }
                for (PushVO vo : list) {
                    if (toSelectAll) {
                        vo.setSelected(true);
                    } else {
                        vo.setSelected(false);
                    }
                }
                pushMsgAdapter.update(list);
                break;
            case R.id.iv_delete_one:
                deletePush();
                break;
        }
    }

    /**
     * Gathers the messages whose selected flag is true (null counts as false) and asks for
     * confirmation before deleting them.
     */
    private void deletePush() {
        final List<PushVO> pushList = new ArrayList<>();
        for (PushVO vo : list) {
            Boolean selected = vo.getSelected();
            if (selected == null || !selected) {
                continue;
            }
            pushList.add(vo);
        }
        // Nothing selected: shows a short toast and opens no dialog.
        if (pushList.size() <= 0) {
            Toast.makeShort(getActivity(), getString(R.string.un_selected_data));
            return;
        }
        dialog = Utils.dialog(getActivity(), getString(R.string.alert_info), getString(R.string.delete_device_ok), false,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (Utils.isFastDoubleClick()) {
                            return;
                        }
                        if (v.getId() == R.id.btn_ok) {
                            // Removes the selected objects from the in-memory list, lowers total
                            // by the same count and then deletes the same objects from the
                            // database, so onLoad's offset stays in step with the stored rows.
                            list.removeAll(pushList);
                            pushMsgAdapter.update(list);
                            total = total - pushList.size();
                            DBManager.removePush(mcontext, pushList);
                            if(list.isEmpty()) {
                                ll_explain.setVisibility(View.VISIBLE);
                            }
                        }
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Adapter over a list reference that update swaps in; because the fragment always passes its
     * own list, it and the adapter share one list.
     */
    class PushMsgAdapter extends BaseAdapter {
        private Context context;
        private List<PushVO> list;

        public PushMsgAdapter(Context context, List<PushVO> list) {
            this.context = context;
            this.list = list;
        }

        public void update(List<PushVO> updateList) {
            this.list = updateList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the row position as the id, so ids change whenever rows are removed or
            // reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Rows are recycled: a new row is inflated and its views cached in a ViewHolder tag
            // only when convertView is null, otherwise the cached holder is reused.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_push_message_list, parent, false);
                viewHolder.iv_img = (RoundImageView) convertView.findViewById(R.id.iv_img);
                viewHolder.iv_img_3d = (CircleImageView) convertView.findViewById(R.id.iv_img_3d);
                viewHolder.tv_did = (TextView) convertView.findViewById(R.id.tv_did);
                viewHolder.iv_operate = (ImageView) convertView.findViewById(R.id.iv_operate);
                viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.tv_code = (TextView) convertView.findViewById(R.id.tv_code);
                viewHolder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
                viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            PushVO vo = list.get(position);
            // Selector visibility follows the fragment's delete mode, and its selected state
            // follows the message's flag, so a recycled row never keeps the previous row's state.
            if (isDelete) {
                viewHolder.iv_operate.setVisibility(View.VISIBLE);
            } else {
                viewHolder.iv_operate.setVisibility(View.GONE);
            }
            String did = vo.getDid();
            String devName = vo.getDevName();
            String account = vo.getName();
            String msgType = vo.getType();
            String msgTime = vo.getTime();
            String code = vo.getCode();
            Boolean selected = vo.getSelected();
            if (selected != null && selected) {
                viewHolder.iv_operate.setSelected(true);
            } else {
                viewHolder.iv_operate.setSelected(false);
            }
            String type;
            // Type code "2" to "5" each pick their own string resource; any other value, null
            // included, falls back to motion_detection_alarm.
            if ("2".equals(msgType)) {
                type = getResources().getString(R.string.motion_infrared);
            } else if ("3".equals(msgType)) {
                type = getResources().getString(R.string.motion_cry_alarm);
            } else if ("4".equals(msgType)) {
                type = getResources().getString(R.string.record_alarm);
            } else if ("5".equals(msgType)) {
                type = getResources().getString(R.string.record_human);
            } else {
                type = getResources().getString(R.string.motion_detection_alarm);
            }
            // Only code "1" and "2" are replaced with text; any other code is shown as stored.
            if ("1".equals(code)) {
                code = getResources().getString(R.string.alarm_enter);
            } else if ("2".equals(code)) {
                code = getResources().getString(R.string.alarm_leave);
            }
            // screenshot files are named "<did>_<epoch millis>.png"
            Date date = DateConvertUtils.convertStrByDate(msgTime, "yyyy-MM-dd HH:mm:ss");
            // Cleared first so a recycled row does not keep another message's screenshot when no
            // file is found.
            viewHolder.iv_img.setImageDrawable(null);
            if (date != null) {
                // For example, did "A1" with a parsed time of 1500000000000 ms looks for
                // "A1_1500000000000.png" under ConstantsCore.SCREENSHOT_DIR; if the time string
                // does not parse, no lookup is made.
                String fileName = did + '_' + date.getTime() + ".png";
                File file = new File(ConstantsCore.SCREENSHOT_DIR + fileName);
                if (file.exists()) {
                    Bitmap bitmap = PublicFunction.getLoacalBitmap(file.getAbsolutePath());
                    viewHolder.iv_img.setImageBitmap(bitmap);
                }
            }
            viewHolder.tv_did.setText(did);
            viewHolder.tv_name.setText(account);
            viewHolder.tv_type.setText(type);
            viewHolder.tv_code.setText(code);
            viewHolder.tv_time.setText(msgTime);
            return convertView;
        }

        /**
         * Caches the views of one inflated row so getView does not search for them again on reuse.
         */
        class ViewHolder {
            RoundImageView iv_img;
            CircleImageView iv_img_3d;
            ImageView iv_operate;
            TextView tv_did;
            TextView tv_name;
            TextView tv_type;
            TextView tv_code;
            TextView tv_time;
        }
    }
}
