/*
 * Holds a device sleep schedule as a JSON object, together with the XML text it is paired with,
 * lets callers read and edit it, and writes the edits back into that XML. Each of the seven
 * TimeBlock_N strings under Schedule/TimeBlockList holds 48 characters, two per hour for hours 0
 * to 23, where "00" means the hour is off. The setters turn 24-bit masks or record-type digits
 * into these pairs, and the getters turn them back. setSleepInfo must run first, because only
 * enableTimer and isSleeping check sleepInfo for null. saveParam then splices Enable and the seven
 * blocks into a copy of the stored XML, while sleepControlParam builds a separate small XML
 * request for the sleep state.
 */
package com.velleno.vstream.entity;

import android.content.Context;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class hivideo_SleepControlModel {
    /**
     * Shared state that the accessors read and change in place; the expected keys are Enable,
     * SleepStatus and Schedule.TimeBlockList.TimeBlock_0 to TimeBlock_6.
     */
    public JSONObject sleepInfo;
    Context m_context;
    /**
     * Template that saveParam copies before rewriting; the field itself is never modified, so
     * repeated saves all start from the same text.
     */
    String originXML;

    /**
     * Results of timerType: night or day only when all seven days exactly match that preset
     * string, custom otherwise.
     */
    public static final int LuSleepTimerType_night = 0;
    public static final int LuSleepTimerType_day = 1;
    public static final int LuSleepTimerType_custom = 2;

    public hivideo_SleepControlModel(Context context){
        m_context = context;
    }

    /**
     * Both values are kept by reference, so later setters change the caller's JSONObject directly.
     */
    public void setSleepInfo(String xmlBody, JSONObject sleepInfoJson){
        originXML = xmlBody;
        sleepInfo = sleepInfoJson;
    }

    /**
     * Stored as the strings "true" or "false". enableTimer can still read it because
     * JSONObject.getBoolean accepts those strings, and saveParam copies the text into the XML.
     */
    public void setEnableTimer(boolean enable){
        try {
            sleepInfo.put("Enable",enable?"true":"false");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The device encodes sleeping as "0" and awake as "1"; isSleeping and sleepControlParam use
     * the same inverted mapping.
     */
    public void setIsSleeping(boolean isSleeping){
        try {
            sleepInfo.put("SleepStatus",isSleeping?"0":"1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bit i of timebits selects hour i of day 0, and bits 24 to 31 are ignored. Example: timebits
     * 0x5 (bits 0 and 2) gives "11", "00", "11" followed by 21 "00" pairs. The other six
     * setPirWeekNTime methods do the same for their own day.
     */
    public void setPirWeek0Time(int timebits){
        String sStr = "";
        for (int i = 0; i <= 23; i++) {
            int nbit = 1 << i;
            if ((timebits & nbit) != 0) {
                sStr = sStr + "11";
            } else {
                sStr = sStr + "00";
            }
        }
        try {
            // Replaces the whole day, so any record-type digits set earlier by selectHour are
            // overwritten with "11" or "00".
            sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").put("TimeBlock_0",sStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setPirWeek1Time(int timebits){
        String sStr = "";
        for (int i = 0; i <= 23; i++) {
            int nbit = 1 << i;
            if ((timebits & nbit) != 0) {
                sStr = sStr + "11";
            } else {
                sStr = sStr + "00";
            }
        }
        try {
            sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").put("TimeBlock_1",sStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setPirWeek2Time(int timebits){
        String sStr = "";
        for (int i = 0; i <= 23; i++) {
            int nbit = 1 << i;
            if ((timebits & nbit) != 0) {
                sStr = sStr + "11";
            } else {
                sStr = sStr + "00";
            }
        }
        try {
            sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").put("TimeBlock_2",sStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setPirWeek3Time(int timebits){
        String sStr = "";
        for (int i = 0; i <= 23; i++) {
            int nbit = 1 << i;
            if ((timebits & nbit) != 0) {
                sStr = sStr + "11";
            } else {
                sStr = sStr + "00";
            }
        }
        try {
            sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").put("TimeBlock_3",sStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setPirWeek4Time(int timebits){
        String sStr = "";
        for (int i = 0; i <= 23; i++) {
            int nbit = 1 << i;
            if ((timebits & nbit) != 0) {
                sStr = sStr + "11";
            } else {
                sStr = sStr + "00";
            }
        }
        try {
            sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").put("TimeBlock_4",sStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setPirWeek5Time(int timebits){
        String sStr = "";
        for (int i = 0; i <= 23; i++) {
            int nbit = 1 << i;
            if ((timebits & nbit) != 0) {
                sStr = sStr + "11";
            } else {
                sStr = sStr + "00";
            }
        }
        try {
            sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").put("TimeBlock_5",sStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Day 6 is the last block; the schedule has seven, TimeBlock_0 to TimeBlock_6.
     */
    public void setPirWeek6Time(int timebits){
        String sStr = "";
        for (int i = 0; i <= 23; i++) {
            int nbit = 1 << i;
            if ((timebits & nbit) != 0) {
                sStr = sStr + "11";
            } else {
                sStr = sStr + "00";
            }
        }
        try {
            sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").put("TimeBlock_6",sStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when no info is loaded and also when Enable is missing or unreadable, so
     * callers cannot tell these cases from a disabled timer.
     */
    public boolean enableTimer(){
        if(sleepInfo == null)return false;
        try {
            return sleepInfo.getBoolean("Enable");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only the exact string "0" counts as sleeping; a missing key gives false.
     */
    public boolean isSleeping(){
        if(sleepInfo == null)return false;
        try {
            return sleepInfo.getString("SleepStatus").equals("0")?true:false;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The preset string has "11" pairs for hours 0 to 7 and 20 to 23 and "00" pairs for hours 8 to
     * 19. It is written to all seven days, and timerType recognises it only by exact match.
     */
    public void setTimerForNight(){
        try {
            sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").put("TimeBlock_0","111111111111111100000000000000000000000011111111");
            sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").put("TimeBlock_1","111111111111111100000000000000000000000011111111");
            sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").put("TimeBlock_2","111111111111111100000000000000000000000011111111");
            sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").put("TimeBlock_3","111111111111111100000000000000000000000011111111");
            sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").put("TimeBlock_4","111111111111111100000000000000000000000011111111");
            sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").put("TimeBlock_5","111111111111111100000000000000000000000011111111");
            sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").put("TimeBlock_6","111111111111111100000000000000000000000011111111");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inverse of the night preset: hours 8 to 19 are set and hours 0 to 7 and 20 to 23 are
     * cleared, on all seven days.
     */
    public void setTimerForDay(){
        try {
            sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").put("TimeBlock_0","000000000000000011111111111111111111111100000000");
            sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").put("TimeBlock_1","000000000000000011111111111111111111111100000000");
            sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").put("TimeBlock_2","000000000000000011111111111111111111111100000000");
            sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").put("TimeBlock_3","000000000000000011111111111111111111111100000000");
            sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").put("TimeBlock_4","000000000000000011111111111111111111111100000000");
            sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").put("TimeBlock_5","000000000000000011111111111111111111111100000000");
            sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").put("TimeBlock_6","000000000000000011111111111111111111111100000000");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Classification uses exact string comparison. A schedule built hour by hour with
     * setPirWeekNTime that covers the same hours still matches night or day, because that method
     * writes "11". A schedule that uses any other digit falls to custom.
     */
    public int timerType(){
        try {
            String TimeBlock_0 = sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").getString("TimeBlock_0");
            String TimeBlock_1 = sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").getString("TimeBlock_1");
            String TimeBlock_2 = sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").getString("TimeBlock_2");
            String TimeBlock_3 = sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").getString("TimeBlock_3");
            String TimeBlock_4 = sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").getString("TimeBlock_4");
            String TimeBlock_5 = sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").getString("TimeBlock_5");
            String TimeBlock_6 = sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").getString("TimeBlock_6");

            if (TimeBlock_0.equals("111111111111111100000000000000000000000011111111") &&
                    TimeBlock_1.equals("111111111111111100000000000000000000000011111111") &&
                    TimeBlock_2.equals("111111111111111100000000000000000000000011111111") &&
                    TimeBlock_3.equals("111111111111111100000000000000000000000011111111") &&
                    TimeBlock_4.equals("111111111111111100000000000000000000000011111111") &&
                    TimeBlock_5.equals("111111111111111100000000000000000000000011111111") &&
                    TimeBlock_6.equals("111111111111111100000000000000000000000011111111")) {
                return LuSleepTimerType_night;
            }else if (TimeBlock_0.equals("000000000000000011111111111111111111111100000000") &&
                    TimeBlock_1.equals("000000000000000011111111111111111111111100000000") &&
                    TimeBlock_2.equals("000000000000000011111111111111111111111100000000") &&
                    TimeBlock_3.equals("000000000000000011111111111111111111111100000000") &&
                    TimeBlock_4.equals("000000000000000011111111111111111111111100000000") &&
                    TimeBlock_5.equals("000000000000000011111111111111111111111100000000") &&
                    TimeBlock_6.equals("000000000000000011111111111111111111111100000000")) {
                return LuSleepTimerType_day;
            }else {
                return LuSleepTimerType_custom;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached when Schedule, TimeBlockList or any of the seven blocks cannot be read.
        return LuSleepTimerType_custom;
    }

    /**
     * Inverse of setPirWeekNTime: any pair other than "00" sets bit i, so "22" and "01" both count
     * as on. Example: "00" "11" followed by 22 "00" pairs gives bit 1 only, value 2. dayString
     * needs at least 48 characters; otherwise substring throws StringIndexOutOfBoundsException,
     * which neither this method nor pirWeekNTime catches.
     */
    public int valueFromTimeBlockString(String dayString){
        int bit = 0;
        for (int i = 0;i<=23;i++){
            String subSourceStr = dayString.substring(2*i,2*i+2);
            if(!subSourceStr.equals("00")){
                bit |= 1 << i;
            }
        }
        return bit;
    }

    /**
     * Returns 0, the same value as a fully cleared day, when the block cannot be read;
     * pirWeek1Time to pirWeek6Time do the same for their days.
     */
    public int pirWeek0Time(){
        try {
            return valueFromTimeBlockString(sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").getString("TimeBlock_0"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int pirWeek1Time(){
        try {
            return valueFromTimeBlockString(sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").getString("TimeBlock_1"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int pirWeek2Time(){
        try {
            return valueFromTimeBlockString(sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").getString("TimeBlock_2"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int pirWeek3Time(){
        try {
            return valueFromTimeBlockString(sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").getString("TimeBlock_3"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int pirWeek4Time(){
        try {
            return valueFromTimeBlockString(sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").getString("TimeBlock_4"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int pirWeek5Time(){
        try {
            return valueFromTimeBlockString(sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").getString("TimeBlock_5"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int pirWeek6Time(){
        try {
            return valueFromTimeBlockString(sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").getString("TimeBlock_6"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * week is appended to the key with no range check. A missing block, for example week 7, throws
     * JSONException, and the method then returns true, as it would for an empty day.
     */
    public boolean isEmptyForWeek(int week){
        try {
            String TimeBlock_0 = sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").getString("TimeBlock_"+week);
            // 判断是不是24小时都没选中
            if(TimeBlock_0.equals("000000000000000000000000000000000000000000000000")){
                return true;
            }else{
                return false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Checks one hour column across all seven days and returns false at the first day with a pair
     * other than "00". hour must be 0 to 23. If a block is missing, the JSONException skips the
     * remaining days and the method still returns true.
     */
    public boolean isEmptyForHour(int hour){
        try {
            JSONObject dic = sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList");
            for (int i=0;i<7;i++){
                String TimeBlock_0 = dic.getString("TimeBlock_"+i);

                String hourStr = TimeBlock_0.substring(hour*2,hour*2+2);
                if(!hourStr.equals("00")){
                    return false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 这些小时都没有录像
        return true;
    }

    /**
     * Because isEmptyForWeek returns true on read errors, a schedule with no TimeBlockList counts
     * as empty for the whole week.
     */
    public boolean isEmptyForAllday(){
        for (int i=0;i<7;i++){
            if(!isEmptyForWeek(i)){
                return false;
            }
        }
        return true;
    }

    /**
     * Reads only the first character of the hour's pair and parses it as a digit, so "11" gives 1
     * and "00" gives 0. A non-digit character throws NumberFormatException, which is not caught
     * here.
     */
    public int recTypeForWeek(int week,int hour){
        try {
            String TimeBlock_0 = sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").getString("TimeBlock_"+week);

            String hourStr = TimeBlock_0.substring(hour*2,hour*2+1);
            return Integer.parseInt(hourStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * Fills all 24 hours of day idx with recType written twice per hour. A single-digit recType
     * keeps the 48-character layout: recType 1 gives "11" 24 times, while recType 10 would give
     * "1010" per hour and 96 characters.
     */
    public void selectWeekday(int idx,int recType){
        JSONObject dic = null;
        try {
            dic = sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList");

            StringBuffer prepareStr = new StringBuffer();
            for (int i=0;i<24;i++){
                String st = String.format(Locale.ENGLISH,"%d%d",recType,recType);
                prepareStr.append(st);
            }

            dic.put("TimeBlock_"+idx,prepareStr.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets hour idx to recType on all seven days by replacing characters idx*2 and idx*2+1; for
     * example, idx 3 replaces positions 6 and 7 and leaves the other hours alone. idx*2 must not
     * exceed a block's length, or StringBuffer.replace throws StringIndexOutOfBoundsException.
     */
    public void selectHour(int idx,int recType){
        JSONObject dic = null;

        try {
            dic = sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList");
            String text =  String.format(Locale.ENGLISH,"%d%d",recType,recType);

            for (int i=0;i<7;i++){
                String str = "TimeBlock_"+i;
                String orgText = dic.getString(str);
                StringBuffer buffer = new StringBuffer(orgText);
                buffer.replace(idx*2,idx*2+2,text);
                dic.put(str,buffer.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same splice as the two-argument selectHour, applied only to the block for weekDay.
     */
    public void selectHour(int idx,int weekDay,int recType){
        JSONObject dic = null;

        try {
            dic = sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList");
            String text =  String.format(Locale.ENGLISH,"%d%d",recType,recType);

            String str = "TimeBlock_"+weekDay;
            String orgText = dic.getString(str);
            StringBuffer buffer = new StringBuffer(orgText);
            buffer.replace(idx*2,idx*2+2,text);
            dic.put(str,buffer.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites all seven days, discarding any per-hour values set earlier.
     */
    public void selectAllWithRecordType(int recType){
        for (int i=0;i<7;i++){
            selectWeekday(i,recType);
        }
    }

    /**
     * Builds the request from its argument alone and neither reads nor updates sleepInfo, so
     * SleepStatus in the model is unaffected. Example: true gives <SleepControl>0</SleepControl>.
     */
    public String sleepControlParam(boolean isSleeping){
        int sleepValue = isSleeping?0:1;
        return String.format(Locale.ENGLISH,"<DeviceSleepControl Version=\"1.0\"><SleepControl>%d</SleepControl></DeviceSleepControl>",sleepValue);

    }

    /**
     * Rewrites only Enable and the seven TimeBlock elements and leaves every other element as
     * received; SleepStatus is not written back. Returns an empty string if any of these JSON
     * values is missing. A null originXML makes the StringBuffer constructor throw
     * NullPointerException.
     */
    public String saveParam(){
        try {
            StringBuffer buff = new StringBuffer(originXML);

            // replaceValueForKey edits the buffer in place and returns it, so buff and boffer are
            // the same object and each call sees the edits made before it.
            StringBuffer boffer = replaceValueForKey(buff,"Enable",sleepInfo.getString("Enable"));

            boffer = replaceValueForKey(boffer,"TimeBlock_0",sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").getString("TimeBlock_0"));
            boffer = replaceValueForKey(boffer,"TimeBlock_1",sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").getString("TimeBlock_1"));
            boffer = replaceValueForKey(boffer,"TimeBlock_2",sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").getString("TimeBlock_2"));
            boffer = replaceValueForKey(boffer,"TimeBlock_3",sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").getString("TimeBlock_3"));
            boffer = replaceValueForKey(boffer,"TimeBlock_4",sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").getString("TimeBlock_4"));
            boffer = replaceValueForKey(boffer,"TimeBlock_5",sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").getString("TimeBlock_5"));
            boffer = replaceValueForKey(boffer,"TimeBlock_6",sleepInfo.getJSONObject("Schedule").getJSONObject("TimeBlockList").getString("TimeBlock_6"));

            return boffer.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Replaces the first <key>...</key> span, tags included, with <key>value</key>. The end tag
     * found is also the first one in the whole buffer. Tags with attributes or whitespace, such as
     * <Enable x="1">, are not matched.
     */
    private StringBuffer replaceValueForKey(StringBuffer orignBuff,String key,String value) throws JSONException {
        String beginKey = String.format(Locale.ENGLISH,"<%s>",key);
        String endKey = String.format(Locale.ENGLISH,"</%s>",key);

        int beginPos = orignBuff.indexOf(beginKey);
        // A missing element leaves the XML as it was instead of adding the element.
        if(beginPos<0)return orignBuff;
        int endPos = orignBuff.indexOf(endKey);
        return orignBuff.replace(beginPos,endPos+endKey.length(),beginKey+value+endKey);
    }

}
