/*
 * Collects shared keys and code values in nested static holder classes, each grouping one kind of
 * value: record kinds, server results, channels, screen layouts, device types and states, alarm
 * and push types, and share permissions. Most members are constants, but isDebug, isDialog4G and
 * the name, openid and access_token fields of Wechat and QQ are plain static fields that any code
 * in the process can change. Most codes are strings, so they must be compared with equals against
 * the group's own constant. The same text means different things in different groups: "1" is
 * ErpData.SUCCESS, a motion alarm type and the preview share permission.
 */
package com.velleno.vstream.global;

public class Constants {

    // 用于标识是否是调试模式下的应用包
    public static boolean isDebug = true;
    public static final String BADGE_COUNT = "badgeCount";
    public static final String PRIVACY_POLICY = "privacyPolicy";
    /**
     * Also not final: a starting value that code can overwrite.
     */
    public static boolean isDialog4G = true;
    public static final String USER_ID = "USER_ID";
    /**
     * DEVICE_ADD_TYPE and DEVICE_SHARE_TYPE are the strings "1" and "2", not the int values
     * LoginType uses for the same numbers.
     */
    public static final String DEVICE_ADD_TYPE = "1";
    public static final String DEVICE_SHARE_TYPE = "2";
    public static final String ISALARM = "isAlarm";
    public static final String ISLOCAL = "isLocal";

    /**
     * Each field name carries a color, but its value is the record kind string, e.g. MOTION_YELLOW
     * is "motion".
     */
    public static class RecordColor{
        public static final String MOTION_YELLOW = "motion";//移动
        public static final String TIME_BLUE = "normal";//普通
        public static final String ALARM_RED = "alarm";//告警
        public static final String HUMAN_PURPLE = "ai";//人型

    }
    /**
     * Success here is "1", while Wechat.SUCCESS and QQ.SUCCESS are "0", so a result must be
     * checked against its own group's constant. DATA_EXP equals the "-1" that PhoneFragment treats
     * as a failed request.
     */
    public static class ErpData{
        public static final String SUCCESS="1";
        public static final String FAILURE="0";
        public static final String SERVER_EXP="-2";//服务器异常
        public static final String DATA_EXP="-1";//后台数据异常
    }
    public static class LoginType{
        public static final int PHONE=1;
        public static final int EMAIL=2;
    }
    /**
     * RESULT_OK is the int 1, while OK, YES and NO are lowercase strings; they are not
     * interchangeable.
     */
    public static class Result{
        public static final int RESULT_OK=1;
        public static final String OK = "ok";
        public static final String YES = "yes";
        public static final String NO = "no";

    }
    /**
     * Zero-based: the n-th channel has value n minus 1, so FIRST is 0 and NINTH is 8.
     */
    public static class Channel{
        public static final int FIRST=0;
        public static final int SECOUND=1;
        public static final int THIRD=2;
        public static final int FOURTH=3;
        public static final int FRITH=4;
        public static final int SEXTH=5;
        public static final int SEVENTH=6;
        public static final int EIGHTH=7;
        public static final int NINTH=8;
    }
    /**
     * Values run 0 to 2 in the order declared, with ONLINE as 1.
     */
    public static class DeviceState{
        public static final int ONLINING=0;
        public static final int ONLINE=1;
        public static final int OFFLINE=2;
    }
    /**
     * Each value equals the number in its name; no unit is fixed here.
     */
    public static class TimeOut{
        public static final int ONE=1;
        public static final int THREE=3;
        public static final int FIVE=5;
        public static final int EIGHT=8;
        public static final int TEN=10;
        public static final int FIFTEEN=15;
        public static final int TWENTY=20;
        public static final int SIXTY=60;
    }
    public static class Statistics {
        public static final String STATUS_LOCAL_TIME = "statusLocalTime"; //进入应用的时间
        public static final String STATUS_NET_TIME = "statusNetTime";
    }
    /**
     * String codes "0" to "2", so they match only by equals on the text.
     */
    public static class DownloadState{
        public static final String STATUS_NO_DOWNLOAD="0";//可下载
        public static final String STATUS_DOWNLOADED="1";//已下载
        public static final String STATUS_DOWNLOADING="2";//下载中
    }
    public static class DeviceTime{
        public static final String TIME_ONE="1970-01-01";//默认时间
        public static final String TIME_TWO="2016-01-01";//修改后时间
    }
    /**
     * Each value is the number of panes: SINGE is 1, FOUR a 2 by 2 grid, NINE a 3 by 3 grid.
     */
    public static class ScreenType {
        public static final int SINGE=1; //单画面
        public static final int FOUR = 4; //四画面
        public static final int NINE = 9; //九画面
    }
    /**
     * Single-letter codes, each distinct; SINGLE_3D is "Q", not a form of SINGLE's "P".
     */
    public static class ChannelType{
        public static final String SINGLE="P";//单通道
        public static final String MORE="N";//多通道-摄像机
        public static final String SINGLE_3D="Q";//3D全景
        public static final String MORE_DVR="D";//多通道-录像机

    }
    /**
     * Codes run from "1" to "10" as strings, so "10" must be matched whole; a prefix check would
     * also match "1".
     */
    public static class AlarmType{
        public static final String MOTION_TYPE="1";//动检
        public static final String INFRARED_TYPE="2";//红外
        public static final String CRY_TYPE="3";//哭声
        public static final String ALARM_TYPE="4";//告警
        public static final String HUMAN_TYPE="5";//人体
        public static final String FACERECO_TYPE="6";//人脸识别
        public static final String BODYTEMPERATURE_TYPE="7";//体温
        public static final String UNKNOWN_PERSON_TYPE="8";//陌生人
        public static final String DOORBELL_TYPE="9";//门铃
        public static final String ONE_KEY_PRESS="10";//一键呼叫
    }
    /**
     * name, openid and access_token are mutable static strings shared by the whole process; only
     * SUCCESS is a constant.
     */
    public static class Wechat{
        public static String name="";
        public static String openid="";
        public static String access_token="";
        public static final String SUCCESS="0";
    }
    /**
     * Same mutable fields as Wechat, plus two int codes, QQ_LOGIN 1 and QQ_GET_USER_INFO 2.
     */
    public static class QQ{
        public static final String SUCCESS="0";
        public static String name="";
        public static String openid="";
        public static String access_token="";
        public static final int QQ_LOGIN=1;
        public static final int QQ_GET_USER_INFO=2;
    }
    public static class DevType {
        public static final String SZWAAA="SZWAAA";
        public static final String KYPTP="KYPTP";
        public static final String NGL="NGL";
        public static final String NGLAIP="NGLAIP";
        public static final String GLSP="GLSP";
        public static final String UVISAJ="UVISAJ";
        public static final String ZWYZ="ZWYZ";
    }

    /**
     * Each value equals its field name, so a type string can be compared directly with these
     * constants.
     */
    public static class DeviceType {
        public static final String IPC="IPC";//普通ipc
        public static final String F180="F180";//f180
        public static final String F360="F360";//360ipc
        public static final String F720="F720";//全景球机
        public static final String K100="K100";//K100云台
        public static final String Y100="Y100";//Y100云台
        public static final String DVR="DVR";//dvr
        public static final String NVR="NVR";//nvr
        public static final String HVR="HVR";//hvr
        public static final String IPD="IPD";//门铃
        public static final String PANEL="PANEL";//面板机

    }
    /**
     * Each value ends in an underscore.
     */
    public static class DeviceWifi{
        public static final String ZWAP_="ZWAP_";
        public static final String ECAP_="ECAP_";
        public static final String URM_="URM_";
    }

    /**
     * String codes "1" to "4", one for each of the four share permissions.
     */
    public static class DeviceShare {
        public static final String SHARE_AUTH_PREVIEW = "1"; //预览权限
        public static final String SHARE_AUTH_PLAYBACK = "2"; //回放权限
        public static final String SHARE_AUTH_ALARM = "3"; //告警权限
        public static final String SHARE_AUTH_TALK = "4"; //对讲权限
    }

    /**
     * FALSE and TURE are the ints 1 and 2, not booleans; LOAD is 0.
     */
    public static class DevicePwd {
        public static final int LOAD=0; // 请求中
        public static final int FALSE=1; // 错误
        public static final int TURE=2; // 正确
    }

    public static class Type {
        public static final String WIFIKIT="wifikit";
        public static final String CAYVIS="cayvis";
    }

    /**
     * The two doorbell sets share one pattern: called ends in 1, hangup in 2 and answered in 3,
     * with a leading 0 in the first set and 1 in the second. Hangup is declared after answered
     * even though its code is lower.
     */
    public static class PushType{

        // 门铃来电
        public static final String DOORBELL_CALLED = "01";
        //门铃接听
        public static final String DOORBELL_ANSWERED = "03";
        //门铃挂断 / 超时未接
        public static final String DOORBELL_HANGUP = "02";

        //门铃来电
        public static final String DOORBELL_CALLED2 = "11";
        //门铃接听
        public static final String DOORBELL_ANSWERED2 = "13";
        //门铃挂断 / 超时未接
        public static final String DOORBELL_HANGUP2 = "12";

        //人体探测
        public static final String IPC_DETECTION = "05";
        //检测到人型
        public static final String IPC_HUMAN = "06";
        //警戒线入侵
        public static final String IPC_MARGIN_ALARM = "04";
    }

}
