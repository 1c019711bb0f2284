// A stand-in for the Getui push SDK's GTIntentService (com.igexin.sdk.GTIntentService),
// written from the app's calls.
//
// How events reach the app's subclass here: in the real SDK they come from the push server; in
// this stand-in a run or a test delivers them as start intents to the registered service class
// (PushManager.registerPushIntentService sends the first one). Each intent is handled at once, on
// the thread that calls onStartCommand (the main thread), and then the service stops itself.
//
//   action "com.igexin.sdk.action.CLIENT_ID"   (ACTION_CLIENT_ID)
//       String extra "clientid"
//       -> onReceiveServicePid(this, Process.myPid()), onReceiveClientId(this, clientid),
//          onReceiveOnlineState(this, true)
//   action "com.igexin.sdk.action.PAYLOAD"     (ACTION_PAYLOAD)
//       String extras "appid", "taskid", "messageid", "clientid"; byte[] extra "payload"
//       -> onReceiveMessageData(this, new GTTransmitMessage(appid, taskid, messageid, payload,
//          getPackageName(), clientid))
//   action "com.igexin.sdk.action.NOTIFICATION_ARRIVED" (ACTION_NOTIFICATION_ARRIVED)
//   action "com.igexin.sdk.action.NOTIFICATION_CLICKED" (ACTION_NOTIFICATION_CLICKED)
//       String extras "taskid", "messageid", "title", "content"
//       -> onNotificationMessageArrived / onNotificationMessageClicked(this,
//          new GTNotificationMessage(taskid, messageid, title, content))
//
// A missing "clientid" extra falls back to the client id PushManager stored. Other actions, and
// a null intent, are ignored.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.text.TextUtils;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

/** The app's receiver of push events. Subclass it and register it with PushManager. */
public abstract class GTIntentService extends Service {

    public static final String ACTION_CLIENT_ID = "com.igexin.sdk.action.CLIENT_ID";
    public static final String ACTION_PAYLOAD = "com.igexin.sdk.action.PAYLOAD";
    public static final String ACTION_NOTIFICATION_ARRIVED = "com.igexin.sdk.action.NOTIFICATION_ARRIVED";
    public static final String ACTION_NOTIFICATION_CLICKED = "com.igexin.sdk.action.NOTIFICATION_CLICKED";

    static final String EXTRA_CLIENT_ID = "clientid";

    public GTIntentService() {
    }

    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveClientId(Context context, String clientid);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage);

    public abstract void onNotificationMessageArrived(Context context, GTNotificationMessage msg);

    public abstract void onNotificationMessageClicked(Context context, GTNotificationMessage msg);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                dispatch(intent);
            }
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    private void dispatch(Intent intent) {
        String action = intent.getAction();
        if (ACTION_CLIENT_ID.equals(action)) {
            String cid = clientId(intent);
            onReceiveServicePid(this, Process.myPid());
            if (!TextUtils.isEmpty(cid)) {
                onReceiveClientId(this, cid);
            }
            onReceiveOnlineState(this, true);
        } else if (ACTION_PAYLOAD.equals(action)) {
            onReceiveMessageData(this, new GTTransmitMessage(intent.getStringExtra("appid"),
                    intent.getStringExtra("taskid"), intent.getStringExtra("messageid"),
                    intent.getByteArrayExtra("payload"), getPackageName(), clientId(intent)));
        } else if (ACTION_NOTIFICATION_ARRIVED.equals(action)) {
            onNotificationMessageArrived(this, notification(intent));
        } else if (ACTION_NOTIFICATION_CLICKED.equals(action)) {
            onNotificationMessageClicked(this, notification(intent));
        }
    }

    private String clientId(Intent intent) {
        String cid = intent.getStringExtra(EXTRA_CLIENT_ID);
        return cid != null ? cid : PushManager.getInstance().getClientid(this);
    }

    private static GTNotificationMessage notification(Intent intent) {
        return new GTNotificationMessage(intent.getStringExtra("taskid"),
                intent.getStringExtra("messageid"), intent.getStringExtra("title"),
                intent.getStringExtra("content"));
    }
}
