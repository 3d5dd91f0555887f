/*
 * Tests DataUtils.alert, which turns a reply Message from the HTTP layer into a string. A success
 * reply with JSON yields its "data" as JSON text or as a plain string, or the "code" when there is
 * no data, and shows no toast. A network failure yields "-1". A body that is not JSON, or has no
 * "code", yields "-2". Each failure shows the server_data_exception toast once.
 */
package com.velleno.vstream.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.os.Message;

import com.velleno.vstream.R;
import com.welteren.erp.operate.HttpOperate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.velleno.vstream.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class DataUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * what carries the HTTP layer's result code and obj the response body, which alert reads.
     */
    private static Message reply(int what, Object body) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = body;
        return msg;
    }

    @Test
    public void replyGivesItsDataWhateverTheCode() throws Exception {
        String version = DataUtils.alert(context, reply(HttpOperate.REQUEST_SUCCESS,
                "{\"code\":\"0\",\"data\":{\"appversion\":\"V2.1.0\",\"appcontent\":\"\"}}"));
        // Object data comes back as JSON text, so it is parsed again to check a field.
        assertEquals("V2.1.0", new JSONObject(version).getString("appversion"));

        String demos = DataUtils.alert(context, reply(HttpOperate.REQUEST_SUCCESS,
                "{\"code\":\"0\",\"data\":[{\"did\":\"A\"},{\"did\":\"B\"}]}"));
        // Array data keeps its order: index 1 is the second device.
        assertEquals("B", new JSONArray(demos).getJSONObject(1).getString("did"));

        // Error codes and plain success flags come back as the data string.
        assertEquals("2", DataUtils.alert(context, reply(HttpOperate.REQUEST_SUCCESS, "{\"code\":\"1\",\"data\":\"2\"}")));
        assertEquals("1", DataUtils.alert(context, reply(HttpOperate.REQUEST_SUCCESS, "{\"code\":\"0\",\"data\":\"1\"}")));
        // Numeric data comes back as its string form.
        assertEquals("7", DataUtils.alert(context, reply(HttpOperate.REQUEST_SUCCESS, "{\"code\":\"1\",\"data\":7}")));
        // Without data the code itself is the answer.
        assertEquals("3", DataUtils.alert(context, reply(HttpOperate.REQUEST_SUCCESS, "{\"code\":\"3\"}")));
        // None of the success replies above may show a toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void failuresToastTheServerErrorAndGiveFailureMarkers() {
        String serverError = context.getString(R.string.server_data_exception);

        // A failed request has no body; the marker is "-1".
        assertEquals("-1", DataUtils.alert(context, reply(HttpOperate.NETWORK_FAILED, null)));
        assertEquals(serverError, ShadowToast.getTextOfLatestToast());
        // One toast per failure: the count checks that none is shown twice.
        assertEquals(1, ShadowToast.shownToastCount());

        // A body that is not JSON at all gives "-2".
        assertEquals("-2", DataUtils.alert(context, reply(HttpOperate.REQUEST_SUCCESS, "<html>busy</html>")));
        // Valid JSON without a "code" field gets the same "-2" marker as an unparsable body.
        assertEquals("-2", DataUtils.alert(context, reply(HttpOperate.REQUEST_SUCCESS, "{\"exit_code\":\"0\"}")));
        // Three failures in this test, three toasts.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(serverError, ShadowToast.getTextOfLatestToast());
    }
}
