/*
 * Shows a titled WebView whose page is chosen from the Intent. The "showType" extra selects a
 * branch: one branch builds a signed article URL from the "id" extra, and the others load the
 * "url" extra with a fixed or URL-derived title. initWebView runs before initData, so JavaScript,
 * storage settings, the WebViewClient and the "androidInvoker" bridge are in place before the
 * first load. Inside an article page, links carrying an articleid, and page calls to
 * jsOpenArticle, open a new instance of this activity for that article. getShareInfo signs and
 * posts an article/info request with the same scheme.
 */
package com.beltania.rednews.ke;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.beltania.rednews.application.MyApplication;
import com.beltania.rednews.util.MD5;
import com.beltania.rednews.util.Util;
import com.beltania.youwen.R;
import com.beltania.youwen.db.DBOpenHelper;

import cz.msebera.android.httpclient.Header;


public class MainKeActivity extends Activity {

    public WebView mWebView;
    public TextView nav_title;
    public Button main_navbtn_back;

    /**
     * Read from the Intent in initData and read again by the WebViewClient to decide whether
     * article links are intercepted.
     */
    String showType;
    public DBOpenHelper dbHelper;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_ke);
        mWebView = findViewById(R.id.main_webview);
        nav_title = findViewById(R.id.main_tv_nav_title);
        main_navbtn_back = findViewById(R.id.main_navbtn_back);

        dbHelper = new DBOpenHelper(this);
        nav_title.setText("详情");

        try {
            // Mixed content mode exists only from API 21. Compatibility mode lets a secure page
            // load some insecure resources, such as images.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                WebSettings settings = mWebView.getSettings();
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // initWebView must come before initData, because initData calls loadUrl and the settings,
        // client and bridge need to be in place for the first page.
        initWebView();
        initData();
        main_navbtn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 通过文章id获取文章的url
     * @param articleId
     * @return
     */
    public static String getArticleUrlById(String articleId) {
        Long tsLong = System.currentTimeMillis();
        // Stays a single space if the version lookup throws, and that space then appears both in
        // the signed string and in the URL.
        String version = " ";
        try {
            version = Util.getVersionName(MyApplication.m_myApplication.getApplication().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The signature covers account, articleid, os, timestamp and version in alphabetical
        // order, followed by the key. The URL below lists the same values in a different order;
        // only the signed string follows this order.
        String keyStr = "account="+"YOUR_ACCOUNT_ID"
                + "&articleid="+articleId
                + "&os=" + "AOS"
                + "&timestamp=" + tsLong
                + "&version=" + version
                + "&key=" + "YOUR_SIGN_KEY";

        //md5
        String sign = MD5.sign(keyStr);
        // The path "article/infoData" is appended directly after BASE_URL with no separator. For
        // article 42 and timestamp 1000, the query carries timestamp=1000 and articleid=42, plus
        // the MD5 of the string above as sign.
        return String.format("%sarticle/infoData?timestamp=%d&account=%s&version=%s&os=%s&articleid=%s&sign=%s",
                MyAnsyHttps.BASE_URL, tsLong, "YOUR_ACCOUNT_ID", version, "AOS", articleId, sign);
    }

    private void initData() {
        showType = getIntent().getStringExtra("showType");
        // showType must be non-null here, because equals is called on it directly.
        if (showType.equals("article/detail")) {
            String artId = getIntent().getStringExtra("id");
            String detail_url = getArticleUrlById(artId);

            nav_title.setText("资讯详情");
            mWebView.loadUrl(detail_url);
        } else if(showType.endsWith("activity/detail")){
            String url = getIntent().getStringExtra("url");
            nav_title.setText("详情");
            mWebView.loadUrl(url);
        } else if(showType.equals("activity/noticeList")){
            String url = getIntent().getStringExtra("url");
            nav_title.setText("公告详情");
            mWebView.loadUrl(url);
        } else if(showType.equals("member/levelInfo")){
            String url = getIntent().getStringExtra("url");
            nav_title.setText("会员等级");
            mWebView.loadUrl(url);
        } else if(showType.equals("activity/inviteRecord")){
            String url = getIntent().getStringExtra("url");
            nav_title.setText("邀请记录");
            mWebView.loadUrl(url);
        } else if(showType.equals("exchange/exchange")){
            String url = getIntent().getStringExtra("url");
            nav_title.setText("提现");
            mWebView.loadUrl(url);
        }else if(showType.equals("exchange/goldRecord")){
            String url = getIntent().getStringExtra("url");
            nav_title.setText("快币明细");
            mWebView.loadUrl(url);
        }else if(showType.equals("exchange/integralRecord")){
            String url = getIntent().getStringExtra("url");
            nav_title.setText("股数明细");
            mWebView.loadUrl(url);
        }else if(showType.equals("commUrl")){
            String url = getIntent().getStringExtra("url");
            String title = " ";
            if (url.contains("member/bindCode")) {
                title = "绑定邀请码";
            }else if (url.contains("exchange/withdrawRecord")) {
                title = "提现记录";
            }else if (url.contains("exchange/incomeRecord")) {
                title = "收益记录";
            }else if (url.contains("member/levelInfo")) {
                title = "会员等级";
            }else if (url.contains("sys/help")) {
                title = "常见问题";
            }else if (url.contains("sys/about")) {
                title = "商务合作";
            }else if (url.contains("agreement")) {
                // A URL containing "agreement" keeps the single-space title, so later tests such
                // as "yonghu.html" are never reached for it.
                title = " ";
            }else if (url.contains("yonghu.html")) {
                title = "用户协议";
            }else if (url.contains("yingsi.html")) {
                title = "隐私政策";
            }else if (url.contains("about.html")) {
                title = "关于我们";
            }else if (url.contains("activity/invite")) {
                title = "邀请";
            }else if (url.contains("exchange/exchange")) {
                title = "提现";
            }
            // title starts as " " and is only ever replaced by non-empty text, so this check
            // always passes and the title set in onCreate is always overwritten.
            if (title != null && title.length()>0) {
                nav_title.setText(title);
            }
            mWebView.loadUrl(url);
        }
    }

    //web分享
    private void getShareInfo(String artId) {
        // Signs the same way as getArticleUrlById, except that the version falls back to "1.0.1"
        // and the parameters travel in the request body.
        long time = System.currentTimeMillis();
        RequestParams params = new RequestParams();
        params.put("account", "YOUR_ACCOUNT_ID");
        params.put("articleid",artId);
        params.put("os", "AOS");
        params.put("timestamp", "" + time + "");
        String version = "1.0.1";
        try {
            version = Util.getVersionName(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("version", version);

        String keyStr = "account=" + "YOUR_ACCOUNT_ID"
                + "&articleid=" + artId
                + "&os=" + "AOS"
                + "&timestamp=" + time
                + "&version=" + version
                + "&key=" + "YOUR_SIGN_KEY";
        String sign = MD5.sign(keyStr);
        // Both callbacks leave the reply unused.
        MyAnsyHttps.post("article/info", params, sign, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });

    }

    @SuppressLint("JavascriptInterface")
    private void initWebView() {
        // Draws the WebView on a hardware layer.
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        //以androidInvoker之名暴露给页面JS调用
        mWebView.addJavascriptInterface(this, "androidInvoker");

        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);//设置缓存模式
        mWebView.getSettings().setDomStorageEnabled(true); // 开启 DOM storage API 功能
        mWebView.getSettings().setDatabaseEnabled(true);   //开启 database storage API 功能
        mWebView.getSettings().setAppCacheEnabled(true);//开启 Application Caches 功能

        //设置此属性，可任意比例缩放
        mWebView.getSettings().setLoadWithOverviewMode(false);
        mWebView.getSettings().setUseWideViewPort(true);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if(!TextUtils.isEmpty(url)){
                        if(showType.equals("article/detail")){
                            if(url.contains("articleid")){
                                String[] pairs = url.split("&");
                                for(String pair:pairs){
                                    if(pair.contains("articleid")){
                                        // Takes the text between the first and second "=", so
                                        // "articleid=42" yields "42".
                                        String id = pair.split("=")[1];
                                        jsOpenArticle(id);
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                view.loadUrl(url);
                return true;
            }

        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only forwards to the default behaviour; progress is not shown.
                super.onProgressChanged(view, newProgress);
            }
        });
    }

    @JavascriptInterface
    public void jsOpenArticle(String articleId) {
        Intent i = new Intent(this, MainKeActivity.class);
        i.putExtra("showType", "article/detail");
        i.putExtra("id", articleId);
        i.putExtra("isGo", true);
        startActivity(i);
    }
}
