/*
 * Shows stored push alarm records in a paged list, newest first, and lets the user delete them one
 * at a time by long press or in bulk through an edit mode. onCreate checks for a stored user id,
 * then initData loads the first page, counts all records and clears the unread badge. After that,
 * AutoListView callbacks drive onLoad for later pages and onRefresh for a full reload. pushList is
 * the one list shared by paging, selection and deletion, and it is handed to the inner adapter
 * after each change. totalCount is kept in step with storage so paging stops at the stored count.
 */
package com.welteren.cay.activity;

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

import com.welteren.cay.db.FileRecordHelper;
import com.welteren.cay.entity.DeviceVO;
import com.welteren.cay.entity.PageVO;
import com.welteren.cay.entity.PushVO;
import com.welteren.cay.util.DialogUtils;
import com.welteren.cay.global.FList;
import com.welteren.cay.widget.AutoListView;
import com.welteren.cay.widget.image.CircleImageView;
import com.welteren.cay.widget.image.RoundImageView;
import com.welteren.core.utils.BadgeCountUtils;
import com.welteren.core.utils.Toast;
import com.velleno.vstream.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import core.common.util.lang.text.StringUtils;

public class PushMessageActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AutoListView.OnLoadListener, AutoListView.OnRefreshListener {
    private Context context;
    private SharedPreferences preferences;
    private AutoListView listView;
    private PushMessageAdapter adapter;
    /**
     * Replaced by the first page in initData, then only appended to, cleared or trimmed in place,
     * so the adapter keeps getting this same list object.
     */
    private List<PushVO> pushList = new ArrayList<>();
    /**
     * Offset for the next storage query; 0 means the newest record because every query sorts by
     * time descending.
     */
    private int startIndex = 0;
    /**
     * Records fetched per query, also given to the list view in initData.
     */
    private int pageSize = 10;
    /**
     * While true, getView shows each row's selection mark and onItemClick toggles selection;
     * otherwise a row tap on a non-empty list does nothing.
     */
    private boolean editMode = false;
    /**
     * Set from storage in initData and on each refresh, then lowered on each delete so it keeps tracking the
     * stored record count.
     */
    private int totalCount = 0;
    private Button cancelButton;
    private Button selectAllButton;
    private ImageView deleteOneImage;
    private RelativeLayout deleteAllLayout;
    private LinearLayout explainLayout;
    /**
     * The confirm dialog open now; each dialog callback dismisses the one stored here.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_message);
        // Read before initViews, which checks it for a user id.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        initTitleView();
        // Set before initViews and initData, which both pass it to helpers.
        this.context = this;
        initViews();
        // initData needs the views found by initViews, so the order matters; it runs even if
        // initViews has just called finish.
        initData();
    }

    @Override
    public void onLoad() {
        // Continues after the rows already held: with 10 rows loaded and totalCount 25, the next
        // query starts at 10 and asks for up to 10 more. The offset is clamped so it never passes
        // totalCount.
        this.startIndex = this.pushList.size();
        if (this.startIndex >= this.totalCount) {
            startIndex = totalCount;
        }
        loadPushMessages(getString(R.string.getting_update_later));
    }

    @Override
    public void onRefresh() {
        // A refresh also clears the unread badge.
        clearBadge();
        this.startIndex = 0;
        // Recounted from storage because records may have been added since the last count.
        this.totalCount = FileRecordHelper.count(this, new PushVO());
        // Cleared before loading so the first page is not appended after the old rows.
        this.pushList.clear();
        loadPushMessages(getString(R.string.getting_update_later));
    }

    private void clearBadge() {
        PushVO pushVO = new PushVO();
        // Fetches only the newest record (offset 0, size 1) and writes its count back as "0"; with
        // an empty store only the launcher badge is removed.
        PageVO pageVO = new PageVO("time", "desc");
        List<PushVO> list = FileRecordHelper.queryPage(this.context, pushVO, pageVO, 0, 1);
        if (!list.isEmpty()) {
            PushVO newVO = list.get(0);
            newVO.setCount(String.valueOf(0));
            FileRecordHelper.update(this.context, newVO);
        }
        BadgeCountUtils.removeBadge(this.context);
    }

    private void deleteSelected() {
        final List<PushVO> deleteList = new ArrayList<>();
        for (PushVO pushVO : this.pushList) {
            // A null flag counts as not selected.
            if (pushVO.getSelected() != null && pushVO.getSelected().booleanValue()) {
                deleteList.add(pushVO);
            }
        }
        // With nothing selected the user gets a toast and no dialog opens.
        if (deleteList.size() > 0) {
            this.dialog = DialogUtils.showConfirmDialog(this, getString(R.string.alert_info), getString(R.string.delete_device_ok), false, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A rapid second tap returns before dismissing, leaving the dialog open.
                    if (DialogUtils.isFastClick()) {
                        return;
                    }
                    if (view.getId() == R.id.btn_ok) {
                        // List, adapter, count and storage are all updated so later paging offsets
                        // match what is stored.
                        PushMessageActivity.this.pushList.removeAll(deleteList);
                        PushMessageActivity.this.adapter.setData(PushMessageActivity.this.pushList);
                        PushMessageActivity pushMessageActivity = PushMessageActivity.this;
                        pushMessageActivity.totalCount = pushMessageActivity.totalCount - deleteList.size();
                        FileRecordHelper.deleteList(PushMessageActivity.this.context, deleteList);
                        if (PushMessageActivity.this.pushList.isEmpty()) {
                            PushMessageActivity.this.explainLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    // Runs for any button in the dialog, so cancelling also closes it.
                    PushMessageActivity.this.dialog.dismiss();
                }
            });
        } else {
            Toast.makeShort(this, getString(R.string.un_selected_data));
        }
    }

    private void loadPushMessages(String str) {
        PushVO pushVO = new PushVO();
        PageVO pageVO = new PageVO("time", "desc");
        // Fetches one page from startIndex; onLoad, onRefresh and onItemClick set that offset
        // before calling.
        List<PushVO> list = FileRecordHelper.queryPage(this, pushVO, pageVO, this.startIndex, this.pageSize);
        for (PushVO newVO : list) {
            // A record gets its device's name when FList still knows the device id; otherwise
            // devName is left as loaded and getView falls back to the id.
            DeviceVO deviceVO = FList.getInstance().getDeviceVOById(newVO.getDid());
            if (deviceVO != null) {
                newVO.setDevName(deviceVO.getName());
            }
        }
        this.pushList.addAll(list);
        // 0 and 8 are View.VISIBLE and View.GONE: the explanation shows only when no rows are
        // held.
        this.explainLayout.setVisibility(this.pushList.isEmpty() ? 0 : 8);
        this.adapter.setData(this.pushList);
        // Receives the size of this page, not of the whole list.
        this.listView.setResultSize(list.size());
        // The list view's load and refresh states are ended in a posted task, so they run on a
        // later pass of this thread's message loop, after the adapter update.
        new Handler().post(new Runnable() {
            public void run() {
                PushMessageActivity.this.listView.onLoadComplete();
                PushMessageActivity.this.listView.onRefreshComplete();
            }
        });
    }

    private void initViews() {
        tv_page_title.setText(getString(R.string.alarm_message));
        showRightOperate();
        // The right_operate view shown here is wired in onClick to enter edit mode.
        modifyRightImage(R.drawable.btn_delete_operate, null, "65", "65");
        this.listView = (AutoListView) findViewById(R.id.lv_push_message);
        this.cancelButton = (Button) findViewById(R.id.btn_cancel);
        this.selectAllButton = (Button) findViewById(R.id.btn_selectall);
        this.deleteOneImage = (ImageView) findViewById(R.id.iv_delete_one);
        this.deleteAllLayout = (RelativeLayout) findViewById(R.id.rl_screen_alldelete);
        this.explainLayout = (LinearLayout) findViewById(R.id.ll_explain);
        this.cancelButton.setOnClickListener(this);
        this.selectAllButton.setOnClickListener(this);
        this.deleteOneImage.setOnClickListener(this);
        this.right_operate.setOnClickListener(this);
        // Without a stored user id the screen opens login and closes itself.
        if (StringUtils.isEmpty(this.preferences.getString("USER_ID", ""))) {
            Toast.makeShort(this.context, getString(R.string.login_lookup_alarm));
            startActivity(new Intent(this.context, LoginActivity.class));
            finish();
        }
    }

    private void initData() {
        // Ids of every device in FList go to retainDevices before anything is read, so the query
        // and count below run after it.
        List<String> didList = new ArrayList<>();
        for (DeviceVO deviceVO : FList.getInstance().list()) {
            didList.add(deviceVO.getDid());
        }
        FileRecordHelper.retainDevices(this.context, didList);
        PushVO pushVO = new PushVO();
        PageVO pageVO = new PageVO("time", "desc");
        // Replaces the field's initial list; later loads add to this same object.
        this.pushList = FileRecordHelper.queryPage(this, pushVO, pageVO, this.startIndex, this.pageSize);
        for (PushVO newVO : this.pushList) {
            DeviceVO deviceVO = FList.getInstance().getDeviceVOById(newVO.getDid());
            if (deviceVO != null) {
                newVO.setDevName(deviceVO.getName());
            }
        }
        // Counts all stored records, not just this page; onLoad clamps the offset with it.
        this.totalCount = FileRecordHelper.count(this, new PushVO());
        this.adapter = new PushMessageAdapter(this, this.pushList);
        this.listView.setAdapter(this.adapter);
        this.listView.setPageSize(this.pageSize);
        this.listView.setOnItemLongClickListener(this);
        this.listView.setOnItemClickListener(this);
        this.listView.setOnLoadListener(this);
        this.listView.setOnRefreshListener(this);
        if (this.pushList.isEmpty()) {
            this.explainLayout.setVisibility(View.VISIBLE);
        }
        // Opening the screen clears the badge just as a refresh does.
        clearBadge();
    }

    @Override
    public void onClick(View view) {
        // z ends up as the flag every item gets when select-all is pressed.
        boolean z = true;
        if (DialogUtils.isFastClick()) {
            return;
        }
        int id = view.getId();
        // Entering edit mode is ignored if it is already on; notifyDataSetChanged redraws the rows
        // so their marks show.
        if (id == R.id.right_operate) {
            if (this.editMode) {
                return;
            }
            this.editMode = true;
            this.deleteAllLayout.setVisibility(View.VISIBLE);
            this.adapter.notifyDataSetChanged();
        } else if (id == R.id.btn_cancel) {
            // Leaving edit mode drops every selection so none carry over to the next time.
            this.editMode = false;
            this.deleteAllLayout.setVisibility(8);
            for (PushVO selected : this.pushList) {
                selected.setSelected(Boolean.valueOf(false));
            }
            this.adapter.setData(this.pushList);
        } else if (id == R.id.btn_selectall) {
            // select all if any item is unselected, otherwise clear all
            Iterator<PushVO> it = this.pushList.iterator();
            // Flags [true, null] stop at null with z still true, so all become selected; [true,
            // true] run out, set z false and clear all; an empty list also sets z false.
            while (true) {
                if (it.hasNext()) {
                    PushVO pushVO = it.next();
                    if (pushVO.getSelected() == null || !pushVO.getSelected().booleanValue()) {
                        break;
                    }
                } else {
                    z = false;
                    break;
                }
            }
            for (PushVO selected2 : this.pushList) {
                selected2.setSelected(Boolean.valueOf(z));
            }
            this.adapter.setData(this.pushList);
        } else if (id == R.id.iv_delete_one) {
            // Deletion goes through a confirm dialog in deleteSelected.
            deleteSelected();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (DialogUtils.isFastClick()) {
            return;
        }
        // Tapping an empty list retries loading from the newest record.
        if (this.pushList.isEmpty()) {
            this.startIndex = 0;
            loadPushMessages(getString(R.string.getting_update_later));
            return;
        }
        // Row positions are one ahead of pushList indexes, so row position 1 maps to index 0.
        PushVO pushVO = this.pushList.get(position - 1);
        if (this.editMode) {
            Boolean selected = pushVO.getSelected();
            // null or false becomes true, true becomes false.
            pushVO.setSelected(Boolean.valueOf((selected == null || !selected.booleanValue()) ? true : false));
            this.pushList.set(position - 1, pushVO);
            this.adapter.setData(this.pushList);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // Long press asks to delete just the pressed row, in or out of edit mode.
        this.dialog = DialogUtils.showConfirmDialog(this, getString(R.string.alert_info), getString(R.string.delete_device_ok), false, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DialogUtils.isFastClick()) {
                    return;
                }
                if (view.getId() == R.id.btn_ok) {
                    List<PushVO> deleteList = new ArrayList<>();
                    // The item at position - 1 is taken out of pushList and that same object is
                    // deleted from storage.
                    deleteList.add(PushMessageActivity.this.pushList.remove(position - 1));
                    FileRecordHelper.deleteList(PushMessageActivity.this.context, deleteList);
                    // totalCount drops by one to keep matching the store.
                    PushMessageActivity.this.totalCount = PushMessageActivity.this.totalCount - 1;
                    PushMessageActivity.this.adapter.setData(PushMessageActivity.this.pushList);
                    PushMessageActivity.this.explainLayout.setVisibility(PushMessageActivity.this.pushList.isEmpty() ? 0 : 8);
                }
                PushMessageActivity.this.dialog.dismiss();
            }
        });
        return false;
    }

    /**
     * Draws pushList rows and reads the activity's editMode directly, so a mode change needs a
     * redraw to show.
     */
    class PushMessageAdapter extends BaseAdapter {
        private Context context;
        private List<PushVO> data;

        public PushMessageAdapter(Context context2, List<PushVO> list) {
            this.context = context2;
            this.data = list;
        }

        /**
         * Swaps the list reference and redraws; callers pass pushList itself.
         */
        public void setData(List<PushVO> list) {
            this.data = list;
            notifyDataSetChanged();
        }

        public int getCount() {
            return this.data.size();
        }

        public Object getItem(int position) {
            return this.data.get(position);
        }

        /**
         * The id is just the row position.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            String str;
            // Inflates a row only when no recycled view is offered and keeps its views in a
            // ViewHolder tag, so reused rows skip the lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(this.context).inflate(R.layout.item_push_message_list, parent, false);
                RoundImageView roundImageView = (RoundImageView) convertView.findViewById(R.id.iv_img);
                CircleImageView circleImageView = (CircleImageView) convertView.findViewById(R.id.iv_img_3d);
                holder.didText = (TextView) convertView.findViewById(R.id.tv_did);
                holder.operateImage = (ImageView) convertView.findViewById(R.id.iv_operate);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
                holder.codeText = (TextView) convertView.findViewById(R.id.tv_code);
                holder.typeText = (TextView) convertView.findViewById(R.id.tv_type);
                holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            PushVO pushVO = this.data.get(position);
            if (PushMessageActivity.this.editMode) {
                holder.operateImage.setVisibility(View.VISIBLE);
            } else {
                holder.operateImage.setVisibility(8);
            }
            String did = pushVO.getDid();
            String devName = pushVO.getDevName();
            String name = pushVO.getName();
            String type = pushVO.getType();
            String time = pushVO.getTime();
            String code = pushVO.getCode();
            Boolean selected = pushVO.getSelected();
            // The mark's selected state follows the item's flag, with null meaning unselected.
            if (selected == null || !selected.booleanValue()) {
                holder.operateImage.setSelected(false);
            } else {
                holder.operateImage.setSelected(true);
            }
            String str2 = "";
            // type picks the label: "1" and "4" both give motion_detection_alarm, "2", "3", "5",
            // "6" and "7" each have their own string, and any other value leaves it empty.
            if ("2".equals(type)) {
                str = PushMessageActivity.this.getResources().getString(R.string.motion_infrared);
            } else if ("3".equals(type)) {
                str = PushMessageActivity.this.getResources().getString(R.string.list_push_msg_motion);
            } else if ("4".equals(type)) {
                str = PushMessageActivity.this.getResources().getString(R.string.motion_detection_alarm);
            } else if ("5".equals(type)) {
                str = PushMessageActivity.this.getResources().getString(R.string.list_push_msg_human);
            } else if ("6".equals(type)) {
                str = PushMessageActivity.this.getResources().getString(R.string.list_push_msg_black_list);
            } else if ("7".equals(type)) {
                str = PushMessageActivity.this.getResources().getString(R.string.list_push_msg_abnormal_body);
            } else {
                str = "1".equals(type) ? PushMessageActivity.this.getResources().getString(R.string.motion_detection_alarm) : "";
            }
            // code "1" gives alarm_enter, "2" gives alarm_leave, anything else leaves the text
            // empty.
            if ("1".equals(code)) {
                str2 = PushMessageActivity.this.getResources().getString(R.string.alarm_enter);
            } else if ("2".equals(code)) {
                str2 = PushMessageActivity.this.getResources().getString(R.string.alarm_leave);
            }
            // The device name replaces the raw id whenever it is non-empty.
            if (!StringUtils.isEmpty(pushVO.getDevName())) {
                did = devName;
            }
            holder.didText.setText(did);
            holder.nameText.setText(name);
            // The name is set but the view is always hidden.
            holder.nameText.setVisibility(8);
            holder.codeText.setText(str2);
            holder.typeText.setText(str);
            holder.timeText.setText(time);
            return convertView;
        }

        /**
         * Holds one row's views so getView can refill a recycled row without searching it again.
         */
        class ViewHolder {
            TextView codeText;
            TextView didText;
            ImageView operateImage;
            TextView timeText;
            TextView typeText;
            TextView nameText;

            ViewHolder() {
            }
        }
    }
}
