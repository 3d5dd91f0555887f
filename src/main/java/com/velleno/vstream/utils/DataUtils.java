package com.velleno.vstream.utils;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.welteren.core.utils.Toast;
import com.welteren.erp.operate.HttpOperate;
import com.velleno.vstream.R;
import com.velleno.vstream.global.Constants;

import org.json.JSONObject;

/**
 * Reads the reply of an ERP request as HttpOperate posts it (what = REQUEST_SUCCESS with the body
 * in obj, or NETWORK_FAILED). The server answers {"code":"0","data":...} on success and
 * {"code":"<n>","data":"<error code>"} otherwise.
 */
public class DataUtils {
	private static final String TAG = "DataUtils";

	/**
	 * Returns the reply's data: an object or array as JSON text, a string as it is (an error code
	 * such as "1".."7" when code is not "0"), or the code itself when there is no data.
	 * A failed request shows the server error toast and returns Constants.ErpData.DATA_EXP ("-1");
	 * a body that is not such a reply shows it too and returns Constants.ErpData.SERVER_EXP ("-2").
	 */
	public static String alert(Context context, Message msg) {
		if (msg == null || msg.what != HttpOperate.REQUEST_SUCCESS || msg.obj == null) {
			Toast.makeShort(context, R.string.server_data_exception);
			return Constants.ErpData.DATA_EXP;
		}
		try {
			JSONObject reply = new JSONObject(msg.obj.toString());
			if (!reply.has("code")) {
				throw new IllegalArgumentException("no code in reply");
			}
			String code = reply.optString("code");
			Object data = reply.opt("data");
			if (data == null || data == JSONObject.NULL) {
				return code;
			}
			if (!"0".equals(code)) {
				Log.w(TAG, "server code " + code + ", data " + data);
			}
			return data.toString();
		} catch (Exception e) {
			Log.e(TAG, "unreadable reply: " + msg.obj, e);
			Toast.makeShort(context, R.string.server_data_exception);
			return Constants.ErpData.SERVER_EXP;
		}
	}
}
