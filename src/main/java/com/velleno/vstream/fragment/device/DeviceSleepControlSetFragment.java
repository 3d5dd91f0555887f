/*
 * Shows and changes a device's sleep settings: whether it sleeps now, whether a sleep timer is on,
 * and a schedule editor. Each change is a text command sent with DevicesManage.cmd902, made of a
 * request line, a blank line and a body built by the hivideo_SleepControlModel taken from the
 * cached device record. Replies arrive as GET_SET_CONFIG_BY_HTTP broadcasts: a DeviceSleepInfo
 * document refreshes the views and closes the loading dialog, while a successful ResponseStatus
 * triggers a delayed re-read. initView must run before setUpView, because regFilter registers
 * through mcontext, which initView sets.
 */
package com.velleno.vstream.fragment.device;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.hivideo_SleepControlModel;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.fragment.HomeFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.hivideo_RecordScheduleView;

import java.io.ByteArrayInputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class DeviceSleepControlSetFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "SleepControl";
    private String DID;

    private Context mcontext;
    private DeviceVO deviceVO;
    boolean isRegFilter = false;
    /**
     * Replaced by each new loading dialog; the receiver dismisses the current one when a final
     * reply arrives.
     */
    private ProgressDialog pd;
    /**
     * Set true whenever a request shows a loading dialog and false whenever the receiver dismisses
     * it.
     */
    private boolean progressShow = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_sleep_control, container, false);
        return view;
    }



    ImageView iv_sleep_state,iv_sleep_now, iv_sleep_timer;
    LinearLayout ll_custom_time, ll_sleep_timer;
    TextView tv_custom_time_line;
    hivideo_RecordScheduleView scheduleView;


    @Override
    protected void initView() {
        mcontext = getActivity();

        modifyRightImage(R.drawable.device_save);
        hideRightOperate();
        // Back closes the schedule editor if it is open and otherwise leaves the screen.
        left_operate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (scheduleView.getVisibility() == View.VISIBLE) {
                    showScheduleEditView(false);
                } else {
                    getActivity().finish();
                }
            }
        });
        // Save is shown only while the editor is open (see showScheduleEditView). It closes the
        // editor and writes the whole model with PUT /System/DeviceSleepInfo.
        right_operate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScheduleEditView(false);

                progressShow = true;
                pd = Utils.loading(mcontext, getString(R.string.loading));

                StringBuilder param = new StringBuilder();
                param.append("PUT /System/DeviceSleepInfo");
                // CRLF CRLF separates the request line from the body, as in an HTTP message.
                param.append("\r\n\r\n");
                param.append(sleepModel.saveParam());
                String s = param.toString();
                Log.d(TAG, "cmd: " + s);
                DevicesManage.getInstance().cmd902(deviceVO.getDid(), s, "");
            }
        });

        tv_page_title.setText(getString(R.string.dev_sleep_set));
        iv_sleep_state = getView().findViewById(R.id.iv_sleep_state);

        iv_sleep_now = getView().findViewById(R.id.iv_sleep_now);
        iv_sleep_timer = getView().findViewById(R.id.iv_sleep_timer);
        ll_custom_time = getView().findViewById(R.id.ll_custom_time);

        iv_sleep_now.setOnClickListener(this);
        iv_sleep_timer.setOnClickListener(this);
        ll_custom_time.setOnClickListener(this);


        ll_sleep_timer = getView().findViewById(R.id.ll_sleep_timer);
        tv_custom_time_line = getView().findViewById(R.id.tv_custom_time_line);

        scheduleView = getView().findViewById(R.id.schedule_view);

    }

    @Override
    protected void setUpView() {
        regFilter();
        DID = getArguments().getString("DID");
        deviceVO = FList.getInstance().getDeviceVOById(DID);
        // The model object from the cached device record is edited in place, for example by the
        // timer toggle, and its saveParam output is what gets sent.
        sleepModel = deviceVO.getSleepColtrolModel();


        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        // The first read of the settings. Its DeviceSleepInfo reply closes this loading dialog in
        // receiverCallback.
        DevicesManage.getInstance().cmd902(DID, "GET /System/DeviceSleepInfo", "");
    }

    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mcontext.registerReceiver(receiverCallback, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mcontext.registerReceiver(receiverCallback, filter,
                    mcontext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    BroadcastReceiver receiverCallback = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(action)) {
                String result = intent.getStringExtra("result");
                final String cmdDid = intent.getStringExtra("deviceId");
                // All devices' replies share one action, so replies for another device, or with no
                // deviceId, are ignored.
                if (cmdDid == null || !cmdDid.equals(DID)) {
                    return;
                }
                String http = intent.getStringExtra("http");
                if (http == null) {
                    return;
                }
                // The payload can carry text before the XML. Everything before "<?xml" is dropped,
                // and a reply with no XML is ignored.
                int xmlStart = http.indexOf("<?xml");
                if (xmlStart < 0) {
                    return;
                }

                http = http.substring(xmlStart);
                SAXReader reader = new SAXReader();
                // Device XML must not pull in external entities or DTDs
                try {
                    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                } catch (SAXException e) {
                    e.printStackTrace();
                }
                Document doc = null;
                Element bookStore = null;
                ByteArrayInputStream stream;
                // A document that fails to parse leaves bookStore null; the reply is then ignored
                // and any loading dialog stays up.
                try {
                    stream = new ByteArrayInputStream(http.getBytes());
                    doc = reader.read(stream);
                    bookStore = doc.getRootElement();
                } catch (DocumentException e2) {
                    e2.printStackTrace();
                }
                if (bookStore==null){
                    return;
                }

                String rootname = bookStore.getName();

                // procElement turns the root element into JSON so that status fields can be read
                // by name.
                JSONObject capacity = HomeFragment.procElement(bookStore);

                Log.d(TAG, "rootname: " + rootname + " capacity is: " + capacity);

                // DeviceSleepInfo answers a GET: the views are refreshed from sleepModel and the
                // loading dialog closes.
                if (rootname.equals("DeviceSleepInfo")){
                    reloadData();
                    progressShow = false;
                    pd.dismiss();
                }else if (rootname.equals("ResponseStatus")){
                    try {
                        String requestURL = capacity.getString("requestURL");
                        // A ResponseStatus answers a PUT, and requestURL tells which one. Status 0
                        // means success: the settings are read again after a one-second pause on a
                        // new thread, so the dialog stays open until that DeviceSleepInfo arrives.
                        // Any other code closes the dialog and shows a failure toast.
                        if (requestURL.contains("/System/DeviceSleepControl")){
                            int statusCode = capacity.getInt("statusCode");
                            if (statusCode == 0)
                            {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        DevicesManage.getInstance().cmd902(cmdDid, "GET /System/DeviceSleepInfo", "");
                                    }
                                }).start();
                            }else {
                                progressShow = false;
                                pd.dismiss();
                                Toast.makeShort(mcontext, R.string.global_operate_failed);
                            }

                        }else if (requestURL.contains("/System/DeviceSleepInfo")){
                            int statusCode = capacity.getInt("statusCode");
                            if (statusCode == 0)
                            {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        DevicesManage.getInstance().cmd902(cmdDid, "GET /System/DeviceSleepInfo", "");
                                    }
                                }).start();
                            }else {
                                progressShow = false;
                                pd.dismiss();
                                Toast.makeShort(mcontext, R.string.global_operate_failed);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            }
        }
    };

    /**
     * Opening loads the model into the schedule view and reveals the save button; closing hides
     * both.
     */
    public void showScheduleEditView(boolean show) {
        if (show) {
            scheduleView.init(sleepModel);
            scheduleView.setVisibility(View.VISIBLE);
            showRightOperate();
        } else {
            scheduleView.setVisibility(View.GONE);
            hideRightOperate();
        }
    }



    hivideo_SleepControlModel sleepModel;

    /**
     * Refreshes the views from sleepModel alone: the sleep button and the moon or sun image follow
     * isSleeping, and the timer button follows enableTimer. The custom-time row is visible only
     * while the timer is enabled.
     */
    void reloadData(){
        iv_sleep_now.setSelected(sleepModel.isSleeping());
        iv_sleep_state.setImageResource(sleepModel.isSleeping()?R.drawable.moon_140x140_:R.drawable.sun_140x140_);
        iv_sleep_timer.setSelected(sleepModel.enableTimer());

        ll_custom_time.setVisibility(sleepModel.enableTimer()? View.VISIBLE: View.GONE);

    }

    @Override
    public void onClick(View v) {
        if (Utils.isFastDoubleClick()) {
            return;
        }

        int viewId = v.getId();

        if (viewId == R.id.iv_sleep_timer) {
            progressShow = true;
            pd = Utils.loading(mcontext, getString(R.string.loading));

            // The timer flag is flipped in the model before sending, so the body carries the new
            // value; for example, an enabled timer is sent as disabled.
            sleepModel.setEnableTimer(!sleepModel.enableTimer());

            StringBuilder param = new StringBuilder();
            param.append("PUT /System/DeviceSleepInfo");
            param.append("\r\n\r\n");
            param.append(sleepModel.saveParam());
            String s = param.toString();
            Log.d(TAG, "cmd: " + s);
            DevicesManage.getInstance().cmd902(deviceVO.getDid(), s, "");
        } else if (viewId == R.id.iv_sleep_now) {
            progressShow = true;
            pd = Utils.loading(mcontext, getString(R.string.loading));

            StringBuilder param = new StringBuilder();
            param.append("PUT /System/DeviceSleepControl");
            param.append("\r\n\r\n");
            // Sleep-now requests the opposite of the current state but leaves the model untouched;
            // the new state appears only after the re-read that follows a successful status.
            param.append(sleepModel.sleepControlParam(!sleepModel.isSleeping()));
            DevicesManage.getInstance().cmd902(deviceVO.getDid(), param.toString(), "");

        } else if (viewId == R.id.ll_custom_time) {
            // Opens the schedule editor; its changes are sent only through the save button.
            showScheduleEditView(true);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that regFilter registered during setUpView.
        mcontext.unregisterReceiver(receiverCallback);
    }
}
