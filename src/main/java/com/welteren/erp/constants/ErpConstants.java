package com.welteren.erp.constants;

/**
 * ERP/cloud request settings. The WELTEREN_* values are filled at start from the manifest meta-data
 * (MyApplication, WelterenService); cookieString holds the session cookie after login.
 */
public class ErpConstants {
    public static final String REQUEST_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";
    public static final String REQUEST_USER_AGENT = "Mozilla/5.0 (Linux; Android) VStream";

    public static String cookieString = "";

    public static String WELTEREN_APPKEY = "";
    public static String WELTEREN_USERNAME = "";
    public static String WELTEREN_PASSWORD = "";
    public static String WELTEREN_MID = "";
    public static String WELTEREN_VERSION_NO = "";

    public static String DES_ENCRYPT_DECRYPT_KEY = "vstream1";

    public static String DOWNLOAD_VERSION_P6S = "http://erp.platform.example:8080/p6s/download/app.apk";
    public static String DOWNLOAD_VERSION_C365 = "http://erp.platform.example:8080/p6s/download/app2.apk";
    public static String DOWNLOAD_VERSION_ANSHICLOUD = "http://erp.platform.example:8080/p6s/download/app3.apk";
}
