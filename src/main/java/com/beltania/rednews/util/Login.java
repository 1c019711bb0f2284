/*
 * Logs a user in either through WeChat OAuth or with a mobile number and password, stores the
 * returned profile in the private SHARED_FILE preferences, and reports the outcome through
 * LoginCallBackInterface. The WeChat path is a chain of asynchronous calls: sendAuth asks the
 * WeChat app for a code, getResult trades that code for an access token, getUserInfo fetches the
 * profile, appLogin registers it with the app server, and appGetServerUserInfo reloads the
 * server's copy before onLoginOk fires. Every app-server request is signed by joining its
 * parameters in ascending key order, appending the sign key and passing the result to MD5.sign.
 * Failures in the callbacks call loginListener without a null check, so SetLoginListener must be
 * called before a request starts.
 */
package com.beltania.rednews.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.beltania.rednews.WelComeActivity;
import com.beltania.rednews.application.MyApplication;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Login {
	/**
	 * Fixed scope and state values placed on each authorization request that sendAuth builds.
	 */
	private static final String WEIXIN_SCOPE = "snsapi_userinfo";
	private static final String WEIXIN_STATE = "login_state";
    public static final String CODE = "code";
	public static final String TYPE = "type";
	private Context context;
	private LoginCallBackInterface loginListener;
	private String TAG = "Login";
	/**
	 * getResult replaces this with its own dialog, so every step after it dismisses that one
	 * rather than the one given to the constructor.
	 */
	private ProgressDialog progressDialog;
	IWXAPI wxapi;
	
	public Login(final Context ctx,final ProgressDialog pdlg){
		this.context = ctx;
		this.progressDialog = pdlg;
	}
	
	/**
	 * Within one login run, onLoginOk fires only after the last step stores the profile;
	 * onLoginFail can fire from any step.
	 */
	public interface LoginCallBackInterface {
		void onLoginOk();
		void onLoginFail();
	}
	
	public void SetLoginListener(LoginCallBackInterface listener){
		this.loginListener = listener;
	}
	
	/**
	 * Returns right away; the authorization code that getResult needs does not come back through
	 * this method.
	 */
	public void sendAuth(){
		if (MyApplication.WXapi.isWXAppInstalled()) {
			// send oauth request
			final SendAuth.Req req = new SendAuth.Req();
			req.scope = WEIXIN_SCOPE;
			req.state = WEIXIN_STATE;
			MyApplication.WXapi.sendReq(req);
		}else{
			// Without WeChat installed the flow stops here with a toast and no listener call, so
			// onLoginFail is not sent in this case.
			if(progressDialog != null){
				progressDialog.dismiss();
			}
			Toast.makeText(context, "请先安装微信!", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Trades the WeChat authorization code for an access token and openid, logs the request, then
	 * hands off to getUserInfo; the progress dialog shown here stays up until a later step ends
	 * the chain.
	 */
	public void getResult(String code){
		// Closes the welcome screen's dialog first so only the new "logging in" dialog is on
		// screen.
		WelComeActivity.dismissDlg();
		progressDialog = ProgressDialog.show(context, "", "正在登录...");
		Log.e(TAG, "login1");
		final StringBuffer locationUrl = new StringBuffer();
		locationUrl.append("https://api.weixin.qq.com:443/sns/oauth2/access_token?appid=")
		.append(Constants.APP_ID).append("&secret=")
		.append(Constants.APP_SECRET).append("&code=")
		.append(code).append("&grant_type=authorization_code");
		final String url = locationUrl.toString();
		// The log lives under the app's private files directory at youwen/login_info.txt and is
		// opened in append mode, so entries from earlier logins remain.
		final String path = context.getFilesDir().getPath()+"/youwen/login_info.txt";
		SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");//设置日期格式
		final String format=dateFormat.format(new Date(System.currentTimeMillis()));
		// This thread runs independently of the request below, so a response callback that finds
		// fileWriter still null skips logging its part.
		new Thread(new Runnable() {
			public void run() {
				record="------------------"+format+"-----------------------------@@@@";
				// the app secret is masked before the url goes into the log file
				record+=url.replace(Constants.APP_SECRET, "***");
				file=new File(path);
				if (file != null) {
					if (!file.exists()) {
						try {
							// Parent directories are created before createNewFile; if this fails,
							// only a stack trace is printed and the FileWriter below throws
							// instead, leaving fileWriter null.
							file.getParentFile().mkdirs();
							file.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				try {
					// Closes a writer left open by an earlier getResult on this same object before
					// a new one is opened.
					if (fileWriter != null) {
						fileWriter.close();
					}
					fileWriter = new FileWriter(file, true);
					fileWriter.write(record);
					fileWriter.flush();
				} catch (Exception e) {
					e.printStackTrace();
					// A null fileWriter switches off all later log writes for this login, since
					// every write checks it first.
					fileWriter = null;
				}
			}
		}).start();
		MyAnsyHttp.doGet(url,null,new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
				String strResult = new String(responseBody);
				record="@@@@ result:"+strResult+"@@@@";
				if(fileWriter != null){
					new Thread(new Runnable() {
						public void run() {
							try {
								fileWriter.write(record);
								fileWriter.flush();
							} catch (Exception e) {
								e.printStackTrace();
								fileWriter = null;
							}
						}
					}).start();
				}
				System.out.println(strResult);

				Log.e(TAG, "login2");
				JSONObject obj;
				try {
					obj = new JSONObject(strResult);
					// getString throws when the reply has no access_token or openid, such as an
					// error reply, and the catch below ends the login with onLoginFail.
					String access_token = obj.getString("access_token");
					String openid = obj.getString("openid");
					// The literal "shared_file" is the same file as Constants.SHARED_FILE, so
					// real_openid sits next to the profile fields saved later.
					SharedPreferences shared = context.getSharedPreferences("shared_file", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = shared.edit();
					editor.putString("real_openid", openid);
					editor.commit();
					getUserInfo(access_token,openid);
				} catch (Exception e) {
					e.printStackTrace();
					if(progressDialog != null){
						progressDialog.dismiss();
					}
					loginListener.onLoginFail();
				}
			}
		       
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
				Log.e(TAG, "login3");
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				loginListener.onLoginFail();
				if(fileWriter != null && error != null && !TextUtils.isEmpty(error.toString())){
					new Thread(new Runnable() {
						public void run() {
							try {
								fileWriter.write("@@@@ result:"+error.toString()+"@@@@");
								fileWriter.flush();
							} catch (Exception e) {
								e.printStackTrace();
								fileWriter = null;
							}
						}
					}).start();
				}
			}

			@Override
			public Header[] getRequestHeaders() {
				return null;
			}
		});
	}
	
	String record="";
	File file = null;
	FileWriter fileWriter = null;
	
	/**
	 * Fetches the WeChat profile using the token and openid from getResult, logs the request and
	 * reply, then passes the parsed profile to appLogin.
	 */
	public void getUserInfo(String access_token,String openid){
		final StringBuffer locationUrl = new StringBuffer();
		locationUrl.append("https://api.weixin.qq.com:443/sns/userinfo?access_token=")
		.append(access_token).append("&openid=").append(openid);
		final String url = locationUrl.toString();
		record=url;
		if(fileWriter != null){
			new Thread(new Runnable() {
				public void run() {
					try {
						fileWriter.write("@@@@"+record+"@@@@");
						fileWriter.flush();
					} catch (Exception e) {
						e.printStackTrace();
						fileWriter = null;
					}
				}
			}).start();
		}
		MyAnsyHttp.doGet(url,null,new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
				Log.e(TAG, "login4");
				String strResult = new String(responseBody);
				record="@@@@ result:"+strResult+"@@@@";
				if(fileWriter != null){
					new Thread(new Runnable() {
						public void run() {
							try {
								fileWriter.write(record);
								fileWriter.flush();
							} catch (Exception e) {
								e.printStackTrace();
								fileWriter = null;
							}
						}
					}).start();
				}
				System.out.println(strResult);
				JSONObject obj;
				try {
					obj = new JSONObject(strResult);
					// appLogin throws whenever a profile field it reads is missing, and that
					// exception lands in this catch as a login failure.
					appLogin(obj);
				} catch (Exception e) {
					e.printStackTrace();
					if(progressDialog != null){
						progressDialog.dismiss();
					}
					loginListener.onLoginFail();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
				Log.e(TAG, "login5");
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				loginListener.onLoginFail();
				if(fileWriter != null && error != null && !TextUtils.isEmpty(error.toString())){
					new Thread(new Runnable() {
						public void run() {
							try {
								fileWriter.write("@@@@ result:"+error.toString()+"@@@@");
								fileWriter.flush();
							} catch (Exception e) {
								e.printStackTrace();
								fileWriter = null;
							}
						}
					}).start();
				}
			}

			@Override
			public Header[] getRequestHeaders() {
				return null;
			}
		});
	}
	
	/**
	 * Password login that skips WeChat. The signed string lists account, deviceid, inviteid,
	 * mobile, os, password and timestamp in ascending key order, so with no deviceid or inviteid,
	 * mobile M, password P and timestamp 100 it is
	 * "account=ACCOUNT&mobile=M&os=AOS&password=P&timestamp=100&key=SIGN_KEY".
	 */
	public void appMobileLogin(String mob,String pwd){
		RequestParams params = new RequestParams();
		// The timestamp is in whole seconds, and the same value goes into both params and the sign
		// string.
		Long tsLong = System.currentTimeMillis()/1000;
		params.put("timestamp", tsLong);
		params.put("account", Constants.ACCOUNT);
		params.put("mobile", mob);
		params.put("password", pwd);
		if(MyApplication.deviceId != null && MyApplication.deviceId.length() > 0)
			params.put("deviceid", MyApplication.deviceId);
		params.put("os", Constants.OS);
		// Only an inviteId longer than one character is sent; for example, "7" is left out while
		// "12" is included, and the sign string uses the same test.
		if(MyApplication.inviteId.length() > 1)
			params.put("inviteid", MyApplication.inviteId);
		// The sign string repeats the params in ascending key order, so a new parameter has to be
		// added both to params and to this string, in its sorted place.
		String paramStr = "account="+Constants.ACCOUNT;//1.account
		if(MyApplication.deviceId != null && MyApplication.deviceId.length() > 0)
			paramStr += "&deviceid="+MyApplication.deviceId;//deviceId
		if(MyApplication.inviteId.length() > 1)
			paramStr += "&inviteid="+MyApplication.inviteId;//inviteId
		paramStr += "&mobile="+mob;
		paramStr += "&os="+Constants.OS;//os
		paramStr += "&password="+pwd;//password
		paramStr += "&timestamp="+tsLong;//timestamp
		Log.d(TAG, "user/get2");
		paramStr += "&key="+Constants.SIGN_KEY;//sign str
		String signStr = MD5.sign(paramStr);
		params.put("sign", signStr);

		MyAnsyHttp.post("app/user/get2", params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
				// The dialog is dismissed first because every branch below ends the flow.
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				String strResult = new String(responseBody);
				System.out.println(strResult);
				try {
					JSONObject obj = new JSONObject(strResult);
					// A status of 0 means success; any other status shows the server's msg text
					// and fails the login.
					if(obj.getInt("status") == 0){
						JSONObject info = obj.getJSONObject("data");
						SharedPreferences shared = context.getSharedPreferences(Constants.SHARED_FILE, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = shared.edit();
						editor.putString(Constants.INDEX_URL, MyApplication.indexUrl);
						// Each field is written only when it is non-empty, so an empty value keeps
						// whatever an earlier login saved; a missing key makes getString throw,
						// which the JSONException catch turns into a failure.
						if(info.getString("openid").length() > 0){
							MyApplication.openId = info.getString("openid");
							editor.putString("openid", info.getString("openid"));
						}
						if(info.getString("city").length() > 0)
							editor.putString("city", info.getString("city"));
						
						if(info.getString("country").length() > 0)
							editor.putString("country", info.getString("country"));
						
						if(info.getString("headimgurl").length() > 0)
							editor.putString("headimgurl", info.getString("headimgurl"));
						
						if(info.getString("province").length() > 0)
							editor.putString("province", info.getString("province"));
						
						if(info.getString("nickname").length() > 0){
							String nickName = Util.getRegularName(info.getString("nickname"));
							editor.putString("nickname", nickName);
						}
						
						if(info.getString("sex").length() > 0)
							editor.putString("sex", info.getString("sex"));
						
						if(info.getString("unionid").length() > 0)
							editor.putString("unionid", info.getString("unionid"));
						
						if(info.getString("source").length() > 0)
							editor.putString("source", info.getString("source"));

						editor.putLong(Constants.LOGIN_TIME, System.currentTimeMillis()/1000);//记录登录时间
						editor.commit();
					}else{
						Util.showMessageDialog(context, "", obj.getString("msg"));
						loginListener.onLoginFail();
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					loginListener.onLoginFail();
					return;
				}
				// Reached only after status 0 and a committed write; both error branches return
				// before this point.
				loginListener.onLoginOk();
			}

			@Override
	        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				loginListener.onLoginFail();
				System.out.println("onFailure");
			}
		});
	}
	
	/**
	 * Registers the WeChat profile with the app server. It builds params and a matching sign
	 * string in ascending key order from account through version, leaving out empty fields. On
	 * success it saves the profile and moves on to appGetServerUserInfo. Any missing key in info
	 * makes it throw to getUserInfo's catch before the request is sent.
	 */
	private void appLogin(final JSONObject info) throws Exception{
		Log.d(TAG, "appLogin");
		RequestParams params = new RequestParams();
		String nickName = Util.getRegularName(info.getString("nickname"));
		Long tsLong = System.currentTimeMillis()/1000;
		// The IMEI stays empty when Util.getIMEI throws, and it is then left out of both params
		// and the signature.
		String imei = "";
		try{
			imei = Util.getIMEI(context);
		}catch(Exception e){
			
		}
		String modal = Util.getDeviceModal(context);
		String version = Util.getVersionName(context);
		String deviceId=MyApplication.deviceId;
		
		params.put("account", Constants.ACCOUNT);
		if(deviceId != null && deviceId.length() > 0)
			params.put("deviceid", deviceId);
		
		if(info.getString("city").length() > 0)
			params.put("city", info.getString("city"));
		
		if(info.getString("country").length() > 0)
			params.put("country", info.getString("country"));
		
		if(info.getString("headimgurl").length() > 0)
			params.put("headimgurl", info.getString("headimgurl"));
		
		if(imei != null && imei.length() > 0)
			params.put("imei", imei);

		Log.e(TAG, "inviteid:"+MyApplication.inviteId);
		if(MyApplication.inviteId.length() > 1)
			params.put("inviteid", MyApplication.inviteId);
		params.put("timestamp", tsLong);
		
		if(info.getString("unionid").length() > 0)
			params.put("unionid", info.getString("unionid"));
		
		params.put("os", Constants.OS);
		if(info.getString("openid").length() > 0)
			params.put("openid", info.getString("openid"));
		
		if(info.getString("province").length() > 0)
			params.put("province", info.getString("province"));
		
		if(nickName.length() > 0)
			params.put("nickname", nickName);
		
		if(info.getString("sex").length() > 0)
			params.put("sex", info.getString("sex"));
		
		if(version != null && version.length() > 0)
			params.put("version", version);
		
		if(modal != null && modal.length() > 0)
			params.put("modal", modal);
		
		// With only the required fields present, this yields
		// "account=ACCOUNT&os=AOS&timestamp=100" before the key is added; each optional field is
		// inserted at its alphabetical position.
		String paramStr = "account="+Constants.ACCOUNT;//1.account
		
		if(info.getString("city").length() > 0)
			paramStr += "&city="+info.getString("city");//city
		
		if(info.getString("country").length() > 0)
			paramStr += "&country="+info.getString("country");//country
		
		if(deviceId != null && deviceId.length() > 0)
			paramStr += "&deviceid="+deviceId;//deviceId
		
		if(info.getString("headimgurl").length() > 0)
			paramStr += "&headimgurl="+info.getString("headimgurl");//headimgurl
		
		if(imei != null && imei.length() > 0)
			paramStr += "&imei="+imei;//imei

		Log.e(TAG, "inviteid:"+MyApplication.inviteId);
		if(MyApplication.inviteId.length() > 1)
			paramStr += "&inviteid="+MyApplication.inviteId;//inviteId
		
		if(modal != null && modal.length() > 0)
			paramStr += "&modal="+modal;//modal
		
		if(nickName.length() > 0)
			paramStr += "&nickname="+nickName;//nickname
		
		if(info.getString("openid").length() > 0)
			paramStr += "&openid="+info.getString("openid");//openid

		paramStr += "&os="+Constants.OS;//os
		
		if(info.getString("province").length() > 0)
			paramStr += "&province="+info.getString("province");//province
		
		if(info.getString("sex").length() > 0)
			paramStr += "&sex="+info.getString("sex");//sex
		
		paramStr += "&timestamp="+tsLong;//timestamp
		
		if(info.getString("unionid").length() > 0)
			paramStr += "&unionid="+info.getString("unionid");//unionid
		
		if(version != null && version.length() > 0)
			paramStr += "&version="+version;//version
		
		// keyStr is kept apart from paramStr so the debug log below prints the parameters without
		// the sign key.
		String keyStr = paramStr + "&key="+Constants.SIGN_KEY;//sign str
		
		Log.d("appLogin", "paramStr="+paramStr);
		
		String signStr = MD5.sign(keyStr);
		params.put("sign", signStr);
		
		// The unionid is read here so the next step can use it; a missing key throws before the
		// request is sent.
		final String unionid = info.getString("unionid");

		MyAnsyHttp.post("mission/appLogin", params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
				Log.e(TAG, "login6");
				String strResult = new String(responseBody);
				System.out.println(strResult);
				try {
						JSONObject obj = new JSONObject(strResult);
						if(obj.getInt("status") != 0){
							if(progressDialog != null){
								progressDialog.dismiss();
							}
							Util.showMessageDialog(context, "", obj.getString("msg"));
							loginListener.onLoginFail();
							return;
						}
						SharedPreferences shared = context.getSharedPreferences(Constants.SHARED_FILE, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = shared.edit();
						editor.putString(Constants.INDEX_URL, MyApplication.indexUrl);
						
						// Unlike the other fields, openid is written even when it is empty.
						editor.putString("openid", info.getString("openid"));
						
						if(info.getString("city").length() > 0)
							editor.putString("city", info.getString("city"));
						
						if(info.getString("country").length() > 0)
							editor.putString("country", info.getString("country"));
						
						if(info.getString("headimgurl").length() > 0)
							editor.putString("headimgurl", info.getString("headimgurl"));
						
						if(info.getString("province").length() > 0)
							editor.putString("province", info.getString("province"));
						
						// The test uses the raw nickname but stores the cleaned nickName computed
						// before the request.
						if(info.getString("nickname").length() > 0)
							editor.putString("nickname", nickName);
						
						if(info.getString("sex").length() > 0)
							editor.putString("sex", info.getString("sex"));
						
						if(info.getString("unionid").length() > 0)
							editor.putString("unionid", info.getString("unionid"));

						// LOGIN_TIME is set in this step only; appGetServerUserInfo leaves it
						// unchanged.
						editor.putLong(Constants.LOGIN_TIME, System.currentTimeMillis()/1000);//记录登录时间
						editor.commit();
						MyApplication.openId = info.getString("openid");
						// The dialog stays open through this call, and appGetServerUserInfo
						// dismisses it.
						appGetServerUserInfo(unionid);
				} catch (JSONException e) {
					e.printStackTrace();
					if(progressDialog != null){
						progressDialog.dismiss();
					}
					loginListener.onLoginFail();
				}
			}

			@Override
	        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.e(TAG, "login7");
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				loginListener.onLoginFail();
				System.out.println("onFailure");
				// new String(null) throws when there is no body, leaving strResult null, so the
				// toast appears only when the server sent some body.
				String strResult = null;
				try{
					strResult = new String(responseBody);
				}catch(Exception e){
					e.printStackTrace();
				}
				if(strResult != null){
					Toast.makeText(context, "网络异常，请稍后再试", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	/**
	 * Final WeChat step: it reloads the user record by unionid and overwrites the saved profile
	 * with the server's values before onLoginOk. For example, with timestamp 100 and unionid u1,
	 * the signed string is "timestamp=100&unionid=u1&key=SIGN_KEY"; an empty unionid is still sent
	 * as a parameter but drops out of the string.
	 */
	private void appGetServerUserInfo(String unionid){
		RequestParams params = new RequestParams();
		Long tsLong = System.currentTimeMillis()/1000;
		params.put("timestamp", tsLong);
		params.put("unionid", unionid);
		String paramStr = "";
		paramStr += "timestamp="+tsLong;//timestamp
		if(unionid.length() > 0)
			paramStr += "&unionid="+unionid;//unionid
		
		paramStr += "&key="+Constants.SIGN_KEY;//sign str
		String signStr = MD5.sign(paramStr);
		params.put("sign", signStr);

		MyAnsyHttp.post("app/user/get", params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
				Log.e(TAG, "login8");
				// The dialog is dismissed up front because each branch below ends the whole chain.
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				String strResult = new String(responseBody);
				System.out.println(strResult);
				try {
					JSONObject obj = new JSONObject(strResult);
					if(obj.getInt("status") == 0){
						JSONObject info = obj.getJSONObject("data");
						SharedPreferences shared = context.getSharedPreferences(Constants.SHARED_FILE, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = shared.edit();
						editor.putString(Constants.INDEX_URL, MyApplication.indexUrl);
						if(info.getString("openid").length() > 0){
							MyApplication.openId = info.getString("openid");
							editor.putString("openid", info.getString("openid"));
						}
						if(info.getString("city").length() > 0)
							editor.putString("city", info.getString("city"));
						
						if(info.getString("country").length() > 0)
							editor.putString("country", info.getString("country"));
						
						if(info.getString("headimgurl").length() > 0)
							editor.putString("headimgurl", info.getString("headimgurl"));
						
						if(info.getString("province").length() > 0)
							editor.putString("province", info.getString("province"));
						
						if(info.getString("nickname").length() > 0)
							editor.putString("nickname", Util.getRegularName(info.getString("nickname")));
						
						if(info.getString("sex").length() > 0)
							editor.putString("sex", info.getString("sex"));
						
						if(info.getString("unionid").length() > 0)
							editor.putString("unionid", info.getString("unionid"));
						
						// source is saved only from server replies such as this one and
						// appMobileLogin's, never from the WeChat profile.
						if(info.getString("source").length() > 0)
							editor.putString("source", info.getString("source"));

						editor.commit();
						System.out.print("6a6");
					}else{
						Util.showMessageDialog(context, "", obj.getString("msg"));
						loginListener.onLoginFail();
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					loginListener.onLoginFail();
					return;
				}
				// This is the only place where the WeChat path reports success.
				loginListener.onLoginOk();
			}

			@Override
	        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.e(TAG, "login9");
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				loginListener.onLoginFail();
				System.out.println("onFailure");
			}
		});
	}
}
