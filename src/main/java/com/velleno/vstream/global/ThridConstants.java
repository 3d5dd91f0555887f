package com.velleno.vstream.global;

/**
 * These fields are public static and not final, so any code can reassign them at runtime.
 */
public class ThridConstants {
    /**
     * 微信 Appid
     */
    public static String WX_APPID = "YOUR_WX_APPID";
    /**
     * 微信 App Secret
     */
    public static String WX_APPSECRET = "YOUR_WX_APPSECRET";
    /**
     * 微信标识码
     */
    public static String WX_RANDOM = "p6s_wx";

    /**
     * QQ Appid
     */
    public static String QQ_APPID = "YOUR_QQ_APPID";
    /**
     * QQ标识码
     */
    public static String QQ_RANDOM = "10000";

}
