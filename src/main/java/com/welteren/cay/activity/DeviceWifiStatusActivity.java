/*
 * Shows progress while a device joins Wi-Fi and reports when it becomes reachable. A one-second
 * timer counts down from 120. It asks for the device state every 5 s and, every 10 s, posts a
 * message that uploads the device to a cloud server unless local mode is set. State,
 * authentication and device-time broadcasts arrive at statusReceiver, which updates the shared
 * FList; the third online report ends the wait, stops the animations and starts password
 * verification. Both the back control and the enter-home button disconnect the device and return
 * its DID with result code 1.
 */
package com.welteren.cay.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import lib.net.http.util.HttpUtil;
import lib.common.base.lang.util.StringUtils;

import com.welteren.cay.config.AppConfigManager;
import com.welteren.cay.entity.DeviceVO;
import com.welteren.cay.util.DialogUtils;
import com.welteren.cay.global.FList;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DeviceWifiStatusActivity extends BaseActivity implements View.OnClickListener
{
    private final static String TAG = DeviceWifiStatusActivity.class.getSimpleName();  //日志标记
    private Context context;                                                    //上下文对象
    private ImageView leftLoadingView, rightLoadingView;                         //加载动画视图
    private TextView contentView;                                               //内容视图 indicate message
    private TextView timeView;                                                  //时间视图
    private Button enterHomeButton;                                             //进入主页按钮
    private AnimationDrawable leftAnimation, rightAnimation;                    //视觉效果
    private DeviceVO deviceVO;                                                  //设备VO对象
    private Timer checkTimer;                                                   //网络测试定时器
    private String deviceId;                                                    //WIFI 设备ID
    private SharedPreferences preferences;                                      //配置对象
    /**
     * Read from default preferences in onCreate; when true, the 10-second cloud upload is skipped.
     */
    private boolean isLocal = false;                                            //判断是否是局域网设备
    /**
     * Ensures onDestroy calls unregisterReceiver only after a registration has happened.
     */
    private boolean receiverRegistered = false;                                 //是否注册广播
    /**
     * Seconds left: the first tick shows 119, and the last regular tick shows 0.
     */
    private int countdown = 120;                                                //倒计时
    private FList deviceList;                                                   //设备列表
    private Handler uploadHandler;                                              //注册设备信息上传回调
    /**
     * Consumed by online reports before success is accepted.
     */
    private int statusRetries = 2;                                              //状态检测重试次数


    @SuppressLint("HandlerLeak")
    private Handler countdownHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // 10000 and 20000 cannot clash with countdown values, which stay between 0 and 119.
            switch (msg.what)
            {
                case 10000:             //配置WIFI超时
                    enterHomeButton.setVisibility(View.VISIBLE);
                    break;
                case 20000:             //向服务器加载WIFI设备信息
                    //加载设备信息配置到云服务器
                    if (!isLocal)
                    {
                        addCloudDevice();
                    }
                    break;
                default:
                    // Any other code is the number of seconds left; for example, 87 is shown as
                    // "87 s".
                    timeView.setText(msg.what + " s");
                    break;
            }
        }
    };

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (checkTimer != null) checkTimer.cancel();
        //取消广播订阅
        if (receiverRegistered)
        {
            // The flag is cleared before unregistering, so a second pass does not unregister
            // again.
            receiverRegistered = false;
            unregisterReceiver(statusReceiver);
        }
    }

    /**
     * 注册状态广播
     */
    private void registerStatusReceiver()
    {
        receiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.TOO_MANY_CLIENT");
        filter.addAction("com.welteren.gcd10000.RET_AUTH");             //验证结果
        filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");    //广播获取状态信息
        filter.addAction("com.welteren.gcd10000.RET_GET_DEVICETIME");   //获取时间
        // Only senders that hold this package-named permission can deliver these broadcasts to the
        // receiver.
        registerReceiver(statusReceiver, filter,
                getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    /**
     * 配置状态广播
     */
    public BroadcastReceiver statusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals("com.welteren.gcd10000.RET_AUTH"))
            {
                String result = intent.getStringExtra("result");
                String did = intent.getStringExtra("DID");

                // Any result other than "ok", including null, marks the password invalid (1); "ok"
                // marks it valid (2).
                if (!"ok".equals(result))
                {
                    deviceList.setValidPwd(did, 1);
                }
                else
                {
                    deviceList.setValidPwd(did, 2);
                    if (!StringUtils.isEmpty(did) && did.length() > 6)
                    {
                        // substring(5, 6) is the sixth character. The time request is skipped when
                        // that character is "N" and for DIDs of six characters or fewer.
                        if (!"N".equals(did.substring(5, 6)))
                        {
                            DevicesManage.getInstance().getDeviceSysTime(did);
                        }
                    }
                }
            }
            else if (action.equals("com.welteren.gcd10000.GET_DEVICES_STATE"))
            {
                //设备状态通知
                String did = intent.getStringExtra("DID");
                // A missing status extra reads as 0, which is not treated as online.
                int status = intent.getIntExtra("status", 0);

                //只处理局域网设备
                if (!deviceList.isLocalDevice(did))
                    return;

                // The state is stored for every local device before the online check.
                deviceList.setState(did, status);
                if (1 == status)
                {
                    // Post-decrement: starting from 2, the first two online reports see 2 and 1
                    // and only trigger a new status check. The third sees 0 and falls through to
                    // the success path.
                    if (statusRetries-- > 0)
                    {
                        DevicesManage.getInstance().checkStatus(did);
                        return;
                    }

                    // The null check covers a report that arrives before the animations exist,
                    // since the receiver is registered before they are created.
                    if (leftAnimation != null)
                    {
                        leftAnimation.stop();
                        rightAnimation.stop();
                        leftLoadingView.setImageDrawable(getResources().getDrawable(R.drawable.pre_five));
                        rightLoadingView.setImageDrawable(getResources().getDrawable(R.drawable.pre_five));
                    }

                    //配置成功完成
                    contentView.setText(getString(R.string.device_connect_success));
                    timeView.setVisibility(View.GONE);
                    enterHomeButton.setVisibility(View.VISIBLE);
                    //退出定时器
                    checkTimer.cancel();
                    //验证密码
                    DeviceVO deviceVO = deviceList.getDeviceVOById(did);
                    // This local deviceVO, taken from FList by the reporting DID, shadows the
                    // field. An empty stored password is sent as an empty string.
                    if (deviceVO != null)
                    {
                        DevicesManage.getInstance().verification(
                                deviceVO.getDid(),
                                deviceVO.getUsername(),
                                StringUtils.isEmpty(deviceVO.getPassword()) ? "" : deviceVO.getPassword());
                    }
                }
            }
            //更新设备的系统时间
            else if (action.equals("com.welteren.gcd10000.RET_GET_DEVICETIME"))
            {
                String result = intent.getStringExtra("result");
                String did = intent.getStringExtra("DID");
                if ("ok".equals(result))
                {
                    Calendar time = (Calendar) intent.getSerializableExtra("time");
                    if (time != null)
                    {
                        //如果设备时间比当前时间慢超过一天则更新
                        if (new Date().getTime() - time.getTime().getTime() > 86400000L)
                        {
                            // The clock is reset to the phone's current time only when the device
                            // is more than 86,400,000 ms (one day) behind. A device clock that
                            // runs ahead is left alone.
                            DevicesManage.getInstance().setDeviceSysTime(did, Calendar.getInstance());
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_wifi_status);
        context = this;
        //获取参数
        Intent intent = getIntent();
        // deviceId drives the status checks and the returned result; deviceVO is what the cloud
        // upload sends.
        deviceId = intent.getStringExtra("DID");
        deviceVO = (DeviceVO) intent.getSerializableExtra("deviceVO");

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        isLocal = preferences.getBoolean("isLocal", false);
        initTitleView();
        initViews();
        // Registers the receiver and starts the countdown before createUploadHandler runs. The
        // first upload message arrives about 10 s later, when the handler already exists.
        startLoadingAnimation();
        createUploadHandler();
        Log.i(TAG, "onCreate");
    }

    //启动加载动画
    private void startLoadingAnimation()
    {
        deviceList = FList.getInstance();
        registerStatusReceiver();
        startCountdown();
        // The resource has to produce an AnimationDrawable, since the drawable is cast to one just
        // below.
        leftLoadingView.setImageResource(R.anim.fg_wifi_setting);
        rightLoadingView.setImageResource(R.anim.fg_wifi_setting);
        leftAnimation = (AnimationDrawable) leftLoadingView.getDrawable();
        leftAnimation.start();
        rightAnimation = (AnimationDrawable) rightLoadingView.getDrawable();
        rightAnimation.start();
    }

    /**
     * 启动测试定时器
     */
    private void startCountdown()
    {
        checkTimer = new Timer("device_connection_status_checkout");
        checkTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // The value is compared before it is decremented. The tick that finds 0 times out,
                // about 121 s after start. Setting countdown to 60 has no effect on the count,
                // because the timer is already cancelled.
                if (countdown-- == 0)
                {
                    checkTimer.cancel();
                    countdown = 60;
                    Toast.makeShort(context, getString(R.string.device_connect_timeout));
                    countdownHandler.sendEmptyMessage(10000);
                }
                else
                {
                    // Sends the decremented value. Status is requested at 115, 110, … 0, which is
                    // 24 times, and the upload message is sent at 110, 100, … 0, which is 12
                    // times.
                    countdownHandler.sendEmptyMessage(countdown);
                    //每5秒检测一次设备状态
                    if (countdown % 5 == 0)
                        DevicesManage.getInstance().checkStatus(deviceId);
                    //每10秒向云服务器添加一次设备
                    if (countdown % 10 == 0)
                        countdownHandler.sendEmptyMessage(20000);
                }
            }
        }, 1000, 1000);
    }

    /**
     * 添加设备到云服务器
     */
    private void addCloudDevice()
    {
        Log.i(TAG, "add cloud device info");
        if (deviceVO != null)
            deviceVO.setPassword("admin");
        uploadDeviceInfo(deviceVO);
    }

    /**
     * 上传设备信息到云服务器
     */
    private void uploadDeviceInfo(DeviceVO deviceVO)
    {
        String result = AppConfigManager.getInstance().getString(context, "object_logo");
        // The endpoint is chosen by the config value stored under "object_logo"; any other value,
        // including null, selects the second address.
        String basePath = "ifabooa".equals(result)
                ? "http://erp.vendor-cloud.example:8080/p6s/api/mgr/userDevice/addNewDevice"
                : "https://www.partner-cloud.example/tool/webapi/private/index.php/newcam/";
        StringBuffer urlBuffer = new StringBuffer().append(basePath);
        JSONObject jsonObject = new JSONObject();
        try
        {
            // A null deviceVO throws inside this try, so nothing is sent and only the error is
            // logged.
            jsonObject.accumulate("new_uid", deviceVO.getDid());
            jsonObject.accumulate("cam_usr", deviceVO.getUsername());
            jsonObject.accumulate("cam_psw", deviceVO.getPassword());
            jsonObject.accumulate("cam_name", deviceVO.getName());
            // cam_desc reuses the device name.
            jsonObject.accumulate("cam_desc", deviceVO.getName());
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString(), e);
            return;
        }
        // The reply is delivered to uploadHandler.
        HttpUtil.request(uploadHandler, urlBuffer.toString(), 2, jsonObject.toString());
    }

    /**
     * 创建注册到服务的回调函数
     */
    @SuppressLint("HandlerLeak")
    private void createUploadHandler()
    {
        uploadHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // A -1 reply is ignored; any other code must carry a JSON string in obj.
                if (msg.what == -1)
                    return;
                String result = msg.obj.toString();
                try
                {
                    JSONObject jsonObject = new JSONObject(result);
                    String code = jsonObject.optString("exit_code");
                    // Only exit_code "0" adds the device to FList. A missing code reads as an
                    // empty string and is ignored.
                    if ("0".equals(code))
                    {
                        // Inserts the field deviceVO each time an upload reply reports success.
                        FList.getInstance().insert(deviceVO);
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, e.toString(), e);
                }
            }
        };
    }

    private void initViews()
    {
        tv_page_title.setText(getString(R.string.device_connect_status));
        left_operate.setOnClickListener(this);
        enterHomeButton = (Button) findViewById(R.id.btn_enter_home);
        leftLoadingView = (ImageView) findViewById(R.id.iv_loading_one);
        rightLoadingView = (ImageView) findViewById(R.id.iv_loading_two);
        contentView = (TextView) findViewById(R.id.tv_content);
        timeView = (TextView) findViewById(R.id.tv_time);
        enterHomeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        if (DialogUtils.isFastClick())
            return;
        switch (view.getId())
        {
            case R.id.left_operate:
            case R.id.btn_enter_home:
                exitToDevice();
                break;
        }
    }

    //退到上一层
    private void exitToDevice()
    {
        // Both exit paths disconnect the device before returning result code 1 with the DID in the
        // intent.
        DevicesManage.getInstance().disconnectDevice(deviceId);
        Intent intent = new Intent();
        intent.putExtra("DID", deviceId);
        setResult(1, intent);
        finish();
    }
}
