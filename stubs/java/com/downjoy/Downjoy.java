/*
 * Stand-in for the Downjoy SDK (a sign-in and billing service that can't be had here), with only
 * the members the client calls. Payment answers unpaid and sign-in fails, unless a test's own call
 * (setPaid, setAccount) says otherwise.
 */
package com.downjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Downjoy {

	private static Downjoy sInstance = null;
	private static boolean sPaid = false;
	private static Bundle sAccount = null;

	public static Downjoy getInstance(Context context, String merchantId, String appId,
			String serverSeqNum, String appKey) {
		sInstance = new Downjoy();
		return sInstance;
	}

	public static Downjoy getInstance() {
		return sInstance;
	}

	/** For tests only: whether the next payments succeed. */
	public static void setPaid(boolean paid) {
		sPaid = paid;
	}

	/** For tests only: the account (dj_mid, dj_username, dj_nickname, dj_token) that signs in, or null. */
	public static void setAccount(Bundle account) {
		sAccount = account;
	}

	public void showDownjoyIconAfterLogined(boolean show) {
	}

	public void openPaymentDialog(Context context, float money, String productName, String extInfo,
			CallbackListener listener) {
		if (sPaid) {
			listener.onPaymentSuccess(extInfo);
		} else {
			String message = "未支付 " + productName + " " + money;
			listener.onPaymentError(new DownjoyError(-1, message), message);
		}
	}

	public void openLoginDialog(Context context, CallbackListener listener) {
		if (sAccount != null) {
			listener.onLoginSuccess(new Bundle(sAccount));
		} else {
			listener.onLoginError(new DownjoyError(-1, "未登录"));
		}
	}

	public void logout(Context context, CallbackListener listener) {
		listener.onLogoutSuccess();
	}

	public void pause() {
	}

	public void resume(Activity activity) {
	}

	public void destroy() {
	}
}
