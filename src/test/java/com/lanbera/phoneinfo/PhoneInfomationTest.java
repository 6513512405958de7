/*
 * Checks the pipe-separated device string that PhoneInfomation.getPhoneInfo builds. Each test
 * launches the game activity under Robolectric and sets the shadow telephony and connectivity
 * services before calling it. Every result starts with model, OS release and device id. A ready
 * SIM then adds operator, connection kind with network type, and cell location, while an absent
 * SIM adds nothing. The cached phoneMsg is cleared before each fresh read, because the tests
 * expect a changed device state to appear in the next result.
 */
package com.lanbera.phoneinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.lanbera.xianmoyao.Downjoy.GameLaunch;
import com.lanbera.xianmoyao.Downjoy.XianMoYaoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class PhoneInfomationTest {

	private XianMoYaoActivity activity;
	private ShadowTelephonyManager phone;
	private String prefix;

	@Before
	public void setUp() throws Exception {
		GameLaunch.mountSdCard();
		activity = GameLaunch.launch();
		// Clearing the static cache makes getPhoneInfo rebuild the string from the shadows set
		// below, rather than return a string left by an earlier test.
		PhoneInfomation.phoneMsg = null;
		phone = shadowOf(activity.getSystemService(TelephonyManager.class));
		phone.setDeviceId("356938035643809");
		// Every expected string starts with this and ends in "|", so with no SIM the whole result
		// is exactly this prefix.
		prefix = Build.MODEL + "|" + Build.VERSION.RELEASE + "|356938035643809|";
	}

	@Test
	public void readySimAddsOperatorNetworkAndCell() {
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(4660, 22136);
		phone.setSimState(TelephonyManager.SIM_STATE_READY);
		phone.setNetworkOperatorName("TestNet");
		phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		phone.setCellLocation(cell);
		// 13 is the value of NETWORK_TYPE_LTE; the cell part is compared through GsmCellLocation's
		// own toString, so the test doesn't depend on its format.
		assertEquals(prefix + "TestNet|Mobile:13|" + cell + "|", PhoneInfomation.getPhoneInfo());
	}

	@Test
	public void noSimGivesOnlyThePhone() {
		phone.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertEquals(prefix, PhoneInfomation.getPhoneInfo());
	}

	@Test
	public void connectionIsWifiOrNone() {
		phone.setSimState(TelephonyManager.SIM_STATE_READY);
		ShadowConnectivityManager net = shadowOf(activity.getSystemService(ConnectivityManager.class));
		net.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
		// A disconnected mobile network is expected to be reported as NONE.
		assertTrue(PhoneInfomation.getPhoneInfo().contains("|NONE:"));

		// Clear the cache again, or the second call would return the NONE string built above.
		PhoneInfomation.phoneMsg = null;
		net.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		assertTrue(PhoneInfomation.getPhoneInfo().contains("|Wifi:"));
	}
}
