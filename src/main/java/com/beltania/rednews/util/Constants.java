/*
 * Holds app-wide constant values: account and signing credentials, app-store audit channel names,
 * SharedPreferences file and key names, and keys prefixed GT_. Login reads ACCOUNT, SIGN_KEY, OS,
 * APP_ID, APP_SECRET, SHARED_FILE, INDEX_URL and LOGIN_TIME from here. Every field is final except
 * MININ_TYPE, which is a mutable static.
 */
package com.beltania.rednews.util;

import java.io.File;

public class Constants {
	public static final int TIPS_DEFAULT_NUM = 5;
	public static final Boolean IS_TEST = false;
	public static final String SIGN_KEY_KE = "YOUR_SIGN_KEY";
	public static final String ACCOUNT_KE = "YOUR_ACCOUNT_KE";
	/**
	 * APP_ID and APP_SECRET go into the WeChat access-token URL in Login.getResult, where the
	 * secret is masked with "***" before the URL is logged.
	 */
	public static final String APP_ID = "YOUR_WX_APP_ID";
	public static final String APP_SECRET = "YOUR_WX_APP_SECRET";
	/**
	 * Appended as "&key=" to the end of every sign string in Login, after the sorted parameters.
	 */
	public static final String SIGN_KEY = "YOUR_SIGN_KEY";
	public static final String ACCOUNT = "YOUR_ACCOUNT";
	public static final String AUDIT_XIAOMI = "xiaomi";
	public static final String AUDIT_OPPO = "oppo";
	public static final String AUDIT_HUAWEI = "huawei";
	public static final String AUDIT_YINGYONGBAO = "yingyongbao";
	public static final String AUDIT_VIVO = "vivo";

	public static final String INDEX_URL = "INDEX_URL";
	/**
	 * Sent as the "os" parameter and also included in the signed parameter string.
	 */
	public static final String OS = "AOS";
	public static final String USER_INFO = "SHARE_LOGIN_USER";
	public static final String SHARE_LOGIN_USER_UID = "SHARE_LOGIN_USER_UID";
	public static final String REPORT_APPS_TIME = "installs_time";
	public static final String GET_INVITE_IMG_TIME = "inviteImgTime";
	public static final String TIPS_REMAINING_NUM = "tips_num";
	public static final String SHARED_FILE_PRIVACY_POLICY = "shared_privacy_policy";
	/**
	 * Saved as seconds since the epoch, the same unit as the signed timestamp.
	 */
	public static final String LOGIN_TIME = "login_time";
	public static final String Tencent_APP_ID = "YOUR_TENCENT_APP_ID";
	public static final String Tencent_KEY = "YOUR_TENCENT_KEY";

	//图片存储目录
	public static final String FACE_DIR = File.separator + "img";

	public static final String RECORD_FILE = "record_file";
	/**
	 * Name of the private preferences file where Login stores INDEX_URL, openid and the profile
	 * fields.
	 */
	public static final String SHARED_FILE = "shared_file";
	public static final String SHARED_FILE_CALENDAR = "shared_file_calendar";
	public static final String SHARED_FILE_CALENDAR_KEY = "shared_file_calendar_key";
	public static final String KEY_NAV_KEY = "navTitles";
	public static final String KEY_PRIVACY_POLICY = "privacy_policy";
	//记录导航版本号的key
	public static final String VERSION_CODE = "version_code";
	//记录第一次启动标识的key
	public static final String PREP_FLAG_IS_FIRST_LAUNCHER = "PREP_FLAG_IS_FIRST_LAUNCHER";

	//define 2 type minin
	public static int MININ_TYPE = 0; //0：intent type,1:jump type;
	
	public static final String GT_MESSAGE_VERSION = "gt_message_version";
	public static final String GT_TASK_ID = "gt_task_id";
	public static final String GT_MESSAGE_ID = "gt_message_id";
	public static final String GT_UPDATE_URL = "gt_update_url";
	public static final String GT_UPDATE_CONTENT = "gt_update_content";
	public static final String GT_FORCE_UPDATE = "gt_force_update";
	
	
}
