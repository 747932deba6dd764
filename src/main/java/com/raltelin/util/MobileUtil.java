/*
 * Reports device status for callers that pass an Android Context: whether a Wi-Fi or mobile
 * network is connected, a small code for the SIM operator, the line number and device ID from the
 * telephony service, and a phone number kept in app preferences. Each method fetches its system
 * service or preferences from the given Context on every call and keeps no state of its own.
 */
package com.raltelin.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 此类提供移动设备的基本情况信息
 * 
 */

public class MobileUtil {

	/**
	 * 判断网络连接是否可用
	 * 
	 * @return WiFi或移动网络已连接时为真
	 */
	public static boolean haveNetworkConnection(Context theContext) {
		boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        ConnectivityManager cm = (ConnectivityManager) theContext.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network the manager reports is scanned, and type names are matched
        // case-insensitively, so one connected Wi-Fi or mobile entry anywhere in the array is
        // enough; other type names are ignored.
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo)
        {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;
	}
	
	/**
	 * 获取移动网络服务商
	 * 
	 * @return 运营商ID（以此定义：移动=0,联通=1,电信=3,其他=-1）
	 */
	public static int getMobileType(Context theContext) {
		// Starting at 0 means an empty operator string returns 0, the same as the first group
		// below, while a non-empty code not listed returns -1.
		int type = 0;
		TelephonyManager iPhoneManager = (TelephonyManager) theContext.getSystemService(Context.TELEPHONY_SERVICE);
		// getSimOperator gives the SIM's numeric operator code, compared below as exact strings;
		// two different codes both map to 0.
		String iNumeric = iPhoneManager.getSimOperator(); // IMSI获取运营商方式
		if (iNumeric.length() > 0) { 
			if (iNumeric.equals("46000") || iNumeric.equals("46002")) {
				type = 0; // 中国移动
			} else if (iNumeric.equals("46001")) {
				type = 1; // 中国联通
			} else if (iNumeric.equals("46003")) {
				type = 3; // 中国电信
			} else {
				type = -1;
			}
		}
		return type;
	}
	
	/**
	 * 获取手机号码
	 * 
	 * @return 手机号码
	 */
	public static String getMobilePhone(Context theContext) {
		
		TelephonyManager phoneMgr = (TelephonyManager) theContext.getSystemService(Context.TELEPHONY_SERVICE);
		return phoneMgr.getLine1Number();
		
	}
	
	/**
	 * 获取本地保存的手机号码
	 * 
	 * @return 手机号码，未保存时为"0"
	 */
	public static String getSharePhone(Context theContext) {
		// This file name and key must match wherever the number is written.
		SharedPreferences preferences = theContext.getSharedPreferences("MiSMS", Context.MODE_PRIVATE);
		return preferences.getString("PhoneNumber", "0");
	}
	
	/**
	 * 获取手机IMEI号
	 * 
	 * @return 手机IMEI号
	 */
	public static String getMobileImei(Context theContext) {
		
		TelephonyManager telMgr = (TelephonyManager) theContext.getSystemService(Context.TELEPHONY_SERVICE);
		return telMgr.getDeviceId();
		
	}
}
