/*
 * Lets the user view and edit a device's weekly recording schedule as a grid of 48 rows by 8
 * columns, where column 0 holds row time labels and columns 1 to 7 are Sunday to Saturday.
 * setUpView registers a broadcast receiver, then asks DevicesManage for the channel count and the
 * schedule of channel "0"; replies come back as broadcasts that receiverCallback uses to fill the
 * channel spinner and paint cells. The user picks a stream with streamType and a record type with
 * recordType, and recordOperate turns the visible type indicator into the color and type code that
 * clicks on cells, rows or weekdays apply. The save button packs each day's type digits into JSON,
 * sends them with setRecordSchedule and closes the activity once the device reports success. The
 * grid is held twice, in list in row-major order and in map keyed "column_row", and both share the
 * same LocationVO objects.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.RecordAdapter;
import com.velleno.vstream.entity.LocationVO;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Serves as its own click, grid-item and touch listener; tv_page_title, right_operate,
 * modifyRightImage and showRightOperate are inherited, not declared here.
 */
public class RecordSetFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, View.OnTouchListener {
    private static final String TAG = "RecordSetFragment";
    /**
     * Weekday codes equal the grid column of that day, so column 1 is Sunday and column 7
     * Saturday, leaving column 0 for the time labels.
     */
    private static final int WEEK_SUN = 1;
    private static final int WEEK_MON = 2;
    private static final int WEEK_TUE = 3;
    private static final int WEEK_WED = 4;
    private static final int WEEK_THU = 5;
    private static final int WEEK_FRI = 6;
    private static final int WEEK_SAT = 7;
    /**
     * Stream names sent by submitSet and compared with the streamtype extra of a fetched schedule.
     */
    private static final String MAIN_STREAM = "mainstream";
    private static final String FIRST_SUB_STREAM = "firstsubstream";

    /**
     * Device id from the fragment arguments, used by every DevicesManage request and by the save
     * permission check.
     */
    private String DID;
    private Spinner sp_record_channel;
    private LinearLayout ll_record_channel;
    private ProgressDialog pd;
    /**
     * Lets onDestroy unregister the receiver only once, and only if regFilter ran.
     */
    private boolean isRegFilter = false;
    private Context mcontext;
    /**
     * Last schedule received, keyed by day 0 to 6 with one encoded time string per day.
     */
    private HashMap<Integer, String> scheMap = new HashMap<Integer, String>();

    private RelativeLayout rl_record_timer;
    private RelativeLayout rl_record_alarm;
    private RelativeLayout rl_record_motion;
    private RelativeLayout rl_record_human;
    private RelativeLayout rl_record_close;

    private ImageView iv_record_main;
    private ImageView iv_record_first;
    private ImageView iv_record_timer;
    private ImageView iv_record_alarm;
    private ImageView iv_record_motion;
    private ImageView iv_record_human;
    private ImageView iv_record_close;

    private GridView gv_record_list;
    private TextView tv_week_all;
    private TextView tv_week_sun;
    private TextView tv_week_mon;
    private TextView tv_week_tue;
    private TextView tv_week_wed;
    private TextView tv_week_thu;
    private TextView tv_week_fri;
    private TextView tv_week_sat;

    /**
     * Last touch coordinates recorded by onTouch; they are only logged.
     */
    private float mouseX;
    private float mouseY;

    private RecordAdapter recordAdapter;
    private ArrayAdapter<String> adapter;
    /**
     * Spinner labels, where position i stands for channel i counting from 0.
     */
    private ArrayList<String> channels = new ArrayList<>();
    /**
     * All 384 grid cells in row-major order, so a cell's index equals row * 8 + column.
     */
    private ArrayList<LocationVO> list = new ArrayList<>();
    /**
     * The same cells as list, keyed "column_row", e.g. "3_2" for Tuesday in row 2, so broadcast
     * handling can find a cell without computing its index.
     */
    private Map<String, LocationVO> map = new HashMap<>();
    /**
     * True while pd is showing; receiverCallback dismisses it on the next handled broadcast of any
     * action and clears the flag.
     */
    private boolean progressShow = false;
    /**
     * Zero-based channel as a string; it starts as "0" so the spinner's first selection of
     * position 0 does not trigger a second load.
     */
    private String currentChannel = "0";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_record, container, false);
    }

    /**
     * Main stream starts selected and the timer indicator is made visible here, giving
     * recordOperate a record type to read before the user picks one.
     */
    @Override
    protected void initView() {
        mcontext = getActivity();
        tv_page_title.setText(getString(R.string.set_video));
        modifyRightImage(R.drawable.device_save);
        showRightOperate();
        right_operate.setOnClickListener(this);

        sp_record_channel = (Spinner) getView().findViewById(R.id.sp_record_channel);
        ll_record_channel = (LinearLayout) getView().findViewById(R.id.ll_record_channel);

        rl_record_timer = (RelativeLayout) getView().findViewById(R.id.rl_record_timer);
        rl_record_alarm = (RelativeLayout) getView().findViewById(R.id.rl_record_alarm);
        rl_record_motion = (RelativeLayout) getView().findViewById(R.id.rl_record_motion);
        rl_record_human = (RelativeLayout) getView().findViewById(R.id.rl_record_human);
        rl_record_close = (RelativeLayout) getView().findViewById(R.id.rl_record_close);

        iv_record_main = (ImageView) getView().findViewById(R.id.iv_record_main);
        iv_record_first = (ImageView) getView().findViewById(R.id.iv_record_first);
        iv_record_timer = (ImageView) getView().findViewById(R.id.iv_record_timer);
        iv_record_alarm = (ImageView) getView().findViewById(R.id.iv_record_alarm);
        iv_record_motion = (ImageView) getView().findViewById(R.id.iv_record_motion);
        iv_record_human = (ImageView) getView().findViewById(R.id.iv_record_human);
        iv_record_close = (ImageView) getView().findViewById(R.id.iv_record_close);

        gv_record_list = (GridView) getView().findViewById(R.id.gv_record_list);
        tv_week_all = (TextView) getView().findViewById(R.id.tv_week_all);
        tv_week_sun = (TextView) getView().findViewById(R.id.tv_week_sun);
        tv_week_mon = (TextView) getView().findViewById(R.id.tv_week_mon);
        tv_week_tue = (TextView) getView().findViewById(R.id.tv_week_tue);
        tv_week_wed = (TextView) getView().findViewById(R.id.tv_week_wed);
        tv_week_thu = (TextView) getView().findViewById(R.id.tv_week_thu);
        tv_week_fri = (TextView) getView().findViewById(R.id.tv_week_fri);
        tv_week_sat = (TextView) getView().findViewById(R.id.tv_week_sat);

        btnView(iv_record_main, iv_record_first, rl_record_timer, rl_record_alarm,
                rl_record_motion, rl_record_human, rl_record_close, tv_week_all,
                tv_week_sun, tv_week_mon, tv_week_tue, tv_week_wed, tv_week_thu, tv_week_fri, tv_week_sat);
        right_operate.setSelected(false);
        iv_record_main.setSelected(true);
        iv_record_timer.setVisibility(View.VISIBLE);

        gv_record_list.setOnItemClickListener(this);
    }

    /**
     * Registers this fragment as the click listener of each view; onClick then dispatches on the
     * view id.
     */
    private void btnView(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    @Override
    protected void setUpView() {
        // The receiver is registered before any request is sent, so no reply broadcast can arrive
        // unheard.
        regFilter();
        DID = getArguments().getString("DID");
        // Hides the channel row when the sixth character of the id is "P"; null or shorter ids
        // keep it visible.
        if (DID != null && DID.length() >= 6) {
            if ("P".equals(DID.substring(5, 6))) {
                ll_record_channel.setVisibility(View.GONE);
            }
        }

        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, channels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_record_channel.setAdapter(adapter);
        sp_record_channel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The spinner position doubles as the channel number, e.g. position 2 becomes "2";
                // selecting the channel already shown sends nothing.
                String channel = String.valueOf(arg2);
                if (!channel.equals(currentChannel)) {
                    currentChannel = channel;
                    // The grid is reset to all white before the new channel is requested, so the
                    // old channel's cells do not remain while loading.
                    handlerData();
                    progressShow = true;
                    pd = Utils.loading(mcontext, getString(R.string.loading));
                    DevicesManage.getInstance().getRecordSchedule(DID, currentChannel);
                }
                arg0.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // With nothing selected the channel falls back to "0" without requesting data.
                currentChannel = "0";
                arg0.setVisibility(View.VISIBLE);
            }
        });

        // Replies are handled by receiverCallback on the main thread, which cannot run before this
        // method returns, so handlerData below has built the grid before any schedule is painted.
        DevicesManage.getInstance().getDeviceInfo(DID);
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        DevicesManage.getInstance().getRecordSchedule(DID, currentChannel);
        handlerData();
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat clicks, as judged by Utils.isFastDoubleClick, are dropped.
        if (Utils.isFastDoubleClick()) return;
        int id = v.getId();
        if (id == R.id.right_operate) {
            // When Utils.isSetAuth returns true for this device the save is abandoned.
            if (Utils.isSetAuth(mcontext, FList.getInstance().getDeviceVOById(DID))) {
                return;
            }
            // Flips the save button's selected state and sends the schedule; none of the ids in
            // the chain below match this button.
            boolean selected = right_operate.isSelected();
            right_operate.setSelected(!selected);
            submitSet();
        }
        if (id == R.id.iv_record_main) {
            streamType(id);
        } else if (id == R.id.iv_record_first) {
            streamType(id);
        } else if (id == R.id.rl_record_timer) {
            recordType(R.id.iv_record_timer);
        } else if (id == R.id.rl_record_alarm) {
            recordType(R.id.iv_record_alarm);
        } else if (id == R.id.rl_record_motion) {
            recordType(R.id.iv_record_motion);
        } else if (id == R.id.rl_record_human) {
            recordType(R.id.iv_record_human);
        } else if (id == R.id.rl_record_close) {
            // Close is type 0 in recordOperate, so painting with it resets cells to white.
            recordType(R.id.iv_record_close); } else if (id == R.id.tv_week_all) {
            allOperate();
        } else if (id == R.id.tv_week_sun) {
            weekOperate(WEEK_SUN);
        } else if (id == R.id.tv_week_mon) {
            weekOperate(WEEK_MON);
        } else if (id == R.id.tv_week_tue) {
            weekOperate(WEEK_TUE);
        } else if (id == R.id.tv_week_wed) {
            weekOperate(WEEK_WED);
        } else if (id == R.id.tv_week_thu) {
            weekOperate(WEEK_THU);
        } else if (id == R.id.tv_week_fri) {
            weekOperate(WEEK_FRI);
        } else if (id == R.id.tv_week_sat) {
            weekOperate(WEEK_SAT);
        }
    }

    private void submitSet() {
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));

        // Stream follows whichever image streamType last selected, by user click or from a fetched
        // schedule.
        String stream = iv_record_main.isSelected() ? MAIN_STREAM : FIRST_SUB_STREAM;

        JSONArray array = new JSONArray();
        StringBuffer sunType = new StringBuffer();
        StringBuffer monType = new StringBuffer();
        StringBuffer tueType = new StringBuffer();
        StringBuffer wedType = new StringBuffer();
        StringBuffer thuType = new StringBuffer();
        StringBuffer friType = new StringBuffer();
        StringBuffer satType = new StringBuffer();
        // Walking the row-major list appends each day's cells in row order, one digit per row,
        // e.g. 48 characters starting "11" when Sunday has timer in rows 0 and 1; column 0 label
        // cells match no case and are skipped.
        for (LocationVO vo : list) {
            int column = vo.getColumn();
            int type = vo.getType();
            switch (column) {
                case WEEK_SUN:
                    sunType.append(type);
                    break;
                case WEEK_MON:
                    monType.append(type);
                    break;
                case WEEK_TUE:
                    tueType.append(type);
                    break;
                case WEEK_WED:
                    wedType.append(type);
                    break;
                case WEEK_THU:
                    thuType.append(type);
                    break;
                case WEEK_FRI:
                    friType.append(type);
                    break;
                case WEEK_SAT:
                    satType.append(type);
                    break;
            }
        }

        // JSON day i is grid column i + 1, so day "0" is Sunday; Utils.convertMinuteTime turns the
        // digit string into the time value sent for that day.
        for (int i=0; i<7; i++) {
            String time = "";
            try {
                if (0 == i) {
                    time = Utils.convertMinuteTime(sunType.toString());
                } else if (1 == i) {
                    time = Utils.convertMinuteTime(monType.toString());
                } else if (2 == i) {
                    time = Utils.convertMinuteTime(tueType.toString());
                } else if (3 == i) {
                    time = Utils.convertMinuteTime(wedType.toString());
                } else if (4 == i) {
                    time = Utils.convertMinuteTime(thuType.toString());
                } else if (5 == i) {
                    time = Utils.convertMinuteTime(friType.toString());
                } else if (6 == i) {
                    time = Utils.convertMinuteTime(satType.toString());
                }
                JSONObject obj = new JSONObject();
                obj.accumulate("day", String.valueOf(i));
                obj.accumulate("time", time);
                array.put(obj);
            } catch (Exception e) {
                // A failure ends the loop, so that day and every later one are left out of the
                // array.
                break;
            }
        }
        // The reply comes back as RET_SET_RECORD_SCHEDULE, whose handler dismisses the dialog
        // opened above.
        DevicesManage.getInstance().setRecordSchedule(DID, currentChannel, stream, array.toString());
    }

    /**
     * Paints every day cell with the current record type, skipping column 0 labels; if
     * recordOperate finds no type it has already shown a toast and nothing changes.
     */
    private void allOperate() {
        int[] record = recordOperate();
        if (record == null) return;

        for (LocationVO vo : list) {
            if (vo.getColumn() == 0) continue;
            vo.setColor(record[0]);
            vo.setType(record[1]);
            map.put(vo.getColumn()+"_"+vo.getRow(), vo);
        }
        recordAdapter.update(list);
    }

    /**
     * Returns {color resource id, type code} for the visible indicator: timer 1 blue, alarm 2 red,
     * motion 3 yellow, human 4 purple, close 0 white. Later checks override earlier ones, so if
     * several were visible close would beat human, human beat motion, and so on. Returns null
     * after a toast when none is visible.
     */
    private int[] recordOperate() {
        int[] record = new int[2];

        int timer = iv_record_timer.getVisibility() == View.VISIBLE ? 1 : 0;
        int alarm = iv_record_alarm.getVisibility() == View.VISIBLE ? 1 : 0;
        int motion = iv_record_motion.getVisibility() == View.VISIBLE ? 1 : 0;
        int human = iv_record_human.getVisibility() == View.VISIBLE ? 1 : 0;
        int close = iv_record_close.getVisibility() == View.VISIBLE ? 1 : 0;

        if (timer ==0 && alarm ==0 && motion ==0 && human ==0 && close ==0) {
            Toast.makeShort(mcontext, getString(R.string.record_type_null));
            return null;
        }

        int color = 0;
        int type = 0;

        if (timer != 0) {
            color = R.color.blue_sky;
            type = 1;
        }
        if (alarm != 0) {
            color = R.color.red_shallow;
            type = 2;
        }
        if (motion != 0) {
            color = R.color.yellow_light;
            type = 3;
        }
        if (human != 0) {
            color = R.color.purple;
            type = 4;
        }
        if (close != 0) {
            color = R.color.white;
            type = 0;
        }

        record[0] = color;
        record[1] = type;
        return record;
    }

    /**
     * Paints all 48 cells of one weekday column, e.g. WEEK_MON paints column 2.
     */
    private void weekOperate(int which) {
        int[] record = recordOperate();
        if (record == null) return;

        for (LocationVO vo : list) {
            if (which == vo.getColumn()) {
                vo.setColor(record[0]);
                vo.setType(record[1]);
                map.put(vo.getColumn()+"_"+vo.getRow(), vo);
            }
        }
        recordAdapter.update(list);
    }

    /**
     * Rebuilds list and map with fresh cells and attaches a new adapter, discarding any painted
     * schedule. Row i, column c gets position i * 8 + c, e.g. row 2, column 3 is 19; column 0
     * takes its label from Utils.convertRecordTime(i) and other columns start white with type 0.
     */
    private void handlerData() {
        list.clear();
        for (int i=0, index=0; i<48; i++) {
            for (int c=0; c<8; c++, index++) {
                LocationVO vo = new LocationVO();
                vo.setColumn(c);
                vo.setRow(i);
                vo.setPosition(index);
                if (c == 0) {
                    vo.setTitle(Utils.convertRecordTime(i));
                } else {
                    vo.setColor(R.color.white);
                    vo.setType(0);
                }
                list.add(vo);
                map.put(c+"_"+i, vo);
            }
        }
        recordAdapter = new RecordAdapter(mcontext, list);
        gv_record_list.setAdapter(recordAdapter);
    }

    /**
     * Selects exactly one of the two stream images by matching ids; submitSet reads iv_record_main
     * to pick the stream.
     */
    private void streamType(int id) {
        iv_record_main.setSelected(iv_record_main.getId() == id);
        iv_record_first.setSelected(iv_record_first.getId() == id);
    }

    /**
     * Shows only the indicator whose id matches and hides the rest, leaving the single selection
     * that recordOperate reads.
     */
    private void recordType(int id) {
        iv_record_timer.setVisibility(iv_record_timer.getId() == id ? View.VISIBLE : View.GONE);
        iv_record_alarm.setVisibility(iv_record_alarm.getId() == id ? View.VISIBLE : View.GONE);
        iv_record_motion.setVisibility(iv_record_motion.getId() == id ? View.VISIBLE : View.GONE);
        iv_record_human.setVisibility(iv_record_human.getId() == id ? View.VISIBLE : View.GONE);
        iv_record_close.setVisibility(iv_record_close.getId() == id ? View.VISIBLE : View.GONE);
    }

    /**
     * Listens for device info, schedule get and set replies and HTTP config replies. From API 33
     * the receiver is registered as not exported; before that, the permission overload limits
     * senders to holders of a permission named after the package.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        intentFilter.addAction("com.welteren.gcd10000.RET_GET_RECORD_SCHEDULE");
        intentFilter.addAction("com.welteren.gcd10000.RET_SET_RECORD_SCHEDULE");
        intentFilter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mcontext.registerReceiver(receiverCallback, intentFilter,Context.RECEIVER_NOT_EXPORTED);
        } else {
            mcontext.registerReceiver(receiverCallback, intentFilter,
                    mcontext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    BroadcastReceiver receiverCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any handled broadcast ends the loading dialog opened by the last request.
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            String action = intent.getAction();
            if ("com.welteren.gcd10000.RET_DEVICEINFO".equals(action)) {
                // The channel extra is a channel count; a missing or non-numeric value throws
                // NumberFormatException and leaves the spinner unchanged, while a count of 3
                // yields labels numbered 1, 2 and 3.
                int channel;
                try {
                    channel = Integer.parseInt(intent.getStringExtra("channel"));
                } catch (NumberFormatException e) {
                    return;
                }
                adapter.clear();
                for (int i=0; i<channel; i++) {
                    adapter.add(getString(R.string.channel_no) + " "+ (i + 1));
                }
            } else if ("com.welteren.gcd10000.RET_GET_RECORD_SCHEDULE".equals(action)) {
                String result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    // Adopts the channel and stream the device reports, so a later save uses them.
                    currentChannel = intent.getStringExtra("channel");
                    String streamType = intent.getStringExtra("streamtype");
                    if (MAIN_STREAM.equals(streamType)) {
                        streamType(R.id.iv_record_main);
                    } else if (FIRST_SUB_STREAM.equals(streamType)) {
                        streamType(R.id.iv_record_first);
                    }
                    // A schedule that is absent or not a HashMap leaves the grid as it was.
                    Object schedule = intent.getSerializableExtra("schedule");
                    if (!(schedule instanceof HashMap)) {
                        return;
                    }
                    scheMap = (HashMap<Integer, String>) schedule;
                    // Keys are days 0 to 6 moved up one to grid columns, and Utils.convertHourTime
                    // expands each value to one character per row. E.g. key 1 with "3" at index 4
                    // paints cell "2_4", Monday row 4, yellow with type 3; indices past row 47
                    // find no cell and are skipped.
                    for (Map.Entry<Integer, String> entry : scheMap.entrySet()) {
                        Integer key = entry.getKey()+1;
                        String value = Utils.convertHourTime(entry.getValue());
                        int length = value.length();
                        for (int i = 0; i<length; i++) {
                            if (map.containsKey(key+"_"+i)) {
                                LocationVO vo = map.get(key+"_"+i);
                                String type = value.substring(i, i + 1);
                                if ("1".equals(type)) {
                                    vo.setColor(R.color.blue_sky);
                                    vo.setType(Integer.parseInt(type));
                                } else if ("2".equals(type)) {
                                    vo.setColor(R.color.red_shallow);
                                    vo.setType(Integer.parseInt(type));
                                } else if ("3".equals(type)) {
                                    vo.setColor(R.color.yellow_light);
                                    vo.setType(Integer.parseInt(type));
                                } else if ("4".equals(type)) {
                                    vo.setColor(R.color.purple);
                                    vo.setType(Integer.parseInt(type));
                                } else {
                                    // Any character other than 1 to 4 is drawn white.
                                    vo.setColor(R.color.white);
                                    vo.setType(Integer.parseInt(type));
                                }
                                list.set(vo.getPosition(), vo);
                                map.put(key+"_"+i, vo);
                            }
                        }
                    }
                    recordAdapter.update(list);
                } else {
                    // Results other than "ok" are passed to Utils.errorMessage for display.
                    Utils.errorMessage(mcontext, result);
                }
            } else if ("com.welteren.gcd10000.RET_SET_RECORD_SCHEDULE".equals(action)) {
                String result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    Toast.makeShort(mcontext, getString(R.string.record_set_success));
                    // A successful save closes the hosting activity.
                    getActivity().finish();
                } else {
                    Utils.errorMessage(mcontext, result);
                }
            } else if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(action)) { // 以http的方式返回
                String result = intent.getStringExtra("result");
                String xml = intent.getStringExtra("http");
                if (result.equals("ok")) {
                    int cmd = 0;
                    Log.e(TAG,  "http=" + xml);
                    // Cuts the XML so it starts at the RecordSchedule or ResponseStatus element,
                    // with cmd recording which one was found; any other reply is ignored.
                    if (xml.contains("<RecordSchedule ") || xml.contains("<RecordSchedule>")) {
                        xml = xml.substring(xml.indexOf("<RecordSchedule"), xml.length());
                        cmd = 1;
                    } else if (xml.contains("<ResponseStatus ") || xml.contains("<ResponseStatus>")) {
                        xml = xml.substring(xml.indexOf("<ResponseStatus"), xml.length());
                        cmd = 2;
                    }
                    if (cmd == 0) {
                        return;
                    }
                    // Utils.getNodeList parses the trimmed text; a null result stops handling.
                    NodeList nodeList = Utils.getNodeList(xml);
                    if (nodeList == null) {
                        return;
                    }
                    if (cmd == 1) {
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            Node node = nodeList.item(i);
                            if (node.getNodeName().equals("StreamType")) {

                            } else if (node.getNodeName().equals("Schedule")) {

                            }
                        }
                    }
                } else {
                    Log.e(TAG, "get audio set failed,http=" + xml);
                }
            }
        }
    };

    /**
     * Unregisters through getActivity(), the same context regFilter registered with.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isRegFilter) {
            isRegFilter = false;
            getActivity().unregisterReceiver(receiverCallback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A tap on a column 0 label paints that row across all seven days, while a tap on a day cell
     * paints only that cell. E.g. position 19 is row 2, column 3, so only Tuesday's row 2 changes.
     * With no record type visible nothing is painted.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (Utils.isFastDoubleClick()) return;

        LocationVO vo = list.get(position);
        int column = vo.getColumn();
        int row = vo.getRow();

        int[] record = recordOperate();
        if (record == null) return;

        if (column == 0) {
            for (LocationVO c : list) {
                int coll = c.getColumn();
                int rows = c.getRow();
                if (coll == 0) continue;
                if (row == rows) {
                    c.setColor(record[0]);
                    c.setType(record[1]);
                    map.put(coll+"_"+rows, c);
                }
            }
        } else {
            vo.setColor(record[0]);
            vo.setType(record[1]);
            list.set(position, vo);
            map.put(column+"_"+row, vo);
        }
        recordAdapter.update(list);
    }

    /**
     * Stores and logs the touch position on down, move and up, and returns true to consume every
     * event.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        mouseX = event.getX();
        mouseY = event.getY();
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                Log.e(TAG, "mouseX=" + mouseX + ",mouseY=" + mouseY);
                break;
        }
        return true;
    }
}
