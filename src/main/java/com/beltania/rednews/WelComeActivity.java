/*
 * Routes the app at launch and runs its login flows: depending on the launch type and on
 * MyApplication.indexUrl, it opens MainActivity or HomeActivity directly, or shows a welcome
 * carousel with login buttons. WeChat login is a chain of callbacks: sendAuth sends the auth
 * request, a code arriving through onNewIntent goes to getResult for an access token, getUserInfo
 * fetches the profile, appLogin posts it to the backend, and appGetServerUserInfo stores the
 * server's copy. appMobileLogin is a single-request alternative. The backend callbacks write
 * profile fields to the shared_file preferences, and both flows end by opening MainActivity when
 * indexUrl is non-empty.
 */
package com.beltania.rednews;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.igexin.sdk.PushManager;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.beltania.rednews.application.MyApplication;
import com.beltania.rednews.ke.HomeActivity;
import com.beltania.rednews.util.MD5;
import com.beltania.rednews.util.MyAnsyHttp;
import com.beltania.rednews.util.ShareData;
import com.beltania.rednews.util.SharedPreferencesUtil;
import com.beltania.rednews.util.Util;
import com.beltania.youwen.R;
import com.beltania.youwen.db.DBOpenHelper;

import cz.msebera.android.httpclient.Header;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class WelComeActivity extends BaseActivity implements GestureDetector.OnGestureListener {

    /**
     * Log tag, also used by MobLoginClickListener.
     */
    protected static final String TAG = "WelComeActivity";
    /**
     * Intent extra key for the launch type read in onCreate; a missing extra counts as 1.
     */
    public static final String TYPE = "type";
    /**
     * Intent extra key carrying the WeChat authorization code that onNewIntent hands to getResult.
     */
    public static final String CODE = "code";

    /**
     * Scope and state values placed on the WeChat SendAuth request in sendAuth.
     */
    private static final String WEIXIN_SCOPE = "snsapi_userinfo";
    private static final String WEIXIN_STATE = "login_state";

    /**
     * Created only in showWelcome, where it gets one full-size ImageView per entry of imgs; the
     * touch and fling handlers drive it.
     */
    private ViewFlipper viewFlipper;
    private ImageButton btnWxlogin;
    private ViewPager imgPager;

    /**
     * Set in showWelcome; onTouchEvent feeds it every touch so that swipes reach onFling.
     */
    private GestureDetector gestureDetector = null;
    private int type = -1;
    private boolean isLogin;
    /**
     * Invite code set in onCreate from checkInviteId; requests include it only when it is longer
     * than one character.
     */
    private String inviteId;
    /**
     * Package-visible so WxLoginClickListener can clear stored records before a WeChat login;
     * onCreate also clears them when the saved login data is dropped.
     */
    DBOpenHelper dbHelper;

    /**
     * One dialog shared by the click listeners and every network callback; showing a new dialog
     * overwrites this reference, and the callbacks dismiss whatever it holds.
     */
    public static ProgressDialog progressDialog;
    /**
     * Set at the start of onCreate; checkInviteId and appLogin use it as a Context, and doFinish
     * closes it.
     */
    static WelComeActivity thisActivity;

    /**
     * Carousel slides in display order.
     */
    private int[] imgs = new int[]{R.drawable.welcome_1, R.drawable.welcome_2, R.drawable.welcome_3};

    /**
     * Tap state kept here but updated by MobLoginClickListener: the time of the previous tap in
     * milliseconds and the length of the current fast-tap run.
     */
    long lastTapTime;
    int tapCount;
    /**
     * Copy of the TYPE extra: 1 leads to the choice between MainActivity and the welcome screen,
     * and any other value opens HomeActivity.
     */
    int launchType;

    /**
     * All setup sits inside one try, so a failure is printed and the routing below still runs; if
     * the try throws before launchType is assigned, it stays 0 and the else branch opens
     * HomeActivity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before checkInviteId, which reads preferences through thisActivity.
        thisActivity = this;

        try {
            Intent intent = getIntent();
            launchType = intent.getIntExtra(TYPE, 1);

            dbHelper = new DBOpenHelper(this);

            // Keeps the invite code both here and in MyApplication; checkInviteId returns an empty
            // string, not null, when there is no code.
            MyApplication.inviteId = inviteId = checkInviteId();
            Log.e(TAG, "inviteId：" + MyApplication.inviteId);

            // Initializes the push SDK with DemoPushService and registers DemoIntentService, both
            // against the application context rather than this activity.
            PushManager.getInstance().initialize(this.getApplicationContext(), DemoPushService.class);
            PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), DemoIntentService.class);

            //做个标记清空上次获得的分享图时间
            ShareData.lastInviteTime = 0;

            SharedPreferences SP = getSharedPreferences(
                    "shared_file",
                    Context.MODE_PRIVATE);
            // Seconds, matching login_time, which the login callbacks store as
            // currentTimeMillis()/1000.
            Long curr = System.currentTimeMillis() / 1000;

            long lastLoginTime = SP.getLong("login_time", 0);
            //手机时间调早了的处理
            long lastGetInviteImageTime = SP.getLong("inviteImgTime", 0);
            long lastReportTime = SP.getLong("installs_time", 0);
            Log.d("WelcomeActivity", "lastLogin_diff(s):" + (curr - lastLoginTime));
            // Drops the local DB records and the whole shared_file (profile, INDEX_URL,
            // timestamps) when any saved time is later than now, or when the last login is more
            // than 30 days (2,592,000 s) old. A login_time of 0 means the user never logged in and
            // never counts as expired. Example: a login 31 days ago gives a difference of
            // 2,678,400 s, so everything is cleared.
            if (lastLoginTime > curr || lastGetInviteImageTime > curr || lastReportTime > curr || ((curr - lastLoginTime) > (30 * 24 * 60 * 60) && lastLoginTime != 0)) {
                dbHelper.clearRecord();
                SharedPreferences.Editor edit = SP.edit();
                edit.clear();
                edit.commit();
            }

            //每隔三天删除一次记录文件
            SharedPreferences recordShare = getSharedPreferences(
                    "record_file",
                    Context.MODE_PRIVATE);
            // systemTime is kept in milliseconds and is 0 on first run, so on first run the file
            // is deleted and the time is recorded at once.
            long systemTime = recordShare.getLong("systemTime", 0);
            SharedPreferences.Editor edit = recordShare.edit();
            // Three days is 259,200,000 ms, small enough that the int product does not overflow
            // before it is compared as a long.
            if (System.currentTimeMillis() - systemTime > 3 * 24 * 60 * 60 * 1000) {
                edit.putLong("systemTime", System.currentTimeMillis());//更新
                edit.commit();
                // The record file sits in the youwen folder under the external storage root; a
                // missing file is skipped.
                String updatePath = Environment.getExternalStorageDirectory().getPath()
                        + "/youwen/" + "record.txt";
                File file = new File(updatePath);
                if (file.exists()) {
                    file.delete();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Routing reads MyApplication.indexUrl right after checkIndexUrl; with launch type 1, a
        // non-empty value skips the welcome screen and opens MainActivity.
        MyApplication.getSharedApplication().checkIndexUrl();
        if (launchType == 1) {
            if (MyApplication.indexUrl.length() > 0) {
                ShowMainActivity();
            } else {
                showWelcome();
            }
        } else {
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            finish();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent without the CODE extra is ignored.
        String code = intent.getStringExtra(CODE);
        if (code != null) {
            getResult(code);
        }
    }

    /**
     * 未登录时的欢迎页：轮播图、微信登录、隐藏的手机号登录
     */
    private void showWelcome() {
        // Inflates the welcome layout, fills the flipper, starts automatic flipping and wires both
        // login buttons; the listeners receive this activity so they can reach its shared tap and
        // dialog state.
        setContentView(R.layout.activity_welcome);
        viewFlipper = findViewById(R.id.welcome_flipper);
        for (int img : imgs) {
            ImageView iv = new ImageView(this);
            iv.setImageResource(img);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            viewFlipper.addView(iv);
        }
        viewFlipper.startFlipping();
        // The detector reports swipes back to this activity's OnGestureListener methods, mainly
        // onFling.
        gestureDetector = new GestureDetector(this, this);
        btnWxlogin = findViewById(R.id.welcome_btn_wxlogin);
        btnWxlogin.setOnClickListener(new WxLoginClickListener(this));
        findViewById(R.id.welcome_mob_login).setOnClickListener(new MobLoginClickListener(this));
    }

    /**
     * Called by WxLoginClickListener after it has shown the progress dialog. The install check
     * uses the shared MyApplication.WXapi, but the request goes through a fresh instance
     * registered with the app id. This method returns right after sending; getResult continues
     * once a CODE extra arrives in onNewIntent.
     */
    final void sendAuth()
    {
        // 验证微信是否已安装
        if(MyApplication.WXapi.isWXAppInstalled()){
            // 通过AppID将应用注册到微信中
            IWXAPI wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
            wxApi.registerApp("YOUR_WX_APP_ID");

            SendAuth.Req req = new SendAuth.Req();
            req.scope = WEIXIN_SCOPE;
            req.state = WEIXIN_STATE;
            wxApi.sendReq(req);
        }else{
            // Without WeChat the flow ends here, so the dialog opened by the click listener is
            // dismissed before the toast.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Toast.makeText(this, "请先安装微信!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * First step after authorization: exchanges the one-time code for an access token and openid,
     * then hands them to getUserInfo.
     */
    public void getResult(String code) {

        // Clears the dialog shown by WxLoginClickListener before showing the login dialog, so only
        // one remains on screen.
        dismissDlg();
        progressDialog = ProgressDialog.show(this, "", "正在登录...");

        String requestUrl = "https://api.weixin.qq.com:443/sns/oauth2/access_token?appid=" + "YOUR_WX_APP_ID" + "&secret=" + "YOUR_WX_APP_SECRET" + "&code=" + code + "&grant_type=" + "authorization_code";

        MyAnsyHttp.doGet(requestUrl, null, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed exchange only closes the dialog and prints the body, which may be null;
                // no message is shown to the user.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                String strResult = responseBody == null ? null : new String(responseBody);
                System.out.println(strResult);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String strResult = new String(responseBody);

                try {
                    // A response without access_token or openid, such as an error reply, makes
                    // getString throw, which ends the flow with the retry toast.
                    JSONObject obj = new JSONObject(strResult);
                    String access_token = obj.getString("access_token");
                    String openid = obj.getString("openid");
                    //获取用户信息
                    getUserInfo(access_token, openid);
                } catch (Exception e) {
                    e.printStackTrace();
                    dismissDlg();
                    Toast.makeText(WelComeActivity.this, "登录失败，请重试", Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public Header[] getRequestHeaders() {
                return null;
            }
        });

    }

    /**
     * Second step: fetches the WeChat profile for the token and openid and passes the whole JSON
     * to appLogin; the dialog stays open across the call.
     */
    public void getUserInfo(String access_token, String openid) {

        String requestUrl = "https://api.weixin.qq.com:443/sns/userinfo?access_token=" + access_token + "&openid=" + openid;
        MyAnsyHttp.doGet(requestUrl, null, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                String strResult = responseBody == null ? null : new String(responseBody);
                System.out.println(strResult);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String strResult = new String(responseBody);
                System.out.println(strResult);

                try {
                    JSONObject obj = new JSONObject(strResult);
                    // appLogin reads nickname, city, country, headimgurl, unionid, openid,
                    // province and sex with getString, so a profile missing any of them throws
                    // here and ends in the retry toast.
                    appLogin(obj);
                } catch (Exception e) {
                    e.printStackTrace();
                    dismissDlg();
                    Toast.makeText(WelComeActivity.this, "登录失败，请重试", Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public Header[] getRequestHeaders() {
                return null;
            }
        });

    }

    /**
     * Login by mobile number and password in a single request, used by MobLoginClickListener; it
     * stores the returned profile the same way the WeChat chain does, then opens MainActivity.
     */
    final void appMobileLogin(final String mob, final String pwd){
        RequestParams params = new RequestParams();
        // Timestamp in seconds; the same value goes into params and into the signed string.
        Long tsLong = System.currentTimeMillis() / 1000;

        params.put("timestamp", tsLong);
        params.put("account", "YOUR_WX_ACCOUNT_ID");
        params.put("mobile", mob);
        params.put("password", pwd);

        // deviceid is sent only when MyApplication.deviceId is non-empty; the same condition
        // guards it in paramStr below.
        if (MyApplication.deviceId != null && MyApplication.deviceId.length() > 0) {
            params.put("deviceid", MyApplication.deviceId);
        }
        params.put("os", "AOS");

        // checkInviteId yields either an empty string or a value starting with TG_, so this test
        // in practice separates no invite from an invite.
        if (inviteId.length() > 1) {
            params.put("inviteid", inviteId);
        }

        // paramStr repeats every params field except sign, in alphabetical key order, joined with
        // &; any field added to params needs the same entry and condition here. Example with no
        // device or invite id: account=A&mobile=M&os=AOS&password=P&timestamp=T.
        String paramStr = "account=" + "YOUR_WX_ACCOUNT_ID";

        if (MyApplication.deviceId != null && MyApplication.deviceId.length() > 0) {
            paramStr = paramStr + "&deviceid=" + MyApplication.deviceId;
        }
        if (inviteId.length() > 1) {
            paramStr = paramStr + "&inviteid=" + inviteId;
        }
        paramStr = paramStr + "&mobile=" + mob;
        paramStr = paramStr + "&os=" + "AOS";

        paramStr = paramStr + "&password=" + pwd;

        paramStr = paramStr + "&timestamp=" + tsLong;

        Log.d(TAG, "user/get2");
        // The signing key is appended last, and the result of MD5.sign goes into the sign
        // parameter; the key itself is not put into params.
        String keyStr = paramStr + "&key=" + "YOUR_SIGN_KEY";

        String signStr = MD5.sign(keyStr);
        params.put("sign", signStr);
        MyAnsyHttp.post("app/user/get2", params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Even when the request fails, the user is sent to MainActivity if indexUrl is
                // available after checkIndexUrl; otherwise the welcome screen stays.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                MyApplication.getSharedApplication().checkIndexUrl();
                if (MyApplication.indexUrl.length() > 0) {
                    ShowMainActivity();
                    finish();
                } else {
                    System.out.println("onFailure");
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                String strResult = new String(responseBody);
                System.out.println(strResult);

                try {
                    JSONObject obj = new JSONObject(strResult);
                    int result = obj.getInt("status");
                    // Status 0 means success, with data holding the profile; any other status
                    // shows the server's msg text.
                    if (result == 0) {
                        JSONObject info = obj.getJSONObject("data");
                        SharedPreferences.Editor editor = getSharedPreferences("shared_file", Context.MODE_PRIVATE).edit();
                        // Saves the current index URL together with the profile.
                        editor.putString("INDEX_URL", MyApplication.indexUrl);

                        // Each field is written only when it is non-empty, so an empty value keeps
                        // the previously stored one. A missing key throws before commit, so
                        // nothing from this response is saved.
                        if (info.getString("openid").length() > 0) {
                            MyApplication.openId = info.getString("openid");
                            editor.putString("openid", info.getString("openid"));
                        }
                        if (info.getString("city").length() > 0) {
                            editor.putString("city", info.getString("city"));
                        }
                        if (info.getString("country").length() > 0) {
                            editor.putString("country", info.getString("country"));
                        }
                        if (info.getString("headimgurl").length() > 0) {
                            editor.putString("headimgurl", info.getString("headimgurl"));
                        }
                        if (info.getString("province").length() > 0) {
                            editor.putString("province", info.getString("province"));
                        }
                        if (info.getString("nickname").length() > 0) {
                            // The nickname is stored after passing through Util.getRegularName,
                            // not as received.
                            String nickName = Util.getRegularName(info.getString("nickname"));
                            editor.putString("nickname", nickName);
                        }
                        if (info.getString("sex").length() > 0) {
                            editor.putString("sex", info.getString("sex"));
                        }
                        if (info.getString("unionid").length() > 0) {
                            editor.putString("unionid", info.getString("unionid"));
                        }
                        if (info.getString("source").length() > 0) {
                            editor.putString("source", info.getString("source"));
                        }
                        // onCreate compares this login_time, in seconds, for the 30-day expiry.
                        editor.putLong("login_time", System.currentTimeMillis() / 1000);

                        editor.commit();

                    } else {
                        Util.showMessageDialog(WelComeActivity.this, "", obj.getString("msg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after every parse outcome, including a non-zero status or bad JSON:
                // MainActivity opens whenever indexUrl is non-empty.
                MyApplication.getSharedApplication().checkIndexUrl();
                if (MyApplication.indexUrl.length() > 0) {
                    ShowMainActivity();
                    finish();
                }
            }

        });
    };

    /**
     * Third step: sends the WeChat profile plus device data (IMEI, model and version name from
     * Util) to mission/appLogin. On success it stores the profile and continues with
     * appGetServerUserInfo. Missing profile keys throw out to getUserInfo's handler.
     */
    private void appLogin(final JSONObject info) throws Exception {
        RequestParams params = new RequestParams();
        // nickName is the cleaned form from Util.getRegularName; both the request and the stored
        // value use it.
        final String nickName = Util.getRegularName(info.getString("nickname"));
        Long tsLong = System.currentTimeMillis() / 1000;
        String imei = Util.getIMEI(this);
        String modal = Util.getDeviceModal(this);
        final String version = Util.getVersionName(thisActivity);
        // Optional fields are added to params only when non-empty, and inviteid only when it is
        // longer than one character.
        params.put("account", "YOUR_WX_ACCOUNT_ID");
        if (MyApplication.deviceId != null && MyApplication.deviceId.length() > 0) {
            params.put("deviceid", MyApplication.deviceId);
        }
        if (info.getString("city").length() > 0) {
            params.put("city", info.getString("city"));
        }
        if (info.getString("country").length() > 0) {
            params.put("country", info.getString("country"));
        }
        if (info.getString("headimgurl").length() > 0) {
            params.put("headimgurl", info.getString("headimgurl"));
        }
        if (imei != null && imei.length() > 0) {
            params.put("imei", imei);
        }
        if (inviteId.length() > 1) {
            params.put("inviteid", inviteId);
        }
        params.put("timestamp", tsLong);
        if (info.getString("unionid").length() > 0) {
            params.put("unionid", info.getString("unionid"));
        }
        params.put("os", "AOS");
        if (info.getString("openid").length() > 0) {
            params.put("openid", info.getString("openid"));
        }
        if (info.getString("province").length() > 0) {
            params.put("province", info.getString("province"));
        }
        if (nickName.length() > 0) {
            params.put("nickname", nickName);
        }
        if (info.getString("sex").length() > 0) {
            params.put("sex", info.getString("sex"));
        }
        if (version != null && version.length() > 0) {
            params.put("version", version);
        }
        if (modal != null && modal.length() > 0) {
            params.put("modal", modal);
        }

        // Builds the string to sign from the same fields in alphabetical order, each guarded by
        // the same condition as in params. Example with only account, openid, os and timestamp
        // present: account=A&openid=O&os=AOS&timestamp=T.
        String paramStr = "account=" + "YOUR_WX_ACCOUNT_ID";
        if (info.getString("city").length() > 0) {
            paramStr = paramStr + "&city=" + info.getString("city");
        }
        if (info.getString("country").length() > 0) {
            paramStr = paramStr + "&country=" + info.getString("country");
        }
        if (MyApplication.deviceId != null && MyApplication.deviceId.length() > 0) {
            paramStr = paramStr + "&deviceid=" + MyApplication.deviceId;
        }
        if (info.getString("headimgurl").length() > 0) {
            paramStr = paramStr + "&headimgurl=" + info.getString("headimgurl");
        }
        if (imei != null && imei.length() > 0) {
            paramStr = paramStr + "&imei=" + Util.getIMEI(this);
        }
        if (inviteId.length() > 1) {
            paramStr = paramStr + "&inviteid=" + inviteId;
        }
        if (modal != null && modal.length() > 0) {
            paramStr = paramStr + "&modal=" + modal;
        }
        if (nickName.length() > 0) {
            paramStr = paramStr + "&nickname=" + nickName;
        }
        if (info.getString("openid").length() > 0) {
            paramStr = paramStr + "&openid=" + info.getString("openid");
        }
        paramStr = paramStr + "&os=" + "AOS";
        if (info.getString("province").length() > 0) {
            paramStr = paramStr + "&province=" + info.getString("province");
        }
        if (info.getString("sex").length() > 0) {
            paramStr = paramStr + "&sex=" + info.getString("sex");
        }
        paramStr = paramStr + "&timestamp=" + tsLong;
        if (info.getString("unionid").length() > 0) {
            paramStr = paramStr + "&unionid=" + info.getString("unionid");
        }
        if (version != null && version.length() > 0) {
            paramStr = paramStr + "&version=" + version;
        }
        // Same signing step as in appMobileLogin: the key goes last, and the MD5.sign result is
        // sent as sign.
        String keyStr = paramStr + "&key=" + "YOUR_SIGN_KEY";
        Log.d("appLogin", "paramStr=" + paramStr);
        String signStr = MD5.sign(keyStr);
        params.put("sign", signStr);

        // Read before the request so the callback can pass it to appGetServerUserInfo.
        final String unionid = info.getString("unionid");
        MyAnsyHttp.post("mission/appLogin", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String strResult = new String(responseBody);
                System.out.println(strResult);
                try {
                    JSONObject obj = new JSONObject(strResult);
                    // A non-zero status shows the server's msg and stops the chain, so
                    // appGetServerUserInfo never runs.
                    if (obj.getInt("status") != 0) {
                        dismissDlg();
                        Util.showMessageDialog(WelComeActivity.this, "", obj.getString("msg"));
                        return;
                    }
                    SharedPreferences.Editor editor = getSharedPreferences("shared_file", Context.MODE_PRIVATE).edit();
                    editor.putString("INDEX_URL", MyApplication.indexUrl);
                    // openid is stored unconditionally here, unlike the other fields, which are
                    // stored only when non-empty.
                    editor.putString("openid", info.getString("openid"));
                    if (info.getString("city").length() > 0) {
                        editor.putString("city", info.getString("city"));
                    }
                    if (info.getString("country").length() > 0) {
                        editor.putString("country", info.getString("country"));
                    }
                    if (info.getString("headimgurl").length() > 0) {
                        editor.putString("headimgurl", info.getString("headimgurl"));
                    }
                    if (info.getString("province").length() > 0) {
                        editor.putString("province", info.getString("province"));
                    }
                    if (info.getString("nickname").length() > 0) {
                        editor.putString("nickname", nickName);
                    }
                    if (info.getString("sex").length() > 0) {
                        editor.putString("sex", info.getString("sex"));
                    }
                    if (info.getString("unionid").length() > 0) {
                        editor.putString("unionid", info.getString("unionid"));
                    }
                    // login_time is set here, not in appGetServerUserInfo, so the 30-day check in
                    // onCreate counts from this point.
                    editor.putLong("login_time", System.currentTimeMillis() / 1000);
                    editor.commit();
                    MyApplication.openId = info.getString("openid");
                    // The dialog is left open; appGetServerUserInfo's callbacks dismiss it.
                    appGetServerUserInfo(unionid);
                } catch (JSONException e) {
                    e.printStackTrace();
                    dismissDlg();
                    Toast.makeText(WelComeActivity.this, "登录失败，请重试", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed request closes the dialog and shows the network toast only when a
                // response body came back; the user stays on the welcome screen.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                System.out.println("onFailure");
                String strResult = responseBody == null ? null : new String(responseBody);
                if (strResult != null) {
                    Toast.makeText(thisActivity, "网络异常，请稍后再试", Toast.LENGTH_LONG).show();
                }

            }

        });
    }

    /**
     * Final step of the WeChat chain: fetches the server's user record by unionid, stores its
     * fields and opens MainActivity when indexUrl is set.
     */
    private void appGetServerUserInfo(final String unionid) {
        RequestParams params = new RequestParams();
        Long tsLong = System.currentTimeMillis() / 1000;

        params.put("timestamp", tsLong);
        params.put("unionid", unionid);
        // The signed string is timestamp, then unionid when non-empty, followed by the key, e.g.
        // timestamp=T&unionid=U.
        String paramStr = "";
        paramStr = paramStr + "timestamp=" + tsLong;
        if (unionid.length() > 0) {
            paramStr = paramStr + "&unionid=" + unionid;
        }
        String keyStr = paramStr + "&key=" + "YOUR_SIGN_KEY";

        String signStr = MD5.sign(keyStr);
        params.put("sign", signStr);
        MyAnsyHttp.post("app/user/get", params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // As in appMobileLogin, a failure still opens MainActivity when indexUrl is
                // available.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                MyApplication.getSharedApplication().checkIndexUrl();
                if (MyApplication.indexUrl.length() > 0) {
                    ShowMainActivity();
                    finish();
                } else {
                    System.out.println("onFailure");
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                String strResult = new String(responseBody);
                System.out.println(strResult);

                try {
                    JSONObject obj = new JSONObject(strResult);
                    int result = obj.getInt("status");
                    if (result == 0) {
                        JSONObject info = obj.getJSONObject("data");

                        // Stores the same fields as appMobileLogin's callback, including source,
                        // but leaves login_time as appLogin set it.
                        SharedPreferences.Editor editor = getSharedPreferences("shared_file", Context.MODE_PRIVATE).edit();

                        editor.putString("INDEX_URL", MyApplication.indexUrl);
                        if (info.getString("openid").length() > 0) {
                            MyApplication.openId = info.getString("openid");
                            editor.putString("openid", info.getString("openid"));
                        }
                        if (info.getString("city").length() > 0) {
                            editor.putString("city", info.getString("city"));
                        }
                        if (info.getString("country").length() > 0) {
                            editor.putString("country", info.getString("country"));
                        }
                        if (info.getString("headimgurl").length() > 0) {
                            editor.putString("headimgurl", info.getString("headimgurl"));
                        }
                        if (info.getString("province").length() > 0) {
                            editor.putString("province", info.getString("province"));
                        }
                        if (info.getString("nickname").length() > 0) {
                            editor.putString("nickname", Util.getRegularName(info.getString("nickname")));
                        }
                        if (info.getString("sex").length() > 0) {
                            editor.putString("sex", info.getString("sex"));
                        }
                        if (info.getString("unionid").length() > 0) {
                            editor.putString("unionid", info.getString("unionid"));
                        }
                        if (info.getString("source").length() > 0) {
                            editor.putString("source", info.getString("source"));
                        }
                        editor.commit();

                    } else {

                        Util.showMessageDialog(WelComeActivity.this, "", obj.getString("msg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Navigation runs regardless of status or parse errors; if indexUrl is empty, the
                // welcome screen stays with the dialog dismissed.
                MyApplication.getSharedApplication().checkIndexUrl();
                if (MyApplication.indexUrl.length() > 0) {
                    ShowMainActivity();
                    finish();
                }
            }

        });
    }

    /**
     * Opens MainActivity and closes this screen; every login callback reaches the main screen
     * through this method.
     */
    public void ShowMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }


    private Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            // Message 100 opens HomeActivity and closes this screen; other message codes only
            // reach the default handling.
            switch (msg.what) {
                case 100: {
                    Intent intent = new Intent(WelComeActivity.this, HomeActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Static so other screens can close the welcome screen; clearing thisActivity makes later
     * calls do nothing.
     */
    public static void doFinish() {
        if (thisActivity != null) {
            thisActivity.finish();
            thisActivity = null;
        }

    }

    /**
     * Static so the click listeners and callbacks can close the shared dialog; the reference is
     * kept, so calling it again dismisses the same dialog.
     */
    public static void dismissDlg() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Notification that a touch-screen press occurred. Will always have one
     * motion ACTION_DOWN.
     *
     * @param e The motion event that occurred.
     * @return True if the event is consumed, otherwise false.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch stops the automatic slide changes; onFling restarts them after a swipe.
        viewFlipper.stopFlipping();
        viewFlipper.setAutoStart(false);
        // Returns whatever the detector reports as consumed.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {

        // A horizontal swipe of more than 120 px changes the slide. A finger moving right (e.g. x
        // from 100 to 300, +200) shows the previous slide with the right-push animations, and
        // moving left shows the next; either way automatic flipping restarts.
        if (e2.getX() - e1.getX() > 120) {

            Animation rInAnim = AnimationUtils.loadAnimation(this,
                    R.anim.push_right_in);
            Animation rOutAnim = AnimationUtils.loadAnimation(this,
                    R.anim.push_right_out);
            viewFlipper.setInAnimation(rInAnim);
            viewFlipper.setOutAnimation(rOutAnim);
            viewFlipper.showPrevious();
            viewFlipper.startFlipping();
            return true;
        } else if (e2.getX() - e1.getX() < -120) {

            Animation lInAnim = AnimationUtils.loadAnimation(this,
                    R.anim.push_left_in);
            Animation lOutAnim = AnimationUtils.loadAnimation(this,
                    R.anim.push_left_out);
            viewFlipper.setInAnimation(lInAnim);
            viewFlipper.setOutAnimation(lOutAnim);
            viewFlipper.showNext();
            viewFlipper.startFlipping();
            return true;
        }
        // Shorter swipes change nothing but still count as handled, so automatic flipping stays
        // stopped.
        return true;

    }

    /**
     * Picks up an invite code from the clipboard, only for users without a stored source.
     */
    private String checkInviteId() {
        String strInviteId = "";
        String sourceStr = (String) SharedPreferencesUtil.getData(thisActivity, "source", "");
        Log.d(TAG, "checkInviteId: sourceStr:" + sourceStr);
        // A stored source that is neither empty nor the literal text null means the user already
        // has one, so the clipboard is not read.
        if (sourceStr.length() > 0 && !sourceStr.equals("null")) {
            Log.d(TAG, "checkInviteId: has source ,return empty ");
        } else {
            // API 12 and above use the ClipData clipboard; older versions use the text-only
            // clipboard.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboardManager.hasPrimaryClip()) {
                    // An empty clip, or a non-text first item whose getText is null, throws inside
                    // the try and leaves the code empty.
                    try {
                        ClipData clip = clipboardManager.getPrimaryClip();
                        ClipData.Item item = clip.getItemAt(0);
                        strInviteId = item.getText().toString().trim();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else {
                android.text.ClipboardManager c = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (c.hasText()) {
                    //复制的内容
                    strInviteId = c.getText().toString().trim();
                }
            }

            // Only text starting with TG_ counts as an invite code; for example, TG_123 is kept
            // and anything else becomes empty.
            strInviteId = strInviteId.startsWith("TG_") ? strInviteId : "";
        }
        return strInviteId;
    }
}
