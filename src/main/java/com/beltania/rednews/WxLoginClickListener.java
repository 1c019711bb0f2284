/*
 * Starts WeChat login from the welcome button: it shows a cancelable dialog in the activity's
 * shared static slot, clears stored records, ignoring any failure, and then asks the activity to
 * send the WeChat auth request.
 */
package com.beltania.rednews;

import android.app.ProgressDialog;
import android.view.View;

class WxLoginClickListener implements View.OnClickListener{

    final WelComeActivity activity;

    WxLoginClickListener(WelComeActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        System.out.println("btnClicked");

        WelComeActivity.progressDialog = ProgressDialog.show(this.activity, "",
                "正在启动微信...");
        WelComeActivity.progressDialog.setCancelable(true);

        try {
            activity.dbHelper.clearRecord();
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.sendAuth();
    }
}
