/*
 * Robolectric tests that drive the rows of the My tab in MainActivity and check the screens those
 * rows start. Before each test, Jobs.reset and Jobs.login run, then MainActivity is built and the
 * My tab is tapped. A test taps a row, builds the started screen from the Intent the row produced,
 * and checks what that screen shows, what it saved to preferences or the DB, or which Intent it
 * fired. For pages and downloads reached this way, fetch also requests the URL over HTTP to
 * confirm its status and content type.
 */
package com.velleno.vstream.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.velleno.stub.server.StubServer;
import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.Jobs;

import static com.velleno.vstream.Jobs.tap;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.APPUpgradeActivity;
import com.velleno.vstream.activity.AboutUsActivity;
import com.velleno.vstream.activity.DemoCenterActivity;
import com.velleno.vstream.activity.LiveViewActivity;
import com.velleno.vstream.activity.MainActivity;
import com.velleno.vstream.activity.MessageActivity;
import com.velleno.vstream.activity.SetActivity;
import com.velleno.vstream.activity.WebVideoActivity;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.PushVO;
import com.welteren.erp.constants.ErpConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** The rows of the My tab (MyFragment inside MainActivity) and the screens they open. */
@RunWith(AppTestRunner.class)
public class MyTabJobsTest {

    /**
     * Built fresh in setUp for each test. Every test taps rows on it and reads the Intents it
     * started.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Reset and login run before the activity is built, so MainActivity starts in the state
        // they leave.
        Jobs.reset();
        Jobs.login();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives startup work time to run before the tab is tapped, so the My tab's rows exist when
        // tests look them up.
        Jobs.idle(500);
        tap(main.findViewById(R.id.ll_tab_my));
    }

    /** Taps a My-tab row and opens the screen it starts with the Intent it built. */
    private <T extends Activity> T openRow(int rowId, Class<T> screen) {
        // The tap only records a start request. Jobs.open then builds the target screen from that
        // request, so the screen receives the extras the row put in its Intent.
        tap(main.findViewById(rowId));
        return Jobs.open(main, screen);
    }

    /** Status and content type of what a browser or WebView gets for the URL. */
    private static String fetch(String url) throws IOException {
        // getResponseCode sends the request, and the content type comes from the response header,
        // giving for example "200 text/html; charset=utf-8". The finally block disconnects even
        // when reading the response throws.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            return c.getResponseCode() + " " + c.getContentType();
        } finally {
            c.disconnect();
        }
    }

    @Test
    public void alarmSwitchIsSavedInPrefs() {
        // The switch starts selected. Since "isAlarm" is read with a default of true, reading
        // false afterwards proves the tap wrote the key, not just that the key was missing.
        SetActivity set = openRow(R.id.ll_set, SetActivity.class);
        View alarm = set.findViewById(R.id.iv_alarm_set);
        assertTrue(alarm.isSelected());
        tap(alarm);
        assertFalse(alarm.isSelected());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(set).getBoolean("isAlarm", true));
        assertEquals(set.getString(R.string.off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newerServerVersionOpensTheDownload() throws Exception {
        // The stub reports a version newer than the app's own. The upgrade screen should show it,
        // and the button should lead through a confirmation dialog to an ACTION_VIEW of the
        // download address.
        StubServer.setAppVersion("V2.1.0");
        APPUpgradeActivity up = openRow(R.id.ll_app_upgrade, APPUpgradeActivity.class);
        assertEquals("V2.1.0", ((TextView) up.findViewById(R.id.tv_latest_version)).getText().toString());
        tap(up.findViewById(R.id.btn_upgrade));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        tap(dialog.findViewById(R.id.btn_ok));
        Intent view = shadowOf(up).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(ErpConstants.DOWNLOAD_VERSION_P6S, view.getDataString());
        // The download address must answer with the package-archive content type, not just any
        // successful response.
        assertEquals("200 application/vnd.android.package-archive", fetch(view.getDataString()));
    }

    @Test
    public void sameVersionIsTheLatest() {
        // With the stub's version left as reset set it, the screen titles itself as latest. The
        // upgrade button then only toasts that title and starts no activity.
        APPUpgradeActivity up = openRow(R.id.ll_app_upgrade, APPUpgradeActivity.class);
        String latest = up.getString(R.string.current_latest_version);
        assertEquals(latest, ((TextView) up.findViewById(R.id.tv_latest_title)).getText().toString());
        tap(up.findViewById(R.id.btn_upgrade));
        assertEquals(latest, ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(up).getNextStartedActivity());
        StubServer.setAppVersion("1.10.0"); // older, though its middle part is the larger number
        // A second APPUpgradeActivity is built here, so it reads the version just changed on the
        // stub.
        assertEquals(latest, Jobs.text(openRow(R.id.ll_app_upgrade, APPUpgradeActivity.class), R.id.tv_latest_title));
    }

    @Test
    public void versionPrivacyTermsAndHelpMail() throws Exception {
        tap(main.findViewById(R.id.ll_version_info));
        AlertDialog version = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The version row opens a dialog whose content is the app's version string, and its OK
        // button dismisses it.
        assertEquals("V2.0.8.250228", ((TextView) version.findViewById(R.id.tv_content)).getText().toString());
        tap(version.findViewById(R.id.btn_ok));
        assertFalse(version.isShowing());

        // The privacy and terms rows both open AboutUsActivity. Which page loads depends only on
        // each row's Intent, so the test checks the WebView's last loaded URL for each.
        AboutUsActivity privacy = openRow(R.id.ll_privacy, AboutUsActivity.class);
        String page = shadowOf((WebView) privacy.findViewById(R.id.wv_content)).getLastLoadedUrl();
        assertEquals("https://www.company-a.example/en-us/Cookies-and-Privacy-policy", page);
        assertEquals("200 text/html; charset=utf-8", fetch(page));
        AboutUsActivity terms = openRow(R.id.ll_user_agreement, AboutUsActivity.class);
        page = shadowOf((WebView) terms.findViewById(R.id.wv_content)).getLastLoadedUrl();
        assertEquals("https://www.cloud.company-a.example/tool/disclaimer/CompanyCloud_TermsOfUse_EN.html", page);
        assertEquals("200 text/html; charset=utf-8", fetch(page));
        assertEquals(main.getString(R.string.register_term_of_use),
                ((TextView) terms.findViewById(R.id.tv_page_title)).getText().toString());

        // The help row wraps an ACTION_SEND in a chooser. The mail Intent is read from
        // EXTRA_INTENT, and its first EXTRA_EMAIL address and its subject are checked.
        tap(main.findViewById(R.id.ll_help));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("cloud@company-a.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Android V-Stream", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void demoCameraOpensInLiveView() throws Exception {
        tap(main.findViewById(R.id.ll_demo_center));
        // The demo center is started for a result, so its Intent comes from
        // getNextStartedActivityForResult, not getNextStartedActivity.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        DemoCenterActivity demo = Robolectric.buildActivity(DemoCenterActivity.class, intent).setup().get();
        Jobs.idle(1500);
        ListView list = demo.findViewById(R.id.lv_device_info);
        assertEquals(2, list.getAdapter().getCount());
        // populateItems lays out the list's children, so that getChildAt below returns bound rows
        // instead of null.
        shadowOf(list).populateItems();
        // the second demo camera is online too
        assertEquals(demo.getString(R.string.device) + demo.getString(R.string.online),
                Jobs.text(list.getChildAt(1), R.id.tv_offline_text));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.iv_offline_img).getVisibility());
        // Tapping the first row's name starts LiveViewActivity with the stub's demo DID and
        // password as extras.
        tap(list.getChildAt(0).findViewById(R.id.tv_device_name));
        Intent live = shadowOf(demo).getNextStartedActivity();
        assertEquals(LiveViewActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(StubServer.SIM_DID, live.getStringExtra("DID"));
        assertEquals("admin123", live.getStringExtra("password"));
        // the viewer shows the demo camera as its one tile and its frames arrive
        LiveViewActivity view = Robolectric.buildActivity(LiveViewActivity.class, live).setup().get();
        // The test polls until a frame has filled m_lastYuv[0] and the stream map holds the key
        // DID + "_0" for channel 0. Only then is that stream's status read.
        assertTrue(Jobs.until(() -> view.m_lastYuv[0] != null && view.openStreamMap.containsKey(StubServer.SIM_DID + "_0")));
        assertTrue(view.openStreamMap.get(StubServer.SIM_DID + "_0").getStatus());
    }

    @Test
    public void pushMessageRowLiveAndPlaybackSayOffline() {
        // A stored push gives the message list its row 0. The list reads this record from the DB,
        // not from the server.
        DBManager.addPush(main, new PushVO("1", StubServer.SIM_DID, "0", "Gate", "2024-05-01 10:00:00", "m1", "1"));
        MessageActivity screen = openRow(R.id.ll_push_message, MessageActivity.class);
        ListView lv = screen.findViewById(R.id.lv_push_message);
        for (int choice : new int[] {R.id.tv_preview, R.id.tv_download}) { // live, playback: no one camera to open
            // Each pass binds row 0 again and taps its live icon, which opens a choice dialog.
            // Both the preview choice and the download choice end in the device-offline toast.
            tap(lv.getAdapter().getView(0, null, lv).findViewById(R.id.iv_live));
            Jobs.tapDialog(choice);
            assertEquals(screen.getString(R.string.device_offline), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void mallRowShowsItsPage() throws Exception {
        // The mall row opens WebVideoActivity. Its loaded URL, its page title and the HTTP answer
        // for that URL are checked.
        WebVideoActivity web = openRow(R.id.ll_dd_mall, WebVideoActivity.class);
        String page = shadowOf((WebView) web.findViewById(R.id.video_webview)).getLastLoadedUrl();
        assertEquals("http://www.company-c.example/wap/", page);
        assertEquals("200 text/html; charset=utf-8", fetch(page));
        assertEquals(main.getString(R.string.dd_mall), ((TextView) web.findViewById(R.id.tv_page_title)).getText().toString());
    }
}
