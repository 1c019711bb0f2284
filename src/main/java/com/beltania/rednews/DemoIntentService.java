/*
 * Handles the push SDK's callbacks: the client id is saved as the device id, and each data payload
 * is parsed as JSON and may become a system notification. Only onReceiveMessageData does real
 * work; the other callbacks log or do nothing. A notification is built only for a payload without
 * new_messageType, or for new_messageType "2" announcing a newer app version. Two counters kept in
 * SharedPreferences, notifId and requestCode, are read before each notification and stored
 * incremented after it, so each message gets its own notification slot and PendingIntent. When
 * notifications are enabled, a feedback receipt is sent for the task and message ids.
 */
package com.beltania.rednews;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.beltania.rednews.application.MyApplication;
import com.beltania.rednews.util.MyAnsyHttp;
import com.beltania.rednews.util.SharedPreferencesUtil;
import com.beltania.rednews.util.Util;
import com.beltania.youwen.R;

import org.json.JSONObject;

public class DemoIntentService extends GTIntentService {

    public DemoIntentService() {

    }

    @Override
    public void onReceiveServicePid(Context context, int pid) {
    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        Log.e("GTIntentService", "onReceiveClientId -> " + "clientid = " + clientid);

        // The push client id is stored through the application object as the device id, so later
        // code can read it there.
        MyApplication.getSharedApplication().saveDeviceId(clientid);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        String appid = msg.getAppid();
        String taskid = msg.getTaskId();
        String messageid = msg.getMessageId();
        byte[] payload = msg.getPayload();
        String pkg = msg.getPkgName();
        String cid = msg.getClientId();

        Log.d("GTIntentService", "onReceiveMessageData -> " + "appid = " + appid + "\ntaskid = " + taskid + "\nmessageid = "
                + messageid + "\npkg = " + pkg + "\ncid = " + cid);

        // A message with no payload is only logged; no counters change and no notification is
        // shown.
        if (payload == null) {
            Log.e("GTIntentService", "receiver payload = null");
        } else {

            // Both counters start at 1 when nothing is stored: the first message uses notifId 1
            // and requestCode 1, then stores 2 for the next.
            int notifId = (int) SharedPreferencesUtil.getData(context, "notifId", 1);
            int requestCode = (int) SharedPreferencesUtil.getData(context, "requestCode", 1);


            // Decoded with the platform default charset.
            String text = new String(payload);
            Log.d("GTIntentService", "receiver payload = " + text);


            try {

                // getString, getBoolean and getJSONObject throw when a key is missing, so a
                // payload lacking any of these six keys falls to the outer catch and no
                // notification is shown.
                JSONObject jsonObject = new JSONObject(text);
                String messageType = jsonObject.getString("messageType");
                String title = jsonObject.getString("title");
                String content = jsonObject.getString("content");
                boolean can_move = jsonObject.getBoolean("can_move");//通知栏是否可以滑动清除
                boolean click_disappear = jsonObject.getBoolean("click_disappear");//消息是否点击会消失
                JSONObject data = jsonObject.getJSONObject("data");

                Intent intent = null;

                //检测是否包含新的 messageType，如果有则进入新的
                if (jsonObject.has("new_messageType")) {
                    String newMessageType = jsonObject.getString("new_messageType");
                    // Only "2" is handled; any other new_messageType returns at once, with no
                    // notification and no counter update.
                    switch (newMessageType) {

                        case "2": {
                            //有新版本时保存更新提醒数据
                            Boolean forceUpdate = data.getBoolean("update_forceUpdate");
                            // The update title and content replace the plain ones, so the
                            // notification shows the update text.
                            title = jsonObject.getString("update_title");
                            content = jsonObject.getString("update_content");
                            int version = data.optInt("version", 0);//版本
                            String updateUrl = data.getString("update_url");//下载地址

                            try {
                                int versionCode = Util.getVersionCode(context);
                                // Both versions must be known and the pushed one newer: pushed 12
                                // against installed 11 saves the data and notifies, while 11
                                // against 11 returns silently.
                                if ((version != 0 && versionCode != 0 && version > versionCode)) {
                                    SharedPreferencesUtil.saveData(context, "gt_force_update", forceUpdate);
                                    SharedPreferencesUtil.saveData(context, "gt_update_url", updateUrl);
                                    SharedPreferencesUtil.saveData(context, "gt_update_content", content);
                                    SharedPreferencesUtil.saveData(context, "gt_task_id", taskid);
                                    SharedPreferencesUtil.saveData(context, "gt_message_id", messageid);
                                    SharedPreferencesUtil.saveData(context, "gt_message_version", version);

                                    intent = new Intent(this, MainActivity.class);
                                    intent.putExtra("messageType", messageType);
                                    intent.putExtra("new_messageType", newMessageType);
                                    intent.putExtra("forceUpdate", forceUpdate);
                                    intent.putExtra("url", updateUrl);
                                    intent.putExtra("version", version);
                                    intent.putExtra("des", content);
                                    // Leaves the switch and goes on to build the notification with
                                    // the update intent.
                                    break;
                                } else {
                                    return;
                                }
                            } catch (Exception e) {
                                // If the version check throws, intent is still null, so the
                                // notification is shown with the update text but without a tap
                                // action.
                                e.printStackTrace();
                                break;
                            }

                        }

                        default:
                            return;

                    }


                } else {
                    // Legacy payloads: only messageType "1" gets a tap action; other types still
                    // show a notification, but intent stays null.
                    if ("1".equals(messageType)) {
                        String urlPar = data.getString("url");

                        // data.url is expected to start with a query, since the source parameter
                        // is added with "&"; the result is BASE_URL + url + "&source=" + openId.
                        String url = MyAnsyHttp.BASE_URL + urlPar + "&source=" + MyApplication.openId;
                        intent = new Intent(this, MainActivity.class);
                        intent.putExtra("messageType", messageType);
                        intent.putExtra("url", url);
                        intent.putExtra("taskid", taskid);
                        intent.putExtra("messageid", messageid);


                    }
                }
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    // Channel id "2" must match the id set on the builder below for Android O and
                    // later.
                    NotificationChannel androidChannel = new NotificationChannel("2",
                            "广播", NotificationManager.IMPORTANCE_DEFAULT);


                    mNotificationManager.createNotificationChannel(androidChannel);

                }


                // FLAG_CANCEL_CURRENT replaces any pending intent with the same request code;
                // because requestCode changes per message, older notifications keep their own
                // extras.
                PendingIntent resultPendingIntent = intent == null ? null : PendingIntent.getActivity(this, requestCode, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                Notification notification;
                // Stored even when intent is null, so request codes advance once per shown
                // notification.
                requestCode = requestCode + 1;
                SharedPreferencesUtil.saveData(context, "requestCode", requestCode);
                Notification.Builder builder = new Notification.Builder(this);
                builder.setContentTitle(title)
                        .setContentText(content)
                        .setContentIntent(resultPendingIntent)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setWhen(0);
                // Auto-cancel removes the notification when it is tapped.
                if (click_disappear) {
                    builder.setAutoCancel(true);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setChannelId("2");
                }
                // build() exists from API 16; older releases use the deprecated getNotification().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notification = builder.build();
                } else {
                    notification = builder.getNotification();
                }
                if (!can_move) {
                    // Added to the flags already set, so the auto-cancel flag from click_disappear
                    // stays.
                    notification.flags |= Notification.FLAG_ONGOING_EVENT;
                }

                // A new id per message makes notifications stack instead of replacing each other.
                mNotificationManager.notify(notifId, notification);
                notifId = notifId + 1;
                SharedPreferencesUtil.saveData(context, "notifId", notifId);
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                boolean isOpened = notificationManager.areNotificationsEnabled();
                if (isOpened) {
                    //回执(防止通知是被关闭情况下，发送回执)
                    boolean resultFeedback = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
                    Log.d("GTIntentService", "call sendFeedbackMessage = " + (resultFeedback ? "success" : "failed"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        Log.e("GTIntentService", "onReceiveOnlineState -> " + "state = " + online);
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        Log.e("GTIntentService", "onReceiveCommandResult -> " + "GTCmdMessage = " + cmdMessage);
    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage gtNotificationMessage) {
    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage gtNotificationMessage) {
    }
}
