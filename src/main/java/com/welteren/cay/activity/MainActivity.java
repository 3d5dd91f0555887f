package com.welteren.cay.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.cay.db.FileRecordHelper;
import com.welteren.cay.fragment.AlbumFragment;
import com.welteren.cay.fragment.HomeFragment;
import com.welteren.cay.fragment.MessageFragment;
import com.welteren.cay.fragment.MyFragment;
import com.welteren.cay.entity.DeviceVO;
import com.welteren.cay.entity.PageVO;
import com.welteren.cay.entity.PushVO;
import com.welteren.cay.global.FList;
import com.welteren.core.utils.HttpOperate;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainActivity extends FragmentActivity {

    private SharedPreferences prefs;
    private HomeFragment homeFragment;
    private MessageFragment messageFragment;
    private AlbumFragment albumFragment;
    private MyFragment myFragment;
    private Fragment[] fragments;
    private FragmentTransaction transaction;
    private TextView[] tabLabels;
    private ImageView[] tabIcons;
    private int currentIndex = 0;
    public int selectedIndex = 0;
    public TextView pushMsgText;
    public boolean isLocal = false;
    private volatile boolean isPolling = true;
    private int unreadCount = 0;

    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (null != pushMsgText) {
                pushMsgText.setText(String.valueOf(unreadCount));
                int visible = (unreadCount == 0) ? View.GONE : View.VISIBLE;
                pushMsgText.setVisibility(visible);
            }
        }

    };

    private void initFragments() {
        homeFragment = new HomeFragment();
        messageFragment = new MessageFragment();
        albumFragment = new AlbumFragment();
        myFragment = new MyFragment();

        fragments = new Fragment[]{homeFragment, messageFragment, albumFragment, myFragment};
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.rl_frag_container, fragments[selectedIndex], getString(R.string.home)).show(fragments[selectedIndex]).commit();
    }

    //切换tab时切换页面
    private void switchTab() {
        if (currentIndex != selectedIndex) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(fragments[currentIndex]);
            if (!fragments[selectedIndex].isAdded()) {
                transaction.add(R.id.rl_frag_container, fragments[selectedIndex]);
            }
            transaction.show(fragments[selectedIndex]).commit();
        }

        getIntent().putExtra("index", selectedIndex);
        tabIcons[currentIndex].setSelected(false);
        tabLabels[currentIndex].setSelected(false);
        tabIcons[selectedIndex].setSelected(true);
        tabLabels[selectedIndex].setSelected(true);
        currentIndex = selectedIndex;
    }

    //初始化
    private void initTabs() {
        tabIcons = new ImageView[]{(ImageView) findViewById(R.id.iv_tab_home), (ImageView) findViewById(R.id.iv_tab_message),
                (ImageView) findViewById(R.id.iv_tab_album), (ImageView) findViewById(R.id.iv_tab_my)};
        tabLabels = new TextView[]{(TextView) findViewById(R.id.tv_tab_home), (TextView) findViewById(R.id.tv_tab_message),
                (TextView) findViewById(R.id.tv_tab_album), (TextView) findViewById(R.id.tv_tab_my)};
        tabIcons[currentIndex].setSelected(true);
        tabLabels[currentIndex].setSelected(true);
        LinearLayout pushMsgRemind = (LinearLayout) findViewById(R.id.ll_push_msg);
        pushMsgText = (TextView) findViewById(R.id.tv_push_msg);
        initFragments();
    }

    private void startPushPolling() {
        isPolling = true;
        new Thread(new Runnable() {
            int n = 0;

            @Override
            public void run() {
                while (isPolling) {
                    try {
                        Thread.sleep(1000);
                        List<DeviceVO> devList = FList.getInstance().list();
                        List<String> trsts = new ArrayList<String>();
                        for (DeviceVO info : devList) {
                            trsts.add(info.getDid());
                        }
                        List<PushVO> unReadMsgList = FileRecordHelper.queryPushMessages(MainActivity.this,
                                "did", trsts, new PageVO("time", "desc"), 0, 10); //查找未读消息
                        int count = 0;
                        if (!unReadMsgList.isEmpty()) {
                            count = Integer.parseInt(unReadMsgList.get(0).getCount());
                        }
                        if (unreadCount != count) {
                            unreadCount = count;
                        }
                        uiHandler.sendEmptyMessage(0);
                        if (n++ >= 5) {
                            n = 0;
                            List<DeviceVO> list = FList.getInstance().list();
                            for (DeviceVO device : list) {
                                if (device.getIsOnline() == 2) {
                                    DevicesManage.getInstance().checkStatus(device.getDid());
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }

        }).start();
    }

    private void initNetworkType() {
        HttpOperate.getAPNType(this);
    }

    private void startBackgroundTasks() {
        startPushPolling();
        initNetworkType();
    }

    public void stopPolling() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                isPolling = false;
                Map<String, DeviceVO> devMap = FList.getInstance().map();
                if (devMap.size() > 0) {
                    String[] devDids = devMap.keySet().toArray(new String[0]);
                    DevicesManage.getInstance().disconnectDevice(devDids);
                }
                FList.getInstance().clear();
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (homeFragment != null && selectedIndex == 0) {
            homeFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        isLocal = prefs.getBoolean("isLocal", false);
        selectedIndex = getIntent().getIntExtra("index", 0);
        initTabs();
        startBackgroundTasks();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            stopPolling();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isPolling) {
            startPushPolling();
        }
        selectedIndex = getIntent().getIntExtra("index", 0);
        switchTab();
    }

    @Override
    protected void onDestroy() {
        isPolling = false;
        super.onDestroy();
    }

    //点击tab项切换
    public void onTabClick(View view) {
        switch (view.getId()) {
            case R.id.ll_tab_home:
                selectedIndex = 0;
                break;
            case R.id.ll_tab_message:
                selectedIndex = 1;
                break;
            case R.id.ll_tab_album:
                selectedIndex = 2;
                break;
            case R.id.ll_tab_my:
                selectedIndex = 3;
                break;
        }
        switchTab();
    }

}
