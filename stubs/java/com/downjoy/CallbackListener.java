/*
 * Stand-in for the Downjoy SDK's callback class: every method does nothing unless overridden.
 */
package com.downjoy;

import android.os.Bundle;

public class CallbackListener {

	public void onLoginSuccess(Bundle bundle) {
	}

	public void onLoginError(DownjoyError error) {
	}

	public void onLogoutSuccess() {
	}

	public void onLogoutError(DownjoyError error) {
	}

	public void onPaymentSuccess(String result) {
	}

	public void onPaymentError(DownjoyError error, String message) {
	}

	public void onError(Error error) {
	}
}
