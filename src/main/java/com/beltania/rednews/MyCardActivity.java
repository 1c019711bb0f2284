/*
 * Shows the shared card bitmap and lets the user save it or send it through WeChat.
 * ShareData.cardImg is read when the screen is created and again by the save and chat-share
 * actions, so it must be set before this activity opens. Sharing to a chat goes through the WeChat
 * open SDK with the bitmap and a small thumbnail. Sharing to the timeline starts WeChat's share
 * screen directly with the card.jpg file under MainActivity.cardPath, so that file and the bitmap
 * must hold the same image.
 */
package com.beltania.rednews;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.beltania.rednews.application.MyApplication;
import com.beltania.rednews.util.FileProvider7Utils;
import com.beltania.rednews.util.ShareData;
import com.beltania.rednews.util.Util;
import com.beltania.youwen.R;

import java.io.File;
import java.util.ArrayList;

public class MyCardActivity extends BaseActivity {

    private ImageView iv;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mycard);
        iv= findViewById(R.id.mycard_imageview);
        iv.setImageBitmap(ShareData.cardImg);
        // FIT_XY stretches the card to the view bounds without keeping its aspect ratio.
        iv.setScaleType(ImageView.ScaleType.FIT_XY);

        Button btnBack = findViewById(R.id.mycard_navbtn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageButton btnSave = findViewById(R.id.mycard_btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.saveImageToAlbum(ShareData.cardImg,MyCardActivity.this);
            }
        });
        ImageButton btnShareFriend = findViewById(R.id.mycard_btnSend);
        btnShareFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareImageToWeixin();
            }
        });
        ImageButton btnTimeline = findViewById(R.id.mycard_btnTimeline);
        btnTimeline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //分享到朋友圈
                shareToTimeLine();
            }
        });

    }


    /**
     * Sends the card bitmap to a WeChat chat, with a scaled copy as the thumbnail.
     */
    private void ShareImageToWeixin() {
        Bitmap bmp = ShareData.cardImg;
        WXImageObject imgObj = new WXImageObject(bmp);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        msg.title="免费加入红包阅读计划，千万阅读奖赏等你拿！";
        int imgX=bmp.getWidth();
        int imgY=bmp.getHeight();
        int width=120;
        // The thumbnail keeps the card's aspect ratio at 120 px wide; multiplying before dividing
        // keeps precision, so a 720x1280 card gives 1280*120/720 = 213 px tall.
        int thumbHeight=imgY*width/imgX;
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, width, thumbHeight, true);

        msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction tag is "img" followed by the current milliseconds, so each request gets
        // its own tag.
        req.transaction = buildTransaction("img");
        req.message = msg;
        // WXSceneSession sends to a chat rather than to the timeline.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        MyApplication.WXapi.sendReq(req);
    }

    /**
     * Targets WeChat's timeline share screen by explicit component, passing the image file as a
     * content Uri.
     */
    private void shareToTimeLine(){
        Intent intent = new Intent();
        // This explicit component names WeChat's own timeline share screen, so the intent goes
        // nowhere else.
        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putExtra("Kdescription", "免费加入有文共赏计划，千万阅读奖赏等你拿！");

        ArrayList<Uri> imageUris = new ArrayList<>();
        File file = new File(MainActivity.cardPath +"/card.jpg");
        imageUris.add(FileProvider7Utils.getUriForFile(this, file));
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        startActivity(intent);

    }


    /**
     * With a null type only the millisecond timestamp is returned; otherwise the type is prefixed
     * to it.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
