/*
 * Guards against repeated clicks with one static timestamp shared by all callers; check() returns
 * true when it is called within 1000 ms of the last accepted call.
 */
package com.beltania.rednews.util;

import java.util.Calendar;

/**
 * 防快速点击工具类
 *
 */
public class OneClickUtil {

	/**
	 * 快速点击间隔时间
	 */
	public static final int MIN_CLICK_DELAY_TIME = 1000;
    private static long lastClickTime = 0;  
  
    /**
     * 是否快速点击
     * 
     * @return true表示快速点击
     */
    public static boolean check() {  
        boolean flag = true;  
        long currentTime = Calendar.getInstance().getTimeInMillis();  
        // Uses a strict comparison, so calls at t, t+600 and t+1000 return false, true, true; only
        // an accepted call updates lastClickTime.
        if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {  
            lastClickTime = currentTime;  
            flag = false;  
        }  
        return flag;  
    }  
}
