/*
 * Robolectric tests that drive the main screen, the push intent service, the card screen, share
 * reporting, the login helper and the double-tap guard against the server inherited from AppTest.
 * Results are checked through Robolectric shadows, the "shared_file" preferences and the server's
 * recorded requests. The small helpers cover the steps the tests repeat: shared() opens the
 * preferences, fetch() reads a page body after asserting a 200, loadedUrl() finds an activity's
 * WebView, and deliver() pushes a payload through DemoIntentService. Before running the code under
 * test, the tests set static fields it reads, such as MyApplication.openId, MyApplication.WXapi,
 * ShareData.cardImg, MainActivity.cardPath and MyAnsyHttp.BASE_URL.
 */
package com.beltania.rednews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltania.rednews.application.MyApplication;
import com.beltania.rednews.util.Login;
import com.beltania.rednews.util.MyAnsyHttp;
import com.beltania.rednews.util.OneClickUtil;
import com.beltania.rednews.util.ShareData;
import com.beltania.youwen.R;
import com.igexin.sdk.GTIntentService;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Main screen, push, card, share report, login helper, tap guard. */
public class MainPushShareTest extends AppTest {

    /**
     * Opens the same private preference file that every saved-value assertion reads, such as
     * openid, deviceid, notifId and gt_update_url.
     */
    SharedPreferences shared() {
        return app().getSharedPreferences("shared_file", Context.MODE_PRIVATE);
    }

    /**
     * Fails the test unless the status is 200, then decodes the whole body as UTF-8. Callers use
     * it to prove that a URL the app loaded really serves the expected page.
     */
    static String fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Assumes the WebView is the first child of the content frame; the cast fails otherwise. The
     * shadow reports the last URL passed to loadUrl, not where the page later navigated.
     */
    String loadedUrl(Activity activity) {
        return shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void mainScreenShowsTheIndexOfTheLoggedUserOrThePushedUrl() throws Exception {
        // The openid is stored and checkIndexUrl runs before the activity is built, so the URL it
        // loads already carries the openid: BASE_URL plus app/index?openid=oMobile10000000000.
        shared().edit().putString("openid", "oMobile10000000000").commit();
        MyApplication.getSharedApplication().checkIndexUrl();
        String index = loadedUrl(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(MyAnsyHttp.BASE_URL + "app/index?openid=oMobile10000000000", index);
        // Fetching the page checks that the server resolves that openid to the mobile test user,
        // not only that the URL string matches.
        assertTrue(fetch(index).contains("手机测试用户"));

        // With messageType 1 and a url extra, the activity loads the pushed URL exactly as given,
        // with its source parameter untouched, instead of the index.
        Intent push = new Intent(app(), MainActivity.class).putExtra("messageType", "1")
                .putExtra("url", "https://yw.news.example/mission/article?id=5&source=x");
        assertEquals("https://yw.news.example/mission/article?id=5&source=x",
                loadedUrl(Robolectric.buildActivity(MainActivity.class, push).setup().get()));
    }

    /**
     * Builds the payload broadcast the GTIntentService expects: ACTION_PAYLOAD with appid, taskid
     * and messageid, and the payload as UTF-8 bytes. It then creates the service and runs one
     * startCommand; the assertions that follow each call read its effects straight away.
     */
    void deliver(String payload) {
        Intent intent = new Intent(app(), DemoIntentService.class).setAction(GTIntentService.ACTION_PAYLOAD)
                .putExtra("appid", "app").putExtra("taskid", "task1").putExtra("messageid", "msg1")
                .putExtra("payload", payload.getBytes(StandardCharsets.UTF_8));
        Robolectric.buildService(DemoIntentService.class, intent).create().startCommand(0, 1);
    }

    NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * %s fills can_move, which decides the ongoing flag. The relative data.url comes out as
     * BASE_URL plus the path, with &source=<openId> appended, as the first push test asserts.
     */
    static final String ARTICLE_PUSH = "{\"messageType\":\"1\",\"title\":\"新文章\",\"content\":\"快来读\","
            + "\"can_move\":%s,\"click_disappear\":true,\"data\":{\"url\":\"mission/article?id=5\"}}";

    @Test
    public void pushDeliversClientIdAndTurnsAnArticlePayloadIntoANotification() throws Exception {
        Robolectric.buildActivity(WelComeActivity.class, new Intent().putExtra("type", 0)).setup();
        Intent started;
        // The loop body is empty because the condition itself dequeues each started service and
        // stops at the DemoIntentService start that the welcome screen queued.
        while (!DemoIntentService.class.getName().equals((started = shadowOf(app()).getNextStartedService()).getComponent().getClassName())) {
        }
        // Running that intent hands over the clientid, which must end up both in
        // MyApplication.deviceId and in preferences under deviceid; the length check pins it at 32
        // characters.
        Robolectric.buildService(DemoIntentService.class, started).create().startCommand(0, 1);
        String cid = started.getStringExtra("clientid");
        assertEquals(32, cid.length());
        assertEquals(cid, MyApplication.deviceId);
        assertEquals(cid, shared().getString("deviceid", ""));

        // openId is set before delivery because it becomes the source parameter of the
        // notification's target URL.
        MyApplication.openId = "oMobile10000000000";
        deliver(String.format(ARTICLE_PUSH, "true"));
        // The first notification gets id 1. Because can_move is true, the ongoing bit is clear, so
        // the notification can be swiped away.
        Notification n = shadowOf(notifications()).getNotification(1);
        assertEquals("新文章", shadowOf(n).getContentTitle().toString());
        assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(MyAnsyHttp.BASE_URL + "mission/article?id=5&source=oMobile10000000000", open.getStringExtra("url"));
        // After one notification, both counters read 2, so each starts at 1 and advances after
        // use; the next notification posted in the same test gets id 2.
        assertEquals(2, shared().getInt("notifId", 0));
        assertEquals(2, shared().getInt("requestCode", 0));
    }

    @Test
    public void pushRulesForUpdatesMalformedPayloadsOngoingAndFeedback() throws Exception {
        // %d fills data.version. Version 11 produces no notification and saves no update URL,
        // while version 12 passes the app's version check and is stored.
        String update = "{\"messageType\":\"2\",\"new_messageType\":\"2\",\"title\":\"t\",\"content\":\"c\","
                + "\"can_move\":true,\"click_disappear\":true,\"update_title\":\"新版本\",\"update_content\":\"修复问题\","
                + "\"data\":{\"update_forceUpdate\":true,\"version\":%d,\"update_url\":\"http://yw.news.example/app.apk\"}}";
        deliver(String.format(update, 11));
        // A type 1 payload without content or data is dropped quietly: no notification, and the
        // service call does not fail.
        deliver("{\"messageType\":\"1\",\"title\":\"no content key\"}");
        assertEquals(0, shadowOf(notifications()).size());
        assertFalse(shared().contains("gt_update_url"));

        // An accepted update notification shows update_title instead of title, and saves
        // update_url, the version and the force flag in preferences.
        deliver(String.format(update, 12));
        assertEquals("新版本", shadowOf(shadowOf(notifications()).getNotification(1)).getContentTitle().toString());
        assertEquals("http://yw.news.example/app.apk", shared().getString("gt_update_url", ""));
        assertEquals(12, shared().getInt("gt_message_version", 0));
        assertTrue(shared().getBoolean("gt_force_update", false));

        // The logs are cleared so feedbackLogged can only see the feedback call made for this
        // delivery.
        ShadowLog.clear();
        deliver(String.format(ARTICLE_PUSH, "false"));
        // With can_move false and click_disappear true, the flags are exactly ongoing plus
        // auto-cancel.
        assertEquals(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL,
                shadowOf(notifications()).getNotification(2).flags);
        assertTrue(feedbackLogged());

        // With notifications disabled, notification 3 is still posted, but the sendFeedbackMessage
        // success line is absent, so feedback depends on notifications being enabled.
        shadowOf(notifications()).setNotificationsEnabled(false);
        ShadowLog.clear();
        deliver(String.format(ARTICLE_PUSH, "true"));
        assertNotNull(shadowOf(notifications()).getNotification(3));
        assertFalse(feedbackLogged());

        // Only the type field changes, so the missing content intent on notification 4 is due to
        // messageType 3 alone.
        deliver(String.format(ARTICLE_PUSH, "true").replace("\"messageType\":\"1\"", "\"messageType\":\"3\""));
        assertNull(shadowOf(notifications()).getNotification(4).contentIntent); // shown, opening nothing
    }

    /**
     * Matches the exact success line under the GTIntentService tag. Callers clear ShadowLog first,
     * so an earlier delivery cannot satisfy it.
     */
    static boolean feedbackLogged() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GTIntentService")) {
            if (item.msg.equals("call sendFeedbackMessage = success")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void cardIsShownSavedSentWithA120PxThumbnailAndSharedToTheTimeline() throws Exception {
        // The bitmap must be in ShareData.cardImg before the activity starts. assertSame checks
        // that the screen shows that very object.
        ShareData.cardImg = Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888);
        MyCardActivity card = Robolectric.buildActivity(MyCardActivity.class).setup().get();
        ImageView iv = card.findViewById(R.id.mycard_imageview);
        assertSame(ShareData.cardImg, ((BitmapDrawable) iv.getDrawable()).getBitmap());
        for (int id : new int[]{R.id.mycard_btnSave, R.id.mycard_btnSend, R.id.mycard_btnTimeline}) {
            View button = card.findViewById(id); // each shows its word on screen
            // Each button's label is the second child of its parent, and its text must equal the
            // button's content description.
            TextView word = (TextView) ((ViewGroup) button.getParent()).getChildAt(1);
            assertEquals(button.getContentDescription(), word.getText().toString());
            assertTrue(word.isShown());
        }

        card.findViewById(R.id.mycard_btnSave).performClick();
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "youwen");
        // Saving must write exactly one image into Pictures/youwen on external storage.
        assertEquals(1, album.listFiles().length);

        List<Object> sent = new ArrayList<>();
        IWXAPI real = MyApplication.WXapi;
        // The proxy catches sendReq calls instead of sending them to WeChat. The real instance is
        // restored in finally even if the click throws.
        MyApplication.WXapi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> method.getName().equals("sendReq") && sent.add(args[0]));
        try {
            card.findViewById(R.id.mycard_btnSend).performClick();
        } finally {
            MyApplication.WXapi = real;
        }
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        // The thumbnail keeps the card's 2:3 ratio: 600x900 scaled by 120/600 gives 120x180.
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        assertEquals(120, thumb.getWidth());
        assertEquals(180, thumb.getHeight());

        // Robolectric gives each test its own external storage; cardPath was fixed by an earlier one.
        MainActivity.cardPath = Environment.getExternalStorageDirectory().getPath() + "/youwen";
        new File(MainActivity.cardPath).mkdirs();
        try (FileOutputStream out = new FileOutputStream(MainActivity.cardPath + "/card.jpg")) {
            ShareData.cardImg.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        card.findViewById(R.id.mycard_btnTimeline).performClick();
        Intent share = shadowOf(card).getNextStartedActivity();
        // Timeline sharing starts WeChat's ShareToTimeLineUI directly, with the image in an
        // EXTRA_STREAM list.
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", share.getComponent().getClassName());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.beltania.youwen.fileprovider/youwen/card.jpg", uris.get(0).toString());

        card.findViewById(R.id.mycard_navbtn_back).performClick();
        assertTrue(card.isFinishing());
    }

    @Test
    public void shareReportRecordsTheReplyAndTheServerCountsEachChannel() throws Exception {
        // shareReport reads these static inputs. Channel 1 is reported as timeline and channel 0
        // as friends, as the record text and the server counts below show.
        MyApplication.openId = "oMobile10000000000";
        ShareData.articleID = "1581521413783_29";
        ShareData.shareChannel = 1;
        ShareData.shareReport(app(), "1", "标题");
        File record = new File(app().getFilesDir(), "youwen/record.txt");
        // The report is asynchronous, so the test polls until the record file holds the onSuccess
        // entry. The record keeps the article id, the type, the channel name and the raw server
        // reply.
        waitFor(() -> record.exists() && new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8).contains("onSuccess"));
        String text = new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("文章Id:1581521413783_29,type:1,cannel:timeline"));
        assertTrue(text.contains("\"status\":0"));
        assertEquals(1, server.shareCount("1581521413783_29", "timeline"));

        ShareData.shareChannel = 0;
        // The two-argument overload reports without a title; the friends count on the server
        // confirms channel 0.
        ShareData.shareReport(app(), "2");
        waitFor(() -> server.shareCount("1581521413783_29", "friends") == 1);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // getMainList prints its result to System.out. Stdout is redirected into a UTF-8 buffer
        // until the list: line appears, and restored in finally.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            ShareData.getMainList(app(), 1, 2);
            waitFor(() -> printed.toString("UTF-8").contains("list:"));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString("UTF-8").contains("\"status\":0"));
        assertTrue(printed.toString("UTF-8").contains("1581521413783_9"));
    }

    /**
     * Counts each success and failure callback, so the test can wait for an exact total after
     * every step.
     */
    static class Listener implements Login.LoginCallBackInterface {
        int ok, fail;

        public void onLoginOk() {
            ok++;
        }

        public void onLoginFail() {
            fail++;
        }
    }

    @Test
    public void loginHelperLogsInByMobileAndByWeChatCodeAndReportsFailures() throws Exception {
        Activity caller = Robolectric.buildActivity(TestActivity.class).setup().get();
        Listener listener = new Listener();
        Login login = new Login(caller, null);
        // The listener is set before any login call, so every outcome below is counted.
        login.SetLoginListener(listener);

        login.appMobileLogin("10000000000", "PASSWORD_PLACEHOLDER");
        waitFor(() -> listener.ok == 1);
        // By the time onLoginOk fires, the mobile login has already stored openid and nickname.
        assertEquals("oMobile10000000000", shared().getString("openid", ""));
        assertEquals("手机测试用户", shared().getString("nickname", ""));

        // The WeChat code path must make exactly one more appLogin request after exchanging the
        // code, and store the same openid under both openid and real_openid.
        int appLogins = server.requests("mission/appLogin").size();
        login.getResult("wxcode_demo");
        waitFor(() -> listener.ok == 2);
        assertEquals("oWxDemo0001", shared().getString("openid", ""));
        assertEquals("oWxDemo0001", shared().getString("real_openid", ""));
        assertEquals(appLogins + 1, server.requests("mission/appLogin").size());
        File record = new File(app().getFilesDir(), "youwen/login_info.txt"); // private to the app
        waitFor(() -> record.exists() && new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8)
                .contains("access_token"));

        login.getResult("wxcode_spent"); // WeChat answers an errcode, no token
        waitFor(() -> listener.fail == 1);
        // Clearing the preferences first lets the final check prove that refused logins write no
        // openid.
        shared().edit().clear().commit();
        server.setSetting("maintenance", "1"); // the server refuses both logins
        try {
            login.appMobileLogin("10000000000", "PASSWORD_PLACEHOLDER");
            waitFor(() -> listener.fail == 2);
            login.getResult("wxcode_demo");
            waitFor(() -> listener.fail == 3);
        } finally {
            server.setSetting("maintenance", "0");
        }
        // Both refused logins ended in onLoginFail and left ok at 2.
        assertFalse(shared().contains("openid"));
        assertEquals(2, listener.ok);

        login.sendAuth();
        // With no WeChat app available, sendAuth shows this toast instead of starting
        // authorization.
        assertEquals("请先安装微信!", ShadowToast.getTextOfLatestToast());

        MyAnsyHttp.BASE_URL = "https://unreachable.example/";
        // With an unreachable base URL, the mobile login fails at the network step, which makes
        // the fourth failure.
        login.appMobileLogin("10000000000", "PASSWORD_PLACEHOLDER");
        waitFor(() -> listener.fail == 4);
        login.getResult("wxcode_demo"); // WeChat answers, the app login does not
        waitFor(() -> listener.fail == 5);
    }

    @Test
    public void oneClickGuardLetsTheFirstTapThroughAndStopsASecondWithinASecond() {
        // The first call returns false and lets the tap through; a second call right after returns
        // true, marking it as within the guard's interval.
        assertFalse(OneClickUtil.check());
        assertTrue(OneClickUtil.check());
    }
}
