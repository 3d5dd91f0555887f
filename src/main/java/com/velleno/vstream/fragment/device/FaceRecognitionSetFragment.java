/*
 * Lets the user edit three face-recognition rules on one device: the rules at index 0, 1 and 2,
 * chosen with the white list, black list and stranger rows. setUpView asks the device for its rule
 * list, and receiverCallback parses the reply into per-rule arrays and day strings. setOperateItem
 * and getFaceRecognition then copy the chosen rule into the switches, the threshold field and a
 * 48×8 schedule grid, which taps toggle. Saving reads the UI back into the arrays, encodes the
 * grid as one string per day, splices the edited rule into the stored reply XML and sends it as a
 * PUT. operateType picks the rule that every array, list and view refers to, and saving fails
 * until a rule list has been received.
 */
package com.velleno.vstream.fragment.device;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.ItemListAdapter;
import com.velleno.vstream.adapter.RecordAdapter;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.ItemVO;
import com.velleno.vstream.entity.LocationVO;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * Serves as the listener for both buttons and grid taps: onClick handles the views wired in
 * initView, and onItemClick handles the schedule grid.
 */
public class FaceRecognitionSetFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "FaceRecognitionSetFragment";
    /**
     * The host activity, set in initView; it is used for resources, dialogs, registering the
     * receiver and finishing once a save succeeds.
     */
    private Activity mcontext;
    private String DID;
    /**
     * Set by regFilter and cleared on the first onDestroy, so the receiver is unregistered at most
     * once.
     */
    private boolean isRegFilter = false;
    private DeviceVO vo = null;
    List<ItemVO> planList = new ArrayList<>();
    /**
     * Schedule grid cells for each rule, keyed 0 to 2; handlerRegionData refills a list with 384
     * cells in row-major order.
     */
    Map<Integer, List<LocationVO>> locationLists = new HashMap<>();
    /**
     * Raw rule-list text from the device's last reply, starting at the RecoRuleList tag;
     * setFaceRecognition cuts it into rules when saving, and while it is empty every save fails.
     */
    private String resultXML = "";
    private Map<Integer,List<String>> timeLists = new HashMap<>();  //白名单、黑名单、陌生人各自的布防时间段，每个list中每天一个字符串

    private LinearLayout ll_white_list, ll_black_list, ll_unregist, ll_linkage_opening,
            ll_alarm_output, ll_push_notifcation;   //"白名单", "黑名单", "陌生人", "联动打开", "联动报警", "Push通知"
    private TextView tv_alarm_output_line, tv_arming_plan, tv_week_all, tv_week_sun, tv_week_mon, tv_week_tue, tv_week_wed,
            tv_week_thu, tv_week_fri, tv_week_sat;
    private ImageView iv_linkage_opening, iv_alarm_output, iv_push_notifcation;
    GridView gv_record_list;

    private RecordAdapter recordAdapter;
    private ItemListAdapter itemListAdapter;
    private AlertDialog alertDialog;
    private EditText et_identification;
    private LinearLayout ll_week_title, ll_calendar;
    /**
     * This array and the next three hold one entry per rule, indexed by operateType; the receiver
     * fills them and setFaceRecognition writes the edited rule back.
     */
    private String[] identifications = new String[3];
    /**
     * Character 0 of a mask drives the alarm output switch, and the characters after it drive the
     * linkage opening switch; "10" means alarm output on and linkage off.
     */
    private String[] alarmOutMasks = new String[3];
    private String[] alarmOuts = {"false", "false", "false"};
    private String[] pushNotifcations = {"false", "false", "false"};
    /**
     * Holds the text "true" or "false" per rule; it is compared with plan item names and parsed
     * with Boolean.parseBoolean.
     */
    private String[] allDays = {"false", "false", "false"};
    /**
     * The rule being edited (0, 1 or 2). setOperateItem sets it, and it picks the entry in every
     * per-rule array and map.
     */
    private int operateType = 0;
    private static final int WEEK_SUN = 1;      //星期天
    private static final int WEEK_MON = 2;      //星期一
    private static final int WEEK_TUE = 3;      //星期二
    private static final int WEEK_WED = 4;      //星期三
    private static final int WEEK_THU = 5;      //星期四
    private static final int WEEK_FRI = 6;      //星期五
    private static final int WEEK_SAT = 7;      //星期六
    /**
     * These two are the characters written per half-hour slot into each day's schedule string.
     */
    private static final String ITEM_ON = "1";      //布防项
    private static final String ITEM_OFF = "0";     //撤防项

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_face_recognition, container, false);
    }

    @Override
    protected void initView() {
        mcontext = getActivity();
        tv_page_title.setText(getString(R.string.set_face_recognition));
        modifyRightImage(R.drawable.device_save);
        right_operate.setOnClickListener(this);
        ll_white_list = getView().findViewById(R.id.ll_white_list);
        ll_black_list = getView().findViewById(R.id.ll_black_list);
        ll_unregist = getView().findViewById(R.id.ll_unregist);
        ll_linkage_opening = getView().findViewById(R.id.ll_linkage_opening);
        ll_alarm_output = getView().findViewById(R.id.ll_alarm_output);
        ll_push_notifcation = getView().findViewById(R.id.ll_push_notifcation);
        tv_alarm_output_line = getView().findViewById(R.id.tv_alarm_output_line);
        iv_linkage_opening = getView().findViewById(R.id.iv_linkage_opening);
        iv_alarm_output = getView().findViewById(R.id.iv_alarm_output);
        iv_push_notifcation = getView().findViewById(R.id.iv_push_notifcation);
        et_identification = getView().findViewById(R.id.et_identification);
        tv_arming_plan = getView().findViewById(R.id.tv_arming_plan);
        gv_record_list = getView().findViewById(R.id.gv_record_list);
        gv_record_list.setOnItemClickListener(this);
        ll_week_title = getView().findViewById(R.id.ll_week_title);
        ll_calendar = getView().findViewById(R.id.ll_calendar);
        tv_week_all = getView().findViewById(R.id.tv_week_all);
        tv_week_sun = getView().findViewById(R.id.tv_week_sun);
        tv_week_mon = getView().findViewById(R.id.tv_week_mon);
        tv_week_tue = getView().findViewById(R.id.tv_week_tue);
        tv_week_wed = getView().findViewById(R.id.tv_week_wed);
        tv_week_thu = getView().findViewById(R.id.tv_week_thu);
        tv_week_fri = getView().findViewById(R.id.tv_week_fri);
        tv_week_sat = getView().findViewById(R.id.tv_week_sat);
        btnView(ll_white_list, ll_black_list, ll_unregist, iv_linkage_opening, iv_alarm_output,
                iv_push_notifcation, tv_arming_plan, tv_week_all, tv_week_sun, tv_week_mon, tv_week_tue,
                tv_week_wed, tv_week_thu, tv_week_fri, tv_week_sat);
        /* 布防时间GridView及星期标题行，默认先隐藏*/
        hideOrShowView(View.GONE, gv_record_list, ll_week_title, ll_calendar);
        // The fragment must be created with arguments that carry the device id under "DID"; every
        // device command and the permission check use it.
        Bundle bundle = getArguments();
        DID = bundle.getString("DID");
        vo = FList.getInstance().getDeviceVOById(DID);
    }

    /**
     * Gives every passed view this fragment as its click listener.
     */
    private void btnView(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    private void hideOrShowView(int visibility, View... views) {
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }

    @Override
    protected void setUpView() {
        // Registers before the GET requests at the end of this method, so their replies reach
        // receiverCallback.
        regFilter();
        // All three lists must exist before any get(...).clear() or add in handlerRegionData,
        // getAlarmTime, setAlarmTime or the receiver.
        locationLists.put(0, new ArrayList<>());
        locationLists.put(1, new ArrayList<>());
        locationLists.put(2, new ArrayList<>());
        timeLists.put(0, new ArrayList<>());
        timeLists.put(1, new ArrayList<>());
        timeLists.put(2, new ArrayList<>());
        // Order matters: the dialog treats position 1 as the custom plan that shows the grid.
        planList.add(new ItemVO("true", mcontext.getString(R.string.all_day), true));
        planList.add(new ItemVO("false", mcontext.getString(R.string.custom), false));
        handlerRegionData(operateType);
        // The adapter starts on rule 0's list; getFaceRecognition later passes the current rule's
        // list through update.
        recordAdapter = new RecordAdapter(mcontext, locationLists.get(operateType));
        gv_record_list.setAdapter(recordAdapter);
        // Must follow the adapter setup because getFaceRecognition calls recordAdapter.update. At
        // this point allDays holds "false", so the grid starts visible and fully armed.
        setOperateItem(ll_white_list);
        // The answers come back as broadcasts; a rule-list reply fills the arrays and refreshes
        // the UI through getFaceRecognition.
        DevicesManage.getInstance().cmd902(DID, "GET /FaceReco/1/RecoRuleList", "");
        DevicesManage.getInstance().cmd902(DID, "GET /FaceReco/1/BaseConfig", "");
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.right_operate) {
            // When Utils.isSetAuth returns true, the click ends here and nothing is sent.
            if (Utils.isSetAuth(mcontext, FList.getInstance().getDeviceVOById(DID))) {
                return;
            }
            setFaceRecognition();
        } else if (vid == R.id.ll_white_list || vid == R.id.ll_black_list || vid == R.id.ll_unregist) {
            setOperateItem(v);
        } else if (vid == R.id.tv_arming_plan) {
            itemListAdapter = new ItemListAdapter(mcontext, planList);
            alertDialog = Utils.dialog(mcontext, false, itemListAdapter, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Exactly one plan stays selected: all are cleared and then the tapped one is
                    // marked.
                    for (ItemVO mode : planList) {
                        mode.setSelected(false);
                    }
                    ItemVO item = planList.get(position);
                    item.setSelected(true);
                    itemListAdapter.updateListData(planList);
                    // Stores the item's name ("true" or "false") as the current rule's all-day
                    // flag; it is sent on the next save.
                    allDays[operateType] = item.getName();
                    tv_arming_plan.setText(item.getValue());
                    alertDialog.dismiss();
                    // Picking the custom plan shows the grid and resets it to fully armed, which
                    // drops any earlier cell edits for this rule.
                    if (position == 1) {
                        hideOrShowView(View.VISIBLE, gv_record_list, ll_week_title, ll_calendar);
                        handlerRegionData(operateType);
                    } else {
                        hideOrShowView(View.GONE, gv_record_list, ll_week_title, ll_calendar);
                    }
                }
            });
        } else if (vid == R.id.iv_linkage_opening) {
            iv_linkage_opening.setSelected(!iv_linkage_opening.isSelected());
        } else if (vid == R.id.iv_alarm_output) {
            iv_alarm_output.setSelected(!iv_alarm_output.isSelected());
        } else if (vid == R.id.iv_push_notifcation) {
            iv_push_notifcation.setSelected(!iv_push_notifcation.isSelected());
        } else if (vid == R.id.tv_week_all) {
            allOperate();
        } else if (vid == R.id.tv_week_sun) {
            weekOperate(WEEK_SUN);
        } else if (vid == R.id.tv_week_mon) {
            weekOperate(WEEK_MON);
        } else if (vid == R.id.tv_week_tue) {
            weekOperate(WEEK_TUE);
        } else if (vid == R.id.tv_week_wed) {
            weekOperate(WEEK_WED);
        } else if (vid == R.id.tv_week_thu) {
            weekOperate(WEEK_THU);
        } else if (vid == R.id.tv_week_fri) {
            weekOperate(WEEK_FRI);
        } else if (vid == R.id.tv_week_sat) {
            weekOperate(WEEK_SAT);
        }
    }

    /**
     * gridView单元格有8列（第一列为时间，其余7列为一周七天）、48行（每半小时一行），分别循环行和列，创建LocationVO，并配置相应的数据
     */
    private void handlerRegionData(final int operateType) {
        // Clears and refills the same list object, so the adapter's list changes in place; cell
        // positions run k = row × 8 + column, so row 3, column 2 is position 26.
        locationLists.get(operateType).clear();
        for (int i = 0, k = 0; i < 48; i++) {
            for (int j = 0; j < 8; j++, k++) {
                LocationVO vo = new LocationVO();
                vo.setColumn(j);
                vo.setRow(i);
                vo.setPosition(k);
                //第0列为时间点标题，其他的则默认为布防（蓝色区域）
                if (j == 0) {
                    // Column 0 holds the label for half-hour row i and is never toggled or
                    // encoded.
                    vo.setTitle(Utils.convertRecordTime(i));
                } else {
                    vo.setColor(R.color.blue_sky);  //布防（蓝色区域）
                    vo.setType(2);  //2=布防
                }
                locationLists.get(operateType).add(vo);
            }
        }
    }

    private void allOperate() {
        // Returns the armed pair {blue_sky, 2}, against which each cell's color is compared.
        int[] operate = recordOperate();
        if (operate == null) {
            return;
        }
        for (LocationVO vo : locationLists.get(operateType)) {
            int column = vo.getColumn();
            int color = vo.getColor();
            if (column == 0) {
                continue;
            }
            // Each cell flips on its own color: an armed cell turns white with type 0, and any
            // other cell turns armed with type 2.
            vo.setColor(color == operate[0] ? R.color.white : operate[0]);
            vo.setType(color == operate[0] ? 0 : operate[1]);
        }
        recordAdapter.update(locationLists.get(operateType));
    }

    private void weekOperate(int dayType) {
        int[] operate = recordOperate();
        if (operate == null) {
            return;
        }
        for (LocationVO vo : locationLists.get(operateType)) {
            int column = vo.getColumn();
            int color = vo.getColor();
            // Grid columns 1 to 7 match WEEK_SUN to WEEK_SAT, so Sunday's button toggles column 1
            // only.
            if (dayType == column) {
                vo.setColor(color == operate[0] ? R.color.white : operate[0]);
                vo.setType(color == operate[0] ? 0 : operate[1]);
            }
        }
        recordAdapter.update(locationLists.get(operateType));
    }

    /*
        [布防颜色, 布防类型]
     */
    private int[] recordOperate() {
        return new int[]{R.color.blue_sky, 2};
    }


    /**
     * 根据GridView中的色块生成每天的布防字符串，1布防/0撤防
     *
     * @param isDayRecord
     */
    private void setAlarmTime(boolean isDayRecord) {
        // Leaves timeLists unchanged when the grid has no cells.
        if (locationLists.get(operateType).isEmpty()) {
            return;
        }
        // Keys are column − 1 (0 to 6), and TreeMap returns values in key order, so list entry 0
        // is column 1 (Sunday) and entry 6 is column 7.
        Map tmpMap = new TreeMap();
        String value = null;
        String tempValue;
        for (LocationVO vo : locationLists.get(operateType)) {
            int column = vo.getColumn();
            int color = vo.getColor();
            // A blue cell encodes as "1" and a white one as "0".
            tempValue = color == R.color.blue_sky ? ITEM_ON : ITEM_OFF;
            if (column == 0) {
                continue;
            }
            // The cells come in row-major order, so each day's string gains one character per row:
            // 48 characters, where character r is half-hour row r.
            if ((value = (String) tmpMap.get(column - 1)) == null) {
                tmpMap.put(column - 1, tempValue);
            } else {
                value = value + tempValue;
                tmpMap.put(column - 1, value);
            }
        }

        // Replaces the current rule's day strings with the seven just built, ready for fieldSet.
        timeLists.get(operateType).clear();
        timeLists.get(operateType).addAll(tmpMap.values());
    }

    private void getAlarmTime(boolean isDayRecord) {
        if (timeLists.get(operateType).isEmpty()) {
            return;
        }
        // Day string i belongs to grid column k = i + 1, the inverse of setAlarmTime's column − 1.
        for (int i = 0, k = 1; i < timeLists.get(operateType).size(); i++, k++) {
            String item = timeLists.get(operateType).get(i);
            for (int j = 0; j < item.length(); j++) {
                String value = item.substring(j, j + 1);
                // Finds the cell through LocationVO's equality, using a probe built from the
                // character index j and the column k; when no cell matches, the character is
                // skipped.
                int index = locationLists.get(operateType).indexOf(new LocationVO(j, k));
                if (index > -1) {
                    LocationVO vo = locationLists.get(operateType).get(index);
                    // With an all-day rule, every matched cell is painted armed whatever the
                    // character is; otherwise "1" gives armed and any other character gives white.
                    if (!ITEM_ON.equals(value) && !isDayRecord) {
                        vo.setColor(R.color.white);
                        vo.setType(0);
                    } else {
                        vo.setColor(R.color.blue_sky);
                        vo.setType(2);
                    }
                }
            }
        }
    }

    /**
     * Clears the selection state of all three rule rows and hides every option row, so only the
     * rows for the new rule appear.
     */
    private void setOperateItem(View v) {
        ll_white_list.setBackground(null);
        ll_black_list.setBackground(null);
        ll_unregist.setBackground(null);
        ll_white_list.setSelected(false);
        ll_black_list.setSelected(false);
        ll_unregist.setSelected(false);
        hideOrShowView(View.GONE, ll_linkage_opening, ll_alarm_output, ll_push_notifcation, tv_alarm_output_line);

        v.setSelected(true);
        v.setBackground(mcontext.getResources().getDrawable(R.drawable.border_ellipse_set));
        int vid = v.getId();
        // Rule 1 shows the alarm output, push and divider rows, rule 2 shows only alarm output,
        // and rule 0 shows only linkage opening.
        if (vid == R.id.ll_black_list) {
            operateType = 1;
            hideOrShowView(View.VISIBLE, ll_alarm_output, ll_push_notifcation, tv_alarm_output_line);
        } else if (vid == R.id.ll_unregist) {
            operateType = 2;
            hideOrShowView(View.VISIBLE, ll_alarm_output);
        } else if (vid == R.id.ll_white_list) {
            operateType = 0;
            hideOrShowView(View.VISIBLE, ll_linkage_opening);
        }
        // Rebuilds a fully armed grid, and getFaceRecognition then overlays the stored day strings
        // for this rule.
        handlerRegionData(operateType);
        getFaceRecognition();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores rapid repeat taps, so one double tap can't toggle a cell twice.
        if (Utils.isFastDoubleClick()) {
            return;
        }

        LocationVO vo = locationLists.get(operateType).get(position);
        int row = vo.getRow();
        int column = vo.getColumn();
        int color = vo.getColor();
        int[] operate = recordOperate();
        if (operate == null)
            return;

        // A tap on a time label flips every day cell in that row, each by its own color: a row
        // with only Sunday armed becomes Sunday white and the other six armed.
        if (column == 0) {
            for (LocationVO location : locationLists.get(operateType)) {
                int curRow = location.getRow();
                int curColumn = location.getColumn();
                int curColor = location.getColor();
                if (curColumn == 0)
                    continue;
                if (row == curRow) {
                    location.setColor(curColor == operate[0] ? R.color.white : R.color.blue_sky);
                    location.setType(operate[1]);
                }
            }
        } else {
            vo.setColor(color == operate[0] ? R.color.white : R.color.blue_sky);
            vo.setType(operate[1]);
        }
        recordAdapter.update(locationLists.get(operateType));
    }

    private void getFaceRecognition() {    //"白名单", "黑名单", "陌生人", "联动打开", "联动报警", "Push通知"
        // Marks the plan item whose name equals the rule's all-day text and shows its label.
        planList.forEach(item -> {
            if (allDays[operateType].equals(item.getName())) {
                item.setSelected(true);
                tv_arming_plan.setText(item.getValue());
            } else {
                item.setSelected(false);
            }
        });
        // Shows the stored recognition threshold for this rule.
        et_identification.setText(identifications[operateType]); //设置识别率
        // Paints the grid, built by the caller, from the stored day strings before the adapter is
        // refreshed below.
        getAlarmTime(Boolean.parseBoolean(allDays[operateType]));
        if (!Boolean.parseBoolean(allDays[operateType] )) {                      //自定义，显示布防时间GridView
            hideOrShowView(View.VISIBLE, gv_record_list, ll_week_title, ll_calendar);
        } else {                                                                   //全天，不显示布防时间GridView
            hideOrShowView(View.GONE, gv_record_list, ll_week_title, ll_calendar);
        }
        recordAdapter.update(locationLists.get(operateType));   //更新数据。GridView周几以时间段对应的色块（布防、撤防）,都根据之前获的到数据设置
        //以下是“联动打开、联动报警”开关
        if (alarmOutMasks[operateType] != null && alarmOutMasks[operateType].length() > 0) {
            iv_linkage_opening.setSelected(!ITEM_OFF.equals(alarmOutMasks[operateType].substring(1)));
            iv_alarm_output.setSelected(!ITEM_OFF.equals(alarmOutMasks[operateType].substring(0, 1)));
        }
        iv_push_notifcation.setSelected(Boolean.parseBoolean(pushNotifcations[operateType]));
    }

    /**
     * Copies the UI state of the current rule into the per-rule arrays, then rebuilds the full
     * rule list XML and sends it to the device.
     */
    private void setFaceRecognition() {
        // Rule 0 edits only the linkage part: the first mask character is kept and "1" or "0" is
        // appended, so "10" with linkage on becomes "11", and a missing mask with linkage on
        // becomes "01".
        if (operateType == 0) {
            String value = ITEM_OFF;
            if (alarmOutMasks[operateType] != null && alarmOutMasks[operateType].length() > 0) {
                value = alarmOutMasks[operateType].substring(0, 1);
            }
            alarmOutMasks[operateType] = iv_linkage_opening.isSelected() ? value + "1" : value + "0";
        } else {
            // Rules 1 and 2 edit only character 0 and keep the tail, so "01" with alarm output on
            // becomes "11"; a mask shorter than 2 characters keeps "0" as the tail.
            String value = ITEM_OFF;
            if (alarmOutMasks[operateType] != null && alarmOutMasks[operateType].length() > 1) {
                value = alarmOutMasks[operateType].substring(1);
            }
            alarmOutMasks[operateType] = iv_alarm_output.isSelected() ? "1" + value : "0" + value;
        }

        pushNotifcations[operateType] = String.valueOf(iv_push_notifcation.isSelected());
        identifications[operateType] = et_identification.getText().toString();
        // Day strings are rebuilt from the grid even for an all-day rule, and fieldSet sends them
        // either way.
        setAlarmTime(Boolean.parseBoolean(allDays[operateType]));
        StringBuffer sb = new StringBuffer();

        // With newlines gone, the tag searches below work on one line of text.
        resultXML = resultXML.replaceAll("\n", "");
        // Eleven is the length of "</RecoRule>", so aa, bb and cc point just past the first three
        // rule ends; a missing tag gives −1 + 11 = 10.
        int aa = resultXML.indexOf("</RecoRule>") + 11;
        int bb = resultXML.indexOf("</RecoRule>", aa) + 11;
        int cc = resultXML.indexOf("</RecoRule>", bb) + 11;
        // Fewer than three complete rules, including an empty resultXML, stops the save with a
        // failure message.
        if (aa < 11 || bb < 11 || cc < 11) {
            Toast.makeShort(mcontext, getString(R.string.setting_save_failed));
            return;
        }
        // The first rule, with the list's opening tag removed whether or not it has the version
        // attribute. Any text after the third rule, such as the closing list tag, is left out.
        String headString = resultXML.substring(0, aa).replaceAll("<RecoRuleList Version=\"1.0\">", "").replaceAll("<RecoRuleList>", "");
        String bodyString1 = resultXML.substring(aa, bb);
        String bodyString2 = resultXML.substring(bb, cc);

        // Each rule is made into a standalone document so its root element can be moved into the
        // rebuilt list.
        String tempXml1  = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        String tempXml2 = tempXml1.concat(headString);
        String tempXml3 = tempXml1.concat(bodyString1);
        String tempXml4 = tempXml1.concat(bodyString2);

        Document returnDocument = null;

        try {
            // A segment that can't be parsed gives a null document, and the exception it causes is
            // caught below and shown as a failed save.
            Element rootElement1 = getDocument(tempXml2).getRootElement();
            Element rootElement2 = getDocument(tempXml3).getRootElement();
            Element rootElement3 = getDocument(tempXml4).getRootElement();
            // For the current rule only, its segment is parsed again inside a RecoRuleList
            // wrapper, filled by fieldSet, and put back in its original place among the other two
            // untouched rules.
            switch (operateType) {
                case 0:
                    returnDocument = getDocument(tempXml1.concat("<RecoRuleList>").concat(headString).concat("</RecoRuleList>"));
                    Element quoteElement = returnDocument.getRootElement();
                    Element element = quoteElement.element("RecoRule");
                    fieldSet(element);
                    // Clears the wrapper so the three rules can be added again in device order: 0,
                    // 1, 2.
                    quoteElement.clearContent();
                    quoteElement.add(element);
                    quoteElement.add(rootElement2);
                    quoteElement.add(rootElement3);
                    returnDocument.setRootElement(quoteElement);
                    break;
                case 1:
                    returnDocument = getDocument(tempXml1.concat("<RecoRuleList>").concat(bodyString1).concat("</RecoRuleList>"));
                    Element element1 = returnDocument.getRootElement();
                    Element quoteElement1 = element1.element("RecoRule");
                    fieldSet(quoteElement1);
                    element1.clearContent();
                    element1.add(rootElement1);
                    element1.add(quoteElement1);
                    element1.add(rootElement3);
                    returnDocument.setRootElement(element1);
                    break;
                case 2:
                    returnDocument = getDocument(tempXml1.concat("<RecoRuleList>").concat(bodyString2).concat("</RecoRuleList>"));
                    Element element2 = returnDocument.getRootElement();

                    Element quoteElement2 = element2.element("RecoRule");
                    fieldSet(quoteElement2);
                    element2.clearContent();
                    element2.add(rootElement1);
                    element2.add(rootElement2);
                    element2.add(quoteElement2);
                    returnDocument.setRootElement(element2);
                    break;
            }
            // The new list root has no Version attribute, whatever the received list carried.
            sb.append(returnDocument.asXML());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            Toast.makeShort(mcontext, getString(R.string.setting_save_failed));
            return;
        }
        Log.e(TAG, "param xml=" + sb.toString());
        // The PUT carries the command line, a separator and the rebuilt XML; the reply comes back
        // as a ResponseStatus broadcast.
        DevicesManage.getInstance().cmd902(DID, "PUT /FaceReco/1/RecoRuleList" + " \r \n \r \n" + sb.toString(), "");
    }

    /**
     * Returns null instead of throwing when the text can't be parsed.
     */
    private Document getDocument(String xml) {
        Document document = null;
        try {
            document = parseXml(xml);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return document;
    }

    /**
     * 解析XML文本，不解析外部实体
     */
    private static Document parseXml(String xml) throws DocumentException {
        SAXReader reader = new SAXReader();
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document document = reader.read(new StringReader(xml));
        // A text with no encoding in its declaration gets "utf-8".
        if (document.getXMLEncoding() == null) {
            document.setXMLEncoding("utf-8");
        }
        return document;
    }

    /**
     * Writes the current rule's values into a RecoRule element. Any missing child element throws,
     * and setFaceRecognition catches it as a failed save.
     */
    private void fieldSet(Element quoteElement) {
        Element element1 = quoteElement.element("Trigger").element("AlarmOut");
        // alarmOuts is filled only from the device reply, so the value read is written back as is.
        element1.element("Enable").setText(alarmOuts[operateType]);
        element1.element("AlarmOutMask").setText(alarmOutMasks[operateType]);
        Element element2 = quoteElement.element("Trigger").element("Push");
        element2.element("Enable").setText(pushNotifcations[operateType]);
        // The threshold is written as typed in the field, with no range or format check.
        Element element3 = quoteElement.element("RecoThresholdScheduleList").element("RecoThresholdSchedule").element("RecoThreshold");
        element3.setText(identifications[operateType]);
        // Schedule is emptied and rebuilt, so any other children it had are not sent back.
        Element element4 = quoteElement.element("Schedule");
        element4.clearContent();
        Element AllDay_Element = DocumentHelper.createElement("AllDay");
        AllDay_Element.addText(allDays[operateType]);
        element4.add(AllDay_Element);  //全天/根据日期
        Element TimeBlockList_Element = DocumentHelper.createElement("TimeBlockList");
        // TimeBlockList gets the all-day text as its own text, before its day children.
        TimeBlockList_Element.addText(allDays[operateType]);
        int number = 0;
        // Writes TimeBlock_0, TimeBlock_1 and so on in timeLists order, which after setAlarmTime
        // is Sunday first.
        for (String s : timeLists.get(operateType)) {
            Element temp = DocumentHelper.createElement("TimeBlock_" + number++);
            temp.setText(s);
            TimeBlockList_Element.add(temp);
        }
        element4.add(TimeBlockList_Element);
    }

    /**
     * Applies each regex in turn to the running result; replaceParam("a-b_c", "", "-", "_")
     * returns "abc", and passing no regexes returns source unchanged.
     */
    private String replaceParam(String source, String targert, String... regexs) {
        if (regexs != null && regexs.length > 0) {
            for (String regex : regexs) {
                source = source.replaceAll(regex, targert);
            }
        }
        return source;
    }

    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        // Broadcasts from other apps are kept out: from Android 13 by the not-exported flag, and
        // before it, where that flag is ignored, by a signature permission that only this app holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mcontext.registerReceiver(receiverCallback, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mcontext.registerReceiver(receiverCallback, filter,
                    mcontext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a registered receiver is unregistered, and the flag is cleared first.
        if (isRegFilter) {
            isRegFilter = false;
            getActivity().unregisterReceiver(receiverCallback);
        }
    }

    BroadcastReceiver receiverCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(action)) {
                String result = intent.getStringExtra("result");
                String http = intent.getStringExtra("http");
                // A missing result extra throws here; any value other than "ok" is only logged.
                if (!result.equals("ok")) {
                    Log.e(TAG, "get audio set failed,http=" + http);
                    return;
                }
                Log.e(TAG, "http=" + http);
                String regex;
                int flag = 0;
                // The first match wins: a rule list is checked before a ResponseStatus, and a
                // ResponseStatus before FaceBaseConfig. Each branch keeps the text from its tag to
                // the end.
                if (http.contains("<RecoRuleList ") || http.contains("<RecoRuleList>")) {
                    regex = http.substring(http.indexOf("<RecoRuleList"), http.length());
                    // Kept with its newlines; setFaceRecognition strips them when saving.
                    resultXML = regex;
                    flag = 1;
                } else if (http.contains("<ResponseStatus ") || http.contains("<ResponseStatus>")) {
                    regex = http.substring(http.indexOf("<ResponseStatus"), http.length());
                    flag = 2;
                } else if (http.contains("<FaceBaseConfig ") || http.contains("<FaceBaseConfig>")) {
                    regex = http.substring(http.indexOf("<FaceBaseConfig"), http.length());
                    flag = 3;
                } else {
                    regex = "";
                }

                if (flag == 0) {
                    return;
                }
                // A reply that fails to parse is dropped without any message.
                Document document = getConvertDocument(regex);
                if (document == null)
                    return;

                if (flag == 1) {        //依次取出每条（"白名单", "黑名单", "陌生人"）的数据
                    List<Element> groups = document.getRootElement().elements();
                    // k counts only RecoRule children, so rule k feeds index k, and rules after
                    // the third are skipped.
                    for (int i = 0, k = 0; i < groups.size(); i++) {
                        Element element = groups.get(i);
                        if (element.getName().equals("RecoRule")) {
                            if (k >= 3)
                                continue;
                            // Start trigger
                            Element trigger = element.element("Trigger");
                            Element alarmOut = trigger.element("AlarmOut");
                            Element alarmOutEnable = alarmOut.element("Enable");
                            if (alarmOutEnable != null) {   //告警输出开启状态
                                alarmOuts[k] = alarmOutEnable.getText();
                            }
                            Element alarmOutMask = alarmOut.element("AlarmOutMask");
                            if (alarmOutMask != null) {     //告警输出掩码
                                alarmOutMasks[k] = alarmOutMask.getText();
                            }
                            Element element2 = trigger.element("Push");
                            Element enable = element2.element("Enable");
                            if (enable != null) {   //发送Push通知
                                pushNotifcations[k] = enable.getText();
                            }
                            // End trigger

                            Element recoThresholdScheduleList = element.element("RecoThresholdScheduleList");
                            Element recoThresholdSchedule = recoThresholdScheduleList.element("RecoThresholdSchedule");
                            Element element3 = recoThresholdSchedule.element("RecoThreshold");
                            if (element3 != null) {     //设置识别率
                                identifications[k] = element3.getTextTrim();
                            }
                            // Day strings are appended to timeLists, so the lists are expected to
                            // be empty when a rule list arrives.
                            Element element4 = element.element("Schedule");             //布防计划
                            Element element5 = element4.element("TimeBlockList");   //7天布防，撤防列表
                            List<Element> elements = element5.elements();
                            for (int ii = 0, n = 0; ii < elements.size(); ii++) {
                                Element temp = elements.get(ii);
                                String name = temp.getName();
                                // n grows on every name that contains TimeBlock_, matched or not,
                                // so a child is kept only when its suffix equals its place among
                                // those children: with TimeBlock_0 then TimeBlock_2, only the
                                // first is kept.
                                if (name.contains("TimeBlock_") && name.equals("TimeBlock_" + n++)) {   //7天中每天的数据
                                    timeLists.get(k).add(temp.getText());
                                }
                            }
                            Element AllDay_Element = element4.element("AllDay");
                            if (AllDay_Element != null) {
                                allDays[k] = AllDay_Element.getText();
                            }
                            //"白名单", "黑名单", "陌生人", 这三个数据的顺序集，每个循环为其中之一
                            k++;
                        }
                    }
                    //设置其他控件ui
                    getFaceRecognition();
                } else if (flag == 2) {
                    Element element = document.getRootElement().element("statusCode");
                    String statusCode = "-1";
                    if (element != null) {
                        statusCode = element.getTextTrim();
                    }

                    // Status 16007 returns with no message and leaves the activity open.
                    if (statusCode.equals("16007")) {
                        return;
                    }
                    // Only a statusCode of 0 shows the success message and closes the activity.
                    // A missing or any other code counts as failure.
                    if (!"0".equals(statusCode)) {
                        Toast.makeShort(mcontext, getString(R.string.setting_save_failed));
                    } else {
                        Toast.makeShort(mcontext, getString(R.string.save_success));
                        mcontext.finish();
                    }
                }
            }
        }
    };

    /**
     * Adds a UTF-8 declaration when none is present and removes newlines, then parses. It returns
     * null on any failure.
     */
    private Document getConvertDocument(String xml) {
        Document document = null;
        try {
            if (!xml.startsWith("<?xml version=")) {
                xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>".concat(xml);
            }
            // Trimming happens only when the text has a newline.
            if (xml.contains("\n")) {
                xml = xml.trim().replaceAll("\n", "");
            }
            document = parseXml(xml);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return document;
    }
}
