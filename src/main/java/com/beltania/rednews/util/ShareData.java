/*
 * Records and reports share events and also requests a news list, with each request signed by an
 * MD5 digest of its sorted parameters plus a fixed key. The three-argument shareReport fills the
 * shared static fields, opens an append writer on a local record file, and writes a header on a
 * worker thread. That thread then messages the handler, which builds and posts the signed share
 * count. The handler's response callbacks append the server reply and close the same writer, so
 * one record entry spans all three stages and depends on these statics keeping their values until
 * the reply arrives.
 */
package com.beltania.rednews.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.beltania.rednews.application.MyApplication;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Title: 分享事件类
 * 
 * Description: 分享事件类--包括分享统计
 * 
 * 
 */
public class ShareData {
	private static final String ACCOUNT_ID = "YOUR_ACCOUNT_ID";
	private static final String SIGN_KEY = "YOUR_SIGN_KEY";

	public static long lastInviteTime = 0;
	public static String title;
	public static String timeline_title;
	public static String desc;
	private static String app_secret;
	public static String linkT;
	/**
	 * Only SHARE_TYPE_WX is compared against shareChannel; every other value, including
	 * SHARE_TYPE_WX_CIRCLE, selects the "timeline" channel.
	 */
	public static final int SHARE_TYPE_WX = 0;
	public static final int SHARE_TYPE_WX_CIRCLE = 1;

	public static String getLinkT() {
		return linkT;
	}

	public static void setLinkT(String linkT) {
		ShareData.linkT = linkT;
	}

	public static String getImgUrl() {
		return imgUrl;
	}

	public static void setImgUrl(String imgUrl) {
		ShareData.imgUrl = imgUrl;
	}

	public static String getTitle() {
		return title;
	}

	public static void setTitle(String title) {
		ShareData.title = title;
	}

	public static String getDesc() {
		return desc;
	}

	public static void setDesc(String desc) {
		ShareData.desc = desc;
	}

	public static String getLink() {
		return link;
	}

	public static void setLink(String link) {
		ShareData.link = link;
	}

	public static String imgUrl;
	public static String link, channel = "";
	public static int shareChannel;
	public static String articleID;
	public static String shareType;
	public static ArrayList<String> images;
	public static Bitmap shareThumbImg;

	public static Bitmap cardImg;
	// openid read from the shared preferences file
	public static String fileOpenId;

	public static String getApp_secret() {
		return app_secret;
	}

	public static void setApp_secret(String app_secret) {
		ShareData.app_secret = app_secret;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that initializes this class.
	 * handleMessage ignores msg.what, so any message posts a share count built from the static
	 * fields as they are at that moment.
	 */
	public static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The timestamp is in whole seconds, so 1234567 ms becomes 1234, and the same value
			// goes into both the params and the signed string.
			Long tsLong = System.currentTimeMillis() / 1000;
			RequestParams params = new RequestParams();
			params.put("account", ACCOUNT_ID);
			params.put("articleid", articleID);
			params.put("channel", channel);
			if (MyApplication.checkIsLogin()) {
				params.put("openid", MyApplication.openId);
			}

			if (!TextUtils.isEmpty(app_secret)) {
				params.put("shareAppKey", app_secret);
			}
			// Logs "***" when a secret is set and an empty string otherwise, so the secret value
			// itself never reaches the log.
			Log.e("ShareData", TextUtils.isEmpty(app_secret) ? "" : "***");
			params.put("timestamp", tsLong);
			params.put("type", shareType);

			// The signed string lists keys alphabetically, with openid and shareAppKey added under
			// exactly the same conditions as their params. The server can then rebuild the same
			// string, for example
			// "account=…&articleid=…&channel=friends&timestamp=1234&type=…&key=…" when logged out
			// with no secret.
			String keyStr = "account=" + ACCOUNT_ID + "&articleid="
					+ articleID + "&channel=" + channel;
			if (MyApplication.checkIsLogin()) {

				keyStr = keyStr + "&openid=" + MyApplication.openId;
			}

			if (!TextUtils.isEmpty(app_secret)) {
				keyStr = keyStr + "&shareAppKey=" + app_secret;
			}

			keyStr = keyStr + "&timestamp=" + tsLong + "&type=" + shareType
					+ "&key=" + SIGN_KEY;

			String signStr = MD5.sign(keyStr);

			params.put("sign", signStr);

			MyAnsyHttp.post("app/share/count", params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode,
								Header[] headers, byte[] responseBody) {

							try {

								// The writer is null when opening it or writing the header failed,
								// and then nothing is recorded. Closing it here ends the entry, so
								// a later report must reopen the writer through shareReport.
								if (null != fileWriter) {

									if (responseBody != null
											&& responseBody.length > 0) {
										String strResult = new String(responseBody);
										fileWriter
												.write("onSuccess:{"
														+ strResult + "}@@@@");

									} else {
										fileWriter
												.write("onSuccess:{返回的responseBody为空}@@@@");
									}

									fileWriter.flush();
									fileWriter.close();

								}
							} catch (Exception e) {
								e.printStackTrace();
								fileWriter = null;
							}

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							try {

								// As in onSuccess, the writer is closed after the result is written.
								if (null != fileWriter) {

									if (responseBody != null
											&& responseBody.length > 0) {
										String strResult = new String(responseBody);
										if (error != null) {
											fileWriter.write("onFailure:{"
													+ strResult + "},error:"
													+ error.getMessage()
													+ "@@@@");
										} else {
											fileWriter
													.write("onFailure:{"
															+ strResult
															+ "}@@@@");
										}

									} else {
										if (error != null) {
											fileWriter
													.write("onFailure:{返回的responseBody为空},error:"
															+ error.getMessage()
															+ "@@@@");

										} else {
											fileWriter
													.write("onFailure:{返回的responseBody为空}@@@@");
										}
									}
									fileWriter.flush();
									fileWriter.close();

								}
							} catch (Exception e) {
								e.printStackTrace();
								fileWriter = null;
							}
						}
					});

		}
	};
	/**
	 * The worker thread and the HTTP callbacks both use this writer. A failed write in either one
	 * sets it to null, which makes the later stages skip their logging.
	 */
	public static FileWriter fileWriter;
	public static File file;

	/**
	 * The synchronized lock covers only this setup. The worker thread, the handler and the HTTP
	 * callbacks all run after the method returns and read the static fields at that later time.
	 */
	public static synchronized void shareReport(final Context context,
			final String type, final String title) {
		fileOpenId = "";
		fileWriter = null;
		channel = "";
		file = null;
		shareType = type;
		// The whole preference map is later dumped into the record, and its "openid" entry is kept
		// separately for comparison with MyApplication.openId.
		SharedPreferences shareData = context.getSharedPreferences(
				"shared_file", Context.MODE_PRIVATE);
		fileOpenId = shareData.getString("openid", "");
		File recordDir = new File(context.getFilesDir(), "youwen");
		recordDir.mkdirs();
		file = new File(recordDir, "record.txt");
		try {

			// Append mode keeps earlier entries, and opening the writer creates the file. If the
			// open fails, fileWriter stays null.
			fileWriter = new FileWriter(file, true);

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (shareChannel == SHARE_TYPE_WX) {
			channel = "friends";
		} else {
			channel = "timeline";
		}
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				long time = System.currentTimeMillis();
				// Normally the file already exists because the writer created it, so the header
				// goes through the writer opened above. Otherwise the file and a new writer are
				// created here before the same header is written.
				if (null != file && file.exists()) {
					try {
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss SSS");
						fileWriter.write("     本地保存数据:" + shareData.getAll()
								+ "@@@@     接口调用情况:"
								+ sdf.format(new Date(time)) + ",标题："+title+",变量oppenId:"
								+ MyApplication.openId + ",文件oppenId:"
								+ fileOpenId + ",文章Id:" + articleID + ",type:"
								+ type + ",cannel:" + channel + ",时间:" + time
								+ ",接口返回:");
						fileWriter.flush();
					} catch (Exception e) {
						e.printStackTrace();
						fileWriter = null;
					}
				} else {
					try {
						file.createNewFile();
						fileWriter = new FileWriter(file, true);
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss SSS");
						fileWriter.write("     本地保存数据:" + shareData.getAll()
								+ "@@@@     接口调用情况:"
								+ sdf.format(new Date(time)) + ",标题："+title+",变量oppenId:"
								+ MyApplication.openId + ",文件oppenId:"
								+ fileOpenId + ",文章Id:" + articleID + ",type:"
								+ type + ",cannel:" + channel + ",时间:" + time
								+ ",接口返回:");
						fileWriter.flush();
					} catch (Exception e) {
						e.printStackTrace();
						fileWriter = null;
					}
				}
				// The message is sent even when the header write failed, so the count request is
				// still posted, just without local logging.
				handler.sendEmptyMessage(1201);
			}
		});
		thread.start();

	}
	
	/**
	 * Builds and posts a signed share count directly, with no record file and no shareAppKey. It
	 * uses a local channel, so the static channel field is not changed, although shareType is.
	 */
	public static void shareReport(final Context context,String type) {
		RequestParams params = new RequestParams();
		Long tsLong = System.currentTimeMillis() / 1000;
		String channel ;
		if (shareChannel == SHARE_TYPE_WX) {
			channel = "friends";
		} else {
			channel = "timeline";
		}
		shareType = type;
		params.put("account", ACCOUNT_ID);
		params.put("articleid", articleID);
		params.put("channel", channel);
		if (MyApplication.checkIsLogin()) {
			params.put("openid", MyApplication.openId);
		}
		params.put("timestamp", tsLong);
		params.put("type", type);

		// Same alphabetical order as the handler's string, but without shareAppKey, so only
		// account, articleid, channel, the optional openid, timestamp and type are signed.
		String keyStr = "account=" + ACCOUNT_ID + "&articleid="
				+ articleID + "&channel=" + channel;
		if (MyApplication.checkIsLogin()) {

			keyStr = keyStr + "&openid=" + MyApplication.openId;
		}

		keyStr = keyStr + "&timestamp=" + tsLong + "&type=" + type + "&key="
				+ SIGN_KEY;

		String signStr = MD5.sign(keyStr);

		params.put("sign", signStr);

		MyAnsyHttp.post("app/share/count", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String strResult = new String(responseBody);
						System.out.println("app/share/count success:"
								+ strResult);

						try {
							JSONObject jsonObj = new JSONObject(strResult);
							int status = jsonObj.getInt("status");

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// A failed count shows a short toast built from the context captured when
						// the report was made.
						Toast.makeText(context, "app/share/count error",
								Toast.LENGTH_SHORT).show();
						System.out.println("onFailure");
					}
				});
	
	}
	
	
	
	
	
	/**
	 * Requests one page of a news category. Unlike the share count, openid is sent and signed even
	 * when the user is not logged in, in the order cid, openid, page, timestamp and then the key.
	 */
	public static void getMainList(Context context,int cid,int page) {
		RequestParams params = new RequestParams();
		Long tsLong = System.currentTimeMillis() / 1000;
	
		params.put("cid",cid );
		params.put("openid", MyApplication.openId);	
		params.put("page", page);
		params.put("timestamp", tsLong);
		String keyStr = "cid=" + cid + "&openid=" + MyApplication.openId+"&page="
		+page+ "&timestamp=" + tsLong + "&key="
		+ SIGN_KEY;

		String signStr = MD5.sign(keyStr);

		params.put("sign", signStr);

		MyAnsyHttp.post("app/news/list", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String strResult = new String(responseBody);
						System.out.println("list:"
								+ strResult);

						try {
							JSONObject jsonObj = new JSONObject(strResult);
							int status = jsonObj.getInt("status");

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						System.out.println("onFailure");
					}
				});
	
	}
	
	
	
	
	
	
	
	
	
	public static String qrCodeImg,qrBgImg,invite_imgUrl,invite_link,invite_desc,invite_title;
	
	public static Bitmap invite_shareThumbImg;
	
	
	
	private void downloadCardImages(final Context context){
		context.getApplicationContext().getFilesDir().getAbsolutePath();
	}
}
