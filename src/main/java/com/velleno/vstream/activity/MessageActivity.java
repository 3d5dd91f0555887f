/*
 * Shows the push messages stored for one device in a pull-to-refresh list, read from the local
 * database newest first in pages of fifty. The device id arrives as the "DID" intent extra and
 * filters every page query. The fields list, start and total are shared by all paging paths:
 * refresh resets start to zero and reloads, and load-more continues from the current list size.
 * Opening the screen and each refresh zero the stored count on the newest record and clear the
 * launcher badge. An edit mode lets selected rows be marked read or deleted, and each row's live
 * icon offers preview or playback through DeviceInfoActivity.
 */
package com.velleno.vstream.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.core.utils.BadgeCountUtils;
import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.lingdian.common.tools.util.Tools;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.velleno.vstream.R;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.DownLoadVO;
import com.velleno.vstream.entity.PageVO;
import com.velleno.vstream.entity.PushVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.DateConvertUtils;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.image.CircleImageView;
import com.velleno.vstream.widget.image.RoundImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own click listener for the edit controls and as the list's item and long-press
 * listener, so every handler works on the same list and counters.
 */
public class MessageActivity extends BaseActivity implements OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private Context mcontext;
    private LinearLayout ll_explain;
    private PushMsgAdapter pushMsgAdapter;
    private SharedPreferences session;
    RefreshLayout mRefreshLayout = null;
    private Button btn_cancel, btn_all_read;
    private RelativeLayout rl_screen_alldelete;
    private ImageView iv_delete_one;
    private ListView lv_push_message;
    /**
     * Loaded rows in display order; the adapter is built on this same list object and is refreshed
     * after each change.
     */
    private List<PushVO> list = new ArrayList<PushVO>();
    /**
     * Offset of the next page query; it is recomputed by refresh, load-more and the empty-list
     * click path before initTask reads it.
     */
    private int start = 0;
    private int limit = 50;
    private boolean isDelete = false;
    /**
     * When true, getView shows the per-row selection box.
     */
    private boolean isEdit = false;
    private boolean isSelected = false;
    private String DID;
    private AlertDialog dialog;
    AlertDialog fileOperate;
    /**
     * Number of stored messages for this device; it is read on open and refresh and decremented on
     * delete so onLoad can clamp its offset.
     */
    private int total=0;
    /**
     * mcontext is assigned before initView because the refresh header and footer are built with
     * it, and setUpView runs last because it fills views that initView looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        session = PreferenceManager.getDefaultSharedPreferences(this);
        DID = getIntent().getStringExtra("DID");
        initTitleView();
        mcontext = this;
        initView();
        setUpView();
    }

    protected void initView() {
        tv_page_title.setText(getString(R.string.message));
        showRightOperate();
        modifyRightImage(R.drawable.edit_white,null,"65","65");
        lv_push_message = (ListView) findViewById(R.id.lv_push_message);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_all_read = (Button) findViewById(R.id.btn_all_read);
        iv_delete_one = (ImageView) findViewById(R.id.iv_delete_one);
        rl_screen_alldelete = (RelativeLayout) findViewById(R.id.rl_screen_alldelete);
        ll_explain = (LinearLayout) findViewById(R.id.ll_explain);
        btn_cancel.setOnClickListener(this);
        btn_all_read.setOnClickListener(this);
        iv_delete_one.setOnClickListener(this);
        right_operate.setOnClickListener(this);

        mRefreshLayout = (RefreshLayout)findViewById(R.id.refreshLayout);
        // These labels are static, so they are set before the header is built, and they apply to
        // every header created afterwards.
        ClassicsHeader.REFRESH_HEADER_PULLING = getString(R.string.pull_down_refresh);
        ClassicsHeader.REFRESH_HEADER_REFRESHING= getString(R.string.pull_loading);
        ClassicsHeader.REFRESH_HEADER_RELEASE= getString(R.string.release_refresh);

        mRefreshLayout.setEnableAutoLoadMore(false);
        ClassicsHeader classicsHeader = new ClassicsHeader(mcontext);
        classicsHeader.setEnableLastTime(false);
        classicsHeader.setFinishDuration(0);//删除头部加载动画
        mRefreshLayout.setRefreshHeader(classicsHeader);
        // The reload runs synchronously on the UI thread, so the spinner is finished right after
        // it returns.
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {//下拉刷新
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                MessageActivity.this.onRefresh();
                mRefreshLayout.finishRefresh();
            }
        });

        ClassicsFooter.REFRESH_FOOTER_PULLING = getString(R.string.pull_more);
        ClassicsFooter.REFRESH_FOOTER_LOADING= getString(R.string.pull_loading);
        ClassicsFooter.REFRESH_FOOTER_RELEASE = getString(R.string.release_refresh);
        ClassicsFooter classicsFooter = new ClassicsFooter(mcontext);
        classicsFooter.setFinishDuration(0);
        mRefreshLayout.setRefreshFooter(classicsFooter);
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {//上拉加载更多
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                onLoad();
                mRefreshLayout.finishLoadMore();
            }
        });
    }

    protected void setUpView() {
        PushVO pushVO = new PushVO();
        pushVO.setDid(DID);
        // Replaces the initial empty list with the first page; the adapter created below keeps a
        // reference to this new list.
        list = DBManager.findBatchPush(mcontext,pushVO,new PageVO("time","desc"),start,limit);
        for (PushVO pushVO_new : list) {
            // The device name comes from the in-memory device list; when the device is unknown the
            // row has no device name, and getView falls back to the message name.
            DeviceVO deviceVO = FList.getInstance().getDeviceVOById(pushVO_new.getDid());
            if (deviceVO == null) {
                continue;
            }
            pushVO_new.setDevName(deviceVO.getName());
        }
        total = DBManager.getCountPush(this,pushVO);
        pushMsgAdapter = new PushMsgAdapter(this, list);
        lv_push_message.setAdapter(pushMsgAdapter);
        lv_push_message.setOnItemLongClickListener(this);
        lv_push_message.setOnItemClickListener(this);
        // Only shows the empty hint here; later loads toggle it both ways.
        if (list.isEmpty())
            ll_explain.setVisibility(View.VISIBLE);

        clearBadge();
    }

    public void onRefresh() {

        // Clears the badge on every pull-down as well as on open.
        clearBadge();

        start=0;
        // Emptying the list before initTask makes the reload replace the rows instead of appending
        // duplicates.
        list.clear();
        PushVO pushVO = new PushVO();
        pushVO.setDid(DID);
        total = DBManager.getCountPush(this,pushVO);
        initTask(getString(R.string.getting_update_later));

    }

    private void clearBadge(){
        //查询最新一条消息，把数量清零
        List<PushVO> pushVOList = DBManager.findBatchPush(mcontext,new PushVO(),new PageVO("time", "desc"),0,1);
        if(!pushVOList.isEmpty()){
            PushVO pushVO_new = pushVOList.get(0);
            pushVO_new.setCount(String.valueOf(0));
            DBManager.updatePush(mcontext,pushVO_new);
        }
        BadgeCountUtils.removeBadge(mcontext);
    }

    /**
     * The next page starts after the rows already shown; for example, with 50 rows loaded and a
     * total of 120, the query reads from offset 50, and with 120 rows and a total of 120 the
     * offset stays at 120.
     */
    public void onLoad() {
        start=list.size();
        if (start>=total){
            start=total;
        }
        initTask(getString(R.string.getting_update_later));

    }

    /**
     * Appends one page from offset start to list and then updates the empty hint and the adapter,
     * so callers must set start first.
     */
    private void initTask(String text) {
        PushVO pushVO = new PushVO();
        pushVO.setDid(DID);
        List<PushVO> pushVOs = DBManager.findBatchPush(this,pushVO,new PageVO("time", "desc"),start,limit);
        for(PushVO pushVO_new:pushVOs){
            DeviceVO deviceVO = new DeviceVO();
            deviceVO.setDid(DID);
            // Every record gets the name of the screen's device, with one database lookup per
            // record; if that device is not stored, names stay empty.
            List<DeviceVO> deviceVOList = DBManager.findDevices(this,deviceVO);
            if(deviceVOList.isEmpty()){
                continue;
            }
            pushVO_new.setDevName(deviceVOList.get(0).getName());
        }
        list.addAll(pushVOs);


        ll_explain.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        pushMsgAdapter.update(list);
    }

    /**
     * Returns true to consume the long press, so onItemClick does not also fire for the same
     * touch.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        dialog = Utils.dialog(this, getString(R.string.alert_info),
                getString(R.string.delete_device_ok), false, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Utils.isFastDoubleClick()) {
                            return;
                        }
                        // The row is removed by its index from the list and from the database, and
                        // total drops by one to keep paging offsets consistent.
                        if (v.getId() == R.id.btn_ok) {//删除
                            List<PushVO> pushList = new ArrayList<>();
                            pushList.add(list.remove(position));
                            DBManager.removePush(mcontext, pushList);
                            total--;
                            pushMsgAdapter.update(list);
                            ll_explain.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                        }
                        // Dismisses on any button unless the fast-double-click guard returned
                        // first.
                        dialog.dismiss();
                    }
                });
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        // With no rows loaded, a click reloads from the first page instead of reading a row.
        if (list.isEmpty()) {
            start = 0;
            initTask(getString(R.string.getting_update_later));
            return;
        }

        // Marks the row read and stores it; redrawing changes its text from red to gray.
        PushVO pushVO = list.get(position);
        pushVO.setLookup(true);
        list.set(position, pushVO);
        DBManager.updatePush(mcontext,pushVO);
        pushMsgAdapter.update(list);
    }

    @Override
    public void onClick(View v) {

        if (Utils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.right_operate:
                isEdit = true;
                // The new state is the inverse of the button's current state: the first tap enters
                // edit mode with nothing selected and offers select-all, and the next tap selects
                // every row and offers unselect-all.
                isSelected = !right_operate.isSelected();

                right_operate.setSelected(isSelected);
                rl_screen_alldelete.setVisibility(View.VISIBLE);
                if(isSelected){
                    modifyRightImage(0,getString(R.string.selectAll),"200","120");
                    for (PushVO push : list) {
                        push.setSelected(false);
                    }
                }else{
                    modifyRightImage(0,getString(R.string.unselect_all),"200","120");
                    for (PushVO push : list) {
                        push.setSelected(true);
                    }
                }
                pushMsgAdapter.update(list);
                break;
            case R.id.btn_cancel:
                isEdit = false;
                isSelected = false;
                right_operate.setSelected(false);
                // Leaving edit mode restores the edit icon and clears every selection.
                modifyRightImage(R.drawable.edit_white,"","65","65");
                rl_screen_alldelete.setVisibility(View.GONE);
                for (PushVO push : list) {
                    push.setSelected(false);
                }
                pushMsgAdapter.update(list);
                break;
            case R.id.btn_all_read:
                List<PushVO> pushList = new ArrayList<>();
                for(PushVO pushVO : list){
                    // A null selected flag counts as not selected.
                    if(pushVO.getSelected() != null && pushVO.getSelected()){
                        pushList.add(pushVO);
                    }
                }
                // With nothing selected, a toast is shown and no record changes.
                if(pushList.size()<=0){
                    Toast.makeShort(this,getString(R.string.un_selected_data));
                    return;
                }
                // Each selected record is saved as read one by one, and the selections stay in
                // place afterwards.
                for(PushVO pushVO : pushList){
                    pushVO.setLookup(true);
                    DBManager.updatePush(mcontext,pushVO);
                }
                pushMsgAdapter.update(list);
                break;
            case R.id.iv_delete_one:
                deletePush();
                break;
        }
    }

    /**
     * Collects the selected rows first, and only if there are any asks for confirmation before
     * deleting them.
     */
    private void deletePush(){
        List<PushVO> pushList = new ArrayList<>();
        for(PushVO pushVO : list){
            if(pushVO.getSelected() != null && pushVO.getSelected()){
                pushList.add(pushVO);
            }
        }
        if(pushList.size()<=0){
            Toast.makeShort(this,getString(R.string.un_selected_data));
            return;
        }
        dialog = Utils.dialog(this, getString(R.string.alert_info),
                getString(R.string.delete_device_ok), false, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Utils.isFastDoubleClick()) {
                            return;
                        }
                        if (v.getId() == R.id.btn_ok) {//全部删除
                            // The list, total and database are all updated by the same number of
                            // records, pushList.size().
                            list.removeAll(pushList);
                            pushMsgAdapter.update(list);
                            total -= pushList.size();
                            DBManager.removePush(mcontext, pushList);
                            if (list.isEmpty()) {
                                ll_explain.setVisibility(View.VISIBLE);
                            }
                        }
                        dialog.dismiss();
                    }
                });
    }

    public void preview(){

        DeviceVO deviceVO = FList.getInstance().getDeviceVOById(DID);
        // Only a device whose online flag equals 1 is opened; a missing device or a null flag also
        // shows the offline toast.
        if(deviceVO == null || deviceVO.getIsOnline() == null || 1 != deviceVO.getIsOnline()){
            Toast.makeShort(this,getString(R.string.device_offline));
            return;
        }
        // Type 0 with an empty download object starts a live preview of channel "0".
        Intent intent = new Intent(this,DeviceInfoActivity.class);
        intent.putExtra("downloadVO", new DownLoadVO());
        intent.putExtra("DID", DID);
        intent.putExtra("type", 0);
        intent.putExtra("channel", "0");
        startActivity(intent);
    }

    public void playback(DownLoadVO downLoadVO){

        DeviceVO deviceVO = FList.getInstance().getDeviceVOById(DID);
        if(deviceVO == null || deviceVO.getIsOnline() == null || 1 != deviceVO.getIsOnline()){
            Toast.makeShort(this,getString(R.string.device_offline));
            return;
        }
        // Type 1 passes the download object with its time range, for playback of channel "0".
        Intent intent = new Intent(this,DeviceInfoActivity.class);
        intent.putExtra("downloadVO", downLoadVO);
        intent.putExtra("DID", DID);
        intent.putExtra("type", 1);
        intent.putExtra("channel", "0");
        startActivity(intent);
    }
    /**
     * Builds and shows a dialog with a title and two text actions; content[0] labels the preview
     * action and content[1] the download action, and either may be left out. The preview, download
     * and OK views share one listener, which tells them apart by view id. Any exception is logged,
     * and the dialog is still returned.
     */
    public static AlertDialog dialogOperate(Context ctx, String title,
                                            OnClickListener onClick, String... content) {
        AlertDialog dialog = new AlertDialog.Builder(ctx).create();
        try {
            // The no-title feature must be requested before the dialog is shown, and the content
            // view is set after show because AlertDialog installs its own layout when it is first
            // shown.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 将窗口设为无标题
            dialog.show();
            View view = LayoutInflater.from(ctx).inflate(
                    R.layout.layout_file_download_operate, null, false);
            TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
            TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
            // An empty title falls back to the generic alert string.
            tv_title.setText(Tools.isEmpty(title)?ctx.getString(R.string.alert_info):title);
            tv_content.setVisibility(View.VISIBLE);
            TextView tv_preview = (TextView)view.findViewById(R.id.tv_preview);
            if(content!=null&&content.length>0){
                tv_preview.setText(content[0]);
            }
            TextView tv_download = (TextView) view.findViewById(R.id.tv_download);
            if(content!=null&&content.length>1){
                tv_download.setText(content[1]);
            }
            Button btn = (Button) view.findViewById(R.id.btn_ok);
            tv_preview.setOnClickListener(onClick);
            tv_download.setOnClickListener(onClick);
            btn.setOnClickListener(onClick);
            dialog.setContentView(view);
        } catch (Exception e) {
            Log.e("MessageActivity", e.toString(), e);
        }

        return dialog;
    }

    /**
     * Binds PushVO rows to item views and reads isEdit, mcontext and the outer click helpers of
     * the activity.
     */
    class PushMsgAdapter extends BaseAdapter {

        private Context context;
        private List<PushVO> list;

        public PushMsgAdapter(Context mcontext, List<PushVO> list) {
            this.context = mcontext;
            this.list = list;
        }

        /**
         * Swaps in the given list reference and redraws; callers pass the activity's list after
         * changing it in place.
         */
        public void update(List<PushVO> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids are not stable across inserts or deletes.
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {

            ViewHolder holder = null;
            // New views are inflated once and their child views cached in a holder; recycled views
            // reuse the holder from their tag.
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_push_message_list, viewGroup, false);

                holder.iv_img = (RoundImageView) view.findViewById(R.id.iv_img);
                holder.iv_img_3d = (CircleImageView)view.findViewById(R.id.iv_img_3d);
                holder.tv_did = (TextView) view.findViewById(R.id.tv_did);
                holder.iv_live = (ImageView) view.findViewById(R.id.iv_live);
                holder.iv_operate = (ImageView) view.findViewById(R.id.iv_operate);
                holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
                holder.tv_code = (TextView) view.findViewById(R.id.tv_code);
                holder.tv_type = (TextView) view.findViewById(R.id.tv_type);
                holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            final PushVO vo = list.get(position);
            if (isEdit) {
                holder.iv_operate.setVisibility(View.VISIBLE);
            } else {
                holder.iv_operate.setVisibility(View.GONE);
            }


            String did = vo.getDid();
            String name = vo.getDevName();
            String title = vo.getName();
            // With no device name, the message name is used; if it contains "kList" anywhere, its
            // last six characters are dropped, so a 10-character title becomes its first 4
            // characters.
            if (name == null || name.length() <= 0) {
                if (title.lastIndexOf("kList") > -1)
                    name = title.substring(0, title.length() - 6);
                else
                    name = title;
            }
            String type = vo.getType();
            String time = vo.getTime();
            String code = vo.getCode();

            Boolean flag = vo.getLookup();

            Boolean isSelected = vo.getSelected();
            if (isSelected != null && isSelected) {
                holder.iv_operate.setSelected(true);
            } else {
                holder.iv_operate.setSelected(false);
            }
            // The listener is set again on every bind because recycled views move between
            // positions; each tap flips the row's selected flag, with null treated as false.
            holder.iv_operate.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Boolean isSelected = vo.getSelected();
                    if (isSelected != null && isSelected) {
                        vo.setSelected(false);
                    } else {
                        vo.setSelected(true);
                    }
                    list.set(position,vo);
                    pushMsgAdapter.update(list);
                }
            });
            // unread messages are shown in red
            int resourceId = R.color.gray_most;
            // A null read flag counts as unread.
            if (flag == null || !flag) {
                resourceId = R.color.red;
            }
            holder.tv_did.setTextColor(mcontext.getResources().getColor(resourceId));
            holder.tv_code.setTextColor(mcontext.getResources().getColor(resourceId));
            holder.tv_name.setTextColor(mcontext.getResources().getColor(resourceId));
            holder.tv_type.setTextColor(mcontext.getResources().getColor(resourceId));
            holder.tv_time.setTextColor(mcontext.getResources().getColor(resourceId));
            // Type codes 2 to 10 each pick their own label; any other value, including null, gets
            // the motion detection label.
            type = "2".equals(type) ? getResources().getString(R.string.motion_infrared) :
                    "3".equals(type) ? getResources().getString(R.string.motion_cry_alarm):
                    "5".equals(type) ? getString(R.string.record_human):
                    "4".equals(type) ? getString(R.string.record_alarm):
                    "6".equals(type) ? getString(R.string.list_push_msg_black_list):
                    "7".equals(type) ? getString(R.string.list_push_msg_abnormal_body_type):
                    "8".equals(type) ? getString(R.string.list_push_msg_unknown_person_type):
                                    "9".equals(type) ? getString(R.string.doorbell_push_alarm):
                                        "10".equals(type) ? getString(R.string.lu_msg_type_key_call):
                                                getString(R.string.motion_detection_alarm);
            // Codes 1 and 2 become enter and leave labels; any other value is shown as stored.
            if ("1".equals(code)) {
                code = getResources().getString(R.string.alarm_enter);
            } else if ("2".equals(code)) {
                code = getResources().getString(R.string.alarm_leave);
            }

            // The snapshot is looked up as device id, an underscore, the parsed time in epoch
            // milliseconds, then ".png" in the screenshot folder; for example, id "A1" and 1000 ms
            // give "A1_1000.png". The image is cleared first so a recycled row does not keep an
            // old picture.
            Date srcDate = DateConvertUtils.convertStrByDate(time,"yyyy-MM-dd HH:mm:ss");
            holder.iv_img.setImageBitmap(null);
            if(srcDate!=null){

                String fileName = did + "_" + srcDate.getTime() + ".png";
                File file = new File(ConstantsCore.SCREENSHOT_DIR + fileName);
                if(file.exists()){
                    Bitmap bitmap = PublicFunction.getLoacalBitmap(file.getAbsolutePath());
                    holder.iv_img.setImageBitmap(bitmap);
                }
            }


            holder.iv_live.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is kept in fileOperate so its own listener can dismiss it.
                    fileOperate = dialogOperate(mcontext, vo.getName(), new android.view.View.OnClickListener() {
                        public void onClick(View v2) {
                            switch (v2.getId()) {
                                case R.id.tv_preview://打开预览
                                    preview();
                                    break;
                                case R.id.tv_download://下载录像
                                    DownLoadVO downLoadVO = new DownLoadVO();
                                    if(vo.getTime() != null && vo.getTime().length()>0){

                                        // Removing dashes and colons turns a time in the form
                                        // "yyyy-MM-dd HH:mm:ss" into "yyyyMMdd HHmmss"; the date
                                        // part before the space, followed by " 235959", becomes
                                        // the stop time, so playback covers the rest of that day.
                                        String time = vo.getTime().replaceAll("-","").replaceAll(":","");
                                        String[] times = time.split(" ");
                                        String endTime = times[0] + " 235959";
                                        downLoadVO.setStartTime(time);
                                        downLoadVO.setStopTime(endTime);
                                    }
                                    // A message with no time still starts playback, with an empty
                                    // download range.
                                    playback(downLoadVO);
                                    break;
                            }
                            // Any of the three views closes the dialog, including OK, which has no
                            // action of its own.
                            fileOperate.dismiss();
                            fileOperate = null;
                        }
                    }, getString(R.string.live), getString(R.string.playback));
                }
            });

            holder.tv_did.setText(did);
            holder.tv_name.setText(name);
            holder.tv_type.setText(type);
            holder.tv_code.setText(code);
            holder.tv_time.setText(time);
            return view;
        }

        /**
         * Caches the item's child views so recycled rows skip findViewById.
         */
        class ViewHolder {
            RoundImageView iv_img;
            CircleImageView iv_img_3d;
            TextView tv_did, tv_name, tv_type, tv_code, tv_time;
            ImageView iv_live,iv_operate;
        }
    }

}
