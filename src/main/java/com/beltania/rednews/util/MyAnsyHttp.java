/*
 * Sends requests to the business server through one shared async client: post puts BASE_URL in
 * front of the path, while doGet takes a full URL.
 */
package com.beltania.rednews.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 业务服务器请求
 */
public class MyAnsyHttp {
    public static final String BASE_DOMAN_HTTPS = "https://yw.news.example/";
    public static final String BASE_DOMAN = "yw.news.example";
    /**
     * BASE_URL can be changed and is read on every post, so reassigning it sends all later posts
     * elsewhere; MyApplication also builds the home address from it.
     */
    public static String BASE_URL = BASE_DOMAN_HTTPS;

    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void post(String path, RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(BASE_URL + path, params, handler);
    }

    public static void doGet(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        client.get(url, params, handler);
    }
}
