/*
 * Checks a remote version descriptor against the installed version code and, when the server has a
 * newer build, downloads the APK into the update folder and asks the user to install it; it also
 * downloads and offers a separate shared APK kept in its own folder. Network and file work runs on
 * background threads (CheckVersionTask, StartDownloadTask and the download threads), which post
 * message codes to the Handler that shows dialogs or starts downloads. The fields info,
 * apkFilePath, apkUrl, apkName, shareMsg and pd are written before a message is posted and read
 * later by the Handler and dialog listeners, so each field must be set before its message is sent.
 */
package com.beltania.rednews.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltania.rednews.MainActivity;
import com.beltania.rednews.application.MyApplication;
import com.beltania.rednews.util.FileProvider7Utils;
import com.beltania.rednews.util.MyAnsyHttp;
import com.beltania.youwen.R;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CheckVersion{
	private final String TAG = this.getClass().getName();
	private UpdateInfo info;
	
	private int localVersion;
	
	/**
	 * Message codes for the Handler; any code without a case in handleMessage is ignored.
	 */
	private final int UPDATE_NONEED = 0,UPDATE_CLIENT = 1,
			GET_UPDATEINFO_ERROR = 2,SDCARD_NOMOUNTED = 3,DOWN_ERROR = 4,START_DOWNLOAD = 5,
			START_DOWNLOAD_SHARE_APK=6,UPDATE_CLIENT_SHARE_APK=7;
	private final String url_update = MyAnsyHttp.BASE_URL +"mission/version.xml";
	private String apkFilePath;
	private String apkUrl,shareMsg;
	private String apkName;
	private MainActivity context;
	
	public CheckVersion(Context ctx){
		// The cast makes construction fail with ClassCastException unless a MainActivity is
		// passed, because dialogs and startActivity need that activity.
		context = (MainActivity)ctx;
	};
	
	/**
	 * Progress dialog shared between the download threads, which pass it to DownLoadManager, and
	 * dismissPb, which closes it on the main thread.
	 */
	ProgressDialog pd;
	public void startCheck() {
		// 检查软件更新
		try{
			// The local version is read before the thread starts so CheckVersionTask can compare
			// against it; if reading fails, no check thread is started.
			localVersion = getVersionCode();
			CheckVersionTask cv = new CheckVersionTask();
			new Thread(cv).start();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void startShareDownload(String url,String msgs){
    	// An empty URL does nothing. Otherwise an APK already on disk is offered at once, and a
    	// missing one is downloaded first.
    	if (!TextUtils.isEmpty(url)) {
    		File shareDir = new File(MyApplication.shareApkPath);
			if (!shareDir.exists()) {
				shareDir.mkdir();
			}
			this.apkUrl = url;
			this.shareMsg = msgs;
			apkName=DownLoadManager.getShareFileNameFromUrl(apkUrl);
			// apkName ends up holding the full path, shareApkPath plus "/" plus the file name,
			// which the share dialog reads.
			apkName=MyApplication.shareApkPath+"/"+apkName;
			File file = new File(apkName);
			if (file.exists()) {
				Log.i(TAG, "文件存在");
				// 弹出提示，更新
				Message msg = new Message();
				msg.what = UPDATE_CLIENT_SHARE_APK;
				handler.sendMessage(msg);
			} else {
				Log.i(TAG, "文件不存在，下载");
				// 重新下载
				Message msg = new Message();
				msg.what = START_DOWNLOAD_SHARE_APK;
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Skips the remote descriptor and builds UpdateInfo from the arguments. forceUpdate true
	 * becomes "2", the forced marker that makes the dialog non-cancelable and allows downloading
	 * off Wi-Fi; false becomes "1".
	 */
	public void startDownload(String url, 
    		Boolean forceUpdate, String des) {
    	if (!TextUtils.isEmpty(url)) {
    		try{
    			File file = new File(MyApplication.updatePath);
				if (!file.exists()) {
					file.mkdir();
					if (file.exists()){
						Log.e(TAG,"update create suc");
					}
				}
        		info = new UpdateInfo();
    			info.setUrl(url);
    			info.setUpgradeVersions(forceUpdate?"2":"1");
    			info.setDescription(des);
    			StartDownloadTask sd = new StartDownloadTask();
    			new Thread(sd).start();
    		}catch (Exception e){
    			// A failed setup clears the auto-check flag so a later automatic check can run
    			// again.
    			MyApplication.isAutoCheckVersion = false;
    			e.printStackTrace();
    		}
    	}
    }
	
	
	/**
	 * 获取当前应用的版本号
	 * @return 返回当前应用的版本号
	 * @throws Exception 
	 */
	public int getVersionCode() throws Exception{
		PackageManager packageManager = context.getPackageManager();
        // getPackageName()是你当前类的包名，0代表是获取版本信息
        PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(),0);
        return packInfo.versionCode;
	}
	
	/**
	 * Deletes only the direct children of the update folder; a subfolder that still has contents
	 * is left in place, because File.delete removes only empty directories.
	 */
	private void clearUpdateFolder(){
		 try {  
			 File updateDir = new File(MyApplication.updatePath);
			 if (updateDir != null){
				 File[] files = updateDir.listFiles();
				 if (files != null){
					 for(File f : files){ 
						 if (f.exists()){
							 f.delete();
						 }
					 }
				 }else{
					 Log.e(TAG, "updatePath files is null");
				 }
			 }
		 } catch (Exception e) {
			 Log.e(TAG, "delete update file error!");
			 e.printStackTrace();
		 } 
	}
	/**
	 * Same clearing as above, but for any folder path passed in, such as the share APK folder.
	 */
	private void clearUpdateFolder(String url){
		 try {  
			 File updateDir = new File(url);
			 if (updateDir != null){
				 File[] files = updateDir.listFiles();
				 if (files != null){
					 for(File f : files){ 
						 if (f.exists()){
							 f.delete();
						 }
					 }
				 }else{
					 Log.e(TAG, "updatePath files is null");
				 }
			 }
		 } catch (Exception e) {
			 Log.e(TAG, "delete update file error!");
			 e.printStackTrace();
		 } 
	}
	private void dismissPb(){
		if ((pd!= null) && (pd.isShowing())) {
			pd.dismiss();
		}
	}
	/**
	 * Runs on the looper of the thread that built this object, so dialogs shown from here run on
	 * the UI thread when the activity creates CheckVersion.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_CLIENT:
				dismissPb();
				showUpdateDialog();
				break;
			case UPDATE_CLIENT_SHARE_APK:
				dismissPb();
				showUpdateShareApkDialog();
				break;
			case GET_UPDATEINFO_ERROR:
				//服务器超时
				Log.d(TAG, "获取服务器更新信息失败");
				break;
			case START_DOWNLOAD:
				//下载apk
				downLoadApk();
				break;
			case START_DOWNLOAD_SHARE_APK:
				downLoadApk(apkUrl);
				break;
			case DOWN_ERROR:
				dismissPb();
				Toast.makeText(context.getApplicationContext(), "下载新版本失败", Toast.LENGTH_LONG).show();
				// Both download paths end here on failure and reset the auto-check flag.
				MyApplication.isAutoCheckVersion = false;
				break;
			}
		}
	};
	
	private static boolean isWifi(Context mContext) {  
		boolean result = true;
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// Returns false when no network is active, as well as for any non-Wi-Fi connection.
		if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			Log.d("CheckVersion","isWifi:true");   
		}else{
			Log.d("CheckVersion","isWifi:false");
			result = false;
		}
		return result;
	}
	   
	/**
	 * Hands the URL to whichever activity handles ACTION_VIEW for it, instead of downloading it in
	 * the app.
	 */
	public void downloadApkFromUrl(String url){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri content_url = Uri.parse(url);
		intent.setData(content_url);
		context.startActivity(intent);
	}
	    
	public int dip2px(float dpValue) {
		// Uses system display density. Example: density 2.0 and 256 dp gives 256*2+0.5 = 512.5,
		// truncated to 512 px.
		final float scale = Resources.getSystem().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	protected void showUpdateDialog() {
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			View dialogView = context.getLayoutInflater().inflate(
					R.layout.dialog_update, null);

			final TextView tv_content = dialogView
					.findViewById(R.id.popwindow_update_text);
			final ImageView iv_cancel= dialogView
					.findViewById(R.id.iv_cancle);
			final TextView tv_ok= dialogView
					.findViewById(R.id.tv_ok);
			
			tv_content.setText(info.getDescription());
			// A forced update makes the dialog non-cancelable and hides the close icon, so the
			// user can only install.
			if ("2".equals(info.getUpgradeVersions())){
				builder.setCancelable(false);
				iv_cancel.setVisibility(View.GONE);
			}
			
			final AlertDialog alertDialog = builder.setView(dialogView).create();
			alertDialog.getWindow().setBackgroundDrawableResource(R.color.trans);
			alertDialog.show();
			// The size is set after show(), once the dialog window has been laid out.
			alertDialog.getWindow().setLayout(dip2px(256),
					dip2px(350));
			
			tv_ok.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try{
						// Under a forced update the dialog stays open, so returning from the
						// installer leaves the user at the prompt.
						if (!"2".equals(info.getUpgradeVersions())){
							alertDialog.dismiss();
						}
						Log.i(TAG, "install apk");
						File file = new File(apkFilePath);
						// An archive the package manager cannot parse is deleted and downloaded
						// again; a successful download posts UPDATE_CLIENT, which shows a new
						// dialog.
						if(isApkCanInstall(apkFilePath)){
							installApk(file);
						}else {
							// 安装包已损坏：删掉后关闭本框并重新下载，下载完成后再弹出更新框
							clearUpdateFolder();
							alertDialog.dismiss();
							handler.sendEmptyMessage(START_DOWNLOAD);
						}
					}catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(context.getApplicationContext(),
								"安装新版本失败，请重试", Toast.LENGTH_LONG).show();
					}
				}
				
			});
			iv_cancel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
				}
				
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs whether or not building the dialog threw, ending the automatic check flow.
		MyApplication.isAutoCheckVersion = false;
	}
	
	protected void showUpdateShareApkDialog() {
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			View dialogView = context.getLayoutInflater().inflate(
					R.layout.dialog_update, null);

			final TextView tv_content = dialogView
					.findViewById(R.id.popwindow_update_text);
			final ImageView iv_cancel= dialogView
					.findViewById(R.id.iv_cancle);
			final TextView tv_ok= dialogView
					.findViewById(R.id.tv_ok);
			
			// The share dialog is always cancelable, whatever the force setting.
			tv_content.setText(shareMsg+"（安装不消耗流量）");
			
			final AlertDialog alertDialog = builder.setView(dialogView).create();
			alertDialog.getWindow().setBackgroundDrawableResource(R.color.trans);
			alertDialog.show();
			alertDialog.getWindow().setLayout(dip2px(256),
					dip2px(350));
			
			tv_ok.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					Log.i(TAG, "install apk");
					File file = new File(apkName);
					if(isApkCanInstall(apkName)){
						installApk(file);
					}else {
						// A corrupt shared package is removed together with everything else in the
						// share folder, and nothing is downloaded again.
						clearUpdateFolder(MyApplication.shareApkPath);
					}
				}
				
			});
			iv_cancel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
				}
				
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	protected void downLoadApk() {
		 pd = new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		// The progress dialog is shown only for a user-started check; the flag is consumed so that
		// only one later download shows it.
		if (MyApplication.isClickCheckVersion){
			MyApplication.isClickCheckVersion = false;
			
			pd.setCancelable(false);
			
			pd.show();
		}else{
			pd.dismiss();
		}
			
			new Thread() {
				@Override
				public void run() {
					try {
						// Downloads info's URL. A non-null file posts UPDATE_CLIENT, whose dialog
						// installs from apkFilePath as set by the task that started this download;
						// a null file posts nothing.
						File file = DownLoadManager.getFileFromServer(
								info.getUrl(), pd);
						
						if (file!= null){
							Message msg = new Message();
							msg.what = UPDATE_CLIENT;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						Message msg = new Message();
						msg.what = DOWN_ERROR;
						handler.sendMessage(msg);
						e.printStackTrace();
					}
				}
			}.start();
	}
	/**
	 * Share-APK variant: a spinner instead of a horizontal bar, an instance DownLoadManager, and
	 * UPDATE_CLIENT_SHARE_APK on success.
	 */
	protected void downLoadApk(final String url) {
		if (!TextUtils.isEmpty(url)){
		    pd = new ProgressDialog(context);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage("分享环境检测中..");
			pd.setCancelable(false);
			if (MyApplication.isClickCheckVersion){
				MyApplication.isClickCheckVersion = false;
				pd.show();
			}else{
				pd.dismiss();
			}
			final DownLoadManager downLoadManager = new DownLoadManager();
				new Thread() {
					@Override
					public void run() {
						try {
							File file = downLoadManager.getShareFileFromServer(
									url,pd);
							
							if (file!= null){
								Message msg = new Message();
								msg.what = UPDATE_CLIENT_SHARE_APK;
								handler.sendMessage(msg);
							}
						} catch (Exception e) {
							Message msg = new Message();
							msg.what = DOWN_ERROR;
							handler.sendMessage(msg);
							e.printStackTrace();
						}
					}
				}.start();
			}
	}
	
	private boolean isApkCanInstall(String fileName){
	try{
		// Returns true only if the package manager can parse the file as an APK; any exception
		// counts as not installable.
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(fileName, PackageManager.GET_ACTIVITIES);  
		if( info != null){  
		    return true;  
		} else{  
		    return false;  
		}
	} catch (Exception e) {
	    return false;  
	}
	}
	
	protected void installApk(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		
		// Builds the view intent with the APK MIME type through FileProvider7Utils before
		// launching the system installer.
		FileProvider7Utils.setIntentDataAndType(context, intent, 
				"application/vnd.android.package-archive", file, true);
		
		context.startActivity(intent);
	}
	
	/**
	 * Fetches the descriptor with a 5-second connect timeout, parses it into info, then decides
	 * whether to prompt, download or clean up.
	 */
	public class CheckVersionTask implements Runnable{
		InputStream is;
		@Override
		public void run() {
			try {
				URL url = new URL(url_update);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5000);
				conn.setRequestMethod("GET");
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					is = conn.getInputStream();
				}

				// On any exception GET_UPDATEINFO_ERROR is posted, but the block below still runs
				// with whatever info holds at that point.
				info = UpdateInfoParser.getUpdataInfo(is);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = GET_UPDATEINFO_ERROR;
				handler.sendMessage(msg);
			}

			if (info != null) {
				// 版本判断
				String fileName=DownLoadManager.getFileNameFromUrl(info.getUrl());
				apkFilePath = MyApplication.updatePath+"/"+fileName;
				
				// Example: a descriptor version "35" against a local version 34 is newer; an equal
				// or lower version clears the update folder.
				if (Integer.parseInt(info.getVersion())>
				localVersion) {
						Log.i(TAG, "版本号不相同 ");
						File file = new File(apkFilePath);
						if (file.exists()) {
							Log.i(TAG, "文件存在");
							// 弹出提示，更新
							Message msg = new Message();
							msg.what = UPDATE_CLIENT;
							handler.sendMessage(msg);
						} else {
							Log.i(TAG, "文件不存在，下载");
							// A missing APK is downloaded only on Wi-Fi or for a forced update;
							// otherwise the flow ends quietly after resetting the flag.
							if (isWifi(context) || "2".equals(info.getUpgradeVersions())){
								// 重新下载
								clearUpdateFolder();
								Message msg = new Message();
								msg.what = START_DOWNLOAD;
								handler.sendMessage(msg);
							}else {
								//非强制更新且不是wifi环境，不进行下载
								MyApplication.isAutoCheckVersion = false;
							}
						}
					} else {
					Log.i(TAG, "版本号相同 ");
					clearUpdateFolder();
				}

			}
		}
	}
	/**
	 * Same file-exists-or-download decision as the check task, using the info built by
	 * startDownload, and it also requires the update path to contain "update" before clearing and
	 * downloading.
	 */
	public class StartDownloadTask implements Runnable{
		@Override
		public void run() {
			String fileName=DownLoadManager.getFileNameFromUrl(info.getUrl());
			apkFilePath = MyApplication.updatePath+"/"+fileName;
			File file = new File(apkFilePath);
			if (file.exists()) {
				Log.i(TAG, "文件存在");
				// 弹出提示，更新
				Message msg = new Message();
				msg.what = UPDATE_CLIENT;
				handler.sendMessage(msg);
			} else {
				Log.i(TAG, "文件不存在，下载");
				if ((isWifi(context) || "2".equals(info.getUpgradeVersions())) && 
						MyApplication.updatePath.contains("update")){
					// 重新下载
					clearUpdateFolder();
					Message msg = new Message();
					msg.what = START_DOWNLOAD;
					handler.sendMessage(msg);
				}else {
					//非强制更新且不是wifi环境，或更新目录不对，不进行下载
					MyApplication.isAutoCheckVersion = false;
				}
			}
		}
	}
}
