/*
 * Chooses the backend base URL at startup, fetches the remote app config from it, then opens
 * WelComeActivity. In test mode onCreate waits one second, so a tap on the layout can reveal
 * buttons for choosing a local or custom server. Every other path goes through permission(), which
 * asks for external-storage write access and then starts a checking thread. The threads set the
 * static BASE_URL of MyAnsyHttp or MyAnsyHttps and report through mHandler: message 100 posts the
 * signed config request and message 200 opens the next screen. clear() wipes stored login and
 * record data when the server is switched.
 */
package com.beltania.rednews;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.beltania.rednews.application.MyApplication;
import com.beltania.rednews.ke.MyAnsyHttps;
import com.beltania.rednews.util.Constants;
import com.beltania.rednews.util.MD5;
import com.beltania.rednews.util.MyAnsyHttp;
import com.beltania.rednews.util.PermissionUtil;
import com.beltania.rednews.util.Util;
import com.beltania.youwen.R;
import com.beltania.youwen.db.DBOpenHelper;
import com.yanzhenjie.permission.AndPermission;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页
 */
public class SplashActivity extends Activity implements OnClickListener {
	public Button bt_test_local,bt_test_release;
	public TextView tv_test_update;
	public RelativeLayout rl;
	/**
	 * Holds the config's aos_mod_switch value and is passed on as the "type" extra; it stays 1
	 * until a config response with status 0 sets it.
	 */
	int mode = 1;
	public AlertDialog alertDialog;
	public EditText et_ip;
	public EditText et_port;
	/**
	 * Cleared when the layout is tapped in test mode, which stops the one-second delayed auto
	 * start so the tester can pick a server by hand.
	 */
	public boolean isAuto = true;
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);


		// A non-root instance is closed at once when started by a launcher MAIN intent or by any
		// VIEW intent, so the existing task is shown instead. By Java precedence the && pair is
		// tested first, and the VIEW test stands on its own.
		if (!isTaskRoot()) {
			Intent intent = getIntent();
			if (intent != null) {
				String action = intent.getAction();
				if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action) ||Intent.ACTION_VIEW.equals(action)) {
					finish();
					return;
				}
			}
		}
		MyApplication.tag = 1;
		Log.e("SplashActivity", "splash,tag="+MyApplication.tag);
		bt_test_local = findViewById(R.id.bt_test_local);
		bt_test_release = findViewById(R.id.bt_test_release);
		tv_test_update = findViewById(R.id.tv_test_update);
		rl = findViewById(R.id.rl);
		bt_test_local.setOnClickListener(this);
		bt_test_release.setOnClickListener(this);
		tv_test_update.setOnClickListener(this);
		// setFlags replaces all paint flags with the underline flag, so anti-aliasing has to be
		// switched back on in the next line.
		tv_test_update.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv_test_update.getPaint().setAntiAlias(true);

		// In test mode the choice waits one second. A stored test_url that is neither empty nor
		// one of the two listed addresses is reused and goes straight to message 100, skipping
		// both the server check and the permission request.
		if (Constants.IS_TEST){
			rl.setOnClickListener(this);
			rl.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isAuto){
						SharedPreferences test = getSharedPreferences("test", MODE_PRIVATE);
						String testUrl = test.getString("test_url", "");
						if (TextUtils.isEmpty(testUrl)){
							permission(0);
						} else if ("http://203.0.113.7/".equals(testUrl) || "https://yw.news.example/".equals(testUrl)){
							permission(0);
						} else{
							MyAnsyHttp.BASE_URL = testUrl;
							Message msg = new Message();
							msg.what = 100;
							mHandler.sendMessage(msg);
						}
					}
				}
			}, 1000);
		} else {
			permission(0);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.bt_test_local :
				// Uses the ip and port saved from the dialog; CheckLocalServerThread type 0
				// reports message 3 if either of them is missing.
				permission(1);
				break;
			case R.id.bt_test_release:
				SharedPreferences login =  getApplication().getSharedPreferences("shared_file",
						Activity.MODE_PRIVATE);
				String openID = login.getString("openid","");
				// Stored data is wiped only when an openid exists, so data saved while using
				// another server is not carried over to the release server.
				if (!TextUtils.isEmpty(openID)){
					clear();
				}
				permission(0);
				break;
			case R.id.rl:
				isAuto = false;
				testShow();
				break;
			case R.id.tv_test_update:
				// The dialog is built once and then reused. Its fields are prefilled from the
				// saved local_ip and local_port only when both values are non-empty.
				if (alertDialog == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
					View dialog = LayoutInflater.from(SplashActivity.this).inflate(
							R.layout.dialog_test, null);
					alertDialog = builder.setView(dialog).create();
					et_ip = dialog.findViewById(R.id.et_ip);
					et_port = dialog.findViewById(R.id.et_port);

					SharedPreferences sp = getSharedPreferences("test", MODE_PRIVATE);
					String ip = sp.getString("local_ip", "");
					String port = sp.getString("local_port", "");
					if (!TextUtils.isEmpty(ip) && !TextUtils.isEmpty(port)){
						et_ip.setText(ip);
						et_port.setText(port);
					}

					TextView tv_dialog_negative = dialog.findViewById(R.id.tv_dialog_negative);
					TextView tv_dialog_positive = dialog.findViewById(R.id.tv_dialog_positive);
					tv_dialog_negative.setText("取消");
					tv_dialog_negative.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							alertDialog.dismiss();
						}
					});
					tv_dialog_positive.setText("登录");
					tv_dialog_positive.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							// Type 2 reads the ip and port typed into the dialog and saves them
							// when both are filled.
							permission(2);
							alertDialog.dismiss();
						}
					});
					alertDialog.getWindow().setBackgroundDrawableResource(R.color.trans);
					alertDialog.show();

					alertDialog.getWindow().setLayout(dip2px(270),dip2px(200));
				} else {
					alertDialog.show();
				}

				break;
		}
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating: 270 dp at density 2.0 gives
	 * 540.5, which is cast to 540. The density comes from the system display metrics, not this
	 * activity's resources.
	 */
	public int dip2px( float dpValue) {
		final float scale = Resources.getSystem().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public void testShow() {
		bt_test_local.setVisibility(View.VISIBLE);
		bt_test_release.setVisibility(View.VISIBLE);
		tv_test_update.setVisibility(View.VISIBLE);
	}

	/**
	 * Maps type to a checking thread: 0 probes the public server, 1 uses the saved local address
	 * and 2 uses the dialog fields. A denial still runs the same thread unless the permission is
	 * denied permanently; then only the explanation dialog is shown and startup stops there.
	 */
	public void permission(final int type) {
		AndPermission.with(this)
				.runtime()
				.permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				.onGranted(new com.yanzhenjie.permission.Action<List<String>>() {
					@Override
					public void onAction(List<String> data) {
						if (type == 0){
							CheckServerThread checkThread = new CheckServerThread();
							checkThread.start();
						} else if (type == 1){
							CheckLocalServerThread checkThread = new CheckLocalServerThread(0);
							checkThread.start();
						} else if (type == 2) {
							CheckLocalServerThread checkThread = new CheckLocalServerThread(1);
							checkThread.start();
						}
					}
				})
				.onDenied(new com.yanzhenjie.permission.Action<List<String>>() {
					@Override
					public void onAction(List<String> data) {
						if (AndPermission.hasAlwaysDeniedPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
							PermissionUtil.showNormalDialog(SplashActivity.this);
						}  else {
							if (type == 0){
								CheckServerThread checkThread = new CheckServerThread();
								checkThread.start();
							} else if (type == 1){
								CheckLocalServerThread checkThread = new CheckLocalServerThread(0);
								checkThread.start();
							} else if (type == 2) {
								CheckLocalServerThread checkThread = new CheckLocalServerThread(1);
								checkThread.start();
							}
						}
					}


				})
				.start();
	}

	/**
	 * commit writes synchronously, so the address is stored before the caller sends message 100.
	 */
	private void saveAddress(String ip,String port){
		SharedPreferences sp = getSharedPreferences("test", MODE_PRIVATE);
		  Editor editor = sp.edit();
		  editor.putString("local_ip",ip);// 用putString的方法保存数据 
		  editor.putString("local_port",port);

		  // 不要忘记提交数据
		  editor.commit();
	}

	/**
	 * Deletes the database records, both the shared_file and record_file preferences, and
	 * youwen/record.txt under external storage. Called before each switch to a local server, and
	 * before the release check when an openid is stored.
	 */
	private void clear(){
		DBOpenHelper dbHelper = new DBOpenHelper(this);
		dbHelper.clearRecord();

		SharedPreferences shared_login = getSharedPreferences("shared_file", MODE_PRIVATE);
		Editor editor = shared_login.edit();
		editor.clear();
		editor.commit(); 

		SharedPreferences shared_record = getSharedPreferences("record_file", MODE_PRIVATE);
		Editor recordEditor = shared_record.edit();
		recordEditor.clear();
		recordEditor.commit(); // 不要忘记提交数据

		String fileName = "/youwen/record.txt";
		String path = Environment.getExternalStorageDirectory().getPath();
		String updatePath = path + fileName;
		File file = new File(updatePath);
		if (file.exists()){
			file.delete();
		}
	}
	
	
	
	/**
	 * 
	 * 功能:创建一个线程检测服务器的连接状态
	 */
	public class CheckServerThread extends Thread {
		@Override
		public void run() {
			try {
				URL url = new URL(MyAnsyHttp.BASE_DOMAN_HTTPS);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("GET");
				conn.setReadTimeout(5000);
				int code = conn.getResponseCode();
				conn.disconnect();
				if (code == HttpURLConnection.HTTP_OK) {// 获取https响应码
					MyAnsyHttp.BASE_URL = MyAnsyHttp.BASE_DOMAN_HTTPS;
				} else {
					InetAddress ip = InetAddress.getByName(MyAnsyHttp.BASE_DOMAN);
					System.out.println("IP地址:" + ip.getHostAddress());
					String ipStr = ip.getHostAddress();
					if (ip != null) {
						MyAnsyHttp.BASE_URL = "http://" + ipStr + "/";
					}
				}
			} catch (IOException e) {
				// After an IOException, BASE_URL keeps its previous value. The finally block still
				// sends message 100, so startup always goes on to the config request.
				e.printStackTrace();
			} finally {
				Message msg = new Message();
				msg.what = 100;
				mHandler.sendMessage(msg);
			}
		}
	}
	
	
	
	
	

	/**
	 * 功能描述:子线程
	 */
	public class CheckLocalServerThread extends Thread{
		/**
		 * 0 reads the saved address and 1 reads the dialog's EditTexts; any other value sends no
		 * message.
		 */
		public int type = 0;
		public CheckLocalServerThread(int type){
			this.type = type;
		}

		@Override
		public void run()
		{
			if (type == 0){
				SharedPreferences sp = getSharedPreferences("test", MODE_PRIVATE);
				String ip = sp.getString("local_ip", "");
				String port = sp.getString("local_port", "");
				// When either saved value is empty, message 3 is sent instead and nothing is
				// cleared.
				if (!TextUtils.isEmpty(ip) && !TextUtils.isEmpty(port)){
					clear();
					MyAnsyHttp.BASE_URL = "http://" + ip + ":" + port + "/";
					Message msg = new Message();
					msg.what = 100;
					mHandler.sendMessage(msg);
				}
				else{
					Message msg = new Message();
					msg.what = 3;
					mHandler.sendMessage(msg);
				}
			} else if (type ==1){
				if (et_ip.getText() != null
						&& !TextUtils.isEmpty(et_ip.getText()
								.toString())) {
					if (et_port.getText() != null
							&& !TextUtils.isEmpty(et_port.getText()
									.toString())) {
						clear();
						MyAnsyHttp.BASE_URL = "http://" + et_ip.getText().toString()
								+":"+et_port.getText().toString()+"/";
						saveAddress(et_ip.getText().toString(),et_port.getText().toString());
						Message msg = new Message();
						msg.what = 100;
						mHandler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = 2;
						mHandler.sendMessage(msg);
					}
				} else {
					Message msg = new Message();
					msg.what = 1;
					mHandler.sendMessage(msg);
				}
			}


		}
	}
	
	/**
	 * Probes the second service the same way as CheckServerThread but sets MyAnsyHttps.BASE_URL,
	 * with the same path suffix on each branch. It uses a fixed fallback address on IOException
	 * and always ends with message 200, which opens WelComeActivity.
	 */
	public class CheckKbServerThread extends Thread {
		// 根据域名地址获取 ip 地址
		@Override
		public void run() {
			try {
				// 服务器状态码为200，服务器是好的
				URL url = new URL("http://kb.news.example/");
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("GET");
				conn.setReadTimeout(5000);
				int code = conn.getResponseCode();
				conn.disconnect();
				if (code == HttpURLConnection.HTTP_OK) {
					// 设置给静态变量
					MyAnsyHttps.BASE_URL = "http://kb.news.example/kuaibao/";
				} else {
					InetAddress ip = InetAddress.getByName("kb.news.example");
					System.out.println("IP地址:" + ip.getHostAddress());
					String ipStr = ip.getHostAddress();
					if (ip != null) {
						MyAnsyHttps.BASE_URL = "http://" + ipStr + "/kuaibao/";
					}
				}
			} catch (IOException e) {
				// 没有连接成功采用备用ip处理
				MyAnsyHttps.BASE_URL = "http://203.0.113.8/kuaibao/";
				e.printStackTrace();
			} finally {
				Message msg = new Message();
				msg.what = 200;
				mHandler.sendMessage(msg);
			}
		}
	}
	/**
	 * Created on the main thread while the activity is constructed, so handleMessage runs on the
	 * UI thread. The worker threads reach the UI only through these message codes.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100: {
				// Saving the chosen URL as test_url lets the next test-mode launch reuse it, as
				// onCreate does.
				if (Constants.IS_TEST){
					try {
						SharedPreferences sp = getSharedPreferences("test", MODE_PRIVATE);
						Editor edit = sp.edit();
						edit.putString("test_url",MyAnsyHttp.BASE_URL);
						edit.commit();
					} catch (Exception e){
						e.printStackTrace();
					}
				}

				//请求配置，判断是否为正式版本
				Long tsLong = System.currentTimeMillis()/1000;
				RequestParams params = new RequestParams();
				String account = "YOUR_ACCOUNT_ID";
				params.put("account", account);
				String versionName = "";
				try {
					versionName = Util.getVersionName(SplashActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!TextUtils.isEmpty(versionName)){
					params.put("version", "huawei"+versionName);
				}
				String os = "AOS";
				params.put("os", os);
				params.put("timestamp", tsLong);
				// The signed string lists account, os, timestamp and version in that order,
				// appends the key, and carries the same values as params. Version appears in both
				// only when a version name was read. MD5.sign of this string is sent as the sign
				// parameter.
				String keyStr = "account=YOUR_ACCOUNT_ID";
				String appkey = "YOUR_APP_KEY";
				keyStr+="&os=AOS&timestamp="+tsLong;
				if (!TextUtils.isEmpty(versionName)){
					keyStr+="&version=huawei"+versionName;
				}
				keyStr+="&key="+appkey;
				String sign = MD5.sign(keyStr);
				params.put("sign", sign);
				MyAnsyHttp.post("app/config/get", params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						if (responseBody != null){
							String strResult = new String(responseBody);
							Log.e("SplashActivity", strResult);
							try {
								JSONObject object = new JSONObject(strResult);
								int status = object.getInt("status");
								// Status 0 carries data.aos_mod_switch: a value of 1 opens
								// WelComeActivity at once, and any other value first runs
								// CheckKbServerThread. Any other status shows msgContent and
								// startup stops; a JSON error is only printed.
								if (status == 0){
									JSONObject configObject = object.getJSONObject("data");
									mode = configObject.getInt("aos_mod_switch");
									if (mode == 1){
										Intent i = new Intent(SplashActivity.this,WelComeActivity.class);
										i.putExtra("type", mode);
										startActivity(i);
										finish();
									} else {
										//访问新访问的是否可用
										CheckKbServerThread checkThread = new CheckKbServerThread();
										checkThread.start();
									}

								} else {
									Toast.makeText(SplashActivity.this, object.getString("msgContent"), Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						// A failed request only shows a toast, and the activity stays open without
						// retrying.
						Toast.makeText(SplashActivity.this, "网络异常，请稍后再试", Toast.LENGTH_LONG).show();
					}
				});
				break;
					
			}
				
			// Sent by CheckKbServerThread once MyAnsyHttps.BASE_URL is set; mode still holds the
			// config value read for message 100.
			case 200: {
					Intent i = new Intent(SplashActivity.this, WelComeActivity.class);
					i.putExtra("type", mode);
					startActivity(i);
					finish();
					break;
			}
			// Codes 1 to 3 come from CheckLocalServerThread when the typed ip, the typed port or
			// the saved local address is missing.
			case 1:
				Toast.makeText(SplashActivity.this, "ip不能为空", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(SplashActivity.this, "端口不能为空", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(SplashActivity.this, "请先设置本地的Ip和端口号", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	
	
	
	/**
	 * Reads the stream to its end in 1024-byte chunks, closes it, and decodes the bytes with the
	 * platform default charset.
	 */
	private static class StreamTools{
		public  static  String readFromStream(InputStream is) throws IOException{
			ByteArrayOutputStream baos =new ByteArrayOutputStream();
			byte[] buffer =new byte[1024];
			int len=0;
			while((len=is.read(buffer))!=-1){
				baos.write(buffer, 0, len);
			}
			is.close();
			String result=baos.toString();
			baos.close();
			return  result;
		}
	}

}
