/*
 * Robolectric smoke test that launches the app through its launcher intent and checks that
 * SplashActivity inflates its root view and that the app name resolves. It then builds the other
 * screens listed below once, so a crash in any of their lifecycle callbacks fails the test.
 * MainKeActivity is given a commUrl help intent because it reads showType and url.
 * ShareData.cardImg is set before MyCardActivity starts because that screen displays it.
 */
package com.beltania.rednews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.beltania.rednews.ke.HomeActivity;
import com.beltania.rednews.ke.MainKeActivity;
import com.beltania.rednews.util.ShareData;
import com.beltania.youwen.R;
import com.beltania.youwen.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app starts: SplashActivity with the app's manifest, theme and resources, and every screen opens. */
public class StartTest extends AppTest {

    @Test
    public void splashStartsAndEveryScreenOpens() {
        // Resolving the launch intent through the package manager checks that the manifest
        // declares a launcher activity.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        assertNotNull(splash.findViewById(R.id.rl));
        assertEquals("有文共赏", app().getString(R.string.app_name));

        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(HomeActivity.class).setup();
        Robolectric.buildActivity(TestActivity.class).setup();
        Robolectric.buildActivity(WXEntryActivity.class).setup();
        Intent help = new Intent(app(), MainKeActivity.class)
                .putExtra("showType", "commUrl").putExtra("url", "http://kb.news.example/sys/help");
        MainKeActivity ke = Robolectric.buildActivity(MainKeActivity.class, help).setup().get();
        assertEquals("常见问题", ((TextView) ke.findViewById(R.id.main_tv_nav_title)).getText().toString());
        ShareData.cardImg = Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888);
        assertTrue(Robolectric.buildActivity(MyCardActivity.class).setup().get().findViewById(R.id.mycard_imageview).isShown());
        Robolectric.buildActivity(WelComeActivity.class, new Intent().putExtra("type", 0)).setup();
    }
}
