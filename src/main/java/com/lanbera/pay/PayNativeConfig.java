/*
 * Native getters for app identifiers and keys; XmyPayActivity reads several of them in field
 * initializers for SDK setup.
 */
package com.lanbera.pay;

/**
 * 游戏信息获取类
 */
public class PayNativeConfig 
{
	
	public static native int    getAppID();
	public static native String getAppIDString();
	
	public static native String getAppKey();
	public static native String getAppback2();
	public static native String getAppback3();
	public static native String getAppback4();
}
