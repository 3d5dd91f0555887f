/*
 * Holds public static, non-final string fields that other code reads by name and can reassign at
 * runtime.
 */
package com.welteren.cay.global;

public class ThridConstants {
    public static String QQ_APPID = "YOUR_QQ_APP_ID";
    public static String QQ_RANDOM = "10000";
    public static String WX_APPID = "YOUR_WX_APP_ID";
    public static String WX_APPSECRET = "YOUR_WX_APP_SECRET";
    public static String WX_RANDOM = "p6s_wx";
}
