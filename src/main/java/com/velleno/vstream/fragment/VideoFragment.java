/*
 * Lists the devices from FList by id and name and opens VideoActivity for the tapped one.
 * setUpView fills the list before it creates the adapter over it. Once the adapter exists,
 * onResume rebuilds the list and refreshes the adapter, so returning to the screen picks up
 * changes in FList.
 */
package com.velleno.vstream.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velleno.vstream.R;
import com.velleno.vstream.activity.VideoActivity;
import com.velleno.vstream.adapter.PlaybackAdapter;
import com.velleno.vstream.entity.DevListVO;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class VideoFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView lv_video_device;
    /**
     * Refilled in place; onItemClick reads it by row position, so it must match what the adapter
     * shows.
     */
    private List<DevListVO> list = new ArrayList<>();
    private PlaybackAdapter videoAdapter;
    private Integer start = 0, limit = 10;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    @Override
    protected void initView() {
        hideLeftOperate();
        tv_page_title.setText(getString(R.string.my_video));
        hideRightOperate();
        lv_video_device = (ListView) getView().findViewById(R.id.lv_video_device);
        lv_video_device.setOnItemClickListener(this);
    }

    @Override
    protected void setUpView() {
        list.clear();
        loadDevInfo(start, limit);
        videoAdapter = new PlaybackAdapter(getActivity(), list);
        lv_video_device.setAdapter(videoAdapter);

    }

    public void initTask(String cid) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // With the default limit of 10, start becomes 11; the redraw reuses the current
                // list.
                start = limit + 1;
                videoAdapter.update(list);
            }
        }, 2000);
    }

    /**
     * Appends without clearing, so every caller clears list first. Each did must have at least six
     * characters, because substring(5, 6) throws on a shorter string.
     */
    private void loadDevInfo(int start, int limit) {
        List<DeviceVO> listVO = FList.getInstance().list();
        for (DeviceVO deviceVO1 : listVO) {
            if (deviceVO1.getDid().substring(5, 6).toUpperCase().equals("N")) {
                Math.random();
            }
            DevListVO devListVO = new DevListVO();
            // The id is set to the did, which onItemClick sends as the "DID" extra.
            devListVO.setId(deviceVO1.getDid());
            devListVO.setName(deviceVO1.getName());
            list.add(devListVO);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        DevListVO vo = list.get(position);
        String did = vo.getId();
        String name = vo.getName();
        Intent intent = new Intent(getActivity(), VideoActivity.class);
        intent.putExtra("DID", did);
        intent.putExtra("name", name);
        getActivity().startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the reload until setUpView has created the adapter.
        if (null != videoAdapter) {
            list.clear();
            loadDevInfo(0, 10);
            videoAdapter.update(list);
        }
    }
}
