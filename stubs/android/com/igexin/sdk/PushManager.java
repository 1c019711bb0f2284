// A stand-in for the Getui push SDK's PushManager (com.igexin.sdk.PushManager),
// written from the app's calls.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;

/**
 * The app's entry point to the push SDK. There is no push server here: the client id is made
 * locally (32 lowercase hex characters from a random UUID) and kept in the SharedPreferences file
 * "gt_stub" under "clientid", so it stays the same across starts. See GTIntentService for the
 * intents that carry events to the registered service.
 */
public class PushManager {

    private static final String TAG = "PushManager";
    private static final String PREFS = "gt_stub";
    private static final String KEY_CLIENT_ID = "clientid";

    private static final PushManager INSTANCE = new PushManager();

    private Context appContext;
    private Class<? extends GTIntentService> intentServiceClass;

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /** Makes or loads the client id and starts the app's push service. */
    public void initialize(Context context, Class<?> serviceClass) {
        if (context == null) {
            return;
        }
        appContext = appContextOf(context);
        clientIdOrNew(appContext);
        if (serviceClass != null) {
            appContext.startService(new Intent(appContext, serviceClass));
        }
    }

    /** Remembers the app's event service and delivers the client id to it. */
    public void registerPushIntentService(Context context, Class<? extends GTIntentService> cls) {
        if (context == null) {
            return;
        }
        appContext = appContextOf(context);
        intentServiceClass = cls;
        String cid = clientIdOrNew(appContext);
        if (cls != null) {
            appContext.startService(new Intent(appContext, cls)
                    .setAction(GTIntentService.ACTION_CLIENT_ID)
                    .putExtra(GTIntentService.EXTRA_CLIENT_ID, cid));
        }
    }

    /** The client id, or null if none was made yet. */
    public String getClientid(Context context) {
        Context c = context != null ? appContextOf(context) : appContext;
        if (c == null) {
            return null;
        }
        return prefs(c).getString(KEY_CLIENT_ID, null);
    }

    /**
     * Reports an action on a message. Only custom feedback ids 90001..90999 with a task id and a
     * message id are accepted; what would be sent is logged.
     */
    public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
        if (TextUtils.isEmpty(taskid) || TextUtils.isEmpty(messageid)
                || actionid < 90001 || actionid > 90999) {
            Log.w(TAG, "sendFeedbackMessage rejected: taskid=" + taskid + " messageid=" + messageid
                    + " actionid=" + actionid);
            return false;
        }
        Log.i(TAG, "sendFeedbackMessage (no push server, not sent): taskid=" + taskid
                + " messageid=" + messageid + " actionid=" + actionid
                + " clientid=" + getClientid(context));
        return true;
    }

    private static String clientIdOrNew(Context context) {
        SharedPreferences prefs = prefs(context);
        String cid = prefs.getString(KEY_CLIENT_ID, null);
        if (TextUtils.isEmpty(cid)) {
            cid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_CLIENT_ID, cid).commit();
        }
        return cid;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Context appContextOf(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }
}
