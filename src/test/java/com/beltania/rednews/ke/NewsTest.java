/*
 * Robolectric tests for the news home (HomeActivity and its HomeFr fragment), the per-tab article
 * lists and the MainKeActivity detail pages, run against the server field inherited from AppTest.
 * The tests read package-visible fields such as tabLayout, viewPager, the NavTitleAdapter
 * fragments list and mWebView. Loading is asynchronous, so they wait on the server's request log
 * or the adapter's item count. The helpers at the end advance the main looper, scroll, read rows
 * and simulate drag gestures. The @After method resets the maintenance setting so the next test
 * meets a normal server.
 */
package com.beltania.rednews.ke;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltania.rednews.AppTest;
import com.beltania.youwen.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The news home, its article lists and the detail pages, against the stand-in server. */
public class NewsTest extends AppTest {
    /**
     * Path under which the server logs list requests; each entry's recorded query gives classId
     * and pageIndex.
     */
    static final String LIST = "kuaibao/article/list";

    @After
    public void endMaintenance() {
        server.setSetting("maintenance", "0");
    }

    // ---- news home

    @Test
    public void homeShowsLoadingThenServerTabsCachedForNextStartAndReselectReloads() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View loading = home.findViewById(R.id.main_iv_loading);
        // The loading image is visible with a drawable right after setup. It becomes INVISIBLE
        // once two seconds of main-looper time pass after the tabs arrive.
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertNotNull(((ImageView) loading).getDrawable());
        HomeFr fr = homeFr(home); // the five defaults until the server answers: see refusedNav...
        // Six tabs means the server's list replaced the defaults. The titles are cached under
        // navTitles, which is why a second HomeActivity shows six tabs at once.
        waitFor(() -> fr.tabLayout.getTabCount() == 6);
        assertEquals(asList("推荐", "生活", "健康", "哲理", "女性", "科技"), tabs(fr));
        assertTrue(prefs().getString("navTitles", "").contains("科技"));
        idleFor(2000);
        assertEquals(View.INVISIBLE, loading.getVisibility());

        HomeFr again = homeFr(Robolectric.buildActivity(HomeActivity.class).setup().get());
        assertEquals(6, again.tabLayout.getTabCount());
        assertEquals("科技", again.tabLayout.getTabAt(5).getText().toString());

        RecyclerView rv = list(fr, 0);
        waitFor(() -> rv.getAdapter().getItemCount() == 20);
        // Scrolling to row 19 first makes the return to position 0 visible. Reselecting the
        // current tab sends one fresh request for class 1, page 1, and scrolls back to the top.
        scrollTo(rv, 19);
        int asked = server.requests(LIST).size();
        fr.tabLayout.getTabAt(0).select();
        waitFor(() -> server.requests(LIST).size() == asked + 1);
        Map<String, String> req = last(LIST);
        assertEquals("1", req.get("classId"));
        assertEquals("1", req.get("pageIndex"));
        idleFor(200);
        assertEquals(0, ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition());

        fr.tabLayout.getTabAt(5).select(); // the server's new tab loads its class once shown
        waitFor(() -> list(fr, 5).getAdapter().getItemCount() == 3);
        assertEquals("6", last(LIST).get("classId"));
    }

    // ---- article list

    @Test
    public void listShowsPageOneRowsPullUpAppendsPageTwoThenNoMoreAndTapOpensDetail() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeFr fr = homeFr(home);
        waitFor(() -> fr.tabLayout.getTabCount() == 6);
        RecyclerView rv = list(fr, 0);
        waitFor(() -> rv.getAdapter().getItemCount() == 20);
        idleFor(100);
        // A short idle lets the rows bind before their views are read.
        View row0 = row(rv, 0);
        assertEquals("早起的十个好处", text(row0, R.id.record_list_1t_title));
        assertEquals("1.50 - 3.00元/阅读", text(row0, R.id.record_list_item_1t_price));
        assertEquals("热门", text(row0, R.id.record_list_item_1t_high));
        assertEquals(View.VISIBLE, row0.findViewById(R.id.record_list_item_1t_high).getVisibility());
        // The hot badge is shown on row 0 and GONE on row 1, so its visibility is set per row.
        assertEquals(View.GONE, row(rv, 1).findViewById(R.id.record_list_item_1t_high).getVisibility());
        ImageView cover = row0.findViewById(R.id.record_list_1t_image);
        waitFor(() -> cover.getDrawable() != null); // its cover, served as img/1.png
        assertTrue(server.requests("img/1.png").size() > 0);

        scrollTo(rv, 19);
        // A pull-up at the end of the 20 page-one rows loads page 2, which adds six rows for 26 in
        // total.
        pull(rv, -1);
        waitFor(() -> rv.getAdapter().getItemCount() == 26);
        assertEquals("2", last(LIST).get("pageIndex"));
        scrollTo(rv, 20);
        assertEquals("散步时想到的事", text(row(rv, 20), R.id.record_list_1t_title)); // 1581521413783_9 left out

        scrollTo(rv, 25);
        int asked = server.requests(LIST).size();
        // After page 2, another pull-up only shows a toast and sends no request, so the list keeps
        // track of the last page.
        pull(rv, -1);
        assertEquals("没有更多了", ShadowToast.getTextOfLatestToast());
        assertEquals(asked, server.requests(LIST).size());

        scrollTo(rv, 0);
        // Tapping a row turns its title gray and opens MainKeActivity with showType article/detail
        // and that row's article id.
        row(rv, 0).performClick();
        assertEquals(Color.GRAY, ((TextView) row(rv, 0).findViewById(R.id.record_list_1t_title)).getCurrentTextColor());
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(MainKeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("article/detail", open.getStringExtra("showType"));
        assertEquals("1581521413783_29", open.getStringExtra("id"));
    }

    @Test
    public void pullDownAfterLastPageStartsOverAtPageOne() throws Exception {
        HomeFr fr = homeFr(Robolectric.buildActivity(HomeActivity.class).setup().get());
        waitFor(() -> fr.tabLayout.getTabCount() == 6);
        RecyclerView rv = list(fr, 0);
        waitFor(() -> rv.getAdapter().getItemCount() == 20);
        scrollTo(rv, 19);
        MyAnsyHttps.BASE_URL = "http://kb.news.example/gone/"; // a load-more that fails
        pull(rv, -1);
        waitFor(() -> !server.requests("gone/article/list").isEmpty());
        // The 300 ms wait lets the failed response settle before the base URL is restored. The
        // retry then asks for page 2 again, so a failed load does not advance the page counter.
        long settled = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > settled);
        MyAnsyHttps.BASE_URL = "http://kb.news.example/kuaibao/";
        pull(rv, -1); // asks for the same page again
        waitFor(() -> rv.getAdapter().getItemCount() == 26);
        assertEquals("2", last(LIST).get("pageIndex"));

        scrollTo(rv, 0);
        // Pulling down at the top reloads page 1 and replaces the rows, back to 20. The counter
        // restarts, so the next pull-up again asks for page 2.
        pull(rv, 1);
        waitFor(() -> rv.getAdapter().getItemCount() == 20);
        assertEquals("1", last(LIST).get("pageIndex"));
        scrollTo(rv, 19);
        pull(rv, -1);
        waitFor(() -> rv.getAdapter().getItemCount() == 26);
        assertEquals("2", last(LIST).get("pageIndex"));
    }

    @Test
    public void refusedNavAndListToastKeepDefaultTabsAndStopLoadMore() throws Exception {
        server.setSetting("maintenance", "1");
        HomeFr fr = homeFr(Robolectric.buildActivity(HomeActivity.class).setup().get());
        waitFor(() -> "系统维护中".equals(ShadowToast.getTextOfLatestToast()));
        // While the server refuses, the default tabs stay, the fifth carries class id 5, and
        // nothing is cached under navTitles.
        assertEquals(asList("推荐", "生活", "健康", "哲理", "女性"), tabs(fr));
        assertEquals("5", ((NavTitleAdapter) fr.viewPager.getAdapter()).fragments.get(4).getArguments().getString("id"));
        assertEquals("", prefs().getString("navTitles", ""));
        RecyclerView rv = list(fr, 0);
        // The wait needs both a logged list request and the hidden placeholder. The refused list
        // leaves zero rows, and a pull-up then toasts without asking the server.
        waitFor(() -> !server.requests(LIST).isEmpty()
                && fr.getView().findViewById(R.id.tv_default).getVisibility() == View.INVISIBLE);
        assertEquals(0, rv.getAdapter().getItemCount());
        int asked = server.requests(LIST).size();
        pull(rv, -1);
        assertEquals("没有更多了", ShadowToast.getTextOfLatestToast());
        assertEquals(asked, server.requests(LIST).size());
    }

    // ---- detail pages

    @Test
    public void detailLoadsSignedPageItsArticleLinkOpensNextHelpIsTitledBackFinishes() throws Exception {
        MainKeActivity ke = Robolectric.buildActivity(MainKeActivity.class, new Intent(app(), MainKeActivity.class)
                .putExtra("showType", "article/detail").putExtra("id", "1581521413783_29")).setup().get();
        assertEquals("资讯详情", ke.nav_title.getText().toString());
        // The detail URL must be served with a 200 and the article's heading.
        HttpURLConnection con = (HttpURLConnection) new URL(shadowOf(ke.mWebView).getLastLoadedUrl()).openConnection();
        assertEquals(200, con.getResponseCode());
        String html;
        try (InputStream in = con.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(html.contains("<h1>早起的十个好处</h1>"));
        Matcher a = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        assertTrue(a.find());
        // The first href in the page, with &amp; unescaped, is an article link for id
        // 1581521413783_28.
        String link = a.group(1).replace("&amp;", "&");
        // The client returns true because it opens the link itself as a new MainKeActivity instead
        // of letting the WebView navigate.
        assertTrue(shadowOf(ke.mWebView).getWebViewClient().shouldOverrideUrlLoading(ke.mWebView, link));
        Intent next = shadowOf(ke).getNextStartedActivity();
        assertEquals(MainKeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("article/detail", next.getStringExtra("showType"));
        assertEquals("1581521413783_28", next.getStringExtra("id"));

        // A commUrl page titles itself, loads the given URL unchanged and finishes when back is
        // clicked.
        String help = "http://kb.news.example/kuaibao/sys/help";
        MainKeActivity helpPage = Robolectric.buildActivity(MainKeActivity.class, new Intent(app(), MainKeActivity.class)
                .putExtra("showType", "commUrl").putExtra("url", help)).setup().get();
        assertEquals("常见问题", helpPage.nav_title.getText().toString());
        assertEquals(help, shadowOf(helpPage.mWebView).getLastLoadedUrl());
        helpPage.main_navbtn_back.performClick();
        assertTrue(helpPage.isFinishing());
    }

    @Test
    public void linksLoadInPlaceUnlessAnArticleLinkOnADetail() throws Exception {
        MainKeActivity ke = Robolectric.buildActivity(MainKeActivity.class, new Intent(app(), MainKeActivity.class)
                .putExtra("showType", "article/detail").putExtra("id", "1581521413783_29")).setup().get();
        String plain = "http://kb.news.example/kuaibao/sys/about";
        // On a detail page, a non-article link is still intercepted, but it loads in the same
        // WebView and starts no activity.
        assertTrue(shadowOf(ke.mWebView).getWebViewClient().shouldOverrideUrlLoading(ke.mWebView, plain));
        assertEquals(plain, shadowOf(ke.mWebView).getLastLoadedUrl());
        assertNull(shadowOf(ke).getNextStartedActivity());

        MainKeActivity comm = Robolectric.buildActivity(MainKeActivity.class, new Intent(app(), MainKeActivity.class)
                .putExtra("showType", "commUrl").putExtra("url", plain)).setup().get();
        String article = "http://kb.news.example/kuaibao/article/infoData?os=AOS&articleid=1581521413783_28";
        // On a commUrl page, even an article link loads in place; only on a detail page does it
        // open a new screen.
        assertTrue(shadowOf(comm.mWebView).getWebViewClient().shouldOverrideUrlLoading(comm.mWebView, article));
        assertEquals(article, shadowOf(comm.mWebView).getLastLoadedUrl());
        assertNull(shadowOf(comm).getNextStartedActivity());
    }

    // ---- helpers

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, the same file the app's preferences are checked in.
        return app().getSharedPreferences("shared_file", 0);
    }

    private static HomeFr homeFr(HomeActivity home) {
        // HomeFr sits in container R.id.fl and is found through the platform FragmentManager.
        return (HomeFr) home.getFragmentManager().findFragmentById(R.id.fl);
    }

    private static List<String> tabs(HomeFr fr) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < fr.tabLayout.getTabCount(); i++) {
            out.add(fr.tabLayout.getTabAt(i).getText().toString());
        }
        return out;
    }

    private static RecyclerView list(HomeFr fr, int tab) {
        // Each tab's list is in the page fragment held by NavTitleAdapter; getView is null until
        // the pager has created that page.
        return ((NavTitleAdapter) fr.viewPager.getAdapter()).fragments.get(tab).getView().findViewById(R.id.rv);
    }

    private static Map<String, String> last(String path) {
        List<Map<String, String>> all = server.requests(path);
        // Returns the newest logged request for the path; it throws if none has been logged yet.
        return all.get(all.size() - 1);
    }

    private static void idleFor(long ms) {
        // Runs the paused main looper forward, executing posted and delayed tasks that fall due in
        // that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void scrollTo(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        // The 200 ms idle lets the layout pass run, so findViewHolderForAdapterPosition can see
        // the target row.
        idleFor(200);
    }

    private static View row(RecyclerView rv, int position) {
        // Only rows that are currently bound have a view holder, which is why each call follows a
        // scrollTo.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A finger drag over the list's refresh layout: direction 1 pulls down, -1 pulls up. */
    private static void pull(RecyclerView rv, int direction) {
        View layout = (View) rv.getParent();
        // Ten moves of 20 dp each, scaled by density, start from the layout's centre. At density 1
        // that is 200 px in 100 ms; the up comes at 110 ms, then a 200 ms idle lets the refresh or
        // load-more start.
        float step = 20 * layout.getResources().getDisplayMetrics().density * direction;
        float x = layout.getWidth() / 2f;
        float y = layout.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y + 10 * step, 0));
        idleFor(200);
    }
}
