package com.beltania.rednews.util.location;

/**
 * 用来回调GPS定位的经纬度。
 * 
 *
 */
public interface LocationCallback {
	/**
	 * GPS定位后的回调。
	 * 
	 * @param latitude
	 *            纬度
	 * @param longitude
	 *            经度
	 */
	public void onLocation(double latitude, double longitude);

}
