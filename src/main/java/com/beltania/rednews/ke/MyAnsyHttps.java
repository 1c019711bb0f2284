/*
 * Posts to the news server under BASE_URL through one shared async client, adding the caller's
 * sign as the "sign" parameter.
 */
package com.beltania.rednews.ke;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 看点服务器请求，签名以 sign 参数发送
 */
public class MyAnsyHttps {
    public static String BASE_URL = "http://kb.news.example/kuaibao/";

    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void post(String path, RequestParams params, String sign, AsyncHttpResponseHandler handler) {
        // The caller's params object is changed in place.
        params.put("sign", sign);
        client.post(BASE_URL + path, params, handler);
    }
}
