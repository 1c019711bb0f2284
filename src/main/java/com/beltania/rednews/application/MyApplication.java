/*
 * Keeps login, device and invite values in static fields read across the app, creates and
 * registers the WeChat API when the process starts, and derives the home page address from the
 * openid stored in preferences.
 */
package com.beltania.rednews.application;

import android.app.Application;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.beltania.rednews.util.Constants;
import com.beltania.rednews.util.MyAnsyHttp;
import com.beltania.rednews.util.SharedPreferencesUtil;

/**
 * 应用入口：保存登录、设备和邀请信息，并注册微信
 */
public class MyApplication extends Application {
    public static MyApplication m_myApplication;
    public static IWXAPI WXapi;
    public static String openId = "";
    public static String deviceId = "";
    public static String inviteId = "";
    public static String indexUrl = "";
    public static int tag;

    @Override
    public void onCreate() {
        super.onCreate();
        m_myApplication = this;
        // WXapi is created here, before any activity runs, so WXEntryActivity can call it from its
        // own onCreate.
        WXapi = WXAPIFactory.createWXAPI(this, Constants.APP_ID, true);
        WXapi.registerApp(Constants.APP_ID);
    }

    public Application getApplication() {
        return this;
    }

    public static MyApplication getSharedApplication() {
        return m_myApplication;
    }

    public void saveDeviceId(String id) {
        deviceId = id;
        SharedPreferencesUtil.saveData(this, "deviceid", id);
    }

    /**
     * 根据保存的openid设置首页地址，未登录时为空
     */
    public void checkIndexUrl() {
        // The "" default makes SharedPreferencesUtil.getData take its getString branch, so the
        // String cast holds.
        openId = (String) SharedPreferencesUtil.getData(this, "openid", "");
        // Example: a stored openid "oAbc" gives BASE_URL + "app/index?openid=oAbc"; an empty
        // stored value gives an empty indexUrl.
        indexUrl = openId.length() > 0 ? MyAnsyHttp.BASE_URL + "app/index?openid=" + openId : "";
    }

    public static boolean checkIsLogin() {
        return openId != null && openId.length() > 0;
    }
}
