/*
 * Receives WeChat callbacks through MyApplication.WXapi and finishes after each request or
 * response. A successful auth reply starts WelComeActivity with the auth code under
 * WelComeActivity.CODE. Any other reply, a cancel included, calls WelComeActivity.dismissDlg
 * instead.
 */
package com.beltania.youwen.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.beltania.rednews.WelComeActivity;
import com.beltania.rednews.application.MyApplication;

/**
 * 微信回调页：授权成功时把 code 交给 WelComeActivity 登录
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.WXapi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first, so getIntent matches the intent just handled when the activity is
        // reused.
        setIntent(intent);
        MyApplication.WXapi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat are not acted on; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Intent intent = new Intent(this, WelComeActivity.class);
            intent.putExtra(WelComeActivity.CODE, ((SendAuth.Resp) resp).code);
            startActivity(intent);
        } else {
            WelComeActivity.dismissDlg();
        }
        finish();
    }
}
