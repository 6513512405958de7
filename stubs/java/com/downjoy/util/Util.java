/*
 * Stand-in for the Downjoy SDK's helper: alert shows its text as a Toast.
 */
package com.downjoy.util;

import android.content.Context;
import android.widget.Toast;

public class Util {

	public static void alert(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
