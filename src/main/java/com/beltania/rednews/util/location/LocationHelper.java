/*
 * Passes location requests to the singleton GPSLocationProvider, so start and stop act on one
 * shared provider, and fixes arrive through the LocationCallback supplied to startLocation.
 */
package com.beltania.rednews.util.location;

import android.content.Context;

/**
 * GPS定位辅助类。
 * 
 */
public class LocationHelper {
	/**
	 * 根据GPS得到经纬度
	 * 
	 * @param mContext
	 *            上下文Context对象
	 * @param timeInterval
	 *            定位间隔时间，为0时使用默认值。
	 * @param listener
	 *            定位的回调。
	 */
	public static void startLocation(Context mContext, long timeInterval,
			LocationCallback listener) {
		GPSLocationProvider provider = GPSLocationProvider.getInstance();
		// A zero interval leaves the provider's current interval unchanged.
		if (timeInterval != 0) {
			provider.setIntervalTime(timeInterval);
		}
		provider.startLocation(mContext, listener);
	}

	/**
	 * 关闭定位服务。
	 */
	public static void stopLocation() {

		GPSLocationProvider.getInstance().stopLocation();

	}
}
