/*
 * Builds a pipe-separated device and network description for native code, using the activity set
 * through setActivityInstance, which must be called before getPhoneInfo. The string is built once
 * and cached in phoneMsg.
 */
package com.lanbera.phoneinfo;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * 动态库所需的静态全局函数
 */
public class PhoneInfomation 
{
	static String phoneMsg = null;
	static Activity mActivity;
	
	public static void setActivityInstance(Activity activity)
	{
		mActivity = activity;
	}
	/** 
	 * 获取手机信息
	 * 返回 型号|版本号|设备识别码|运营商|网络连接方式:网络类型|基站位置
	 */
	public static String getPhoneInfo()
	{
		// Built only on the first call; later calls return the cached text, so changes in SIM
		// state or network are not reflected.
		if(phoneMsg == null)
		{
			phoneMsg = android.os.Build.MODEL + "|";//型号
			phoneMsg = phoneMsg + android.os.Build.VERSION.RELEASE + "|";//版本号
			final TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
			phoneMsg = phoneMsg + tm.getDeviceId() + "|";
		    // Without a ready SIM the result stops after the device ID, e.g. "X|8.1|<id>|"; with
		    // one it adds the operator, connection:type and, when known, the cell location.
		    if( TelephonyManager.SIM_STATE_READY == tm.getSimState())
		    {
		    	phoneMsg = phoneMsg + tm.getNetworkOperatorName() + "|";//sim卡提供商
		    	phoneMsg = phoneMsg + NetworkConnect()+":" +tm.getNetworkType() + "|";
		    	CellLocation cl = tm.getCellLocation();
		    	if (cl != null)
		    	{
		    		phoneMsg = phoneMsg + cl.toString() + "|";//基站位置
		    	}
		    }
		}
		Log.d("yoyo:",phoneMsg);
		return phoneMsg;
	}
	
	/**
	 * 判断网络连接方式
	 */
	private static String NetworkConnect()
	{
		boolean isConnected = false;
	    boolean isWifi = false;
	    //获取手机的连接服务管理器，这里是连接管理器类
		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) 
		{
	        // Any connected network sets isConnected, and a connected Wi-Fi network wins even if
	        // mobile data is also connected.
	        NetworkInfo[] info = cm.getAllNetworkInfo();
	        if (info != null) {
	            for (NetworkInfo aInfo : info) {
	                if (aInfo.isConnected()) {
	                    isConnected = true;
	                    //判断当前连接是否为WIFI
	                    if (aInfo.getType() == ConnectivityManager.TYPE_WIFI) {
	                        isWifi = true;
	                    }
	                }
	            }
	        }
	    }
		if( !isConnected)
		{
			return "NONE";
		}
		else if( isWifi)
		{
			return "Wifi";
		}
		else
		{
			return "Mobile";
		}

	}
}
