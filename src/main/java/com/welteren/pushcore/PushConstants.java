/*
 * Shared preference keys and result codes: PushManager stores and reports the push token under
 * TOKEN_SAVE_NAME and sends INIT_SUCCESS or INIT_FAIL as Message.what; the other codes lie between
 * 1001 and 1009.
 */
package com.welteren.pushcore;

public class PushConstants {

    public static final String SUB_LIST = "sub_list";
    public static final String TOKEN_SAVE_NAME = "sub_token";
    public static final String WIPN_CHK_ERROR_INFO = "chk_error";

    public static final int SUB_ERROR = 1001;
    public static final int SUB_SUCCESS = 1002;
    public static final int INIT_SUCCESS = 1003;
    public static final int INIT_FAIL = 1004;
    public static final int CHK_SUCCESS = 1005;
    public static final int CHK_TOKEN_DISABLE = 1006;
    public static final int CHK_NO_SUBER = 1007;
    public static final int CHK_ERROR = 1008;
    public static final int CHK_TOKEN_INVALID = 1009;

}
