/*
 * Calls the Java entry points that the game's native side uses once the launch has reached the
 * start message: payment, login, exit, the file store, the web overlay and font measuring. Before
 * each test the SD card is remounted, the Downjoy stub's paid flag and account are reset, and the
 * game is launched and run until started. System.err is then redirected into a buffer, because
 * nativeLines reads the native library's calls from there. Results are checked through
 * Robolectric's latest toast, alert dialog, log and view tree.
 */
package com.lanbera.xianmoyao.Downjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.downjoy.Downjoy;
import com.lanbera.fileWriteRead.XXfileWriteReadIO;
import com.lanbera.login.loginComm;
import com.lanbera.pay.PayNative;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.ccxwebview.CCXWebview;
import org.cocos2dx.xExtern.XFontMethod;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The Java calls that the game's native code makes once the start has reached the game. */
@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {

	private XianMoYaoActivity activity;
	/**
	 * Saved so that restoreStderr can put the real stream back after each test.
	 */
	private final PrintStream stderr = System.err;
	private final ByteArrayOutputStream nativeOutput = new ByteArrayOutputStream();

	@Before
	public void startTheGame() throws Exception {
		GameLaunch.mountSdCard();
		Downjoy.setPaid(false);
		Downjoy.setAccount(null);
		activity = GameLaunch.launch();
		GameLaunch.runUntilStarted(activity);
		// The redirect comes after the launch, so start-up output stays out of nativeLines;
		// autoflush makes every println reach the buffer at once.
		System.setErr(new PrintStream(nativeOutput, true, StandardCharsets.UTF_8));
	}

	@After
	public void restoreStderr() {
		System.setErr(stderr);
	}

	/** The lines that the native library wrote. */
	private List<String> nativeLines() {
		// Split into lines, so that contains matches whole lines only.
		return Arrays.asList(nativeOutput.toString(StandardCharsets.UTF_8).split("\n"));
	}

	private static String order(int goodsIndex) {
		// The order JSON the game sends; only goodsIndex varies, and it selects which goods and
		// price appear in the message.
		return "{\"goodsIndex\":" + goodsIndex + ",\"USERID\":\"u1\",\"curSection\":2,\"OrderID\":\"o1\"}";
	}

	@Test
	public void unpaidOrderShowsTheErrorForThePriceAndGoodsOfItsIndex() {
		PayNative.setRechargeMsg(order(1));
		// The unpaid stub reports -1, followed by goods and price that depend on the index: index
		// 1 and index 2 give different ones.
		assertEquals("支付失败:-1|未支付 灵币60 6.0", ShadowToast.getTextOfLatestToast());
		PayNative.setRechargeMsg(order(2));
		assertEquals("支付失败:-1|未支付 灵币300 30.0", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void paidOrderIsConfirmed() {
		// With the stub set to paid, the same call shows the success toast instead.
		Downjoy.setPaid(true);
		PayNative.setRechargeMsg(order(3));
		assertEquals("订单成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void responseReachesThePayment() {
		PayNative.responseMsg("{\"result\":0}");
		// The payment response is logged under the tag "response".
		assertEquals("{\"result\":0}", ShadowLog.getLogsForTag("response").get(0).msg);
	}

	@Test
	public void signInAnswersTheGameWithTheAccount() {
		Bundle account = new Bundle();
		account.putString("dj_mid", "1234");
		account.putString("dj_username", "player");
		account.putString("dj_nickname", "nick");
		account.putString("dj_token", "token-1");
		Downjoy.setAccount(account);
		// The stub hands back this account, and the game is answered with code 0, the mid 1234 and
		// the token, with the third field left empty.
		loginComm.startLogin(0);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(nativeLines().contains("loginResponse(0, 1234, , token-1, 0)"));
	}

	@Test
	public void signInErrorIsShownAndAnswered() {
		// setUp cleared the account, so login fails and the game gets -1 with empty fields.
		loginComm.startLogin(0);
		assertEquals("未登录", ShadowToast.getTextOfLatestToast());
		assertTrue(nativeLines().contains("loginResponse(-1, , , , 0)"));
	}

	@Test
	public void confirmedExitEndsTheGame() {
		loginComm.DoExit();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出游戏", shadowOf(dialog).getMessage().toString());
		// On this dialog the negative button confirms the exit; idling the looper runs the posted
		// work that calls exitGame.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(nativeLines().contains("exitGame()"));
	}

	@Test
	public void cancelledExitKeepsTheGame() {
		loginComm.DoExit();
		// The neutral button cancels, so exitGame is never called and the activity keeps running.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(nativeLines().contains("exitGame()"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void cancelledAccountReachesTheGame() {
		loginComm.DoCancelledAccount();
		assertTrue(nativeLines().contains("CancelledAccount()"));
	}

	@Test
	public void fileWrittenIsReadBackFromTheAppFolder() {
		// Written and read back by file name alone; the file is stored in the app folder.
		XXfileWriteReadIO.fileIOwrite("level=12", "user.dat");
		assertEquals("level=12", XXfileWriteReadIO.fileIOread("user.dat"));
		assertTrue(new File(GameLaunch.appDir(), "user.dat").isFile());

		// Reading a file that doesn't exist returns null but creates the file.
		assertNull(XXfileWriteReadIO.fileIOread("new.dat"));
		assertTrue(new File(GameLaunch.appDir(), "new.dat").isFile());
	}

	@Test
	public void webOverlayFollowsTheGame() {
		CCXWebview web = (CCXWebview) CCXWebview.getJavaActivity();
		web.displayWebView(100, 50, 300, 200);
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The overlay is the last child added to the content view: a LinearLayout holding the
		// WebView.
		LinearLayout layout = (LinearLayout) content.getChildAt(content.getChildCount() - 1);
		WebView view = (WebView) layout.getChildAt(0);
		assertLayout(view, 100, 50, 300, 200);

		web.updateURL("file:///android_asset/notice.html");
		assertEquals("file:///android_asset/notice.html", shadowOf(view).getLastLoadedUrl());
		web.setVisible(false);
		assertEquals(View.INVISIBLE, view.getVisibility());
		web.setVisible(true);
		assertEquals(View.VISIBLE, view.getVisibility());
		web.setWebViewContentSize(400, 250);
		assertLayout(view, 100, 50, 400, 250);
		web.setWebViewPosition(10, 20);
		assertLayout(view, 10, 20, 400, 250);
		web.removeWebView();
		// Removing detaches the WebView but leaves its LinearLayout in place.
		assertEquals(0, layout.getChildCount());
	}

	/**
	 * Position is stored as the left and top margins and size as the width and height of the
	 * layout params, so all four are checked together.
	 */
	private static void assertLayout(View view, int x, int y, int width, int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
		assertEquals(Arrays.asList(x, y, width, height), Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));
	}

	@Test
	public void measuresThePartOfTheTextFromStartToEnd() {
		XFontMethod.setNativePaint("sans-serif", 24);
		assertEquals(24, XFontMethod.m_paint.getTextSize(), 0);
		// measureText(text, 1, 3) measures characters 1 up to 3, which is "bc", with the paint set
		// above.
		assertEquals(XFontMethod.m_paint.measureText("bc"), XFontMethod.measureText("abcdef", 1, 3), 0.001f);
	}

	@Test
	public void aTtfFontIsLoadedFromItsFile() {
		// A path to a .ttf file in the unpacked app folder makes setNativePaint load the typeface
		// from that file.
		XFontMethod.setNativePaint(new File(GameLaunch.appDir(), "fonts/game.ttf").getPath(), 24);
		// Robolectric names a typeface loaded from a file after the file, and a family by its whole name
		assertEquals("game.ttf", shadowOf(XFontMethod.m_paint.getTypeface()).getFontDescription().getFamilyName());
	}
}
