package com.beltania.rednews;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.beltania.rednews.application.MyApplication;
import com.beltania.rednews.ke.MyAnsyHttps;
import com.beltania.rednews.util.MyAnsyHttp;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Base of the app's tests: the stand-in server on this machine (the hosts file maps the app's
 * host names to 127.0.0.1), and a wait that runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static StubServer server;

    @Before
    public void setUpServer() throws Exception {
        Glide.tearDown(); // a cover cached by an earlier test's app would skip the server
        if (server == null) {
            server = StubServer.start(new File(System.getProperty("stub.data")), 80, 443,
                    new File(System.getProperty("stub.keystore")), "changeit");
        }
        MyAnsyHttp.BASE_URL = MyAnsyHttp.BASE_DOMAN_HTTPS;
        MyAnsyHttps.BASE_URL = "http://kb.news.example/kuaibao/";
        MyApplication.openId = MyApplication.deviceId = MyApplication.inviteId = MyApplication.indexUrl = "";
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main looper until the condition holds, at most 20 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
