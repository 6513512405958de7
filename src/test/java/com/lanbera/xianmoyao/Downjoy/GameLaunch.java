package com.lanbera.xianmoyao.Downjoy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.lanbera.update.Config;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Launches the client as Android does, against an update server on 127.0.0.1 that the packaged
 * xmy_update.txt names (written into the test classes). Config is fixed once per JVM, so the first
 * call writes that file before anything reads Config. Every test sees the same SD card, target/sdcard, as a device would.
 */
public final class GameLaunch {

	/** Answers of the update server: null answers 404. */
	public static volatile String versionText;
	public static volatile String errorText;
	/**
	 * Counts version.txt requests over the whole JVM. Tests compare it before and after a launch,
	 * never with a fixed number.
	 */
	public static final AtomicInteger versionRequests = new AtomicInteger();

	private static HttpServer server;
	private static final File SD_CARD = new File("target/sdcard").getAbsoluteFile();

	/** The SD app folder, where res.jar is unpacked. */
	public static File appDir() {
		return new File(Config.sSdcardPath, Config.SD_APP_ROOT);
	}

	/** Mounts an SD card with 200 MB free, empties the app folder and resets the server's answers. */
	public static void mountSdCard() throws IOException {
		SD_CARD.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(SD_CARD.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Only the first call starts the server. Port 0 takes a free port, which is why
		// xmy_update.txt is written anew in each JVM.
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/update/version/", exchange -> {
				// Other paths under /update/version/ answer errorText.
				boolean isVersion = exchange.getRequestURI().getPath().endsWith("/version.txt");
				if (isVersion)
					versionRequests.incrementAndGet();
				String text = isVersion ? versionText : errorText;
				byte[] body = (text == null ? "not found" : text).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(text == null ? 404 : 200, body.length);
				try (OutputStream os = exchange.getResponseBody()) {
					os.write(body);
				}
			});
			server.start();
			try (FileWriter w = new FileWriter("target/test-classes/xmy_update.txt")) {
				w.write("http://127.0.0.1:" + server.getAddress().getPort() + "/update\n");
			}
		}
		// Only the app folder is emptied. Other files on the SD card remain for later tests.
		deleteTree(appDir());
		ShadowStatFs.registerStats(Config.sSdcardPath, 100000, 50000, 50000);
		// The default answer names version 1.0, the same as the packaged one, so a fresh launch
		// goes on to start the game.
		versionText = "1.0\n0.apk\n";
		errorText = null;
	}

	public static XianMoYaoActivity launch() {
		return launch(XianMoYaoActivity.class);
	}

	/** Creates the activity and lets the 2 s splash fade end, which starts the checks. */
	public static <T extends XianMoYaoActivity> T launch(Class<T> type) {
		T activity = Robolectric.buildActivity(type).setup().get();
		// 100 ms past the 2 s fade, so the checks have started when this returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		return activity;
	}

	/** Runs the main looper until done holds (the unpack runs on its own thread). */
	public static void runUntil(BooleanSupplier done) throws InterruptedException {
		// At most 1000 rounds with 10 ms sleeps, about 10 s, before failing.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	public static void runUntilStarted(XianMoYaoActivity activity) throws InterruptedException {
		runUntil(() -> "开始游戏。。。".contentEquals(activity.mText.getText()));
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		// delete then just returns false on a missing path.
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}
}
