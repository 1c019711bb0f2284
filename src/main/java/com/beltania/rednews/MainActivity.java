/*
 * Shows one full-screen WebView with JavaScript and DOM storage turned on, loading either the home
 * address kept in MyApplication or a page URL carried by the starting intent.
 */
package com.beltania.rednews;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beltania.rednews.application.MyApplication;

/**
 * 主界面：用WebView显示首页，或推送消息带来的页面
 */
public class MainActivity extends BaseActivity {
    public static String cardPath = Environment.getExternalStorageDirectory().getPath() + "/youwen";

    WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);

        Intent intent = getIntent();
        String url = MyApplication.indexUrl;
        // Only messageType "1" swaps in the intent's url; any other or missing type keeps
        // MyApplication.indexUrl, which stays empty until checkIndexUrl finds a saved openid.
        if ("1".equals(intent.getStringExtra("messageType"))) {
            url = intent.getStringExtra("url");
        }
        mWebView.loadUrl(url);
    }
}
