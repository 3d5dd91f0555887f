package com.welteren.erp.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velleno.stub.server.StubServer;
import com.velleno.vstream.AppTestRunner;
import com.welteren.erp.constants.ErpConstants;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class HttpOperateTest {

    @Before
    public void startServer() throws Exception {
        StubServer.start();
        StubServer.reset();
        ErpConstants.cookieString = "";
    }

    @Test
    public void loginGetsASessionOnlyWithTheRightPassword() {
        String login = "https://cloud.vendor.example/tool/index.php";
        HttpOperate.requestPost(login, "{\"httpd_username\":\"" + StubServer.MAIL + "\",\"httpd_password\":\"wrong\"}");
        assertEquals("", ErpConstants.cookieString);
        // without a session the private list is refused
        assertEquals("-1", HttpOperate.requestPost("https://api.service.example/tool/webapi/private/index.php/mycamlist/", null));

        HttpOperate.requestPost(login, "{\"httpd_username\":\"" + StubServer.MAIL + "\",\"httpd_password\":\"" + StubServer.PASSWORD + "\"}");
        assertTrue(ErpConstants.cookieString.startsWith("SID="));
        String list = HttpOperate.requestPost("https://api.service.example/tool/webapi/private/index.php/mycamlist/", null);
        assertTrue(list, list.contains(StubServer.SIM_DID));
    }

    @Test
    public void erpAnswersThroughTheHandler() throws Exception {
        List<Message> replies = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(Message.obtain(msg));
            }
        };
        HttpOperate.request(handler, "http://erp.platform.example:8080/p6s/api/mgr/enterprise/version/" + StubServer.APP_KEY, HttpOperate.METHOD_GET, "{}");
        for (int i = 0; i < 100 && replies.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(HttpOperate.REQUEST_SUCCESS, replies.get(0).what);
        assertEquals("2.0.8", new JSONObject((String) replies.get(0).obj).getJSONObject("data").getString("appversion"));
    }
}
