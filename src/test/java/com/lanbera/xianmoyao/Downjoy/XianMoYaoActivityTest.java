/*
 * Runs the client's launch sequence under Robolectric against GameLaunch's local update server and
 * checks each outcome. The cases are a normal start that unpacks resources and asks for the
 * version once, closing on a missing or full SD card, and unpacking only on the first run. They
 * also cover offering the full or the next package for newer server versions, and network or
 * server errors. Two activity subclasses override getAssets to make res.jar unreadable or the
 * all.version asset absent. The helpers wait for the dialog the launch shows on the main looper
 * and press its buttons.
 */
package com.lanbera.xianmoyao.Downjoy;

import static com.lanbera.xianmoyao.Downjoy.GameLaunch.appDir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.lanbera.update.Config;
import com.ralvitro.Downjoy.XmyPayActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class XianMoYaoActivityTest {

	@Before
	public void setUp() throws Exception {
		GameLaunch.mountSdCard();
	}

	@Test
	public void startsTheGame() throws Exception {
		// The counter is shared across tests, so the value is read first and exactly one more
		// request is expected.
		int asked = GameLaunch.versionRequests.get();
		XianMoYaoActivity activity = GameLaunch.launch();
		GameLaunch.runUntilStarted(activity);

		// Both files are written by the unpack into the app folder.
		assertTrue(new File(appDir(), "version.txt").isFile());
		assertTrue(new File(appDir(), "recharge.bin").isFile());
		assertEquals(asked + 1, GameLaunch.versionRequests.get());
		// Launching registers this activity as the pay activity's static instance.
		assertSame(activity, XmyPayActivity.getActInstance());
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The exact class is compared, so the top content child must be a plain View and not a
		// subclass.
		assertEquals(View.class, content.getChildAt(content.getChildCount() - 1).getClass());
	}

	@Test
	public void noSdCardClosesTheClient() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertOkCloses(GameLaunch.launch(), "未发现SDCard, 请安装好以后重新启动程序.");
	}

	@Test
	public void tooLittleSpaceClosesTheClient() throws Exception {
		// 4 blocks are kept back: 7684 free blocks of 4 KB leave exactly 30 MB, which is not enough
		ShadowStatFs.registerStats(Config.sSdcardPath, 100000, 7684, 7684);
		assertOkCloses(GameLaunch.launch(), "SDCard存储空间不够, 请释放存储空间以后重新启动程序.");
	}

	@Test
	public void unpacksOnlyOnFirstRun() throws Exception {
		XianMoYaoActivity first = GameLaunch.launch();
		GameLaunch.runUntilStarted(first);
		// The first run shows a horizontal progress dialog while unpacking.
		ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(ProgressDialog.STYLE_HORIZONTAL, shadowOf(bar).getProgressStyle());

		// Deleting a file that the unpack writes shows whether the second launch unpacks again: it
		// stays gone, while the version is still requested once.
		new File(appDir(), "recharge.bin").delete();
		int asked = GameLaunch.versionRequests.get();
		XianMoYaoActivity second = GameLaunch.launch();
		GameLaunch.runUntilStarted(second);
		assertFalse(new File(appDir(), "recharge.bin").exists());
		assertEquals(asked + 1, GameLaunch.versionRequests.get());
	}

	@Test
	public void anXmyUpdateFileOnTheSdCardDoesNotChooseTheServer() throws Exception {
		File sdConfig = new File(Config.sSdcardPath, "xmy_update.txt");
		Files.write(sdConfig.toPath(), "http://sd-card.invalid/update\n".getBytes());
		// getConfigServer is private and is called by reflection; the SD file is deleted straight
		// away so it can't affect other tests.
		String server = ReflectionHelpers.callStaticMethod(Config.Reader.class, "getConfigServer");
		sdConfig.delete();
		// The packaged server address is still chosen, so the SD copy of the file is ignored.
		assertEquals(Config.SERVER_VERSION, server);
	}

	/** A package whose res.jar can't be opened by the unpack thread. */
	public static class WithUnreadableResJar extends XianMoYaoActivity {
		@Override
		public AssetManager getAssets() {
			// Only the unpack thread, which runs off the main thread, gets the framework's assets,
			// where res.jar can't be found; the main thread still sees the app's own assets.
			return Looper.myLooper() == Looper.getMainLooper() ? super.getAssets() : Resources.getSystem().getAssets();
		}
	}

	@Test
	public void failedUnpackIsNotRecordedSoTheNextLaunchUnpacksAgain() throws Exception {
		GameLaunch.runUntilStarted(GameLaunch.launch(WithUnreadableResJar.class));
		// The start still completes, but no version.txt is written, so the failed unpack is not
		// recorded.
		assertFalse(new File(appDir(), "version.txt").exists());
	}

	/** A package built without the all.version asset. */
	public static class WithoutAllVersion extends XianMoYaoActivity {
		@Override
		public AssetManager getAssets() {
			// Every thread gets the framework's assets, so all.version can't be found.
			return Resources.getSystem().getAssets();
		}
	}

	@Test
	public void firstInstallWithoutAllVersionOffersTheFullPackage() throws Exception {
		int asked = GameLaunch.versionRequests.get();
		assertDownloadOffered(GameLaunch.launch(WithoutAllVersion.class), "/0.apk");
		// The request count doesn't change: without a local version, the full package is offered
		// with no version request.
		assertEquals(asked, GameLaunch.versionRequests.get());
	}

	@Test
	public void newerMainOrFarNewerSubVersionOffersTheFullPackage() throws Exception {
		// 2.0 is a newer main version. 1.11 is 11 subs ahead of the local 1.0 and also gets
		// /0.apk, while 1.10, 10 ahead, gets /1.apk in the next test.
		for (String server : new String[] { "2.0", "1.11" }) {
			// Remounting on each pass empties the app folder and resets the server's answers
			// before the version text is set.
			GameLaunch.mountSdCard();
			GameLaunch.versionText = server + "\n";
			assertDownloadOffered(GameLaunch.launch(), "/0.apk");
		}
	}

	@Test
	public void newerSubVersionOffersTheNextPackage() throws Exception {
		GameLaunch.versionText = "1.10\n";
		assertDownloadOffered(GameLaunch.launch(), "/1.apk");
	}

	@Test
	public void cancelOnOldVersionClosesTheClient() throws Exception {
		// The negative button declines the update, which closes the client.
		GameLaunch.versionText = "2.0\n";
		XianMoYaoActivity activity = GameLaunch.launch();
		waitForDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unreadableVersionShowsNetworkError() throws Exception {
		// null makes the server answer 404 for version.txt.
		GameLaunch.versionText = null;
		GameLaunch.launch();
		assertEquals("网络异常!", shadowOf(waitForDialog()).getMessage().toString());
	}

	@Test
	public void okOnServerErrorAsksAgainAndStartsTheGame() throws Exception {
		GameLaunch.versionText = null;
		// When the version request fails and errorText is set, the dialog shows only the first
		// line of the error text.
		GameLaunch.errorText = "Server under maintenance\nuntil noon\n";
		XianMoYaoActivity activity = GameLaunch.launch();
		AlertDialog dialog = waitForDialog();
		assertEquals("Server under maintenance", shadowOf(dialog).getMessage().toString());

		// A good version is served before OK is pressed, so the retried request succeeds and the
		// game starts.
		GameLaunch.versionText = "1.0\n";
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		GameLaunch.runUntilStarted(activity);
	}

	private static AlertDialog waitForDialog() throws InterruptedException {
		// The launch runs work off the main thread, so this polls until a dialog both exists and
		// is showing.
		GameLaunch.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void assertOkCloses(XianMoYaoActivity activity, String message) throws Exception {
		AlertDialog dialog = waitForDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	private static void assertDownloadOffered(XianMoYaoActivity activity, String apk) throws Exception {
		AlertDialog dialog = waitForDialog();
		assertEquals("客户端版本过低！请更新.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The download is an ACTION_VIEW intent for the server address plus the package file, and
		// the activity finishes afterwards.
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(Config.SERVER_VERSION + apk, download.getDataString());
		assertTrue(activity.isFinishing());
	}
}
