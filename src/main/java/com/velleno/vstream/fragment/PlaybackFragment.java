/*
 * Lists the devices from FList for playback and shows a placeholder when there are none. setUpView
 * creates the adapter over the list field and shows the placeholder, and loadPlaybackInfo later
 * rebuilds that list from FList by turning each DeviceVO into a DevListVO. It then refreshes the
 * adapter and messages mhandler, which sets the placeholder's visibility. A tapped row is checked
 * for offline, password, client-count and share-permission states, in that order, before operate
 * is called.
 */
package com.velleno.vstream.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welteren.core.utils.Toast;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.PlaybackAdapter;
import com.velleno.vstream.entity.DevListVO;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PlaybackFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView lv_playback_device;
    private LinearLayout ll_nothing_playback;
    /**
     * Cleared and refilled in place by loadPlaybackInfo rather than replaced; onItemClick reads it
     * by row position.
     */
    private List<DevListVO> list = new ArrayList<>();
    private PlaybackAdapter playbackAdapter;
    private Integer start = 0, limit = 10;
    boolean isRegFilter = false;
    private AlertDialog dialog;
    private Context mcontext;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playback, container, false);
    }

    @Override
    protected void initView() {
        mcontext = getActivity();
        hideLeftOperate();
        tv_page_title.setText(getString(R.string.message));
        hideRightOperate();
        ll_nothing_playback = (LinearLayout) getView().findViewById(R.id.ll_nothing_playback);
        lv_playback_device = (ListView) getView().findViewById(R.id.lv_playback_device);
        lv_playback_device.setOnItemClickListener(this);
    }

	@Override
	protected void setUpView() {
		// The placeholder stays visible until loadPlaybackInfo builds a list that is not empty.
		playbackAdapter = new PlaybackAdapter(getActivity(), list);
		ll_nothing_playback.setVisibility(View.VISIBLE);
		lv_playback_device.setAdapter(playbackAdapter);
	}

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * After two seconds, sets start to limit + 1 (11 with the default limit of 10) and redraws the
     * adapter from the current list.
     */
    public void initTask(String cid) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                start = limit + 1;
                playbackAdapter.update(list);
            }
        }, 2000);
    }

    public void loadPlaybackInfo(int start, int limit) {
        // Does nothing until setUpView has created the adapter, so a call made before that loads
        // nothing.
        if (null == playbackAdapter) {
            return;
        }
        list.clear();

        List<DeviceVO> listVO = FList.getInstance().list();
        for (DeviceVO deviceVO : listVO) {
            String did = deviceVO.getDid();
            int type = 0;
            // The type code comes from the did's channel: "N" or "D" gives 1, "Q" gives 3, and
            // anything else keeps 0.
            if (Utils.isChannelType(did, "N") || Utils.isChannelType(did, "D")) {
                type = 1;
            } else if (Utils.isChannelType(did, "Q")) {
                type = 3;
            }
            DevListVO devListVO = new DevListVO();
            devListVO.setValidPwd(false);
            // Starts as false and becomes true only when getValidPwd is present and equals 1.
            if (!Tools.isEmpty(deviceVO.getValidPwd())) {
                devListVO.setValidPwd(1 == deviceVO.getValidPwd());
            }
            devListVO.setId(deviceVO.getDid());
            devListVO.setDid(deviceVO.getDid());
            devListVO.setName(deviceVO.getName());
            devListVO.setType(type);
            devListVO.setDtype(deviceVO.getDtype());
            devListVO.setAuth(deviceVO.getAuth());
            // True when the device is not online. A missing isOnline counts as 0, so null gives 1
            // != 0, which is true; only an isOnline of 1 gives false. onItemClick treats true as
            // offline.
            devListVO.setLine(1 != (Tools.isEmpty(deviceVO.getIsOnline()) ? 0 : deviceVO.getIsOnline()));
            devListVO.setTooMany(false);
            if (!Tools.isEmpty(deviceVO.getTooMany())) {
                devListVO.setTooMany(deviceVO.getTooMany());
            }
            list.add(devListVO);
        }
        // mhandler handles this message on a later pass of its looper, after the adapter update
        // below.
        mhandler.sendEmptyMessage(0);
        playbackAdapter.update(list);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment; it hides
     * the placeholder and shows it again if list is empty.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            ll_nothing_playback.setVisibility(View.GONE);
            if (list.isEmpty()) {
                ll_nothing_playback.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onClick(View v) {

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (Utils.isFastDoubleClick()) {
            return;
        }

        // The checks stop at the first match, each showing a toast and returning. For example, an
        // online device whose validPwd is 1 gets the password message, even if it also has too
        // many clients.
        final DevListVO devListVO = list.get(position);

        if (devListVO.isLine()) {
            Toast.makeShort(getActivity(), getString(R.string.device_offline));
            return;
        } else if (devListVO.isValidPwd()) {
            Toast.makeShort(getActivity(), getString(R.string.pwd_error));
            return;
        } else if (devListVO.isTooMany()) {
            Toast.makeShort(getActivity(), getString(R.string.too_many_client));
            return;
        } else if (Utils.isShareAuth(devListVO.getDtype(), devListVO.getAuth(), "2")) {
            Toast.makeShort(getActivity(), getString(R.string.device_share_auth));
            return;
        }

        // Without Wi-Fi, only a data-use warning is shown, and the row still goes on to operate.
        if (!Utils.isWifi(mcontext)) {
            Toast.makeShort(mcontext, getString(R.string.used_fraffic));
        }

        operate(devListVO);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void operate(DevListVO devListVO) {
    }
}
