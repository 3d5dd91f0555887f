/*
 * Shows stored alarm push records newest-first in a pageable list, loading them from DBManager ten
 * at a time and labelling each with the name of its device from FList when one is found. setUpView
 * fills the first page and wires the list callbacks, and onRefresh and onLoad both go through
 * initTask, which appends the next page to the same list object the adapter holds. A delete mode
 * is switched on by the title's right button and off by the cancel button, and lets rows be
 * selected and removed in bulk, while a long press removes one row after confirmation. Every
 * removal updates memory, the database and total together. Opening the screen and refreshing both
 * clear the badge count.
 */
package com.velleno.vstream.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.welteren.core.utils.Toast;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.PageVO;
import com.velleno.vstream.entity.PushVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.AutoListView;
import com.velleno.vstream.widget.image.CircleImageView;
import com.velleno.vstream.widget.image.RoundImageView;

import java.util.ArrayList;
import java.util.List;

public class PushMessageActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        AutoListView.OnLoadListener, AutoListView.OnRefreshListener {

    private Context mcontext;
    private SharedPreferences session;
    private LinearLayout ll_explain;
    private AlertDialog dialog;
    private Button btn_cancel, btn_selectall;
    private ImageView iv_delete_one;
    private RelativeLayout rl_screen_alldelete;

    /**
     * Rows currently shown. After setUpView this same object is handed to the adapter and is only
     * changed in place, so edits here are what the list displays once notifyDataSetChanged runs.
     */
    private List<PushVO> list = new ArrayList<>();
    private AutoListView lv_push_message;
    private PushMsgAdapter pushMsgAdapter;
    /**
     * start is the offset of the next page to query and limit is its size; onRefresh resets start
     * to 0 and onLoad moves it to the number of rows already loaded.
     */
    private int start = 0, limit = 10;
    /**
     * True while the selection bar is shown; getView reads it to show each row's check image, and
     * onItemClick only toggles selection when it is set.
     */
    private boolean isDelete = false;
    /**
     * Row count from the database as last counted; deletions lower it by hand so onLoad can cap
     * start without a new count.
     */
    private int total = 0;

    /**
     * Preferences are read before initView because initView checks the stored USER_ID. finish()
     * there only schedules the close, so onCreate still goes on into setUpView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_message);
        session = PreferenceManager.getDefaultSharedPreferences(this);
        initTitleView();
        mcontext = this;
        initView();
        setUpView();
    }

    private void initView() {
        tv_page_title.setText(getString(R.string.alarm_message));
        showRightOperate();
        modifyRightImage(R.drawable.btn_delete_operate, null, "65", "65");

        lv_push_message = (AutoListView) findViewById(R.id.lv_push_message);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_selectall = (Button) findViewById(R.id.btn_selectall);
        iv_delete_one = (ImageView) findViewById(R.id.iv_delete_one);
        rl_screen_alldelete = (RelativeLayout) findViewById(R.id.rl_screen_alldelete);
        ll_explain = (LinearLayout) findViewById(R.id.ll_explain);

        btn_cancel.setOnClickListener(this);
        btn_selectall.setOnClickListener(this);
        iv_delete_one.setOnClickListener(this);
        right_operate.setOnClickListener(this);

        // When Tools.isEmpty reports the stored USER_ID as empty, the user gets a toast, is sent
        // to LoginActivity, and this screen is finished.
        if (Tools.isEmpty(session.getString("USER_ID", ""))) {
            Toast.makeShort(mcontext, getString(R.string.login_lookup_alarm));
            this.startActivity(new Intent(mcontext, LoginActivity.class));
            finish();
        }
    }

    /**
     * Loads the first page straight into list, sets the adapter and list callbacks, and shows the
     * explanation view when nothing was found; later pages arrive through initTask.
     */
    private void setUpView() {
        final List<String> didList = new ArrayList<>();
        for (DeviceVO deviceVO : FList.getInstance().list()) {
            didList.add(deviceVO.getDid());
        }
        DBManager.removeExistPush(mcontext, didList);

        // 查询数据库获取列表
        final List<PushVO> dbList = DBManager.findBatchPush(PushMessageActivity.this, new PushVO(), new PageVO("time", "desc"), start, limit);
        // list is replaced by the query result here, and this object is then given to the adapter.
        list = dbList;

        // Rows whose did has no device in FList get no name here; getView then shows the did
        // unless devName was already set.
        for (PushVO pushVO : list) {
            DeviceVO deviceVO = FList.getInstance().getDeviceVOById(pushVO.getDid());
            if (deviceVO == null) continue;
            pushVO.setDevName(deviceVO.getName());
        }

        total = DBManager.getCountPush(PushMessageActivity.this, new PushVO());
        pushMsgAdapter = new PushMsgAdapter(this, list);
        lv_push_message.setAdapter(pushMsgAdapter);
        // The page size given to the list view matches limit, the number of rows fetched per
        // query.
        lv_push_message.setPageSize(limit);
        lv_push_message.setOnItemLongClickListener(this);
        lv_push_message.setOnItemClickListener(this);
        lv_push_message.setOnLoadListener(this);
        lv_push_message.setOnRefreshListener(this);

        if (list.isEmpty()) {
            ll_explain.setVisibility(View.VISIBLE);
        }

        clearBadge();
    }

    /**
     * Starts over from offset 0: the shared list is emptied and total recounted before initTask
     * fetches the first page again, so the view reflects the database as it is now.
     */
    @Override
    public void onRefresh() {
        clearBadge();

        start = 0;
        list.clear();
        total = DBManager.getCountPush(PushMessageActivity.this, new PushVO());
        initTask(getString(R.string.getting_update_later));
    }

    /**
     * Only the newest record (time descending, one row) has its count set to "0"; the launcher
     * badge is removed even when there are no records.
     */
    private void clearBadge() {
        // 查询数据库
        final List<PushVO> dbList = DBManager.findBatchPush(mcontext, new PushVO(), new PageVO("time", "desc"), 0, 1);
        // 重置数据库count
        if (!dbList.isEmpty()) {
            PushVO pVO = dbList.get(0);
            pVO.setCount(String.valueOf(0));
            DBManager.updatePush(mcontext, pVO);
        }
        BadgeCountUtils.removeBadge(mcontext);
    }

    /**
     * The next offset is the number of rows already in memory, capped at total: 10 loaded with
     * total 25 gives start 10, and 25 loaded with total 25 gives start 25, past the last row.
     */
    @Override
    public void onLoad() {
        start = list.size() >= total ? total : list.size();
        initTask(getString(R.string.getting_update_later));
    }

    /**
     * Fetches limit rows from start, names them from FList, appends them to list, and refreshes
     * the adapter and the explanation view.
     */
    private void initTask(String strPrompt) {
        // 查询数据库
        final List<PushVO> dbList = DBManager.findBatchPush(PushMessageActivity.this, new PushVO(), new PageVO("time", "desc"), start, limit);

        for (PushVO pushVO : dbList) {
            DeviceVO deviceVO = FList.getInstance().getDeviceVOById(pushVO.getDid());
            if (deviceVO == null) continue;
            pushVO.setDevName(deviceVO.getName());
        }

        list.addAll(dbList);
        // Worked out from the whole list, not just this page, so an empty last page after loaded
        // rows keeps the explanation hidden.
        int visibility = list.isEmpty() ? View.VISIBLE : View.GONE;
        ll_explain.setVisibility(visibility);
        pushMsgAdapter.update(list);
        // The size of this page, not of the whole list, is passed on to the list view.
        lv_push_message.setResultSize(dbList.size());

        // Both completion calls are posted to the current thread's queue so they run after the
        // load or refresh callback has returned; both are made whichever of onLoad or onRefresh
        // started the load.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                lv_push_message.onLoadComplete();
                lv_push_message.onRefreshComplete();
            }
        });
    }


    /**
     * A long press deletes one row after confirmation, whether or not delete mode is on.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        dialog = Utils.dialog(this, getString(R.string.alert_info), getString(R.string.delete_device_ok), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick()) return;
                if (v.getId() == R.id.btn_ok) {
                    List<PushVO> removeList = new ArrayList<>();
                    // position is one greater than the index in list, so the first row, position
                    // 1, removes list index 0; that removed row is what removePush receives.
                    removeList.add(list.remove(position - 1));
                    DBManager.removePush(mcontext, removeList);
                    total--;
                    pushMsgAdapter.update(list);
                    int visibility = list.isEmpty() ? View.VISIBLE : View.GONE;
                    ll_explain.setVisibility(visibility);
                }
                dialog.dismiss();
            }
        });
        return false;
    }

    /**
     * Uses the same position − 1 mapping as the long press. With an empty list a tap reloads from
     * offset 0 instead; otherwise a tap only flips the row's selected flag, with null counting as
     * unselected, and only in delete mode.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (Utils.isFastDoubleClick()) return;
        if (list.isEmpty()) {
            start = 0;
            initTask(getString(R.string.getting_update_later));
            return;
        }
        PushVO pushVO = list.get(position - 1);
        if (isDelete) {
            Boolean selected = pushVO.getSelected();
            if (selected == null || !selected) {
                pushVO.setSelected(true);
            } else {
                pushVO.setSelected(false);
            }
            list.set(position - 1, pushVO);
            pushMsgAdapter.update(list);
        }
    }

    @Override
    public void onClick(View view) {
        if (Utils.isFastDoubleClick()) return;
        switch (view.getId()) {
            case R.id.right_operate:
                // Pressing the right button again while already in delete mode does nothing; only
                // the cancel button leaves it.
                if (isDelete) return;
                isDelete = true;
                // 可删除
                rl_screen_alldelete.setVisibility(View.VISIBLE);
                pushMsgAdapter.notifyDataSetChanged();
                break;
            case R.id.btn_cancel:
                // 取消
                isDelete = false;
                rl_screen_alldelete.setVisibility(View.GONE);
                // Leaving delete mode clears every selection so rows are not still selected the
                // next time the mode is entered.
                for (PushVO puhsVO : list) {
                    puhsVO.setSelected(false);
                }
                pushMsgAdapter.update(list);
                break;
            case R.id.btn_selectall:
                // If every row is already selected the button clears them all, otherwise it
                // selects them all; e.g. 3 of 4 selected selects the fourth too. An empty list
                // counts as all selected and nothing changes.
                boolean isSelect = true;
                for (PushVO puhsVO : list) {
                    Boolean selected = puhsVO.getSelected();
                    if (selected == null || !selected) {
                        isSelect = false;
                        break;
                    }
                }
                for (PushVO puhsVO : list) {
                    if (isSelect) {
                        puhsVO.setSelected(false);
                    } else {
                        puhsVO.setSelected(true);
                    }
                }
                pushMsgAdapter.update(list);
                break;
            case R.id.iv_delete_one:
                // 删除
                deletePush();
                break;
            default:
                break;
        }

    }

    /**
     * Collects rows whose selected flag is true, asks for confirmation, then removes them from
     * list, the database and total; with nothing selected it only shows a toast.
     */
    private void deletePush() {
        final List<PushVO> pushList = new ArrayList<>();
        for (PushVO pVO : list) {
            if (pVO.getSelected() != null && pVO.getSelected()) {
                pushList.add(pVO);
            }
        }
        if (pushList.size() > 0) {
            dialog = Utils.dialog(this, getString(R.string.alert_info), getString(R.string.delete_device_ok), false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utils.isFastDoubleClick()) return;
                    if (v.getId() == R.id.btn_ok) {
                        list.removeAll(pushList);
                        pushMsgAdapter.update(list);
                        // total drops by the number removed, e.g. 3 selected out of 25 leaves 22,
                        // which keeps onLoad's cap in step with the database.
                        total -= pushList.size();
                        DBManager.removePush(mcontext, pushList);
                        if (list.isEmpty()) {
                            ll_explain.setVisibility(View.VISIBLE);
                        }
                    }
                    dialog.dismiss();
                }
            });
        } else {
            Toast.makeShort(this, getString(R.string.un_selected_data));
        }
    }

    /**
     * Adapter over the activity's push list; it reads the outer activity's isDelete and resources
     * directly.
     */
    class PushMsgAdapter extends BaseAdapter {

        class ViewHolder {
            RoundImageView iv_img;
            CircleImageView iv_img_3d;
            TextView tv_did;
            ImageView iv_operate;
            TextView tv_name;
            TextView tv_code;
            TextView tv_type;
            TextView tv_time;
        }

        private Context context;
        private List<PushVO> list;

        public PushMsgAdapter(Context context, List<PushVO> list) {
            this.context = context;
            this.list = list;
        }

        public void update(List<PushVO> list) {
            this.list = list;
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
            return position;
        }

        /**
         * Row views are reused through a ViewHolder kept in the view's tag, so every field below
         * is set on both branches, visibility and selection included, to overwrite whatever the
         * previous row left.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_push_message_list, parent, false);
                holder.iv_img = (RoundImageView) convertView.findViewById(R.id.iv_img);
                holder.iv_img_3d = (CircleImageView) convertView.findViewById(R.id.iv_img_3d);
                holder.tv_did = (TextView) convertView.findViewById(R.id.tv_did);
                holder.iv_operate = (ImageView) convertView.findViewById(R.id.iv_operate);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_code = (TextView) convertView.findViewById(R.id.tv_code);
                holder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
                holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PushVO pushVO = list.get(position);

            if (isDelete) {
                holder.iv_operate.setVisibility(View.VISIBLE);
            } else {
                holder.iv_operate.setVisibility(View.GONE);
            }

            String did = pushVO.getDid();
            String devName = pushVO.getDevName();
            String name = pushVO.getName();
            String type = pushVO.getType();
            String time = pushVO.getTime();
            String code = pushVO.getCode();
            Boolean selected = pushVO.getSelected();

            if (selected != null && selected) {
                holder.iv_operate.setSelected(true);
            } else {
                holder.iv_operate.setSelected(false);
            }

            // Type values not listed leave the label empty, as does null; "1" and "4" both use the
            // same motion_detection_alarm string.
            String typeText = "";
            if ("2".equals(type)) {
                typeText = getResources().getString(R.string.motion_infrared);
            } else if ("3".equals(type)) {
                typeText = getResources().getString(R.string.list_push_msg_motion);
            } else if ("4".equals(type)) {
                typeText = getResources().getString(R.string.motion_detection_alarm);
            } else if ("5".equals(type)) {
                typeText = getResources().getString(R.string.list_push_msg_human);
            } else if ("6".equals(type)) {
                typeText = getResources().getString(R.string.list_push_msg_black_list);
            } else if ("7".equals(type)) {
                typeText = getResources().getString(R.string.list_push_msg_abnormal_body);
            } else if ("1".equals(type)) {
                typeText = getResources().getString(R.string.motion_detection_alarm);
            }

            // Only "1" and "2" get a label, from alarm_enter and alarm_leave; any other code shows
            // nothing.
            String codeText = "";
            if ("1".equals(code)) {
                codeText = getResources().getString(R.string.alarm_enter);
            } else if ("2".equals(code)) {
                codeText = getResources().getString(R.string.alarm_leave);
            }

            // Shows the device name set from FList when present, otherwise the raw did.
            String didText = !Tools.isEmpty(pushVO.getDevName()) ? devName : did;

            holder.tv_did.setText(didText);
            holder.tv_name.setText(name);
            // The name text is set, but the view is hidden for every row.
            holder.tv_name.setVisibility(View.GONE);
            holder.tv_code.setText(codeText);
            holder.tv_type.setText(typeText);
            holder.tv_time.setText(time);

            return convertView;
        }


    }
}
