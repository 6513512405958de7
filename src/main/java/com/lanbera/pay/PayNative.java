/*
 * Static relay between native code and the payment handler: native code calls setRechargeMsg or
 * responseMsg, which forward to m_interface. setM_interface must run first
 * (XmyPayActivity.setJavaActivity does this), else both throw NullPointerException.
 */
package com.lanbera.pay;

import android.util.Log;

public class PayNative {
	
	public static PayInterface m_interface; //充值服务的接口
	
	public native static void sendPayMessage(String message);
	
	
	public static void setM_interface(PayInterface interface1) {
		m_interface = interface1;
	}

	public static PayInterface getM_interface() {
		return m_interface;
	}

	public static void setRechargeMsg(String message)
	{
		Log.d("PayNative setRechargeMessage","setRechargeMessage");
		m_interface.setRechargeMessage(message);
	}
	
	public static void responseMsg(String responseMsg)
	{
		Log.d("PayNative response",responseMsg);
		m_interface.responseMessage(responseMsg);
	}
}
