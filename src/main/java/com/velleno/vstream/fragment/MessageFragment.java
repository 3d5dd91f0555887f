package com.velleno.vstream.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.MessageActivity;
import com.velleno.vstream.adapter.DevicePushAdapter;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.PushVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Message tab: one row per pushed-message record of known devices, with counts reduced by the
 * entries already looked up.
 */
public class MessageFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView lv_push_message;
    private LinearLayout ll_explain;

    RefreshLayout mRefreshLayout = null;

    private Context mcontext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message, container, false);
    }

    @Override
    protected void initView() {
        mcontext = getActivity();
        tv_page_title.setText(getString(R.string.message));
        hideLeftOperate();
        hideRightOperate();
        lv_push_message = getView().findViewById(R.id.lv_push_message);

        mRefreshLayout = getView().findViewById(R.id.refreshLayout);

        // These ClassicsHeader strings are static, so they change every classic header in the
        // process; they are set before the header is built.
        ClassicsHeader.REFRESH_HEADER_PULLING = getString(R.string.pull_down_refresh);
        ClassicsHeader.REFRESH_HEADER_REFRESHING = getString(R.string.pull_loading);
        ClassicsHeader.REFRESH_HEADER_RELEASE = getString(R.string.release_refresh);

        //设置没有加载更多
        mRefreshLayout.setEnableAutoLoadMore(false);
        ClassicsHeader classicsHeader = new ClassicsHeader(mcontext);
        classicsHeader.setEnableLastTime(false);
        // With 0 ms the header closes at once after finishRefresh.
        classicsHeader.setFinishDuration(0);

        mRefreshLayout.setRefreshHeader(classicsHeader);
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                loadData();
                mRefreshLayout.finishRefresh();
            }
        });
        ll_explain = getView().findViewById(R.id.ll_explain);
    }

    @Override
    protected void setUpView() {
        devicePushAdapter = new DevicePushAdapter(getActivity(), list);
        lv_push_message.setAdapter(devicePushAdapter);
        lv_push_message.setOnItemClickListener(this);
        loadData();
    }

    private DevicePushAdapter devicePushAdapter;
    /**
     * The adapter was given this same list in setUpView; loadData refills it in place.
     */
    private List<PushVO> list = new ArrayList<>();

    /**
     * Rebuilds the list from the database on every call; it runs on setup, resume, pull to refresh
     * and return from MessageActivity.
     */
    private void loadData() {
        list.clear();
        List<String> didList = new ArrayList<String>();
        //获取全部设备
        List<DeviceVO> gdevList = FList.getInstance().list();
        for (DeviceVO deviceVO : gdevList) {
            PushVO pushVO = new PushVO();
            pushVO.setDid(deviceVO.getDid());

            List<PushVO> pushVOS = DBManager.findConditionPush(mcontext, "did", pushVO);
            list.addAll(pushVOS);
        }
        PushVO pushVO = new PushVO();
        pushVO.setLookup(true);
        // The looked-up records are fetched once and matched against each row below.
        List<PushVO> hasLookerList = DBManager.findConditionPush(mcontext, "did", pushVO);
        if (list.isEmpty()) {
            ll_explain.setVisibility(View.VISIBLE);
            lv_push_message.setVisibility(View.GONE);
        } else {
            ll_explain.setVisibility(View.GONE);
            lv_push_message.setVisibility(View.VISIBLE);
        }

        for (PushVO push : list) {
            // Matching relies on PushVO.equals. Counts are decimal strings, and the shown count is
            // the total minus the looked-up count, for example 7 minus 3 gives "4".
            if (hasLookerList.contains(push)) {
                push.setCount(String.valueOf(
                        Integer.parseInt(push.getCount()) - Integer.parseInt(hasLookerList.get(hasLookerList.indexOf(push)).getCount())));
            }
            DeviceVO deviceVO = FList.getInstance().getDeviceVOById(push.getDid());
            // Rows whose device is no longer in FList stay in the list but get no device name.
            if (deviceVO == null) {
                continue;
            }
            push.setDevName(deviceVO.getName());
        }
        devicePushAdapter.update(list);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        PushVO pushVO = list.get(position);
        if (pushVO != null) {
            Intent intent = new Intent(getActivity(), MessageActivity.class);
            intent.putExtra("DID", pushVO.getDid());
            // Request code 4000 is checked in onActivityResult to reload the counts on return.
            startActivityForResult(intent, 4000);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    @Override
    public void onClick(View v) {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        int id = v.getId();


    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4000) {
            loadData();
        }
    }
}
