// A stand-in for the Getui push SDK's PushService (com.igexin.sdk.PushService),
// written from the app's calls.
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the push SDK runs in. PushManager.initialize starts the app's subclass of it. Here
 * there is no push connection to keep, so it only stays started.
 */
public class PushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
