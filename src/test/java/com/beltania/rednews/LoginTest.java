/*
 * Robolectric tests of start-up and login against the local test server from AppTest. They cover
 * the splash's server check and mode choice, its test-server panel, the welcome screen's invite
 * and flipper handling, WeChat login through WXEntryActivity, and the mobile login reached by
 * tapping. Each test drives the activities directly, waits on the main looper for started intents,
 * toasts or dialogs, then checks the requests the server recorded and what was written to the
 * shared_file preferences.
 */
package com.beltania.rednews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import com.beltania.rednews.application.MyApplication;
import com.beltania.rednews.ke.HomeActivity;
import com.beltania.rednews.ke.MyAnsyHttps;
import com.beltania.rednews.util.MyAnsyHttp;
import com.beltania.youwen.R;
import com.beltania.youwen.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, test-server panel, welcome, WeChat login, mobile login. */
public class LoginTest extends AppTest {

    @Before
    public void resetLogin() {
        // progressDialog is static, so it is cleared before each test to stop one test's dialog
        // from passing another test's checks.
        WelComeActivity.progressDialog = null;
        grantStorage();
    }

    @After
    public void resetServer() {
        // Tests change aos_mod_switch and maintenance; putting back "1" and "0" after each test
        // leaves the next one in WeChat mode with a server that accepts requests.
        server.setSetting("aos_mod_switch", "1");
        server.setSetting("maintenance", "0");
    }

    // ------------------------------------------------------------------ helpers

    static Intent nextStarted(Activity a) throws Exception {
        Intent[] next = new Intent[1];
        // Polls until the activity has started something, then returns that intent; the one-slot
        // array lets the lambda keep the value it found.
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    static void assertStarted(Intent i, Class<?> c) {
        assertEquals(c.getName(), i.getComponent().getClassName());
    }

    /** The splash after its own start (server check, config, WelComeActivity), so the panel's run follows it. */
    SplashActivity startedSplash() throws Exception {
        SplashActivity s = splash();
        assertStarted(nextStarted(s), WelComeActivity.class);
        return s;
    }

    SplashActivity splash() {
        // The package's launcher intent makes the splash start as it does from the home screen.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    ActivityController<WelComeActivity> welcome(int type) {
        // setup runs create, start, post-create, resume and visible, so the welcome screen's
        // start-up work is done when this returns; type selects its mode.
        return Robolectric.buildActivity(WelComeActivity.class, new Intent().putExtra(WelComeActivity.TYPE, type)).setup();
    }

    SharedPreferences shared() {
        // Same preferences file the app writes, so tests can seed or check openid and the other
        // keys.
        return app().getSharedPreferences("shared_file", Context.MODE_PRIVATE);
    }

    void clip(String text) {
        ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", text));
    }

    Map<String, String> last(String path) {
        // Takes the most recent request recorded for the path; with none recorded, get(-1) throws.
        java.util.List<Map<String, String>> r = server.requests(path);
        return r.get(r.size() - 1);
    }

    void tap(WelComeActivity w, int times) {
        for (int i = 0; i < times; i++) {
            // Each click on welcome_mob_login counts as one tap; the tests below show that fifteen
            // taps start the mobile login.
            w.findViewById(R.id.welcome_mob_login).performClick();
        }
    }

    // ------------------------------------------------------------------ 1. start

    @Test
    public void splashChecksServerAndOpensWelcomeInWeChatMode() throws Exception {
        // Counting first, rather than expecting exactly one, keeps the check right when earlier
        // tests already called config.
        int before = server.requests("app/config/get").size();
        Intent next = nextStarted(splash());
        assertStarted(next, WelComeActivity.class);
        assertEquals(1, next.getIntExtra("type", -1));
        assertEquals(before + 1, server.requests("app/config/get").size());
    }

    @Test
    public void splashNewsModeOpensHomeAndRefusedConfigToasts() throws Exception {
        // With aos_mod_switch at "0" the splash passes type 0, the news base URL keeps its
        // default, and the welcome screen in that mode goes straight to HomeActivity.
        server.setSetting("aos_mod_switch", "0");
        Intent next = nextStarted(splash());
        assertStarted(next, WelComeActivity.class);
        assertEquals(0, next.getIntExtra("type", -1));
        assertEquals("http://kb.news.example/kuaibao/", MyAnsyHttps.BASE_URL);
        assertStarted(shadowOf(Robolectric.buildActivity(WelComeActivity.class, next).setup().get())
                .getNextStartedActivity(), HomeActivity.class);

        // A refused config keeps the splash in place: the toast is the only result and no activity
        // is started.
        server.setSetting("maintenance", "1");
        SplashActivity s = splash();
        waitFor(() -> "系统维护中".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(s).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ 2. test-server panel

    @Test
    public void testServerPanelSavesAddressClearsLoginAndUsesIt() throws Exception {
        // startedSplash lets the splash finish its own start-up first, so the config request
        // counted below comes only from the panel.
        SplashActivity s = startedSplash();
        // A saved openid is seeded here to show that switching servers logs the user out.
        shared().edit().putString("openid", "oOld").commit();
        int before = server.requests("app/config/get").size();
        s.tv_test_update.performClick();
        s.et_ip.setText("127.0.0.1");
        s.et_port.setText("80");
        s.alertDialog.findViewById(R.id.tv_dialog_positive).performClick();
        Intent next = nextStarted(s);
        assertStarted(next, WelComeActivity.class);
        assertEquals("http://127.0.0.1:80/", MyAnsyHttp.BASE_URL);
        assertEquals(before + 1, server.requests("app/config/get").size());
        // The address goes to a separate "test" preferences file, so it is still there after
        // openid is removed from shared_file.
        SharedPreferences test = app().getSharedPreferences("test", Context.MODE_PRIVATE);
        assertEquals("127.0.0.1", test.getString("local_ip", ""));
        assertEquals("80", test.getString("local_port", ""));
        assertFalse(shared().contains("openid"));
    }

    @Test
    public void testServerPanelRefusesMissingAddress() throws Exception {
        SplashActivity s = startedSplash();
        s.tv_test_update.performClick();
        // The empty ip is checked before the port, so the first refusal names the ip; once only
        // the ip is filled in, the port refusal follows.
        s.alertDialog.findViewById(R.id.tv_dialog_positive).performClick();
        waitFor(() -> "ip不能为空".equals(ShadowToast.getTextOfLatestToast()));
        s.et_ip.setText("127.0.0.1");
        s.alertDialog.findViewById(R.id.tv_dialog_positive).performClick();
        waitFor(() -> "端口不能为空".equals(ShadowToast.getTextOfLatestToast()));
        // bt_test_local needs a saved address and none exists yet, so it refuses and BASE_URL
        // keeps the default.
        s.bt_test_local.performClick();
        waitFor(() -> "请先设置本地的Ip和端口号".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(MyAnsyHttp.BASE_DOMAN_HTTPS, MyAnsyHttp.BASE_URL);

        // a saved address where no server answers: the failed config request is told
        app().getSharedPreferences("test", Context.MODE_PRIVATE).edit()
                .putString("local_ip", "127.0.0.1").putString("local_port", "1").commit();
        // This toast comes from the config request's failure path, and the splash still starts
        // nothing.
        s.bt_test_local.performClick();
        waitFor(() -> "网络异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(s).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ 3. welcome

    @Test
    public void welcomeTakesInviteIdAndFlingsTheFlipper() {
        // With no source saved yet, the clipboard text becomes MyApplication.inviteId.
        clip("TG_123");
        WelComeActivity w = welcome(1).get();
        assertEquals("TG_123", MyApplication.inviteId);
        ViewFlipper flipper = w.findViewById(R.id.welcome_flipper);
        assertEquals(3, flipper.getChildCount());
        int shown = flipper.getDisplayedChild();
        // A leftward drag from x 400 to 100 at the same height moves the flipper on by one,
        // wrapping from the last of three back to the first.
        w.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 300, 0));
        w.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 250, 300, 0));
        w.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 300, 0));
        assertEquals((shown + 1) % 3, flipper.getDisplayedChild());
    }

    @Test
    public void welcomeIgnoresInviteOnceSourcedAndClearsStaleLogin() {
        long now = System.currentTimeMillis() / 1000;
        clip("TG_123");
        // A saved source blocks the clipboard invite, and a login 60 seconds old still counts as
        // fresh, so the welcome screen forwards to MainActivity.
        shared().edit().putString("source", "TG_old").putString("openid", "oWxDemo0001")
                .putLong("login_time", now - 60).commit();
        WelComeActivity fresh = welcome(1).get();
        assertEquals("", MyApplication.inviteId);
        assertStarted(shadowOf(fresh).getNextStartedActivity(), MainActivity.class);

        // 31 days is 31 × 86,400 = 2,678,400 seconds back, which is past the freshness limit, so
        // the welcome screen removes openid, stays on its flipper and starts nothing.
        shared().edit().putLong("login_time", now - 31L * 24 * 60 * 60).commit();
        WelComeActivity stale = welcome(1).get();
        assertFalse(shared().contains("openid"));
        assertNull(shadowOf(stale).getNextStartedActivity());
        assertTrue(stale.findViewById(R.id.welcome_flipper).isShown());
    }

    // ------------------------------------------------------------------ 4. WeChat login

    /** WeChat's answer as WeChat sends it: the SDK's own channel builds the intent to WXEntryActivity. */
    Intent weChatAnswer(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle b = new Bundle();
        resp.toBundle(b);
        b.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app().getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = b;
        assertTrue(MMessageActV2.send(app(), args));
        // The SDK starts the activity from the application context passed in, so the intent is
        // read from the application's shadow rather than from an activity.
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertStarted(i, WXEntryActivity.class);
        return i;
    }

    @Test
    public void weChatLoginFromButtonToMainActivity() throws Exception {
        clip("TG_123");
        // The invite and device id are set first, so the login request can be checked for both.
        MyApplication.deviceId = "cid_demo";
        ActivityController<WelComeActivity> c = welcome(1);
        c.get().findViewById(R.id.welcome_btn_wxlogin).performClick();
        // No WeChat app is installed under Robolectric, so the button shows its progress dialog
        // and then the install toast; the reply is then delivered the way WeChat sends it.
        assertEquals("正在启动微信...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertEquals("请先安装微信!", ShadowToast.getTextOfLatestToast());

        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
                weChatAnswer(BaseResp.ErrCode.ERR_OK, "wxcode_demo")).setup().get();
        assertTrue(entry.isFinishing());
        Intent toWelcome = shadowOf(entry).getNextStartedActivity();
        assertStarted(toWelcome, WelComeActivity.class);
        c.newIntent(toWelcome);

        assertStarted(nextStarted(c.get()), MainActivity.class);
        // The login must have sent the invite and device id to mission/appLogin and the union id
        // to app/user/get, and stored openid and nickname in both shared_file and MyApplication.
        Map<String, String> login = last("mission/appLogin");
        assertEquals("TG_123", login.get("inviteid"));
        assertEquals("cid_demo", login.get("deviceid"));
        assertEquals("uWxDemo0001", last("app/user/get").get("unionid"));
        assertEquals("oWxDemo0001", shared().getString("openid", ""));
        assertEquals("微信演示用户", shared().getString("nickname", ""));
        assertEquals("oWxDemo0001", MyApplication.openId);
    }

    @Test
    public void weChatLoginFailuresCloseTheDialogAndStoreNothing() throws Exception {
        WelComeActivity w = welcome(1).get();
        w.getResult("wxcode_spent"); // WeChat answers an errcode, no token
        waitFor(() -> "登录失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        // Each failure path must leave the static progress dialog closed.
        assertFalse(WelComeActivity.progressDialog.isShowing());

        server.setSetting("maintenance", "1"); // the app login is refused
        w.getResult("wxcode_demo");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "系统维护中".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertFalse(WelComeActivity.progressDialog.isShowing());
        // A refused app login shows its message in an alert rather than a toast, stores no openid
        // and opens nothing.
        assertFalse(shared().contains("openid"));
        assertNull(shadowOf(w).getNextStartedActivity());

        server.stop(); // no answer at all
        // The finally block restarts the server even if the wait times out, because server is
        // static and every later test uses it.
        try {
            w.getResult("wxcode_demo");
            waitFor(() -> !WelComeActivity.progressDialog.isShowing());
        } finally {
            // Nulling server makes setUpServer start a new one instead of keeping the stopped
            // instance.
            server = null;
            setUpServer();
        }
    }

    @Test
    public void weChatCancelStartsNothing() {
        // The dialog is shown by hand because no button press happens in this test, so dismissDlg
        // has something to close.
        WelComeActivity.progressDialog = ProgressDialog.show(welcome(1).get(), "", "正在启动微信...");
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
                weChatAnswer(BaseResp.ErrCode.ERR_USER_CANCEL, null)).setup().get();
        assertTrue(entry.isFinishing());
        // ERR_USER_CANCEL takes the non-success branch: nothing is started and the dialog is
        // closed.
        assertNull(shadowOf(entry).getNextStartedActivity());
        assertFalse(WelComeActivity.progressDialog.isShowing());
    }

    // ------------------------------------------------------------------ 5. mobile login

    @Test
    public void fifteenTapsLogInTheFixedAccount() throws Exception {
        WelComeActivity w = welcome(1).get();
        // Exactly fifteen taps send app/user/get2 with the fixed number 10000000000 and store the
        // openid the server returns for it.
        tap(w, 15);
        assertStarted(nextStarted(w), MainActivity.class);
        Map<String, String> req = last("app/user/get2");
        assertEquals("10000000000", req.get("mobile"));
        assertEquals("oMobile10000000000", shared().getString("openid", ""));
    }

    @Test
    public void fewerTapsSendNothingAndRefusedLoginShowsMsg() throws Exception {
        int before = server.requests("app/user/get2").size();
        // Fourteen taps open no dialog and send no request; comparing against the count taken
        // first keeps earlier tests from mattering.
        tap(welcome(1).get(), 14);
        assertNull(WelComeActivity.progressDialog);
        assertEquals(before, server.requests("app/user/get2").size());

        // Under maintenance the mobile login's refusal appears as an alert, and no activity is
        // started.
        server.setSetting("maintenance", "1");
        WelComeActivity w = welcome(1).get();
        tap(w, 15);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "系统维护中".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertNull(shadowOf(w).getNextStartedActivity());
    }
}
