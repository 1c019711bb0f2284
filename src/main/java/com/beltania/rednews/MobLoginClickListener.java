/*
 * Counts fast taps on the view it is attached to, and once fifteen taps each come within 500 ms of
 * the previous one, it shows a login dialog and starts the mobile login with a fixed account. The
 * tap count and last-tap time are kept on WelComeActivity.
 */
package com.beltania.rednews;

import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;

class MobLoginClickListener implements View.OnClickListener{

    final WelComeActivity activity;

    MobLoginClickListener(WelComeActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // 连续快速点击15次后用固定账号登录
        if (System.currentTimeMillis() - activity.lastTapTime > 500) {
            activity.tapCount = 1;
            Log.d(WelComeActivity.TAG, "tapCount:" + 1);
        } else {
            activity.tapCount++;
            Log.d(WelComeActivity.TAG, "tapCount:" + activity.tapCount);
        }
        activity.lastTapTime = System.currentTimeMillis();
        if (activity.tapCount >= 15) {
            activity.tapCount = 0;
            System.out.println("btnMobLogin Clicked");
            WelComeActivity.progressDialog = ProgressDialog.show(this.activity, "",
                    "正在登录...");
            this.activity.appMobileLogin("10000000000","PASSWORD_PLACEHOLDER");

        }
    }
}
