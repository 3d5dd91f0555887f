/*
 * Shows a weekly recording schedule as a row of day buttons above a grid, and toggles cells in a
 * hivideo_SleepControlModel when they are tapped. Each button carries an index tag, 0 for all days
 * and 1 to 7 for Sunday to Saturday, which onClick passes to weekBtnAction. Grid taps pass the
 * cell's row and column to itemClickedAction. Both handlers flip cells between 0 and 1 in the
 * model and then refresh the grid adapter, which reads the model handed to it by init. A model
 * must be set through init before any tap, because both handlers dereference it.
 */
package com.velleno.vstream.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velleno.vstream.R;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.hivideo_SleepControlModel;

import java.util.Map;

public class hivideo_RecordScheduleView extends LuBasicView implements View.OnClickListener{
    private Context m_context = null;
    /* 星期按钮 */
    TextView  allTextview;
    TextView  sundayTextview;
    TextView  mondayTextview;
    TextView  tuesdayTextview;
    TextView  wendsdayTextview;
    TextView  thursdayTextview;
    TextView  fridayTextview;
    TextView  saturdayTextview;
    LinearLayout weekdayLayout;

    hivideo_SleepControlModel sleepControlModel;
    /* 表格 */
    GridView mGirdView;
    LuRecordTypeGridAdapter mGridAdp;
    DeviceVO mCamModel;

    /**
     * Cell values; the toggles below write the same 0 and 1 directly.
     */
    public final static int hivideo_RecordType_none = 0;
    public final static int hivideo_RecordType_timer = 1;

    public hivideo_RecordScheduleView(Context context) {
        super(context);
        Init(context);
    }

    public hivideo_RecordScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public hivideo_RecordScheduleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init(context);
    }

    /**
     * Inflates the layout into this view and tags each day button with its index, which onClick
     * later reads instead of the view id.
     */
    private void Init(Context context){
        m_context=context;

        View view= LayoutInflater.from(m_context).inflate(R.layout.view_record_schedule, this, true);
        weekdayLayout = (LinearLayout) view.findViewById(R.id.weekday_layout);
        allTextview = (TextView) view.findViewById(R.id.all_textview);
        allTextview.setTag(0);
        allTextview.setOnClickListener(this);
        sundayTextview = (TextView) view.findViewById(R.id.sunday_textview);
        sundayTextview.setTag(1);
        sundayTextview.setOnClickListener(this);
        mondayTextview = (TextView) view.findViewById(R.id.monday_textview);
        mondayTextview.setTag(2);
        mondayTextview.setOnClickListener(this);
        tuesdayTextview = (TextView) view.findViewById(R.id.tuesday_textview);
        tuesdayTextview.setTag(3);
        tuesdayTextview.setOnClickListener(this);
        wendsdayTextview = (TextView) view.findViewById(R.id.wednesday_textview);
        wendsdayTextview.setTag(4);
        wendsdayTextview.setOnClickListener(this);
        thursdayTextview = (TextView) view.findViewById(R.id.thursday_textview);
        thursdayTextview.setTag(5);
        thursdayTextview.setOnClickListener(this);
        fridayTextview = (TextView) view.findViewById(R.id.friday_textview);
        fridayTextview.setTag(6);
        fridayTextview.setOnClickListener(this);
        saturdayTextview = (TextView) view.findViewById(R.id.saturday_textview);
        saturdayTextview.setTag(7);
        saturdayTextview.setOnClickListener(this);
        /* 格栅 */
        mGirdView = (GridView) view.findViewById(R.id.girdview);
        mGridAdp = new LuRecordTypeGridAdapter(m_context);
        mGirdView.setAdapter(mGridAdp);
        mGirdView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                // The adapter item is a map holding the cell's "row" and "colum" keys.
                Map<String,Integer> dic=(Map<String,Integer>)mGridAdp.getItem(position);
                itemClickedAction(dic);
            }
        });

        // Passes the current field values; the model used by the tap handlers must come from a
        // later init call.
        init(sleepControlModel,mCamModel);

    }

    public void init(Object schedule){
        init(schedule,null);
    }

    /**
     * The DeviceVO argument is ignored; only the schedule is stored and forwarded to the adapter,
     * and forwarding is skipped while mGridAdp is still null.
     */
    public void init(Object obj2,DeviceVO model){
        sleepControlModel = (hivideo_SleepControlModel)obj2;
        if(mGridAdp!=null)
            mGridAdp.init(obj2);
    }

    private void itemClickedAction(Map<String,Integer> obj){
        int row = obj.get("row");
        int colum = obj.get("colum");
        int newType;
        // Column 0 is the hour header: a tap fills that hour for all days if it is empty and
        // clears it otherwise. Other columns map to weekday colum - 1 and flip just that cell, so
        // column 3, row 8 toggles weekday 2 at row 8.
        if (colum == 0) {
            newType = this.sleepControlModel.isEmptyForHour(row )? 1:0;
            this.sleepControlModel.selectHour(row ,newType);

            mGridAdp.notifyDataSetChanged();
        }else{
            int weekday = colum - 1;
            int subType = this.sleepControlModel.recTypeForWeek(weekday,row );
            newType = ((subType==1)?0:1);

            this.sleepControlModel.selectHour(row ,weekday,newType);

            mGridAdp.notifyDataSetChanged();
        }
    }

    private void weekBtnAction(int idx){
        int state;
        // Index 0 fills the whole week when it is empty and clears it otherwise; 1 to 7 do the
        // same for weekday idx - 1, so Sunday's tag 1 becomes day 0.
        if (idx == 0) {
            state = this.sleepControlModel.isEmptyForAllday()?1:0;
            this.sleepControlModel.selectAllWithRecordType(state);
        }else{
            int day = idx - 1;
            state = this.sleepControlModel.isEmptyForWeek(day)?1:0;

            this.sleepControlModel.selectWeekday(day ,state);
        }
        mGridAdp.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.all_textview:
            case R.id.sunday_textview:
            case R.id.monday_textview:
            case R.id.tuesday_textview:
            case R.id.wednesday_textview:
            case R.id.thursday_textview:
            case R.id.friday_textview:
            case R.id.saturday_textview:
                // The tag set in Init, not the id, picks the day, so every listed id shares one
                // path.
                weekBtnAction((Integer) v.getTag());
                break;
            default:
                break;
        }
    }
}
